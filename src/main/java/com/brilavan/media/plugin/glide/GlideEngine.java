/*
 * Loads images for PictureSelector through Glide: plain loads, GIFs, fixed-size center-cropped
 * thumbnails for the grid and folder covers, and previews. One shared instance is handed out by
 * createGlideEngine. A preview is decoded to a Bitmap and measured. It is then shown either in the
 * plain ImageView or, when PictureSelector's MediaUtils judges it a long image, in the subsampling
 * view, and the other view is hidden. An optional callback is told when loading starts and when it
 * ends, whether the load succeeded or failed.
 */
package com.brilavan.media.plugin.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brilavan.media.R;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector 的图片加载引擎: 列表、文件夹和预览的图片都由 Glide 加载
 */
public class GlideEngine implements ImageEngine {

    /**
     * Created eagerly when the class loads; the engine holds no state, so every caller can share
     * this one object.
     */
    private static final GlideEngine instance = new GlideEngine();

    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        return instance;
    }

    /**
     * 加载图片
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * 预览图片: 长图由 longImageView 分块显示
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        // Loaded with asBitmap so the decoded width and height are known before deciding which of
        // the two views shows the image.
        Glide.with(context).asBitmap().load(url).into(new CustomViewTarget<ImageView, Bitmap>(imageView) {
            @Override
            protected void onResourceLoading(@Nullable Drawable placeholder) {
                // The callback may be null, as when the four-argument overload delegates here, so
                // each use is guarded.
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // On failure only the loading indicator is hidden; neither view is changed, so
                // whatever they showed before stays.
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            @Override
            protected void onResourceCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (callback != null) {
                    callback.onHideLoading();
                }
                // The long-image test uses only the bitmap's pixel size, so the same picture
                // always lands in the same view.
                boolean isLongImg = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                // Exactly one of the two views stays visible; the other is set to GONE so it takes
                // no space in the layout.
                longImageView.setVisibility(isLongImg ? View.VISIBLE : View.GONE);
                imageView.setVisibility(isLongImg ? View.GONE : View.VISIBLE);
                if (isLongImg) {
                    longImageView.setQuickScaleEnabled(true);
                    longImageView.setZoomEnabled(true);
                    // The bitmap is handed over as already cached, and zoom and quick scale are
                    // enabled so the user can move through the tall image.
                    longImageView.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                } else {
                    imageView.setImageBitmap(resource);
                }
            }
        });
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView,
                          SubsamplingScaleImageView longImageView) {
        // Passes a null callback, so this path shows no loading indicator.
        loadImage(context, url, imageView, longImageView, null);
    }

    /**
     * 加载相册目录封面
     */
    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Folder covers are decoded at 180 by 180 and center-cropped to fill the view, with the
        // placeholder shown until the image arrives.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop()
                .placeholder(R.drawable.picture_image_placeholder).into(imageView);
    }

    /**
     * 加载 gif
     */
    @Override
    public void loadAsGifImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        Glide.with(context).asGif().load(url).into(imageView);
    }

    /**
     * 加载图片列表的缩略图
     */
    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Grid thumbnails work the same way as folder covers but at 200 by 200.
        Glide.with(context).load(url).override(200, 200).centerCrop()
                .placeholder(R.drawable.picture_image_placeholder).into(imageView);
    }
}
