package com.example.pdfreader;

import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.io.OutputStream;

/**
 * The host's speech engine for tests that need audio: synthesizeToFile writes a real 16 kHz mono
 * 16-bit PCM WAV, about 14 characters a second (into a file or a descriptor), then reports the
 * utterance done, where Robolectric's own engine writes the text itself. Use with
 * @Config(shadows = ...).
 */
@Implements(TextToSpeech.class)
public class WavTextToSpeechShadow extends ShadowTextToSpeech {

    public static final int SAMPLE_RATE = 16000;
    /** The texts synthesised, in order. */
    static final List<String> texts = new CopyOnWriteArrayList<>();
    /** Set: a request is refused at once, with no callback, as an engine not yet bound does. */
    static boolean refuse;

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        if (refuse) return TextToSpeech.ERROR;
        texts.add(text.toString());
        writeWav(file, text.toString().trim().length() * SAMPLE_RATE / 14);
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            listener.onStart(utteranceId);
            listener.onDone(utteranceId);
        }
        return TextToSpeech.SUCCESS;
    }

    /** The same for the descriptor form (API 30), which the engine writes and then closes. */
    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected int synthesizeToFile(CharSequence text, Bundle params, ParcelFileDescriptor fd, String utteranceId) throws IOException {
        texts.add(text.toString());
        writeWav(new FileOutputStream(fd.getFileDescriptor()), text.toString().trim().length() * SAMPLE_RATE / 14);
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            listener.onStart(utteranceId);
            listener.onDone(utteranceId);
        }
        return TextToSpeech.SUCCESS;
    }

    static void writeWav(File file, int samples) throws IOException {
        writeWav(new FileOutputStream(file), samples);
    }

    static void writeWav(OutputStream stream, int samples) throws IOException {
        try (DataOutputStream out = new DataOutputStream(stream)) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (3000 * Math.sin(2 * Math.PI * 220 * i / SAMPLE_RATE))));
            }
        }
    }
}
