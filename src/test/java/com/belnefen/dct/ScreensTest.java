/*
 * Opens standalone screens with the playback service already started. It checks their effects on
 * the service, the sound engine, saved preferences, the media store and tagged files. open points
 * the given intent at the screen class and runs the full start-up; titles reads the media store's
 * title column. The screens covered are the play queue, the effect screens, the folder tree,
 * settings with the sleep timer, the tag editor and the notice pages. Asynchronous results are
 * waited for with settle.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.AppTest;
import com.belnefen.adapter.PlayListAdapter;
import com.belnefen.library.SoundEngine;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PreferencesHelper;
import com.mobeta.android.dslv.DragSortListView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends AppTest {

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // setClass replaces any component already set in the intent, so an intent captured from
        // one screen can be reopened as this screen.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static List<String> titles() {
        return column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "title");
    }

    @Test
    public void theQueueJumpsToATappedSongAndKeepsADraggedOrder() throws Exception {
        PlaybackService service = startService();
        play(service, 3);
        CurrentSongListActivity queue = open(CurrentSongListActivity.class, new Intent());
        DragSortListView list = queue.findViewById(R.id.songlist_view);
        list.measure(0, 0);
        // The layout gives the rows views to read and click; 2000 px of height holds them all.
        list.layout(0, 0, 480, 2000);
        // Row 2 is expected to be Gamma, with "Bob - Second" as sub-text and a duration of three
        // seconds shown as "0:03".
        assertEquals("Gamma", ((TextView) list.getChildAt(2).findViewById(R.id.tv_main_text)).getText().toString());
        assertEquals("Bob - Second", ((TextView) list.getChildAt(2).findViewById(R.id.tv_sub_text)).getText().toString());
        assertEquals("0:03", ((TextView) list.getChildAt(2).findViewById(R.id.tv_time_text)).getText().toString());
        // Tapping a row in the queue makes that song the one playing.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        settle(() -> service.playbackReady && service.isPlaying() && service.getCurrentSong().title.equals("Gamma"));

        ((PlayListAdapter) list.getInputAdapter()).drop(2, 0);
        List<String> order = new ArrayList<>();
        for (com.belnefen.playlist.Track track : service.playlist.tracks) {
            order.add(track.title);
        }
        assertEquals(List.of("Gamma", "Alpha", "Beta"), order);
        // The playing song is still Gamma after the move, now first. The next skip must therefore
        // land on Alpha, now second.
        assertEquals("Gamma", service.getCurrentSong().title);
        service.skipNext();
        settle(() -> service.playbackReady && service.getCurrentSong().title.equals("Alpha"));
    }

    @Test
    public void theEffectScreensReachTheEngine() throws Exception {
        PlaybackService service = startService();
        SoundEngine engine = SoundEngine.getInstance();
        ActivityController<DCTSetActivity> dctScreen = Robolectric.buildActivity(DCTSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DCTSetActivity.class)).setup();
        DCTSetActivity dct = dctScreen.get();
        dct.findViewById(R.id.detail_option_car).performClick();
        // The car option sets engine mode 2.
        assertEquals(2, engine.core.getDctMode(engine.handle));
        SeekBar level = dct.findViewById(R.id.detail_dct_level).findViewById(R.id.sb_detail_component);
        level.setProgress(3);
        // As on the player's panel, stop-tracking is called by hand to commit the level.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        assertEquals(3, engine.core.getDctLevel(engine.handle));
        dctScreen.pause().stop().destroy();
        assertEquals(null, service.stateListener); // the service keeps no closed screen

        EQSetActivity eq = open(EQSetActivity.class, new Intent());
        // The first child of the eq3 group is that band's slider.
        SeekBar band = (SeekBar) ((ViewGroup) eq.findViewById(R.id.eq3)).getChildAt(0); // 125 Hz
        band.setProgress(75);
        // Setting progress 75 is expected to put 1.5 dB on engine band 2 at once, without any
        // touch.
        assertEquals(1.5f, engine.core.getGeqLevel(engine.handle, 2), 0.001f);
        // A down event starts a drag, which shows the overlay text with the band's frequency and
        // level.
        band.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0)); // a drag starts
        assertEquals("125: 1.5 dB", ((TextView) eq.findViewById(R.id.eq_overlay_text_view)).getText().toString());
        eq.findViewById(R.id.eq_option_pre1).performClick(); // a flat custom curve; the sliders glide to it
        assertEquals(0f, service.eqLevels[3], 0.001f); // 0 is the preamp
        // After the preset, the same slider reads 0 both as service index 3 and as engine band 2;
        // the service array is shifted by one by the preamp slot.
        assertEquals(0f, engine.core.getGeqLevel(engine.handle, 2), 0.001f);
    }

    /** The row of the folder tree that shows this name: the view that takes its taps. */
    private static View node(View view, String name) {
        // A TextView with this exact text is the label. Climbing its parents to the first view
        // with a click listener finds the row view that handles taps.
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Otherwise the search goes depth-first through the children and returns the first match.
        // It returns null when nothing below shows the name.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = node(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aSavedFolderChoiceLimitsTheSongs() throws Exception {
        final PlaybackService service = startService();
        FolderTreeActivity tree = open(FolderTreeActivity.class, new Intent());
        View root = tree.findViewById(R.id.tree_items);
        // Each level is expanded from the music folder's grandparent down to Music, so the deeper
        // rows exist before they are looked up.
        node(root, music.getParentFile().getParentFile().getName()).performClick();
        node(root, music.getParentFile().getName()).performClick();
        node(root, "Music").performClick();
        node(root, "tmp").findViewById(R.id.node_selector).performClick(); // all off
        tree.findViewById(R.id.folder_save).performClick();
        // Saving with no folder selected shows a toast and keeps the screen open.
        assertEquals(tree.getString(R.string.setting_folder_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(tree.isFinishing());
        node(root, "b").findViewById(R.id.node_selector).performClick();
        tree.findViewById(R.id.folder_save).performClick();
        assertTrue(tree.isFinishing());
        // Only folder b is saved, as its full path under the music folder.
        assertEquals(List.of(new File(music, "b").getPath()), PreferencesHelper.getFolderPaths(tree));
        // The service marks its media as dirty and ends up with exactly one media folder.
        settle(() -> service.mediaDirty && service.getMediaFolders().length == 1);
        play(service, 3);
        // Inside folder b only Gamma remains, so the queue holds one song.
        assertEquals(1, service.getQueueSize());
        assertEquals("Gamma", service.getCurrentSong().title);
    }

    @Test
    public void settingsAreSavedAndTheSleepTimerCountsDown() throws Exception {
        final PlaybackService service = startService();
        final SettingsActivity settings = open(SettingsActivity.class, new Intent());
        boolean resume = PreferencesHelper.isResume(settings);
        settings.findViewById(R.id.resume_headset).performClick();
        // The tap flips the saved resume-on-headset setting.
        assertEquals(!resume, PreferencesHelper.isResume(settings));

        final TextView left = settings.findViewById(R.id.timer_txt);
        settings.findViewById(R.id.sleep_timer_15).performClick();
        // The 15-minute timer shows the time left. "14:58" is 15:00 less two seconds, so the wait
        // lasts until the countdown has run that long.
        settle(() -> left.getVisibility() == View.VISIBLE && left.getText().toString().equals("14:58"));
        settings.findViewById(R.id.sleep_timer_none).performClick();
        assertEquals(View.GONE, left.getVisibility());
        // Choosing none hides the countdown, stores 0 and leaves the service with no timer.
        assertEquals(0, PreferencesHelper.getSleepTimer(settings));
        assertEquals(null, service.playbackTimer);
    }

    @Test
    public void theTagEditorRefusesAWrongYearThenWritesTheTags() throws Exception {
        startService();
        File mp3 = song("c/Delta.mp3", "Delta", "Dan", "Third", "Pop", 4);
        // Scanned so that the media store holds the file before the editor opens it by path.
        store.scan(mp3);
        TagEditActivity editor = open(TagEditActivity.class, new Intent().putExtra("key", mp3.getPath()));
        assertEquals("Delta", ((EditText) editor.findViewById(R.id.tag_title)).getText().toString());
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Epsilon");
        ((EditText) editor.findViewById(R.id.tag_year)).setText("19x9");
        editor.findViewById(R.id.tag_save).performClick();
        // A year containing a non-digit is refused with a toast. The file's title stays Delta, so
        // nothing is written when validation fails.
        assertEquals(editor.getString(R.string.year_number_chk), ShadowToast.getTextOfLatestToast());
        assertEquals("Delta", AudioFileIO.read(mp3).getTag().getFirst(FieldKey.TITLE));

        ((EditText) editor.findViewById(R.id.tag_year)).setText("1999");
        editor.findViewById(R.id.tag_save).performClick();
        assertTrue(editor.isFinishing());
        Tag tag = AudioFileIO.read(mp3).getTag();
        assertEquals("Epsilon", tag.getFirst(FieldKey.TITLE));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        // After the write the media store is updated: the new title appears and the old one is
        // gone.
        settle(() -> titles().contains("Epsilon"));
        assertFalse(titles().contains("Delta"));

        File bare = song("c/Zeta.mp3", "Zeta", "Dan", "Third", "Pop", 5);
        // With the tag removed completely, the editor must still be able to save, creating the
        // tags it writes.
        AudioFileIO.delete(AudioFileIO.read(bare)); // no tag at all
        editor = open(TagEditActivity.class, new Intent().putExtra("key", bare.getPath()));
        ((EditText) editor.findViewById(R.id.tag_title)).setText("Zeta");
        ((EditText) editor.findViewById(R.id.tag_year)).setText("2001");
        ((EditText) editor.findViewById(R.id.tag_track)).setText("5");
        editor.findViewById(R.id.tag_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Zeta", AudioFileIO.read(bare).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void aNoticeShowsItsImageOrTheBundledOneAndATapOpensItsWebPage() throws Exception {
        NoticeImageViewActivity notice = open(NoticeImageViewActivity.class, new Intent().putExtra("title", "News")
                .putExtra("date", "2026-12-01").putExtra("img_address", new File(music, "none.png").toURI().toString())
                .putExtra("url_address", "https://example.org/news"));
        assertEquals("News", ((TextView) notice.findViewById(R.id.noti_con_title)).getText().toString());
        final ImageView image = notice.findViewById(R.id.notice_image);
        // The image is set after start-up, so the test waits for a drawable to appear.
        settle(() -> image.getDrawable() != null);

        image.performClick();
        // Tapping the image starts NoticeWebviewActivity. The captured intent is reopened as that
        // screen, whose WebView must load the url_address extra.
        Intent web = shadowOf(notice).getNextStartedActivity();
        assertEquals(NoticeWebviewActivity.class.getName(), web.getComponent().getClassName());
        NoticeWebviewActivity page = open(NoticeWebviewActivity.class, web);
        assertEquals("https://example.org/news", shadowOf((WebView) page.findViewById(R.id.notice_webview)).getLastLoadedUrl());
    }
}
