package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppTest;
import com.belnefen.library2.LibraryFragment;
import com.belnefen.library2.MainTabsFragment;
import com.belnefen.service.PlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    /** Starts the launcher as the system does: the activity, then the service it asks for. */
    protected MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(PlaybackService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        startService();
        settle(() -> songsList(activity) != null && songsList(activity).getAdapter().getCount() == 4);
        return activity;
    }

    static ListView songsList(MainActivity activity) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (!(top instanceof MainTabsFragment)) {
            return null;
        }
        for (Fragment tab : top.getChildFragmentManager().getFragments()) {
            if (tab instanceof LibraryFragment && tab.getView() != null && ((LibraryFragment) tab).sectionType == 3) {
                return ((ListFragment) tab).getListView();
            }
        }
        return null;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_main_text);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void theSongsTabListsTheMadeFilesAndATapPlaysOne() throws Exception {
        MainActivity activity = launch();
        ListView list = songsList(activity);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), titles(list).subList(0, 3));
        int gamma = 2 + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(gamma), gamma, list.getItemIdAtPosition(gamma));
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());
        assertEquals("Gamma", service.getCurrentSong().title);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startStatusOpensThePlayerAndTheCloseExtraFinishes() throws Exception {
        MainActivity activity = launch();
        activity.onNewIntent(new Intent().putExtra("start_status", 50));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(50, player.getIntExtra("start_status", 0));
        activity.onNewIntent(new Intent().putExtra("com.belnefen.dct.MAIN_ACTIVITY_CLOSE", true));
        assertTrue(activity.isFinishing());
    }
}
