package com.belnefen.host;

import android.os.Environment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The device's part that Robolectric lacks, set up over a folder of audio files: mounted storage,
 * the media store stand-in, filled by scanning the folder, and a "audio/raw" decoder that passes
 * PCM through (the extractor stand-in hands out the PCM of WAV files). Used by the tests and the
 * start.
 */
public final class Device {
    private static final String[] AUDIO = {".mp3", ".flac", ".wav", ".ogg", ".m4a"};

    private Device() {
    }

    public static MediaStoreStandIn setUp(File folder) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        scanAll(store, folder);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(12288, 12288,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        return store;
    }

    /**
     * A three-second WAV, tagged; its tone is 220 Hz times the track number. A name ending in .mp3
     * gives one second of silent MPEG-1 Layer III frames instead (listed, not decoded here).
     */
    public static File song(File file, String title, String artist, String album, String genre, int track) throws Exception {
        if (file.getName().endsWith(".mp3")) {
            // 128 kbit/s at 44.1 kHz: 417-byte frames whose all-zero side information is silence.
            byte[] frames = new byte[417 * 38];
            for (int i = 0; i < frames.length; i += 417) {
                frames[i] = (byte) 0xFF;
                frames[i + 1] = (byte) 0xFB;
                frames[i + 2] = (byte) 0x90;
            }
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), frames);
        } else {
            WavFile.writeTone(file, 3000, 8000, 220 * track);
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        tag.setField(FieldKey.TRACK, String.valueOf(track));
        audio.commit();
        return file;
    }

    private static void scanAll(MediaStoreStandIn store, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                scanAll(store, child);
            }
        }
        for (String extension : AUDIO) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(extension)) {
                store.scan(file);
            }
        }
    }
}
