/*
 * Lists folders and audio files in a ListFragment, and turns a chosen file or folder into a
 * playback request, a queue addition or a playlist insert built from MediaStore audio ids. Two
 * browsing modes share one adapter. With songMode set, loadDirectory lists the file tree under
 * adapter.rootDir and the options menu offers create, rename, copy-paste and delete; otherwise
 * navigateTo walks the service's media folders and records the way back in pathStack. Both
 * handlers dispatch into one handleMessage switch: listing, folder creation and rename are posted
 * to a low-priority worker thread, and results return to the UI handler, chiefly as message 2
 * carrying the files to show. A MEDIA_CHANGED broadcast reloads the list at once while resumed, or
 * marks a reload for onResume.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.FolderAdapter;
import com.belnefen.adapter.FolderAdapter.FolderMenuListener;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dct.R;
import com.belnefen.dct.TagEditActivity;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.FolderScanner;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Stack;

/**
 * Shows the folder playlist fragment
 */
public final class FolderBrowserFragment extends ListFragment implements
        Handler.Callback, View.OnClickListener, FolderMenuListener {

    /**
     * Playback target, set in onAttach by casting the activity. Every ListSpec built by play-all,
     * playFolder and the shuffle button is passed to submit here; only enqueueFolder goes to the
     * service instead.
     */
    PlaybackRequestListener host;

    /**
     * Service singleton fetched in onCreate. Its mediaDirty flag is read before rescans and polled
     * by messages 12 and 13; its media folders feed message 11.
     */
    private PlaybackService playbackService;
    private Menu optionsMenu;

    /**
     * Created once in onActivityCreated. Its currentDir, rootDir, files and checkedStates are read
     * and written both by the menu handlers and by handleMessage, so they act as this fragment's
     * shared listing state.
     */
    FolderAdapter adapter;

    /**
     * Built with the fragment as callback on the looper of the constructing thread. Messages 2, 4,
     * 7, 8, 9, 12, 13 and 14 are sent here, and handleMessage runs them on that thread, where list
     * views and dialogs may be touched.
     */
    final Handler handler = new Handler(this);

    /**
     * Also uses this fragment as callback, but on the HandlerThread started in onCreate, so codes
     * 1, 11, 5 and 6 run handleMessage off the UI thread.
     */
    private Handler workerHandler;
    /**
     * Kept across onCreateView calls so the same inflated layout, and the header and adapter
     * attached to its list, is returned again.
     */
    private View rootView = null;
    private View headerView = null;

    LinearLayout headerLayout;

    /**
     * Navigation history for media-folder mode. navigateTo(null) resets it to a single null entry,
     * standing for the list of media roots; each folder entered is pushed, so the top entry is the
     * folder on screen.
     */
    private Stack<File> pathStack;
    /**
     * Set when the rename dialog opens and read by message 6 when the dialog is confirmed; it
     * holds the single checked entry found at that moment.
     */
    private File renameTarget;
    /**
     * Two-phase copy state: null means the copy-paste item collects the checked entries, non-null
     * means the next use pastes them. Message 7 sets it back to null once progress reaches 100.
     */
    ArrayList<File> clipboard = null;

    private boolean songMode = false;
    /**
     * Set just before a back or up move so that message 2 restores savedPosition and savedTop;
     * otherwise message 2 scrolls to the top, and the flag is cleared after one use.
     */
    private boolean restoreScroll = false;

    private boolean resumed = false;
    /**
     * Set by the broadcast receiver while paused; onResume then runs the reload and clears it, so
     * at most one deferred reload happens however many broadcasts arrived.
     */
    private boolean pendingRescan = false;

    /**
     * Scroll position and child offset captured in onListItemClick when a folder is entered, so
     * that coming back up shows the parent list where it was left.
     */
    private int savedPosition;
    private int savedTop;

    TextView parentLabel;

    ImageButton shuffleButton;
    View firstDivider;

    /**
     * Paste progress dialog, created in the paste confirmation handler, read by the copy thread to
     * accumulate progress, and updated and dismissed by message 7.
     */
    ProgressDialog progressDialog;

    /**
     * Registered through LocalBroadcastManager in onCreate and unregistered in onDestroy, so it
     * only sees broadcasts sent in-process through that manager.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only MEDIA_CHANGED is acted on; the reload matches the current mode,
            // loadDirectory(null) for the file tree or navigateTo(null, false) for the media
            // roots, and both start again from the top level.
            if ("com.belnefen.dct.MEDIA_CHANGED".equals(action)) {

                // While paused, the list and toast are left alone and pendingRescan defers the
                // same work to onResume.
                if (resumed) {

                    if (songMode) {
                        FolderBrowserFragment.this.loadDirectory(null);

                    } else {
                        FolderBrowserFragment.this.navigateTo(null, false);
                    }

                    showToast(getResources().getString(R.string.song_folder_rescan_msg));

                } else {
                    pendingRescan = true;
                }

            }
        }
    };

    /**
     * Creates a FolderBrowserFragment instance
     */
    public static FolderBrowserFragment newInstance() {
        FolderBrowserFragment fragment = new FolderBrowserFragment();
        return fragment;
    }

    // ------------------------------
    // Fragment life cycle
    // ------------------------------

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the hosting activity does not implement
        // PlaybackRequestListener, so any activity hosting this fragment must implement it.
        this.host = (PlaybackRequestListener) activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker thread runs at the lowest priority, so directory listing and folder
        // operations yield to the UI thread.
        HandlerThread handlerThread = new HandlerThread(this.getClass().getName(),
                Process.THREAD_PRIORITY_LOWEST);

        handlerThread.start();
        // Same Callback as handler but on the worker looper; which thread runs a message depends
        // only on which handler it was sent to.
        this.workerHandler = new Handler(handlerThread.getLooper(), this);
        this.playbackService = PlaybackService.getInstance();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnefen.dct.MEDIA_CHANGED");

        // Receiver registration uses the activity as context, so this must run after attach.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.mediaReceiver, filter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;

        // Performs the reload that a MEDIA_CHANGED broadcast deferred while paused, then clears
        // the flag.
        if (pendingRescan) {

            if (songMode) {
                loadDirectory(null);

            } else {
                navigateTo(null, false);
            }

            showToast(getResources().getString(R.string.song_folder_rescan_msg));

            pendingRescan = false;

        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setting menu
        inflater.inflate(R.menu.folder_menu, menu);
        // Stored because setSongMode changes item visibility later and needs the menu; setSongMode
        // may not run before this method.
        optionsMenu = menu;
        // The folder_type title shows the current mode and is compared against these two strings
        // in onOptionsItemSelected to decide which way to switch.
        optionsMenu.findItem(R.id.folder_type).setTitle(songMode ? getString(R.string.song_folder) : getString(R.string.all_folder));

        super.onCreateOptionsMenu(menu, inflater);

        // In media-folder mode the visibility of the file items is applied right away, the list is
        // registered for context menus and the adapter's checkMode is cleared.
        if (!songMode) {
            setSongMode(false);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.folder_create_folder: {

                final NewPlaylistDialog dialog = new NewPlaylistDialog(
                        getActivity(),
                        getString(R.string.create_new_folder),
                        null, 0);

                // Message 5 goes to the worker handler with the dialog as obj; case 5 there reads
                // dialog.confirmed and the entered name, and does nothing unless confirmed.
                dialog.setDismissMessage(workerHandler.obtainMessage(5, dialog));

                dialog.show();
            }
            break;

            case R.id.folder_rename: {

                FolderAdapter adapter = this.adapter;
                File file = null;
                int checkedCnt = 0;

                // Counts checked entries and stops at the second, since only "none", "one" and
                // "more than one" matter; with entries 2 and 5 checked the loop stops at 5 with
                // checkedCnt = 2.
                for (Iterator<Entry<Integer, Boolean>> iterator = adapter.checkedStates.entrySet().iterator(); iterator.hasNext(); ) {

                    Entry<Integer, Boolean> entry = iterator.next();
                    if (entry.getValue()) {

                        // when checked
                        checkedCnt++;
                        file = adapter.getFile(entry.getKey());

                        if (checkedCnt > 1) {
                            break;
                        }
                    }
                }

                // Rename needs exactly one checked entry; zero and several each get their own
                // error toast.
                if (checkedCnt == 0) {
                    showToast(getString(R.string.check_empty_err));

                } else if (checkedCnt > 1) {

                    showToast(getString(R.string.check_single_err));

                } else {

                    // Only the base name is offered for editing; message 6 adds the old extension
                    // back when it builds the destination.
                    final String fname = file.getName();
                    String displayName = fname;

                    // don't display the extension of a file
                    if (!file.isDirectory() && fname.lastIndexOf(".") > 0) {
                        // "song.mp3" is shown as "song"; a name like ".nomedia" keeps its full
                        // text because its only dot sits at index 0, which fails the > 0 test.
                        displayName = fname.substring(0, fname.lastIndexOf("."));
                    }

                    // keep file reference
                    renameTarget = file;
                    final NewPlaylistDialog dialog = new NewPlaylistDialog(
                            getActivity(),
                            getString(R.string.rename),
                            displayName, 0);

                    // Message 6 is sent to the worker handler with the dialog as obj, as for
                    // folder creation.
                    dialog.setDismissMessage(workerHandler.obtainMessage(6, dialog));

                    dialog.show();
                }

            }
            break;

            case R.id.folder_copypaste: {

                // The first use of this item copies the checked entries to clipboard; the next use
                // pastes them into the folder on screen at that time.
                if (clipboard == null) {

                    // when clipboard is not set,
                    // we copy the contents from the selected files
                    ArrayList<File> selected = new ArrayList<File>();
                    FolderAdapter adapter = this.adapter;
                    Iterator<Entry<Integer, Boolean>> iterator;
                    Entry<Integer, Boolean> entry;


                    int folderCnt = 0;
                    int fileCnt = 0;
                    File file;

                    // Collects every checked entry and counts folders and files separately for the
                    // confirmation toast, for example 1 folder and 3 files.
                    for (iterator = adapter.checkedStates.entrySet().iterator(); iterator.hasNext(); ) {

                        entry = iterator.next();
                        if (entry.getValue()) {

                            // when checked
                            file = adapter.getFile(entry.getKey());
                            if (file.isDirectory()) {
                                folderCnt++;

                            } else {
                                fileCnt++;
                            }
                            selected.add(file);
                        }
                    }

                    // clipboard is only set when at least one entry was checked, so the paste path
                    // never sees an empty list and its 100 / size division has a non-zero divisor.
                    if (selected.size() > 0) {
                        showToast(String.format(getString(R.string.copy_suc),
                                folderCnt, fileCnt));

                        clipboard = selected;

                    } else {
                        showToast(getString(R.string.check_empty_err));
                    }

                } else {

                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle(getString(R.string.confirmation));
                    alert.setMessage(getString(R.string.paste_confirm));
                    alert.setCancelable(false);
                    alert.setButton(AlertDialog.BUTTON_POSITIVE,
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // A horizontal 0 to 100 bar; the copy thread only reports
                                    // values through message 7, and that message sets and
                                    // dismisses the bar on the UI thread.
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getString(R.string.pasting));
                                    progressDialog.setTitle(getString(R.string.please_wait));
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setProgress(0);
                                    progressDialog.setMax(100);
                                    progressDialog.show();

                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        // The paste target is adapter.currentDir as read
                                                        // when the thread starts, not when the clipboard was
                                                        // filled.
                                                        final File dest = adapter.currentDir;

                                                        String path = dest.getAbsolutePath();

                                                        // A trailing slash is added unless one is already
                                                        // there, so the entry name can be appended as a
                                                        // child path.
                                                        if (path.length() > 0
                                                                && path.charAt(path.length() - 1) != '/') {
                                                            path += "/";
                                                        }

                                                        // Integer share of the bar per entry: 3 entries give
                                                        // 33, so the bar reads 33, 66 and then is forced to
                                                        // 100; more than 100 entries give 0, and the bar
                                                        // stays put until the last one.
                                                        int unit = 100 / clipboard.size();

                                                        File cur;
                                                        int progress;

                                                        for (int ii = 0; ii < clipboard.size(); ii++) {

                                                            cur = clipboard.get(ii);
                                                            // An item that throws IOException is skipped, and
                                                            // the bar still moves on, so the paste ends.
                                                            try {

                                                                // Folders are copied with their whole subtree into a
                                                                // same-named folder under the target; files go
                                                                // through copyFile.
                                                                if (cur.isDirectory()) {

                                                                    copyRecursive(cur,
                                                                            new File(
                                                                                    path + cur.getName()));

                                                                } else {

                                                                    copyFile(cur,
                                                                            new File(
                                                                                    path + cur.getName()));
                                                                }

                                                            } catch (IOException ie) {
                                                                // skip the file that could not be copied
                                                            }

                                                            // Progress is accumulated from the dialog's current
                                                            // value rather than from a local counter.
                                                            progress = progressDialog.getProgress();

                                                            // The last entry always reports 100, whatever
                                                            // rounding left, because message 7 treats exactly
                                                            // 100 as the end of the paste.
                                                            if (ii == clipboard.size() - 1) {
                                                                progress = 100;

                                                            } else {
                                                                progress += unit;
                                                            }

                                                            // arg1 carries the percentage; message 7 applies it
                                                            // on the UI thread and at 100 also refreshes the
                                                            // list and clears clipboard.
                                                            handler.sendMessage(handler.obtainMessage(
                                                                    7,
                                                                    progress, 0));

                                                        }

                                                        // The target folder is scanned after all entries are
                                                        // copied, so the new files are handed to the media
                                                        // scanner.
                                                        FolderScanner.scanFolder(getActivity().getApplicationContext(), dest, null);

                                                    } catch (Exception e) {
                                                        // ignored
                                                    }

                                                }
                                            }
                                    ).start();

                                } // end onClick()
                            } // end DialogInterface

                    );

                    alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            } // end DialogInterface
                    );

                    alert.show();
                }

            }
            break;

            case R.id.folder_delete: {

                // Delete runs directly on the UI thread after confirmation, with no progress
                // dialog.
                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                alert.setTitle(getString(R.string.delete));
                alert.setMessage(getString(R.string.delete_confirm));
                alert.setCancelable(false);
                alert.setIcon(android.R.drawable.ic_menu_delete);
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                FolderAdapter adapter = FolderBrowserFragment.this.adapter;
                                Entry<Integer, Boolean> entry;
                                File file;
                                int folderCnt = 0;
                                int fileCnt = 0;
                                boolean isFolder;

                                // File.delete removes a directory only when it is empty, so a
                                // non-empty folder fails, is left in place and is not counted.
                                for (Iterator<Entry<Integer, Boolean>> iterator = adapter.checkedStates.entrySet().iterator(); iterator.hasNext(); ) {

                                    entry = iterator.next();
                                    if (entry.getValue()) {

                                        // when checked
                                        file = adapter.getFile(entry.getKey());
                                        isFolder = file.isDirectory();

                                        if (file.delete()) {
                                            if (isFolder) {
                                                folderCnt++;

                                            } else {
                                                fileCnt++;
                                            }

                                            // The MediaStore entry is removed only for entries
                                            // whose delete succeeded.
                                            MediaHelper.deleteFromMediaStore(getActivity().getApplicationContext(), file);
                                        }
                                    }
                                }

                                showToast(String.format(
                                        getString(R.string.delete_suc),
                                        folderCnt, fileCnt));

                                // The toast always shows the counts, but the list is only reloaded
                                // when at least one entry went away.
                                if (folderCnt > 0 || fileCnt > 0) {
                                    refreshList();
                                }

                            } // end onClick()
                        } // end DialogInterface
                );

                alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        } // end DialogInterface
                );

                alert.show();
            }
            break;

            case R.id.folder_play_all: {

                // Plays the folder on screen when it exists; -9999L is the value playFolder treats
                // as "no track chosen", so playback starts without a selected track.
                File cur = this.adapter.currentDir;

                if (cur != null && cur.exists()) {
                    playFolder(cur, -9999L);

                } else {

                    // With no existing current folder, shuffle is switched on and a hidden spec of
                    // type 14 is submitted, titled with the folders string and carrying -9999L as
                    // its extra argument.
                    PlaybackService svc = this.playbackService;
                    svc.enableShuffle();

                    ListSpec.Builder lb = new ListSpec.Builder();
                    lb.exeScreen = 4;
                    lb.type = 14;
                    lb.sKey = "invalid-x";
                    lb.title = getString(R.string.folders);

                    ListSpec spec = lb.build();
                    spec.lExtraArg = -9999L;
                    spec.hidden = true;

                    this.host.submit(spec);

                }

            }
            break;

            case R.id.folder_rescan: {

                // rescan
                if (!playbackService.mediaDirty) {
                    showToast(getString(R.string.song_folder_finding));

                } else {
                    playbackService.reloadLibrary();
                    handler.sendEmptyMessageDelayed(12, 200);
                }

            }
            break;

            case R.id.folder_type: {

                String allFolder = getString(R.string.all_folder);
                String songFolder = getString(R.string.song_folder);


                // The title names the mode that is on now, so a title equal to all_folder switches
                // into songMode and lists the file tree from its root.
                if (item.getTitle().equals(allFolder)) {
                    // switch to song mode
                    item.setTitle(songFolder);
                    setSongMode(true);
                    loadDirectory(null);

                } else {

                    // Leaving songMode needs the media folders. When mediaDirty is false a reload
                    // is started, and message 13 performs the switch once polling sees it true;
                    // otherwise the switch happens at once if at least one media folder exists.
                    if (!playbackService.mediaDirty) {

                        showToast(getString(R.string.song_folder_finding));
                        playbackService.reloadLibrary();
                        handler.sendEmptyMessageDelayed(12, 200);

                    } else {

                        File[] roots = playbackService.getMediaFolders();

                        if (roots != null && roots.length > 0) {

                            // switch to all mode
                            item.setTitle(allFolder);
                            setSongMode(false);
                            navigateTo(null, false);

                        } else {
                            showToast(getString(R.string.song_folder_err));
                        }
                    }
                }

            }
            break;

        } // end switch()

        // Every item still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Drops pending UI messages so that no list update, toast or progress step runs after
        // destroy; the worker handler's queue is not cleared here.
        this.handler.removeCallbacksAndMessages(null);

        if (mediaReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mediaReceiver);
        }
    }

    // ------------------------------
    // END Fragment life cycle
    // ------------------------------

    /**
     * Applies the mode switch of the folder playlist mode
     */
    private void setSongMode(boolean mode) {

        // Requires optionsMenu and adapter to be set already. The four file operations show only
        // in songMode, while rescan and play-all show only outside it.
        optionsMenu.findItem(R.id.folder_create_folder).setVisible(mode);
        optionsMenu.findItem(R.id.folder_rename).setVisible(mode);
        optionsMenu.findItem(R.id.folder_copypaste).setVisible(mode);
        optionsMenu.findItem(R.id.folder_delete).setVisible(mode);

        optionsMenu.findItem(R.id.folder_rescan).setVisible(!mode);
        optionsMenu.findItem(R.id.folder_play_all).setVisible(!mode);

        this.songMode = mode;

        // In media-folder mode long presses open the context menu and check boxes are off;
        // songMode turns the context menu off and turns check mode on for the file operations.
        if (!this.songMode) {
            // enable folder mode
            registerForContextMenu(getListView());
            this.adapter.checkMode = false;

        } else {
            // enable song mode
            unregisterForContextMenu(getListView());
            this.adapter.checkMode = true;
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated only on the first call; later calls reuse it.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.folder_playlist_main, container, false);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.drawerview_music));

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header and adapter are built only the first time, while the list has no adapter, so
        // a view reused through rootView does not get a second header.
        if (getListAdapter() == null) {

            // -------------------------------------------------
            // setup for header
            // -------------------------------------------------
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.folder_playlist_header, null);
            headerLayout = (LinearLayout) headerView.findViewById(R.id.header_layout);

            parentLabel = (TextView) headerView.findViewById(R.id.tv_parent);
            parentLabel.setOnClickListener(this);
            parentLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder, 0, 0, 0);

            shuffleButton = (ImageButton) headerView.findViewById(R.id.img_shuffle);
            shuffleButton.setImageResource(R.drawable.icon_shuffle);
            shuffleButton.setOnClickListener(this);

            firstDivider = headerView.findViewById(R.id.first_divider);
            // The header takes list position 0, which is why onListItemClick converts positions
            // with pos - 1.
            getListView().addHeaderView(headerView);
            // -------------------------------------------------
            // end - setup for header
            // -------------------------------------------------


            // NOTE: set adapter
            this.adapter = new FolderAdapter(getActivity());
            // Row menu taps from the adapter come back through onMenuClick.
            this.adapter.menuListener = this;
            setListAdapter(this.adapter);

            if (songMode) {
                loadDirectory(null);

            } else {
                navigateTo(null, false);
            }
        }

        // Runs on every call, not only on the first, so the list is registered again whenever the
        // activity is recreated in media-folder mode.
        if (!songMode) {
            registerForContextMenu(getListView());
        }

        setHasOptionsMenu(true);

        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // menuInfo may be null, for example for a view registered through onMenuClick; then no
        // items are added.
        AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (minfo != null) {

            // The row's position comes from its view holder, which already counts without the
            // header, so it is passed to getFile unchanged.
            FolderAdapter.FolderViewHolder holder = (FolderAdapter.FolderViewHolder) minfo.targetView.getTag();
            FolderAdapter adapter = this.adapter;

            if (holder != null && adapter != null) {

                int pos = holder.position;
                File file = adapter.getFile(pos);

                if (file != null && file.exists()) {

                    // Every item carries the same Intent, with the row position under
                    // "intent_key"; onContextItemSelected reads it back to find the file.
                    Intent intent = new Intent();
                    intent.putExtra("intent_key", pos);

                    menu.setHeaderTitle(holder.title.getText());

                    // The ids 30 to 34 are the ones switched on in onContextItemSelected.
                    MenuItem play = menu.add(0, 30, 0, R.string.play);
                    play.setIntent(intent);

                    MenuItem addToPlaylist = menu.add(0, 31,
                            0, R.string.add_to_playlist);
                    addToPlaylist.setIntent(intent);

                    MenuItem enqueue = menu.add(0, 32, 0,
                            R.string.add_to_queue);
                    enqueue.setIntent(intent);

                    // Tag editing and sharing are offered only for regular files; folders get
                    // play, add-to-playlist and enqueue.
                    if (file.isFile()) {
                        MenuItem tagEdit = menu.add(0, 33, 0,
                                R.string.edit_tag);
                        tagEdit.setIntent(intent);

                        MenuItem shareFile = menu.add(0, 34, 0,
                                R.string.share_files);
                        shareFile.setIntent(intent);
                    }

                    int size = menu.size();
                    MenuItem item;

                    // Each item is routed straight to onContextItemSelected and returns true, so
                    // the click is handled here whichever way the menu was opened.
                    for (int ii = 0; ii < size; ii++) {
                        item = menu.getItem(ii);

                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                FolderBrowserFragment.this.onContextItemSelected(item);
                                return true;
                            }
                        });
                    }

                }
            }

        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {

        Intent intent = item.getIntent();
        // -1 means the item has no position extra, and then nothing happens.
        int position = intent.getIntExtra("intent_key", -1);

        if (position != -1) {

            File file = this.adapter.getFile(position);

            // The file may have been removed since the menu opened, so existence is checked again
            // first.
            if (file == null || !file.exists()) {
                showToast(getString(R.string.song_folder_err));

            } else {

                switch (item.getItemId()) {

                    // A folder plays from its start; a file plays its folder starting at that
                    // file, and gives no message when MediaStore has no row for it.
                    case 30: // play
                        if (file.isDirectory()) {
                            playFolder(file, -9999L);

                        } else {
                            playMediaFile(file);
                        }
                        break;

                    // Key 10 tells showAddToPlaylistDialog that arg is a list of file paths; any
                    // other key, here 11, means arg is one folder path String.
                    case 31: // add to playlist

                        if (file.isFile()) {
                            ArrayList<String> selected = new ArrayList<String>(
                                    Arrays.asList(file.getAbsolutePath()));
                            showAddToPlaylistDialog(10,
                                    selected);

                        } else {
                            showAddToPlaylistDialog(11, file.getAbsolutePath());
                        }
                        break;

                    case 32: // add to queue

                        // Handles both files and folders; see enqueueFolder.
                        enqueueFolder(file);
                        break;

                    case 33: // tag edit

                        String fpath = file.getAbsolutePath();
                        // Takes the text after the last dot: "/m/a.MP3" gives "MP3", which
                        // lowercases to "mp3"; a path without a dot yields the whole path, which
                        // fails the check and shows the error toast.
                        String suffix = fpath.substring(fpath.lastIndexOf(".") + 1, fpath.length());

                        if (suffix.length() > 0 && suffix.toLowerCase().equals("mp3")) {
                            Intent editIntent = new Intent(getActivity(), TagEditActivity.class);
                            // TagEditActivity receives the absolute path under "key".
                            editIntent.putExtra("key", fpath);
                            startActivity(editIntent);

                        } else {
                            showToast(getString(R.string.tag_edit_possible_err));
                        }

                        break;

                    case 34: // share file

                        try {

                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            Uri uri = Uri.fromFile(file);

                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("audio/*");
                            startActivity(Intent.createChooser(share, getResources().getText(R.string.share_files_msg)));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                } // end switch()

            }

        } // end if (position != -1)

        // Always reports the item as handled, including when no position was found.
        return true;
    }

    @Override
    public final void onListItemClick(ListView l, View v, int pos, long id) {

        // Subtracts one for the header row added in onActivityCreated.
        File file = this.adapter.getFile(pos - 1);

        if (file != null && file.exists()) {

            if (file.isDirectory()) {

                // Saved before entering a folder; restoreScroll is not set here, so the new folder
                // opens at the top and the saved values are used only on the way back.
                this.savedPosition = l.getFirstVisiblePosition();
                View visibleChild = l.getChildAt(0);

                this.savedTop = (visibleChild == null) ? 0 : visibleChild.getTop();

                // The folder is opened with the loader of the current mode.
                if (songMode) {
                    loadDirectory(file);

                } else {
                    navigateTo(file, false);
                }

                return;

            } else if (this.playMediaFile(file)) {
                return;
            }
        }

        // Reached when the clicked entry no longer exists or is a file with no matching MediaStore
        // row.
        showToast(getString(R.string.no_media_err));
    }

    /**
     * Finds the MediaStore row whose _data equals the file's absolute path and, when found, plays
     * the parent folder starting at that row's _ID. Returns false when no row is found, the parent
     * is missing or the id is -1.
     */
    private boolean playMediaFile(File file) {

        String path = file.getAbsolutePath();

        QueryParams param = MediaHelper.buildMusicQuery(14,
                "invalid-x", -9999L, "invalid-x");

        Cursor cur = getActivity().getContentResolver().query(param.uri, param.projection,
                "is_music AND length(_data) AND _data = ?", new String[]{path},
                param.sortOrder);

        if (cur != null && cur.moveToFirst()) {

            long id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
            // The cursor is closed once the id has been read, before the folder is played.
            cur.close();

            File folder = file.getParentFile();
            if (folder != null && folder.exists() && id != -1) {

                this.playFolder(folder, id);
                return true;
            }
        }

        return false;
    }

    /**
     * Plays the given folder contents.
     */
    private void playFolder(File file, long trackId) {

        // Lists every child of the folder, not only music files; MediaStore decides which of them
        // are audio when the ids are looked up.
        File[] files = file.listFiles();

        if (files == null || files.length <= 0) {
            showToast(getString(R.string.no_media_err));

        } else {

            // build selections for media query
            StringBuilder selection = new StringBuilder();
            // One "?" per child, so 3 children give "_data IN (?,?,?)" with the three absolute
            // paths bound as args in the same order.
            String args[] = new String[files.length];

            selection.append("_data IN (");
            File f;

            for (int ii = 0; ii < files.length; ii++) {

                selection.append("?");

                if (ii != files.length - 1) {
                    selection.append(",");
                }

                f = files[ii];
                args[ii] = f.getAbsolutePath();
            }

            String paths = selection.append(")").toString();
            // Only children that MediaStore returns rows for yield ids; null means none did, and
            // the no-media toast is shown.
            String[] mediaIds = queryMediaIds(paths, args);

            if (mediaIds == null || mediaIds.length <= 0) {
                showToast(getString(R.string.no_media_err));

            } else {

                // build selections for play list
                StringBuilder whereClause = new StringBuilder();
                // The id clause is built with one placeholder per id, and builder.keys supplies
                // the ids as its args; 2 ids give "_id IN (?,?)".
                whereClause.append("_id IN (");

                for (int ii = 0; ii < mediaIds.length; ii++) {

                    whereClause.append("?");

                    if (ii != mediaIds.length - 1) {
                        whereClause.append(",");
                    }
                }

                whereClause.append(")");

                paths = whereClause.toString();
                ListSpec.Builder builder;


                // With a chosen track the spec carries its id in lExtraArg and is marked sortable;
                // the plain folder spec gets the folders title instead.
                if (trackId != -9999L) {
                    // when a track was selected
                    builder = new ListSpec.Builder();
                    builder.exeScreen = 4;
                    builder.type = 14;
                    builder.sKey = paths;
                    builder.keys = mediaIds;
                    builder.lExtraArg = trackId;
                    builder.sortable = true;

                    this.host.submit(builder.build());

                } else {

                    // when folder playing
                    builder = new ListSpec.Builder();
                    builder.exeScreen = 4;
                    builder.type = 14;
                    builder.sKey = paths;
                    builder.title = getString(R.string.folders);
                    builder.keys = mediaIds;

                    this.host.submit(builder.build());
                }

            }
        }
    }

    /**
     * Shows the existing playlists and adds to the one tapped. With key 10, arg is an ArrayList of
     * file paths added one MediaStore row at a time; with any other key, arg is a folder path
     * handed to PlaylistUtils.addFolderTracks.
     */
    private void showAddToPlaylistDialog(final int key, final Object arg) {

        final Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.playlist_dialog);
        dialog.setTitle(getActivity().getResources().getString(R.string.playlists));


        QueryParams param = MediaHelper.buildMusicQuery(10,
                "invalid-x", -9999L, "invalid-x");

        // This cursor is handed to PlaylistDialogAdapter, and its row count decides below whether
        // the picker or the create dialog is shown.
        Cursor defaultCursor = getActivity().getContentResolver().query(param.uri, param.projection,
                param.selection.toString(), param.selectionArgs, param.sortOrder);


        final ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);

        PlaylistDialogAdapter adapter = new PlaylistDialogAdapter(getActivity(), defaultCursor);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view,
                                    int position, long id) {

                // The picker is dismissed first; the insert then runs on the UI thread inside this
                // click.
                dialog.dismiss();

                // The row view's tag must hold a Long playlist id; the unboxing throws when it is
                // missing.
                final long plid = (Long) view.getTag();
                boolean addFolder = (key != 10);
                boolean isChanged = false;

                if (addFolder) {
                    isChanged = PlaylistUtils.addFolderTracks(getActivity().getContentResolver(),
                            plid, (String) arg);

                } else {

                    ContentResolver res = getActivity().getContentResolver();

                    // get all ids from current files db
                    Uri fileUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String[] projection = new String[]{"_id", "_data", "title",
                            "album", "artist", "album_id",
                            "artist_id", "duration", "track"};

                    ArrayList<String> pathArr = (ArrayList<String>) arg;
                    StringBuilder where = new StringBuilder();

                    // The resolved paths are joined with commas into one string bound to the
                    // single placeholder in "_data IN (?)". The only shown caller passes one path,
                    // so the clause matches _data against that one resolved path.
                    for (int ii = 0; ii < pathArr.size(); ii++) {

                        where.append(MediaHelper.resolveExternalPath(pathArr.get(ii)));
                        if (ii != pathArr.size() - 1) {
                            where.append(",");
                        }
                    }

                    Cursor cur = res.query(fileUri, projection,
                            "_data IN (?)", new String[]{where.toString()}, "title_key ASC ");


                    Uri plUri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
                    // Inserts continue after the playlist's current members: pos is raised before
                    // each new member, so the first one gets the returned value plus one.
                    int pos = PlaylistUtils.getNextPlayOrder(res, plUri);
                    long audioId;

                    if (cur != null && cur.moveToFirst()) {

                        ArrayList<ContentValues> valuesContainer = new ArrayList<ContentValues>();

                        // create list using cache from media file db
                        do {

                            audioId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));

                            // when the track is not in the playlist yet
                            if (!PlaylistUtils.isTrackInPlaylist(res, plUri, audioId)) {

                                pos++;
                                valuesContainer.add(PlaylistUtils.buildMemberValuesFromId(cur, pos));
                            }

                            // Members are inserted in batches of 100, so a long result is never
                            // held in one list; a new list is started after each flush.
                            if (valuesContainer.size() == 100) {
                                PlaylistUtils.bulkInsertMembers(res, valuesContainer, plid);
                                valuesContainer = new ArrayList<ContentValues>();
                            }

                        } while (cur.moveToNext());

                        // The last, partial batch is inserted here, and isChanged is set only by
                        // this insert.
                        int remains = valuesContainer.size();
                        if (remains > 0) {
                            PlaylistUtils.bulkInsertMembers(res, valuesContainer, plid);
                            isChanged = true;
                        }

                        cur.close();
                    }

                }

                if (isChanged) {
                    showToast(getString(R.string.add_playlist_complete));
                }

            }
        });


        // note that we might even display the dialog for create new list/message
        if (listView.getCount() > 0) {
            // show the popup
            dialog.show();

        } else {

            // display the dialog for create new list/message
            final NewPlaylistDialog npd = new NewPlaylistDialog(
                    getActivity(),
                    getString(R.string.playlist_create_new), null, 0);

            // With no playlists at all the picker would be empty, so a create-playlist dialog is
            // shown instead. Message 14 creates the playlist named there on the UI thread, and the
            // chosen tracks are not added in this pass.
            npd.setDismissMessage(handler.obtainMessage(14, npd));
            npd.show();

            showToast(getResources().getString(R.string.playlist_create_call));
        }

    }

    /**
     * Appends a file or a folder's audio to the play queue through queueSongs instead of replacing
     * playback through host. It uses the same two-step lookup as playFolder: paths to MediaStore
     * ids, then an "_id IN (...)" spec.
     */
    private void enqueueFolder(File file) {
        PlaybackService svc = this.playbackService;
        // The resolved path is used only for a single file; the folder branch binds each child's
        // plain absolute path.
        String fpath = MediaHelper.resolveExternalPath(file.getAbsolutePath());
        ListSpec.Builder builder;
        ListSpec spec;

        if (file.isFile()) {

            // A single file is matched by exact _data; the resulting ids, normally one, still go
            // through the IN-clause form so the spec looks like a folder's.
            String selectionString = "_data=?";
            String args[] = new String[]{fpath};
            String[] mediaIds = queryMediaIds(selectionString, args);

            if (mediaIds == null || mediaIds.length <= 0) {
                showToast(getString(R.string.no_media_err));
                spec = null;

            } else {
                StringBuilder whereClause = new StringBuilder();
                whereClause.append("_id IN (");

                for (int ii = 0; ii < mediaIds.length; ii++) {

                    whereClause.append("?");

                    if (ii != mediaIds.length - 1) {
                        whereClause.append(",");
                    }

                }

                selectionString = whereClause.append(")").toString();
                builder = new ListSpec.Builder();
                builder.exeScreen = 4;
                builder.type = 14;
                builder.sKey = selectionString;
                builder.keys = mediaIds;

                spec = builder.build();
            }

        } else {
            // Folders list every child and leave it to MediaStore to return only audio rows, as in
            // playFolder.
            File[] files = file.listFiles();

            if (files == null || files.length <= 0) {
                showToast(getString(R.string.no_media_err));
                spec = null;

            } else {

                // build selections for media query
                StringBuilder selection = new StringBuilder();
                String args[] = new String[files.length];

                selection.append("_data IN (");
                File f;

                for (int ii = 0; ii < files.length; ii++) {

                    selection.append("?");

                    if (ii != files.length - 1) {
                        selection.append(",");
                    }

                    f = files[ii];
                    args[ii] = f.getAbsolutePath();
                }

                String paths = selection.append(")").toString();
                String[] mediaIds = queryMediaIds(paths, args);

                if (mediaIds == null || mediaIds.length <= 0) {
                    showToast(getString(R.string.no_media_err));
                    spec = null;

                } else {
                    // build selections for play list
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append("_id IN (");

                    for (int ii = 0; ii < mediaIds.length; ii++) {

                        whereClause.append("?");

                        if (ii != mediaIds.length - 1) {
                            whereClause.append(",");
                        }

                    }

                    selection = whereClause.append(")");
                    builder = new ListSpec.Builder();
                    builder.exeScreen = 4;
                    builder.type = 14;
                    builder.sKey = selection.toString();
                    builder.keys = mediaIds;

                    spec = builder.build();
                }

            }

        }

        // Each failure path has already shown its toast and left spec null, so only a built spec
        // is queued.
        if (spec != null) {
            svc.queueSongs(spec);
        }
    }

    /**
     * Runs the audio query with the given selection and args, and returns the _ID of each row as a
     * String, ready to bind as a selection arg. Returns null, never an empty array, when nothing
     * matched or the query threw.
     */
    private String[] queryMediaIds(String selection, String[] args) {

        String[] mediaIds = null;
        ArrayList<String> result = new ArrayList<>();

        try {

            QueryParams param = MediaHelper.buildMusicQuery(14,
                    "invalid-x", -9999L, selection, args);

            Cursor cur = getActivity().getContentResolver().query(param.uri, param.projection,
                    param.selection.toString(), param.selectionArgs, param.sortOrder);

            if (cur != null) {

                // moveToNext from the initial position visits every row, and is false straight
                // away on an empty cursor.
                while (cur.moveToNext()) {
                    result.add(String.valueOf(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID))));
                }

                cur.close();

            }

        } catch (Exception e) {
            // we could see errors
        }

        if (result.size() > 0) {
            mediaIds = new String[result.size()];
            result.toArray(mediaIds);
        }

        return mediaIds;
    }


    // ------------------------------
    // File delete, move supports
    // ------------------------------

    void copyRecursive(File src, File des) throws IOException {
        // copying onto itself would truncate the source
        if (src.getAbsolutePath().equals(des.getAbsolutePath())) {
            // Same path on both sides, for example pasting into the folder the entry came from,
            // leaves the entry as it is.
            return;
        }

        // A folder is recreated under des when missing and each child is copied by recursion; a
        // file is streamed in 1024-byte chunks, overwriting any file at des.
        if (src.isDirectory()) {

            // Listed before des is made, so a folder pasted into itself copies what it held and
            // not the copy being made.
            String[] entries = src.list();
            if (!des.exists()) {
                // The result of mkdir is not checked; a failed mkdir surfaces as an IOException
                // when the first child file is opened for writing.
                des.mkdir();
            }

            for (String s : entries) {
                copyRecursive(new File(src, s), new File(des, s));
            }

        } else {

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(des);
            byte[] buf = new byte[1024];

            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        }
    }

    /**
     * The same byte copy as the file branch of copyRecursive, without the folder handling; the
     * same-path check comes first because opening the output first would empty the source.
     */
    public static void copyFile(File src, File des) throws IOException {
        // copying onto itself would truncate the source
        if (src.getAbsolutePath().equals(des.getAbsolutePath())) {
            return;
        }

        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(des);
        byte[] buf = new byte[1024];

        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    // ------------------------------
    // END File delete, move supports
    // ------------------------------


    final void refreshList() {
        // Reloads adapter.currentDir through loadDirectory, the file-tree loader, which also
        // resets the check states and scrolls unless restoreScroll is set.
        this.loadDirectory(this.adapter.currentDir);
    }

    // ------------------------------
    // Folder list manipulation
    // ------------------------------

    private void loadDirectory(File parent) {

        // Any queued listing request is dropped, so rapid taps end with only the latest folder
        // being listed.
        this.workerHandler.removeMessages(1);
        this.workerHandler.sendMessage(
                workerHandler.obtainMessage(1, parent));

        // The parent row shows whenever the folder is not the root: null, or a path equal to
        // rootDir's, hides it.
        if (parent != null && !parent.getPath().equals(this.adapter.rootDir.getPath())) {
            this.parentLabel.setVisibility(View.VISIBLE);

        } else {
            this.parentLabel.setVisibility(View.GONE);
        }
    }

    private void navigateTo(File dir, boolean isBack) {

        // Like loadDirectory, only the newest media-folder request stays queued.
        this.workerHandler.removeMessages(11);
        this.workerHandler.sendMessage(
                this.workerHandler.obtainMessage(11, dir));

        if (dir == null) {
            this.parentLabel.setVisibility(View.GONE);
            // A null target means the list of media roots, so the history is reset to a single
            // null entry at the bottom.
            this.pathStack = new Stack<File>();
            this.pathStack.push(null);

        } else {
            this.parentLabel.setVisibility(View.VISIBLE);

            // On the way back the caller has left the destination on top of the stack, so it is not
            // pushed a second time.
            if (!isBack) {
                // On the way back the caller has left the target on top of the stack, so it is not
                // pushed a second time.
                this.pathStack.push(dir);
            }
        }

    }

    @Override
    public final boolean handleMessage(Message m) {

        FolderAdapter adapter;
        NewPlaylistDialog dialog;
        File[] files;

        switch (m.what) {

            // Runs on the worker thread. A null obj means rootDir, and currentDir is updated
            // before listing, so later reads see the new folder even before message 2 shows it.
            case 1: {
                // change directory
                // NOTE: must be executed in worker thread
                adapter = this.adapter;

                Object dir = m.obj;
                adapter.currentDir = (dir == null) ? adapter.rootDir : (File) dir;
                // Only entries accepted by musicFileFilter are listed, sorted by the adapter's
                // comparator; a null result, for an unreadable folder, is passed on as is.
                files = adapter.currentDir.listFiles(MediaHelper.musicFileFilter);

                // sort if there are elements
                if (files != null) {
                    Arrays.sort(files, adapter.fileComparator);
                }

                handler.sendMessage(
                        handler.obtainMessage(2, files));
            }
            break;

            // Lists the children of m.obj, or the roots when it is null, within the service's
            // media folders, then hands them to message 2; any exception ends the step without
            // updating the list.
            case 11: {
                // navigate within the media folders

                try {

                    if (this.playbackService.getMediaFolders() != null) {
                        File[] mediaFolders = playbackService.getMediaFolders();

                        if (mediaFolders == null || mediaFolders.length <= 0) {
                            showToast(getString(R.string.song_folder_err));

                        } else {
                            files = this.adapter.listChildren(m.obj, mediaFolders);
                            handler.sendMessage(
                                    handler.obtainMessage(2, files));
                        }

                    } else {
                        showToast(getString(R.string.song_folder_err));
                    }

                } catch (Exception e) {
                    // ignored
                }
            }
            break;

            case 5: {
                // create a new folder

                dialog = (NewPlaylistDialog) m.obj;
                if (dialog.confirmed) {

                    String name = dialog.getPlaylistName();
                    boolean created = false;
                    // The new folder goes under the adapter's current path, with a slash added
                    // when it has none.
                    String path = this.adapter.getCurrentPath();

                    // created stays false when there is no current path, the name already exists,
                    // or mkdir fails. All three cases end in message 9.
                    if (path != null) {

                        // created stays false when there is no current path, the name already
                        // exists, or mkdir fails; all three cases end in message 9 with the same
                        // error text.
                        if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
                            path += "/";
                        }

                        File folder = new File(path + name);
                        if (!folder.exists()) {
                            created = folder.mkdir();
                        }
                    }

                    if (created) {
                        // Message 8 shows the success text and reloads the current folder, so the
                        // new folder appears in the list.
                        handler.sendMessage(
                                handler.obtainMessage(8,
                                        getString(R.string.make_folder_suc)));

                    } else {
                        handler.sendMessage(
                                handler.obtainMessage(9,
                                        getString(R.string.make_folder_err)));
                    }

                }
            }
            break;

            case 6: {
                // rename a file or folder

                dialog = (NewPlaylistDialog) m.obj;
                if (dialog.confirmed) {

                    String name = dialog.getPlaylistName();


                    // A blank or all-space name is rejected before anything on disk changes;
                    // otherwise the name is trimmed.
                    if (name == null || name.trim().length() <= 0) {
                        showToast(getString(R.string.rename_empty_err));

                    } else {

                        name = name.trim();

                        final File target = this.renameTarget;
                        final String path = target.getAbsolutePath();
                        String dest;

                        if (target.isDirectory()) {
                            // The last occurrence of the old name is replaced: "/music/Old"
                            // renamed to "New" gives "/music/New".
                            dest = path.substring(0, path.lastIndexOf(target.getName())) + name;

                        } else {
                            String oname = target.getName();
                            // The old extension is kept: "/music/a.mp3" renamed to "b" gives
                            // "/music/b.mp3"; a name without a dot, "readme", yields suffix
                            // "readme", so "b" becomes "b.readme".
                            String suffix = oname.substring(oname.lastIndexOf(".") + 1, oname.length());

                            dest = path.substring(0, path.lastIndexOf(oname))
                                    + name + "." + suffix;
                        }

                        final File newFile = new File(dest);

                        // A folder's destination directory is created before the rename runs on
                        // the background thread.
                        if (target.isDirectory()) {
                            newFile.mkdir();
                        }

                        final ProgressDialog progress = new ProgressDialog(getActivity());
                        progress.setMessage(getString(R.string.apply_change_msg));
                        progress.setTitle(getString(R.string.rename));
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setCanceledOnTouchOutside(false);
                        progress.setCancelable(false);
                        progress.show();

                        new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The old MediaStore entry is removed before the rename;
                                        // whichever path exists afterwards, the new one or the old
                                        // one, is scanned back in with the spinner passed to the
                                        // scanner.
                                        MediaHelper.deleteFromMediaStore(getActivity().getApplicationContext(), target);

                                        if (target.renameTo(newFile)) {
                                            FolderScanner.scanFolder(getActivity().getApplicationContext(), newFile, progress);
                                            // A null obj makes message 8 skip its toast and only
                                            // reload the list.
                                            handler.sendMessage(handler.obtainMessage(8, null));

                                        } else {

                                            FolderScanner.scanFolder(getActivity().getApplicationContext(), target, progress);
                                            handler.sendMessage(handler.obtainMessage(9,
                                                    getString(R.string.rename_fail)));
                                        }
                                    }
                                }
                        ).start();

                    }

                } // end confirmed
            }
            break;

            // Runs on the UI thread. It installs the listing, and resets checkedStates to one
            // false entry per index, so checks never carry over from one folder to another.
            case 2: {
                // apply the loaded directory contents
                adapter = this.adapter;
                adapter.files = (File[]) m.obj;
                File[] adapterFiles = adapter.files;
                adapter.checkedStates = new HashMap<Integer, Boolean>();

                if (adapterFiles != null) {

                    for (int ii = 0; ii < adapterFiles.length; ii++) {
                        adapter.checkedStates.put(ii, false);
                    }

                }
                adapter.notifyDataSetChanged();

                try {

                    // restoreScroll is consumed by a single load; otherwise the list jumps to the
                    // top.
                    if (this.restoreScroll) {
                        getListView().setSelectionFromTop(this.savedPosition, this.savedTop);
                        this.restoreScroll = false;

                    } else {
                        getListView().setSelection(0);
                    }

                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                }
            }
            break;

            // obj must be a Boolean; true shows the header layout and its divider, false hides
            // both.
            case 4: {
                // show or hide the header
                if ((Boolean) m.obj) {
                    this.headerLayout.setVisibility(View.VISIBLE);
                    this.firstDivider.setVisibility(View.VISIBLE);

                } else {
                    this.headerLayout.setVisibility(View.GONE);
                    this.firstDivider.setVisibility(View.GONE);
                }
            }
            break;

            case 7: {
                // copy progress

                progressDialog.setProgress(m.arg1);

                if (m.arg1 == 100) {
                    progressDialog.dismiss();
                    // At completion the list is reloaded, the completion toast shown and clipboard
                    // cleared, so the next copy-paste tap collects entries again.
                    refreshList();
                    showToast(String.format(getString(R.string.paste_complete)));
                    clipboard = null;
                }
            }
            break;

            case 8: {
                // show the message and refresh
                if (m.obj != null) {
                    showToast((String) m.obj);
                }

                refreshList();
            }
            break;

            // Handles the create dialog opened when no playlists exist; an unconfirmed dialog
            // creates nothing.
            case 14: {
                // create a new playlist
                dialog = (NewPlaylistDialog) m.obj;

                if (dialog.confirmed) {

                    String playlistName = dialog.getPlaylistName();
                    PlaylistUtils.getOrCreatePlaylist(getActivity().getContentResolver(),
                            playlistName);
                }
            }
            break;

            case 9: {
                // show an error message
                showToast((String) m.obj);
            }
            break;

            case 12: {
                // wait for the media rescan while showing a progress dialog
                ProgressDialog progress = new ProgressDialog(getActivity());

                // Polls mediaDirty every 300 ms. attempts is tested after each sleep and stops at
                // 100, so the wait gives up after 101 sleeps, about 30 seconds, with ret = -1; ret
                // stays 1 when mediaDirty turns true first.
                Thread thread = new Thread() {
                    int ret = 1;
                    int attempts = 0;

                    @Override
                    public void run() {

                        while (true) {
                            if (playbackService.mediaDirty) {
                                break;
                            }

                            try {

                                // The spinner's setup and show are posted to the UI thread on
                                // every pass of the loop.
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.setMessage(getString(R.string.song_folder_finding));
                                                progress.setTitle(getString(R.string.song_folder_rescan));
                                                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progress.setCanceledOnTouchOutside(false);
                                                progress.setCancelable(false);
                                                progress.show();
                                            }
                                        }
                                );

                                Thread.sleep(300);

                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            if (attempts >= 100) {
                                ret = -1;
                                break;
                            }

                            attempts++;
                        }

                        // The result reaches message 13 after 200 ms: arg1 1 means the scan
                        // finished, -1 means the wait timed out.
                        progress.dismiss();
                        handler.sendMessageDelayed(handler.obtainMessage(13, ret, 0, null), 200);

                    } // end run()
                };

                thread.start();
            }
            break;


            // On success the fragment leaves songMode and shows the media roots. On time-out a
            // silent poller with the same 300 ms and 100-attempt rules starts and posts message 13
            // again, so the cycle repeats until mediaDirty turns true.
            case 13: {
                // rescan result; arg1 is -1 when the wait timed out

                if (m.arg1 != -1) {
                    // when success
                    showToast(getActivity().getResources().getString(R.string.song_folder_rescan_complete));

                    setSongMode(false);
                    navigateTo(null, false);

                } else {

                    showToast(getResources().getString(R.string.song_folder_rescan_msg));

                    // display when it is done
                    Thread thread = new Thread() {
                        int ret = 1;
                        int attempts = 0;

                        public void run() {

                            while (true) {
                                if (FolderBrowserFragment.this.playbackService.mediaDirty) {
                                    break;
                                }

                                try {
                                    Thread.sleep(300);

                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }

                                if (attempts >= 100) {
                                    ret = -1;
                                    break;
                                }

                                attempts++;
                            }

                            handler.sendMessageDelayed(handler.obtainMessage(13, ret, 0, null), 200);

                        } // end run()
                    };

                    thread.start();
                }
            }

            break;
        }

        return true;
    }


    @Override
    public final void onClick(View view) {

        // The parent row in the header acts like the back action.
        if (view == this.parentLabel) {
            this.navigateBack();

        } else if (view == this.shuffleButton) {

            // enable shuffle and submit the current folder for playback
            PlaybackService svc = this.playbackService;
            // Shuffle is switched on before the spec is submitted; the spec's sKey is the current
            // path as the adapter reports it.
            svc.enableShuffle();

            ListSpec.Builder builder = new ListSpec.Builder();
            builder.exeScreen = 4;
            builder.type = 14;
            builder.sKey = this.adapter.getCurrentPath();

            ListSpec spec = builder.build();
            this.host.submit(spec);

        }
    }

    /**
     * In songMode, a hidden parent row means the root is on screen, so the activity is finished;
     * otherwise the parent folder is loaded with the saved scroll restored. In media-folder mode
     * the history in pathStack decides.
     */
    public final void navigateBack() {

        final String path;

        if (this.songMode) {

            if (this.parentLabel.getVisibility() == View.GONE) {
                getActivity().finish();

            } else {
                this.restoreScroll = true;
                loadDirectory(this.adapter.currentDir.getParentFile());
            }

        } else {

            try {

                if (this.pathStack != null && this.pathStack.size() >= 0) {

                    // path is the folder on screen, compared with the popped entry below; a null
                    // currentDir gives null, which never matches, so the activity is finished.
                    path = this.adapter.currentDir == null ? null :
                            this.adapter.currentDir.getAbsolutePath();

                    // the popped entry may be null,
                    // it is the folder currently shown
                    File dest = this.pathStack.pop();

                    // The top entry is normally the folder on screen. When it matches, the entry
                    // below is the real destination; it stays on the stack as the folder then on
                    // screen, and is not pushed again. Example: stack [null, A] showing A pops A,
                    // then reads null and returns to the roots, which rebuilds the stack.
                    // Otherwise the activity is finished.
                    String destPath = (dest == null) ? null : dest.getAbsolutePath();
                    // The top entry is normally the folder on screen. When it matches, the entry
                    // below it is the real destination; it stays on the stack, as the folder then
                    // on screen, and is not pushed again. Example: stack [null, A] showing A pops
                    // A, then reads null and returns to the roots, which rebuilds the stack. When
                    // it doesn't match, the activity is finished.
                    if (path != null && path.equals(destPath)) {
                        // the real return destination
                        File finalDest = this.pathStack.peek();

                        this.restoreScroll = true;
                        this.navigateTo(finalDest, true);
                        return;
                    }


                    getActivity().finish();
                }

            } catch (Exception e) {
                // ignored
            }

        }
    }

    /**
     * Returns true when it moved one level up and false when already at the top, so the caller can
     * fall back to its own handling.
     */
    public final boolean navigateUp() {
        if (this.songMode) {

            // to parent folder
            if (this.adapter.currentDir.getPath().equals(this.adapter.rootDir.getPath())) {
                // no parent folder to navigate
                return false;

            } else {
                this.restoreScroll = true;
                this.loadDirectory(this.adapter.currentDir.getParentFile());

                return true;
            }

        } else {

            try {

                // At least two entries are needed, the folder on screen plus somewhere to go; a
                // stack of [null] alone means the roots list is showing.
                if (this.pathStack != null && this.pathStack.size() > 1) {

                    this.restoreScroll = true;
                    String path = this.adapter.currentDir == null ? null :
                            this.adapter.currentDir.getAbsolutePath();

                    // Example: stack [null, A, B] showing B pops B, then reads A, which stays on
                    // top as the folder shown, and shows A with the saved scroll restored.
                    File dest = this.pathStack.pop();
                    String destPath = (dest != null) ? dest.getAbsolutePath() : null;

                    // Example: stack [null, A, B] showing B pops B, then reads A, which stays on top
                    // as the folder shown, and shows A with the saved scroll restored.
                    if (path != null && path.equals(destPath)) {

                        // the entry below is the real destination
                        dest = this.pathStack.peek();
                    }

                    this.navigateTo(dest, true);
                    return true;

                } else if (this.pathStack == null || this.pathStack.size() <= 1) {
                    return false;
                }

            } catch (Exception e) {
                // ignored
            }
        }

        return false;
    }

    private void showToast(String msg) {
        // Short toast through the activity; it is called from both handler threads and from the
        // paste and delete paths.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onMenuClick(View anchor) {

        // The tapped view is registered and its context menu opened at once; onCreateContextMenu
        // then builds the items from the view's menuInfo when one is present.
        registerForContextMenu(anchor);
        getActivity().openContextMenu(anchor);
    }


    /**
     * Implements this interface to be able to request media playback
     */
    public interface PlaybackRequestListener {

        /**
         * Plays the given media specs
         */
        void submit(ListSpec spec);
    }
}
