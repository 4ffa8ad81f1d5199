/*
 * Shows one level of the music library described by a serialized ListSpec and lets the user drill
 * down, add rows to a playlist or queue them. newInstance stores the spec in the arguments,
 * onCreate reads it back, and onActivityCreated adds a clickable header, sets a
 * LibraryDetailAdapter and starts a loader whose id is the spec's type. When the cursor arrives,
 * populateList picks by loader id: types 5, 6 and 13 are reduced to a list of distinct ids plus a
 * row map, type 8 is filtered against the playback service's album map, and other types go to the
 * adapter as they are. Row taps, header taps and context menu choices build new ListSpecs and hand
 * them to the activity through LibraryCallbacks.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryDetailAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dct.R;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LibraryDetailFragment extends ListFragment implements Handler.Callback, LoaderManager.LoaderCallbacks, View.OnClickListener {


    private LayoutInflater layoutInflater;

    /**
     * The hosting activity, cast in onAttach; every navigation from this list goes through its
     * onNavigate.
     */
    LibraryCallbacks callbacks;
    /**
     * The spec read from the arguments in onCreate. Its type is also the loader id and drives the
     * choices in populateList, updateTitle, onClick, onListItemClick and the context menu.
     */
    private ListSpec model;
    /**
     * Row data for loader types 5, 6 and 13, keyed by the grouping id (album_id or artist_id);
     * handed to the adapter as rowData.
     */
    private HashMap<Long, String[]> itemDetails;
    /**
     * Grouping ids in first-seen cursor order, one per distinct key. It stays null until the first
     * load, which is how populateList knows to unpack the cursor only once.
     */
    private ArrayList<Long> itemIds;
    private TextView headerText;
    /**
     * Once inflated it stays set for the life of the fragment, and onActivityCreated uses it to
     * tell a fresh fragment from one whose list view is being rebuilt.
     */
    private View headerView = null;
    /**
     * Runs handleMessage on the thread that created the fragment; message 0 from it is given to
     * NewPlaylistDialog as its dismiss message in onContextItemSelected.
     */
    private Handler handler = new Handler(this);

    /**
     * The raw LoaderCallbacks interface passes the result as Object; it is the Cursor from the
     * CursorLoader made in onCreateLoader.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object cursor) {
        this.populateList(loader, (Cursor) cursor);
    }

    /**
     * This interface is implemented by the hosting Activity. We can pass information
     * back to the activity by calling its functions.
     */
    public interface LibraryCallbacks {
        void onNavigate(ListSpec spec);
    }

    /**
     * Creates a new instance using given arguments
     */
    public static LibraryDetailFragment newInstance(ListSpec model) {
        LibraryDetailFragment detailFragment = new LibraryDetailFragment();
        Bundle args = new Bundle();
        // Stored under "model" so onCreate can read it back; fragment arguments are kept when the
        // system recreates the fragment.
        args.putSerializable("model", model);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        // The action bar shows the spec's title while this list is in front.
        activity.getSupportActionBar().setTitle(model.title);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement this interface to react to clicks by navigating to
        // another list.
        this.callbacks = (LibraryCallbacks) activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = this.getArguments();
        // Later methods dereference model without a null check, so they rely on the arguments set
        // by newInstance.
        if (b != null) {
            this.model = (ListSpec) b.getSerializable("model");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Save the inflater so that we can inflate the list header in onActivityCreated
        this.layoutInflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a header this fragment is new: its list is set up and the loader started, or,
        // when the loader outlived an earlier fragment (rotation), handed back by initLoader.
        if (headerView == null) {

            // The header is inflated once per fragment. It is kept in a field so a recreated list
            // view can get the same header view back.
            headerView = layoutInflater.inflate(R.layout.library_list_info_header, null);
            headerView.setOnClickListener(this);
            headerText = (TextView) headerView.findViewById(R.id.tv_main_text);
            // The header becomes list position 0, so adapter rows start at position 1 and a header
            // tap goes to onClick.
            getListView().addHeaderView(headerView);

            // Create & set the new adapter for the list
            LibraryDetailAdapter adapter = new LibraryDetailAdapter(this.getActivity());
            // The row's more button opens a context menu by registering that button view and
            // opening its menu right away.
            adapter.listener = new LibraryDetailAdapter.MoreButtonListener() {
                @Override
                public void onMoreClick(View view) {
                    LibraryDetailFragment.this.registerForContextMenu(view);
                    getActivity().openContextMenu(view);
                }
            };
            this.setListAdapter(adapter);
            //Start load lIbrary Data
            this.getLoaderManager().initLoader(model.type, null, this);

        } else if (headerView != null) {
            // Add the Header View back since the the  Loader created a new list view
            ListAdapter adapter = getListAdapter();
            // The adapter is taken off before the header is added because older platform ListViews
            // throw if addHeaderView is called after setAdapter, then the same adapter is put
            // back.
            setListAdapter(null);
            getListView().addHeaderView(headerView);
            setListAdapter(adapter);
        }

        // These list settings run on every pass, since a rebuilt list view starts with default
        // selector, divider and fast scroll.
        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
        getListView().setFastScrollEnabled(true);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // Register the ListView for Context menu
        registerForContextMenu(this.getListView());
    }

    /**
     * Called whenever a Context Menu is called for (via long press on a list item).
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // menuInfo is an AdapterContextMenuInfo only for long presses on list rows; for other
        // registered views, such as the more button, it is null and no items are added.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {

            // This is a long click/tap on a list item; the item data is stored in the view's tag.
            String[] item = (String[]) info.targetView.getTag("LibraryDetailFragment".hashCode());
            // The tag key is the hash of the class name, the same key onListItemClick reads;
            // item[0] is parsed as the row's numeric id and item[1] is its display name.
            if (item != null) {
                Intent intent = new Intent();
                // The id travels in each menu item's intent, and onContextItemSelected reads it
                // back with -9999 as the value if the extra is missing.
                intent.putExtra("intent_key", Long.valueOf(item[0]));
                menu.setHeaderTitle(item[1]);
                // Item ids 30, 31 and 32 are the cases onContextItemSelected switches on.
                menu.add(0, 30, 0, R.string.play).setIntent(intent);
                menu.add(0, 31, 0, R.string.add_to_playlist).setIntent(intent);
                menu.add(0, 32, 0, R.string.add_to_queue).setIntent(intent);
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        Intent data = item.getIntent();
        // For each item, LibraryFragment.buildModel combines the current list type with the row's
        // id to make the spec for that row; a null spec skips the action.
        int listType = this.model.type;

        switch (item.getItemId()) {
            // Item 30 hands the row's spec to onNavigate, opening that row's own list.
            case 30: {
                ListSpec listSpec = LibraryFragment.buildModel(listType, data.getLongExtra("intent_key", -9999));
                if (listSpec != null) {
                    this.callbacks.onNavigate(listSpec);
                }
                break;
            }

            case 31: {
                ListSpec listSpec = LibraryFragment.buildModel(listType, data.getLongExtra("intent_key", -9999));
                if (listSpec != null) {

                    // Prepare the dialog which shows the list of eligible playlist names
                    Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.playlist_dialog);
                    dialog.setTitle(this.getActivity().getResources().getString(R.string.playlists));

                    // Prepare the cursor with the eligible playlist names and create adapter
                    QueryParams queryParams = MediaHelper.buildMusicQuery(10, "invalid-x", -9999, "invalid-x");
                    ContentResolver cr = this.getActivity().getContentResolver();
                    final Cursor cursor = cr.query(queryParams.uri, queryParams.projection, queryParams.selection.toString(),
                            queryParams.selectionArgs, queryParams.sortOrder);

                    // Create the adapter and attach it to a list view inside the dialog
                    PlaylistDialogAdapter adapter = new PlaylistDialogAdapter(getActivity(), cursor);
                    ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
                    listView.setAdapter(adapter);

                    // Set up a listener to react to click events on the entries in the list view
                    listView.setOnItemClickListener(new PlaylistItemClickListener(this, dialog, listSpec));
                    // With at least one playlist the dialog is shown and closes the cursor when
                    // dismissed. With none, the cursor is closed at once and a create-playlist
                    // dialog is shown instead; in that path the row's tracks are not added.
                    if (listView.getCount() > 0) {
                        // The playlist cursor goes with the dialog.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                cursor.close();
                            }
                        });
                        dialog.show();
                    } else {
                        cursor.close();
                        NewPlaylistDialog newPlaylistDialog = new NewPlaylistDialog(
                                getActivity(), this.getString(R.string.playlist_create_new), null, 0L);
                        // When that dialog is dismissed, message 0 carrying the dialog reaches
                        // handleMessage, which creates the playlist only if the user confirmed.
                        newPlaylistDialog.setDismissMessage(handler.obtainMessage(0, newPlaylistDialog));
                        newPlaylistDialog.show();
                        String noSavedPlaylists = getResources().getString(R.string.playlist_create_call);
                        Toast.makeText(getActivity(), noSavedPlaylists, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case 32: {
                // Nothing is queued when the playback service is not running. When the current
                // queue item has type 16 or 17, a toast is shown instead of queueing; an empty
                // queue has no type.
                if (PlaybackService.isRunning()) {
                    // The spec is built only after the type check, so nothing is built when the
                    // current item blocks queueing.
                    PlaybackService service = PlaybackService.getInstance();
                    ListSpec queued = service.getCurrentQueueItem();
                    if (queued == null || queued.type != 16 &&
                            queued.type != 17) {
                        ListSpec listSpec = LibraryFragment.buildModel(listType, data.getLongExtra("intent_key", -9999));
                        if (listSpec != null) {
                            service.queueSongs(listSpec);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.not_support_demo), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every selection is reported as handled.
        return true;
    }


    @Override
    public final void onClick(View view) {
        // A header tap opens a wider list that depends on the current type. For example an album
        // list of type 2 opens all songs, type 3; type 5 opens type 6 for the same lKey; types 8
        // and 13 open songs filtered by artist_id or composer. Other types ignore the tap.
        switch (this.model.type) {
            case 2:
                ListSpec.Builder modelBuilder = new ListSpec.Builder();
                modelBuilder.exeScreen = 1;
                modelBuilder.type = 3;
                modelBuilder.title = this.getResources().getString(R.string.songs);
                this.callbacks.onNavigate(modelBuilder.build());
                break;
            case 5:
                modelBuilder = new ListSpec.Builder();
                modelBuilder.exeScreen = 2;
                modelBuilder.type = 6;
                modelBuilder.lKey = this.model.lKey;
                modelBuilder.title = model.title;
                this.callbacks.onNavigate(modelBuilder.build());
                break;
            case 6:
                modelBuilder = new ListSpec.Builder();
                modelBuilder.exeScreen = 1;
                modelBuilder.type = 7;
                modelBuilder.lKey = this.model.lKey;
                modelBuilder.keyColumn = this.model.keyColumn;
                // Type 6 passes its whole key set on, so the type 7 list keeps the same filter.
                modelBuilder.sKey = this.model.sKey;
                modelBuilder.title = this.model.title;
                this.callbacks.onNavigate(modelBuilder.build());
                break;
            case 8:
                modelBuilder = new ListSpec.Builder();
                modelBuilder.exeScreen = 1;
                modelBuilder.type = 3;
                modelBuilder.keyColumn = "artist_id";
                modelBuilder.lKey = this.model.lKey;
                modelBuilder.title = this.model.title;
                this.callbacks.onNavigate(modelBuilder.build());
                break;
            case 13:
                modelBuilder = new ListSpec.Builder();
                modelBuilder.exeScreen = 1;
                modelBuilder.type = 3;
                modelBuilder.keyColumn = "composer";
                modelBuilder.sKey = this.model.sKey;
                modelBuilder.title = model.title;
                this.callbacks.onNavigate(modelBuilder.build());
                break;
            default:
                break;
        }

    }

    @Override
    public final void onListItemClick(ListView list, View view, int position, long id) {
        //Get ListView item tag
        String[] item = (String[]) view.getTag("LibraryDetailFragment".hashCode());

        if (item != null) {
            // The row tag, set by LibraryDetailAdapter, holds the artist id of a type 5 row at
            // item[0]. It goes on as sKey under "artist_id", and lKey is kept.
            if (this.model.type == 5) {
                ListSpec.Builder modelBuilder = new ListSpec.Builder();
                modelBuilder.exeScreen = 2;
                modelBuilder.type = 6;
                modelBuilder.title = item[1];
                modelBuilder.keyColumn = "artist_id";
                modelBuilder.sKey = item[0];
                modelBuilder.lKey = model.lKey;
                callbacks.onNavigate(modelBuilder.build());
            } else {
                ListSpec.Builder modelBuilder = new ListSpec.Builder();
                // Any type other than 5 opens the album detail, type 9, for the album id parsed
                // from item[0], titled with the Albums label.
                modelBuilder.exeScreen = 3;
                modelBuilder.type = 9;
                modelBuilder.keyColumn = "album_id";
                modelBuilder.lKey = Long.valueOf(item[0]);
                modelBuilder.title = this.getResources().getString(R.string.albums);
                this.callbacks.onNavigate(modelBuilder.build());
            }
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // Query the system database
        QueryParams queryParams = MediaHelper.buildMusicQuery(this.model.type, this.model.keyColumn, this.model.lKey, this.model.sKey);
        return new CursorLoader(this.getActivity(), queryParams.uri, queryParams.projection, // Result columns
                queryParams.selection.toString(), // Selection clause
                queryParams.selectionArgs, // Selection args
                queryParams.sortOrder); // Sort order
    }

    /**
     * Called from onLoadFinished. Any exception, such as a bad cast or a missing column, is
     * printed and dropped, leaving the list as it was.
     */
    private synchronized void populateList(Loader<Cursor> loader, Cursor cursor) {
        try {
            ListAdapter adapter = this.getListAdapter();
            switch (loader.getId()) {
                case 5: // fall through
                case 6: // fall through
                case 13: {

                    // Unpack the cursor into the id list and the detail map, once.
                    if (itemIds == null) {

                        // Create the Maps:
                        itemDetails = new HashMap<Long, String[]>();
                        itemIds = new ArrayList<Long>();

                        // A null cursor leaves both collections empty. updateTitle counts itemIds
                        // for these types, so it still shows 0. The cursor is read from its start,
                        // as one handed back after a rotation was read to its end already.
                        if ((cursor != null)) {
                            // Duplicate keys are dropped by checking the map before adding. For
                            // example cursor rows for albums A, A and B give itemIds [A, B], and A
                            // keeps the values from its first row.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                switch (this.model.type) {
                                    // Type 6 groups song rows by album and keeps album_id, album,
                                    // artist and artist_id for each.
                                    case 6: {
                                        long id = cursor.getLong(cursor.getColumnIndex("album_id"));
                                        if (!itemDetails.containsKey(id)) {
                                            this.addItem(id, new String[]{cursor.getString(cursor.getColumnIndex("album_id")),
                                                    cursor.getString(cursor.getColumnIndex("album")),
                                                    cursor.getString(cursor.getColumnIndex("artist")),
                                                    cursor.getString(cursor.getColumnIndex("artist_id"))});
                                        }
                                        break;
                                    }
                                    // Type 13 uses the same album grouping but stores no
                                    // artist_id.
                                    case 13: {
                                        long id = cursor.getLong(cursor.getColumnIndex("album_id"));
                                        if (!itemDetails.containsKey(id)) {
                                            this.addItem(id, new String[]{cursor.getString(cursor.getColumnIndex("album_id")),
                                                    cursor.getString(cursor.getColumnIndex("album")),
                                                    cursor.getString(cursor.getColumnIndex("artist"))});
                                        }
                                        break;
                                    }
                                    case 5: {
                                        // Type 5 groups by artist_id and stores an album_id at
                                        // index 0, which picks the row's art.
                                        long id = cursor.getLong(cursor.getColumnIndex("artist_id"));
                                        if (!itemDetails.containsKey(id)) {
                                            this.addItem(id, new String[]{cursor.getString(cursor.getColumnIndex("album_id")),
                                                    cursor.getString(cursor.getColumnIndex("artist"))});
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // For these types the header counts itemIds, not cursor rows, so five songs
                    // spread over two albums read as 2.
                    this.updateTitle(loader.getId(), cursor);
                    LibraryDetailAdapter detailAdapter = (LibraryDetailAdapter) adapter;
                    // The adapter is given these same collection objects, so it reads what
                    // populateList filled in.
                    detailAdapter.ids = this.itemIds;
                    detailAdapter.rowData = this.itemDetails;
                    // mode tells the adapter which loader type the rows came from.
                    detailAdapter.mode = loader.getId();
                    detailAdapter.notifyDataSetChanged();
                    break;
                }

                case 8: {
                    PlaybackService service = PlaybackService.getInstance();
                    // An empty cursor or a missing playback service sends the original cursor to
                    // the adapter unchanged.
                    if (cursor.moveToFirst() && (service != null)) {
                        QueryParams queryParams = MediaHelper.buildMusicQuery(2, "invalid-x", -9999, "invalid-x");
                        // The MatrixCursor takes the column layout of the type 2 query, so each
                        // added row must have as many values as that projection has columns.
                        MatrixCursor filteredCursor = new MatrixCursor(queryParams.projection);
                        Map<Long, String[]> albumMap = service.albumMap;
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            // Only songs whose _id is in the service's albumMap are kept; each
                            // kept row is the id followed by the first three values from the map.
                            String[] row = albumMap.get(id);
                            if (row != null) {
                                filteredCursor.addRow(new String[]{String.valueOf(id), row[0], row[1], row[2]});
                            }
                        } while (cursor.moveToNext());
                        // The header counts the filtered rows, so 3 matches out of 10 songs give
                        // 3.
                        this.updateTitle(loader.getId(), filteredCursor);
                        ((LibraryDetailAdapter) adapter).updateCursor(filteredCursor, loader.getId());
                    } else {
                        updateTitle(loader.getId(), cursor);
                        ((LibraryDetailAdapter) adapter).updateCursor(cursor, loader.getId());
                    }
                    break;
                }

                default: {
                    // Other types show the cursor as it is and let updateTitle decide the header.
                    updateTitle(loader.getId(), cursor);
                    ((LibraryDetailAdapter) adapter).updateCursor(cursor, loader.getId());
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        LibraryDetailAdapter adapter = (LibraryDetailAdapter) this.getListAdapter();
        if (adapter.cursor != null) {
            adapter.cursor.close();
            adapter.cursor = null;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        try {
            // Image loading tasks held by the adapter are cancelled once the view is gone; any
            // error during this is printed and ignored.
            ListAdapter adapter = this.getListAdapter();
            if (adapter != null && adapter instanceof LibraryDetailAdapter) {
                if (((LibraryDetailAdapter) adapter).imageLoader != null) {
                    ((LibraryDetailAdapter) adapter).imageLoader.cancelAllTasks();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "label - count noun" for the header. Types 2 and 8 count cursor rows, types 5, 6 and
     * 13 count itemIds, and any other type leaves the header text unchanged. For example type 5
     * with 12 distinct artists gives the all-albums label, then " - 12 ", then the artists label.
     */
    private void updateTitle(int type, Cursor cursor) {
        String headerTitle = "";
        switch (type) {
            case 2:
            case 8: {
                headerTitle = getResources().getString(R.string.all_song) + " - " + cursor.getCount() + " " + this.getResources().getString(R.string.albums);
                break;
            }

            case 5: {
                headerTitle = getResources().getString(R.string.all_album) + " - " + this.itemIds.size() + " " + this.getResources().getString(R.string.artists);
                break;
            }

            case 6:
            case 13: {
                headerTitle = getResources().getString(R.string.all_song) + " - " + this.itemIds.size() + " " + this.getResources().getString(R.string.albums);
                break;
            }

            default: {
                break;
            }
        }
        if (headerTitle.length() > 0) {
            headerText.setText(headerTitle);
        }
    }

    /**
     * Keeps the map and the ordered id list in step; callers check containsKey first, so each id
     * appears once in the list.
     */
    private void addItem(long id, String[] data) {
        this.itemDetails.put(id, data);
        this.itemIds.add(id);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Message 0 comes from the new-playlist dialog being dismissed. A playlist with the
        // entered name is fetched or created only when the dialog was confirmed, and no tracks are
        // added to it here.
        switch (msg.what) {
            case 0: {
                NewPlaylistDialog dialog = (NewPlaylistDialog) msg.obj;
                if (dialog.confirmed) {
                    String playlistName = dialog.getPlaylistName();
                    ContentResolver resolver = getActivity().getContentResolver();
                    PlaylistUtils.getOrCreatePlaylist(resolver, playlistName);
                }
            }
            break;
        }
        return true;
    }

}
