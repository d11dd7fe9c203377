// Stand-in for OpenCV's Android loader callback base: a status other than success is logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            // Only logged here; OpenCV's own shows an alert and finishes the activity.
            Log.e("OpenCVLoader", "OpenCV not loaded, status " + status);
        }
    }
}
