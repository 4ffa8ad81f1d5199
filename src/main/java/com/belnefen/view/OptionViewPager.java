package com.belnefen.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets one child take touches inside its bounds instead of paging, except where exceptView lies.
 */
public class OptionViewPager extends ViewPager {

    private View exceptView;
    private View interceptingView;
    private Rect interceptingRect;
    private Rect exceptRect;
    private boolean intercepting;

    public OptionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        interceptingRect = new Rect();
        exceptRect = new Rect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (intercepting && interceptingView != null) {
            interceptingView.getHitRect(interceptingRect);
            // The hit rect is in the pager's scrolled content, the event in the pager's own
            // coordinates; the child takes the event in its own, and it is given back unchanged.
            float dx = getScrollX() - interceptingView.getLeft();
            float dy = getScrollY() - interceptingView.getTop();
            if (interceptingRect.contains((int) event.getX() + getScrollX(),
                    (int) event.getY() + getScrollY())) {
                event.offsetLocation(dx, dy);
                interceptingView.dispatchTouchEvent(event);
                event.offsetLocation(-dx, -dy);
                return true;
            }
        }
        boolean result;
        try {
            // IllegalArgumentException from ViewPager is logged and the event reported as
            // unhandled.
            result = super.onTouchEvent(event);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Hit rects are in each view's parent coordinates, so they match the event, moved by the
        // pager's scroll, only when that parent is this pager. exceptRect keeps its last value
        // while exceptView is null, starting empty.
        if (interceptingView != null) {
            interceptingView.getHitRect(interceptingRect);
            if (exceptView != null)
                exceptView.getHitRect(exceptRect);
            int x = (int) event.getX() + getScrollX(), y = (int) event.getY() + getScrollY();
            if (!exceptRect.contains(x, y))
                if (interceptingRect.contains(x, y)) {
                    // Claiming the gesture sends the rest of it through onTouchEvent, which passes
                    // events inside the rect to interceptingView.
                    intercepting = true;
                    return true;
                }
        }
        intercepting = false;
        return super.onInterceptTouchEvent(event);
    }

    public void setInterceptingView(View view) {
        interceptingView = view;
    }

    public void setExceptView(View view) {
        exceptView = view;
    }
}
