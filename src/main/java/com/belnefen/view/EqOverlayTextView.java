/*
 * TextView laid over a SeekBar that turns horizontal drags on itself into relative progress
 * changes of that bar. It consumes every touch, marks the bar pressed from press to release, and
 * does nothing to the bar until setAdoptedSeekBar is called.
 */
package com.belnefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

public class EqOverlayTextView extends TextView {

    private SeekBar seekBar;
    private boolean dragging;
    private int startX;
    private int startProgress;

    public EqOverlayTextView(Context context) {
        super(context);
    }

    public EqOverlayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqOverlayTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdoptedSeekBar(SeekBar seekbar) {
        seekBar = seekbar;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int x = (int) event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                startX = x;
                if (seekBar != null)
                {
                    // Drags are relative: progress moves from this value by the finger's travel,
                    // not to the touched spot.
                    startProgress = seekBar.getProgress();
                    seekBar.setPressed(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (seekBar != null)
                    seekBar.setPressed(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging || seekBar == null)
                    break;
                int max = seekBar.getMax();
                // Pixels per progress step across this view's width. Example: width 300 and max 30
                // give 10; a drag of +45 px from progress 10 gives 10 + 4 = 14, with the fraction
                // truncated toward zero, then clamped to 0..max.
                float unit = (float) getWidth() / max;
                int newProgress = (int) ((x - startX) / unit) + startProgress;
                if (newProgress < 0)
                    newProgress = 0;
                else if (newProgress > max)
                    newProgress = max;
                seekBar.setProgress(newProgress);
                break;
        }
        return true;
    }
}
