/*
 * Scans a hundred files into one folder and adds that folder to a playlist twice. The first add
 * must put every file in and report a change; the second must add nothing, report no change and
 * leave the count unchanged.
 */
package com.belnefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.belnefen.AppTest;
import com.belnefen.host.WavFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class PlaylistUtilsTest extends AppTest {

    @Test
    public void aFolderIsAddedInBatchesOnceAndReportedAsAChange() throws Exception {
        File folder = new File(music, "hundred");
        for (int i = 0; i < 100; i++) {
            // Each file is a 10 ms WAV at 8000 Hz, scanned so that the folder query can find it.
            store.scan(WavFile.writeTone(new File(folder, "t" + i + ".wav"), 10, 8000, 0));
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long id = PlaylistUtils.getOrCreatePlaylist(resolver, "Hundred");
        assertTrue(PlaylistUtils.addFolderTracks(resolver, id, folder.getPath()));
        assertEquals(100, PlaylistUtils.getMemberCount(resolver, MediaStore.Audio.Playlists.Members.getContentUri("external", id)));
        // Every track is already a member, so the call returns false and the count stays at 100
        // rather than doubling.
        assertFalse(PlaylistUtils.addFolderTracks(resolver, id, folder.getPath())); // all there already
        assertEquals(100, PlaylistUtils.getMemberCount(resolver, MediaStore.Audio.Playlists.Members.getContentUri("external", id)));
    }
}
