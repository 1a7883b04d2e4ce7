package com.brilavan.media.plugin;

/**
 * 返回图片的方式: resultType 选项
 */
public enum MediaResultType {
    BASE64,
    URI,
    DATAURL
}
