/*
 * Binds library rows from one of three sources chosen by mode. Modes 10 and 4 read the cursor row
 * at each position. Mode 13 first folds the cursor into a list of distinct names and a name-to-ids
 * map. setData must run before the list draws, since getCount and getView switch on mode. Each
 * bound row carries a string array under a hash-code tag key, so handlers elsewhere can read its
 * id and name; any other mode yields zero rows.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class LibraryAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final Context context;
	private int mode;
	private Cursor cursor;

	public static interface LibraryMenuListener {
		public void onMenuClick(View v);
	}

	public LibraryMenuListener menuListener = null;

	public LibraryAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * In mode 13 the names list is built only while still null, so later mode 13 calls reuse the
	 * first list and leave the new cursor unread.
	 */
	public void setData(Cursor cursor, int mode) {
		this.cursor = cursor;
		this.mode = mode;
		if (mode == 13 && names == null) {
			names = new ArrayList<String>();
			idsByName = new HashMap<String, ArrayList<Long>>();
			if (cursor != null) {
				// Reads from the cursor's current position, taking column 1 as the name and column
				// 2 as the id, and skips null or empty names. Names are kept once in first-seen
				// order, and ids once per name. Rows (x,5),(x,5),(x,7) give names [x] and
				// idsByName {x:[5,7]}.
				while (cursor.moveToNext()) {
					String artist = cursor.getString(1);
					if (artist == null || artist.equals(""))
						continue;
					if (!names.contains(artist))
						names.add(artist);
					if (idsByName.containsKey(artist)) {
						ArrayList<Long> ids = idsByName.get(artist);
						if (!ids.contains(cursor.getLong(2)))
							ids.add(cursor.getLong(2));
					} else {
						ArrayList<Long> ids = new ArrayList<Long>();
						ids.add(cursor.getLong(2));
						idsByName.put(artist, ids);
					}
				}
			}
		} else if (mode == 10) {
			resetCheckStates(cursor);
		}
		notifyDataSetChanged();
	}

	/**
	 * Puts one false entry per row, keyed 0 to n-1, then rewinds to the first row; an empty or
	 * null cursor leaves an empty map.
	 */
	private void resetCheckStates(Cursor src) {
		checkedStates = new HashMap<Integer, Boolean>();
		if (src != null && src.moveToFirst()) {
			int count = 0;
			do {
				checkedStates.put(count++, false);
			} while (src.moveToNext());
			src.moveToFirst();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Playlist rows (mode 10) have their own layout, so the list recycles them apart. */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The type follows the adapter's mode, not the position, so all rows share one type at a
		// time.
		return mode == 10 ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LibraryViewHolder holder = null;

		if (null == convertView) {
			// The layout is chosen by mode; only the mode 10 layout has a more button, so only
			// those holders fill moreButton.
			convertView = inflater.inflate(mode == 10 
					? R.layout.library_list_playlist_item 
					: R.layout.library_list_simple_item, null);
			holder = new LibraryViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_main_text);
			if (mode == 10) {
				holder.moreButton = (ImageView) convertView.findViewById(R.id.iv_more);
			}
			convertView.setTag("LibraryBaseAdapter".hashCode(), holder);
		} else {
			holder = (LibraryViewHolder) convertView.getTag("LibraryBaseAdapter".hashCode());
		}

		switch (mode) {
		case 10:
			// Moves to the row before reading, since this adapter reads the cursor directly rather
			// than through a CursorAdapter.
			cursor.moveToPosition(position);
			String playListName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
			long playlistID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			holder.title.setText(playListName);
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuListener.onMenuClick(v);
				}
			});
			// Tag layout is id, name, null, read under the LibraryFragment key.
			convertView.setTag("LibraryFragment".hashCode(), new String[] {
					String.valueOf(playlistID), 
					playListName,
					null
			});
			break;

		case 4:
			cursor.moveToPosition(position);
			// Reads a column literally named name; a null or empty value shows the media_unknown
			// string and is stored that way in the tag.
			String itemName = cursor.getString(cursor.getColumnIndex("name"));
			long itemID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			if (itemName == null || itemName.length() <= 0 || itemName.equals(""))
				itemName = context.getString(R.string.media_unknown);
			holder.title.setText(itemName);
			convertView.setTag("LibraryFragment".hashCode(), new String[] {
					String.valueOf(itemID),
					itemName,
					null
			});
			break;

		case 13:
			String name = names.get(position);
			holder.title.setText(name);
			ArrayList<Long> ids = idsByName.get(name);
			String idcode = null;
			// One id gives that id as text, several give null: ids [5] yield "5", ids [5,7] yield
			// null. This tag puts the name first, unlike modes 10 and 4.
			if (ids.size() == 1) {
				idcode = "";
				for (long id : ids)
					idcode = String.valueOf(id);
			}
			convertView.setTag("LibraryFragment".hashCode(), new String[] { name, idcode, null });
			break;

		default:
			// Unknown modes still get a tag, an empty string, so readers find a value under the
			// key.
			convertView.setTag("LibraryFragment".hashCode(), "");
			break;
		}

		return convertView;
	}

	public static final class LibraryViewHolder {
		public TextView title;
		public ImageView moreButton;
	}

	private HashMap<Integer, Boolean> checkedStates;
	private ArrayList<String> names = null;
	private HashMap<String, ArrayList<Long>> idsByName = null;

	@Override
	public int getCount() {
		// Modes 10 and 4 count cursor rows and mode 13 counts distinct names; any other mode shows
		// nothing.
		switch (mode) {
		case 10:
		case 4:
			return cursor.getCount();
		case 13:
			return names.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Always null; row data travels in view tags instead.
		return null;
	}

	/**
	 * Drops the reference after closing, so modes 10 and 4 need setData with a fresh cursor before
	 * getCount runs again.
	 */
	public void closeCursor() {
		cursor.close();
		cursor = null;
	}

}
