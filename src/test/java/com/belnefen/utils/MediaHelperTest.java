package com.belnefen.utils;

import static org.junit.Assert.assertArrayEquals;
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

    @Test
    public void songsAlbumsAndArtistsOfTheScannedFolder() {
        assertEquals(List.of("Alpha", "Beta", "Gamma"), column(3, "invalid-x", -9999, "invalid-x", "title"));
        assertEquals(List.of("First", "Second"), column(2, "invalid-x", -9999, "invalid-x", "album"));
        assertEquals(List.of("Ann", "Bob"), column(1, "invalid-x", -9999, "invalid-x", "artist"));
    }
}
