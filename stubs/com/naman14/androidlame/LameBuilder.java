// Stand-in for androidlame's LameBuilder (com.naman14, a JNI LAME wrapper not served by any
// registry): collects the encoder settings the app sets and builds the encoder.
package com.naman14.androidlame;

public class LameBuilder {

    int inSampleRate = 44100;
    int outSampleRate; // 0: same as the input
    int outChannels = 2;
    int outBitrate = 128;
    int quality = 5;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    /** Also the channel count of the PCM given to encode: 1 takes only the left buffer. */
    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    /** Constant bit rate in kbit/s. */
    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    /** LAME's quality, 0 (best, slowest) to 9 (worst, fastest). */
    public LameBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
