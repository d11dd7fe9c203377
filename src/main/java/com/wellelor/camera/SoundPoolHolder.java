/*
 * Creates a SoundPool on the music stream with the pre-Lollipop constructor and exposes it.
 */
package com.wellelor.camera;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SoundPoolHolder {
    private SoundPool soundPool;

    public SoundPoolHolder() {
        // Allows up to 35 simultaneous streams; the sample-rate quality argument is passed as 0.
        soundPool = new SoundPool(35, AudioManager.STREAM_MUSIC, 0);
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }
}
