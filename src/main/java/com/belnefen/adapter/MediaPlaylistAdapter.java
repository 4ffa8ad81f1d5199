/*
 * Binds a track cursor to rows with a check toggle, now-playing highlight, album art and a FLAC
 * badge. `resetCursor` is the entry point: it picks the id column by mode, rebuilds the check map
 * with every id unchecked, clears any reordering and swaps in the cursor. Drag-and-drop never
 * moves cursor rows. `drop` instead edits `positionMap`, which maps a shown position to a cursor
 * position, and `getItem`, `getItemId`, `getView` and `getDropDownView` translate through it
 * before asking `CursorAdapter`. Check state lives only in `checkedStates`, keyed by track id, and
 * is changed by `selectAll` and by tapping a check icon.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AlbumArtLoader;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaPlaylistAdapter extends CursorAdapter implements View.OnClickListener,
    DragSortListView.DropListener {
  Context context;

  public Cursor cursor;
  /**
   * Holds one entry per distinct track id, in cursor order; rows sharing an id share one check
   * state.
   */
  public LinkedHashMap<Long, Boolean> checkedStates;
  public boolean allSelected = false;
  /**
   * "_id" for modes 3, 9, 12 and 14, "audio_id" otherwise; `bindView` and `resetCursor` both read
   * ids from it.
   */
  public String idColumn;
  private String albumIdColumn;
  private int mode;
  /**
   * Shown position to cursor position; a missing key means the row is in its own place, so `get(p,
   * p)` returns p.
   */
  public SparseIntArray positionMap = new SparseIntArray();

  private AlbumArtLoader imageLoader;

  public MediaPlaylistAdapter(final Context context) {
    // Starts with no cursor and no auto-requery; data arrives only through `resetCursor`.
    super(context, null, false);

    this.context = context;
    Drawable defArt = this.context.getResources().getDrawable(R.drawable.albumart_viewpager);
    imageLoader = new AlbumArtLoader(this.context, ((BitmapDrawable) defArt).getBitmap());
  }

  public final void resetCursor(final int mode, final Cursor cursor) {
    this.mode = mode;

    switch (this.mode) {
      case 3:
      case 9:
      case 12:
      case 14: {
        idColumn = AudioColumns._ID;
        break;
      }
      default: {
        idColumn = "audio_id";
      }
    }
    albumIdColumn = AudioColumns.ALBUM_ID;
    this.cursor = cursor;

    // A fresh map drops every earlier check. The cursor is returned to its first row after the
    // scan, and a null or empty cursor leaves the map empty.
    checkedStates = new LinkedHashMap<Long, Boolean>();
    if (cursor != null && cursor.moveToFirst()) {
      do {
        checkedStates
            .put(cursor.getLong(cursor.getColumnIndex(idColumn)), false);
      } while (cursor.moveToNext());
      cursor.moveToFirst();
    }

    // Old remaps refer to the previous cursor's rows, so they are discarded before the new cursor
    // is shown.
    positionMap.clear();

    super.swapCursor(cursor);
  }

  /**
   * Only the map changes; the caller must refresh the list for the icons to update.
   */
  public final void selectAll(final boolean isSelected) {
    for (Map.Entry<Long, Boolean> entry : checkedStates.entrySet()) {
      entry.setValue(isSelected);
    }
  }

  @Override
  public final Object getItem(int position) {
    // For example, after `drop(0, 2)` the map is {0:1, 1:2, 2:0}, so position 2 reads cursor row
    // 0.
    position = positionMap.get(position, position);
    return super.getItem(position);
  }

  @Override
  public final long getItemId(int position) {
    position = positionMap.get(position, position);
    return super.getItemId(position);
  }

  @Override
  public final View getView(int position, final View convertView,
      final ViewGroup parent) {
    position = positionMap.get(position, position);
    return super.getView(position, convertView, parent);
  }

  @Override
  public final View getDropDownView(int position, final View convertView,
      final ViewGroup parent) {
    position = positionMap.get(position, position);
    return super.getDropDownView(position, convertView, parent);
  }

  @Override
  public final void bindView(final View view, final Context context,
      final Cursor cursor) {
    // The holder was stored by `newView` under the same key.
    MediaPlaylistViewHolder holder = (MediaPlaylistViewHolder) view.getTag("MediaPlayListCursorAdapter".hashCode());
    holder.titleView.setText(cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE)));
    holder.artistView.setText(cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST)));
    holder.albumView.setText(cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM)));
    long id = cursor.getLong(cursor.getColumnIndex(idColumn));
    long albumId = cursor.getLong(cursor.getColumnIndex(albumIdColumn));

    holder.checkView.setOnClickListener(this);
    holder.checkView.setTag(id);
    // The id must be in `checkedStates`, because a null `Boolean` is unboxed when passed to
    // `setCheckIcon`.
    Boolean isChecked = checkedStates.get(id);
    setCheckIcon(holder.checkView, isChecked);

    // Stays -9999 unless the service runs and its current song has this row's id; any exception,
    // such as a missing current song, also leaves -9999.
    long playingId = -9999;

    try {
      if (PlaybackService.isRunning()) {
        playingId = PlaybackService.getInstance().getCurrentSong().trackId;
        playingId = (playingId == id) ? playingId : -9999;
      }
    } catch (Exception e) {
    }

    if (playingId == -9999) {
      holder.titleView.setTextColor(BelnefenApplication.listItemTextColors);
      holder.titleView.setSelected(false);

      holder.artistView.setTextColor(BelnefenApplication.listItemSubTextColors);
      holder.artistView.setSelected(false);
      holder.albumView.setTextColor(BelnefenApplication.listItemSubTextColors);
    } else {
      holder.titleView.setTextColor(BelnefenApplication.redColor);
      holder.titleView.setSelected(true);

      holder.artistView.setTextColor(BelnefenApplication.redColor);
      holder.artistView.setSelected(true);
      holder.albumView.setTextColor(BelnefenApplication.redColor);
    }

    if (albumId >= 0) {
      AlbumArtLoader.LoadRequest req = new AlbumArtLoader.LoadRequest();
      req.uri = null;
      req.albumId = albumId;

      imageLoader.loadMode = mode;
      imageLoader.loadBitmap(req, holder.albumArtView);
    }

    // The badge shows only when the path ends in ".flac"; for example, "a.flac.mp3" contains it
    // but stays hidden.
    String path = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
    if (path.contains(".flac")) {
      if (path.endsWith(".flac")) {
        holder.flacView.setVisibility(View.VISIBLE);
      } else {
        holder.flacView.setVisibility(View.GONE);
      }
    } else {
      holder.flacView.setVisibility(View.GONE);
    }

    // Lets code holding only the row view read its track id.
    view.setTag("MediaPlayListFragment".hashCode(), id);
  }

  @Override
  public final View newView(final Context context, final Cursor cursor,
      final ViewGroup parent) {
    // Inflated without a parent. The holder is tagged here so that `bindView` can fetch it.
    View view = LayoutInflater.from(context).inflate(R.layout.media_playlist_item, null);
    MediaPlaylistViewHolder holder = new MediaPlaylistViewHolder();
    holder.titleView = (TextView) view.findViewById(R.id.tv_main_text);
    holder.artistView = (TextView) view.findViewById(R.id.tv_sub_text);
    holder.albumView = (TextView) view.findViewById(R.id.tv_sub_text2);
    holder.checkView = (ImageView) view.findViewById(R.id.iv_check);
    holder.albumArtView = (ImageView) view.findViewById(R.id.iv_album_art);
    holder.flacView = (ImageView) view.findViewById(R.id.list_flac_indecator);

    view.setTag("MediaPlayListCursorAdapter".hashCode(), holder);

    return view;
  }

  @Override
  public final void onClick(final View view) {
    // Only check views get this listener in bindView. Their tag must be an id present in
    // checkedStates, or the unboxing throws.
    ImageView chkView = (ImageView) view;
    long id = (Long) chkView.getTag();

    // Flips the stored state and repaints only this icon, with no list refresh.
    boolean isChecked = !checkedStates.get(id);
    checkedStates.put(id, isChecked);
    setCheckIcon(chkView, isChecked);
  }

  private static void setCheckIcon(final ImageView imageView,
      final boolean checked) {
    if (checked) {
      imageView.setImageResource(R.drawable.icon_list_check_on);
    } else {
      imageView.setImageResource(R.drawable.icon_list_check_off);
    }
  }

  @Override
  public final void drop(final int from, final int to) {
    // Shifts every entry between `from` and `to` by one and puts the moved source at `to`. Example
    // on an empty map: `drop(0, 2)` gives buffer 0, sets 0→1 and 1→2, then 2→0; a later `drop(2,
    // 0)` restores 0→0, 1→1 and 2→2, all of which the pass below deletes.
    if (from == to) {
      return;
    }
    int buffer = positionMap.get(from, from);
    if (from > to) { // 위에서 아래 아이템을 위로 이동시키면
      for (int fromTemp = from; fromTemp > to; fromTemp--) {
        positionMap.put(fromTemp, positionMap.get(fromTemp - 1, fromTemp - 1));
      }
    } else { // 아래에서 위 아이템을 아래로 이동시키면
      for (int fromTemp = from; fromTemp < to; fromTemp++) {
        positionMap.put(fromTemp, positionMap.get(fromTemp + 1, fromTemp + 1));
      }
    }
    positionMap.put(to, buffer); // 옮기려했던 아이템을 비어있는 원하는 위치에 넣는다

    // Identity entries are collected first and deleted afterwards, because deleting inside the
    // index loop would shift `keyAt` and `valueAt`.
    ArrayList<Integer> keyList = new ArrayList<Integer>(); // 원래 자리로 돌아가야하는 인덱스
    int listSize = positionMap.size();
    for (int i = 0; i < listSize; i++) { // 원래자리로 돌아가는 인덱스를 리스트에 담는다
      if (positionMap.keyAt(i) == positionMap.valueAt(i)) {
        keyList.add(positionMap.keyAt(i));
      }
    }
    int keyListSize = keyList.size();
    for (int i = 0; i < keyListSize; i++) { // 원래 자리로 돌아가야하는 인덱스를 데이터에서 삭제한다
      positionMap.delete(keyList.get(i));
    }
    // Redraws every row so the new mapping shows.
    notifyDataSetChanged();
  }

  public final static class MediaPlaylistViewHolder {
    public TextView titleView;
    public TextView artistView;
    public TextView albumView;
    public ImageView checkView;
    public ImageView albumArtView;
    public ImageView flacView;
  }
}
