package com.belnefen.dct;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts the given thread. That thread must check its interrupt flag to
 * stop.
 */
final class PlayerActivity$10 implements DialogInterface.OnCancelListener {
    final PlayerActivity activity;
    final Thread thread;

    PlayerActivity$10(PlayerActivity playeractivity, Thread thread1) {
        super();
        activity = playeractivity;
        thread = thread1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        thread.interrupt();
    }
}
