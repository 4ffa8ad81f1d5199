/*
 * Shows playlist names from a playlists cursor in a dialog list, one text view per row.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belnefen.dct.R;

public final class PlaylistDialogAdapter extends CursorAdapter {
	public PlaylistDialogAdapter(Context context, Cursor cur) {
		super(context, cur, false);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		TextView tv = (TextView) view.findViewById(R.id.tv_text);
		tv.setText(cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
		// The playlist id goes into the row's default tag, so it can be read back from the clicked
		// view.
		view.setTag(cursor.getLong(cursor
				.getColumnIndex(MediaStore.Audio.Playlists._ID)));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				R.layout.playlist_dialog_item, null);
	}
}
