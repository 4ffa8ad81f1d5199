/*
 * Loads the playlist members through a CursorLoader whose query comes from
 * MediaHelper.buildMusicQuery with the spec's type and keys. The loader's id carries the spec's
 * type to the adapter together with the cursor. Dragging reorders rows in the adapter, and saving
 * numbers each member by its shown position. The update is keyed by the member's audio_id within
 * the playlist that lKey names.
 */
package com.belnefen.library2;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belnefen.adapter.PlaylistOrderAdapter;
import com.belnefen.dct.R;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.utils.DragFloatViewManager;
import com.belnefen.utils.MediaHelper;
import com.mobeta.android.dslv.DragSortListView;

/**
 * The members of one playlist (model.type 11, model.lKey the playlist) in a drag-and-drop list.
 * The save menu item writes the order shown back to the playlist members' play_order.
 */
public final class PlaylistOrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Read from the arguments in onCreate. lKey is used twice: as a query key and as the
         * playlist id in the update URI.
         */
        ListSpec model;

        public interface PlaylistOrderListener {
                void onRequest(ListSpec spec);
        }

        /**
         * The spec is stored in the arguments so it survives when the fragment is recreated.
         */
        public static PlaylistOrderFragment newInstance(final ListSpec ls) {
                final PlaylistOrderFragment fragment = new PlaylistOrderFragment();
                final Bundle args = new Bundle();
                args.putSerializable("model", ls);
                fragment.setArguments(args);
                return fragment;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                model = (ListSpec) getArguments().getSerializable("model");
                setHasOptionsMenu(true);
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_playlistorder, container, false);
        }

        @Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                // The adapter is set before the loader starts, so onLoadFinished always finds it.
                setListAdapter(new PlaylistOrderAdapter(getActivity()));
                ((DragSortListView) getListView()).setFloatViewManager(new DragFloatViewManager(getListView()));
                // The loader id is the spec's type, so onLoadFinished can pass the type back with
                // loader.getId().
                getLoaderManager().initLoader(model.type, null, this);
        }

        @Override
        public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                final QueryParams params = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);
                return new CursorLoader(getActivity(), params.uri, params.projection,
                                params.selection.toString(), params.selectionArgs, params.sortOrder);
        }

        /**
         * The adapter gets the type and the cursor in one call.
         */
        @Override
        public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
                ((PlaylistOrderAdapter) getListAdapter()).setCursorMode(loader.getId(), data);
        }

        /**
         * The adapter drops its cursor here because the loader is about to close it.
         */
        @Override
        public final void onLoaderReset(final Loader<Cursor> loader) {
                ((PlaylistOrderAdapter) getListAdapter()).swapCursor(null);
        }

        @Override
        public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
                inflater.inflate(R.menu.playlistorder_menu, menu);
                super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public final boolean onOptionsItemSelected(final MenuItem item) {
                // Every menu item closes the activity. Only the save item writes first; the writes
                // run on the main thread before the toast.
                if (item.getItemId() == R.id.playlist_order_save) {
                        saveOrder();
                        Toast.makeText(getActivity(), getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
                }
                getActivity().finish();
                return true;
        }

        /**
         * Numbers the members 1, 2, 3 in the order shown, which positionMap maps to cursor rows.
         */
        private void saveOrder() {
                final PlaylistOrderAdapter adapter = (PlaylistOrderAdapter) getListAdapter();
                // One ContentValues is reused; each put replaces the play_order of the row before.
                final ContentValues values = new ContentValues(1);
                for (int i = 0; i < adapter.getCount(); i++) {
                        // For example, members shown as B, A, C get play_order 1, 2 and 3 in that
                        // order, whatever their cursor rows are. i is also given as the second
                        // argument to positionMap.get.
                        adapter.cursor.moveToPosition(adapter.positionMap.get(i, i));
                        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
                        getActivity().getContentResolver().update(
                                        MediaStore.Audio.Playlists.Members.getContentUri("external", model.lKey), values,
                                        "audio_id = ?", new String[] {adapter.cursor.getString(adapter.cursor.getColumnIndex("audio_id"))});
                }
        }
}
