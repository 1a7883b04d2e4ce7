/*
 * Drives MediaPlugin through MediaApp's bridge as the app would: each test calls a method with
 * JSON options, answers the permission request and then the started screen, waits on the main
 * looper, and checks the resolved JSON or the rejection message. Before each test a fresh
 * temporary folder gets a 40x30 PNG, a 20x10 JPEG and a few bytes standing for a video whose frame
 * is registered. The differing sizes and formats let assertImage tell which file the plugin
 * encoded, by decoding its base64 and checking its leading bytes and its dimensions.
 */
package com.brilavan.media.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilavan.media.R;
import com.luck.picture.lib.PictureCustomCameraActivity;
import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity;
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.PictureVideoPlayActivity;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MediaPluginTest extends MediaApp {

    /**
     * Leading bytes of each format, compared with the start of the decoded result.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff};

    private String png;
    private String jpg;
    private String video;

    @Before
    public void makeFiles() throws Exception {
        // A new folder for each test, so one test's files never meet another's.
        File dir = Files.createTempDirectory("media").toFile();
        png = image(new File(dir, "a.png"), Bitmap.CompressFormat.PNG, 40, 30);
        jpg = image(new File(dir, "b.jpg"), Bitmap.CompressFormat.JPEG, 20, 10);
        video = new File(dir, "v.mp4").getPath();
        // The file only has to exist; its thumbnail comes from the frame addVideoFrame registers
        // under this path.
        Files.write(new File(video).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        addVideoFrame(video);
    }

    /**
     * Fills the bitmap with one colour and compresses it at quality 90, which PNG ignores; returns
     * the path used as picker input.
     */
    private static String image(File file, Bitmap.CompressFormat format, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00aa55);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file.getPath();
    }

    /**
     * Arrays.copyOf pads short data with zeros, so a result shorter than the signature fails
     * instead of throwing; sizes are compared as one "WxH" string so a failure shows both.
     */
    private static void assertImage(byte[] signature, int width, int height, String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        assertArrayEquals(signature, Arrays.copyOf(bytes, signature.length));
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * startedScreen takes the next recorded start off the shadow's queue, so each call checks a
     * different screen.
     */
    private void assertStarted(Class<? extends Activity> screen, int requestCode) {
        ShadowActivity.IntentForResult started = startedScreen();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    /**
     * call allows the permissions before the screen is answered; the result is null when the call
     * was rejected, which the openCamera test relies on.
     */
    private JSONObject pick(String method, String options, int requestCode, List<String> files) throws Exception {
        call(method, options);
        answer(requestCode, files);
        assertTrue(awaitOutcome(20000));
        return resolved;
    }

    @Test
    public void selectImageResolvesEachPickedImageInBase64() throws Exception {
        // The picker is expected to be started with the same request code that asked for the
        // permissions, so the bridge routes both results to MediaPlugin.
        call("selectImage", "{\"maxSelectNum\":2,\"resultType\":\"base64\"}");
        assertStarted(PictureSelectorWeChatStyleActivity.class, MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
        answer(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, Arrays.asList(png, jpg));
        assertTrue(awaitOutcome(20000));

        // Images come back in the order they were chosen, each with its extension as format.
        JSONArray images = resolved.getJSONArray("images");
        assertEquals(2, images.length());
        assertEquals(png, images.getJSONObject(0).getString("path"));
        assertEquals("png", images.getJSONObject(0).getString("format"));
        assertImage(PNG, 40, 30, images.getJSONObject(0).getString("base64String"));
        assertEquals("jpg", images.getJSONObject(1).getString("format"));
        assertImage(JPEG, 20, 10, images.getJSONObject(1).getString("base64String"));
    }

    @Test
    public void selectImageResultTypesUriDataUrlAndNone() throws Exception {
        List<String> files = Collections.singletonList(png);
        int code = MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS;
        JSONObject image = pick("selectImage", "{\"resultType\":\"uri\"}", code, files).getJSONArray("images").getJSONObject(0);
        assertEquals("http://localhost/_capacitor_file_" + png, image.getString("webPath"));

        image = pick("selectImage", "{\"resultType\":\"dataUrl\"}", code, files).getJSONArray("images").getJSONObject(0);
        assertTrue(image.getString("dataUrl").startsWith("data:image/png;base64,"));
        assertImage(PNG, 40, 30, image.getString("dataUrl").substring("data:image/png;base64,".length()));

        // Without a resultType, the image is expected to carry only its path.
        image = pick("selectImage", "{}", code, files).getJSONArray("images").getJSONObject(0);
        assertEquals(png, image.getString("path"));
        assertFalse(image.has("base64String") || image.has("webPath") || image.has("dataUrl"));
    }

    @Test
    public void selectImageWhiteStyleAndCropOptionsConfigureThePicker() throws Exception {
        call("selectImage", "{\"style\":\"WHITE\",\"enableCrop\":true,\"enableCropOptions\":"
                + "{\"circleCrop\":true,\"cropWidth\":300,\"cropHeight\":200,\"aspect_ratio_x\":3,\"aspect_ratio_y\":2}}");
        // The white style is expected to start the plain picker rather than the WeChat-style one.
        assertStarted(PictureSelectorActivity.class, MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS);
        PictureSelectionConfig config = PictureSelectionConfig.getInstance();
        assertEquals(R.style.picture_white_style, config.themeStyleId);
        // circleCrop is expected to set circleDimmedLayer, and the crop sizes and ratio to be
        // copied as given: 300x200 and 3:2.
        assertTrue(config.enableCrop && config.circleDimmedLayer);
        assertEquals("300x200 3:2", config.cropWidth + "x" + config.cropHeight + " " + config.aspect_ratio_x + ":" + config.aspect_ratio_y);
    }

    @Test
    public void pickerCancelAndEmptySelectionReject() throws Exception {
        int code = MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS;
        call("selectImage", "{}");
        // An empty list is answered as RESULT_CANCELED with no data; the rejection is checked at
        // once, with no wait.
        answer(code, Collections.emptyList());
        assertEquals("取消选择", rejected);

        call("selectImage", "{}");
        // RESULT_OK with an empty list is a different case and expects a different message.
        bridge.onActivityResult(code, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>()));
        assertEquals("没有选择图片", rejected);
    }

    @Test
    public void selectImagePrefersCompressedThenCutThenAndroidQPath() throws Exception {
        // Every item's own path is missing, so the expected paths show which alternative the
        // plugin picked.
        String missing = "/no/such/image.png";
        LocalMedia compressed = new LocalMedia();
        compressed.setPath(missing);
        compressed.setCompressed(true);
        compressed.setCompressPath(png);
        compressed.setCut(true);
        compressed.setCutPath(jpg);
        LocalMedia cut = new LocalMedia();
        cut.setPath(missing);
        cut.setCut(true);
        cut.setCutPath(jpg);
        cut.setAndroidQToPath(png);
        LocalMedia androidQ = new LocalMedia();
        androidQ.setPath(missing);
        androidQ.setAndroidQToPath(png);

        call("selectImage", "{}");
        bridge.onActivityResult(MediaPlugin.MEDIA_REQUEST_SELECT_IMAGE_PERMISSIONS, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Arrays.asList(compressed, cut, androidQ))));
        assertTrue(awaitOutcome(20000));
        JSONArray images = resolved.getJSONArray("images");
        // Compressed wins over cut (png, not jpg); cut wins over the Android Q path (jpg, not
        // png); the Android Q path is used when it alone is set.
        assertEquals(png, images.getJSONObject(0).getString("path"));
        assertEquals(jpg, images.getJSONObject(1).getString("path"));
        assertEquals(png, images.getJSONObject(2).getString("path"));
    }

    @Test
    public void selectVideoResolvesThumbnailsOfTheRequestedSize() throws Exception {
        // Thumbnail size comes from the options; the registered 640x480 frame is expected to be
        // scaled to 120x90.
        call("selectVideo", "{\"maxSelectNum\":2,\"thumbnailWidth\":120,\"thumbnailHeight\":90}");
        assertStarted(PictureSelectorWeChatStyleActivity.class, MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
        assertEquals(PictureMimeType.ofVideo(), PictureSelectionConfig.getInstance().chooseMode);
        // The same video chosen twice is expected to give two entries.
        answer(MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS, Arrays.asList(video, video));
        assertTrue(awaitOutcome(20000));

        JSONArray videos = resolved.getJSONArray("videos");
        assertEquals(2, videos.length());
        assertEquals(video, videos.getJSONObject(1).getString("path"));
        assertImage(PNG, 120, 90, videos.getJSONObject(1).getString("dataUrl").substring("data:image/png;base64,".length()));
    }

    @Test
    public void openCameraResolvesThePhotoAndRejectsAMissingResultType() throws Exception {
        call("openCamera", "{\"resultType\":\"base64\"}");
        assertStarted(PictureSelectorCameraEmptyActivity.class, MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS);
        answer(MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS, Collections.singletonList(jpg));
        assertTrue(awaitOutcome(20000));
        assertEquals(jpg, resolved.getString("path"));
        assertEquals("jpg", resolved.getString("format"));
        assertImage(JPEG, 20, 10, resolved.getString("base64String"));

        // Unlike selectImage with empty options, openCamera without a resultType is expected to
        // reject.
        pick("openCamera", "{}", MediaPlugin.MEDIA_REQUEST_OPEN_CAMERA_PERMISSIONS, Collections.singletonList(jpg));
        assertEquals("Invalid resultType option", rejected);
    }

    @Test
    public void recordVideoAsksTheAnnotationsPermissionsThenResolvesTheThumbnail() throws Exception {
        // ask, not call, so the request can be checked before it is answered.
        ask("recordVideo", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS, request.requestCode);
        // The permissions are expected in exactly this order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        allow();
        assertStarted(PictureCustomCameraActivity.class, MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS);
        answer(MediaPlugin.MEDIA_REQUEST_RECORD_VIDEO_PERMISSIONS, Collections.singletonList(video));
        assertTrue(awaitOutcome(20000));
        assertEquals(video, resolved.getString("path"));
        // With no thumbnail size given, a 500x500 PNG is expected.
        assertImage(PNG, 500, 500, resolved.getString("dataUrl").substring("data:image/png;base64,".length()));
    }

    @Test
    public void grantedPermissionContinuesTheJobThatAskedAndADeniedOneRejectsIt() throws Exception {
        ask("selectVideo", "{}");
        // Requesting permissions records a start with no component; answerPermissions skips it the
        // same way.
        assertNull(shadowOf(activity).getNextStartedActivityForResult().intent.getComponent()); // only the permission dialog
        assertEquals(MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting is expected to go on with the selectVideo job that asked, choosing videos.
        allow();
        assertStarted(PictureSelectorWeChatStyleActivity.class, MediaPlugin.MEDIA_REQUEST_SELECT_VIDEO_PERMISSIONS);
        assertEquals(PictureMimeType.ofVideo(), PictureSelectionConfig.getInstance().chooseMode);

        ask("openCamera", "{\"resultType\":\"base64\"}");
        // A denial is expected to reject without starting any screen.
        deny();
        assertEquals("Unable to access camera, user denied permission request", rejected);
        assertNull(startedScreen());
    }

    @Test
    public void previewImageOpensTheExternalPreviewAtThePosition() throws Exception {
        call("previewImage", "{\"images\":[{\"path\":\"" + png + "\"},{\"path\":\"" + jpg + "\"}],\"position\":1}");
        ShadowActivity.IntentForResult started = startedScreen();
        assertEquals(PictureExternalPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The position option is passed through as an intent extra, and the images as LocalMedia
        // in the order given.
        assertEquals(1, started.intent.getIntExtra("position", -1));
        List<LocalMedia> images = started.intent.getParcelableArrayListExtra("previewSelectList");
        assertEquals(png + " " + jpg, images.get(0).getPath() + " " + images.get(1).getPath());

        // the screen draws both pages' images through GlideEngine
        Activity preview = Robolectric.buildActivity(PictureExternalPreviewActivity.class, started.intent).setup().get();
        ViewGroup pages = preview.findViewById(com.luck.picture.lib.R.id.preview_pager);
        List<Integer> ratios = new ArrayList<>(); // ten times width by height: a.png's 4:3, b.jpg's 2:1
        // Glide may load off the main thread, so each pass idles the looper and recounts until two
        // pages show bitmaps or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; ratios.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            ratios.clear();
            for (int i = 0; i < pages.getChildCount(); i++) {
                Drawable shown = ((ImageView) pages.getChildAt(i).findViewById(com.luck.picture.lib.R.id.preview_image)).getDrawable();
                if (shown instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
                    ratios.add(Math.round(10f * bitmap.getWidth() / bitmap.getHeight()));
                }
            }
        }
        // Sorting makes the check independent of page order: round(10*40/30) gives 13 for a.png
        // and 10*20/10 gives 20 for b.jpg.
        Collections.sort(ratios);
        assertEquals(Arrays.asList(13, 20), ratios);
    }

    @Test
    public void previewVideoOpensThePlayerAndRejectsAnEmptyPath() throws Exception {
        call("previewVideo", "{\"path\":\"" + video + "\"}");
        ShadowActivity.IntentForResult started = startedScreen();
        assertEquals(PictureVideoPlayActivity.class.getName(), started.intent.getComponent().getClassName());
        // The path option is expected as the videoPath extra.
        assertEquals(video, started.intent.getStringExtra("videoPath"));

        call("previewVideo", "{\"path\":\"\"}");
        // An empty path is expected to reject at once and start no screen.
        assertEquals("videoPath 不能为空", rejected);
        assertNull(startedScreen());
    }

    @Test
    public void saveImageDownloadsAnHttpUrlIntoTheAlbum() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(jpg).toPath());
        // Port 0 lets the system pick a free port on loopback; the handler sends the JPEG's bytes
        // with their exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b.jpg", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The server is stopped in finally, even when the wait fails.
        try {
            call("saveImage", "{\"path\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/b.jpg\"}");
            assertTrue(awaitOutcome(20000));
        } finally {
            server.stop(0);
        }
        File saved = new File(resolved.getString("path"));
        // The download is expected in DCIM/Camera, byte for byte the same as the served file.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), saved.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveImageCopiesAContentImageAndAFileIntoTheAlbum() throws Exception {
        call("saveImage", "{\"path\":\"" + addToGallery(png) + "\"}");
        assertTrue(awaitOutcome(20000)); // the content image is copied in the background
        assertEquals("{}", resolved.toString());
        // A file path resolves without waiting, so its outcome is checked directly.
        call("saveImage", "{\"path\":\"" + jpg + "\"}");
        assertEquals("{}", resolved.toString());
        assertTrue(albumHolds(png) && albumHolds(jpg));

        // A missing file is expected to reject with the app's save-error string, while an empty
        // path gets its own message.
        call("saveImage", "{\"path\":\"/no/such/image.png\"}");
        assertEquals(activity.getString(R.string.picture_save_error), rejected);

        call("saveImage", "{\"path\":\"\"}");
        assertEquals("path 不能为空", rejected);
    }

    /**
     * Walks DCIM recursively and compares whole contents, so a copy counts under any name;
     * IOException is wrapped because the lambda can't throw it.
     */
    private static boolean albumHolds(String image) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(image));
        try (Stream<Path> files = Files.walk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(file -> {
                try {
                    return Arrays.equals(bytes, Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    @Test
    public void clearCacheDeletesThePickersCachedFiles() throws Exception {
        // A file placed in the app's external Pictures folder stands for the picker's cache.
        File cached = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cached.jpg");
        Files.copy(new File(jpg).toPath(), cached.toPath());
        call("clearCache", "{}");
        // The call is expected to resolve with an empty object and leave the file gone.
        assertEquals("{}", resolved.toString());
        assertFalse(cached.exists());
    }
}
