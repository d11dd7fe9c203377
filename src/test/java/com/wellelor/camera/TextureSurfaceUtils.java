/*
 * Robolectric shadow for camera2's non-SDK SurfaceUtils that ignores the Surface passed and gives
 * the same fixed answers for every one; it takes effect only in tests whose Robolectric config
 * lists it as a shadow.
 */
package com.wellelor.camera;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What the graphics stack tells the camera about a TextureView's surface, which Robolectric leaves
 * to native code: its buffers are implementation-defined and its consumer (a GPU texture) takes any size.
 */
@Implements(className = "android.hardware.camera2.utils.SurfaceUtils", isInAndroidSdk = false)
public class TextureSurfaceUtils {

    @Implementation
    protected static int getSurfaceFormat(Surface surface) {
        return 0x22;
    }

    @Implementation
    protected static boolean isFlexibleConsumer(Surface surface) {
        return true;
    }
}
