/*
 * Turns Bluetooth, wired-headset, becoming-noisy and media-button broadcasts into calls on the
 * running PlaybackService, and does nothing when no service instance exists. Disconnect and
 * becoming-noisy events pause playback, while connect events may schedule a delayed resume. Media
 * buttons are handled on key-down only. Presses of the single headset hook button are counted
 * within a 600 ms window to mean play/pause, next or previous. The count is static, so presses
 * that reach different receiver instances add to the same total.
 */
package com.belnefen.broadcast;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belnefen.dct.R;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PreferencesHelper;

public class HeadsetReceiver extends BroadcastReceiver {

    /**
     * Shared press counter for the headset hook button, reset to 0 only by the delayed runnable.
     */
    private static int pressCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final PlaybackService service = PlaybackService.getInstance();


        // This check comes before any action branch, so no broadcast has an effect until the
        // service exists.
        if (service == null) {
            return;
        }

        // 블루투스
        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // A missing extra defaults to disconnected, so playback pauses.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // 플레이중 끊어지면 일단 정지시킨다
                if (service.isPlaying()) {
                    service.pause();
                }
            } else if (state == BluetoothProfile.STATE_CONNECTED) {
                resumeAfterConnect(context, service);
            }

            return;
        }

        // 오디오 출력이 스피커로 바뀌기 직전이면 정지
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if (service.isPlaying()) {
                service.pause();
            }

            return;
        }

        // 유선 헤드셋
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing "state" extra yields -1, which matches neither case, so nothing happens.
            switch (intent.getIntExtra("state", -1)) {
                case 0:     // 유선 헤드셋 탈착
                {
                    if (service.isPlaying()) {
                        service.pause();
                    }
                    break;
                }
                case 1:     // 유선 헤드셋 장착
                {
                    resumeAfterConnect(context, service);
                    break;
                }
            }
            return;
        }

        // 미디어 버튼
        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A physical press sends both down and up events; keeping only ACTION_DOWN counts each
            // press once.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (keyEvent.getKeyCode()) {

                // 버튼 하나로 한번, 두번, 세번 누름을 구분
                case KeyEvent.KEYCODE_HEADSETHOOK: {
                    // Worked example: three quick presses. The first sets the count to 1 and posts
                    // the runnable, and the next two raise it to 3 without posting. After 600 ms
                    // the runnable sees 3, skips to the previous track and resets the count. Four
                    // or more presses match no case and only reset it.
                    pressCount++;
                    // The handler is bound to the looper of the thread running onReceive, so the
                    // delayed runnable and the toasts run on that thread.
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            switch (pressCount) {
                                case 1: {
                                    // 버튼을 한번 누름
                                    if (service.getQueueSize() > 0) {
                                        // Checks run in order: pause if playing; resumePlayback if
                                        // a stop was requested; if paused, resume only when
                                        // refreshPlayback returns true; otherwise show a toast. An
                                        // empty queue does nothing and shows no toast.
                                        if (service.isPlaying()) {
                                            service.pause();
                                        } else if (service.audioPlayer.stopRequested) {
                                            service.resumePlayback();
                                        } else if (service.isPaused()) {
                                            if (service.refreshPlayback()) {
                                                service.resume();
                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                    break;
                                }

                                case 2: {
                                    // 버튼 두번 누름
                                    service.skipNext();
                                    break;
                                }

                                case 3: {
                                    // 버튼 세번 누름
                                    service.skipPrevious();
                                    break;
                                }
                            }
                            // The reset happens for every count, so the next press starts a new
                            // window.
                            pressCount = 0;
                        }
                    };

                    // Only the first press of a window posts the runnable; later presses inside
                    // the window only increment the count.
                    if (pressCount == 1) {
                        handler.postDelayed(runnable, 600);
                    }
                    break;
                }

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                {
                    // This is the same decision chain as a single hook press, but toasts are shown
                    // directly instead of being posted.
                    if (service.getQueueSize() > 0) {
                        if (service.isPlaying()) {
                            service.pause();
                        } else if (service.audioPlayer.stopRequested) {
                            service.resumePlayback();
                        } else if (service.isPaused()) {
                            if (service.refreshPlayback()) {
                                service.resume();
                            } else {
                                Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    service.skipNext();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    service.skipPrevious();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A resume is scheduled only if the resume preference is set or playback is already running.
     * isPaused is checked when the 1700 ms delay ends, not when it is scheduled, so if playback is
     * playing or stopped by then, nothing happens.
     */
    private void resumeAfterConnect(Context context, final PlaybackService service) {
        if (PreferencesHelper.isResume(context) || service.isPlaying()) {
            // 1.7초 뒤에 일시정지 상태면 재생을 재개
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    if (service.isPaused()) {
                        service.resume();
                    }
                }
            }, 1700 );
        }
    }
}
