// Stand-in for pocketdigi's FLameUtils (LAME through JNI): encodes a raw 16-bit signed big-endian
// PCM file, as AudioRecorder writes it, to MP3 with the served pure-Java LAME port jump3r.
package com.pocketdigi.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class FLameUtils {

    private final int channels;
    private final int sampleRate;
    private final int bitRate;

    /**
     * @param bitRate MP3 bit rate in kbit/s
     */
    public FLameUtils(int channels, int sampleRate, int bitRate) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    /**
     * @return false when the raw file cannot be read or the MP3 file cannot be written
     */
    public boolean encode(String rawPath, String mp3Path) {
        AudioFormat source = new AudioFormat(sampleRate, 16, channels, true, true);
        LameEncoder encoder = new LameEncoder(source, bitRate,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        try (InputStream in = new BufferedInputStream(new FileInputStream(rawPath));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3Path))) {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int length;
            while ((length = fill(in, pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, length, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            encoder.close();
        }
    }

    // Reads until the buffer is full or the file ends, so no sample is split between two buffers.
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int read;
        while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
            length += read;
        }
        return length;
    }
}
