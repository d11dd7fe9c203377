// Stand-in for OpenCV's Android loader: the OpenCV classes come from Debian's jar, and the native
// library is loaded under the name MainActivity uses.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("OpenCVLoader", "OpenCV library not found", e);
            return false;
        }
    }
}
