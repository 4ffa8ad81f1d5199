/*
 * Checks which PCM bit depth the decoder picks for 24-bit and 16-bit WAV files, 24-bit and 16-bit
 * FLAC files, and a stream address. detectPcmFormat takes no argument, so each result depends on
 * the two readers built for the path just before the call.
 */
package com.belnefen.utils;

import static org.junit.Assert.assertEquals;

import com.belnefen.AppTest;
import com.belnefen.host.WavFile;
import com.belnefen.library.AudioDecoder;
import com.belnefen.library.AudioDecoder.PcmFormat;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class AudioFormatTest extends AppTest {

    /** The bit depth the decoder takes from a source, read as prepareSource reads it. */
    private static int format(String path) {
        // Both readers are built for every path, whether WAV, FLAC or address, and then discarded;
        // only their construction matters.
        new WavAudioFileReader(path);
        new FlacInfo(path);
        return AudioDecoder.detectPcmFormat();
    }

    /** A FLAC file of one second at 44.1 kHz stereo: its marker and STREAMINFO block, no frames. */
    private File flac(String name, int bits) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + 34);
        // Header byte 0x80 sets the last-block flag with block type 0 (STREAMINFO), followed by
        // the 24-bit body length 34.
        b.put("fLaC".getBytes()).put((byte) 0x80).put((byte) 0).put((byte) 0).put((byte) 34);
        b.putShort((short) 4096).putShort((short) 4096).put(new byte[6]);
        // 20-bit rate 44100, 3-bit channels minus one (1 gives two channels), 5-bit depth minus
        // one (23 for 24 bits), then 36-bit sample count 44100, which is one second. A 16-byte MD5
        // field, left zero, follows.
        b.putLong((44100L << 44) | (1L << 41) | ((long) (bits - 1) << 36) | 44100L).put(new byte[16]);
        File file = new File(music, name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void wavAndFlacDepthsAreToldApartAndOtherSourcesCountAs16Bit() throws Exception {
        // 48000 frames of two channels at three bytes each: one second of 24-bit audio at 48 kHz.
        File wav24 = WavFile.write(new File(music, "deep.wav"), 48000, 2, 24, new byte[48000 * 6]);
        assertEquals(PcmFormat.PCM_24, format(wav24.getPath()));
        assertEquals(PcmFormat.PCM_16, format(new File(music, "a/Alpha.wav").getPath()));
        assertEquals(PcmFormat.PCM_24, format(flac("deep.flac", 24).getPath()));
        assertEquals(PcmFormat.PCM_16, format(flac("plain.flac", 16).getPath()));
        assertEquals(PcmFormat.PCM_16, format("http://127.0.0.1:9/stream.wav"));
    }
}
