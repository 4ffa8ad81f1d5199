package com.belnefen.dct;

import android.view.MotionEvent;
import android.view.View;

final class PlayerActivity$6
        implements android.view.View.OnTouchListener {

    final PlayerActivity activity;

    PlayerActivity$6(PlayerActivity playeractivity) {
    	super();
        activity = playeractivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        // Returns true for every touch, so the view consumes all events and passes none on.
        return true;
    }
}
