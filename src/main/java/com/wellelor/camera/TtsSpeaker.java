package com.wellelor.camera;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

public class TtsSpeaker extends TextToSpeech {

    public TtsSpeaker(Context context, OnInitListener listener, String engine) {
        super(context, listener, engine);
    }

    /**
     * 播报语音
     *
     * @param text 播报文本
     */
    public void announce(String text) {

        // From API 21 the call takes an utterance id. Every utterance uses "1", so progress
        // callbacks cannot tell them apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_ADD appends after current speech instead of interrupting it.
            speak(text, TextToSpeech.QUEUE_ADD, null, "1");
        } else {// deprecated in SDK
            speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * 按指定的队列模式播报语音。
     *
     * @param text string to annouce.
     * @param queueMode {@code TextToSpeech.QUEUE_FLUSH, TextToSpeech.QUEUE_ADD}
     */
    public void announceWithMode(String text, int queueMode) {
        // This uses the same version split as announce, but the caller chooses flush or add.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            speak(text, queueMode, null, "1");
        } else {// deprecated in SDK
            speak(text, queueMode, null);
        }

    }
}
