package com.example.pdfreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.k2fsa.sherpa.onnx.Main;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.naman14.androidlame.WaveReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Converts selected text to an MP3 and shares it. It synthesizes with the Android TTS engine, or
 * with the activity's ONNX path when AI voice is on, encodes with LAME, and shares through
 * FileProvider. The context is cast to Activity, so it must be one.
 */
public class CustomWebViewActionModeCallback {
    private static final String TAG = "WebViewTextHandler";
    private final WebView webView;
    private final Context context;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private TextToSpeech ttsSave; // TTS instance for conversion
    private final MainActivity mainActivity;
    private Uri savedMp3DirectoryUri;
    private Dialog customProgressDialog;
    private Main mainInstance;
    /**
     * The TTS engine binds asynchronously, so language setup in initializeTTS happens later, when
     * the init callback runs, not during construction.
     */
    public CustomWebViewActionModeCallback(WebView webView, Context context, MainActivity mainActivity) {
        this.webView = webView;
        this.context = context;
        this.mainActivity = mainActivity;
        initializeTTS(); // Initialize TTS during construction
        this.mainInstance = new Main();

        Log.e(TAG, "initializeTTS called");

    }

    /**
     * Initializes the Text-to-Speech engine for conversion.
     */
    private void initializeTTS() {
        Locale savedLocale = getSavedLocale();
        // The callback reads ttsSave, which is assigned by the time it runs because initialization
        // completes asynchronously. The engine package is requested explicitly.
        ttsSave = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {

                Log.e(TAG, "Getting saved locale");
                int result = ttsSave.setLanguage(savedLocale);
                // Falls back to the device default locale. If that also fails, the engine keeps
                // whatever language it already had.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "TTS language is not supported: " + savedLocale);
                    // Fallback to default locale
                    Locale defaultLocale = Locale.getDefault();
                    result = ttsSave.setLanguage(defaultLocale);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e(TAG, "TTS default language is also not supported: " + defaultLocale);
                    } else {
                        Log.d(TAG, "TTS engine initialized with default locale: " + defaultLocale);
                    }
                } else {
                    Log.d(TAG, "TTS engine initialized successfully with locale: " + savedLocale);
                }
            } else {
                Log.e(TAG, "Initialization of TTS engine failed.");
            }
        }, "com.google.android.tts");
    }
    private Locale getSavedLocale() {
        SharedPreferences prefs = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        String savedPref = prefs.getString("selectedLocale", null);
        // Saved tags may use the underscore form, such as "en_US", which forLanguageTag does not
        // parse, so it becomes "en-US". With no saved value, the device default locale is used.
        return (savedPref != null) ? Locale.forLanguageTag(savedPref.replace('_', '-')) : Locale.getDefault();
    }

    private void applySavedVoiceForLocale(Locale locale) {
        if (locale == null) {
            Log.e(TAG, "Locale is null. Cannot apply voice.");
            return;
        }

        // Retrieve SharedPreferences for TTS settings
        SharedPreferences prefs = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // Voice names are stored under Locale.toString(), such as "en_US", so the settings screen
        // must save them under that same form.
        String localeKey = locale.toString();

        // Get the saved voice name for this locale, if it exists
        String savedVoiceName = prefs.getString(localeKey, null);

        // Get all available voices on the device's TTS engine
        // Null while the engine is not bound or failed to start; its current voice then stays.
        Set<Voice> availableVoices = ttsSave.getVoices();
        if (availableVoices == null) {
            return;
        }

        Voice selectedVoice = null;

        // Check if there's a saved voice for this locale
        if (savedVoiceName != null) {
            // Try to find the saved voice by name
            for (Voice voice : availableVoices) {
                // A saved voice is used only if both its name and its locale match exactly. A name
                // stored for another locale is ignored.
                if (voice.getName().equals(savedVoiceName) && voice.getLocale().equals(locale)) {
                    selectedVoice = voice; // Found the saved voice
                    break;
                }
            }
            if (selectedVoice != null) {
                ttsSave.setVoice(selectedVoice); // Apply the saved voice
                Log.i(TAG, "TTS voice applied: " + selectedVoice.getName() + " for locale " + locale.getDisplayName());
                return; // Return after applying the saved voice
            } else {
                Log.w(TAG, "Saved voice not found for locale: " + locale.getDisplayName());
            }
        } else {
            Log.w(TAG, "No saved voice found for locale: " + locale.getDisplayName());
        }

        // If no saved voice is found or matching, fallback to default voice for the locale
        for (Voice voice : availableVoices) {
            if (voice.getLocale().equals(locale)) {
                selectedVoice = voice;
                break; // Found a fallback voice for the locale
            }
        }

        if (selectedVoice != null) {
            ttsSave.setVoice(selectedVoice); // Apply the fallback voice
            Log.i(TAG, "Default TTS voice applied: " + selectedVoice.getName() + " for locale " + locale.getDisplayName());
        } else {
            Log.e(TAG, "No suitable voice found for locale: " + locale.getDisplayName());
        }
    }

    /**
     * Starts the TTS to MP3 conversion process.
     * Generates a temporary WAV file, converts it to MP3, and initiates sharing.
     *
     * @param selectedText The text to be converted to speech.
     */
    public void startTtsToMp3Conversion(String selectedText) {
        // This only checks that the engine object exists, not that its init callback reported
        // success.
        if (ttsSave != null) {
            Log.d(TAG, "Starting TTS to MP3 conversion for text: " + selectedText);

            mainActivity.pauseExoPlayer();

            // Show the custom loading dialog on the UI thread
            ((Activity) context).runOnUiThread(this::showLoadingDialog);

            // Retrieve the saved locale
            Locale savedLocale = getSavedLocale();
            // Language and voice are applied on the calling thread before the worker starts, so
            // synthesis uses them.
            ttsSave.setLanguage(savedLocale);

            // Apply the saved voice for the locale
            applySavedVoiceForLocale(savedLocale);

            // Runs off the UI thread because generateTempAudioFile blocks on a latch until the
            // engine reports done or error.
            new Thread(() -> {

                File tempWavFile = null;
                // If mainActivity is null, tempWavFile stays null and the dialog is simply
                // dismissed below.
                if (mainActivity != null) {
                    if (mainActivity.isAIVoiceOn()) {
                        tempWavFile =  mainActivity.generateTempAudioFileOnnx(selectedText);
                    }
                    else{
                        tempWavFile = generateTempAudioFile(selectedText);
                    }
                }
                if (tempWavFile != null) {
                    Log.d(TAG, "Temporary WAV file generated: " + tempWavFile.getAbsolutePath());
                    Uri mp3FileUri = convertWavToMp3(tempWavFile);
                    if (mp3FileUri != null) {
                        Log.d(TAG, "MP3 file successfully generated: " + mp3FileUri.toString());
                        ((Activity) context).runOnUiThread(() -> {
                            hideLoadingDialog(); // Dismiss the dialog
                            shareMp3File(mp3FileUri); // Share the generated MP3 file
                        });
                    } else {
                        Log.e(TAG, "Failed to convert WAV to MP3.");
                        ((Activity) context).runOnUiThread(this::hideLoadingDialog);
                    }
                } else {
                    Log.e(TAG, "Failed to generate temporary audio file.");
                    ((Activity) context).runOnUiThread(this::hideLoadingDialog);
                }
            }).start();
        } else {
            Log.e(TAG, "TTS engine (ttsSave) is not initialized.");
        }
    }


    private void dismissProgressDialogOnError() {
        hideLoadingDialog();
    }



    /**
     * Generates a temporary WAV file from the selected text using TTS.
     *
     * @param text The text to be synthesized.
     * @return The generated temporary WAV File, or null if failed.
     */
    private File generateTempAudioFile(String text) {
        // The file is returned even after onError, so the caller gets whatever the engine wrote,
        // possibly nothing. A request rejected at once returns null.
        try {
            // Create a temporary file
            File tempFile = File.createTempFile("audio_", ".wav", context.getCacheDir());
            Log.d(TAG, "Created temp file: " + tempFile.getAbsolutePath());

            // Initialize a CountDownLatch to wait for the TTS to complete
            final CountDownLatch latch = new CountDownLatch(1);

            // Set the utterance progress listener
            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "TTS synthesis started");
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "TTS synthesis done");
                    // Both onDone and onError release the latch, so await returns in either case.
                    latch.countDown();
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e(TAG, "Error in TTS synthesis");
                    latch.countDown();
                }
            };

            // This replaces any listener set earlier on ttsSave. It ignores the utterance id, so
            // any utterance finishing on this engine releases the latch.
            ttsSave.setOnUtteranceProgressListener(listener);

            // Synthesize text to the file
            Bundle params = new Bundle();
            String utteranceId = "utteranceId";
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            Log.d(TAG, "Starting TTS synthesis to file with text length: " + text.length());
            // A request the engine rejects at once (not bound, or failed to start) gets no
            // callback, so the latch would never be released.
            if (ttsSave.synthesizeToFile(text, params, tempFile, utteranceId) != TextToSpeech.SUCCESS) {
                return null;
            }

            // Wait for the utterance to complete
            latch.await();
            return tempFile;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Error creating temporary audio file", e);
            return null;
        }
    }

    /**
     * Converts a WAV file to MP3 using the LAME encoder.
     * This method strictly uses the Cache Directory for file storage.
     *
     * @param wavFile The WAV File to be converted.
     * @return The Uri of the converted MP3 file, or null if failed.
     */
    private Uri convertWavToMp3(File wavFile) {
        Log.d(TAG, "Starting WAV to MP3 conversion for file: " + wavFile.getAbsolutePath());

        if (context == null) {
            Log.e(TAG, "Context is null. Cannot access cache directory.");
            return null;
        }

        // Get the Cache Directory
        File baseDir = context.getCacheDir();

        // Generate a unique filename using the current timestamp
        String outputFileName = "VoicePal_audio" + System.currentTimeMillis() + ".mp3";

        // Create the MP3 file in the cache directory
        File mp3File = new File(baseDir, outputFileName);

        try (FileOutputStream fos = new FileOutputStream(mp3File);
             BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {

            Log.d(TAG, "FileOutputStream and BufferedOutputStream initialized successfully.");

            Log.d(TAG, "Initializing Lame encoder...");
            byte[] mp3Buffer = new byte[Mp3ConversionUtil.MP3_BUFFER_SIZE];

            // Initialize WAV reader
            WaveReader wavReader = new WaveReader(wavFile);
            wavReader.openWave();

            Log.d(TAG, "WAV file opened successfully. Sample Rate: " + wavReader.getSampleRate() + ", Channels: " + wavReader.getChannels());

            // Initialize Lame encoder with desired settings
            AndroidLame androidLame = new LameBuilder()
                    .setInSampleRate(wavReader.getSampleRate())
                    .setOutChannels(wavReader.getChannels())
                    .setOutBitrate(128) // Adjust bitrate as needed
                    .setOutSampleRate(wavReader.getSampleRate())
                    .setQuality(5) // Adjust quality as needed (0=best, 9=worst)
                    .build();

            Log.d(TAG, "Lame encoder initialized.");

            short[] leftChannel = new short[8192]; // Buffer for left channel
            short[] rightChannel = new short[8192]; // Buffer for right channel
            int samplesRead;

            // Read and encode each block of the WAV file
            while (true) {
                // Stereo input is split into left and right buffers. Mono input fills only the
                // left buffer.
                if (wavReader.getChannels() == 2) {
                    samplesRead = wavReader.read(leftChannel, rightChannel, leftChannel.length);
                } else {
                    samplesRead = wavReader.read(leftChannel, leftChannel.length);
                }

                // A read of zero or fewer samples ends the loop.
                if (samplesRead > 0) {
                    int bytesEncoded;
                    if (wavReader.getChannels() == 2) {
                        bytesEncoded = androidLame.encode(leftChannel, rightChannel, samplesRead, mp3Buffer);
                    } else {
                        // Mono data is passed as both channels.
                        bytesEncoded = androidLame.encode(leftChannel, leftChannel, samplesRead, mp3Buffer);
                    }
                    if (bytesEncoded > 0) {
                        bos.write(mp3Buffer, 0, bytesEncoded);
                        Log.d(TAG, "Encoded and wrote " + bytesEncoded + " bytes to MP3 file.");
                    }
                } else {
                    // End of file reached
                    break;
                }
            }
            wavReader.closeWaveFile();

            // Flush any remaining data
            if (androidLame != null) {
                // The encoder holds back trailing frames until flush. This must come after the
                // loop and before the stream closes, or the end of the audio is lost.
                int flushBytes = androidLame.flush(mp3Buffer);
                if (flushBytes > 0) {
                    bos.write(mp3Buffer, 0, flushBytes);
                    Log.d(TAG, "Flushed and wrote " + flushBytes + " bytes to MP3 file.");
                }
            }

            // Obtain the content URI of the MP3 file using FileProvider
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mp3File);

            Log.i(TAG, "MP3 file conversion completed successfully, file URI: " + uri);
            return uri;

        } catch (IOException e) {
            Log.e(TAG, "IOException while writing MP3 file: " + e.getMessage(), e);
        } catch (Exception e) {
            // Catch any other exceptions during the MP3 conversion
            Log.e(TAG, "Error during WAV to MP3 conversion: " + e.getMessage(), e);
        }

        return null; // Return null if an error occurred
    }

    /**
     * Shares the generated MP3 file using an Intent.
     *
     * @param mp3FileUri The Uri of the MP3 file.
     */
    private void shareMp3File(Uri mp3FileUri) {
        try {
            // Check if the Uri is a file Uri and adjust if necessary
            if ("file".equals(mp3FileUri.getScheme())) {
                File shareFile = new File(mp3FileUri.getPath());
                mp3FileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", shareFile);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/mpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mp3FileUri);
            // Without this read grant, the receiving app cannot open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant temporary permission to the receiver

            Log.d(TAG, "Sharing MP3 file with URI: " + mp3FileUri.toString());
            context.startActivity(Intent.createChooser(shareIntent, "Share MP3 Audio"));
        } catch (Exception e) {
            Log.e(TAG, "Error sharing MP3 file", e);
            Toast.makeText(context, "Failed to share MP3 file", Toast.LENGTH_SHORT).show();
        }
    }

    // Method to display the custom loading dialog
    public void showLoadingDialog() {
        // Create a new Dialog with the context of the activity
        customProgressDialog = new Dialog(mainActivity);
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-cancelable also blocks the back button, not only touches outside.
        customProgressDialog.setCancelable(false); // Prevent dismissing by touching outside
        customProgressDialog.setContentView(R.layout.custom_loading_dialog);

        // Set transparent background so the dialog layout can be styled
        if (customProgressDialog.getWindow() != null) {
            customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Update the dialog message
        TextView dialogMessage = customProgressDialog.findViewById(R.id.loading_message);
        if (dialogMessage != null) {
            dialogMessage.setText("Converting to MP3...");
        }

        // Show the dialog
        customProgressDialog.show();
    }

    // Method to hide the custom loading dialog
    public void hideLoadingDialog() {
        // Does nothing if no dialog was ever shown or it is already dismissed.
        if (customProgressDialog != null && customProgressDialog.isShowing()) {
            customProgressDialog.dismiss();
        }
    }

    /**
     * Returns 1.0 when nothing is stored. Speed lives in "app_settings", separate from the TTS
     * preferences.
     */
    public float getSavedPlaybackSpeed() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getFloat("playback_speed", 1.0f);
    }

}
