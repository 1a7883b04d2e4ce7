// Stand-in for the Capacitor app's native bridge (@capacitor/android): only what MediaPlugin uses.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;

public class FileUtils {

    /**
     * The address under which the app's WebView, served from localUrl, reaches the local file uri.
     */
    public static String getPortablePath(Context context, String localUrl, Uri uri) {
        return localUrl + Bridge.CAPACITOR_FILE_START + uri.getPath();
    }
}
