/*
 * Adds a "Share audio" entry to the text-selection menu of a reading-mode TextView and turns the
 * selected text into a shared MP3. When that entry is tapped, onActionItemClicked reads the
 * selection and startTtsToMp3Conversion shows a blocking dialog and applies the saved language and
 * voice to the system engine. A worker thread then writes a WAV file, through either the system
 * TextToSpeech or the Main class, depending on the activity's AI voice switch. convertWavToMp3
 * encodes that WAV with LAME into the cache directory and returns a FileProvider URI, which
 * shareMp3File sends through a chooser back on the UI thread. setTTS must be called before the
 * entry is used, or only an error toast appears.
 */
package com.example.pdfreader;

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
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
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

/**
 * Every ActionMode callback here also calls the activity's listener, so the activity hears when
 * the menu is created, prepared, used and closed.
 */
public class CustomActionModeCallback implements ActionMode.Callback {

    private static final String TAG = "CustomActionModeCallback";
    private final TextView textView;
    private final ReadingModeActivity activity;

    /**
     * Set to the activity in the constructor, so ReadingModeActivity has to implement
     * OnCustomActionModeListener for this class to compile.
     */
    private OnCustomActionModeListener listener;
    /**
     * Supplied only by setTTS; while it is null the share entry shows an error toast and starts no
     * work.
     */
    private TextToSpeech ttsSave; // TTS engine instance
    private Main mainInstance; // Instance of the Main class
    private Context context; // Context for accessing file system
    private Uri savedMp3DirectoryUri;
    /**
     * A new dialog is created on each showLoadingDialog call, and hideLoadingDialog dismisses only
     * the one stored here most recently.
     */
    private Dialog customProgressDialog;
    private int sid = 0; // Speaker ID

    // Interface for listener callback
    public interface OnCustomActionModeListener {
        /**
         * Called with no arguments from each callback stage, so the listener cannot tell which
         * stage triggered it.
         */
        void onCustomActionModeCallbackCalled();
    }

    // Constructor
    public CustomActionModeCallback(TextView textView, ReadingModeActivity activity, Context context) {
        this.textView = textView;
        this.activity = activity;
        this.context = context;
        // The activity is both the owner and the listener; no separate listener is passed in.
        this.listener = activity;

        // Initialize the Main instance
        this.mainInstance = new Main();
    }

    // Setter for the TTS engine
    public void setTTS(TextToSpeech tts) {
        this.ttsSave = tts;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Add custom MP3 sharing option directly
        menu.add(Menu.NONE, R.id.custom_action_share_mp3, 10, "Share audio");

        // The system's Select all, Share and Translate items are found by case-insensitive
        // comparison with these English titles, so items whose titles differ keep their original
        // place.
        MenuItem selectAllItem = null;
        MenuItem shareItem = null;
        MenuItem translateItem = null;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase("Select all")) {
                selectAllItem = item;
            } else if (item.getTitle().toString().equalsIgnoreCase("Share")) {
                shareItem = item;
            } else if (item.getTitle().toString().equalsIgnoreCase("Translate")) {
                translateItem = item;
            }
        }

        // Removing an item and adding it back under the same id with a new order value moves it.
        // Among these items the order becomes Share audio at 10, Select all at 140, Translate at
        // 170 and Share at 250. Other items sort by their own order values.
        if (selectAllItem != null) {
            menu.removeItem(selectAllItem.getItemId());
            menu.add(Menu.NONE, selectAllItem.getItemId(), 140, selectAllItem.getTitle());
        }
        if (shareItem != null) {
            menu.removeItem(shareItem.getItemId());
            menu.add(Menu.NONE, shareItem.getItemId(), 250, shareItem.getTitle());
        }
        if (translateItem != null) {
            menu.removeItem(translateItem.getItemId());
            menu.add(Menu.NONE, translateItem.getItemId(), 170, translateItem.getTitle());
        }

        if (listener != null) {
            listener.onCustomActionModeCallbackCalled();
        }

        // Returning true lets the action mode be shown with this menu.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (listener != null) {
            listener.onCustomActionModeCallbackCalled();
        }
        // Returning true reports the menu as updated. The listener is told on every prepare pass,
        // not only on creation.
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the added entry is handled here. Returning false for other items leaves them to the
        // system's default handling.
        if (item.getItemId() == R.id.custom_action_share_mp3) {
            // Get the selected text from the TextView
            // A selection dragged backwards has its start after its end.
            int start = Math.min(textView.getSelectionStart(), textView.getSelectionEnd());
            int end = Math.max(textView.getSelectionStart(), textView.getSelectionEnd());
            // Example: a selection with start 12 and end 5 becomes subSequence(5, 12), seven
            // characters.
            String selectedText = textView.getText().subSequence(start, end).toString();

            // An empty selection, where start equals end, is only logged, and the mode still
            // closes below.
            if (!selectedText.isEmpty()) {
                Log.d(TAG, "Selected text for TTS conversion: " + selectedText);

                // Start the TTS-to-MP3 conversion process
                startTtsToMp3Conversion(selectedText);
            } else {
                Log.w(TAG, "No text selected for TTS conversion.");
            }

            if (listener != null) {
                listener.onCustomActionModeCallbackCalled();
            }
            // Finishing the mode leads to onDestroyActionMode, so the listener is called once more
            // after the call above.
            mode.finish(); // Close the action mode
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the selection menu closes, including after the share entry has finished it.
        if (listener != null) {
            listener.onCustomActionModeCallbackCalled();
        }
    }

    /**
     * Runs on the UI thread. The dialog, language and voice are set up before the worker thread
     * starts, so synthesis uses the saved settings. The worker posts every UI change back with
     * runOnUiThread, and each of its result branches hides the dialog.
     */
    private void startTtsToMp3Conversion(String text) {
        if (ttsSave != null) {
            Log.d(TAG, "Starting TTS to MP3 conversion for text: " + text);

            showLoadingDialog();

            // Null when no language was saved; applySavedVoiceForLocale then returns at once and
            // the engine keeps its current voice.
            Locale savedLocale = getSavedLocale();
            ttsSave.setLanguage(savedLocale);
            applySavedVoiceForLocale(savedLocale);

            // Synthesis, the latch waits and the MP3 encoding all block, so they run here instead
            // of on the UI thread.
            new Thread(() -> {
                // Determine the file generation method
                File tempAudioFile = null;
                if (activity != null) {
                    // isAIVoiceOn picks the ONNX path over the system engine. Both paths return a
                    // WAV file or null.
                    if (activity.isAIVoiceOn()) {
                        tempAudioFile = generateTempAudioFileOnnx(text);
                    } else {
                        tempAudioFile = generateTempAudioFile(text);
                    }
                }

                // Null covers a failed temp-file creation, a request the engine rejected at once and a
                // failed ONNX synthesis.
                if (tempAudioFile == null) {
                    Log.e(TAG, "Failed to generate temporary audio file.");
                    activity.runOnUiThread(() -> {
                        hideLoadingDialog();
                        Toast.makeText(activity, "Failed to generate audio file", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                Log.d(TAG, "Temporary WAV file generated: " + tempAudioFile.getAbsolutePath());

                // Convert the generated WAV to MP3
                Uri mp3File = convertWavToMp3(tempAudioFile);
                // A null URI covers any exception during encoding or during the FileProvider
                // lookup.
                if (mp3File != null) {
                    Log.d(TAG, "MP3 file successfully generated: " + mp3File.toString());

                    activity.runOnUiThread(() -> {
                        hideLoadingDialog();
                        shareMp3File(mp3File);
                    });
                } else {
                    Log.e(TAG, "Failed to convert WAV to MP3.");

                    activity.runOnUiThread(() -> {
                        hideLoadingDialog();
                        Toast.makeText(activity, "Failed to convert to MP3", Toast.LENGTH_SHORT).show();
                    });
                }
            }).start();
        } else {
            // This branch starts no thread, and the loading dialog has not been shown here.
            Log.e(TAG, "TTS engine (ttsSave) is not initialized.");
            Toast.makeText(activity, "TTS initialization error. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads the language chosen in the language dialog ("tts_settings"). A stored value such as
     * "en_US" becomes the tag "en-US". Returns null when nothing is stored.
     */
    private Locale getSavedLocale() {
        String savedLocaleString = activity.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).getString("selectedLocale", null);
        if (savedLocaleString != null) {
            return Locale.forLanguageTag(savedLocaleString.replace('_', '-'));
        }
        return null;
    }

    /**
     * Picks the voice stored for the locale by name first, then any voice of that locale. When
     * neither matches, the engine's voice is left unchanged.
     */
    private void applySavedVoiceForLocale(Locale locale) {
        if (locale == null) {
            Log.e(TAG, "Locale is null. Cannot apply voice.");
            return; // Early exit if locale is null
        }

        SharedPreferences sharedPreferences = activity.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // Locale.toString() gives the underscore form, e.g. "en_US" for the tag en-US, matching
        // how the selected locale itself is stored.
        String preferenceKey = locale.toString(); // Use a single format for locale key
        String savedVoiceName = sharedPreferences.getString(preferenceKey, null);

        // Null while the engine is not bound or failed to start; its current voice then stays.
        Set<Voice> voices = ttsSave.getVoices();
        if (voices == null) {
            return;
        }

        // The saved voice must match both by name and by locale. A stored name whose voice now
        // reports another locale falls through to the fallback below.
        if (savedVoiceName != null) {
            // Attempt to find the saved voice
            Voice savedVoice = voices.stream()
                    .filter(v -> v.getName().equals(savedVoiceName) && v.getLocale().equals(locale))
                    .findFirst()
                    .orElse(null);

            if (savedVoice != null) {
                ttsSave.setVoice(savedVoice);
                Log.i(TAG, "TTS voice applied: " + savedVoice.getName() + " for locale " + locale.getDisplayName());
                return; // Voice applied successfully
            } else {
                Log.w(TAG, "Saved voice not found for locale: " + locale.getDisplayName());
            }
        } else {
            Log.w(TAG, "No saved voice found for locale: " + locale.getDisplayName());
        }

        // Fallback: Find any voice that matches the locale
        Voice fallbackVoice = voices.stream()
                .filter(v -> v.getLocale().equals(locale))
                .findFirst()
                .orElse(null);

        // A Set has no defined order, so when several voices share the locale, the one chosen by
        // findFirst is not fixed.
        if (fallbackVoice != null) {
            ttsSave.setVoice(fallbackVoice);
            Log.i(TAG, "Default TTS voice applied: " + fallbackVoice.getName() + " for locale " + locale.getDisplayName());
        } else {
            Log.e(TAG, "No suitable voice found for locale: " + locale.getDisplayName());
        }
    }


    /**
     * Writes system TTS output to a new cache file and blocks until onDone or either onError
     * fires. The file is returned after an error callback as well; a request the engine rejects
     * at once returns null.
     */
    private File generateTempAudioFile(String text) {
        File outputFile = null;
        try {
            // Generate a unique temporary file
            outputFile = File.createTempFile("audio_", ".wav", context.getCacheDir());
            Log.d(TAG, "Created temp file: " + outputFile.getAbsolutePath());

            // Released by onDone or either onError callback, which lets this worker thread wait
            // for the engine's asynchronous file write.
            CountDownLatch latch = new CountDownLatch(1);

            UtteranceProgressListener progressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "TTS synthesis started");
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "TTS synthesis done");
                    latch.countDown();
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e(TAG, "Error in TTS synthesis");
                    latch.countDown();
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e(TAG, "Error in TTS synthesis with error code: " + errorCode);
                    latch.countDown();
                }
            };

            // The engine holds a single progress listener, so this replaces any listener set on
            // ttsSave before.
            ttsSave.setOnUtteranceProgressListener(progressListener);

            Bundle params = new Bundle();
            // The same fixed utterance id is used on every call, and the callbacks ignore it.
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");

            Log.d(TAG, "Starting TTS synthesis to file with text length: " + text.length());
            // A request the engine rejects at once (not bound, or failed to start) gets no
            // callback, so the latch would never be released.
            if (ttsSave.synthesizeToFile(text, params, outputFile, "utteranceId") != TextToSpeech.SUCCESS) {
                return null;
            }

            // Waits with no timeout. An interrupt leads to the catch below and a null result.
            latch.await();
            Log.d(TAG, "TTS synthesis completed, returning file path");

        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Error creating temporary audio file", e);
            return null;
        }
        return outputFile;
    }


    /**
     * Works like generateTempAudioFile, but synthesis runs through Main.synthesizeToWav using the
     * saved playback speed and the activity's sid. The callback's success flag is only logged. The
     * result is judged by the file instead: a missing or zero-length file returns null.
     */
    private File generateTempAudioFileOnnx(String text) {
        File outputFile = null;
        try {
            // Create a temporary WAV file in the cache directory
            outputFile = File.createTempFile("audio_", ".wav", activity.getCacheDir());
            String wavFilePath = outputFile.getAbsolutePath();
            Log.d(TAG, "Created temp file: " + wavFilePath);

            // Use a CountDownLatch to wait for the async callback to finish
            CountDownLatch latch = new CountDownLatch(1);

            // The speed comes from getSavedPlaybackSpeed, which is 1.0 when nothing is stored.
            mainInstance.synthesizeToWav(context, text, wavFilePath, getSavedPlaybackSpeed(), activity.sid, new Main.SynthesisListener() {
                @Override
                public void onSynthesisComplete(boolean success, String wavFilePath) {
                    if (success) {
                        Log.d(TAG, "ONNX synthesis completed successfully: " + wavFilePath);
                    } else {
                        Log.e(TAG, "ONNX synthesis failed for text: " + text);
                    }
                    latch.countDown();  // Signal that the callback has finished
                }
            });

            // Wait for the async callback to complete
            latch.await();

            // If synthesis failed, return null
            if (!outputFile.exists() || outputFile.length() <= 0) {
                Log.e(TAG, "ONNX synthesis failed. Temp file was not created or is empty.");
                return null;
            }

            Log.d(TAG, "ONNX synthesis succeeded. Temp file size: " + outputFile.length());

        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Error creating temporary audio file via ONNX", e);
            return null;
        }

        return outputFile;
    }

    /**
     * Encodes the WAV into an MP3 at 128 kbps with quality setting 5, keeping the input's sample
     * rate and channel count. The MP3 goes to a new cache file, and the method returns a content
     * URI under the package name plus ".fileprovider". Any exception is logged and returns null.
     */
    private Uri convertWavToMp3(File wavFile) {
        Log.d(TAG, "Starting WAV to MP3 conversion for file: " + wavFile.getAbsolutePath());

        if (context == null) {
            Log.e(TAG, "Context is null. Cannot access cache directory.");
            return null;
        }

        try {
            // Create a unique MP3 file name with timestamp
            String mp3FileName = "VoicePal_audio" + System.currentTimeMillis() + ".mp3";
            File cacheDir = context.getCacheDir();  // Save to app's cache directory
            File mp3File = new File(cacheDir, mp3FileName);

            // try-with-resources closes the buffered stream and then the file stream, which writes
            // out any bytes still buffered, on both return and exception.
            try (FileOutputStream fos = new FileOutputStream(mp3File);
                 BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {

                Log.d(TAG, "FileOutputStream and BufferedOutputStream initialized successfully.");

                // Initialize Lame encoder
                Log.d(TAG, "Initializing Lame encoder...");
                byte[] mp3Buffer = new byte[Mp3ConversionUtil.MP3_BUFFER_SIZE];
                WaveReader waveReader = new WaveReader(wavFile);
                waveReader.openWave();

                Log.d(TAG, "WAV file opened successfully. Sample Rate: " + waveReader.getSampleRate() +
                        ", Channels: " + waveReader.getChannels());

                // Input and output sample rates both come from the WAV, so no resampling is asked
                // for, and the channel count carries over unchanged.
                AndroidLame lame = new LameBuilder()
                        .setInSampleRate(waveReader.getSampleRate())
                        .setOutChannels(waveReader.getChannels())
                        .setOutBitrate(128)
                        .setOutSampleRate(waveReader.getSampleRate())
                        .setQuality(5)
                        .build();

                Log.d(TAG, "Lame encoder initialized.");

                // Each read fills up to 8192 samples per channel. For mono input only leftPcm is
                // filled.
                short[] leftPcm = new short[8192];
                short[] rightPcm = new short[8192];

                int samplesRead;
                // The channel count is checked on every pass to pick the stereo or mono read. The
                // loop runs while read reports more than zero samples.
                while ((samplesRead = waveReader.getChannels() == 2 ?
                        waveReader.read(leftPcm, rightPcm, 8192) :
                        waveReader.read(leftPcm, 8192)) > 0) {

                    // Mono input passes leftPcm as both the left and right channel to encode.
                    int bytesEncoded = waveReader.getChannels() == 2 ?
                            lame.encode(leftPcm, rightPcm, samplesRead, mp3Buffer) :
                            lame.encode(leftPcm, leftPcm, samplesRead, mp3Buffer);

                    // encode can return zero bytes while it gathers enough samples for a frame, so
                    // nothing is written then.
                    if (bytesEncoded > 0) {
                        bos.write(mp3Buffer, 0, bytesEncoded);
                        Log.d(TAG, "Encoded and wrote " + bytesEncoded + " bytes to MP3 file.");
                    }
                }
                waveReader.closeWaveFile();

                // Flush remaining data from lame
                if (lame != null) {
                    // flush gives back the frames the encoder still holds after the last encode.
                    // Without it, the end of the audio would be missing from the file.
                    int bytesFlushed = lame.flush(mp3Buffer);
                    if (bytesFlushed > 0) {
                        bos.write(mp3Buffer, 0, bytesFlushed);
                        Log.d(TAG, "Flushed and wrote " + bytesFlushed + " bytes to MP3 file.");
                    }
                }

                // Return file URI using FileProvider
                Uri fileUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        mp3File);

                Log.i(TAG, "MP3 file conversion completed successfully, file URI: " + fileUri);
                return fileUri;

            } catch (IOException e) {
                Log.e(TAG, "IOException while writing MP3 file: " + e.getMessage(), e);
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during WAV to MP3 conversion: " + e.getMessage(), e);
            return null;
        }
    }

    private void shareMp3File(Uri mp3FileUri) {
        try {
            if ("file".equals(mp3FileUri.getScheme())) {
                // Convert a file:// URI to a content URI via FileProvider
                File mp3File = new File(mp3FileUri.getPath());
                mp3FileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", mp3File);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/mpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mp3FileUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Log.d(TAG, "Sharing MP3 file with URI: " + mp3FileUri.toString());
            // The chooser lets the user pick the receiving app each time. An exception is caught
            // below and shown as a toast.
            activity.startActivity(Intent.createChooser(shareIntent, "Share MP3 Audio"));

        } catch (Exception e) {
            Log.e(TAG, "Error sharing MP3 file", e);
            Toast.makeText(activity, "Failed to share MP3 file", Toast.LENGTH_SHORT).show();
        }
    }

    // Show and hide loading dialog
    public void showLoadingDialog() {
        // The dialog cannot be cancelled, so it stays until hideLoadingDialog runs. The worker
        // thread's result branches in startTtsToMp3Conversion call it.
        customProgressDialog = new Dialog(activity);
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.setCancelable(false);

        customProgressDialog.setContentView(R.layout.custom_loading_dialog);

        // A transparent window background leaves only the layout's own drawing visible, without
        // the default dialog frame.
        if (customProgressDialog.getWindow() != null) {
            customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The message is set only when the layout contains loading_message.
        TextView loadingMessage = customProgressDialog.findViewById(R.id.loading_message);
        if (loadingMessage != null) {
            loadingMessage.setText("Converting to MP3...");
        }

        customProgressDialog.show();
    }

    /**
     * Does nothing when no dialog has been created or the current one is no longer showing.
     */
    public void hideLoadingDialog() {
        if (customProgressDialog != null && customProgressDialog.isShowing()) {
            customProgressDialog.dismiss();
        }
    }

    /**
     * Read by the ONNX path as the speed argument. Returns 1.0 when app_settings has no
     * playback_speed.
     */
    public float getSavedPlaybackSpeed() {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return prefs.getFloat("playback_speed", 1.0f);  // Default speed = 1.0
    }
}
