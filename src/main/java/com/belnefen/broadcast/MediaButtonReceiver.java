/*
 * A broadcast receiver that ignores null intents and, for the volume-changed action, reads the
 * stream volume value from the intent's extras.
 */
package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 볼륨 변경 수신 리시버
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    private static VolumeChangeListener volumeListener = null;

    /**
     * Actions are compared by string equality with the constant as the receiver, so an intent with
     * a null action simply fails the match.
     */
    private final String actionVolumeChanged = "android.media.VOLUME_CHANGED_ACTION";
    private final String extraVolumeStream = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    public MediaButtonReceiver(){

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent == null)
            return;

        if (actionVolumeChanged.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            bundle.getInt(extraVolumeStream);
        }
    }

    // 볼륨 인터페이스
    public interface VolumeChangeListener {
    }
}
