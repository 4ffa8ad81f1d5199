/*
 * Reads a WAV file's header at construction with jaudiotagger's WavInfoReader and records a format
 * label and a bit-depth label from its encoding type. As an AudioFileReader, it reads the header
 * again from the saved path and supplies a newly built info-only WavTag.
 */
package com.belnefen.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.wav.WavInfoReader;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.tag.wav.WavTag;
import org.jaudiotagger.tag.Tag;

public final class WavAudioFileReader extends AudioFileReader {

    private WavInfoReader wavInfoReader;
    private File file;
    /**
     * Static, so each new instance overwrites the labels seen through every other instance.
     */
    public static String formatName;
    public static String formatBits;

    public WavAudioFileReader(String path) {
        wavInfoReader = new WavInfoReader(path);
        // Reset before reading, so a failed read leaves both labels empty.
        formatBits = "";
        formatName = "";
        try {
            file = new File(path);
            GenericAudioHeader header = wavInfoReader.read(file.toPath());
            if (header.getEncodingType().contains("WAV"))
                formatName = "wave";
            // Tested in the order 16, 24, 32; an encoding type containing none of them leaves
            // formatBits empty.
            if (header.getEncodingType().contains("16"))
                formatBits = "wave_16";
            else if (header.getEncodingType().contains("24"))
                formatBits = "wave_24";
            else if (header.getEncodingType().contains("32"))
                formatBits = "wave_32";
        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final GenericAudioHeader getEncodingInfo(RandomAccessFile raf) throws IOException, CannotReadException {
        // The RandomAccessFile argument is not read; the header comes from the path kept by the
        // constructor.
        return wavInfoReader.read(file.toPath());
    }

    @Override
    protected final Tag getTag(RandomAccessFile raf) {
        return new WavTag(WavOptions.READ_INFO_ONLY);
    }
}
