/*
 * Lets the user check tracks in a list and adds the checked ones to the playlist whose id
 * LibraryFragment.selectedPlaylistId holds. newInstance stores a ListSpec whose type picks the
 * list and serves as the list loader's id; its keys build the query. For type 3, onActivityCreated
 * sets a PlaylistAddAdapter and starts that loader, plus loader 15 for the letter index when the
 * sort order is 0. applyLoadedCursor then sends each cursor to the adapter or to the MusicIndexer,
 * chosen by loader id. The menu's add item runs AddToPlaylistTask, which reads the adapter's
 * checked ids off the UI thread and closes the activity when done.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryAdapter;
import com.belnefen.adapter.PlaylistAddAdapter;
import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.view.MusicIndexer;

/**
 * Acts as the loader callbacks for both the list loader and loader 15. It is also the list's
 * scroll listener, which switches between platform fast scroll and the indexer, and the indexer's
 * letter listener.
 */
public final class PlaylistAddFragment extends ListFragment implements LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener,
        MusicIndexer.OnIndexerListener {
        PlaylistAddHost listener;
        /**
         * Read from the arguments in onCreate. Its type is both the list loader's id and the value
         * compared with the playing queue item.
         */
        ListSpec model;
        public int listType;

        SparseBooleanArray checkedPositions;
        LinearLayout contentLayout;
        LinearLayout selectAllButton;
        ImageView selectAllIcon;
        TextView selectCountText;
        ProgressDialog progressDialog;
        
        //Fast scroll and sort map related
        private MusicIndexer indexer = null;
        /**
         * Found in the view only when loader 15 delivers, so it stays null for lists without the
         * letter index; both letter callbacks check it first.
         */
        private TextView indexCharText = null;
        /**
         * Set by a touch scroll that starts while the indexer is invisible; the next idle or fling
         * state shows the indexer once and clears the flag.
         */
        private boolean indexerShown;
        /**
         * True means the next select-all click checks every row. Each click flips it, so it is
         * false while everything is checked.
         */
        boolean allSelected = true;
        
        /**
         * Keeps the ListSpec in the arguments under "model", which onCreate reads back, also when
         * the system recreates the fragment from saved state.
         */
        public static PlaylistAddFragment newInstance(final ListSpec ls) {
                final PlaylistAddFragment f = new PlaylistAddFragment();
                final Bundle args = new Bundle();
                args.putSerializable("model", ls);
                f.setArguments(args);
                return f;
        }

        @Override
        public final void onAttach(final Activity activity) {
                super.onAttach(activity);
                // The host activity must implement PlaylistAddHost, or this cast throws
                // ClassCastException during attach.
                listener = (PlaylistAddHost) activity;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                final Bundle args = getArguments();
                setHasOptionsMenu(true);

                if (args != null) {
                        model = (ListSpec) args.getSerializable("model");
                }

                // Needs the arguments from newInstance: without them, model is still null at this
                // line.
                listType = model.type;

                thread = new HandlerThread(getClass().getName(),
                                Process.THREAD_PRIORITY_LOWEST);
                thread.start();
        }

        /** Started in onCreate; it ends with the fragment. */
        private HandlerThread thread;

        @Override
        public final void onDestroy() {
                super.onDestroy();
                thread.quit();
        }

        @Override
        public final void onResume() {
                super.onResume();

                final ListAdapter listadapter = getListAdapter();
                // Skipped until an adapter exists, which onActivityCreated creates only for type
                // 3. Otherwise the selectable flag is checked again against the playing queue and
                // the loaders are restarted, so a resume queries again.
                if (listadapter != null && (listadapter instanceof CursorAdapter)) {
                        ((PlaylistAddAdapter) listadapter).selectable = isNowPlaying();
                        // The index loader restarts here for types 1 to 3 whatever the sort order,
                        // while onActivityCreated starts it only for type 3 with sort order 0.
                        if (model.type == 1 || model.type == 2 || model.type == 3) {
                                // 15 is the id of the letter index loader
                                getLoaderManager().restartLoader(15, null, this);
                        }
                        final int type = model.type;
                        getLoaderManager().restartLoader(type, null, this);
                }

                // The activity must be an AppCompatActivity. The bar is shown again if something
                // hid it, and the title is set on each resume.
                final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (!actionBar.isShowing())
                        actionBar.show();

                actionBar.setTitle(R.string.playlist_add);
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {

                getActivity().setTheme(BelnefenApplication.themeRes);

                final View v = inflater.inflate(R.layout.fragment_playlistadd, null, false);
                
                contentLayout = (LinearLayout) v.findViewById(R.id.playlistadd_frag);
              
                selectAllIcon = (ImageView) v.findViewById(R.id.add_selectAll_img);
                // Starts in the off state, matching allSelected being true at creation.
                selectAllIcon.setImageResource(R.drawable.icon_list_check_off);

                selectCountText = (TextView) v.findViewById(R.id.add_select_count);
                
                selectAllButton = (LinearLayout) v.findViewById(R.id.add_selectAll);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                PlaylistAddAdapter selectAdapter = (PlaylistAddAdapter) getListAdapter();

                                // Checks or unchecks all rows through the adapter, swaps the icon
                                // and flips allSelected. notifyDataSetInvalidated then makes the
                                // list rebind its rows so the check marks redraw.
                                if (allSelected) {
                                        for (int i = 0; i < getListView().getCount(); i++) {
                                                selectAdapter.setAllChecked(true);
                                        }
                                        allSelected = false;
                                        selectAllIcon.setImageResource(R.drawable.icon_list_check_on);
                                } else {
                                        for (int i = 0; i < getListView().getCount(); i++) {
                                                selectAdapter.setAllChecked(false);
                                                selectAllIcon.setImageResource(R.drawable.icon_list_check_off);
                                        }
                                        allSelected = true;
                                }
                                selectAdapter.notifyDataSetInvalidated();
                        }
                });

                return v;
        }

        @Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                final int type = model.type;
                final LoaderManager loader = getLoaderManager();
                // An existing loader means only the view was recreated. The kept adapter is set
                // again so the new list view shows it, and no new query starts. A fragment made
                // anew (rotation) has no adapter: it builds one, and initLoader hands it the loader
                // that survived.
                if (loader.getLoader(type) != null && getListAdapter() != null) {
                        // If the loader already exists, the current adapter is set again
                        final ListAdapter adapter = getListAdapter();

                        setListAdapter(null);
                        setListAdapter(adapter);
                        if (type == 3)
                                registerForContextMenu(getListView());
                } else {
                        // Only type 3 gets an adapter and loaders. Any other type leaves the list
                        // without an adapter, and onResume then skips its reload too.
                        switch (type) {
                              case 3:
                                  setListAdapter(new PlaylistAddAdapter(getActivity()));
                                  registerForContextMenu(getListView());
                                  loader.initLoader(type, null, this);
                                  if (type == 3) {
                                          // Loader 15 is started only with sort order 0, the same
                                          // case in which platform fast scroll is turned off
                                          // below.
                                          if (PreferencesHelper.getSortOrder(getActivity()) == 0) {
                                                  loader.initLoader(15, null, this);
                                          }
                                  }
                                  break;
                              default:
                                  break;
                        }
                }

                checkedPositions = getListView().getCheckedItemPositions();
                // From here on, scroll states go to onScrollStateChanged, which can switch fast
                // scroll again later.
                getListView().setOnScrollListener(this);
                // Platform fast scroll is off only for type 3 with sort order 0, where the
                // MusicIndexer from loader 15 serves instead; type 3 with sort order 1, for
                // example, keeps it on.
                if (type != 3 || PreferencesHelper.getSortOrder(getActivity()) != 0) {
                        getListView().setFastScrollEnabled(true);
                } else {
                        getListView().setFastScrollEnabled(false);
                }
        }

        /**
         * Returns true only when the playback service is running and its current queue item has
         * this list's type. With no service or no queue item, the rows are not selectable.
         */
        private boolean isNowPlaying() {
                if (PlaybackService.isRunning()) {
                        ListSpec currentPlaying = (PlaybackService.getInstance()).getCurrentQueueItem();
                        return ((currentPlaying != null) && (currentPlaying.type == model.type));
                } else  {
                        return false;
                }
        }

        /**
         * The id is not read: the list loader and loader 15 both get the same query from the
         * model, and only applyLoadedCursor tells their cursors apart by id.
         */
        @Override
        public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                CursorLoader loader;

                final QueryParams params = MediaHelper.buildMusicQuery(model.type, 
                                model.keyColumn, model.lKey, model.sKey);

                loader = new CursorLoader(getActivity(), params.uri, params.projection,
                                params.selection.toString(), params.selectionArgs, params.sortOrder);

                return loader;
        }

        /**
         * Synchronized on the fragment. For loader 15 the cursor goes to the MusicIndexer, looked
         * up in the current view each time and given the title column's position for type 3. Every
         * other id hands the cursor and id to the adapter after refreshing its selectable flag.
         */
        private synchronized void applyLoadedCursor(final Loader<Cursor> loader, final Cursor data) {
                try {
                        final int loaderId = loader.getId();
                        if (loaderId == 15) {
                                indexer = (MusicIndexer) getView().findViewById(R.id.section_indexer);
                                indexer.setOnIndexerListener(this);
                                final String indexColumn;
                                switch (model.type) {
                                        case 3:
                                                indexColumn = "title";
                                                break;
                                        default:
                                                indexColumn = "";
                                                break;
                                }
                                // getColumnIndex gives the column's position in this cursor, or -1
                                // when the cursor lacks that column.
                                indexer.loadSections(data.getColumnIndex(indexColumn), data);
                                indexCharText = (TextView) getView().findViewById(R.id.index_char);
                        } else {
                                final ListAdapter adapter = getListAdapter();
                                if (adapter instanceof CursorAdapter) {
                                        ((PlaylistAddAdapter) adapter).selectable = isNowPlaying();
                                        ((PlaylistAddAdapter) adapter).setCursorMode(data, loader.getId());
                                } else if (adapter instanceof BaseAdapter) {
                                        ((LibraryAdapter) adapter).setData(data, loader.getId());
                                }
                        }
                } catch (final Exception e) {
                }
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object data) {
                // The class implements the raw LoaderCallbacks, so data arrives as Object and is
                // cast back to the Cursor the loader produced.
                applyLoadedCursor(loader, (Cursor) data);
        }

        @Override
        public final void onLoaderReset(final Loader loader) {
                // The adapter drops its cursor before the loader closes it, so no row is bound
                // from a closed cursor.
                final ListAdapter adapter = getListAdapter();
                if (adapter instanceof CursorAdapter) {
                        ((PlaylistAddAdapter) adapter).swapCursor(null);
                } else if (adapter instanceof BaseAdapter) {
                        ((LibraryAdapter) adapter).closeCursor();
                }
        }

        @Override
        public final void onLetterSelected(final int pos, final char letter) {
                final ListView list = getListView();
                // pos counts data rows, so the header count is added to reach the list row; with
                // one header, pos 4 puts list row 5 at the top.
                list.setSelectionFromTop(list.getHeaderViewsCount() + pos, 0);
                if (indexCharText != null) {
                        // Cancels a fade still running from onIndexerReleased, so the letter shows
                        // at full opacity. It goes first, since ending the fade blanks the text.
                        indexCharText.clearAnimation();
                        indexCharText.setText(String.valueOf(letter));
                        indexCharText.setAlpha(1.0f);
                        indexCharText.setVisibility(View.VISIBLE);
                }
        }

        @Override
        public final void onIndexerReleased() {
                if (indexCharText != null) {
                        // Runs from full to no opacity over 1000 ms. The end listener then empties
                        // and hides the letter view, leaving alpha and visibility for
                        // onLetterSelected to restore.
                        final Animation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(1000);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public final void onAnimationStart(final Animation animation) {
                                }

                                @Override
                                public final void onAnimationRepeat(final Animation animation) {
                                }

                                @Override
                                public final void onAnimationEnd(final Animation animation) {
                                        indexCharText.setText("");
                                        indexCharText.setVisibility(View.GONE);
                                }
                        });
                        indexCharText.startAnimation(anim);
                }
        }
        
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // With no indexer yet (loader 15 never delivered), platform fast scroll stays on,
                // and type 3 with sort order 1 also uses it. Otherwise fast scroll is off and the
                // indexer is brought back. A touch scroll that begins while the indexer is
                // invisible marks it, and the following idle or fling shows it, but only for more
                // than 20 rows; a 15-row list never shows it this way.
                if (indexer != null) {
                        if (model.type == 3 && PreferencesHelper.getSortOrder(getActivity()) == 1) {
                                getListView().setFastScrollEnabled(true);
                        } else {
                                getListView().setFastScrollEnabled(false);

                                final int visibility = indexer.getVisibility();
                                switch (scrollState) {
                                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                                                final ListAdapter adapter = getListAdapter();
                                                if (indexerShown && adapter != null && adapter.getCount() > 20) {
                                                        indexerShown = false;
                                                        indexer.setShown(true);
                                                }
                                        }
                                                break;

                                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                                if (visibility == View.INVISIBLE) {
                                                        indexerShown = true;
                                                }
                                                break;
                                        default:
                                                break;
                                }
                        }
                } else {
                        getListView().setFastScrollEnabled(true);
                }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public final boolean onOptionsItemSelected(final MenuItem item) {
                // The add item starts the background task, and any other item id closes the
                // activity at once. Both paths return the superclass result.
                switch (item.getItemId()) {
                        case R.id.playlist_add_menu:
                                new AddToPlaylistTask().execute();
                                break;
                        default:
                                getActivity().finish();
                                break;
                }

                return super.onOptionsItemSelected(item);
        }
        
        @Override
        public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
                inflater.inflate(R.menu.playlistadd_menu, menu);
                super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Declares no methods; it marks which activities may host this fragment, since onAttach
         * casts the activity to it.
         */
        public interface PlaylistAddHost {
        }
        
        /**
         * An inner class, so it reads the fragment's adapter, model and activity. It must run
         * while the fragment is attached, since its steps call getActivity().
         */
        public final class AddToPlaylistTask extends AsyncTask<Object, Object, Object> {

                @Override
                protected final void onPreExecute() 
                {
                        super.onPreExecute();

                        // A spinner that cannot be cancelled, held in the fragment's field so
                        // onPostExecute can dismiss it.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.adding));
                        progressDialog.setTitle(getString(R.string.please_wait));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                }

                @Override
                protected final Object doInBackground(final Object[] params) {
                        try {
                                PlaylistAddAdapter adapter = (PlaylistAddAdapter) getListAdapter();

                                for (int i = 0; i < adapter.getCount(); i++) {
                                        final boolean checked = adapter.checkedItems.get(
                                                        adapter.getItemId(i));
                                        if (checked) {

                                                int sourceType = model.type;
                                                long sourceID = adapter.getItemId(i);
                                                ListSpec ls = null;

                                                switch (sourceType) {
                                                        case 3:
                                                        case 7:
                                                                final ListSpec.Builder builder = new ListSpec.Builder();
                                                                builder.exeScreen = 4;
                                                                builder.type = 3;
                                                                builder.keyColumn = "_id";
                                                                builder.lKey = sourceID;
                                                                ls = builder.build();
                                                                break;
                                                        default:
                                                                ls = null;
                                                                break;
                                                }

                                                PlaylistUtils.addTracksFromFilter(
                                                                getActivity().getContentResolver(), 
                                                                LibraryFragment.selectedPlaylistId,
                                                                ls);
                                        }
                                }

                        } catch (Exception e) {
                                getActivity().finish();
                        }

                        return null;
                }

                @Override
                protected final void onPostExecute(final Object result) 
                {
                        // Runs on the UI thread after the loop: dismisses the dialog, confirms
                        // with a short toast and closes the activity.
                        super.onPostExecute(result);
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), getString(R.string.playlist_add), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                }
        }
}
