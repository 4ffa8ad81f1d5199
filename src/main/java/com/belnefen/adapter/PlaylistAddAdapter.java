/*
 * Lists audio rows with title, artist, album, album art and a FLAC marker, each with a check icon
 * that toggles a per-id checked flag. Rows can be reordered by dragging without changing the
 * cursor. setCursorMode picks the id column from the mode, registers every id of the new cursor,
 * resets the order and swaps the cursor in, so it must run before rows are bound. positionMap maps
 * a displayed position to a cursor row, and the item, id and view lookups all translate through
 * it, while drop rewrites it after each drag.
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
import java.util.HashMap;
import java.util.Map;

public final class PlaylistAddAdapter extends
		CursorAdapter implements View.OnClickListener, DragSortListView.DropListener {
	/**
	 * Keyed by the row id from idColumn. Entries survive cursor changes and are only ever added.
	 */
	public HashMap<Long, Boolean> checkedItems;
	public boolean selectable = false;
	private PlaybackService playbackService;
	Context context;
	private AlbumArtLoader imageLoader;
	private int mode;

    /**
     * Sparse: a missing key means the displayed position shows the cursor row of the same index.
     */
    private SparseIntArray positionMap = new SparseIntArray();

	private String idColumn;
	private String albumIdColumn;
	private Cursor cursor;

	public PlaylistAddAdapter(Context context) {
		super(context, null, false);
		playbackService = PlaybackService.getInstance();
		this.context = context;
		Drawable dr = context.getResources().getDrawable(R.drawable.albumart_viewpager);
		imageLoader = new AlbumArtLoader(context, ((BitmapDrawable) dr).getBitmap());
	}

	public final void setCursorMode(Cursor cur, int mode) {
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

		// Check state is kept across calls, so later calls keep existing checks, and ids new to
		// this cursor start unchecked. Rows sharing an id share one entry.
		if (checkedItems == null) {
			checkedItems = new HashMap<Long, Boolean>();
		}
		this.cursor = cur;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex(idColumn));
					if (!checkedItems.containsKey(id)) {
						checkedItems.put(id, false);
					}
				} while (cursor.moveToNext());
				// Returns the cursor to its first row after the scan.
				cursor.moveToFirst();
			}
		}
        // Positions from an earlier order don't apply to the new cursor, so the list starts in
        // cursor order.
        positionMap.clear();
		super.swapCursor(cur);
	}

	/**
	 * Only ids already registered by setCursorMode change, including ids from earlier cursors.
	 */
	public final void setAllChecked(boolean check) {
		for (Map.Entry<Long, Boolean> item : checkedItems.entrySet()) {
			item.setValue(check);
		}
	}

    @Override
    public final Object getItem(int position) {
        // positionMap.get(position, position) falls back to the same index for a position that was
        // never moved; the other overrides below do the same.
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
        PlaylistAddAdapter.ViewHolder viewHolder = (PlaylistAddAdapter.ViewHolder) v
                .getTag("PlaylistAddCursorAdapter".hashCode());
			viewHolder.mainText.setText(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.TITLE)));

			viewHolder.subText.setText(cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		viewHolder.albumText.setText(cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
		long id = cursor.getLong(cursor.getColumnIndex(idColumn));
		long albumId = cursor.getLong(cursor.getColumnIndex(albumIdColumn));

		viewHolder.checkIcon.setOnClickListener(this);
		// The icon carries the row id so onClick can find the flag without the cursor. Every id of
		// the bound cursor was registered in setCursorMode, so the lookup finds an entry.
		viewHolder.checkIcon.setTag(id);
		updateCheckIcon(viewHolder.checkIcon, checkedItems.get(id));

		// loadMode is a field of the shared loader, so it is set from this adapter's mode right
		// before each request.
		if (albumId >= 0) {
			AlbumArtLoader.LoadRequest lRequest = new AlbumArtLoader.LoadRequest();
			lRequest.uri = null;
			lRequest.albumId = albumId;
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

		// The row id is stored under a separate key from the ViewHolder.
		v.setTag("PlaylistAddFragment".hashCode(), id);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.playlistadd_item, null);
		PlaylistAddAdapter.ViewHolder viewHolder = new PlaylistAddAdapter.ViewHolder();
		viewHolder.mainText = (TextView) v.findViewById(R.id.tv_main_text);
        viewHolder.flacIndicator = (ImageView) v.findViewById(R.id.list_flac_indecator);
		viewHolder.subText = (TextView) v.findViewById(R.id.tv_sub_text);
		viewHolder.albumText = (TextView) v.findViewById(R.id.tv_sub_text2);
		viewHolder.checkIcon = (ImageView) v
				.findViewById(R.id.iv_check);
		viewHolder.albumArt = (ImageView) v.findViewById(R.id.iv_album_art);

		v.setTag("PlaylistAddCursorAdapter".hashCode(), viewHolder);
		return v;
	}

	public static final class ViewHolder {
		public TextView mainText;
		public TextView subText;
		public TextView albumText;
		public ImageView flacIndicator;
		public ImageView checkIcon;
		public ImageView albumArt;
	}

	@Override
	public final void onClick(View v) {
		ImageView iv = (ImageView) v;
		long id = (Long) iv.getTag();
		// Flips the flag for that id and redraws just this icon, so no rebind is needed. Other
		// rows sharing the id show the new state when next bound.
		boolean changed = !checkedItems.get(id);
		checkedItems.put(id, changed);
		updateCheckIcon(iv, changed);
	}

	private static final void updateCheckIcon(ImageView iv, boolean isChecked) {
		if (isChecked) {
			iv.setImageResource(R.drawable.icon_list_check_on);
		} else {
			iv.setImageResource(R.drawable.icon_list_check_off);
		}
	}

    @Override
    public final void drop(int from, int to) {
        if(from != to) {
            // originSrc is the cursor row currently shown at from. Each position from from up to,
            // but not including, to takes the row of its neighbour toward to, and then to takes
            // originSrc. E.g. with an empty map, drop(1, 3) gives {1:2, 2:3, 3:1}, and drop(3, 1)
            // afterwards gives {1:1, 2:2, 3:3}.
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

            // Identity entries are dropped so the map holds only moved positions, which empties it
            // again in the example above. Keys are collected first because deleting while walking
            // by index would shift the indexes still to be visited.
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
            // Redraws the list through the new order.
            this.notifyDataSetChanged();
        }
    }
}
