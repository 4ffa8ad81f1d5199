/*
 * Keeps an in-memory SQLite database of audio rows that scan fills, and answers reads and playlist
 * writes by mapping each URI to a table or view plus an id condition, which is ANDed with the
 * caller's selection. Albums, artists and the genre and playlist member lists are views over the
 * audio table, so they follow each scan, and each write notifies observers of its URI.
 */
package com.belnefen.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric doesn't have. It is
 * backed by SQLite and answers the MediaStore audio URIs the app uses: media, albums, artists and
 * an artist's albums, genres and their members, playlists and their members. Its rows come from
 * scanning audio files with jaudiotagger. Registered with Robolectric by Device.setUp; not part of
 * the app.
 */
public final class MediaStoreStandIn extends ContentProvider {
    static MediaStoreStandIn instance;

    private static final String AUDIO_COLUMNS = "_data, _display_name, title, title_key, artist, artist_id, artist_key,"
            + " album, album_id, album_key, track, year, composer, duration, date_added, is_music, is_ringtone, mime_type";
    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, ARTIST_ALBUMS = 5, GENRES = 6,
            GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, PLAYLIST_MEMBERS = 10, PLAYLIST_MEMBER_ID = 11;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "external/audio/media", MEDIA);
        matcher.addURI("media", "external/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "external/audio/albums", ALBUMS);
        matcher.addURI("media", "external/audio/artists", ARTISTS);
        matcher.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        matcher.addURI("media", "external/audio/genres", GENRES);
        matcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        matcher.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        matcher.addURI("media", "external/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
                + " album_id INTEGER, album_key TEXT, track INTEGER, year INTEGER, composer TEXT, duration INTEGER,"
                + " date_added INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, mime_type TEXT)");
        db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genre_map (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id,"
                + " COUNT(*) AS numsongs, MAX(year) AS maxyear FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio._id AS audio_id, genre_id, " + AUDIO_COLUMNS
                + " FROM audio JOIN genre_map ON audio._id = genre_map.audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id, playlist_map.audio_id AS audio_id,"
                + " playlist_id, play_order, " + AUDIO_COLUMNS + " FROM playlist_map JOIN audio ON audio._id = playlist_map.audio_id");
        instance = this;
        return true;
    }

    /** Adds or refreshes the row of one audio file from its tags; returns its id, or -1. */
    public long scan(File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            return -1;
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("date_added", file.lastModified() / 1000);
        values.put("mime_type", "audio/" + name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        String genre = null;
        try {
            AudioFile audio = AudioFileIO.read(file);
            values.put("duration", audio.getAudioHeader().getTrackLength() * 1000L);
            Tag tag = audio.getTag();
            if (tag != null) {
                putTag(values, "title", tag, FieldKey.TITLE);
                putTag(values, "artist", tag, FieldKey.ARTIST);
                putTag(values, "album", tag, FieldKey.ALBUM);
                putTag(values, "track", tag, FieldKey.TRACK);
                putTag(values, "year", tag, FieldKey.YEAR);
                putTag(values, "composer", tag, FieldKey.COMPOSER);
                genre = tag.getFirst(FieldKey.GENRE);
            }
        } catch (Exception e) {
            // unreadable tags: the file is listed under its name
        }
        WavFile wav = WavFile.read(file);
        if (wav != null) {
            values.put("duration", wav.durationUs() / 1000);
        }
        String artist = values.getAsString("artist") == null ? "<unknown>" : values.getAsString("artist");
        String album = values.getAsString("album") == null ? "<unknown>" : values.getAsString("album");
        values.put("artist", artist);
        values.put("album", album);
        values.put("artist_id", idFor("artist_ids", artist));
        values.put("album_id", idFor("album_ids", album + "\n" + artist));
        for (String key : new String[] {"title", "artist", "album"}) {
            // The *_key columns are plain lowercase here, whereas the platform stores keys made by
            // MediaStore.Audio.keyFor, which also drops punctuation and leading articles and turns
            // the result into a collation key, so sorting or matching on these columns can differ
            // from a device.
            values.put(key + "_key", values.getAsString(key).toLowerCase());
        }
        db.delete("audio", "_data = ?", new String[] {path});
        long id = db.insert("audio", null, values);
        if (genre != null && genre.length() > 0) {
            ContentValues map = new ContentValues();
            map.put("audio_id", id);
            map.put("genre_id", idFor("genres", genre));
            db.insert("genre_map", null, map);
        }
        notifyChange(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return id;
    }

    private static void putTag(ContentValues values, String column, Tag tag, FieldKey key) {
        String value = tag.getFirst(key);
        if (value != null && value.length() > 0) {
            values.put(column, value);
        }
    }

    private long idFor(String table, String name) {
        Cursor c = db.query(table, new String[] {"_id"}, "name = ?", new String[] {name}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(table, null, values);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** The table or view behind a URI, and the row condition its path adds. */
    private String[] target(Uri uri) {
        String first = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        switch (matcher.match(uri)) {
            case MEDIA:
                return new String[] {"audio", null};
            case MEDIA_ID:
                return new String[] {"audio", "_id = " + ContentUris.parseId(uri)};
            case ALBUMS:
                return new String[] {"albums", null};
            case ARTISTS:
                return new String[] {"artists", null};
            case ARTIST_ALBUMS:
                return new String[] {"albums", "artist_id = " + Long.parseLong(first)};
            case GENRES:
                return new String[] {"genres", null};
            case GENRE_MEMBERS:
                return new String[] {"genre_members", "genre_id = " + Long.parseLong(first)};
            case PLAYLISTS:
                return new String[] {"playlists", null};
            case PLAYLIST_ID:
                return new String[] {"playlists", "_id = " + ContentUris.parseId(uri)};
            case PLAYLIST_MEMBERS:
                return new String[] {"playlist_members", "playlist_id = " + Long.parseLong(first)};
            case PLAYLIST_MEMBER_ID:
                return new String[] {"playlist_members", "playlist_id = " + Long.parseLong(first) + " AND _id = " + ContentUris.parseId(uri)};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String condition, String selection) {
        if (selection == null || selection.length() == 0) {
            return condition;
        }
        return condition == null ? selection : condition + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        Cursor cursor = db.query(target[0], projection, and(target[1], selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (matcher.match(uri)) {
            case PLAYLISTS:
                values.put("date_added", System.currentTimeMillis() / 1000);
                id = db.insert("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues();
                member.put("audio_id", values.getAsLong("audio_id"));
                member.put("play_order", values.getAsInteger("play_order"));
                member.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("playlist_map", null, member);
                break;
            default:
                throw new UnsupportedOperationException("Insert into " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Tables written through a URI; the views read from them. */
    private String writable(String table) {
        return table.equals("playlist_members") ? "playlist_map" : table;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int count = db.update(writable(target[0]), values, and(target[1], selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int count = db.delete(writable(target[0]), and(target[1], selection), selectionArgs);
        if (target[0].equals("playlists") && target[1] != null) {
            db.delete("playlist_map", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform media provider returns a MIME type for the URIs
        // it serves.
        return null;
    }
}
