/*
 * Robolectric tests of the local library screens on the MainHostTest fixture of songs, albums,
 * genres and folders. The tests drive the main activity through its menus and tabs, wait for
 * background loads with settle, and read rows through the rows, text and column helpers. Several
 * tests rotate or recreate a screen and check that the new fragments list the same rows. Others
 * cover a playlist's whole life in the media store, file operations in the folder browser, and
 * switching the folder view while rescans run.
 */
package com.belnefen.library2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.MainHostTest;
import com.belnefen.dct.R;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.service.PlaybackService;

import android.app.AlertDialog;

import com.belnefen.dct.PlaylistAddActivity;
import com.belnefen.dct.PlaylistOrderActivity;
import com.belnefen.utils.PlaylistUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class LibraryScreensTest extends MainHostTest {

    /**
     * Delivers a RoboMenuItem with this id to the activity, as if it were picked from the options
     * menu.
     */
    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void theCategoryListOpensEachKindOfList() throws Exception {
        launch();
        option(R.id.main_categories);
        CategoryListFragment categories = shown(CategoryListFragment.class, 6);
        // Row 1 of the category list opens the album list.
        tap(categories, 1);
        LibraryFragment albums = shown(LibraryFragment.class, 2);
        assertEquals(List.of("First", "Second"), rows(albums));
    }

    @Test
    public void anAlbumListsItsSongsAndATapPlaysOne() throws Exception {
        // Library threads still alive from earlier tests are noted so that only this test's own
        // threads are awaited below.
        List<Thread> earlier = libraryThreads(); // of the screens of earlier tests
        launch();
        tap(tab(2), 0);
        PlaylistFragment2 album = shown(PlaylistFragment2.class, 2);
        assertEquals(List.of("Alpha", "Beta"), rows(album));
        option(R.id.main_playlists); // another screen over it, then back: a new list view
        shown(LibraryFragment.class, 0);
        // Going back rebuilds the album's list view, which must still hold exactly one header.
        activity.getSupportFragmentManager().popBackStackImmediate();
        album = shown(PlaylistFragment2.class, 2);
        assertEquals(1, album.getListView().getHeaderViewsCount());
        List<Thread> old = libraryThreads();
        // Keeps only the threads started in this test, whose ending the rotation must bring about.
        old.removeAll(earlier);
        rotate(); // new fragments: the list keeps its header and rows, and the old tabs' threads end
        album = shown(PlaylistFragment2.class, 2);
        assertEquals(1, album.getListView().getHeaderViewsCount());
        assertEquals(List.of("Alpha", "Beta"), rows(album));
        settle(() -> old.stream().noneMatch(Thread::isAlive));
        tap(album, 1);
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());
        assertEquals("Beta", service.getCurrentSong().title);
        // The queue holds the album's two songs, with the tapped one playing.
        assertEquals(2, service.getQueueSize());
    }

    private static List<Thread> libraryThreads() {
        // Picks every live thread whose name is LibraryFragment's full class name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals(LibraryFragment.class.getName())).collect(Collectors.toList());
    }

    @Test
    public void aGenreListsItsArtistsTheirAlbumsAndSongs() throws Exception {
        launch();
        // The genre tab loads in the background; the tap waits for both genre rows.
        settle(() -> tab(4).getListAdapter().getCount() == 2);
        tap(tab(4), 1); // Rock
        LibraryDetailFragment artists = shown(LibraryDetailFragment.class, 1);
        assertEquals(List.of("Ann"), rows(artists));
        tap(artists, 0);
        LibraryDetailFragment albums = shown(LibraryDetailFragment.class, 1);
        assertEquals(List.of("First"), rows(albums));
        rotate();
        // After rotation the artist's album list is rebuilt with the same single row.
        albums = shown(LibraryDetailFragment.class, 1);
        assertEquals(List.of("First"), rows(albums));
        albums.getListView().getChildAt(0).performClick(); // the header: all its songs
        LibraryFragment songs = shown(LibraryFragment.class, 2);
        assertEquals(List.of("Alpha", "Beta"), rows(songs));
    }

    @Test
    public void addToQueueOnAnEmptyQueueMakesTheAlbumTheQueue() throws Exception {
        launch();
        // Ann's row opens her albums.
        tap(tab(1), 0); // Ann: her albums
        LibraryDetailFragment albums = shown(LibraryDetailFragment.class, 1);
        String first = column(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "album").get(0);
        // 32 is the add-to-queue item; the album id travels in the item's intent.
        albums.onContextItemSelected(item(32, Long.parseLong(first))); // add to queue
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.getQueueSize() == 2 && service.playbackReady);
        // Adding to an empty queue loads the album's two songs with the first one current, and
        // playback stays paused.
        assertTrue(service.isPaused());
        assertEquals("Alpha", service.getCurrentSong().title);
    }

    /**
     * Builds a context-menu item whose intent carries a row's key under intent_key, the extra the
     * fragments under test read.
     */
    private RoboMenuItem item(int id, long key) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setIntent(new Intent().putExtra("intent_key", key));
        return item;
    }

    private void nameInDialog(String name) {
        // The rename dialog of the folder browser is also a NewPlaylistDialog, so this helper
        // serves both.
        NewPlaylistDialog dialog = (NewPlaylistDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.findViewById(R.id.create).performClick();
    }

    private List<String> members(long playlist) {
        // Titles of a playlist's members, ordered by play_order.
        return column(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), "title", "play_order");
    }

    @Test
    public void aPlaylistIsCreatedRenamedFilledReorderedDuplicatedAndDeleted() throws Exception {
        launch();
        option(R.id.main_playlists);
        final LibraryFragment playlists = shown(LibraryFragment.class, 0);
        playlists.onOptionsItemSelected(new RoboMenuItem(R.id.playlist_create_new));
        nameInDialog("Mine");
        settle(() -> playlists.getListAdapter().getCount() == 1);
        final long id = PlaylistUtils.findPlaylistIdByName(activity.getContentResolver(), "Mine");

        // The fragment's static context fields are set by hand, since no real context menu was
        // opened to set them.
        LibraryFragment.contextType = 10;
        playlists.onContextItemSelected(item(23, id)); // rename
        nameInDialog("Ours");
        settle(() -> rows(playlists).equals(List.of("Ours")));

        LibraryFragment.selectedPlaylistId = id;
        playlists.onContextItemSelected(item(34, id)); // add songs
        ActivityController<PlaylistAddActivity> adding = Robolectric.buildActivity(PlaylistAddActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        PlaylistAddFragment add = (PlaylistAddFragment) adding.get().getSupportFragmentManager().findFragmentByTag("song");
        // The add screen starts with the three library songs.
        settle(() -> songs(adding.get()) == 3);
        assertEquals("Ann", text(add, 0, R.id.tv_sub_text));
        assertEquals("First", text(add, 0, R.id.tv_sub_text2));
        // A song scanned while the add screen is open must appear without reopening it, making
        // four rows.
        store.scan(song("c/Delta.wav", "Delta", "Dan", "Third", "Pop", 4)); // a song comes while the list shows
        settle(() -> songs(adding.get()) == 4);
        assertEquals(List.of("Alpha", "Beta", "Delta", "Gamma"), rows(add));
        // recreate() rebuilds the activity as a rotation would; the selection and save below run
        // on the new fragment.
        PlaylistAddActivity turned = adding.recreate().get();
        settle(() -> songs(turned) == 4);
        add = (PlaylistAddFragment) turned.getSupportFragmentManager().findFragmentByTag("song");
        add.getView().findViewById(R.id.add_selectAll).performClick();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.playlist_add_menu));
        settle(() -> turned.isFinishing());
        assertEquals(List.of("Alpha", "Beta", "Delta", "Gamma"), members(id));

        PlaylistOrderActivity ordering = Robolectric.buildActivity(PlaylistOrderActivity.class,
                new Intent().putExtra("playlist_lkey", id)).setup().get();
        final PlaylistOrderFragment order = (PlaylistOrderFragment) ordering.getSupportFragmentManager()
                .findFragmentByTag("playlist_child");
        settle(() -> order.getListAdapter() != null && order.getListAdapter().getCount() == 4);
        assertEquals("Ann", text(order, 0, R.id.tv_sub_text));
        ((com.belnefen.adapter.PlaylistOrderAdapter) order.getListAdapter()).drop(0, 2);
        order.onOptionsItemSelected(new RoboMenuItem(R.id.playlist_order_save));
        assertEquals(List.of("Beta", "Delta", "Alpha", "Gamma"), members(id));

        playlists.onContextItemSelected(item(24, id)); // duplicate
        settle(() -> playlists.getListAdapter().getCount() == 2);
        // The copy is named after the original with "(1)" appended and keeps its member order.
        long copy = PlaylistUtils.findPlaylistIdByName(activity.getContentResolver(), "Ours(1)");
        assertEquals(List.of("Beta", "Delta", "Alpha", "Gamma"), members(copy));

        // Keeps the latest alert dialog, so the wait below can tell when the delete confirmation
        // replaces it.
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        playlists.onContextItemSelected(item(22, id)); // delete, once confirmed
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Only the copy remains, and the deleted playlist has no members left.
                settle(() -> rows(playlists).equals(List.of("Ours(1)")));
        assertEquals(List.of(), members(id));

        tap(playlists, 0); // its songs, then again after a rotation
        // The copy's songs list the four members, with the first row's artist shown.
        PlaylistFragment songs = shown(PlaylistFragment.class, 4);
        assertEquals("Ann", text(songs, 0, R.id.tv_sub_text));
        rotate();
        songs = shown(PlaylistFragment.class, 4);
        assertEquals(List.of("Beta", "Delta", "Alpha", "Gamma"), rows(songs));
    }

    /** The number of songs the add screen lists. */
    private static int songs(PlaylistAddActivity screen) {
        PlaylistAddFragment add = (PlaylistAddFragment) screen.getSupportFragmentManager().findFragmentByTag("song");
        // Returns -1 until the fragment and its adapter exist, so a wait for a count cannot match
        // too early.
        return add == null || add.getListAdapter() == null ? -1 : add.getListAdapter().getCount();
    }

    /** A text of the row at this position, laid out. */
    private static String text(ListFragment fragment, int row, int id) {
        // rows is called only to lay the list out; its result is dropped.
        rows(fragment);
        ListView list = fragment.getListView();
        // Adding the header count skips header views, so row 0 is the first data row; only
        // laid-out children exist, so the row must be on screen.
        return ((TextView) list.getChildAt(row + list.getHeaderViewsCount()).findViewById(id)).getText().toString();
    }

    private void folderMenu(int id) {
        // Unlike option(), this takes the item from the menu the activity inflated, which holds
        // the folder items once the folder tab is selected and the menu is invalidated.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
    }

    @Test
    public void switchingTheFolderTabWhileTheLibraryReloadsLeavesTheServiceWorking() throws Exception {
        launch();
        ((TabLayout) top().getView().findViewById(R.id.tabs)).getTabAt(4).select();
        activity.invalidateOptionsMenu();
        // The folder tab starts in the view that lists the folders a and b.
        settle(() -> rows(tab(14)).equals(List.of("a", "b")));
        folderMenu(R.id.folder_type); // song folders
        PlaybackService service = PlaybackService.getInstance();
        for (int i = 0; i < 3; i++) {
            settle(() -> service.mediaDirty);
            folderMenu(R.id.folder_rescan);
            // As the service thread starts watching the folders found, switch back to all folders.
            long end = System.currentTimeMillis() + 2000;
            // Spins while folderObservers is not an empty list, so the switch happens once the
            // service has emptied it or after 2 s. A null field never equals an empty list, so it
            // waits the full 2 s.
            while (!List.of().equals(ReflectionHelpers.getField(service, "folderObservers")) && System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
            folderMenu(R.id.folder_type);
        }
        settle(() -> service.mediaDirty);
        // After three such switches the service must still play.
        play(service, 3);
    }

    @Test
    public void theFolderBrowserPlaysAFolderAndRenamesAndDeletesItsFiles() throws Exception {
        launch();
        ((TabLayout) top().getView().findViewById(R.id.tabs)).getTabAt(4).select();
        activity.invalidateOptionsMenu();
        final FolderBrowserFragment folders = (FolderBrowserFragment) tab(14);
        settle(() -> rows(folders).equals(List.of("a", "b")));
        tap(folders, 0);
        settle(() -> rows(folders).equals(List.of("Alpha.wav", "Beta.wav")));
        tap(folders, 1);
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());
        assertEquals("Beta", service.getCurrentSong().title);
        // Playing from a folder queues that folder's two songs.
        assertEquals(2, service.getQueueSize());
        settle(() -> service.getPositionMs() >= 1000);
        tap(folders, 1); // the playing song of the same folder again: it plays on
        // 300 ms later the position is still past 1 s, so the repeated tap did not restart the
        // song.
        long until = System.currentTimeMillis() + 300;
        settle(() -> System.currentTimeMillis() > until);
        assertTrue(service.getPositionMs() >= 1000);

        folderMenu(R.id.folder_type); // the files themselves
        // The file view starts at the Music root.
        settle(() -> rows(folders).equals(List.of("Music")));
        tap(folders, 0);
        settle(() -> rows(folders).equals(List.of("a", "b")));
        tap(folders, 1);
        settle(() -> rows(folders).equals(List.of("Gamma.wav")));
        // Child views run one ahead of the rows here, so child 1 ticks Gamma.wav.
        folders.getListView().getChildAt(1).findViewById(R.id.iv_check).performClick();
        folderMenu(R.id.folder_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> !new File(music, "b/Gamma.wav").exists());
        // Deleting the file also removes its media row, leaving Alpha and Beta.
        assertEquals(List.of("Alpha", "Beta"), column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "title"));
        settle(() -> rows(folders).equals(List.of("Music"))); // the library reloaded

        tap(folders, 0);
        settle(() -> rows(folders).equals(List.of("a", "b")));
        tap(folders, 0);
        settle(() -> rows(folders).equals(List.of("Alpha.wav", "Beta.wav")));
        // Child 1 is Alpha.wav, which is renamed to Delta.
        folders.getListView().getChildAt(1).findViewById(R.id.iv_check).performClick();
        folderMenu(R.id.folder_rename);
        nameInDialog("Delta");
        // The rename updates the file's path in the media store.
        settle(() -> column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "_data").equals(List.of(
                new File(music, "a/Beta.wav").getPath(), new File(music, "a/Delta.wav").getPath())));
        settle(() -> !ShadowDialog.getLatestDialog().isShowing()); // the scan ended and closed the rename's dialog

        // Both folders copied and pasted into a; b, the last of them, is gone by then.
        settle(() -> rows(folders).equals(List.of("Music")));
        tap(folders, 0);
        settle(() -> rows(folders).equals(List.of("a", "b")));
        folders.getListView().getChildAt(1).findViewById(R.id.iv_check).performClick();
        folders.getListView().getChildAt(2).findViewById(R.id.iv_check).performClick();
        folderMenu(R.id.folder_copypaste);
        // b is empty by now, since Gamma.wav was deleted, so delete() can remove it.
        assertTrue(new File(music, "b").delete());
        tap(folders, 0);
        settle(() -> rows(folders).equals(List.of("Beta.wav", "Delta.wav")));
        folderMenu(R.id.folder_copypaste);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> ShadowToast.showedToast(activity.getString(R.string.paste_complete)));
        // Pasting a into itself creates a/a holding the copies of a's files.
        assertTrue(new File(music, "a/a/Delta.wav").exists());
        settle(() -> column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "_data").size() == 4); // the copies scanned
        // The copy does not recurse into the folder it has just made.
        assertFalse(new File(music, "a/a/a").exists());
    }
}
