/*
 * Turns the shutter sound of a legacy Camera on or off, but only when its CameraInfo allows
 * disabling it.
 */
package com.wellelor.camera.face;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ShutterSoundController {
    private Camera camera = null;
    private Camera.CameraInfo cameraInfo;

    public ShutterSoundController(Camera camera, Camera.CameraInfo cameraInfo ){
        this.camera = camera;
        this.cameraInfo = cameraInfo;
    }

    /**
     * 在可禁用快门声时设置是否启用快门声
     * @param isShutterSound 是否启用快门声
     * @return 是否设置成功
     */
    public boolean setShutterSound(boolean isShutterSound) {
        // When disabling isn't allowed, it returns false without calling the camera, which is the
        // same answer a failed enableShutterSound gives.
        if (cameraInfo.canDisableShutterSound) {
            return camera.enableShutterSound(isShutterSound);
        } else {
            return false;
        }
    }

}
