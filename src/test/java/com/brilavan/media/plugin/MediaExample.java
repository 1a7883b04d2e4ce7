/*
 * Runs one plugin call described by system properties and prints each step. It registers a frame
 * for every given file, adds the files to the gallery first when the method is saveImage, asks the
 * call, then allows or denies its permissions. If a screen was started, it prints the intent's
 * extras and the picker's shared configuration, tries to open that screen in Robolectric, and
 * answers it with the files when a result is awaited. It then waits for the outcome and lists
 * every file under the public DCIM folder.
 */
package com.brilavan.media.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.luck.picture.lib.config.PictureSelectionConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: one call of the plugin as a Capacitor app makes it, and what its user does.
 * mvn -q test -Dtest=MediaExample -Dmethod=selectImage -Doptions='{"resultType":"base64"}' -Dfiles=/path/a.png,/path/b.jpg
 * -Ddeny=true: the user denies the permissions the plugin asks for.
 */
public class MediaExample extends MediaApp {

    @Test
    public void run() throws Exception {
        // With no properties, the run calls clearCache with empty options.
        String method = System.getProperty("method", "clearCache");
        String options = System.getProperty("options", "{}");
        List<String> files = new ArrayList<>();
        // Splitting an empty property gives one empty string, so the isEmpty check leaves files
        // empty and any picker is then backed out of.
        for (String file : System.getProperty("files", "").split(",")) {
            if (!file.isEmpty()) {
                files.add(file);
                addVideoFrame(file);
            }
        }
        if (method.equals("saveImage")) {
            for (String file : files) {
                System.out.println("the gallery holds " + addToGallery(file) + " (" + file + ")");
            }
        }
        System.out.println("Media." + method + "(" + options + ")");
        ask(method, options);
        // Boolean.getBoolean is true only when the deny property reads true, in any case.
        if (Boolean.getBoolean("deny")) {
            deny();
        } else {
            allow();
        }

        ShadowActivity.IntentForResult screen = startedScreen();
        if (screen != null) {
            Intent intent = screen.intent;
            System.out.println("started " + intent.getComponent().getClassName() + " with request code " + screen.requestCode);
            Bundle extras = intent.getExtras();
            // A started intent may carry no extras, in which case no keys are printed.
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
            // The picker keeps its settings in this shared instance, which the plugin filled in
            // before starting the screen.
            PictureSelectionConfig config = PictureSelectionConfig.getInstance();
            System.out.println("  config: theme " + activity.getResources().getResourceEntryName(config.themeStyleId)
                    + ", WeChat style " + config.isWeChatStyle + ", maxSelectNum " + config.maxSelectNum
                    + ", crop " + config.enableCrop + " " + config.cropWidth + "x" + config.cropHeight
                    + " ratio " + config.aspect_ratio_x + ":" + config.aspect_ratio_y + " circle " + config.circleDimmedLayer);
            try {
                // Any failure, including errors, is caught so that the answer and the outcome are
                // still reached.
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
                System.out.println("opened it");
            } catch (Throwable e) {
                System.out.println("it can't open here: " + e);
            }
            // startActivity records a negative request code, so only screens started for a result
            // get the files or a cancel.
            if (screen.requestCode >= 0) {
                System.out.println(files.isEmpty() ? "the user backs out" : "the user chooses " + files);
                answer(screen.requestCode, files);
            }
        }
        // A screen started without a result, such as a preview, may leave the call open, so the
        // wait shrinks from 30 seconds to one.
        if (awaitOutcome(screen == null || screen.requestCode >= 0 ? 30000 : 1000)) {
            System.out.println(resolved != null ? "resolved " + resolved.toString(2) : "rejected: " + rejected);
        } else {
            System.out.println("no outcome: the call stays open");
        }
        Thread.sleep(500); // what the plugin still copies in the background
        // DCIM is where saveImage is expected to write its copies.
        Path album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toPath();
        if (Files.isDirectory(album)) {
            try (Stream<Path> saved = Files.walk(album)) {
                saved.filter(Files::isRegularFile).forEach(file -> System.out.println("album: " + file + ", " + file.toFile().length() + " bytes"));
            }
        }
    }
}
