// Stand-in for androidlame's AndroidLame (com.naman14, a JNI wrapper of the LAME MP3 encoder, not
// served by any registry): hands the encoding on to jump3r, the pure-Java port of LAME
// (de.sciss:jump3r), so the bytes given back are a real MP3 stream of the PCM given in.
// When the MP3 data of a call does not fit the caller's buffer, the rest is kept and handed out
// first by the next encode or flush call.
package com.naman14.androidlame;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

public class AndroidLame {

    private final LameEncoder encoder;
    private final int channels;
    private byte[] work = new byte[0];
    /** MP3 bytes made but not yet handed out, for want of room in the caller's buffer. */
    private byte[] held = new byte[0];

    AndroidLame(LameBuilder b) {
        channels = b.outChannels;
        int outRate = b.outSampleRate > 0 ? b.outSampleRate : b.inSampleRate;
        AudioFormat pcm = new AudioFormat(b.inSampleRate, 16, channels, true, false);
        int mode = channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_AUTO;
        encoder = new LameEncoder(pcm, b.outBitrate, mode, b.quality, false);
        // sets the output sample rate (LAME resamples when it differs from the input)
        encoder.setFormat(pcm, new AudioFormat(outRate, 16, channels, true, false));
    }

    /**
     * Encodes numSamples samples per channel (only left when the encoder is mono) and returns the
     * number of MP3 bytes written into mp3buf (LAME holds some audio back until flush).
     */
    public int encode(short[] left, short[] right, int numSamples, byte[] mp3buf) {
        byte[] pcm = new byte[numSamples * channels * 2];
        for (int i = 0, p = 0; i < numSamples; i++) {
            p = putLE(pcm, p, left[i]);
            if (channels == 2) {
                p = putLE(pcm, p, right[i]);
            }
        }
        reserve(pcm.length + 7200); // LAME's worst case is 1.25 bytes per sample + 7200
        return handOut(encoder.encodeBuffer(pcm, 0, pcm.length, work), mp3buf);
    }

    /** Writes the MP3 frames still held into mp3buf and returns their byte count. */
    public int flush(byte[] mp3buf) {
        reserve(16384);
        int n = handOut(encoder.encodeFinish(work), mp3buf);
        encoder.close();
        if (held.length > 0) {
            Log.e("AndroidLame", held.length + " MP3 bytes did not fit the flush buffer");
        }
        return n;
    }

    private static int putLE(byte[] b, int p, short s) {
        b[p] = (byte) s;
        b[p + 1] = (byte) (s >> 8);
        return p + 2;
    }

    private void reserve(int n) {
        if (work.length < n) {
            work = new byte[n];
        }
    }

    /** Copies the held bytes, then the n new ones in work, into mp3buf as far as they fit. */
    private int handOut(int n, byte[] mp3buf) {
        byte[] all = Arrays.copyOf(held, held.length + n);
        System.arraycopy(work, 0, all, held.length, n);
        int fit = Math.min(all.length, mp3buf.length);
        System.arraycopy(all, 0, mp3buf, 0, fit);
        held = Arrays.copyOfRange(all, fit, all.length);
        return fit;
    }
}
