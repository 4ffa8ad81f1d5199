/*
 * Exercises MainActivity through MainHostTest's launch, which waits until the songs tab lists
 * three files. The tests cover a tap on a song row, the extras handled by onNewIntent, the search
 * view's suggestions and the dialog shown for a submitted query, and the first-start promotion and
 * guide chain. Playback checks poll the PlaybackService singleton with settle until it reports
 * ready and playing. The next started activity, read from the Robolectric shadow, shows whether
 * the player screen was opened.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.MainHostTest;
import com.belnefen.library2.LibraryFragment;
import com.belnefen.library2.MainTabsFragment;
import com.belnefen.service.PlaybackService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends MainHostTest {

    @Test
    public void theSongsTabListsTheMadeFilesAndATapPlaysOne() throws Exception {
        launch();
        // The three rows come from the test media the base class provides, read back as each row's
        // main text in adapter order.
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows(tab(3)));
        // The index 2 is an adapter position; tap adds the list's header count before clicking.
        tap(tab(3), 2);
        PlaybackService service = PlaybackService.getInstance();
        // Playback starts asynchronously, so the test polls instead of checking right after the
        // tap.
        settle(() -> service.playbackReady && service.isPlaying());
        assertEquals("Gamma", service.getCurrentSong().title);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startStatusOpensThePlayerAndTheCloseExtraFinishes() throws Exception {
        launch();
        // An intent carrying a start status makes MainActivity start PlayerActivity and pass the
        // same value on. The next started intent shows both.
        activity.onNewIntent(new Intent().putExtra("start_status", 50));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(50, player.getIntExtra("start_status", 0));
        // The close extra alone is enough to finish the activity.
        activity.onNewIntent(new Intent().putExtra("com.belnefen.dct.MAIN_ACTIVITY_CLOSE", true));
        assertTrue(activity.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row of a search list: the header above it if shown, its text and its sub-text if shown. */
    private List<String> found(ListAdapter list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built directly from the adapter with a fresh parent, without laying out
            // a list. Every position is produced whatever the screen height.
            View row = list.getView(i, null, new FrameLayout(activity));
            // A row with a visible header opens a section, and the header becomes a prefix.
            // Example: the first song row reads "songs 4: " followed by "Alpha / First".
            String shown = row.findViewById(R.id.header_view).getVisibility() == View.VISIBLE
                    ? text(row, R.id.header_view_category) + " " + text(row, R.id.header_view_count) + ": " : "";
            shown += text(row, R.id.tv_main_text);
            // The sub-text is appended after " / " only when it is visible, so Annie with the
            // sub-text Annals reads "Annie / Annals".
            rows.add(row.findViewById(R.id.tv_sub_text).getVisibility() == View.VISIBLE ? shown + " / " + text(row, R.id.tv_sub_text) : shown);
        }
        return rows;
    }

    @Test
    public void theSearchListsTheArtistsAlbumsAndSongsFoundAndATappedSongPlays() throws Exception {
        launch();
        // Adds a fourth file, by Cy on the album Annals, so the search finds an album as well as
        // songs.
        store.scan(song("c/Annie.wav", "Annie", "Cy", "Annals", "Pop", 1));
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.main_search).getActionView();
        // For the query "a" the expected matches are the artist Ann, the album Annals by Cy and
        // four songs. The query "zz" below matches nothing.
        List<String> expected = List.of("artists 1: Ann", "albums 1: Annals / Cy",
                "songs 4: Alpha / First", "Annie / Annals", "Beta / First", "Gamma / Second");
        search.setQuery("a", false);
        assertEquals(expected, found(search.getSuggestionsAdapter()));
        search.setQuery("zz", false);
        assertEquals(0, search.getSuggestionsAdapter().getCount());

        // Submitting the query, rather than only typing it, opens an alert dialog that lists the
        // same rows.
        search.setQuery("a", true);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expected, found(list.getListView().getAdapter()));
        // Headers are drawn inside the rows, not as separate items. The dialog's positions are
        // therefore artist 0, album 1, Alpha 2, Annie 3 and Beta 4.
        shadowOf(list).clickOnItem(4); // Beta
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());
        assertEquals("Beta", service.getCurrentSong().title);
        // The queue holds four songs, as many as the songs section of the search found.
        assertEquals(4, service.getQueueSize());
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstStartShowsThePromotionThenTheGuideAndTheMenuOpensTheGuide() throws Exception {
        launch();
        // The promotion intent was captured during launch: an InfoActivity start with type 3.
        assertEquals(InfoActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals(3, promotion.getIntExtra("type", 0));
        // A second MainActivity starts nothing, so the promotion appears only on the first start.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, promotion).setup().get();
        // Backing out of the promotion page leads straight on to the guide.
        info.onBackPressed();
        assertEquals(GuideActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // The menu item starts an intent with the type "quick_guide". The test hands that intent
        // to PlayerActivity, which then starts GuideActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_quick_guide));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("quick_guide", started.getStringExtra("type"));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        assertEquals(GuideActivity.class.getName(), shadowOf(player.get()).getNextStartedActivity().getComponent().getClassName());
        // The player is taken through pause, stop and destroy so that it is closed before the test
        // ends.
        player.pause().stop().destroy();
    }
}
