/*
 * Wraps the system AudioManager so a player can request and abandon audio focus, either with the
 * stream-based calls or with an AudioFocusRequest, and turns focus-change events from the OS into
 * calls on AudioFocusCallback. In the stream-based calls the helper registers itself as the change
 * listener, so abandonFocus must run on the same instance that requested focus.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * A helper class for interfacing with the Android AudioFocus APIs.
 */
public final class AudioFocusHelper
        implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /** Requests audio focus of the given type on the music stream. */
    public boolean requestFocus(int type) {
        // Only a granted result counts as success; any other result returns false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, type));
    }

    public boolean requestFocusWithRequest(AudioFocusRequest request) {
        if (request != null) {
            // A delayed response also returns true, because focus is then granted later rather
            // than refused.
            int focusRequestResponse = audioManager.requestAudioFocus(request);
            return focusRequestResponse == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
                    focusRequestResponse == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return false;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        if (request != null) {
            return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    audioManager.abandonAudioFocusRequest(request));
        }
        return false;
    }

    /** Abandons audio focus. */
    public boolean abandonFocus() {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
    }

    /**
     * Called when we receive changes in audio focus from the OS.
     * @param focusChange One of AUDIOFOCUS_GAIN, AUDIOFOCUS_GAIN_TRANSIENT,
     * AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT, or
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback set, focus changes are dropped.
        if (callback == null) {
            return;
        }
        switch(focusChange) {

            // Full and transient losses both report canDuck as false, and only the can-duck loss
            // reports true. Other codes, such as transient gains, reach no case and call nothing.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true);
                break;
        }
    }
}
