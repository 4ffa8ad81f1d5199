/*
 * Holds PCM audio with its sample rate, channel count and bit depth, built by parse from bytes
 * read from a file or a stream, or saved to disk behind a 44-byte header by write; writeTone fills
 * 16-bit stereo frames with a sine scaled to 8000 before calling write. read(File) gives null on
 * any read or parse failure, while read(InputStream) passes IOException on.
 */
package com.belnefen.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * A PCM WAV file of the device stand-in: parsed from a file or a stream, or written with a tone for
 * tests and the start. Part of the host, not of the app.
 */
public final class WavFile {
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    public final byte[] pcm;

    WavFile(int sampleRate, int channels, int bitsPerSample, byte[] pcm) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.pcm = pcm;
    }

    public int frameSize() {
        return channels * bitsPerSample / 8;
    }

    public long durationUs() {
        return pcm.length / frameSize() * 1000000L / sampleRate;
    }

    /** Null when the file is missing or not PCM WAV. */
    public static WavFile read(File file) {
        try {
            return parse(Files.readAllBytes(file.toPath()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static WavFile read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return parse(out.toByteArray());
    }

    /** Walks the RIFF chunks for "fmt " and "data"; null for anything else. */
    static WavFile parse(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            return null;
        }
        int channels = 0, rate = 0, bits = 0, format = 0;
        for (int pos = 12; pos + 8 <= bytes.length; ) {
            int id = b.getInt(pos), size = b.getInt(pos + 4);
            if (id == 0x20746d66) { // "fmt "
                format = b.getShort(pos + 8) & 0xffff;
                channels = b.getShort(pos + 10);
                rate = b.getInt(pos + 12);
                bits = b.getShort(pos + 22);
            } else if (id == 0x61746164 && (format == 1 || format == 0xfffe)) { // "data"
                int length = Math.min(size, bytes.length - pos - 8);
                byte[] pcm = new byte[length];
                System.arraycopy(bytes, pos + 8, pcm, 0, length);
                return new WavFile(rate, channels, bits, pcm);
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    /** Writes a 16-bit stereo sine tone (a frequency of 0 gives silence). */
    public static File writeTone(File file, int millis, int rate, double frequency) throws IOException {
        int frames = rate * millis / 1000;
        ByteBuffer data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate));
            data.putShort(s).putShort(s);
        }
        return write(file, rate, 2, 16, data.array());
    }

    public static File write(File file, int rate, int channels, int bits, byte[] pcm) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157);
        h.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        h.putInt(0x61746164).putInt(pcm.length);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(h.array());
            out.write(pcm);
        } finally {
            out.close();
        }
        return file;
    }
}
