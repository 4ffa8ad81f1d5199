package com.belnefen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.belnefen.AppTest;
import com.belnefen.playlist.ListSpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

public class PlaybackServiceTest extends AppTest {

    @Test
    public void aQueueSentAsMessageOnePlaysTheFilesSamples() throws Exception {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
        final PlaybackService service = startService();
        ListSpec.Builder b = new ListSpec.Builder();
        b.type = 3;
        b.exeScreen = 4;
        service.handler.sendMessage(service.handler.obtainMessage(1, b.build()));
        settle(() -> written.size() > 4000);
        assertTrue(service.isPlaying());
        assertEquals("Alpha", service.getCurrentSong().title);
    }
}
