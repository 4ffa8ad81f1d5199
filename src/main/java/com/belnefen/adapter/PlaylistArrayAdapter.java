/*
 * An array adapter that fills song list rows from a list of Track objects. Each row shows the
 * track name and a "performer - release" line, and the row turns red when its id matches the
 * PlaybackService's current track. Rows are recycled: a ViewHolder is stored on the view under a
 * keyed tag, and the plain tag carries the Track bound to the row.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnefen.api.model.Track;
import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.service.PlaybackService;

import java.util.ArrayList;

/**
 * 플레이 리스트 어댑터
 */
public final class PlaylistArrayAdapter extends ArrayAdapter<Track> {
	private ArrayList<Track> songs = null;
	private Context context = null;
    private PlaybackService service;

    static private final String tag = "PlayListArrayAdapter";
	
	static public final class ViewHolder {
		public TextView titleText, subText;
		public Track song;
	}
	
	public PlaylistArrayAdapter(Context context, ArrayList<Track> items) {
		super(context, R.layout.songlist_item, items);
		
		this.songs = items;
		this.context = context;

        // The service instance is fetched once here, but its currentTrack is read on every
        // getView, so the highlight follows track changes whenever the list redraws.
        this.service = PlaybackService.getInstance();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.songlist_item, parent, false);
			holder = new ViewHolder();
			// These views are hidden only when a row is inflated, and recycled rows keep them gone
			// because nothing here shows them again.
			convertView.findViewById(R.id.tv_option).setVisibility(View.GONE);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_main_text);
			holder.subText = (TextView) convertView.findViewById(R.id.tv_sub_text);
			convertView.findViewById(R.id.ly_seq).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_time_text).setVisibility(View.GONE);
			// The keyed tag holds the holder, which leaves the plain tag free for the Track set at
			// the end of getView.
			convertView.setTag(tag.hashCode(), holder);
		} else {
			holder = (ViewHolder) convertView.getTag(tag.hashCode());
		}

        // This stays -1 when nothing is current, so no row is highlighted unless a track's id is
        // itself -1.
        long trackId = -1;

        // 현재 재생 중인 곡은 붉은색으로 표시
        if(service.currentTrack != null) trackId = service.currentTrack.getId();

        Track song = songs.get(position);

		holder.song = song;
        holder.titleText.setText(song.getName());
        // For performer "A" and release "B" this gives "A - B". A null part prints as "null"
        // through string concatenation.
        holder.subText.setText(song.getPerformer() + " - " + song.getReleaseName());
        if(trackId == holder.song.getId()){
            holder.titleText.setTextColor(BelnefenApplication.redColor);
            holder.subText.setTextColor(BelnefenApplication.redColor);
            holder.subText.setSelected(true);
        }else{
            holder.titleText.setTextColor(BelnefenApplication.listItemTextColors);
            holder.subText.setTextColor(BelnefenApplication.listItemSubTextColors);
            holder.subText.setSelected(false);
        }

		// Other code can read the bound Track straight from the row view's tag.
		convertView.setTag(song);

		return convertView;
	}
	
}
