/*
 * Shows the tracks of one list described by a ListSpec under a header with artist, album, release
 * year, album art, track count and total length, and starts playback from it. onActivityCreated
 * builds the header, a PlayListAdapter2 and one cursor loader. onLoadFinished puts each cursor in
 * the adapter and fills the header from its rows. A row click or the header's shuffle button
 * builds a ListSpec from the model and passes it to the host through
 * PlaylistFragmentListener.onPlayRequested. refreshPlayingHighlight recolours the visible rows of
 * a type 9 list so the track the playback service is playing stands out.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.adapter.PlayListAdapter2;
import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.mobeta.android.dslv.DragSortItemView;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.StringUtils;

public final class PlaylistFragment2 extends ListFragment implements
                LoaderManager.LoaderCallbacks {
        /**
         * Read from the arguments in onCreate. Its title heads the action bar, its type is the
         * loader id and the value compared with the playing queue, and its keys feed both the
         * query and each play request.
         */
        private ListSpec model;
        /**
         * Kept from onCreateView because the header is inflated later, in onActivityCreated, where
         * no inflater is passed in.
         */
        private LayoutInflater inflater;
        
        /**
         * Set in onAttach; receives every play request, from a row click or from the shuffle
         * button.
         */
        PlaylistFragmentListener listener;

        /**
         * Header views, found once when the header is built and filled again by each
         * onLoadFinished.
         */
        TextView artistText;
        TextView albumText;
        TextView songInfoText;
        TextView yearText;
        ImageView albumArtFrame;
        ImageView albumArt;
        
        View shuffleButton;
        /** The list header, made once per fragment and added again to each new list view. */
        View header;
        
        /**
         * Stores the ListSpec under "model" in the arguments, where onCreate finds it again, also
         * after the system recreates the fragment.
         */
        public static PlaylistFragment2 newInstance(final ListSpec ls) {
                final PlaylistFragment2 f = new PlaylistFragment2();
                final Bundle args = new Bundle();
                args.putSerializable("model", ls);
                f.setArguments(args);
                return f;
        }
        
        @Override
        public final void onAttach(final Activity activity) {
                super.onAttach(activity);
                // The host activity must implement PlaylistFragmentListener, or this cast throws
                // ClassCastException.
                listener = (PlaylistFragmentListener) activity;
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Get arguments
                final Bundle args = getArguments();
                if (args != null) {
                        model = (ListSpec) args.getSerializable("model");
                }
        }

        @Override
        public final void onResume() {
                super.onResume();
                
                // On return to the screen, the adapter's selected flag is checked again against
                // the playing queue, and the rows are invalidated so they redraw with it.
                if (this.getListAdapter() != null) {
                        final PlayListAdapter2 adapter = (PlayListAdapter2) getListAdapter();
                        adapter.selected = isNowPlaying();
                        adapter.notifyDataSetInvalidated();
                }
                
                final AppCompatActivity navigationActivity = (AppCompatActivity) getActivity();
                // Relies on onCreate having read the model and on an AppCompatActivity host.
                navigationActivity.getSupportActionBar().setTitle(model.title);
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {
                this.inflater = inflater;
                // Keeps the default ListFragment view and only stores the inflater for the header.
                return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                // A header made earlier means this fragment already set up the header, adapter and
                // loader, and only its list view is new. A fragment made anew, also one whose loader
                // outlived the last (rotation), builds all three; initLoader hands a surviving loader
                // to it. The loader id is the list type, so each type has one loader in this fragment.
                if (header == null) {
                        // Inflated without a parent, since addHeaderView below attaches it to the
                        // list.
                        header = inflater.inflate(R.layout.playlist_header, null); 
                        artistText = (TextView) header.findViewById(R.id.tv_main_text);
                        // Selected state, which lets a TextView with marquee ellipsizing scroll
                        // long text.
                        artistText.setSelected(true);
                        
                        albumText = (TextView) header.findViewById(R.id.tv_medium_text);
                        albumText.setSelected(true);
                        
                        songInfoText = (TextView) header.findViewById(R.id.tv_bottom_text);
                        yearText = (TextView) header.findViewById(R.id.tv_released_text);
                        
                        albumArt = (ImageView) header.findViewById(R.id.iv_album_art);
                        albumArtFrame = (ImageView) header.findViewById(R.id.iv_albumart_frame);
                        albumArtFrame.setImageResource(R.drawable.widget_albumart_small_frame);
                        
                        if (!BelnefenApplication.ready) {
                                albumArtFrame.setVisibility(View.VISIBLE);
                        } else {
                                albumArtFrame.setVisibility(View.INVISIBLE);
                        }
                        
                        // Added before the adapter is set further down, the same
                        // header-then-adapter order the else branch keeps.
                        getListView().addHeaderView(header);
                        
                        shuffleButton = header.findViewById(R.id.ib_shuffle);
                        
                        shuffleButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // Does nothing unless the playback service is running. It
                                        // turns shuffle on in the service, then asks the host to
                                        // play the list described by the model, with lExtraArg set
                                        // to -9999 and hidden set, where a row click would pass a
                                        // track id in lExtraArg.
                                        if (PlaybackService.isRunning()) {
                                                (PlaybackService.getInstance()).enableShuffle();

                                                final ListSpec.Builder builder = new ListSpec.Builder();
                                                builder.exeScreen = 4;
                                                builder.type = model.type;
                                                builder.keyColumn = model.keyColumn;
                                                builder.lKey = model.lKey;
                                                ListSpec ls = builder.build();
                                                ls.lExtraArg = -9999;
                                                ls.hidden = true;
                                                listener.onPlayRequested(ls);
                                        }
                                }
                        });
                        
                        // Initialize the adapter
                        setListAdapter(new PlayListAdapter2(getActivity()));
                        // Initialize the loader
                        getLoaderManager().initLoader(model.type, null, this);
                } else {
                        // The new list view gets the header back. Older platform versions throw if
                        // a header is added after the adapter, so the adapter is put back after it.
                        final ListAdapter adapter = getListAdapter();
                        setListAdapter(null);
                        getListView().addHeaderView(header);
                        setListAdapter(adapter);
                }

                // Runs after both branches, so each new list view gets the selector, fast scroll
                // and no dividers.
                final ListView listView = getListView();
                listView.setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
                listView.setFastScrollEnabled(true);
                listView.setDivider(null);
                listView.setDividerHeight(0);
        }

        @Override
        public final void onListItemClick(final ListView list, final View view, final int position, final long id) {
                // The row view's tag holds the track id as a Long; it goes into lExtraArg with
                // sortable set, and after the request the visible rows are recoloured. A click
                // whose view tag is not a Long throws before the request, and the catch ends it
                // with nothing requested.
                try {
                        final ListSpec.Builder builder = new ListSpec.Builder();
                        builder.exeScreen = 4;
                        builder.type = model.type;
                        builder.keyColumn = model.keyColumn;
                        builder.lKey = model.lKey;
                        builder.lExtraArg = (Long) view.getTag();
                        builder.sortable = true;
                        listener.onPlayRequested(builder.build());
                        refreshPlayingHighlight();
                } catch (final Exception e) {
                }
        }

        @Override
        public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                // The id is not read: this fragment starts one loader, and its query comes from
                // the model's type and keys.
                final QueryParams params = MediaHelper.buildMusicQuery(model.type, 
                                model.keyColumn, model.lKey, model.sKey);

                final CursorLoader loader = new CursorLoader(getActivity(),
                                params.uri, params.projection, params.selection.toString(),
                                params.selectionArgs, params.sortOrder);
                return loader;
        }

        @Override
        public final void onLoadFinished(final Loader loader, final Object data) {
                final Cursor cursor = (Cursor) data;
                final PlayListAdapter2 cursorAdapter = (PlayListAdapter2) getListAdapter();
                cursorAdapter.selected = isNowPlaying();
                cursorAdapter.swapCursor(cursor);

                // Set the header for the playlist
                if (cursor != null && cursor.moveToFirst()) {
                        artistText.setText(cursor.getString(cursor.getColumnIndex("artist")));
                        albumText.setText(cursor.getString(cursor.getColumnIndex("album")));
                        
                        final String yearString = cursor.getString(cursor.getColumnIndex("year"));
                        // A missing or empty year hides the line with INVISIBLE, which keeps its
                        // space in the layout. Otherwise the line reads the released label
                        // followed by the year.
                        if (yearString != null && yearString.length() > 0) {
                                yearText.setVisibility(View.VISIBLE);
                                yearText.setText(getString(R.string.released) + " " + yearString);
                        } else {
                                yearText.setVisibility(View.INVISIBLE);
                        }
                        
                        long duration = 0;
                        final String id = cursor.getString(cursor.getColumnIndex("album_id"));
                        
                        // album_id is parsed with Long.valueOf and looked up in the medium art
                        // cache; a miss uses entry 300 of the resource art cache instead.
                        final Bitmap albumArt = MediaHelper.getMediumArtCache(getActivity()).get(Long.valueOf(id));

                        if (albumArt == null) {
                                final Bitmap temp = MediaHelper.getResourceArtCache(getActivity()).get(300);
                                // Both branches round the corners with a radius of half the bitmap
                                // width, so a 200-pixel-wide bitmap gets radius 100.
                                this.albumArt.setImageBitmap(MediaHelper.RoundedCorners.roundCorners(temp, (temp.getWidth() / 2)));
                        } else {
                                final Bitmap temp = MediaHelper.RoundedCorners.roundCorners(albumArt, (albumArt.getWidth() / 2));
                                this.albumArt.setImageBitmap(temp);
                        }

                        // Sums the duration column over every row, starting from the first. A row
                        // with 0 reads the file's length instead, in microseconds divided by 1000
                        // to milliseconds; if that fails, the row adds 0. For example, rows of
                        // 180000 and 240000 give 420000, and the summary passes 420000 / 1000 =
                        // 420 to formatDuration.
                        do {
                                long duration1 = cursor.getLong(cursor.getColumnIndex("duration"));
                                if (duration1 == 0) {
                                        try {
                                                final String path = cursor.getString(cursor.getColumnIndex("_data"));
                                                duration1 = MediaHelper.getAudioDurationUs(path) / 1000;
                                        } catch (Exception e) {}
                                }
                                
                                duration += duration1;
                        } while (cursor.moveToNext());
                        
                        songInfoText.setText(cursor.getCount() + " " + getString(R.string.songs) + ", " +
                                        StringUtils.formatDuration(duration / 1000L));
                }

                // The shuffle button hides for a null cursor or exactly one row and shows
                // otherwise, an empty list included: 0 rows is visible, 1 is gone, 5 is visible.
                if (cursor != null && cursor.getCount() != 1) {
                        shuffleButton.setVisibility(View.VISIBLE);
                } else {
                        shuffleButton.setVisibility(View.GONE);
                }
        }

        @Override
        public final void onLoaderReset(final Loader loader) {
                final PlayListAdapter2 cursorAdapter = (PlayListAdapter2) getListAdapter();
                // Removes the cursor before the loader closes it, so no row binds from a closed
                // cursor.
                cursorAdapter.swapCursor(null);
        }

        @Override
        public final void onDestroyView() {
                super.onDestroyView();
        }

        /**
         * True only while the playback service runs and its current queue item has this list's
         * type; the adapter's selected flag takes this value.
         */
        private boolean isNowPlaying() {
                if (PlaybackService.isRunning()) {
                        ListSpec currentPlaying = (PlaybackService.getInstance())
                                        .getCurrentQueueItem();
                        return ((currentPlaying != null) && (currentPlaying.type == model.type));
                } else {
                        return false;
                }
        }

        /**
         * Recolours only the rows on screen, and only for a cursor adapter, a type 9 list and a
         * service that is playing. Each list position becomes a data position by subtracting the
         * header count, so with one header, list position 3 is data row 2. The row whose tag
         * equals the current song's track id turns red and marquees, while the others get the
         * normal colours. Both kinds show pos + 1, so data row 2 reads 3.
         */
        public final void refreshPlayingHighlight() {

                final ListAdapter adapter = getListAdapter();
                if (adapter != null) {
                        try {
                                if (adapter instanceof CursorAdapter) {
                                        if (model != null) {
                                                if (model.type == 9)
                                                {
                                                        final ListView list = getListView();
                                                        final PlaybackService service = PlaybackService.getInstance();
                                                        if (list != null && service != null && service.audioPlayer.isPlaying()) {

                                                                long currentTrackId;
                                                                try {
                                                                        currentTrackId = service.getCurrentSong().trackId;
                                                                } catch (final Exception e) {
                                                                        // With -9999 no row can match, since only tags of 0
                                                                        // or more are compared, and every visible row gets
                                                                        // the normal colours.
                                                                        currentTrackId = -9999;
                                                                }

                                                                for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
                                                                        int pos = i - list.getHeaderViewsCount();//offset for header
                                                                        View v = list.getChildAt(i - list.getFirstVisiblePosition());
                                                                        // Rows wrapped in a DragSortItemView carry their tag
                                                                        // and holder on the first child, so that child is
                                                                        // used.
                                                                        if (v instanceof DragSortItemView) {
                                                                                DragSortItemView d = (DragSortItemView) v;
                                                                                v = d.getChildAt(0);
                                                                        }

                                                                        if (pos >= 0 && pos < adapter.getCount() && v != null) {
                                                                                final Long trackId = (Long) v.getTag();
                                                                                if (trackId != null && trackId >= 0) {
                                                                                        // The holder is read under the key
                                                                                        // "PlayListCursorAdapter".hashCode(), which must
                                                                                        // match the key under which the adapter stored it on
                                                                                        // the row.
                                                                                        final PlayListAdapter2.ViewHolder holder = (PlayListAdapter2.ViewHolder) v
                                                                                                        .getTag("PlayListCursorAdapter".hashCode());


                                                                                        int position;
                                                                                        if (currentTrackId != trackId)
                                                                                                position = pos + 1;
                                                                                        else
                                                                                                position = -1;

                                                                                        if (holder != null) {
                                                                                                if (position == -1) {
                                                                                                        holder.mainText.setTextColor(BelnefenApplication.redColor);
                                                                                                        holder.mainText.setSelected(true);
                                                                                                        holder.subText.setTextColor(BelnefenApplication.redColor);
                                                                                                        holder.seq.setText(String.valueOf(pos + 1));
                                                                                                        holder.seq.setTextColor(BelnefenApplication.redColor);
                                                                                                } else {
                                                                                                        holder.mainText.setTextColor(BelnefenApplication.listItemTextColors);
                                                                                                        holder.mainText.setSelected(false);
                                                                                                        holder.subText.setTextColor(BelnefenApplication.listItemSubTextColors);
                                                                                                        holder.seq.setText(String.valueOf(position));
                                                                                                        holder.seq.setTextColor(BelnefenApplication.listItemTextColors);
                                                                                                }
                                                                                        }
                                                                                } // valid
                                                                        } // valid
                                                                } // for each position
                                                        } // list!=null && service!=null
                                                }
                                        } // not null
                                }
                        } catch (final Exception e) {
                        }
                }
        }
        
        /**
         * Implemented by the host activity. onPlayRequested receives a ListSpec built from this
         * fragment's model, from a row click or from the shuffle button.
         */
        public interface PlaylistFragmentListener {
                void onPlayRequested(ListSpec ls);
        }
}
