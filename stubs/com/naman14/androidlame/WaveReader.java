// Stand-in for androidlame's WaveReader (com.naman14, a JNI LAME wrapper not served by any
// registry): reads a RIFF/WAVE file of 16-bit PCM, parsing its header chunks, and gives its
// samples per channel. The stream is closed when the data runs out, or by closeWaveFile.
package com.naman14.androidlame;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WaveReader {

    private final File file;
    private DataInputStream in;
    private int sampleRate;
    private int channels;
    /** Bytes of sample data not yet read; -1 when the header gives no usable size (read to EOF). */
    private long dataLeft;
    private byte[] buf = new byte[0];

    public WaveReader(File file) {
        this.file = file;
    }

    /** Opens the file and reads the header up to the start of the "data" chunk. */
    public void openWave() throws IOException {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (readTag() != 0x46464952 /* RIFF */) {
                throw new IOException("Not a RIFF file: " + file);
            }
            readLE32(); // RIFF size
            if (readTag() != 0x45564157 /* WAVE */) {
                throw new IOException("Not a WAVE file: " + file);
            }
            boolean haveFormat = false;
            while (true) {
                int tag = readTag();
                long size = readLE32() & 0xFFFFFFFFL;
                if (tag == 0x20746d66 /* "fmt " */) {
                    int format = readLE16();
                    channels = readLE16();
                    sampleRate = readLE32();
                    readLE32(); // byte rate
                    readLE16(); // block align
                    int bits = readLE16();
                    skipFully(size - 16 + (size & 1));
                    // 1 = PCM, 0xFFFE = extensible (taken as PCM when 16-bit)
                    if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1) {
                        throw new IOException("Not 16-bit PCM (format " + format + ", " + bits
                                + " bits, " + channels + " channels): " + file);
                    }
                    haveFormat = true;
                } else if (tag == 0x61746164 /* data */) {
                    if (!haveFormat) {
                        throw new IOException("WAVE data before its format: " + file);
                    }
                    dataLeft = (size == 0 || size == 0xFFFFFFFFL) ? -1 : size;
                    return;
                } else {
                    skipFully(size + (size & 1));
                }
            }
        } catch (IOException e) {
            in.close();
            in = null;
            throw e instanceof EOFException ? new IOException("Truncated WAVE header: " + file, e) : e;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Reads up to numSamples interleaved samples into dst; returns how many, 0 at the end. */
    public int read(short[] dst, int numSamples) throws IOException {
        int n = fill(numSamples);
        for (int i = 0; i < n; i++) {
            dst[i] = sample(i);
        }
        return n;
    }

    /**
     * Reads up to numSamples frames, the first channel into left and the second into right (a mono
     * file fills both with its one channel; further channels are skipped); returns the frames read.
     */
    public int read(short[] left, short[] right, int numSamples) throws IOException {
        int n = fill(numSamples * channels) / channels;
        for (int i = 0; i < n; i++) {
            left[i] = sample(i * channels);
            right[i] = sample(i * channels + (channels > 1 ? 1 : 0));
        }
        return n;
    }

    /** Reads the bytes of up to n samples of the data chunk into buf; closes the file at its end. */
    private int fill(int n) throws IOException {
        if (in == null) {
            return 0;
        }
        int want = (int) (dataLeft >= 0 ? Math.min(n * 2L, dataLeft) : n * 2L);
        if (buf.length < want) {
            buf = new byte[want];
        }
        int got = 0;
        while (got < want) {
            int r = in.read(buf, got, want - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        if (dataLeft >= 0) {
            dataLeft -= got;
        }
        if (got < want || dataLeft == 0 || dataLeft == 1) {
            in.close();
            in = null;
        }
        return got / 2;
    }

    /** Closes the file; reading after this gives no more samples. */
    public void closeWaveFile() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }

    private short sample(int i) {
        return (short) ((buf[2 * i] & 0xFF) | (buf[2 * i + 1] << 8));
    }

    private int readTag() throws IOException {
        return readLE32();
    }

    private int readLE16() throws IOException {
        int lo = in.readUnsignedByte();
        return lo | (in.readUnsignedByte() << 8);
    }

    private int readLE32() throws IOException {
        return readLE16() | (readLE16() << 16);
    }

    private void skipFully(long n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new EOFException();
            }
            n -= skipped;
        }
    }
}
