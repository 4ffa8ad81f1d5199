package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.MainHostTest;
import com.belnefen.library2.LibraryFragment;
import com.belnefen.library2.MainTabsFragment;
import com.belnefen.service.PlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends MainHostTest {

    @Test
    public void theSongsTabListsTheMadeFilesAndATapPlaysOne() throws Exception {
        launch();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows(tab(3)));
        tap(tab(3), 2);
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());
        assertEquals("Gamma", service.getCurrentSong().title);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startStatusOpensThePlayerAndTheCloseExtraFinishes() throws Exception {
        launch();
        activity.onNewIntent(new Intent().putExtra("start_status", 50));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(50, player.getIntExtra("start_status", 0));
        activity.onNewIntent(new Intent().putExtra("com.belnefen.dct.MAIN_ACTIVITY_CLOSE", true));
        assertTrue(activity.isFinishing());
    }
}
