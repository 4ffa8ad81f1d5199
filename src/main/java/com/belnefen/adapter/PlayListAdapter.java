/*
 * Lists the tracks of a playlist held in an `ArrayList<Track>`. Each row shows the title, "artist
 * - album", a formatted duration and album art, and the playing track is highlighted when the
 * service reports it is playing. The row view holds its holder under a keyed tag and the track id
 * as its plain tag. A drag drop does not reorder the list here; `drop` only forwards `from` and
 * `to` to `moveListener`, which must handle the move.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.playlist.Track;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AlbumArtLoader;
import com.mobeta.android.dslv.DragSortListView;
import com.belnefen.utils.StringUtils;

import java.util.ArrayList;

public final class PlayListAdapter extends ArrayAdapter<Track> implements DragSortListView.DropListener {
  private Context context = null;
  /**
   * Its hash code is the key for the holder tag, kept apart from the plain tag that holds the
   * track id.
   */
  private final String tag = "PlayListArrayAdapter";

  public interface OnItemMovedListener {
    public void onItemMoved(final int from, final int to);
  }

  private ArrayList<Track> items = null;
  /**
   * Refers to the same list as `items`; only the album art lookup reads through it.
   */
  private ArrayList<Track> displayItems;

  public OnItemMovedListener moveListener;

  private AlbumArtLoader imageLoader;

  public PlayListAdapter(final Context context, final ArrayList<Track> items) {
    super(context, R.layout.songlist_item, items);

    this.items = items;
    this.context = context;
    displayItems = items;

    Drawable defArt = this.context.getResources().getDrawable(R.drawable.albumart_viewpager);
    imageLoader = new AlbumArtLoader(this.context, ((BitmapDrawable) defArt).getBitmap());
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    // Set to -9999 when the service is not running and to -1 when it runs but is not playing, so
    // highlighting needs playback in progress.
    long playingId = -9999;
    View rv = convertView;
    PlayListViewHolder holder;
    if (rv == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rv = inflater.inflate(R.layout.songlist_item, parent, false);
      holder = new PlayListViewHolder();
      holder.titleView = ((TextView) rv.findViewById(R.id.tv_main_text));
      holder.subTextView = ((TextView) rv.findViewById(R.id.tv_sub_text));
      holder.timeView = ((TextView) rv.findViewById(R.id.tv_time_text));
      holder.albumArtView = ((ImageView) rv.findViewById(R.id.iv_album_art));
      rv.setTag(tag.hashCode(), holder);
    } else {
      holder = (PlayListViewHolder) rv.getTag(tag.hashCode());
    }

    // Any exception while asking the service leaves `playingId` at -9999, so no row is
    // highlighted.
    try {
      if (PlaybackService.isRunning()) {
        PlaybackService service = PlaybackService.getInstance();
        playingId = service.audioPlayer.isPlaying() ? service.getCurrentSong().trackId : -1;
      } else {
        playingId = -9999;
      }
    } catch (Exception e) {
    }

    Track track = items.get(position);
    holder.id = track.trackId;
    holder.titleView.setText(track.title);
    holder.subTextView.setText(track.artist + " - " + track.album);
    // duration (ms) is divided by 1000 before formatting, e.g. 185000 becomes 185.
    holder.timeView.setText(StringUtils.formatDuration(track.duration / 1000));

    if (playingId == track.trackId) {
      holder.titleView.setTextColor(BelnefenApplication.redColor);
      holder.titleView.setSelected(true);
      holder.subTextView.setTextColor(BelnefenApplication.redColor);
      holder.subTextView.setSelected(true);
    } else {
      holder.titleView.setTextColor(BelnefenApplication.listItemTextColors);
      holder.titleView.setSelected(false);
      holder.subTextView.setTextColor(BelnefenApplication.listItemSubTextColors);
      holder.subTextView.setSelected(false);
    }

    // Album Art
    if (displayItems.get(position).albumId >= 0) {
      AlbumArtLoader.LoadRequest req = new AlbumArtLoader.LoadRequest();
      req.uri = null;
      req.albumId = displayItems.get(position).albumId;

      imageLoader.loadMode = 11;
      imageLoader.loadBitmap(req, holder.albumArtView);
    }

    // Stored as the plain tag, separate from the keyed holder tag, so code holding only the view
    // can read the track id.
    rv.setTag(Long.valueOf(track.trackId));
    return rv;
  }

  @Override
  public final void drop(final int from, final int to) {
    // `moveListener` must be set before any drag ends on a new position; a drop onto the same spot
    // is ignored.
    if (from == to) {
      return;
    } else {
      moveListener.onItemMoved(from, to);
    }
  }

  /**
   * `id` records the track id of the row this holder last showed.
   */
  public final static class PlayListViewHolder {
    public long id;
    public TextView titleView;
    public TextView subTextView;
    public TextView timeView;
    public ImageView albumArtView;
  }

}
