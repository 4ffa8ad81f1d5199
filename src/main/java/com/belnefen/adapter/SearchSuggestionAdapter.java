/*
 * Shows search results that mix artists, albums and songs in one cursor. Each row's kind is judged
 * from the columns seen after moving to that row. A header with the category name and its count
 * goes above the first row of each run of the same kind. Header decisions are cached per position
 * in `sectionTypes`, which `changeCursor(Cursor, int[])` resizes and clears, so callers must use
 * that overload. Album and song rows start album art loading with the kind as the load mode;
 * artist rows hide the image.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.utils.AlbumArtLoader;

public final class SearchSuggestionAdapter extends CursorAdapter {
  private Context context;
  /**
   * Per position: 0 means not yet decided, 1 means show the header, 2 means hide it.
   */
  private int[] sectionTypes;
  /**
   * Indexed by kind minus 1: artist, album and song counts.
   */
  private int[] sectionCounts;
  private AlbumArtLoader imageLoader;

  public SearchSuggestionAdapter(final Context context) {
    super(context, null, false);
    this.context = context;

    this.sectionTypes = null;
    this.sectionCounts = null;
    Drawable defArt = this.context.getResources().getDrawable(R.drawable.albumart_viewpager);
    imageLoader = new AlbumArtLoader(this.context, ((BitmapDrawable) defArt).getBitmap());
  }

  /** Shows a new cursor with the counts of its artists, albums and songs; the header cache is sized to it. */
  public final void changeCursor(final Cursor cursor, final int[] counts) {
    // A new array starts at all zeros, so every row's header is decided again; a null cursor
    // leaves it null.
    this.sectionTypes = cursor == null ? null : new int[cursor.getCount()];
    this.sectionCounts = counts;
    changeCursor(cursor);
  }

  @Override
  public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.search_list_item, null, false);

    SearchSuggestionViewHolder holder = new SearchSuggestionViewHolder();
    holder.headerView = view.findViewById(R.id.header_view);
    holder.categoryView = ((TextView) view.findViewById(R.id.header_view_category));
    holder.countView = ((TextView) view.findViewById(R.id.header_view_count));
    holder.mainTextView = ((TextView) view.findViewById(R.id.tv_main_text));
    holder.subTextView = ((TextView) view.findViewById(R.id.tv_sub_text));
    holder.albumArtView = ((ImageView) view.findViewById(R.id.iv_album_art));

    view.setTag("MusicSuggestionAdapter".hashCode(), holder);

    return view;
  }

  // 1 = artist, 2 = album, 3 = song, judged by the columns of the row's cursor
  private int getViewType(final int position) {
    // The cursor's position is saved and restored, so callers such as `bindView` keep their row.
    Cursor data = this.mCursor;
    int origPos = data.getPosition();
    data.moveToPosition(position);
    int type;
    // A TITLE column marks a song; otherwise an ALBUM column at index above 0 marks an album, for
    // example [_id, album, artist] gives 2; anything else is an artist.
    if (data.getColumnIndex(AudioColumns.TITLE) >= 0) {
      type = 3;
    } else if (data.getColumnIndex(AudioColumns.ALBUM) > 0) {
      type = 2;
    } else {
      type = 1;
    }
    data.moveToPosition(origPos);
    return type;
  }

  @Override
  public final void bindView(final View view, final Context context, final Cursor cursor) {
    SearchSuggestionViewHolder holder = (SearchSuggestionViewHolder) view.getTag("MusicSuggestionAdapter".hashCode());

    boolean showHeader = true;
    int position = cursor.getPosition();
    int viewType = getViewType(position);
    // Only an undecided row (0) compares with the row before it. For example, kinds [1, 1, 2, 3]
    // give headers at positions 0, 2 and 3.
    switch (this.sectionTypes[position]) {
      case 1: {
        break;
      }
      case 2: {
        showHeader = false;
        break;
      }
      default: {
        if (position == 0) {
          showHeader = true;
        } else {
          if (getViewType(position - 1) != viewType) {
            showHeader = true;
          } else {
            showHeader = false;
          }
          // Returns the cursor to this row before its columns are read below.
          cursor.moveToPosition(position);
        }
        // Caches the decision, so rebinding this position skips the comparison.
        this.sectionTypes[position] = (showHeader ? 1 : 2);
      }
    }
    if (showHeader) {
      int category;
      switch (viewType) {
        case 1:
          category = R.string.artists;
          break;
        case 2:
          category = R.string.albums;
          break;
        case 3:
          category = R.string.songs;
          break;
        default:
          category = R.string.artists;
          break;
      }
      holder.categoryView.setText(this.context.getString(category));
      // For example, an album header shows `sectionCounts[1]`.
      holder.countView.setText(String.valueOf(this.sectionCounts[(viewType - 1)]));
      holder.headerView.setVisibility(View.VISIBLE);
    } else {
      holder.headerView.setVisibility(View.GONE);
    }

    String mainColumn = "";
    String subColumn = "";
    // Artist rows keep -9999, which hides the art view below.
    long albumId = -9999;
    switch (viewType) {
      case 1: {
        mainColumn = AudioColumns.ARTIST;
        break;
      }
      case 2: {
        // For an album row `_ID` is the album id itself, while a song row takes ALBUM_ID.
        albumId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        mainColumn = AlbumColumns.ALBUM;
        subColumn = AudioColumns.ARTIST;
        break;
      }
      case 3: {
        albumId = cursor.getLong(cursor.getColumnIndex(AudioColumns.ALBUM_ID));
        mainColumn = AudioColumns.TITLE;
        subColumn = AlbumColumns.ALBUM;
        break;
      }
    }
    holder.mainTextView.setText(cursor.getString(cursor.getColumnIndex(mainColumn)));
    // Artist rows leave `subColumn` empty, so their second line is hidden.
    if (subColumn.length() > 0) {
      holder.subTextView.setText(cursor.getString(cursor.getColumnIndex(subColumn)));
      holder.subTextView.setVisibility(View.VISIBLE);
    } else {
      holder.subTextView.setVisibility(View.GONE);
    }

    if (albumId >= 0) {
      holder.albumArtView.setVisibility(View.VISIBLE);
      AlbumArtLoader.LoadRequest req = new AlbumArtLoader.LoadRequest();
      req.uri = null;
      req.albumId = albumId;

      // The kind (1, 2 or 3) is passed to the shared loader as its load mode for this request.
      imageLoader.loadMode = viewType;
      imageLoader.loadBitmap(req, holder.albumArtView);
    } else {
      holder.albumArtView.setVisibility(View.GONE);
    }
  }

  static final class SearchSuggestionViewHolder {
    public View headerView;
    public TextView categoryView;
    public TextView countView;
    public TextView mainTextView;
    public TextView subTextView;
    public ImageView albumArtView;
  }
}
