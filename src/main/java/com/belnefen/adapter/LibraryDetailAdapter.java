/*
 * Fills library detail rows from one of two sources chosen by `mode`: a `Cursor` for modes 2 and
 * 8, or the `ids` list with its matching `rowData` arrays for modes 5, 6 and 13. A caller sets
 * `ids` and `rowData` (for the list modes) and then calls `updateCursor`, which stores the cursor
 * and mode and triggers a redraw. `getView` turns each row into a title, two sub lines and an
 * album id, and queries MediaStore for artist album counts or album song counts where a mode needs
 * them. It starts album art loading through one shared `AlbumArtLoader` and tags each row view
 * with its id, title and subtext. Clicks on a row's more button go to `listener`.
 */
package com.belnefen.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.info.QueryParams;
import com.belnefen.utils.AlbumArtLoader;
import com.belnefen.utils.MediaHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class LibraryDetailAdapter extends BaseAdapter implements View.OnClickListener {
  private final Context context;
  private final LayoutInflater inflater;

  /**
   * Read only in modes 2 and 8; `getCount` and `getView` use it without a null check in those
   * modes.
   */
  public Cursor cursor;
  public MoreButtonListener listener;
  /**
   * Row order for modes 5, 6 and 13; each entry is also the key into `rowData`.
   */
  public ArrayList<Long> ids;
  public int mode;
  /**
   * Per-row strings keyed by an entry of `ids`: index 0 is parsed as the album id, index 1 is the
   * title, and index 2 is the subtext (read in modes 6 and 13 only).
   */
  public HashMap<Long, String[]> rowData;
  public AlbumArtLoader imageLoader;

  public interface MoreButtonListener {
    public void onMoreClick(View v);
  }

  public LibraryDetailAdapter(final Context context) {
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The default art must be a `BitmapDrawable`, or the cast below throws `ClassCastException`.
    Drawable defArt = this.context.getResources().getDrawable(R.drawable.albumart_viewpager);
    imageLoader = new AlbumArtLoader(this.context, ((BitmapDrawable) defArt).getBitmap());
  }

  /**
   * For modes 5, 6 and 13 the caller must fill `ids` and `rowData` before this call, because
   * `notifyDataSetChanged` makes the list call `getCount`, which reads `ids.size()`.
   */
  public final void updateCursor(final Cursor newCursor, final int mode) {
    cursor = newCursor;
    this.mode = mode;
    notifyDataSetChanged();
  }

  @Override
  public final int getCount() {
    // For example, mode 8 with a 12-row cursor gives 12 rows, and mode 6 with 4 ids gives 4 rows;
    // any other mode shows an empty list.
    switch (mode) {
      // modes backed by the cursor
      case 2:
      case 8:
        return cursor.getCount();
      // modes backed by ids and rowData
      case 5:
      case 6:
      case 13:
        return ids.size();
      default:
        return 0;
    }
  }

  @Override
  public final Object getItem(final int position) {
    // Nothing is returned here; a row's id, title and subtext are instead read from the view tag
    // set at the end of `getView`.
    return null;
  }

  @Override
  public final long getItemId(final int position) {
    return position;
  }

  @Override
  public void onClick(View v) {
    // `listener` must be assigned before a more button can be clicked, since it is called without
    // a null check.
    if (v.getId() == R.id.more_button) {
      listener.onMoreClick(v);
    }
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    String title = "";
    String subtext = "";
    String subtext2 = "";
    long albumId = -1;
    View rv = convertView;
    LibraryViewHolder holder = null;
    // A recycled view already holds its holder under the same tag key, so the `findViewById`
    // lookups run once per inflated view; the header is hidden only here because nothing later
    // shows it again.
    if (convertView == null) {
      rv = inflater.inflate(R.layout.library_list_item, null);
      holder = new LibraryViewHolder();
      holder.titleView = (TextView) rv.findViewById(R.id.tv_main_text);
      holder.subTextView = (TextView) rv.findViewById(R.id.tv_sub_text);
      holder.subText2View = (TextView) rv.findViewById(R.id.tv_sub_text2);
      holder.albumArtView = (ImageView) rv.findViewById(R.id.iv_album_art);
      holder.moreButton = (ImageView) rv.findViewById(R.id.more_button);
      holder.moreButton.setOnClickListener(this);
      rv.setTag("LibraryDetailBaseAdapter".hashCode(), holder);
      TextView headerView = (TextView) rv.findViewById(R.id.header_view);
      headerView.setVisibility(View.GONE);
    } else {
      holder = (LibraryViewHolder) rv.getTag("LibraryDetailBaseAdapter".hashCode());
    }

    // Stays -9999 for a mode that no case handles, and that value then goes into the row tag.
    long itemId = -9999;
    switch (mode) {
      case 2:
      case 8: {
        // The cursor is positioned before every read. Its `_ID` is an album id, so it doubles as
        // the art id, and for example a `NUMBER_OF_SONGS` of 12 becomes "12", a space, then the
        // songs string.
        cursor.moveToPosition(position);
        itemId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        title = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
        subtext = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
        subtext2 = cursor.getString(cursor.getColumnIndex(AlbumColumns.NUMBER_OF_SONGS))
            + " " + this.context.getResources().getString(R.string.songs);
        albumId = itemId;
        break;
      }
      case 5: {
        // Here the `ids` entry is used as an artist id for the artist-albums URI, while `items[0]`
        // supplies the album id for the art.
        String[] items = rowData.get(ids.get(position));
        albumId = Long.valueOf(items[0]);
        title = items[1];
        Cursor albumCursor = this.context.getContentResolver().query(
            MediaStore.Audio.Artists.Albums.getContentUri("external", ids.get(position).longValue()),
            new String[] {BaseColumns._ID}, null, null, null);
        // A null cursor, or one with no first row, leaves the count at 0, so the row reads "0"
        // plus the albums string.
        int albumCount = 0;
        if (albumCursor != null) {
          if (albumCursor.moveToFirst()) {
            albumCount = albumCursor.getCount();
          }
          albumCursor.close();
        }
        subtext = albumCount + " " + this.context.getResources().getString(R.string.albums);
        itemId = ids.get(position).longValue();
        // An empty string, unlike null, keeps the second sub line visible but blank.
        subtext2 = "";
        break;
      }
      case 6: {
        // In mode 6, `items[0]` serves both as the art id and as the row id placed in the tag.
        String[] items = rowData.get(ids.get(position));
        albumId = Long.valueOf(items[0]);
        title = items[1];
        subtext = items[2];
        // A full-table query runs inside getAlbumSongCount each time a mode 6 row binds.
        subtext2 = getAlbumSongCount(this.context, albumId) + " "
            + this.context.getResources().getString(R.string.songs);
        itemId = Long.valueOf(items[0]);
        break;
      }
      case 13: {
        String[] items = rowData.get(ids.get(position));
        albumId = Long.valueOf(items[0]);
        title = items[1];
        subtext = items[2];
        itemId = Long.valueOf(items[0]);
        subtext2 = "";
        break;
      }
    }
    // A negative album id skips art loading, so the image view keeps whatever a recycled row last
    // showed. `loadMode` is set on the shared loader just before each request.
    if (albumId >= 0) {
      AlbumArtLoader.LoadRequest req = new AlbumArtLoader.LoadRequest();
      req.uri = null;
      req.albumId = albumId;

      imageLoader.loadMode = mode;
      imageLoader.loadBitmap(req, holder.albumArtView);
    }

    holder.titleView.setText(title);
    // `Cursor.getString` returns null for a null column, which hides the line; an empty string
    // still shows it.
    if (subtext == null) {
      holder.subTextView.setVisibility(View.GONE);
    } else {
      holder.subTextView.setVisibility(View.VISIBLE);
      holder.subTextView.setText(subtext);
    }
    if (subtext2 == null) {
      holder.subText2View.setVisibility(View.GONE);
    } else {
      holder.subText2View.setVisibility(View.VISIBLE);
      holder.subText2View.setText(subtext2);
    }

    // Lets code holding only the row view recover its id, title and subtext, for example `{"42",
    // title, subtext}` for item id 42.
    String[] data = new String[] {
        String.valueOf(itemId), title, subtext
    };
    rv.setTag("LibraryDetailFragment".hashCode(), data);

    return rv;
  }

  /**
   * Scans every row the built query returns and keeps `NUMBER_OF_SONGS` from the row whose `_ID`
   * equals `albumId`. If several rows match, the last one wins; with no match or a null cursor the
   * result is 0.
   */
  private static int getAlbumSongCount(final Context context, final long albumId) {
    int count = 0;

    QueryParams query = MediaHelper.buildMusicQuery(2, "invalid-x", -9999L, "invalid-x");

    ContentResolver cr = context.getContentResolver();

    Cursor cursor = cr.query(query.uri, query.projection, query.selection.toString(),
        query.selectionArgs, query.sortOrder);

    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (albumId == cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))) {
          // We found our match!
          count = cursor.getInt(cursor.getColumnIndex(AlbumColumns.NUMBER_OF_SONGS));
        }
      }
      cursor.close();
    }
    return count;
  }

  /**
   * Caches the row's child views so a recycled row skips `findViewById`.
   */
  final static class LibraryViewHolder {
    public TextView titleView;
    public TextView subTextView;
    public TextView subText2View;
    public ImageView albumArtView;
    public ImageView moreButton;
  }

}
