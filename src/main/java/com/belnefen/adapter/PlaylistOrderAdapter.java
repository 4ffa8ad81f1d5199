/*
 * Shows audio rows with title, artist, album, album art and a FLAC marker, and keeps a
 * drag-and-drop order on top of the cursor without changing it. setCursorMode chooses the id
 * column from the mode and rebuilds checkedItems with one false entry per id of the new cursor. It
 * then clears the order and swaps the cursor in, so it must run before rows are bound. positionMap
 * maps a displayed position to a cursor row, every item, id and view lookup translates through it,
 * and drop rewrites it after each drag.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AlbumArtLoader;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class PlaylistOrderAdapter extends
		CursorAdapter implements View.OnClickListener, DragSortListView.DropListener {
	public boolean selectable = false;
	/**
	 * Rebuilt on every setCursorMode call, so earlier flags are lost. Insertion order follows the
	 * first cursor row of each id.
	 */
	public LinkedHashMap<Long, Boolean> checkedItems;
	private PlaybackService playbackService;
	Context context;
	private AlbumArtLoader imageLoader;
	private int mode;

    /**
     * Sparse: a missing key means the displayed position shows the same cursor row, so display
     * position p shows cursor row positionMap.get(p, p).
     */
    public SparseIntArray positionMap = new SparseIntArray();

	public String idColumn;
	private String albumIdColumn;
	public Cursor cursor;

	public PlaylistOrderAdapter(Context context) {
		super(context, null, false);
		playbackService = PlaybackService.getInstance();
		this.context = context;
		Drawable dr = context.getResources().getDrawable(R.drawable.albumart_viewpager);
		imageLoader = new AlbumArtLoader(context, ((BitmapDrawable) dr).getBitmap());
	}

	public final void setCursorMode(int mode, Cursor cur) {
		this.mode = mode;
		// these modes key their rows by _id, all others by audio_id
		switch (this.mode) {
		case 3:
		case 9:
		case 12:
		case 14:
			idColumn = MediaStore.Audio.Media._ID;
			break;
		default:
			idColumn = "audio_id";
		}


		albumIdColumn = MediaStore.Audio.Media.ALBUM_ID;

        this.cursor = cur;
        // A repeated id overwrites its own entry, so the map has exactly one entry per distinct
        // id.
        checkedItems = new LinkedHashMap<Long, Boolean>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    checkedItems.put(cursor.getLong(cursor
                            .getColumnIndex(idColumn)), false);
                } while (cursor.moveToNext());
                // Leaves the cursor on its first row after the scan.
                cursor.moveToFirst();
            }
        }

        // Old positions don't fit a new cursor, so the list starts in cursor order.
        positionMap.clear();
        super.swapCursor(cur);
	}

    @Override
    public final Object getItem(int position) {
        // Falls back to the same index for positions never moved; the other overrides below do the
        // same.
        return super.getItem(positionMap.get(position, position));
    }

    @Override
    public final long getItemId(int position) {
        return super.getItemId(positionMap.get(position, position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(positionMap.get(position, position), convertView, parent);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(positionMap.get(position, position), convertView, parent);
    }

	@Override
	public final void bindView(View v, Context context, Cursor cursor) {
        PlaylistOrderAdapter.ViewHolder viewHolder = (PlaylistOrderAdapter.ViewHolder) v
                .getTag("MediaPlayListCursorAdapter".hashCode());
        viewHolder.mainText.setText(cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.TITLE)));

		viewHolder.subText.setText(cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.ARTIST)));

		viewHolder.albumText.setText(cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
		long id = cursor.getLong(cursor.getColumnIndex(idColumn));
		long albumId = cursor.getLong(cursor.getColumnIndex(albumIdColumn));

		if (albumId >= 0) {
			AlbumArtLoader.LoadRequest lRequest = new AlbumArtLoader.LoadRequest();
			lRequest.uri = null;
			lRequest.albumId = albumId;
			// The loader is shared by all rows, so its mode is set before each request.
			imageLoader.loadMode = mode;
			imageLoader.loadBitmap(lRequest, viewHolder.albumArt);
		}

        String fileDataPath = cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.DATA));
        if(fileDataPath.contains(".flac") && fileDataPath.endsWith(".flac")) {
            viewHolder.flacIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flacIndicator.setVisibility(View.GONE);
        }

		// The row id sits under its own key, apart from the ViewHolder.
		v.setTag("MediaPlayListFragment".hashCode(), id);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.playlistorder_item, null);
		PlaylistOrderAdapter.ViewHolder viewHolder = new PlaylistOrderAdapter.ViewHolder();
		viewHolder.mainText = (TextView) v.findViewById(R.id.tv_main_text);
		viewHolder.subText = (TextView) v.findViewById(R.id.tv_sub_text);
		viewHolder.albumText = (TextView) v.findViewById(R.id.tv_sub_text2);
        viewHolder.flacIndicator = (ImageView) v.findViewById(R.id.list_flac_indecator);
		viewHolder.albumArt = (ImageView) v.findViewById(R.id.iv_album_art);

		v.setTag("MediaPlayListCursorAdapter".hashCode(), viewHolder);
		return v;
	}

	public static final class ViewHolder {
		public TextView mainText;
		public TextView subText;
		public TextView albumText;
		public ImageView albumArt;
        public ImageView flacIndicator;
	}

	@Override
	public final void onClick(View v) {
		ImageView iv = (ImageView) v;
		long id = (Long) iv.getTag();
		// The clicked view's tag must hold a Long row id that is a key of checkedItems. Only the
		// flag is toggled; no icon is redrawn here.
		boolean changed = !checkedItems.get(id);
		checkedItems.put(id, changed);
	}
    @Override
    public final void drop(int from, int to) {
        if(from != to) {
            // originSrc is the cursor row shown at from. Positions between from and to each take
            // the row of their neighbour toward to, and then to takes originSrc. E.g. from an
            // empty map, drop(4, 2) gives {2:4, 3:2, 4:3}, so the rows read 0, 1, 4, 2, 3.
            int originSrc = positionMap.get(from, from);
            if (from > to) {
                for (int i = from; i > to; i--) {
                    positionMap.put(i, positionMap.get(i - 1, i - 1));
                }
            } else {
                for (int i = from; i < to; i++) {
                    positionMap.put(i, positionMap.get(i + 1, i + 1));
                }
            }
            positionMap.put(to, originSrc);

            // Identity entries are removed so only moved positions stay. Keys are gathered first,
            // since deleting by index during the walk would shift the remaining indexes.
            ArrayList<Integer> removedKeys = new ArrayList<Integer>();
            int size = positionMap.size();
            for (int i=0; i<size; i++)
            {
                if(positionMap.keyAt(i) == positionMap.valueAt(i)) removedKeys.add(positionMap.keyAt(i));
            }
            size = removedKeys.size();
            for (int i=0; i<size; i++)
            {
                positionMap.delete(removedKeys.get(i));
            }
            // Redraws so getView maps through the new order.
            this.notifyDataSetChanged();
        }
    }
}
