/*
 * ViewPager whose page-change animations run for a settable fixed time through a substituted
 * Scroller, and whose paging can be switched off. While paging is off, touches are consumed and
 * never intercepted, so the pager does not move and its children still get their events.
 */
package com.belnefen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AlbumArtViewPager extends ViewPager {

    private final class AlbumArtScroller extends Scroller {
        
        public AlbumArtScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Milliseconds, used for every scroll in place of the duration ViewPager asks for.
         */
        int scrollDuration = 500;

        @Override
        public final void startScroll(int startX, int startY, int dx,
                int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    private boolean pagingEnabled = true;

    /**
     * Stays null if the reflection in the constructor fails, so setScrollDurationMs only works
     * after that reflection succeeded.
     */
    private AlbumArtScroller scroller = null;

    public AlbumArtViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Puts this scroller into ViewPager's private field "mScroller", using the static value
            // of field "sInterpolator" as interpolator. Any reflection failure is swallowed and the
            // stock scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            this.scroller = new AlbumArtScroller(getContext(),
                    (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, this.scroller);
        } catch(Exception e) { }
    }

    public void setScrollDurationMs(int scrollDuration) {
        scroller.scrollDuration = scrollDuration;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(pagingEnabled) {
            try {
                // Exceptions from the stock handler are swallowed, and the event then counts as
                // handled.
                return super.onTouchEvent(event);
            } catch(Exception ex) { }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(pagingEnabled) {
            try {
                // On an exception the pager does not intercept, which leaves the event to its
                // children.
                return super.onInterceptTouchEvent(event);
            } catch(Exception ex) { }
        }
        return false;
    }

    /**
     * Takes effect from the next touch event; a scroll already running is not stopped.
     */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
