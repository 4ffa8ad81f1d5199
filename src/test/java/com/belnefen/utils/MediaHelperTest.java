/*
 * Runs each query that MediaHelper.buildMusicQuery builds against the Robolectric content resolver
 * and compares one column of the returned rows. The first argument picks the list (here 1 gives
 * artists, 2 albums, 3 songs and 4 genres by name). The key column, numeric key and string key
 * narrow that list, and "invalid-x" and -9999 fill the slots a given type leaves unused. Ids are
 * looked up by name before they are used as keys.
 */
package com.belnefen.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.belnefen.AppTest;
import com.belnefen.info.QueryParams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class MediaHelperTest extends AppTest {

    /**
     * Passes the query's uri, projection, selection, arguments and sort order through unchanged,
     * and collects the named column from every row in cursor order. getColumnIndexOrThrow fails
     * the test if the projection lacks that column.
     */
    private List<String> column(int type, String keyColumn, long lKey, String sKey, String name) {
        QueryParams q = MediaHelper.buildMusicQuery(type, keyColumn, lKey, sKey);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = resolver.query(q.uri, q.projection, q.selection.toString(), q.selectionArgs, q.sortOrder);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    /**
     * Runs the unfiltered list twice, once for the named column and once for _id, and takes the id
     * on the row where the value sits. This relies on both runs returning rows in the same order.
     * A value that is not listed gives index -1, and get then throws.
     */
    private long id(int type, String name, String value) {
        List<String> names = column(type, "invalid-x", -9999, "invalid-x", name);
        return Long.parseLong(column(type, "invalid-x", -9999, "invalid-x", "_id").get(names.indexOf(value)));
    }

    @Test
    public void songsAlbumsAndArtistsOfTheScannedFolder() {
        assertEquals(List.of("Alpha", "Beta", "Gamma"), column(3, "invalid-x", -9999, "invalid-x", "title"));
        assertEquals(List.of("First", "Second"), column(2, "invalid-x", -9999, "invalid-x", "album"));
        assertEquals(List.of("Ann", "Bob"), column(1, "invalid-x", -9999, "invalid-x", "artist"));
        // Each artist has one album: Ann has First and Bob has Second.
        assertEquals(List.of("1", "1"), column(1, "invalid-x", -9999, "invalid-x", "number_of_albums"));
    }

    @Test
    public void eachKindOfListNarrowsTheSongs() {
        long ann = id(1, "artist", "Ann");
        long first = id(2, "album", "First");
        long rock = id(4, "name", "Rock");
        assertEquals(List.of("Alpha", "Beta"), column(3, "artist_id", ann, "invalid-x", "title"));
        assertEquals(List.of("Alpha", "Beta"), column(9, "album_id", first, "invalid-x", "title"));
        // Type 8 narrows by the numeric key alone, the artist id, and lists that artist's albums.
        assertEquals(List.of("First"), column(8, "invalid-x", ann, "invalid-x", "album"));
        // One row per song of the Rock genre, so Ann appears once for Alpha and once for Beta.
        assertEquals(List.of("Ann", "Ann"), column(5, "invalid-x", rock, "invalid-x", "artist"));
        // Type 6 takes the genre id as the numeric key and the artist id as the string key.
        assertEquals(List.of("First", "First"), column(6, "artist_id", rock, String.valueOf(ann), "album"));
        assertEquals(List.of("Alpha", "Beta"), column(7, "artist_id", rock, String.valueOf(ann), "title"));
        // Type 12 takes a selection clause as its string key.
        assertEquals(List.of("Gamma"), column(12, "invalid-x", -9999, "_id IN (" + id(3, "title", "Gamma") + ")", "title"));
        // Type 14 takes a folder path and keeps only the songs under it.
        assertEquals(List.of("Alpha", "Beta"), column(14, "invalid-x", -9999, music.getPath() + "/a", "title"));
    }

    @Test
    public void savedMusicFoldersLimitTheSongs() throws Exception {
        // Saving folder b as the only music folder leaves Gamma as the only song in the unfiltered
        // list.
        PreferencesHelper.saveFolderPaths(RuntimeEnvironment.getApplication(),
                new ArrayList<>(List.of(new java.io.File(music, "b").getCanonicalPath())));
        assertEquals(List.of("Gamma"), column(3, "invalid-x", -9999, "invalid-x", "title"));
    }
}
