package com.belnefen.dct;

import android.support.v4.view.ViewPager;

final class PlayerActivity$7
        implements ViewPager.e {

    final PlayerActivity activity;

    PlayerActivity$7(PlayerActivity playeractivity) {
        super();
        activity = playeractivity;
    }

    @Override
    public final void a(int i, float f) {

    }

    @Override
    public final void a(int i) {
        // State 1 sets dragging. State 0 clears it and runs the settle steps below.
        if (i == 1) {
            activity.dragging = true;
        } else if (i == 0) {
            activity.dragging = false;
            PlayerActivity.access$3800(activity);
            // adjustingPage is true only while the wrap jumps below run.
            activity.adjustingPage = true;
            // Wrap around when the pager settled on one of the edge pages
            if (activity.pendingPosition == 0) {
                activity.albumArtPager.setCurrentItem(activity.itemCount);
                activity.pendingPosition = -999;
            }
            if (activity.pendingPosition == activity.itemCount + 1) {
                activity.albumArtPager.setCurrentItem(1);
                activity.pendingPosition = -999;
            }
            // Paging was switched off when a page was selected and is switched back on only here,
            // once the pager is idle.
            activity.albumArtPager.setPagingEnabled(true);
            activity.adjustingPage = false;

        }
    }

    @Override
    public final void b(int i) {
        // Page i stands for queue position i - 1. Moving before or after the current position
        // calls different handlers. Selecting the current position changes nothing.
        if (i - 1 < activity.playbackService.getQueuePosition()) {
            PlayerActivity.access$2100(activity, i);
    		activity.albumArtPager.setPagingEnabled(false);
        } else if (i - 1 > activity.playbackService.getQueuePosition()) {
            PlayerActivity.access$2400(activity, i);
    		activity.albumArtPager.setPagingEnabled(false);
        }
    }
}
