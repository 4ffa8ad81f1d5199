/*
 * Turns a numeric list type and its keys into a MediaStore query and keeps four lazily built
 * bitmap caches for artwork. It also applies bitmap effects, reads tags and durations from files,
 * lists music folders and creates the demo-song list. Every song query starts from the MUSIC
 * selection, appends its own " AND ..." clauses, and finally appends a folder filter from the
 * preferences, so the selection arguments are added in placeholder order. The caches are static,
 * built on the first call to their synchronized getter and emptied together by clearCaches.
 * listMusicFolders produces the File list that buildFolderTree turns into nodes.
 */
package com.belnefen.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LruCache;

import com.belnefen.dct.BelnefenApplication;
import com.belnefen.dct.R;
import com.belnefen.info.QueryParams;
import com.belnefen.info.TagData;
import com.belnefen.info.TreeNode;
import com.belnefen.playlist.ListSpec;
import com.belnefen.playlist.Track;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Static media helpers: the MediaStore query behind every list and queue, album-art caches that
 * load on a miss, bitmap effects, and file and tag access.
 */
public final class MediaHelper {

    /**
     * Rows count as songs only when is_music is set and _data has a nonzero length, so rows with a
     * null or empty path are dropped.
     */
    private static final String MUSIC = "is_music AND length(_data)";
    /**
     * The two arrays line up position by position: column 0 is the song id in both (audio_id in
     * member tables), and only the last column differs.
     */
    private static final String[] SONG_COLUMNS = {"_id", "title", "artist", "album", "_data", "album_id",
            "duration", "date_added", "track", "artist_id", "year", "composer"};
    private static final String[] MEMBER_COLUMNS = {"audio_id", "title", "artist", "album", "_data", "album_id",
            "duration", "date_added", "track", "artist_id", "year", "_id"};
    private static final String[] ALBUM_COLUMNS = {"_id", "artist", "album", "numsongs"};

    private MediaHelper() {
    }

    /**
     * With keys null, a type-14 query gets no extra arguments beyond its own path or folder ones.
     */
    public static QueryParams buildMusicQuery(int type, String keyColumn, long lKey, String sKey) {
        return buildMusicQuery(type, keyColumn, lKey, sKey, null);
    }

    /**
     * Builds the query for a list type; "invalid-x" and -9999 mark unset keys. Song lists are
     * limited to the music folders saved in the preferences, if any.
     */
    public static QueryParams buildMusicQuery(int type, String keyColumn, long lKey, String sKey, String[] keys) {
        QueryParams q = new QueryParams();
        Context context = BelnefenApplication.getAppContext();
        List<String> args = new ArrayList<String>();
        // "invalid-x" in keyColumn means no key filter in the default branch; hasSKey plays the
        // same role for sKey in cases 13 and 14.
        boolean hasKey = keyColumn != null && !keyColumn.equals("invalid-x");
        boolean hasSKey = sKey != null && !sKey.equals("invalid-x");
        q.uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        q.projection = SONG_COLUMNS;
        q.selection = new StringBuffer(MUSIC);
        // These defaults describe a plain song list; each case either replaces them and returns,
        // or narrows them and falls to the folder filter.
        q.sortOrder = PreferencesHelper.getSortOrder(context) == 1 ? "date_added DESC" : "title_key";
        // The cases that return early (1, 2, 8, 4, 10, 11) skip the folder filter and never set
        // selectionArgs.
        switch (type) {
            case 1:
                q.uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                q.projection = new String[] {"_id", "artist", "number_of_albums"};
                q.selection = new StringBuffer();
                q.sortOrder = "artist_key";
                return q;
            case 2:
            case 8:
                // Type 8 lists only the albums of the artist whose id is lKey.
                q.uri = type == 2 ? MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Artists.Albums.getContentUri("external", lKey);
                q.projection = ALBUM_COLUMNS;
                q.selection = new StringBuffer();
                q.sortOrder = "album_key";
                return q;
            case 4:
                q.uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                q.projection = new String[] {"_id", "name"};
                q.selection = new StringBuffer();
                q.sortOrder = "name";
                return q;
            case 10:
                q.uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                q.projection = new String[] {"_id", "name"};
                q.selection = new StringBuffer();
                q.sortOrder = PreferencesHelper.getPlaylistSortOrder(context) == 1 ? "date_added DESC" : "name";
                return q;
            case 11:
                // Type 11 keeps the MUSIC selection but returns before the folder filter, so a
                // playlist shows its songs wherever they are stored.
                q.uri = MediaStore.Audio.Playlists.Members.getContentUri("external", lKey);
                q.projection = MEMBER_COLUMNS;
                q.sortOrder = "play_order";
                return q;
            case 5:
            case 6:
            case 7:
                // A genre's members; 6 and 7 narrow them to one artist, 5 and 6 list by artist
                // and album.
                q.uri = MediaStore.Audio.Genres.Members.getContentUri("external", lKey);
                q.projection = MEMBER_COLUMNS;
                // The artist id for types 6 and 7 comes from sKey as text, not from lKey, which
                // holds the genre id.
                if (type != 5) {
                    q.selection.append(" AND artist_id = ?");
                    args.add(sKey);
                }
                // Type 5 sorts by artist and type 6 by album; type 7 keeps the song order chosen
                // in the preferences.
                q.sortOrder = type == 5 ? "artist_key" : type == 6 ? "album_key" : q.sortOrder;
                break;
            case 13:
                // Without a composer name, the query returns one row per song that has a composer,
                // sorted by composer. With a name, it returns that composer's songs, sorted by
                // album.
                if (!hasSKey) {
                    q.projection = new String[] {"_id", "composer", "album_id"};
                    q.selection.append(" AND composer IS NOT NULL");
                    q.sortOrder = "composer";
                    break;
                }
                q.selection.append(" AND composer = ?");
                args.add(sKey);
                q.sortOrder = "album_key";
                break;
            case 12:
                // sKey is inserted as SQL text and no argument is added for it. The parentheses
                // keep any OR inside it from escaping the surrounding AND.
                q.selection.append(" AND (").append(sKey).append(")");
                break;
            case 14:
                // For "/sdcard/Music/a" the argument is "/sdcard/Music/a/%", which matches files
                // in that folder and below it but not in "/sdcard/Music/ab". Any other sKey is SQL
                // text whose ? marks are filled from keys.
                if (hasSKey && sKey.startsWith("/")) {
                    // A folder path: every song below it.
                    q.selection.append(" AND _data LIKE ?");
                    args.add(sKey + "/%");
                } else if (hasSKey) {
                    q.selection.append(" AND (").append(sKey).append(")");
                }
                if (keys != null) {
                    args.addAll(Arrays.asList(keys));
                }
                break;
            // Type 9 orders by track number and then by title, and then takes the default key
            // filter.
            case 9:
                q.sortOrder = "track, title_key";
                // fall through
            default:
                // A composer key compares the text sKey. Any other key column compares lKey as a
                // string, for example keyColumn "album_id" and lKey 42 give " AND album_id = ?"
                // with "42".
                if (hasKey && keyColumn.equals("composer")) {
                    q.selection.append(" AND composer = ?");
                    args.add(sKey);
                } else if (hasKey) {
                    q.selection.append(" AND ").append(keyColumn).append(" = ?");
                    args.add(String.valueOf(lKey));
                }
                break;
        }
        // Folders ["/x", "/y"] append " AND (_data LIKE ? OR _data LIKE ?)" with "/x/%" and
        // "/y/%". The brackets keep the ORs from loosening the earlier conditions, and these
        // arguments come last, as their placeholders do.
        ArrayList<String> folders = PreferencesHelper.getFolderPaths(context);
        for (int i = 0; i < folders.size(); i++) {
            q.selection.append(i == 0 ? " AND (" : " OR ").append("_data LIKE ?");
            args.add(folders.get(i) + "/%");
        }
        if (folders.size() > 0) {
            q.selection.append(")");
        }
        // When no argument was collected, the result holds null rather than an empty array.
        q.selectionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
        return q;
    }

    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
    /**
     * Each cache stays null until its getter first runs. The getters and clearCaches all lock on
     * the class, so at most one instance of each is built.
     */
    private static LruCache<Long, Bitmap> mediumArtCache;
    private static LruCache<Long, Bitmap> largeArtCache;
    private static LruCache<Integer, Bitmap> resourceArtCache;
    private static LruCache<Uri, Bitmap> uriArtCache;

    /** Album art by album id, about 100 px. */
    public static synchronized LruCache<Long, Bitmap> getMediumArtCache(Context context) {
        if (mediumArtCache == null) {
            // The target is 100 px and the cache holds at most 60 bitmaps, since LruCache counts
            // each entry as 1 unless sizeOf is overridden.
            mediumArtCache = new AlbumArtCache(context.getApplicationContext(), 100, 60);
        }
        return mediumArtCache;
    }

    /** Album art by album id, about 500 px. */
    public static synchronized LruCache<Long, Bitmap> getLargeArtCache(Context context) {
        if (largeArtCache == null) {
            largeArtCache = new AlbumArtCache(context.getApplicationContext(), 500, 8);
        }
        return largeArtCache;
    }

    /** The default album art, square, by its size in pixels. */
    public static synchronized LruCache<Integer, Bitmap> getResourceArtCache(Context context) {
        if (resourceArtCache == null) {
            final Context app = context.getApplicationContext();
            // The cache holds at most four sizes. Each miss decodes the resource again and scales
            // it to size x size.
            resourceArtCache = new LruCache<Integer, Bitmap>(4) {
                @Override
                protected Bitmap create(Integer size) {
                    return Bitmap.createScaledBitmap(getDefaultAlbumArt(app), size, size, true);
                }
            };
        }
        return resourceArtCache;
    }

    /** Images downloaded by url, such as mix covers and avatars; null when they can't be had. */
    public static synchronized LruCache<Uri, Bitmap> getUriArtCache() {
        if (uriArtCache == null) {
            // The cache holds at most 20 images. A miss downloads on the calling thread, and a
            // null result is not stored by LruCache, so a later get tries again.
            uriArtCache = new LruCache<Uri, Bitmap>(20) {
                @Override
                protected Bitmap create(Uri uri) {
                    try {
                        InputStream in = new URL(uri.toString()).openStream();
                        try {
                            return BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        return null;
                    }
                }
            };
        }
        return uriArtCache;
    }

    public static synchronized void clearCaches() {
        // Caches never built are skipped. evictAll keeps each cache object, so later gets refill
        // it through create.
        for (LruCache<?, ?> cache : new LruCache<?, ?>[] {mediumArtCache, largeArtCache, resourceArtCache, uriArtCache}) {
            if (cache != null) {
                cache.evictAll();
            }
        }
    }

    /**
     * An entry-counted cache whose create reads an album's art from the media provider and scales
     * it down toward the cache's size.
     */
    private static final class AlbumArtCache extends LruCache<Long, Bitmap> {
        private final Context context;
        private final int size;

        AlbumArtCache(Context context, int size, int count) {
            super(count);
            this.context = context;
            this.size = size;
        }

        @Override
        protected Bitmap create(Long albumId) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(ALBUM_ART, albumId);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions. The sample size is the shorter side
                // divided by size, at least 1: art of 1200x1000 with size 500 gives 2 and decodes
                // at about 600x500, while 80 px art with size 100 gives 0, raised to 1.
                options.inJustDecodeBounds = true;
                InputStream in = resolver.openInputStream(uri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                options.inJustDecodeBounds = false;
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
                in = resolver.openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_viewpager);
    }

    /**
     * A miss loads the art through the medium cache on the caller's thread; with no art the result
     * is null.
     */
    public static Drawable loadThumbnail(Context context, long albumId) {
        Bitmap art = getMediumArtCache(context).get(albumId);
        return art == null ? null : new BitmapDrawable(context.getResources(), art);
    }

    public static final class RoundedCorners {
        /** A radius of half the width gives a circle. */
        public static Bitmap roundCorners(Bitmap source, int radius) {
            // The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
            // where the mask is opaque, and anti-aliasing softens the edge.
            Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, 0, 0, paint);
            return out;
        }
    }

    /** Scales and crops the middle of the bitmap to width x height. */
    public static Bitmap cropCenter(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    /** A box blur over radius pixels, horizontally then vertically. */
    public static Bitmap blurBitmap(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass (step 1, lineStep w) runs along rows and the second (step w, lineStep 1)
        // runs down columns. A radius of 2 averages a window of 5 pixels in each direction.
        pixels = boxBlur(boxBlur(pixels, w, h, radius, 1, w), w, h, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each pixel with its neighbours `radius` steps away along one direction. */
    private static int[] boxBlur(int[] in, int w, int h, int radius, int step, int lineStep) {
        int[] out = new int[in.length];
        // For rows, h lines of w pixels are indexed row*w + x. For columns, w lines of h pixels
        // are indexed column + y*w.
        int lines = step == 1 ? h : w, length = step == 1 ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only the pixels inside it, so
                // with radius 2 the pixel at i = 0 averages 3 pixels. Each pass costs about
                // w*h*(2*radius+1) reads.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                    int p = in[line * lineStep + k * step];
                    // The unsigned shift keeps an alpha of 128 or more positive.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                // Each channel average is truncated and stays within 0..255, so it fits back into
                // its 8 bits.
                out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return out;
    }

    /** The bitmap at half opacity, for a background behind text. */
    public static Bitmap fadeBitmap(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // An alpha of 128 out of 255 is about 50%; pixels of out that receive nothing stay
        // transparent.
        paint.setAlpha(128);
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /** Removes the MediaStore rows of a file, or of every file below a folder. */
    public static int deleteFromMediaStore(Context context, File file) {
        // The canonical path is compared the way the MediaStore stores it. The second pattern
        // catches every file below a folder, and the result is the number of rows deleted.
        String path = resolveExternalPath(file.getAbsolutePath());
        return context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "_data = ? OR _data LIKE ?", new String[] {path, path + "/%"});
    }

    /** The path as the MediaStore stores it in _data: links resolved. */
    public static String resolveExternalPath(String path) {
        try {
            // getCanonicalPath resolves links and "." or ".." segments; on IOException the path is
            // returned unchanged.
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "flac", "wav", "ogg", "m4a", "aac", "wma");

    /** Folders, and files whose extension is an audio one. */
    public static final FileFilter musicFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            // The match ignores case. A name without a dot is compared whole, because lastIndexOf
            // returns -1 and substring(0) keeps the full name.
            return file.isDirectory()
                    || AUDIO_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        }
    };

    /**
     * KEY_DURATION is in microseconds and is read from the first track only. The extractor is
     * released even when setDataSource or the read throws.
     */
    public static long getAudioDurationUs(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
        } finally {
            extractor.release();
        }
    }

    /**
     * Any exception from either system call gives false. The flag written by update stays set if
     * setting the default ringtone then fails.
     */
    public static boolean setAsRingtone(Context context, Track track) {
        try {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.trackId);
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            context.getContentResolver().update(uri, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The lyrics tag of the file, or the no-lyrics text. */
    public static String readLyrics(Context context, String path) {
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            // jaudiotagger's getFirst gives "" for an absent field, so an empty tag, no tag and an
            // unreadable file all end with the no-lyrics string.
            String lyrics = tag == null ? "" : tag.getFirst(FieldKey.LYRICS);
            if (lyrics.length() > 0) {
                return lyrics;
            }
        } catch (Exception e) {
        }
        return context.getString(R.string.no_lyrics);
    }

    /** The file's tags; a field the file lacks is empty. */
    public static TagData readTrackInfo(String path) {
        TagData data = new TagData();
        Tag tag = null;
        try {
            // A read failure is swallowed and leaves tag null, so every field below becomes "".
            tag = AudioFileIO.read(new File(path)).getTag();
        } catch (Exception e) {
        }
        data.title = tag == null ? "" : tag.getFirst(FieldKey.TITLE);
        data.track = tag == null ? "" : tag.getFirst(FieldKey.TRACK);
        data.year = tag == null ? "" : tag.getFirst(FieldKey.YEAR);
        data.genre = tag == null ? "" : tag.getFirst(FieldKey.GENRE);
        data.artist = tag == null ? "" : tag.getFirst(FieldKey.ARTIST);
        data.album = tag == null ? "" : tag.getFirst(FieldKey.ALBUM);
        return data;
    }

    /**
     * Folders holding music. With all false, only those below the folders saved in the
     * preferences, or every one when none is saved.
     */
    public static ArrayList<File> listMusicFolders(Context context, boolean all) {
        // A TreeSet sorts the parent paths and drops repeats, so a folder with many songs appears
        // once.
        TreeSet<String> folders = new TreeSet<String>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, MUSIC, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                folders.add(new File(cursor.getString(0)).getParent());
            }
            cursor.close();
        }
        ArrayList<String> saved = PreferencesHelper.getFolderPaths(context);
        ArrayList<File> result = new ArrayList<File>();
        for (String folder : folders) {
            boolean kept = all || saved.isEmpty();
            for (String root : saved) {
                // The "/" suffix stops root "/Music" from keeping "/Music2".
                kept |= folder.equals(root) || folder.startsWith(root + "/");
            }
            if (kept) {
                result.add(new File(folder));
            }
        }
        return result;
    }

    /**
     * Adds one node per path segment below root: name is the segment, displayTitle the full path
     * up to it.
     */
    public static TreeNode buildFolderTree(ArrayList<File> folders, TreeNode root) {
        // Empty segments from the leading "/" or doubled slashes are skipped. Existing children
        // with the same name are reused, so /s/M/a and /s/M/b share the nodes s and M and end in
        // the children a and b.
        for (File folder : folders) {
            TreeNode parent = root;
            String path = "";
            for (String segment : folder.getAbsolutePath().split("/")) {
                if (segment.length() == 0) {
                    continue;
                }
                path += "/" + segment;
                TreeNode node = null;
                for (TreeNode child : parent.children) {
                    if (child.name.equals(segment)) {
                        node = child;
                    }
                }
                if (node == null) {
                    node = new TreeNode(segment);
                    node.displayTitle = path;
                    node.parent = parent;
                    // Depth counts from root, so a top-level segment sits at root.depth + 1.
                    node.depth = parent.depth + 1;
                    parent.children.add(node);
                }
                parent = node;
            }
        }
        return root;
    }

    /**
     * The bundled demo song as a one-track list (type 16), copied out of the assets so it can be
     * played by path; null when it can't be.
     */
    public static ListSpec getDemoSong(Context context) {
        File file = new File(context.getFilesDir(), "demo_song.wav");
        try {
            // The asset is copied only once; later calls reuse the file already in the app's files
            // folder.
            if (!file.exists()) {
                InputStream in = context.getAssets().open("demo_song.wav");
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        ListSpec.Builder builder = new ListSpec.Builder();
        builder.type = 16;
        builder.exeScreen = 4;
        // The list is identified by the absolute path of the copied file, carried in sKey.
        builder.sKey = file.getAbsolutePath();
        return builder.build();
    }
}
