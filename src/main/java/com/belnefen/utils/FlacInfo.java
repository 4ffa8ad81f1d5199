package com.belnefen.utils;

import org.jaudiotagger.audio.flac.FlacInfoReader;

import java.io.File;

/**
 * The FLAC twin of WavAudioFileReader: sets formatBits to "flac_16" or "flac_24" for a FLAC file
 * of that depth, and to "" for anything else, urls included.
 */
public final class FlacInfo {
    /**
     * Static, so each new reader overwrites the value every caller sees. Literals, because
     * AudioDecoder compares them with ==.
     */
    public static String formatBits;

    public FlacInfo(String path) {
        formatBits = "";
        try {
            int bits = new FlacInfoReader().read(new File(path).toPath()).getBitsPerSample();
            formatBits = bits == 16 ? "flac_16" : bits == 24 ? "flac_24" : "";
        } catch (Exception e) {
            // not a readable FLAC file
        }
    }
}
