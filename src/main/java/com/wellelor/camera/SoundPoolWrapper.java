/*
 * Builds a SoundPool on the music stream through the Lollipop builder API and exposes it, as the
 * builder-based counterpart of the constructor-based holder.
 */
package com.wellelor.camera;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SoundPoolWrapper {

    private SoundPool soundPool;

    public SoundPoolWrapper() {
        SoundPool.Builder builder = new SoundPool.Builder();
        // The legacy stream type makes playback behave as STREAM_MUSIC audio, matching the stream
        // the older holder uses.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        builder.setAudioAttributes(attributes);
        // Caps simultaneous playback at 10 streams, fewer than the 35 of the constructor-based
        // holder.
        builder.setMaxStreams(10);
        soundPool = builder.build();
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }
}
