/*
 * A content observer that, on each change notification, reads the current music-stream volume from
 * AudioManager and passes it to the registered listener.
 */
package com.belnefen.broadcast;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * 컨텐츠 리스너 볼륨 리스너
 */
public final class VolumeObserver extends ContentObserver {
    Context context = null;

    int volume;

    /**
     * Because the field is static, constructing a new observer replaces the listener seen by every
     * existing instance.
     */
    private static VolumeLevelListener listener = null;

    public VolumeObserver(Context c, Handler handler, VolumeLevelListener l){

        super(handler);

        context = c;

        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        listener = l;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) ;

        // With no listener set, the volume is read and then dropped.
        if(listener != null){
            listener.onVolumeChanged(currentVolume);
        }
    }

    // 볼륨 인터페이스
    public interface VolumeLevelListener {
        public void onVolumeChanged(int value);
    }
}
