/*
 * Robolectric shadow of the framework's capture session that records requests in place of sending
 * them to a camera. The latest repeating request, which is the preview, goes to repeating, and
 * every single capture is added to stills. Tests reset repeating before launch and poll it to
 * learn that the preview started, and they compare stills' size before and after the shutter
 * press. Both fields are static and outlive a single test, so readers must reset them or compare
 * against earlier values.
 */
package com.wellelor.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's capture session, keeping the requests the app sends to the camera. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class RecordingCaptureSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Never cleared, so callers compare its size before and after an action.
     */
    public static final List<CaptureRequest> stills = new ArrayList<>();
    public static CaptureRequest repeating;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        // Each call replaces the previous request; null means no preview has started since the
        // last reset.
        repeating = request;
        // Returned to the caller as the request's sequence id.
        return 1;
    }

    @Implementation
    protected void abortCaptures() {
        // nothing is in flight
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Records the still request, and no capture result or image is ever produced.
        stills.add(request);
        return 1;
    }
}
