package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belnefen.service.PlaybackService;

/**
 * 폰 상태 수신 리시버
 */
public class PhoneStateReceiver extends BroadcastReceiver {

  /**
   * Set only when a ringing or off-hook call pauses playing audio, so going idle never resumes a
   * pause the user made.
   */
  boolean pausedByCall = false;

  /** The one listener, registered with the telephony service by the first broadcast. */
  private static CallStateListener phoneListener;

  public void onReceive(Context context, Intent intent) {

    // Each broadcast comes to a new receiver; only the first registers a listener, which then
    // hears every later call state.
    if (phoneListener != null) {
      return;
    }
    phoneListener = new CallStateListener();

    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    telephony.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  private final class CallStateListener extends PhoneStateListener {

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
      final PlaybackService service = PlaybackService.getInstance();
      if (service == null) {
        return;
      }

      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          // NOT in call: Play music
          if (service.isPaused() && pausedByCall) {
            // 1초 뒤에 재생 재개
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                service.resume();
                pausedByCall = false;
              }
            }, 1000);
          }
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          // An incoming call is ringing
          if (service.isPlaying()) {
            pausedByCall = true;
            service.pause();
          }
          break;
        // Handled like ringing; because it only pauses while playing, answering a call that
        // already paused playback changes nothing.
        case TelephonyManager.CALL_STATE_OFFHOOK:
          if (service.isPlaying()) {
            pausedByCall = true;
            service.pause();
          }
          break;
        default:
          break;
      }
    }
  }
}
