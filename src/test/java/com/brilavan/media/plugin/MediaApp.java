package com.brilavan.media.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import mediastore.MediaStoreProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The Capacitor app's part, under Robolectric: its activity, the bridge with MediaPlugin registered,
 * the user who allows what the plugin asks and answers the screen it starts, and the call's outcome.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MediaApp {

    Activity activity;
    Bridge bridge;
    /**
     * Set only by the call's resolve or reject callback; ask clears both, so a non-null one
     * belongs to the latest call.
     */
    JSObject resolved;
    String rejected;
    /**
     * The request already answered, so a second allow or deny before the plugin asks again does
     * nothing.
     */
    private ShadowActivity.PermissionsRequest handledRequest;

    @Before
    public void startApp() throws ReflectiveOperationException {
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Content uris under the "media" authority, as MediaStore's are, go to MediaStoreProvider,
        // which addToGallery writes into.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity);
        bridge.registerPlugin(MediaPlugin.class);
        // the video decoder knows a file descriptor by the path of the file it opens
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
    }

    /**
     * Calls Media.method(options) as the app's JavaScript would, and allows the permissions it asks for.
     */
    void call(String method, String options) throws Exception {
        ask(method, options);
        allow();
    }

    /**
     * Calls Media.method(options) as the app's JavaScript would.
     */
    void ask(String method, String options) throws Exception {
        resolved = null;
        rejected = null;
        // PictureSelector opens nothing within 800 ms of its last opening, on a clock Robolectric restarts for each test
        Field lastOpened = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastOpened.setAccessible(true);
        lastOpened.setLong(null, 0);
        // With lastClickTime 0 and the clock moved on 1 s, the last opening is more than 800 ms
        // back, so the picker opens.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        bridge.callPluginMethod("Media", method, new PluginCall(new JSObject(options), new PluginCall.Caller() {
            @Override
            public void resolved(JSObject data) {
                resolved = data;
            }

            @Override
            public void rejected(String message) {
                rejected = message;
            }
        }));
    }

    /**
     * Allows what the plugin asked for last, as the user tapping "Allow" would, and hands the result to the bridge.
     */
    void allow() {
        answerPermissions(true);
    }

    /**
     * Denies what the plugin asked for last, as the user tapping "Deny" would, and hands the result to the bridge.
     */
    void deny() {
        answerPermissions(false);
    }

    private void answerPermissions(boolean allowed) {
        // The shadow keeps giving the last request after it is answered; comparing with
        // handledRequest keeps one request from being answered twice.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != handledRequest) {
            handledRequest = request;
            shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog, answered here
            System.out.println("asked " + Arrays.toString(request.requestedPermissions) + " with request code "
                    + request.requestCode + (allowed ? ": allowed" : ": denied"));
            if (allowed) {
                // Granted on the application, later checkSelfPermission calls pass, so a re-check
                // by the plugin after the result sees the grant.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            // One result per permission, all the same: this user allows or denies the whole
            // request.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * The screen the plugin started last, or null.
     */
    ShadowActivity.IntentForResult startedScreen() {
        // Each call takes the intent off the shadow's queue, so calling again gives the next one,
        // or null.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Answers the screen started with requestCode as the user would: these files chosen, or backed out of with none.
     */
    void answer(int requestCode, List<String> files) {
        List<LocalMedia> medias = new ArrayList<>();
        for (String file : files) {
            LocalMedia media = new LocalMedia();
            media.setPath(file);
            medias.add(media);
        }
        // An empty list stands for backing out: RESULT_CANCELED and no data.
        bridge.onActivityResult(requestCode, files.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                files.isEmpty() ? null : PictureSelector.putIntentResult(medias));
    }

    /**
     * Gives the video at path a plain first frame, for its thumbnail.
     */
    static void addVideoFrame(String path) {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3366cc);
        // Time -1 is what getFrameAtTime asks for when called without a time.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), -1, frame);
    }

    /**
     * Puts the file into the device's gallery, as a photo it already holds, and gives its content:// uri.
     */
    Uri addToGallery(String path) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            Files.copy(Paths.get(path), out);
        }
        return uri;
    }

    /**
     * Waits up to the given time for the call's outcome, while the main looper runs what is posted to it.
     */
    boolean awaitOutcome(long millis) throws InterruptedException {
        // Wall clock, not the shadow clock, since background threads run in real time.
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs what was posted to the main thread, which may set resolved or rejected.
            shadowOf(Looper.getMainLooper()).idle();
            if (resolved != null || rejected != null) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * On Linux /proc/self/fd/N links to the file the descriptor has open; where that fails, the
     * descriptor's toString is the key, and no frame added by path has that key.
     */
    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }
}
