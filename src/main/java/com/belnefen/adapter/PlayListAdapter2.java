/*
 * Binds rows of an audio media cursor into playlist rows showing the title, a formatted duration,
 * a sequence number and a FLAC marker. The row whose track id matches the song the playback
 * service is playing is highlighted. newView inflates each row and stores a ViewHolder under a
 * keyed tag, and bindView reads that holder back with the same key and fills it for each cursor
 * row. After binding, the default unkeyed tag of each row holds that row's audio id.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.StringUtils;

public final class PlayListAdapter2 extends CursorAdapter {
	public boolean selected = false;

	public PlayListAdapter2(Context context) {
		super(context, null, false);
	}

	@Override
	public final void bindView(View v, Context context, Cursor cursor) {
		PlaybackService playbackService;
		// Sentinel that matches no real id, so no row is highlighted when the service isn't
		// running, isn't playing, or any lookup throws; the exception is swallowed.
		long currentAudioId = -9999;

		try {
			if (PlaybackService.isRunning()) {
				playbackService = PlaybackService.getInstance();
				if (playbackService.audioPlayer.isPlaying()) {
					currentAudioId = playbackService.getCurrentSong().trackId;

				}
			}
		} catch (Exception e) {
		}

		ViewHolder viewHolder = (ViewHolder) v.getTag("PlayListCursorAdapter"
				.hashCode());
		String name = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE));
		long duration = cursor.getLong(cursor
				.getColumnIndex(MediaStore.Audio.Media.DURATION));
		// MediaStore durations are in milliseconds. When the column is 0 the file is probed, and
		// the probe's result in microseconds is divided by 1000 to match. A failed probe leaves
		// the duration at 0.
		if (duration == 0) {
			try {
				duration = MediaHelper.getAudioDurationUs(cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.DATA))) / 1000;
			} catch (Exception e) {
			}
		}
		// Converts milliseconds to seconds for formatting, e.g. 245000 becomes 245.
		String durationText = StringUtils.formatDuration(duration / 1000);
		long audioId = cursor.getLong(cursor
				.getColumnIndex(MediaStore.Audio.Media._ID));
		int position = -1;


		// position stays -1 only for the playing track. Other rows get their 1-based cursor
		// position, e.g. cursor row 4 shows 5.
		if (currentAudioId != audioId)
			position = cursor.getPosition() + 1;

		if (name != null)
			viewHolder.mainText.setText(name);

		if (durationText != null)
			viewHolder.subText.setText(durationText);

        String fileDataPath = cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.DATA));
        // The marker shows only for paths ending in the lowercase .flac extension.
        if(fileDataPath.contains(".flac") && fileDataPath.endsWith(".flac")) {
            viewHolder.flacIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.flacIndicator.setVisibility(View.GONE);
        }

		// Every style is set in both branches because recycled views still carry the previous
		// row's colours and selection.
		if (position == -1) {
			// current play
			viewHolder.mainText.setTextColor(BelnefenApplication.redColor);
			viewHolder.mainText.setSelected(true);
			viewHolder.subText.setTextColor(BelnefenApplication.redColor);
			viewHolder.seq.setText(String.valueOf(cursor.getPosition() + 1));
			viewHolder.seq.setTextColor(BelnefenApplication.redColor);
		} else {
			viewHolder.mainText
					.setTextColor(BelnefenApplication.listItemTextColors);
			viewHolder.mainText.setSelected(false);
			viewHolder.subText
					.setTextColor(BelnefenApplication.listItemSubTextColors);
			viewHolder.seq.setText(String.valueOf(position));
			viewHolder.seq
					.setTextColor(BelnefenApplication.listItemTextColors);
		}

		v.setTag(audioId);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.playlist_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mainText = (TextView) v.findViewById(R.id.tv_main_text);
        viewHolder.flacIndicator = (ImageView) v.findViewById(R.id.list_flac_indecator);
		viewHolder.subText = (TextView) v
				.findViewById(R.id.tv_sub_text);
		viewHolder.seq = (TextView) v.findViewById(R.id.tv_seq);

		v.setTag("PlayListCursorAdapter".hashCode(), viewHolder);
		return v;
	}

	public static final class ViewHolder {
		public TextView mainText;
		public TextView subText;
		public TextView seq;
        public ImageView flacIndicator;
	}
}
