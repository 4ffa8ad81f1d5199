/*
 * Shows a search result merged from artist, album and track cursors, with a section header holding
 * the category name and its count above the first row of each category. A row's category is taken
 * from the columns its underlying cursor has. categoryAt checks another row by moving the shared
 * cursor and then putting it back. Header decisions are cached per position in sectionTypes, so
 * each is worked out once, and counts holds the totals shown in headers, indexed artist, album,
 * track.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.utils.AlbumArtLoader;

public final class SearchCursorAdapter extends android.support.v4.widget.CursorAdapter {
	private Context context;
	private int[] sectionTypes;
	private int[] counts;
	private AlbumArtLoader imageLoader;

	/**
	 * Constructor
	 */
	public SearchCursorAdapter(Context context, MergeCursor c, int[] counts) {
		super(context, c, false);
		this.context = context;
		// One slot per merged row: 0 means not yet decided, 1 header shown, 2 no header. The array
		// is null when no cursor is given.
		this.sectionTypes = c == null ? null : new int[c.getCount()];
		this.counts = counts;
		Drawable dr = this.context.getResources().getDrawable(R.drawable.albumart_viewpager);
		imageLoader = new AlbumArtLoader(this.context, ((BitmapDrawable) dr).getBitmap());
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.search_list_item, null, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.headerView = v.findViewById(R.id.header_view);
		viewHolder.headerCategory = (TextView) v
				.findViewById(R.id.header_view_category);
		viewHolder.headerCount = (TextView) v
				.findViewById(R.id.header_view_count);

		viewHolder.mainText = (TextView) v.findViewById(R.id.tv_main_text);
		viewHolder.subText = (TextView) v
				.findViewById(R.id.tv_sub_text);
		viewHolder.albumArt = (ImageView) v
				.findViewById(R.id.iv_album_art);

		v.setTag("SearchCursorAdapter".hashCode(), viewHolder);

		return v;
	}

	private int categoryAt(int position) {
		Cursor c = super.mCursor;
		// The position is saved and restored so callers, bindView included, keep their place.
		int saved = c.getPosition();
		c.moveToPosition(position);
		int category = getCategory(c);
		c.moveToPosition(saved);
		return category;
	}

	// 1: artist, 2: album, 3: track
	public static int getCategory(Cursor cursor) {
		// A MergeCursor reports the columns of the cursor its current row comes from, so the
		// columns tell which part a row belongs to. TITLE means track, an ALBUM column at an index
		// above 0 means album, and anything else means artist.
		if (cursor.getColumnIndex(MediaStore.Audio.Media.TITLE) >= 0)
			return 3;
		else if (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM) > 0)
			return 2;
		else
			return 1;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag("SearchCursorAdapter"
				.hashCode());

		int position = cursor.getPosition();
		int category = categoryAt(position);
		boolean needHeader = false;
		int resId = 0;
		switch (sectionTypes[position]) {
		case 1:
			needHeader = true;
			break;
		case 2:
			needHeader = false;
			break;
		default:
			if (position == 0)
				needHeader = true;
			else {
				// A header goes above a row whose category differs from the row before. E.g. with
				// 2 artists then 3 albums, positions 0 and 2 get headers and 1, 3 and 4 don't.
				needHeader = categoryAt(position - 1) != category;
				// Puts the cursor back on the row being bound before its columns are read below.
				cursor.moveToPosition(position);
			}
			sectionTypes[position] = needHeader ? 1 : 2;
		}

		if (needHeader) {
			switch (category) {
			case 1:
				resId = R.string.artists;
				break;
			case 2:
				resId = R.string.albums;
				break;
			case 3:
				resId = R.string.songs;
				break;
			default:
				resId = R.string.artists;
				break;
			}
			holder.headerCategory.setText(this.context.getString(resId));
			// Categories 1 to 3 read counts[0] to counts[2].
			holder.headerCount.setText(String.valueOf(counts[category - 1]));
			holder.headerView.setVisibility(View.VISIBLE);
		} else {
			holder.headerView.setVisibility(View.GONE);
		}

		String mainColumn = "";
		String subColumn = "";
		// Artist rows keep this negative id, which hides the album art.
		long albumId = -9999;
		switch (category) {
		case 1:
			mainColumn = MediaStore.Audio.Artists.ARTIST;
			break;
		case 2:
			mainColumn = MediaStore.Audio.Albums.ALBUM;
			subColumn = MediaStore.Audio.Artists.ARTIST;
			albumId = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.Albums._ID));
			break;
		case 3:
			mainColumn = MediaStore.Audio.Media.TITLE;
			subColumn = MediaStore.Audio.Media.ALBUM;

			albumId = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			break;
		default:
			break;
		}

		holder.mainText.setText(cursor.getString(cursor
				.getColumnIndex(mainColumn)));

		if (subColumn.length() > 0) {
			holder.subText.setText(cursor.getString(cursor
					.getColumnIndex(subColumn)));
			holder.subText.setVisibility(View.VISIBLE);
		} else {
			holder.subText.setVisibility(View.GONE);
		}


		if (albumId >= 0) {
			holder.albumArt.setVisibility(View.VISIBLE);
			AlbumArtLoader.LoadRequest lRequest = new AlbumArtLoader.LoadRequest();
			lRequest.uri = null;
			lRequest.albumId = albumId;
			// The shared loader's mode is set to the category before each request.
			imageLoader.loadMode = category;
			imageLoader.loadBitmap(lRequest, holder.albumArt);
		} else {
			holder.albumArt.setVisibility(View.GONE);
		}
	}

	final static class ViewHolder {
		public View headerView;
		public TextView headerCategory;
		public TextView headerCount;
		public TextView mainText;
		public TextView subText;
		public ImageView albumArt;
	}
}
