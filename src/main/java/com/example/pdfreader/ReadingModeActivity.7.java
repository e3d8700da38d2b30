package com.example.pdfreader;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    private TextToSpeech ttsSpeak;
    private TextToSpeech ttsSave;
    private List<String> pagesText = new ArrayList<>(); // Stores text for each page
    private int currentPage = 0;

    private List<Sentence> currentPageSentences = new ArrayList<>();
    private int currentSentenceIndex = -1;

    private Queue<String> textQueue = new LinkedList<>();

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Deque<String> audioQueue = new LinkedList<>(); // Queue of generated audio files

    private boolean isSpeaking = false;
    private boolean isPaused = false;
    private boolean isPlaying = false;
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * One synthesis worker per available core.
     */
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private boolean isAIVoice = false;
    private boolean isKokoro = false;

    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;
    private Dialog customProgressDialogMini;

    private int lastPlayedPage;
    private String documentKey;  // Unique for each document

    private int playbackPage;

    /**
     * Chunk ids that get the longer newline pause in addSilenceToSentence.
     */
    private List<Integer> indicesWithNewLines = new ArrayList<>();

    private volatile boolean isStopping = false;

    private Locale currentLocale = Locale.ENGLISH;
    private boolean isReinitializingTts = false;

    /**
     * volatile, so a new session id is visible to other threads at once.
     */
    private volatile int currentSpeechSessionId = 0;

    /**
     * A sentence's text together with the index it was given when extracted.
     */
    public class Sentence {
        private String text;
        private int index;

        public Sentence(String text, int index) {
            this.text = text;
            this.index = index;
        }

        public String getText() {
            return text;
        }

        public int getIndex() {
            return index;
        }
    }
    /**
     * Chooses a trailing pause for one synthesized chunk from its voice type, saved playback
     * speed, text length and whether its chunk id is in indicesWithNewLines, then writes speech
     * plus silence to final_speech_<chunkId>.wav in the cache directory. Speeds above 1.2 use the
     * shorter pause. A later call with the same chunkId overwrites that file.
     */
    public String addSilenceToSentence(String speechFilePath, int chunkId, int textLength) {
        String silenceFilePath = null;
        Log.d("ReadingModeActivity", "All new line sentences " + indicesWithNewLines);
        float speed = getSavedPlaybackSpeed();
        String silenceAssetName;

        if (indicesWithNewLines.contains(chunkId)) {
            // Apply specific silence for sentences with newlines
            Log.d("ReadingModeActivity", "isAIVoice set to: " + isAIVoice);
            Log.d("ReadingModeActivity", "isKokoro set to: " + isKokoro);
            if (isAIVoice && !isKokoro) {
                if (speed > 1.2f) {
                    silenceAssetName = "silence_wavs_22k/silence_450ms.wav";
                } else {
                    silenceAssetName = "silence_wavs_22k/silence_600ms.wav";
                }
            } else if (isAIVoice && isKokoro) {
                if (speed > 1.2f) {
                    silenceAssetName = "silence_wavs_24k/silence_450ms.wav";
                } else {
                    silenceAssetName = "silence_wavs_24k/silence_600ms.wav";
                }
            } else {
                if (speed > 1.2f) {
                    silenceAssetName = "silence_wavs_16k/silence_250ms.wav";
                } else {
                    silenceAssetName = "silence_wavs_16k/silence_450ms.wav";
                }
            }
        } else if (!indicesWithNewLines.contains(chunkId) && isKokoro) {
            // Kokoro sentences without newlines are trimmed instead of padded
            return trimWavFile(speechFilePath);
        } else if (textLength > 200 && isAIVoice && !isKokoro) {
            // Apply specific silence for AI voice with longer text
            if (speed > 1.2f) {
                silenceAssetName = "silence_wavs_22k/silence_250ms.wav";
            } else {
                silenceAssetName = "silence_wavs_22k/silence_350ms.wav";
            }
        } else if (textLength > 100 && textLength < 200 && isAIVoice && !isKokoro) {
            // Apply default silence for AI voice with medium-length text
            if (speed > 1.2f) {
                silenceAssetName = "silence_wavs_22k/silence_200ms.wav";
            } else {
                silenceAssetName = "silence_wavs_22k/silence_300ms.wav";
            }
        } else if (textLength < 100 && textLength > 30 && isAIVoice && !isKokoro) {
            // Apply shorter silence for AI voice with short text
            if (speed > 1.2f) {
                silenceAssetName = "silence_wavs_22k/silence_100ms.wav";
            } else {
                silenceAssetName = "silence_wavs_22k/silence_200ms.wav";
            }
        } else if (isAIVoice && textLength < 31 && !isKokoro) {
            // Very short text, minimal silence
            silenceAssetName = "silence_wavs_22k/silence_60ms.wav";
        } else {
            // No silence for the remaining cases
            silenceAssetName = null;
        }

        if (silenceAssetName != null) {
            try {
                Log.d("ReadingModeActivity", "Trying to access asset: " + silenceAssetName);
                AssetManager assetManager = getApplicationContext().getAssets();
                InputStream silenceStream = assetManager.open(silenceAssetName);
                FileInputStream speechStream = new FileInputStream(speechFilePath);
                String finalAudioFilePath = "final_speech_" + chunkId + ".wav";
                String outputFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + finalAudioFilePath;
                FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath);
                // Both inputs are assumed to start with a plain 44-byte header whose bytes 40-43
                // hold the data size; a longer header would shift the size field and get copied as
                // audio.
                byte[] silenceHeader = new byte[44];
                silenceStream.read(silenceHeader);
                byte[] speechHeader = new byte[44];
                speechStream.read(speechHeader);
                int silenceDataSize = extractDataSize(silenceHeader);
                int speechDataSize = extractDataSize(speechHeader);
                // The new header declares the combined sample bytes. For a 22050 Hz mono 16-bit
                // file, 450 ms is 22050 × 2 × 0.45 = 19845 bytes, added to the speech data size.
                int totalDataSize = silenceDataSize + speechDataSize;
                // Samples are copied byte for byte without resampling, so the rate written here
                // has to match both the speech file and the chosen silence asset.
                if (isAIVoice && !isKokoro) {
                    writeWavHeader(fileOutputStream, totalDataSize, 22050, 1, 16);
                } else {
                    writeWavHeader(fileOutputStream, totalDataSize, 24000, 1, 16);
                }
                // Speech goes first and silence after it, so the pause trails the sentence.
                copyWavData(speechStream, fileOutputStream);
                // The asset is opened again because the first stream already had its header
                // consumed; skipping 44 bytes keeps only sample data after the single new header.
                InputStream newSilenceStream = assetManager.open(silenceAssetName);
                newSilenceStream.skip(44);
                copyWavData(newSilenceStream, fileOutputStream);
                newSilenceStream.close();
                speechStream.close();
                fileOutputStream.close();
                silenceFilePath = outputFilePath;
                Log.d("ReadingModeActivity", "Concatenation complete for " + chunkId + " with " + silenceAssetName + " Output file: " + outputFilePath);
            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error concatenating silence with speech", e);
            }
        } else {
            Log.w("ReadingModeActivity", "No silence file determined for chunk " + chunkId + ". Using original speech file: " + speechFilePath);
            silenceFilePath = speechFilePath;  // Use original file if no silence asset found
        }

        // An IOException leaves silenceFilePath null, so the caller gets the unpadded speech file
        // back.
        return silenceFilePath != null ? silenceFilePath : speechFilePath;
    }


    /**
     * Reads bytes 40-43 as a little-endian 32-bit value; masking with 0xFF stops sign extension of
     * each byte. Bytes 44 AC 00 00 give 44100. Sizes of 2 GiB or more come back negative.
     */
    private int extractDataSize(byte[] header) {
        return (header[40] & 0xFF) | ((header[41] & 0xFF) << 8) | ((header[42] & 0xFF) << 16) | ((header[43] & 0xFF) << 24);
    }

    /**
     * Writes the canonical 44-byte PCM header. The RIFF size is the file length minus 8, which is
     * 36 + dataSize. For 22050 Hz, mono, 16-bit: byte rate 44100, block align 2.
     */
    private void writeWavHeader(FileOutputStream fos, int dataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
        int byteRate = sampleRate * channels * bitsPerSample / 8;

        fos.write("RIFF".getBytes());
        fos.write(intToByteArray(36 + dataSize));
        fos.write("WAVE".getBytes());
        fos.write("fmt ".getBytes());
        // 16 is the fmt chunk length for plain PCM, and format code 1 marks uncompressed PCM.
        fos.write(intToByteArray(16));
        fos.write(shortToByteArray((short) 1));
        fos.write(shortToByteArray((short) channels));
        fos.write(intToByteArray(sampleRate));
        fos.write(intToByteArray(byteRate));
        fos.write(shortToByteArray((short) (channels * bitsPerSample / 8)));
        fos.write(shortToByteArray((short) bitsPerSample));
        fos.write("data".getBytes());
        fos.write(intToByteArray(dataSize));
    }

    private void copyWavData(InputStream inputStream, FileOutputStream fileOutputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, length);
        }
    }

    /**
     * WAV fields are little-endian, so the lowest byte is written first.
     */
    private byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    private byte[] shortToByteArray(short value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };
    }

    public void hideProgressBar() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        });
    }

    /**
     * Keys carry documentKey so each document keeps its own position. The page saved is
     * playbackPage, which may differ from currentPage.
     */
    private void saveLastPlayedIndices(int sentenceIndex) {
        SharedPreferences prefs = getSharedPreferences("ReadingModePrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Save the page and sentence indices with the documentKey as the key
        editor.putInt("lastPlayedSentenceIndex_" + documentKey, sentenceIndex);
        editor.putInt("lastPlayedPageIndex_" + documentKey, playbackPage);
        editor.apply();
        Log.d("ReadingModeActivity", "Saving last played page index: " + playbackPage + " and sentence index: " + sentenceIndex + " for document: " + documentKey);
    }

    /**
     * Stores playbackPage + 1, so this value is one-based, unlike the zero-based page saved by
     * saveLastPlayedIndices under ReadingModePrefs.
     */
    public void saveLastPlayedPage(String documentKey, int playbackPage) {
        // Save the last played page ID in shared preferences
        SharedPreferences preferences = getSharedPreferences("LastPlayedChunk", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(documentKey + "_pageId", playbackPage + 1);
        editor.apply();  // Asynchronous save method

        // Retrieve and log the saved value to confirm
        int savedPageId = preferences.getInt(documentKey + "_pageId", -1);
        Log.d("ReadingModeActivity", "Confirmed saved page ID: , saved page ID: " + savedPageId);

        Log.d("ReadingModeActivity", "Last played page ID saved successfully.");
    }

    private void loadLastPlayedIndices() {
        SharedPreferences prefs = getSharedPreferences("ReadingModePrefs", MODE_PRIVATE);

        // Load the last played page and sentence index based on the unique documentKey
        int loadedPageIndex = prefs.getInt("lastPlayedPageIndex_" + documentKey, 0);
        int loadedSentenceIndex = prefs.getInt("lastPlayedSentenceIndex_" + documentKey, 0);

        Log.d("ReadingModeActivity", "Loaded last played page index: " + loadedPageIndex + " and sentence index: " + loadedSentenceIndex + " for document: " + documentKey);

        lastPlayedPage = loadedPageIndex;
        currentSentenceIndex = loadedSentenceIndex;
    }

    private float getSavedPlaybackSpeed() {
        // Load the saved playback speed from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        return prefs.getFloat("playback_speed", 1.0f);  // Default to 1.0 if not found
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            checkAndApplyLocaleWhenReady();
            currentLocale = getSavedLocale();
            checkAndApplyVoiceWhenReady(currentLocale);

            if (ttsSpeak != null) {

                // Set UtteranceProgressListener
                ttsSpeak.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // Called when TTS starts speaking the utterance
                        Log.d("ReadingModeActivity", "UtteranceProgressListener: onStart - UtteranceId: " + utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.d("ReadingModeActivity", "UtteranceProgressListener: onDone - UtteranceId: " + utteranceId);
                        // onDone arrives on a TTS thread; the queue, media player and sentence
                        // index are touched only on the UI thread.
                        runOnUiThread(() -> {
                            // This name must match the one built in generateAudioFile. The
                            // utterance id is the sentence index within a page, so every page
                            // reuses the same file names.
                            File audioFile = new File(getCacheDir(), "sentence_" + utteranceId + ".wav");
                            audioQueue.offer(audioFile.getAbsolutePath());

                            // Start playing if not already playing
                            if(mediaPlayer != null) {
                                if (!mediaPlayer.isPlaying()) {
                                    Log.d("ReadingModeActivity", "UtteranceProgressListener: Media player is not playing. Triggering playNextChunk.");
                                    playNextChunk();
                                }
                            }

                            // Each finished sentence starts synthesis of the next, so a page is
                            // produced one sentence at a time. Past the last sentence nothing more
                            // is queued here, and a failed utterance goes to onError, which does
                            // not advance the index.
                            currentSentenceIndex++;
                            if (currentSentenceIndex < currentPageSentences.size()) {
                                Log.d("ReadingModeActivity", "UtteranceProgressListener: Proceeding to next sentence in page.");
                                speakNextSentenceFromCurrentPage();
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.e("ReadingModeActivity", "UtteranceProgressListener: onError - UtteranceId: " + utteranceId);
                    }
                });
            } else {
                Log.e("ReadingModeActivity", "TTS Initialization failed. ttsSpeak is null.");
            }
        } else {
            Log.e("ReadingModeActivity", "TTS Initialization failed.");
        }
    }

    private void speakFromCurrentPage() {
        Log.d("ReadingModeActivity", "speakFromCurrentPage called");
        // isStopping stays raised while state is reset and drops only after the new session id is
        // in place.
        stopSpeaking();  // Ensure any previous TTS is stopped
        isStopping = true;

        // If isSpeaking is still set after stopSpeaking, no new run starts.
        if (!isSpeaking) {
            isSpeaking = true;

            // Start speaking from the first sentence on the current page
            currentSentenceIndex = 0;
            playbackPage = currentPage;
            // Work started under an older session id can be told apart from this run by comparing
            // against this value.
            currentSpeechSessionId++; // Increment session ID
            isStopping = false;
            Log.d("ReadingModeActivity", "Starting to speak from the current page");

            // Speak the first sentence on the current page
            if (isAIVoice) {
                speakNextSentenceFromCurrentPageOnnx();
            } else {
                speakNextSentenceFromCurrentPage();
            }
        }
    }

    /**
     * sentenceIndex must be a valid index into currentPageSentences, or get throws
     * IndexOutOfBoundsException.
     */
    private void initiateSpeechFromSentence(int sentenceIndex) {
        isStopping = true;
        if (isPaused) isPaused = false;

        // For AI voices, show the loading dialog before stopping
        if (!isAIVoice) {
            stopSpeaking();
        } else {
            showLoadingDialogMini();
             stopSpeaking();
        }

        // Set indices for the new starting point
        currentSentenceIndex = sentenceIndex;
        playbackPage = currentPage;
        Log.d("ReadingModeActivity", "Starting to speak from sentence index: " + sentenceIndex);

        // Get sentence and generate audio
        Sentence sentenceToSpeak = currentPageSentences.get(currentSentenceIndex);
        String utteranceId = String.valueOf(currentSentenceIndex);
        currentSpeechSessionId++;
        final int sessionId = currentSpeechSessionId;
        isStopping = false;

        if (isAIVoice) {
            // Wait until TTS is no longer being reinitialized
            waitForReinitializationThenGenerateAudio(sentenceToSpeak, utteranceId, sessionId);
        } else {
            speakNextSentenceFromCurrentPage();
        }

        isSpeaking = true;
    }

    /**
     * Polls every 500 ms until reinitialisation ends. new Handler() binds to the calling thread's
     * looper, so this must run on a thread that has one. The queues are cleared only then, so
     * paths left by the previous run are dropped just before the new sentence is generated.
     */
    private void waitForReinitializationThenGenerateAudio(final Sentence sentence, final String utteranceId, final int sessionId) {
        if (isReinitializingTts) {
            // Wait more and try again
            final Handler handler = new Handler();
            handler.postDelayed(() -> waitForReinitializationThenGenerateAudio(sentence, utteranceId, sessionId), 500);
        } else {
            // TTS is initialized, generate audio
            audioQueue.clear();
            textQueue.clear();
            generateAudioFileOnnx(sentence, utteranceId, sessionId);
        }
    }


    /**
     * Each call builds a new dialog and replaces the field, so hideLoadingDialogMini dismisses
     * only the latest one. Kokoro gets a 12 s timeout, other voices 5 s; the 5 s task checks
     * isKokoro when it runs, not when it is posted.
     */
    public void showLoadingDialogMini() {
        runOnUiThread(() -> {
            customProgressDialogMini = new Dialog(this);
            customProgressDialogMini.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customProgressDialogMini.setCancelable(false);
            customProgressDialogMini.setContentView(R.layout.custom_loading_dialog_mini);

            if (customProgressDialogMini.getWindow() != null) {
                Window window = customProgressDialogMini.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.dimAmount = 0.2f;
                window.setAttributes(layoutParams);
            }

            customProgressDialogMini.show();

            // Handler to auto-dismiss the dialog after a timeout
            Handler handler = new Handler(Looper.getMainLooper());
            if (isKokoro) {
                if (isLoadingDialogMiniVisible()) {
                    handler.postDelayed(() -> {
                        // Check again in case it was dismissed before the timeout
                        if (isLoadingDialogMiniVisible()) {
                            hideLoadingDialogMini();
                            Log.w("ReadingModeActivity", "Loading dialog dismissed after timeout.");
                        }
                    }, 12000);
                }
            }
            handler.postDelayed(() -> {
                // Check again in case it was dismissed before the timeout
                if (isLoadingDialogMiniVisible() && !isKokoro) {
                    hideLoadingDialogMini();
                    Log.w("ReadingModeActivity", "Loading dialog dismissed after timeout.");
                }
            }, 5000);
        });
    }
    /**
     * The visibility check runs on the calling thread before posting; if a dialog is already
     * showing, no second one is created. It is dismissed after 1 s.
     */
    public void showLoadingDialogMiniShort() {
        if(isLoadingDialogMiniVisible()) {
            return;
        }
        runOnUiThread(() -> {
            customProgressDialogMini = new Dialog(this);
            customProgressDialogMini.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customProgressDialogMini.setCancelable(false);
            customProgressDialogMini.setContentView(R.layout.custom_loading_dialog_mini);

            if (customProgressDialogMini.getWindow() != null) {
                Window window = customProgressDialogMini.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.dimAmount = 0.2f;
                window.setAttributes(layoutParams);
            }

            customProgressDialogMini.show();

            // Handler to auto-dismiss the dialog after 1 second
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Check again in case it was dismissed before the timeout
                if (isLoadingDialogMiniVisible()) {
                    hideLoadingDialogMini();
                    Log.w("ReadingModeActivity", "Loading dialog dismissed after timeout.");
                }
            }, 1000);
        });
    }

    private boolean isLoadingDialogMiniVisible() {
        return customProgressDialogMini != null && customProgressDialogMini.isShowing();
    }

    public void hideLoadingDialogMini() {
        if (customProgressDialogMini != null && customProgressDialogMini.isShowing()) {
            customProgressDialogMini.dismiss();
        }
    }

    private void speakNextSentenceFromCurrentPage() {
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: Entered method.");
        // The rate is read from preferences for every sentence, so a changed speed applies from
        // the next sentence on.
        if(ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if(ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (currentSentenceIndex < currentPageSentences.size() ) {
            Sentence sentenceToSpeak = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);
                // This task only hands off again to generateAudioFileExecutor, so each request
                // passes through two pools.
                executorService.execute(() -> generateAudioFile(sentenceToSpeak, utteranceId));

        } else {
            Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: No more sentences in current page.");
            // Proceed to the next page
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: Proceeding to next page: " + playbackPage);
                displayPage(playbackPage);  // Update UI to the next page
                currentSentenceIndex = 0;  // Start from the first sentence of the next page

                // Extract sentences for the new page
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                speakNextSentenceFromCurrentPage();
            } else {
                // End of document reached
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: End of document reached. Stopping speech.");
                isSpeaking = false;
            }
        }
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: Exiting method.");
    }

    private void generateNextAudioChunk() {
        Log.d("ReadingModeActivity", "generateNextAudioChunk: Entered method.");
        if (currentSentenceIndex < currentPageSentences.size()) {
            Sentence sentenceToGenerate = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);

            Log.d("ReadingModeActivity", "generateNextAudioChunk: Generating audio for sentence with utteranceId: " + utteranceId);
            executorService.execute(() -> generateAudioFile(sentenceToGenerate, utteranceId));
        } else {
            // Same page advance as speakNextSentenceFromCurrentPage, but reaching the end of the
            // document leaves isSpeaking unchanged.
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "generateNextAudioChunk: Proceeding to next page: " + playbackPage);
                displayPage(playbackPage);
                currentSentenceIndex = 0;
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                generateNextAudioChunk();
            }
        }
        Log.d("ReadingModeActivity", "generateNextAudioChunk: Exiting method.");
    }


    /**
     * synthesizeToFile only queues the request; completion comes through onDone with the same
     * utteranceId. With ttsSpeak null nothing is queued and no onDone follows. ttsSave is not used
     * here.
     */
    private void generateAudioFile(Sentence sentence, String utteranceId) {


        Log.d("ReadingModeActivity", "generateAudioFile: Entered method with utteranceId: " + utteranceId);
        generateAudioFileExecutor.execute(() -> {
            String text = sentence.getText();
            String fileName = "sentence_" + utteranceId + ".wav";
            File audioFile = new File(getCacheDir(), fileName);

            Log.d("ReadingModeActivity", "generateAudioFile: Synthesizing audio for text: " + text + " into file: " + fileName);
            if(ttsSpeak != null) {
                ttsSpeak.synthesizeToFile(text, null, audioFile, utteranceId);

            }
            Log.d("ReadingModeActivity", "generateAudioFile: Exiting method.");
        });
    }
}
