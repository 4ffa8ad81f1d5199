/*
 * Binds media store rows into one shared row layout, with columns chosen by the mode given to
 * setCursorMode. For each row, bindView reads the title, subtitles and album id for that mode. It
 * colors the row whose id matches the track the playback service is playing, decides whether to
 * show a section header, and passes artwork to AlbumArtLoader. Header decisions are cached per
 * cursor position in headerStates, which setCursorMode sizes to the new cursor's count. Each row
 * is tagged with its id, title and artist, and its more button routes through onClick to
 * menuListener.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AlbumArtLoader;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.StringUtils;

import java.util.Date;

public final class MediaCursorAdapter extends CursorAdapter implements View.OnClickListener {

	private Context context;
	private int mode = 0;
	/**
	 * Indexed by cursor position: 0 means not yet decided, 1 show header, 2 hide header.
	 */
	private int[] headerStates;
	public boolean headersEnabled = false;
	
	public AlbumArtLoader artworkLoader;

	public static interface CursorMenuListener {
		void onMenuClick(View view);
	}

	public CursorMenuListener menuListener;

	public MediaCursorAdapter(Context context) {
		super(context, null, false);
		this.context = context;
		this.headerStates = null;
		// The resource must be a bitmap drawable, or the cast fails; its bitmap is the loader's
		// placeholder.
		Drawable defaultArtwork = this.context.getResources().getDrawable(R.drawable.albumart_viewpager);
		artworkLoader = new AlbumArtLoader(this.context, ((BitmapDrawable) defaultArtwork).getBitmap());
	}

	public void setCursorMode(Cursor cursor, int mode) {
		this.mode = mode;
		// A fresh zeroed array makes every header be decided again for the new cursor; a null
		// cursor leaves no cache.
		this.headerStates = cursor == null ? null : new int[cursor.getCount()];
		swapCursor(cursor); // replaces the adapter's cursor
	}

	@Override
	public void onClick(View v) {
		// Only the more button forwards to the listener; clicks from other views are ignored.
		if (v.getId() == R.id.more_button)
			menuListener.onMenuClick(v);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// -9999 marks "no value": albumID keeps it in modes without artwork, so no load is
		// requested.
		long albumID = -9999;
		int titleIndex = -1;
		String albumName = null;
		String title = null;
		String artistName = null;
		long songID = -9999;
		String songPath = null;
		String dateAdded = null;

		// The holder comes from the tag newView stored under the same key.
		CursorViewHolder holder = (CursorViewHolder) view.getTag("LibraryCursorAdapter".hashCode());

		switch (mode) {
		// The row id doubles as the artwork id, and the subtitle is the NUMBER_OF_ALBUMS value
		// followed by the albums string.
		case 1:
			songID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			titleIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
			albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)) + " "
					+ this.context.getResources().getString(R.string.albums);
			albumID = songID;
			break;

		case 2:
			titleIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
			songID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
			artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
			albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)) + " "
					+ this.context.getResources().getString(R.string.songs);
			albumID = songID;
			break;

		// The subtitle joins artist and album as "artist - album"; either may print as null text.
		case 3:
			titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			songID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) + " - " +
					cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			songPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			// The badge shows only when the path ends with .flac, case-sensitively, so .FLAC files
			// get none.
			if (songPath.contains(".flac") && songPath.endsWith(".flac"))
				holder.flacIcon.setVisibility(View.VISIBLE);
			else
				holder.flacIcon.setVisibility(View.GONE);
			// playingId stays -9999 unless the service runs and is playing; any exception leaves
			// it unchanged, so the row draws as not playing.
			long playingId = -9999;
			try {
				if (PlaybackService.isRunning()) {
					PlaybackService service = PlaybackService.getInstance();
					if (service.audioPlayer.isPlaying()) {
						playingId = service.getCurrentSong().trackId;
					}
				}
			} catch (Exception e) {
			}
			// The matching row turns red and selected; the album line is red in both branches.
			if (playingId != -9999 && playingId == songID) {
				holder.title.setTextColor(BelnefenApplication.redColor);
				holder.title.setSelected(true);
				holder.artist.setTextColor(BelnefenApplication.redColor);
				holder.artist.setSelected(true);
				holder.album.setTextColor(BelnefenApplication.redColor);
			} else {
				holder.title.setTextColor(BelnefenApplication.listItemTextColors);
				holder.title.setSelected(false);
				holder.artist.setTextColor(BelnefenApplication.listItemSubTextColors);
				holder.artist.setSelected(false);
				holder.album.setTextColor(BelnefenApplication.redColor);
			}
			// With sort order 1, headers group by date; DATE_ADDED holds seconds and is scaled by
			// 1000 to milliseconds for Date.
			if (PreferencesHelper.getSortOrder(context) == 1) {
				long dateSeconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
				dateAdded = DateFormat.format("MM/dd/yyyy", new Date(dateSeconds * 1000)).toString();
			}
			break;

		case 7:
			titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			// Takes the song id from AUDIO_ID rather than _ID, so matching against the playing
			// track uses the member's audio id.
			songID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
			songPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			if (songPath.contains(".flac") && songPath.endsWith(".flac"))
				holder.flacIcon.setVisibility(View.VISIBLE);
			else
				holder.flacIcon.setVisibility(View.GONE);
			playingId = -9999;
			try {
				if (PlaybackService.isRunning()) {
					PlaybackService service = PlaybackService.getInstance();
					if (service.audioPlayer.isPlaying()) {
						playingId = service.getCurrentSong().trackId;
					}
				}
			} catch (Exception e) {
			}
			if (playingId != -9999 && playingId == songID) {
				holder.title.setTextColor(BelnefenApplication.redColor);
				holder.artist.setTextColor(BelnefenApplication.redColor);
				holder.album.setTextColor(BelnefenApplication.redColor);
			} else {
				holder.title.setTextColor(BelnefenApplication.listItemTextColors);
				holder.artist.setTextColor(BelnefenApplication.listItemSubTextColors);
				holder.album.setTextColor(BelnefenApplication.redColor);
			}
			// Headers are always hidden in mode 7, which is not among the header modes below.
			holder.header.setVisibility(View.GONE);
			break;

		case 10:
			titleIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
			songID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			// Artwork is hidden here; albumID keeps -9999, so it is not shown again below.
			holder.albumArt.setVisibility(View.GONE);
		}

		title = cursor.getString(titleIndex);
		// A null or empty title shows the media_unknown string, which later also goes into the row
		// tag.
		if (title == null || title.length() <= 0 || title.equals("")) {
			title = context.getString(R.string.media_unknown);
		}
		// Only these modes use section headers.
		if (mode == 2
				|| mode == 3
				|| mode == 1
				|| mode == 8) {
			boolean showHeader = false;
			int position = cursor.getPosition();
			// A cached 1 or 2 is used as is; only 0 computes from the previous row.
			switch (headerStates[position]) {
			case 1:
				showHeader = true;
				break;

			case 2:
				showHeader = false;
				break;

			default:
				// The first row always opens a section.
				if (position == 0) {
					showHeader = true;
				} else {
					// In date mode, a header shows when the previous row's formatted day differs.
					// The cursor is moved back to position afterwards, so the adapter finds it
					// where it left it.
					if (dateAdded != null && dateAdded.length() > 0) {
						cursor.moveToPosition(position - 1);
						long previousDate = cursor.getLong((cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
						String previousDateAdded = DateFormat.format("MM/dd/yyyy", new Date(previousDate * 1000)).toString();
						showHeader = !previousDateAdded.equals(dateAdded);
						cursor.moveToPosition(position);
					} else {
						// Otherwise the previous title, with the same unknown fallback, is
						// compared by sort key, and the cursor is again restored to position.
						cursor.moveToPosition(position - 1);
						String lastTitle = cursor.getString(titleIndex);
						lastTitle = (lastTitle == null || lastTitle.equals("")) ? context.getString(R.string.media_unknown) : lastTitle;
						showHeader = !StringUtils.isSameSortKey(lastTitle, title);
						cursor.moveToPosition(position);
					}
				}
				// Caching spares the neighbor read when the row is bound again while scrolling.
				headerStates[position] = (showHeader ? 1 : 2);
			}

			if (showHeader) {
				if (dateAdded != null && dateAdded.length() > 0) {
					holder.header.setText(dateAdded);
					holder.header.setVisibility(View.VISIBLE);
				} else {
					// The header is the title's sort key character.
					char sectionLetter = StringUtils.sortKey(title);
					holder.header.setText(String.valueOf(sectionLetter));
					holder.header.setVisibility(View.VISIBLE);
				}
			} else {
				holder.header.setVisibility(View.GONE);
			}
		}

		// Playlist rows (mode 10) keep -9999, so they never request artwork and their art view
		// stays hidden; rows with art show the view again, as a recycled playlist row hid it.
		if (albumID >= 0) {
			holder.albumArt.setVisibility(View.VISIBLE);
			AlbumArtLoader.LoadRequest request = new AlbumArtLoader.LoadRequest();
			request.uri = null;
			request.albumId = albumID;

			// The loader is shared, so its mode is set right before each request.
			artworkLoader.loadMode = mode;
			artworkLoader.loadBitmap(request, holder.albumArt);
		}
		
			// After the earlier fallback, title is never null here, so this branch always shows
			// it.
			if (title != null) {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(title);
			} else {
				holder.title.setVisibility(View.GONE);
			}
			if (artistName != null) {
				holder.artist.setVisibility(View.VISIBLE);
				holder.artist.setText(artistName);
			} else {
				holder.artist.setVisibility(View.GONE);
			}
			if (albumName != null) {
				holder.album.setVisibility(View.VISIBLE);
				holder.album.setText(albumName);
			} else {
				holder.album.setVisibility(View.GONE);
			}
		
			// Tag layout is id, title, artist; artistName is null in modes 1 and 10.
			view.setTag("LibraryFragment".hashCode(), new String[] {
					String.valueOf(songID),
					title,
					artistName,
			});
			holder.moreButton.setOnClickListener(this);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// All modes inflate the same layout, so every holder has every view and bindView only
		// hides or shows them.
		View view = LayoutInflater.from(context).inflate(R.layout.library_list_item, null);

		CursorViewHolder holder = new CursorViewHolder();
		holder.title = (TextView) view.findViewById(R.id.tv_main_text);
		holder.flacIcon = (ImageView) view.findViewById(R.id.list_flac_indecator);
		holder.artist = (TextView) view.findViewById(R.id.tv_sub_text);
		holder.album = (TextView) view.findViewById(R.id.tv_sub_text2);
		holder.albumArt = (ImageView) view.findViewById(R.id.iv_album_art);
		holder.header = (TextView) view.findViewById(R.id.header_view);
		holder.moreButton = (ImageView) view.findViewById(R.id.more_button);

		view.setTag("LibraryCursorAdapter".hashCode(), holder);

		return view;
	}

	public static final class CursorViewHolder {
		public ImageView albumArt;
		public ImageView flacIcon;
		public TextView title;
		public TextView artist;
		public TextView album;
		public TextView header;
		public ImageView moreButton;
	}

}
