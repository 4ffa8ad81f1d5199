package com.belnefen.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for the device's media extractor. It opens PCM WAV files by path or by http url (a
 * stream's audio served by the stand-in server) and hands out their PCM as "audio/raw" samples at
 * the pace a device plays them, with seeking and sample times. Other formats have no tracks here.
 * Replaces Robolectric's own extractor shadow, which throws when an unselected track is unselected,
 * as AudioDecoder does, and has no seeking.
 */
@Implements(MediaExtractor.class)
public class ShadowPcmExtractor {
    /** How much faster than real time samples are handed out; tests may raise it. */
    public static volatile float speed = 1f;

    private WavFile wav;
    private boolean selected;
    private int position;
    private int lastRead;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            InputStream in = new URL(path).openStream();
            try {
                wav = WavFile.read(in);
            } finally {
                in.close();
            }
        } else {
            if (!new File(path).exists()) {
                throw new IOException("No such file: " + path);
            }
            wav = WavFile.read(new File(path));
        }
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }

    @Implementation
    protected final int getTrackCount() {
        return wav == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav.sampleRate, wav.channels);
        format.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return selected && wav != null && position < wav.pcm.length ? 0 : -1;
    }

    /** Whole frames, as many as fit; -1 at the end. Sleeps for the time they play. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (getSampleTrackIndex() < 0) {
            return -1;
        }
        int length = Math.min(buffer.remaining() - offset, wav.pcm.length - position);
        length -= length % wav.frameSize();
        buffer.position(offset);
        buffer.put(wav.pcm, position, length);
        lastRead = length;
        try {
            Thread.sleep((long) (1000L * length / wav.frameSize() / wav.sampleRate / speed));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return length;
    }

    @Implementation
    protected boolean advance() {
        position += lastRead;
        lastRead = 0;
        return getSampleTrackIndex() == 0;
    }

    @Implementation
    protected long getSampleTime() {
        return wav == null || position >= wav.pcm.length ? -1 : position / wav.frameSize() * 1000000L / wav.sampleRate;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (wav == null) {
            return;
        }
        long frame = timeUs * wav.sampleRate / 1000000L;
        position = (int) Math.min(frame * wav.frameSize(), wav.pcm.length);
        lastRead = 0;
    }

    @Implementation
    protected void release() {
    }
}
