/*
 * Holds one track's media-store row, filled by position from the first nine cursor columns, and
 * fetches its album art from MediaHelper caches keyed by album id. equals and hashCode compare
 * artist, album, path, dateAdded and trackNo, not trackId or title.
 */
package com.belnefen.playlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.belnefen.utils.MediaHelper;

import java.util.Arrays;

public final class Track {
    public String album;
    public long albumId;
    public long artistId;
    public String artist;
    public long dateAdded;
    public long duration;
    public String path;
    public long trackId;
    public String title;
    public int trackNo;

    /**
     * Columns are read by index, so the cursor's projection must list them in exactly this order
     * or the wrong values fill the fields; Playlist overwrites trackNo right after calling this.
     */
    public final void loadFrom(Cursor cursor) {
        this.trackId = cursor.getLong(0);
        this.title = cursor.getString(1);
        this.artist = cursor.getString(2);
        this.album = cursor.getString(3);
        this.path = cursor.getString(4);
        this.albumId = cursor.getLong(5);
        this.duration = cursor.getLong(6);
        this.dateAdded = cursor.getLong(7);
        this.trackNo = cursor.getInt(8);
    }

    public final Bitmap getSmallArt(Context context) {
        // A trackId of -99999 skips the album cache and returns the default art.
        if (this.trackId == -99999) {
            return MediaHelper.getDefaultAlbumArt(context);
        }
        return MediaHelper.getMediumArtCache(context).get(this.albumId);
    }

    public final Bitmap getLargeArt(Context context) {
        // Same -99999 check as getSmallArt, but the lookup uses the large art cache.
        if (this.trackId == -99999) {
            return MediaHelper.getDefaultAlbumArt(context);
        }
        return MediaHelper.getLargeArtCache(context).get(this.albumId);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Track other = (Track) obj;
        // artist, album and path must be non-null on this track, since equals is called on them;
        // null fields on the other track only make the result false.
        return this.artist.equals(other.artist) && this.album.equals(other.album) && this.path.equals(other.path) && this.dateAdded == other.dateAdded && this.trackNo == other.trackNo;
    }

    /** Made from the same fields as equals, so equal tracks hash alike. */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] {this.artist, this.album, this.path, this.dateAdded, this.trackNo});
    }
}
