/*
 * Exposes a Capacitor plugin named Media that lets the web layer pick images and videos from the
 * gallery, take a photo, record a video, preview media, save an image to the album and clear the
 * picker's cache, mostly through the PictureSelector library. Each public method first saves its
 * call, then checks permissions: if any are missing it requests them under an action-specific
 * request code, otherwise it runs the matching do* method at once. The permission callback resumes
 * the same action by request code. The same code is passed to forResult, so the activity-result
 * callback can route the returned LocalMedia list to a result builder that runs on a bridge
 * background thread and resolves the saved call. Saving an image skips the activity round trip and
 * copies or downloads the image on PictureThreadUtils' single-thread pool.
 */
package com.brilavan.media.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.brilavan.media.R;
import com.brilavan.media.plugin.glide.GlideEngine;
import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.luck.picture.lib.PictureMediaScannerConnection;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.camera.CustomCameraView;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.thread.PictureThreadUtils;
import com.luck.picture.lib.tools.DateUtils;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.luck.picture.lib.tools.ToastUtils;
import com.luck.picture.lib.tools.ValueOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the plugin as "Media", declares the permission set that recordVideo requests as a
 * whole, and lists the seven request codes that serve both as permission request codes and as
 * activity result codes.
 */
@NativePlugin(
        name = "Media",
        permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
        },
        requestCodes = {
                MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS,
                MediaPlugin.MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS,
        }
)
public class MediaPlugin extends Plugin {

    // Log tag built from the simple class name and used by the result builders and
    // printLocalMedia.
    static final String TAG = MediaPlugin.class.getSimpleName();

    // Single rejection message used when any requested permission comes back denied.
    private static final String PERMISSION_DENIED_ERROR = "Unable to access camera, user denied permission request";

    // Used both for an unknown or missing result type and, in openCameraResult, for a bitmap that
    // could not be decoded.
    private static final String INVALID_RESULT_TYPE_ERROR = "Invalid resultType option";
    // Passed to every PictureSelector screen opened here, so pickers, camera and previews are
    // locked to portrait.
    final int screenOrientationPortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    //    选择相册
    static final int MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS = 11007;
    //   选择视频
    static final int MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS = 12007;
    //   相机
    static final int MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS = 13007;
    //    录制视频
    static final int MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS = 14007;

    //    预览图片
    static final int MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS = 15007;
    //    预览视频
    static final int MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS = 16007;

    //    保存图片
    static final int MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS = 17007;


    private final String defaultMimeType = "image/jpeg";

    // Gallery image picker entry point; it needs only read access to external storage.
    @PluginMethod
    public void selectImage(PluginCall call) {
        // The call is saved before the permission check because both continuations, the permission
        // callback and the activity result, read it back through getSavedCall().
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
            return;
        }
        doSelectImage(call);
    }

    // Gallery video picker entry point; same flow as selectImage with its own request code.
    @PluginMethod
    public void selectVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
            return;
        }
        doSelectVideo(call);
    }


    // Photo capture needs both write access and the camera; if either is missing, both are
    // requested together.
    @PluginMethod
    public void openCamera(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            pluginRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS);
            return;
        }
        doOpenCamera(call);
    }

    // Recording takes its permission list from the plugin annotation, so it requires write
    // storage, camera and audio recording all at once.
    @PluginMethod
    public void recordVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(handle.getLegacyPluginAnnotation().permissions())) {
            pluginRequestPermissions(handle.getLegacyPluginAnnotation().permissions(), MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS);
            return;
        }
        doRecordVideo(call);
    }




    // Image preview needs only read access before opening the external preview.
    @PluginMethod
    public void previewImage(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS);
            return;
        }
        doPreviewImage(call);
    }


    // Video preview follows the same read-permission gate as image preview.
    @PluginMethod
    public void previewVideo(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS);
            return;
        }
        doPreviewVideo(call);
    }


    // Saving to the album requires write access before any copy or download starts.
    @PluginMethod
    public void saveImage(PluginCall call) {
        saveCall(call);
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pluginRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS);
            return;
        }
        doSaveImage(call);
    }


    // Runs without a permission check and without the saved call; it empties the picker's cache
    // directory and resolves with no data.
    @PluginMethod
    public void clearCache(PluginCall call) {
        PictureFileUtils.deleteAllCacheDirFile(getContext());
        call.success();
    }


    // No setup is needed because all state lives in the saved call and the library.
    @Override
    public void load() {
    }


    // Resumes the action that was waiting for permissions, identified by the request code that was
    // passed to pluginRequestPermissions.
    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(getLogTag(), "handling request perms result");

        // A result can arrive with no stored call, for example after the call was already settled;
        // then there is nothing to resume.
        if (getSavedCall() == null) {
            Log.d(getLogTag(), "No stored plugin call for permissions request result");
            return;
        }
        PluginCall savedCall = getSavedCall();

        // One denial rejects the whole call: if openCamera gets write access granted but the
        // camera denied, the call is rejected and the camera never opens.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.reject(PERMISSION_DENIED_ERROR);
                return;
            }
        }

        //        按请求码继续执行对应操作
        switch (requestCode) {

            // Each case replays the same do* method that the entry point would have called, using
            // the saved call so the original options are still available.
            case MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS:
                doSelectImage(savedCall);
                break;
            case MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS:
                doSelectVideo(savedCall);
                break;
            case MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS:
                doOpenCamera(savedCall);
                break;

            case MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS:
                doRecordVideo(savedCall);
                break;

            case MEDIA_REQUEST_PREVIEW_IMAGE_PERMISSIONS:
                doPreviewImage(savedCall);
                break;

            case MEDIA_REQUEST_PREVIEW_VIDEO_PERMISSIONS:
                doPreviewVideo(savedCall);
                break;

            case MEDIA_REQUEST_SAVE_IMAGE_PERMISSIONS:
                doSaveImage(savedCall);
                break;
        }
    }

    // Routes picker and camera results by request code; preview and save flows do not use
    // forResult, so only the four capture and selection codes are handled.
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        // The list is read before the saved-call check so every returned result is logged even
        // when no call is waiting.
        List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);

        printLocalMedia(result);

        // 结果回调
        PluginCall savedCall = getSavedCall();
        // Without a saved call there is nobody to answer, so the result is dropped.
        if (savedCall == null) {

            return;
        }

        switch (requestCode) {

            //            选择图片返回
            case MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS:

                // Only RESULT_OK with at least one item goes on to processing; any other result
                // code is reported as a cancellation.
                if (resultCode == Activity.RESULT_OK) {

                    // Re-read from the intent so the list captured by the lambda belongs to this
                    // branch.
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList == null || selectList.isEmpty()) {
                        savedCall.reject("没有选择图片");
                        return;
                    }
                    // The builder blocks on Glide's submit().get(), which must not run on the main
                    // thread, so it runs on the bridge's background executor; decode interruptions
                    // or failures reject with the exception message.
                    getBridge().execute(() -> {
                        try {
                            selectImageResult(selectList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });

                } else {
                    // Any result code other than RESULT_OK lands here, so a closed picker rejects
                    // instead of leaving the call pending.
                    savedCall.reject("取消选择");
                }

                break;

            //                选择视频
            case MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS:

                // Same acceptance rule as the image branch: RESULT_OK and a non-empty list.
                if (resultCode == Activity.RESULT_OK) {

                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList == null || selectList.isEmpty()) {
                        savedCall.reject("没有选择视频");
                        return;
                    }
                    // Video thumbnails are also produced by a blocking Glide load, hence the
                    // background executor.
                    getBridge().execute(() -> {
                        try {
                            selectVideoResult(selectList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });

                } else {
                    savedCall.reject("取消选择");
                }

                break;


            // Camera photo result; the builder uses only the first item of the list.
            case MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS:

                if (resultCode == Activity.RESULT_OK) {

                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);

                    if (selectList == null || selectList.isEmpty()) {
                        savedCall.reject("拍摄没有保存");
                        return;
                    }

                    // Background execution for the same blocking-decode reason as the gallery
                    // branches.
                    getBridge().execute(() -> {
                        try {
                            openCameraResult(selectList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                } else {
                    savedCall.reject("取消拍摄");
                }

                break;

            // Recorded video result; like the camera branch, only the first item is used.
            case MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS:

                if (resultCode == Activity.RESULT_OK) {

                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList == null || selectList.isEmpty()) {
                        savedCall.reject("拍摄没有保存");
                        return;
                    }

                    // The thumbnail for the recording is decoded synchronously, so this also runs
                    // off the main thread.
                    getBridge().execute(() -> {
                        try {
                            recordVideoResult(selectList);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                            savedCall.reject(e.getMessage());
                        }
                    });
                    
                } else {
                    savedCall.reject("取消拍摄");
                }
                break;


        }
    }

    /************************************* 相册选择**********************************************************/

    private void doSelectImage(PluginCall call) {
        // "WHITE" selects the white theme and turns WeChat style off; any other value, including
        // the empty default, keeps the WeChat theme with WeChat style on.
        String style = call.getString("style", "");

        int themeStyle = R.style.picture_WeChat_style;
        boolean isWeChatStyle;
        if (style.equals("WHITE")) {
            isWeChatStyle = false;
            themeStyle = R.style.picture_white_style;
        } else {
            isWeChatStyle = true;
        }

        //        最大选择数量
        int maxSelectNum = call.getInt("maxSelectNum", 1);
        //        压缩质量
        int quality = call.getInt("quality", 80);

        // When true the picker offers an original-image toggle, and selectImageResult then adds
        // originalImagePath for items marked original.
        boolean originalImage = call.getBoolean("originalImage", false);

        //        语言
        int language = call.getInt("language", 0);

        //        是否压缩
        boolean compress = call.getBoolean("compress", true);
        // Default threshold of 150 passed to the picker's minimum compress size.
        int minimumCompressSize = call.getInt("minimumCompressSize", 150);

//        是否裁切
        boolean enableCrop = call.getBoolean("enableCrop", false);

        // Crop defaults are a 500x500 square at 1:1 without a circle; they change only when
        // enableCrop is true and enableCropOptions is present, and each absent key keeps its
        // default through optInt. Example: {cropWidth: 800} gives an 800x500 crop at 1:1.
        boolean circle = false;

        int width = 500;
        int height = 500;
        int withAspectRatioX = 1;
        int withAspectRatioY = 1;

        if (enableCrop) {

            JSObject options = call.getObject("enableCropOptions");
            if (options != null) {
                circle = options.optBoolean("circleCrop", false);
                width = options.optInt("cropWidth", width);
                height = options.optInt("cropHeight", height);
                withAspectRatioX = options.optInt("aspect_ratio_x", withAspectRatioX);
                withAspectRatioY = options.optInt("aspect_ratio_y", withAspectRatioY);
            }

        }

        // Exactly 1 selects single mode; every other value, including 0, selects multiple mode
        // with that maximum. The request code set by forResult brings the result back to the
        // matching case in handleOnActivityResult.
        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .theme(themeStyle)//主题样式
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(maxSelectNum == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE) // 多选 or 单选
                .isPageStrategy(true, true)//是否开启分页策略 & 每页多少条
                .isSingleDirectReturn(true)
                .isWeChatStyle(isWeChatStyle)
                .isCamera(false) //不显示拍照按钮
                .maxSelectNum(maxSelectNum) //最大图片选择数量
                .isGif(true)// 是否显示gif图片
                .isEnableCrop(enableCrop)
                .isCompress(compress)// 是否压缩
                .cropImageWideHigh(width, height)// 裁剪宽高，设置如果大于图片本身宽高则无效
                .withAspectRatio(withAspectRatioX, withAspectRatioY)// 裁剪比例
                .freeStyleCropEnabled(true)//裁剪框可拖拽
                .circleDimmedLayer(circle)//圆形裁剪
                .showCropFrame(!circle)
                .showCropGrid(!circle)
                .rotateEnabled(false) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .isDragFrame(true)
                .hideBottomControls(true)
                .compressFocusAlpha(true)//压缩是否开启透明通道
                .minimumCompressSize(minimumCompressSize)// 小于该大小(kb)的图片不压缩
                .cutOutQuality(quality)// 裁剪压缩质量
                .synOrAsy(true)
                .isMultipleSkipCrop(true)//多选裁剪主动跳过
                .isReturnEmpty(true)
                .isAndroidQTransform(true)
                .setRequestedOrientation(screenOrientationPortrait)
                .isOriginalImageControl(originalImage)
                .setLanguage(language)
                .isAutomaticTitleRecyclerTop(true)
                .forResult(MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);

    }


    // Runs on the bridge thread and builds one object per selected item. Items that fail in
    // processPhotoImage are left out, so the resolved array can be shorter than the selection or
    // empty, and the call still resolves.
    private void selectImageResult(List<LocalMedia> selectList) throws ExecutionException, InterruptedException {
        PluginCall savedCall = getSavedCall();
        JSONArray images = new JSONArray();

        for (LocalMedia selectMedia : selectList) {
            JSObject ret = new JSObject();

            // Original paths are reported only for items the picker flagged as original, which
            // requires the original-image control to be enabled.
            if (selectMedia.isOriginal()) {
                ret.put("originalImagePath", selectMedia.getOriginalPath());
            }

            // Path priority is compressed, then cropped, then the Android Q copy, then the raw
            // path; an image that was both cropped and compressed reports the compressed file.
            if (selectMedia.isCompressed()) {
                ret.put("path", selectMedia.getCompressPath());
            } else if (selectMedia.isCut()) {
                ret.put("path", selectMedia.getCutPath());
            } else if (!TextUtils.isEmpty(selectMedia.getAndroidQToPath())) {
                ret.put("path", selectMedia.getAndroidQToPath());
            } else {
                ret.put("path", selectMedia.getPath());
            }


            // processPhotoImage adds format and the encoded data to ret in place; a false return
            // means the path was empty or undecodable and the item is skipped.
            if (processPhotoImage(savedCall, ret)) {
                images.put(ret);
            }

        }
        JSObject ret = new JSObject();
        ret.put("images", images);

        // Resolves as {images: [...]} even when every item was skipped.
        savedCall.resolve(ret);

    }



    /************************************* 相册选择视频**********************************************************/

    private void doSelectVideo(PluginCall call) {
        // Same theme rule as the image picker: "WHITE" gives the white theme, anything else keeps
        // WeChat style.
        String style = call.getString("style", "");

        int themeStyle = R.style.picture_WeChat_style;
        boolean isWeChatStyle;
        if (style.equals("WHITE")) {
            isWeChatStyle = false;
            themeStyle = R.style.picture_white_style;
        } else {
            isWeChatStyle = true;
        }

        //        最大选择数量
        int maxSelectNum = call.getInt("maxSelectNum", 1);

        // Defaults limit selectable videos to between 3 and 60 seconds.
        int videoMaxSecond = call.getInt("videoMaxSecond", 60);
        int videoMinSecond = call.getInt("videoMinSecond", 3);

        //        语言
        int language = call.getInt("language", 0);

        // Video-only gallery; the Android Q width and height lookup flag is set only below Android
        // Q, and results return under the video request code.
        PictureSelector.create(getActivity())
                .openGallery(PictureMimeType.ofVideo())
                .theme(themeStyle)//主题样式
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(maxSelectNum == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE) // 多选 or 单选
                .isPageStrategy(true, true)//是否开启分页策略 & 每页多少条
                .isSingleDirectReturn(true)
                .isWeChatStyle(isWeChatStyle)
                .isCamera(false) //不显示拍照按钮
                .maxVideoSelectNum(maxSelectNum)
                .videoMaxSecond(videoMaxSecond)
                .videoMinSecond(videoMinSecond)
                .closeAndroidQChangeVideoWH(!SdkVersionUtils.checkedAndroid_Q())//关闭视频时长获取和宽高
                .isReturnEmpty(true)
                .isAndroidQTransform(true)
                .setLanguage(language)
                .forResult(MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
    }

    // Reads thumbnail size from the saved call (500x500 by default), prefers the Android Q copy
    // path over the raw path, and adds a PNG data URL thumbnail per video; videos whose thumbnail
    // cannot be built are left out of the array.
    private void selectVideoResult(List<LocalMedia> selectList) throws ExecutionException, InterruptedException {

        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());

        PluginCall savedCall = getSavedCall();

        // Thumbnail width and height are both passed to Glide's override, and the frame is then
        // center-cropped to that size.
        int thumbnailWidth = savedCall.getInt("thumbnailWidth", 500);
        int thumbnailHeight = savedCall.getInt("thumbnailHeight", 500);


        JSONArray videos = new JSONArray();

        for (LocalMedia selectMedia : selectList) {

            JSObject ret = new JSObject();

            if (!TextUtils.isEmpty(selectMedia.getAndroidQToPath())) {
                ret.put("path", selectMedia.getAndroidQToPath());
            } else {
                ret.put("path", selectMedia.getPath());
            }


            // On success the item gets dataUrl and format "png" alongside its path.
            if (processVideoImage(thumbnailWidth, thumbnailHeight, ret)) {
                videos.put(ret);
            }
        }

        JSObject ret = new JSObject();
        ret.put("videos", videos);

        savedCall.resolve(ret);
    }

    /************************************* 拍摄照片**********************************************************/

    private void doOpenCamera(PluginCall call) {

        // Default quality is 90, higher than the gallery's 80, and is used as the crop output
        // quality.
        int quality = call.getInt("quality", 90);

        boolean originalImage = call.getBoolean("originalImage", false);
        boolean compress = call.getBoolean("compress", true);

        // Crop options are read exactly as in doSelectImage, with the same 500x500, 1:1 defaults.
        boolean enableCrop = call.getBoolean("enableCrop", false);

        boolean circle = false;

        int width = 500;
        int height = 500;
        int withAspectRatioX = 1;
        int withAspectRatioY = 1;

        if (enableCrop) {

            JSObject options = call.getObject("enableCropOptions");
            if (options != null) {
                circle = options.optBoolean("circleCrop", false);
                width = options.optInt("cropWidth", width);
                height = options.optInt("cropHeight", height);
                withAspectRatioX = options.optInt("aspect_ratio_x", withAspectRatioX);
                withAspectRatioY = options.optInt("aspect_ratio_y", withAspectRatioY);
            }
        }


        // Opens the camera directly for a photo; unlike the gallery it sets no theme, language or
        // minimum compress size.
        PictureSelector.create(getActivity())
                .openCamera(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .isEnableCrop(enableCrop)
                .isCompress(compress)// 是否压缩
                .cropImageWideHigh(width, height)// 裁剪宽高，设置如果大于图片本身宽高则无效
                .withAspectRatio(withAspectRatioX, withAspectRatioY)// 裁剪比例
                .freeStyleCropEnabled(true)//裁剪框可拖拽
                .rotateEnabled(false) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .circleDimmedLayer(circle)//圆形裁剪
                .showCropFrame(!circle)
                .showCropGrid(!circle)
                .isDragFrame(true)
                .hideBottomControls(true)
                .compressFocusAlpha(true)//压缩是否开启透明通道
                .cutOutQuality(quality)// 裁剪压缩质量
                .synOrAsy(true)
                .isAndroidQTransform(true)
                .setRequestedOrientation(screenOrientationPortrait)
                .isOriginalImageControl(originalImage)
                .forResult(MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS);

    }

    // Builds a single result from the first captured item. Unlike selectImageResult, a missing
    // resultType rejects the call, while an unrecognized string still falls back to DATAURL
    // through getResultType.
    private void openCameraResult(List<LocalMedia> selectList) throws ExecutionException, InterruptedException {

        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());

        PluginCall savedCall = getSavedCall();
        // 结果回调

        JSObject ret = new JSObject();
        // Same path priority as the gallery: compressed, cropped, Android Q copy, raw path.
        LocalMedia media = selectList.get(0);
        if (media.isCompressed()) {
            ret.put("path", media.getCompressPath());
        } else if (media.isCut()) {
            ret.put("path", media.getCutPath());
        } else if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            ret.put("path", media.getAndroidQToPath());
        } else {
            ret.put("path", media.getPath());
        }

        String path = ret.getString("path");
        // An empty path means the capture produced no usable file, and the call is rejected
        // instead of decoding.
        if (TextUtils.isEmpty(path)) {
            savedCall.reject("请允许权限");
            return;
        }

        // Format is the text after the last dot, for example "/x/IMG_1.jpg" gives "jpg"; a path
        // with no dot yields the whole path, because -1 + 1 is 0.
        String format = path.substring(path.lastIndexOf(".") + 1);
        File mFile = new File(path);
        Uri mUri = Uri.fromFile(mFile);
        // Blocks until Glide decodes the full image, which is why this method only runs on a
        // background thread.
        Bitmap mImageBitmap = Glide.with(getContext()).asBitmap().load(mFile).submit().get();
        if (mImageBitmap == null) {
            Log.i(TAG, "无效图片:" + ret.toString());
            savedCall.reject(INVALID_RESULT_TYPE_ERROR);
            return;
        }

        MediaResultType mediaResultType = getResultType(savedCall.getString("resultType"));
        if (mediaResultType == null) {
            savedCall.reject(INVALID_RESULT_TYPE_ERROR);
            return;
        }

        ret.put("format", format);
        switch (mediaResultType) {
            case BASE64:
                ret.put("base64String", getBase64Image(format, mImageBitmap));
                break;
            case URI:
                // The URI result type returns a path the web view can load, built from the
                // bridge's local URL and the file URI.
                ret.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), mUri));
                break;
            case DATAURL:
                // The data URL uses the extension as the image subtype, while the bytes come from
                // getBase64Image's re-encoding.
                ret.put("dataUrl", "data:image/" + format + ";base64," + getBase64Image(format, mImageBitmap));
                break;
            default:
                savedCall.reject(INVALID_RESULT_TYPE_ERROR);
                return;
        }



        savedCall.resolve(ret);
    }


    /************************************* 录制视频**********************************************************/

    private void doRecordVideo(PluginCall call) {

        // Defaults allow recordings between 5 and 30 seconds.
        int videoMaxSecond = call.getInt("recordVideoMaxSecond", 30);
        int videoMinSecond = call.getInt("recordVideoMinSecond", 5);
        int quality = call.getInt("videoQuality", 1);

        // Uses the library's custom camera limited to the record button, previews the clip before
        // returning, and reports back under the record request code.
        PictureSelector.create(getActivity())
                .openCamera(PictureMimeType.ofVideo())
                .isUseCustomCamera(true)
                .setButtonFeatures(CustomCameraView.BUTTON_STATE_ONLY_RECORDER)// 只能录像
                .recordVideoSecond(videoMaxSecond)
                .recordVideoMinSecond(videoMinSecond)
                .isPreviewVideo(true)
                .isAndroidQTransform(true)
                .setRequestedOrientation(screenOrientationPortrait)
                .forResult(MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS);
    }


    // Returns the first recording's path and a PNG data URL thumbnail sized from the saved call
    // (500x500 by default); a missing path or an undecodable frame rejects and asks for the video
    // to be recorded again.
    private void recordVideoResult(List<LocalMedia> selectList) throws ExecutionException, InterruptedException {
        Log.i(TAG, " selectImageResult ThreadName: " + Thread.currentThread().getName());

        PluginCall savedCall = getSavedCall();
        int thumbnailWidth = savedCall.getInt("thumbnailWidth", 500);
        int thumbnailHeight = savedCall.getInt("thumbnailHeight", 500);

        JSObject ret = new JSObject();
        LocalMedia media = selectList.get(0);
        // The Android Q copy path wins over the raw path; if both are empty there is no file to
        // thumbnail.
        if (!TextUtils.isEmpty(media.getAndroidQToPath())) {
            ret.put("path", media.getAndroidQToPath());
        } else if (!TextUtils.isEmpty(media.getPath())) {
            ret.put("path", media.getPath());
        } else {
            Log.i(TAG, "为啥有空:" + ret.toString());
            savedCall.reject("请允许权限,重新录制");
            return;
        }

        String path = ret.getString("path");
        // Glide decodes the video into a bitmap scaled to the requested size and center-cropped,
        // blocking this background thread until done.
        Bitmap mImageBitmap = Glide.with(getContext()).asBitmap().load(path).override(thumbnailWidth, thumbnailHeight).centerCrop().submit().get();
        if (mImageBitmap == null) {
            savedCall.reject("请允许权限,重新录制");
            return;
        }
        ret.put("dataUrl", "data:image/" + "png" + ";base64," + getBase64Image("png", mImageBitmap));
        ret.put("format", "png");

        savedCall.resolve(ret);
    }



    /////////////////////////////////预览//////////////////////////////////////////////

    private void doPreviewImage(PluginCall call) {

        // An "images" array is required; each element's "path" becomes a LocalMedia for the
        // external preview.
        JSArray medias = call.getArray("images");
        if (medias == null) {
            call.reject("images 不能为空");
            return;
        }

        // Index of the image shown first; defaults to the first entry.
        int position = call.getInt("position", 0);

        List<LocalMedia> selectMedias = new ArrayList<>();

        try {

            // Conversion problems surface as a JSONException, which rejects the call with its
            // message before any preview opens.
            List<JSONObject> list = medias.toList();

            for (JSONObject jsonObject : list) {

                LocalMedia localMedia = new LocalMedia();
                // An element without "path" yields an empty string through optString rather than
                // failing.
                localMedia.setPath(jsonObject.optString("path"));

                selectMedias.add(localMedia);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
            return;
        }

        // Download is disabled in the preview, and the screen opens at the given position.
        PictureSelector.create(getActivity()).themeStyle(R.style.picture_default_style)
                .setRequestedOrientation(screenOrientationPortrait)
                .isNotPreviewDownload(true)
                .imageEngine(GlideEngine.createGlideEngine())
                .openExternalPreview(position, selectMedias);
        // Resolves as soon as the preview is launched, not when the user closes it.
        call.resolve();

    }




    private void doPreviewVideo(PluginCall call) {
        // The video location is read from "path"; an empty or missing value is refused before the
        // player opens.
        String videoPath = call.getString("path");
        if (TextUtils.isEmpty(videoPath)) {
            call.error("videoPath 不能为空");
            return;
        }

        // Launches the library's external video player and resolves immediately afterward.
        PictureSelector.create(getActivity())
                .themeStyle(R.style.picture_default_style)
                .setRequestedOrientation(screenOrientationPortrait)
                .externalPictureVideo(videoPath);
        call.resolve();
    }



/******************************保存图片******************************************************************/

    private void doSaveImage(PluginCall call) {
        // Chooses one of three routes by the form of "path": an http URL is downloaded on the
        // single-thread pool, a content URI is copied into MediaStore, and anything else is
        // treated as a file path and copied into DCIM.
        String imageUrl = call.getString("path");
        if (TextUtils.isEmpty(imageUrl)) {
            call.reject("path 不能为空");
            return;
        }
        String type = "image/jpeg";
        if (PictureMimeType.isHasHttp(imageUrl)) {
            type = PictureMimeType.getImageMimeType(imageUrl);
        }
        // JPEG variants are normalized to "image/jpeg" so the suffix and MediaStore type are
        // consistent.
        String mimeType = PictureMimeType.isJPG(type) ? "image/jpeg" : type;

        if (PictureMimeType.isHasHttp(imageUrl)) {
            // doInBackground runs on the library's single-thread pool and onSuccess receives its
            // result; an empty or null path means the download failed.
            PictureThreadUtils.executeBySingle(new PictureThreadUtils.SimpleTask<String>() {
                @Override
                public String doInBackground() {
                    return downloadImageToAlbum(imageUrl);
                }

                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // Registers the file with the gallery below Android Q, then resolves
                            // with the saved path.
                            onSuccessful(result);

                            JSObject ret = new JSObject();
                            ret.put("path", result);
                            call.resolve(ret);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            call.reject(getContext().getString(R.string.picture_save_error));
                        }
                    } else {
                        call.reject(getContext().getString(R.string.picture_save_error));
                    }
                }
            });
        } else {

            try {
                // Content URIs go through the MediaStore copy, which resolves or rejects the call
                // itself, asynchronously.
                if (PictureMimeType.isContent(imageUrl)) {


                    Uri inputUri = PictureMimeType.isContent(imageUrl) ? Uri.parse(imageUrl) : Uri.fromFile(new File(imageUrl));
                    savePictureAlbumAndroidQ(call, inputUri, mimeType);
                } else {
                    // File paths are copied synchronously; this route resolves with no path,
                    // unlike the download route.
                    savePictureAlbum(call, mimeType);
                    call.resolve();
                }
            } catch (Exception e) {

                // Any failure in the synchronous part, including a missing copied file, rejects
                // with the generic save error string.
                call.reject(getContext().getString(R.string.picture_save_error));
            }
        }
    }


    // Below Android Q it inserts the file into the MediaStore image table and scans it so the
    // gallery shows it; on Android Q and later it does nothing, because those routes already wrote
    // through MediaStore.
    private void onSuccessful(String url) throws FileNotFoundException {
        if (!SdkVersionUtils.checkedAndroid_Q()) {
            File file = new File(url);
            MediaStore.Images.Media.insertImage(getContext().getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            new PictureMediaScannerConnection(getContext(), file.getAbsolutePath(), () -> {
            });
        }
    }

    // Copies the file at "path" into the album. The root is public DCIM when external storage is
    // mounted, otherwise the app's own Pictures directory; below Android Q with mounted storage a
    // Camera subfolder is added.
    private void savePictureAlbum(PluginCall call, String mimeType) throws Exception {
        String url = call.getString("path");
        String suffix = PictureMimeType.getLastImgSuffix(mimeType);
        String state = Environment.getExternalStorageState();
        File rootDir = state.equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) :
                getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (null != rootDir && !rootDir.exists()) {
            rootDir.mkdirs();
        }

        File folderDir = new File(!SdkVersionUtils.checkedAndroid_Q() && state.equals(Environment.MEDIA_MOUNTED) ? rootDir.getAbsolutePath() + File.separator + "Camera" + File.separator : rootDir.getAbsolutePath());
        if (!folderDir.exists()) {
            folderDir.mkdirs();
        }
        // The name is an IMG_ prefixed name from DateUtils plus the suffix matching the MIME type.
        File file = new File(folderDir, DateUtils.getCreateFileName("IMG_") + suffix);
        PictureFileUtils.copyFile(url, file.getAbsolutePath());
        // A failed copy is detected by the file's absence and raised as FileNotFoundException so
        // doSaveImage rejects.
        if (!file.exists()) {
            throw new FileNotFoundException(url);
        }
        onSuccessful(file.getAbsolutePath());
    }

    /**
     * 下载网络图片并保存到相册
     *
     * @return 保存后的路径，失败时为null
     */
    private String downloadImageToAlbum(String url) {
        // Same MIME derivation as doSaveImage, repeated here because this runs on its own
        // background thread.
        String type = "image/jpeg";
        if (PictureMimeType.isHasHttp(url)) {
            type = PictureMimeType.getImageMimeType(url);
        }
        String mimeType = PictureMimeType.isJPG(type) ? "image/jpeg" : type;
        InputStream inputStream = null;
        BufferedSource inBuffer = null;
        OutputStream outputStream = null;
        Uri outUri = null;
        try {
            // On Android Q and later the target is a new MediaStore row; below that it is a file
            // in DCIM/Camera, or in the app's Pictures directory when storage is not mounted.
            if (SdkVersionUtils.checkedAndroid_Q()) {
                outUri = createOutImageUri(mimeType);
            } else {
                String suffix = PictureMimeType.getLastImgSuffix(mimeType);
                String state = Environment.getExternalStorageState();
                File rootDir = state.equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) :
                        getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (null != rootDir) {
                    if (!rootDir.exists()) {
                        rootDir.mkdirs();
                    }
                    File folderDir = new File(state.equals(Environment.MEDIA_MOUNTED) ? rootDir.getAbsolutePath() + File.separator + "Camera" + File.separator : rootDir.getAbsolutePath());
                    if (!folderDir.exists()) {
                        folderDir.mkdirs();
                    }
                    File file = new File(folderDir, DateUtils.getCreateFileName("IMG_") + suffix);
                    outUri = Uri.fromFile(file);
                } else {
                    outUri = null;
                }
            }
            // A missing target returns null, which the caller reports as a save error.
            if (outUri == null) {
                return null;
            }
            // The content resolver opens both the MediaStore URI and the file URI, so one copy
            // path serves both cases.
            outputStream = Objects.requireNonNull(getContext().getContentResolver().openOutputStream(outUri));
            inputStream = new URL(url).openStream();
            inBuffer = Okio.buffer(Okio.source(inputStream));
            boolean isCopyFileSuccess= PictureFileUtils.bufferCopy(inBuffer, outputStream);
            if (isCopyFileSuccess) {
                // Success returns the filesystem path of the saved image, which the caller passes
                // to onSuccessful and returns to the web layer.
                return PictureFileUtils.getPath(getContext(), outUri);
            }
        } catch (Exception e) {
            //失败时删除此路径
            if (outUri != null && SdkVersionUtils.checkedAndroid_Q()) {
                // On Android Q and later the row created before the failure is deleted so no empty
                // entry remains in the gallery.
                getContext().getContentResolver().delete(outUri, null, null);
            }
        } finally {

            // Streams are closed on every path, including the early null return.
            PictureFileUtils.close(inputStream);
            PictureFileUtils.close(outputStream);
            PictureFileUtils.close(inBuffer);
        }
        // Reached when the copy reported failure or an exception was caught.
        return null;
    }


    /**
     * 创建一个图片地址uri,用于保存下载的图片 Android 10及以上使用
     *
     * @return 图片的uri
     */
    private Uri createOutImageUri(String mimeType) {
        // Prepares a MediaStore row in DCIM/Camera with a generated IMG_ name, the current time as
        // date taken and the given MIME type; insert may return null, which the caller handles.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, DateUtils.getCreateFileName("IMG_"));
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, ValueOf.toString(System.currentTimeMillis()));
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }


    /**
     * 将content uri指向的图片复制到相册
     */
    private void savePictureAlbumAndroidQ(PluginCall call, Uri inputUri, String mimeType) {
        // Inserts the destination row first, with the same name, date and relative-path rules as
        // createOutImageUri.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, DateUtils.getCreateFileName("IMG_"));
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, ValueOf.toString(System.currentTimeMillis()));
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // Without a destination row nothing can be copied, so the user sees a toast and the call
        // is rejected.
        if (uri == null) {
            ToastUtils.s(getContext(), getContext().getString(R.string.picture_save_error));
            call.reject(getContext().getString(R.string.picture_save_error));
            return;
        }
        // Copies the content URI's bytes into the new row on the single-thread pool; the result is
        // the saved path, or an empty string on any failure.
        PictureThreadUtils.executeBySingle(new PictureThreadUtils.SimpleTask<String>() {
            @Override
            public String doInBackground() {
                BufferedSource inBuffer = null;
                try {
                    inBuffer = Okio.buffer(Okio.source(Objects.requireNonNull(getContext().getContentResolver().openInputStream(inputUri))));
                    boolean isCopyFileSuccess = PictureFileUtils.bufferCopy(inBuffer, getContext().getContentResolver().openOutputStream(uri));
                    if (isCopyFileSuccess) {
                        return PictureFileUtils.getPath(getContext(), uri);
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inBuffer != null && inBuffer.isOpen()) {
                        PictureFileUtils.close(inBuffer);
                    }
                }
                return "";
            }

            @Override
            public void onSuccess(String outFilePath) {
                // The single pool is cancelled once the result is delivered.
                PictureThreadUtils.cancel(PictureThreadUtils.getSinglePool());
                if (TextUtils.isEmpty(outFilePath)) {
                    // On failure the new row is deleted so the album does not keep an empty entry.
                    getContext().getContentResolver().delete(uri, null, null);
                    call.reject(getContext().getString(R.string.picture_save_error));
                    return;
                }
                try {
                    // On Android Q and later this is a no-op, so the call simply resolves with no
                    // data.
                    onSuccessful(outFilePath);
                    call.resolve();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    call.reject(getContext().getString(R.string.picture_save_error));
                }

            }
        });
    }




    /*****************************************************************************************/
    private void printLocalMedia(List<LocalMedia> result) {



        // Debug logging of every returned media item's paths, flags, dimensions and size.
        Log.i(TAG, "ThreadName: " + Thread.currentThread().getName());
        for (LocalMedia media : result) {
            Log.i(TAG, "是否压缩:" + media.isCompressed());
            Log.i(TAG, "压缩:" + media.getCompressPath());
            Log.i(TAG, "原图:" + media.getPath());
            Log.i(TAG, "是否裁剪:" + media.isCut());
            Log.i(TAG, "裁剪:" + media.getCutPath());
            Log.i(TAG, "是否开启原图:" + media.isOriginal());
            Log.i(TAG, "原图路径:" + media.getOriginalPath());
            Log.i(TAG, "Android Q 特有Path:" + media.getAndroidQToPath());
            Log.i(TAG, "宽高: " + media.getWidth() + "x" + media.getHeight());
            Log.i(TAG, "Size: " + media.getSize());
        }
    }

    // Fills ret with format and, depending on the call's resultType, base64String, webPath or
    // dataUrl. It returns false for an empty path or undecodable image so the caller can skip the
    // item; with no resultType it adds only format.
    private boolean processPhotoImage(PluginCall call,JSObject ret) throws ExecutionException, InterruptedException {
        String mediaUrl = ret.getString("path");
        if (TextUtils.isEmpty(mediaUrl)) {
            Log.i(TAG, "为啥有空:" + ret.toString());
            return false;
        }

        // Format is the text after the last dot, so "a/b.png" gives "png".
        String format = mediaUrl.substring(mediaUrl.lastIndexOf(".") + 1);
        File mFile = new File(mediaUrl);
        Uri mUri = Uri.fromFile(mFile);

        // Full-size decode; blocks until Glide finishes and must run off the main thread.
        Bitmap mImageBitmap = Glide.with(getContext()).asBitmap().load(mFile).submit().get();
        if (mImageBitmap == null) {
            Log.i(TAG, "无效图片:" + ret.toString());
            return false;
        }

        MediaResultType mediaResultType = getResultType(call.getString("resultType"));
        // The encoded string is the re-encoded bitmap, not the original file bytes.
        String base64Image = getBase64Image(format, mImageBitmap);
        if (mediaResultType == MediaResultType.BASE64) {
            ret.put("base64String",base64Image);
        } else if (mediaResultType == MediaResultType.URI) {
            ret.put("webPath", FileUtils.getPortablePath(getContext(), bridge.getLocalUrl(), mUri));
        } else if (mediaResultType == MediaResultType.DATAURL) {
            ret.put("dataUrl", "data:image/" + format + ";base64," + base64Image);
        }
        ret.put("format", format);

        return true;
    }

    // Encodes the bitmap as PNG when the format is "png" in any case, and as JPEG at quality 100
    // otherwise; NO_WRAP keeps the Base64 on one line so it can be embedded directly in a data
    // URL.
    private String getBase64Image(String format, Bitmap mImageBitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (format.toLowerCase().equals("png")) {
            mImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } else {
            mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    // Builds a PNG thumbnail for a video path at the given size, center-cropped; it returns false
    // for an empty path or a null bitmap so the caller drops the item.
    private boolean processVideoImage(int ThumbnailWidth,int ThumbnailHeight,JSObject ret) throws ExecutionException, InterruptedException {

        String mediaUrl = ret.getString("path");

        if (TextUtils.isEmpty(mediaUrl)) {
            Log.i(TAG, "为啥有空:" + ret.toString());
            return false;
        }

        Bitmap mImageBitmap = Glide.with(getContext()).asBitmap().load(mediaUrl).override(ThumbnailWidth, ThumbnailHeight).centerCrop().submit().get();
        if (mImageBitmap == null) {
            Log.i(TAG, "无效图片:" + ret.toString());
            return false;
        }
        String base64Image = getBase64Image("png", mImageBitmap);

        ret.put("dataUrl", "data:image/" + "png" + ";base64," + base64Image);
        ret.put("format", "png");

        return true;
    }

    // A null input returns null, which callers treat as no or invalid result type. Matching is
    // case-insensitive, so "uri" gives URI, and any unrecognized name returns DATAURL after a
    // debug log.
    private MediaResultType getResultType(String resultType) {
        if (resultType == null) {
            return null;
        }
        try {
            return MediaResultType.valueOf(resultType.toUpperCase());
        } catch (IllegalArgumentException ex) {
            Logger.debug(
                    getLogTag(), "Invalid result type \"" + resultType + "\", defaulting to base64"
            );
            return MediaResultType.DATAURL;
        }
    }



    ///------------------------------permisssion-----------------------------------------------////
    boolean hasPermissions(String... permissions) {
        // Every listed permission must be granted; the first missing one returns false, and an
        // empty list returns true.
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

}
