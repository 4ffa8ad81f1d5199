/*
 * Tests PlayerActivity opened the way MainActivity requests it. open launches the host, taps a row
 * of the songs tab and waits for playback. It then builds the player from the intent MainActivity
 * started, with a start status added. The cover ViewPager only moves its scroll on when it is
 * drawn, so playing and the other waits draw a frame into an off-screen bitmap on every poll
 * before checking the service and the on-screen title.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.MainHostTest;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.library.SoundEngine;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PlaylistUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class PlayerActivityTest extends MainHostTest {
    /**
     * Set only by open. Every test must call open first, because closePlayer uses screen without a
     * check.
     */
    private PlaybackService service;
    private ActivityController<PlayerActivity> screen;
    private PlayerActivity player;

    /** Plays the songs tab from this row and opens the player as MainActivity asks for it. */
    private void open(int row, int startStatus) throws Exception {
        launch();
        tap(tab(3), row);
        service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());
        // The test adds the start status to the captured intent so that each test picks how the
        // player opens.
        Intent started = shadowOf(activity).getNextStartedActivity().putExtra("start_status", startStatus);
        screen = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        player = screen.get();
    }

    /** Closes the player before its service goes, as leaving the screen does. */
    @After
    public void closePlayer() {
        // Runs the lifecycle in order: pause, stop, destroy.
        screen.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    /** Draws a frame, which moves the cover pager's scroll on. */
    private boolean frame() {
        View screen = player.getWindow().getDecorView();
        // Drawing into a bitmap the size of the decor view runs the draw pass, which moves the
        // pager's scroller on. Returning true lets the call sit at the head of an && chain.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private void playing(String title) throws Exception {
        // The wait needs both the service and the screen: the title text must match too, so a
        // screen that has not caught up keeps the wait going.
        settle(() -> frame() && service.playbackReady && service.isPlaying() && service.getCurrentSong().title.equals(title)
                && text(R.id.player_maintext).equals(title));
    }

    @Test
    public void theTransportActsOnTheServiceAndTheScreenFollows() throws Exception {
        open(0, -9);
        playing("Alpha");
        // The sub-text joins artist and album with a hyphen: Ann and First give "Ann-First".
        assertEquals("Ann-First", text(R.id.player_subtext));
        // The info text starts with the file's format, and the counter shows position 1 of the 3
        // queued songs. Both fill in later, hence the settle.
        settle(() -> text(R.id.info).startsWith("WAV") && text(R.id.total).equals("1 / 3"));

        click(R.id.next);
        playing("Beta");
        click(R.id.previous);
        playing("Alpha");

        SeekBar bar = player.findViewById(R.id.seek_bar);
        // The progress change is wrapped in start and stop tracking, as a drag by the user is. The
        // wait then expects the service position to reach at least 500 ms.
        player.onStartTrackingTouch(bar);
        bar.setProgress(500);
        player.onStopTrackingTouch(bar);
        settle(() -> service.getPositionMs() >= 500);

        click(R.id.play_pause);
        assertTrue(service.isPaused());
        int repeat = PlaybackService.repeatMode;
        click(R.id.end_action);
        // The end action moves the repeat mode up by one and wraps: for example 51 becomes 52, and
        // 52 goes back to 50.
        assertEquals(repeat == 52 ? 50 : repeat + 1, PlaybackService.repeatMode);

        ViewPager covers = player.findViewById(R.id.cover_view);
        // the cover pager comes to rest on the song's page, which unlocks paging
        settle(() -> frame() && !player.pagingLocked && covers.getCurrentItem() == service.getCurrentPosition() + 1);
        // Shuffle must not change the current song, so its title is compared before and after the
        // toggle. The wait above expects the pager's page index to equal the queue position plus
        // one.
        String song = service.getCurrentSong().title;
        boolean shuffled = PlaybackService.isShuffleEnabled();
        click(R.id.shuffle);
        assertEquals(!shuffled, PlaybackService.isShuffleEnabled());
        assertEquals(song, service.getCurrentSong().title);
        // The second press resumes from the pause taken earlier in this test.
        click(R.id.play_pause);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theFirstSwipeOnTheCoverStepsToTheNextSong() throws Exception {
        open(1, -9);
        playing("Beta");
        click(R.id.play_pause); // paused, so only the swipe moves the queue on
        ViewPager covers = player.findViewById(R.id.cover_view);
        covers.beginFakeDrag();
        // Drags left by 60% of the pager's width, far enough that ending the drag lands on the
        // next page. Beta, 2 of 3, moves on to Gamma, shown as "3 / 3".
        covers.fakeDragBy(-covers.getWidth() * 0.6f);
        covers.endFakeDrag();
        settle(() -> frame() && service.getCurrentSong().title.equals("Gamma") && text(R.id.total).equals("3 / 3"));
        // The queue moves on while playback stays paused.
        assertTrue(service.isPaused());
    }

    @Test
    public void theDctPanelSetsTheEnginesModeAndLevel() throws Exception {
        // With this start status the option panel is expected to become visible. The wait also
        // needs the headphone option to be inflated inside the panel.
        open(0, 51);
        final View panel = player.findViewById(R.id.option_view);
        settle(() -> panel.getVisibility() == View.VISIBLE && panel.findViewById(R.id.detail_option_headphone) != null);
        SoundEngine engine = SoundEngine.getInstance();

        assertTrue(engine.core.getEnableDCT(engine.handle)); // on, for speakers, at first
        panel.findViewById(R.id.detail_option_headphone).performClick();
        assertTrue(engine.core.getEnableDCT(engine.handle));
        // Choosing headphones keeps the effect enabled and selects engine mode 0.
        assertEquals(0, engine.core.getDctMode(engine.handle));

        SeekBar level = panel.findViewById(R.id.detail_dct_level).findViewById(R.id.sb_detail_component);
        level.setProgress(4);
        // The listener is called by hand because setProgress alone does not fire
        // onStopTrackingTouch. The level is then stored both in the engine and, for this mode, in
        // the service.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        assertEquals(4, engine.core.getDctLevel(engine.handle));
        assertEquals(4, PlaybackService.getDctLevelForMode(0));

        panel.findViewById(R.id.detail_option_headphone).performClick(); // again: off
        assertFalse(engine.core.getEnableDCT(engine.handle));
    }

    @Test
    public void addToPlaylistFirstMakesAPlaylistThenPutsTheSongInIt() throws Exception {
        open(1, -9);
        playing("Beta"); // and stays: opening the player on a song leaves it playing
        player.onOptionsItemSelected(new RoboMenuItem(R.id.player_list_add));
        // With no playlist yet, the add item first opens the dialog that creates one.
        NewPlaylistDialog create = (NewPlaylistDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.playlist_name)).setText("Mine");
        create.findViewById(R.id.create).performClick();
        // The playlist is created through the content resolver, so the test polls; the lookup
        // gives -1 while no playlist has that name.
        settle(() -> PlaylistUtils.findPlaylistIdByName(player.getContentResolver(), "Mine") != -1);
        long mine = PlaylistUtils.findPlaylistIdByName(player.getContentResolver(), "Mine");

        String song = service.getCurrentSong().title;
        // Now that a playlist exists, the same item opens a list of playlists.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.player_list_add));
        ListView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.playlist_dialog);
        // Laid out so that the row views exist before the click.
        playlists.measure(0, 0);
        playlists.layout(0, 0, 480, 800);
        playlists.performItemClick(playlists.getChildAt(0), 0, playlists.getItemIdAtPosition(0));
        // The members of Mine, read by title, must be exactly the one current song.
        assertEquals(List.of(song), column(MediaStore.Audio.Playlists.Members.getContentUri("external", mine), "title", null));
    }
}
