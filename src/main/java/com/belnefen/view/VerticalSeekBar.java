/*
 * SeekBar measured and drawn turned by 90 degrees, so its track runs up the view, with its own
 * drag handling. A press records the start y and progress, moves set progress from the upward
 * travel scaled to the height, and release reports the clamped end value. An EQ-band flag gates
 * touches on the playback service, and a touchable flag decides whether setProgress reports
 * changes.
 */
package com.belnefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.belnefen.service.PlaybackService;

public class VerticalSeekBar extends SeekBar {
    
    public interface OnVerticalSeekBarUpListener {
        
        void onDragStart(SeekBar seekbar, int progress);
        void onDragStop(SeekBar seekbar, int progress);
        void onProgressChanged(SeekBar seekbar, int progress);
    }

    private boolean dragging;
    private int startY;
    private int startProgress;
    private OnVerticalSeekBarUpListener listener;
    private boolean touchable = true;
    private PlaybackService playbackService;
    private boolean eqBand;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are handed on swapped, so the stock bar lays its track out along this
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with swapped specs, then the result is swapped back to fit the rotated drawing.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // The -90 degree turn puts the drawing above the view; the shift by -height brings it
        // back, with the track's start at the bottom.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // PlaybackService.getInstance() has to return an instance by the time touches arrive.
        playbackService = PlaybackService.getInstance();
        int action = event.getActionMasked();
        // Touches are handled only when PlaybackService.eqEnabled is true or this bar is not an EQ
        // band; otherwise this returns false and the event passes on.
        boolean serviceEqEnabled = playbackService.eqEnabled;
        
        boolean ret = false;
        int y = (int) event.getY();
        int max = getMax();
        float unit = (float) getHeight() / max;
        // Computed from the stored start values before the switch; on a press these still hold the
        // previous gesture's values, and the result is not used there. Example: height 200 and max
        // 20 give 10 px per step; a finger 35 px above its start from progress 5 gives 5 + 3 = 8.
        int newProgress = (int) ((startY - y) / unit) + startProgress;
        if(serviceEqEnabled || !eqBand) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    startY = y;
                    startProgress = getProgress();
                    // The pressed state is set only when a listener is attached, though release
                    // always clears it.
                    if (listener != null) {
                        listener.onDragStart(this, getProgress());
                        setPressed(true);
                    }
                    break;
                // No break: a release falls through to cancel, which ends the drag and unpresses
                // the bar.
                case MotionEvent.ACTION_UP:
                    // Clamped to 0..max, as the moves show it.
                    if (listener != null) 
                        listener.onDragStop(this, newProgress < 0 ? 0 : newProgress > max ? max : newProgress);
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        int calculated = 0;
                        if (newProgress >= 0)
                            calculated = newProgress > max ? max : newProgress;
                        setProgress(calculated);
                        newProgress = calculated;
                    }
                    // While dragging, a touchable bar's setProgress has already told the listener.
                    if(listener != null && !(dragging && touchable))
                        listener.onProgressChanged(this, newProgress);
                    break;
                }
                ret = true;
        }
        return ret;
    }

    public void setOnVerticalSeekbarUpListener(OnVerticalSeekBarUpListener onVerticalSeekBarUpListener) {
        listener = onVerticalSeekBarUpListener;
    }

    @Override
    public synchronized void setProgress(int p) {
        super.setProgress(p);
        // Goes through this class's onSizeChanged, which passes the current size on swapped.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // With touchable false, programmatic progress changes are not reported to the listener.
        if(listener != null && touchable)
            listener.onProgressChanged(this, p);
    }

    /**
     * Sets progress without the size refresh and reports it only as a drag stop, never as a
     * progress change.
     */
    public synchronized void setProgressUp(int p) {
        super.setProgress(p);
        if(listener != null)
            listener.onDragStop(this, p);
    }

    public void setIsTouchable(boolean touchable) {
        this.touchable = touchable;
    }
    
    /**
     * Marks this bar as an EQ band, whose touches then depend on the service's EQ flag.
     */
    public void setIsEQable(boolean eqBand) {
        this.eqBand = eqBand;
    }
}
