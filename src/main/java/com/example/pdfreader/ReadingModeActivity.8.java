package com.example.pdfreader;

import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.k2fsa.sherpa.onnx.Main;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reading screen that speaks page text sentence by sentence, queues synthesized WAV files, plays
 * them in order and highlights the sentence being heard.
 */
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    private String documentKey;
    private int highlightSentenceIndex;
    private boolean isEditable;
    private Runnable playNextChunkRunnable;
    private int playbackPage;
    private LinearLayout textContainer;
    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    private List<Sentence> currentPageSentences = new ArrayList<>();
    private int currentSentenceIndex = -1;
    private TextToSpeech ttsSpeak;
    private Handler handler = new Handler();
    private boolean isDarkMode = false;
    private CustomScrollView scrollView;
    private SpannableString spannableString;

    private Queue<String> textQueue = new LinkedList<>();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Deque<String> audioQueue = new LinkedList<>();
    private List<String> playedAudioList = new ArrayList<>();
    private boolean isSpeaking = false;
    private boolean isPaused = false;
    private boolean isPlaying = false;
    private boolean isTrackTextEnabled = false;
    private Main mainInstance;
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * Sized to the core count, but synthesis is chained: each sentence is only submitted after the
     * previous one's completion callback, so generation runs one sentence at a time.
     */
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private String lastPlayedAudioFilePath;

    private boolean isAIVoice = false;
    private boolean isKokoro = false;
    private volatile boolean isStopping = false;

    public int sid = 0;
    /**
     * Read from synthesis callback threads. Results tagged with an older session id are dropped,
     * so audio from an earlier run never reaches the queue.
     */
    private volatile int currentSpeechSessionId = 0;

    /**
     * Starts synthesis for the sentence at currentSentenceIndex. Past the end of the page it moves
     * to the next page and recurses, so a page with no sentences is passed over. After the last
     * page it only clears isSpeaking.
     */
    private void speakNextSentenceFromCurrentPageOnnx() {
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Entered method.");

        if (isStopping) {
            Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Stopping in progress. Exiting.");
            return;
        }

        // The utterance id is the sentence's index within its page. Files are therefore named per
        // index, and each page reuses the same names.
        if (currentSentenceIndex < currentPageSentences.size()) {
            Sentence sentence = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);
            generateAudioFileOnnx(sentence, utteranceId, currentSpeechSessionId);
        } else {
            Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: No more sentences in current page.");
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Proceeding to next page: " + playbackPage);
                displayPage(playbackPage);

                currentSentenceIndex = 0;
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                speakNextSentenceFromCurrentPageOnnx();
            } else {
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: End of document reached. Stopping speech.");
                isSpeaking = false;
            }
        }
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Exiting method.");
    }

    /**
     * Same walk as speakNextSentenceFromCurrentPageOnnx, except there is no isStopping check and
     * nothing happens after the last page.
     */
    private void generateNextAudioChunkOnnx() {
        Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Entered method.");

        if (currentSentenceIndex < currentPageSentences.size()) {
            Sentence sentence = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);

            Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Generating audio for sentence with utteranceId: " + utteranceId);
            generateAudioFileOnnx(sentence, utteranceId, currentSpeechSessionId);
        } else {
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Proceeding to next page: " + playbackPage);

                displayPage(playbackPage);

                currentSentenceIndex = 0;
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                generateNextAudioChunkOnnx();
            }
        }
        Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Exiting method.");
    }

    /**
     * Synthesis runs on generateAudioFileExecutor. Queueing, playback and the index advance are
     * posted to the UI thread, so audioQueue and currentSentenceIndex only change there.
     */
    private void generateAudioFileOnnx(Sentence sentence, String utteranceId, final int sessionId) {
        generateAudioFileExecutor.execute(() -> {
            Log.d("ReadingModeActivity", "generateAudioFileOnnx: Entered method with utteranceId: " + utteranceId);
            String text = sentence.getText();
            String finalText = isKokoro ? removeDoubleQuotes(text) : text;
            // The chunk id is later parsed back from the text after the last underscore. For
            // example, ".../sentence_12.wav" gives 12, so this name pattern must stay in step with
            // those parsers.
            String outputFileName = "sentence_" + utteranceId + ".wav";
            File outFile = new File(getCacheDir(), outputFileName);

            Log.d("ReadingModeActivity", "generateAudioFileOnnx: Synthesizing audio for text: " + finalText + " into file: " + outputFileName);

            String outFilePath = outFile.getAbsolutePath();
            mainInstance.synthesizeToWav(getApplicationContext(), finalText, outFilePath, /*speed=*/getSavedPlaybackSpeed(), sid, new Main.SynthesisListener() {
                @Override
                public void onSynthesisComplete(boolean success, String outFilePath) {
                    // The session is checked before isStopping. A late result from an earlier
                    // session is discarded even after a new session has started.
                    if (sessionId != currentSpeechSessionId) {
                        Log.d("ReadingModeActivity", "generateAudioFileOnnx: Outdated synthesis result ignored (sessionId " + sessionId + ").");
                        return;
                    }

                    if (isStopping) {
                        Log.d("ReadingModeActivity", "generateAudioFileOnnx: Stopping in progress. Ignoring synthesis completion.");
                        return;
                    }

                    if (success) {
                        Log.d("ReadingModeActivity", "generateAudioFileOnnx: Synthesis complete for text: " + finalText);

                        executorService.execute(() -> runOnUiThread(() -> {
                            audioQueue.offer(outFilePath);

                            // For Kokoro, text under 30 characters starts playback only once at
                            // least two files are queued. Longer text, or any other voice, starts
                            // as soon as the player is idle.
                            if (finalText.length() < 30 && isKokoro) {
                                if (audioQueue.size() >= 2 && mediaPlayer != null && !isPlaying) {
                                    hideLoadingDialogMini();
                                    playNextChunk();
                                }
                            } else {
                                if (mediaPlayer != null && !isPlaying) {
                                    hideLoadingDialogMini();
                                    playNextChunk();
                                }
                            }

                            // The index advances only after a successful synthesis, which submits
                            // the next sentence. A failed synthesis leaves the index in place and
                            // ends the chain.
                            currentSentenceIndex++;
                            if (currentSentenceIndex < currentPageSentences.size()) {
                                speakNextSentenceFromCurrentPageOnnx();
                            }
                        }));
                    } else {
                        Log.e("ReadingModeActivity", "ONNX synthesis failed for text: " + finalText);
                        hideLoadingDialogMini();
                    }
                }
            });
            Log.d("ReadingModeActivity", "generateAudioFileOnnx: Exiting method.");
        });
    }

    /**
     * Removes straight and curly double quotes and turns curly single quotes into apostrophes. For
     * example, “It’s” becomes It's. Null input returns null.
     */
    private String removeDoubleQuotes(String text) {
        if (text == null) {
            return null;
        }

        String result = text.replaceAll("[\"“”„‟]", "");
        result = result.replaceAll("[‘’]", "'");
        return result;
    }


    /**
     * Plays the head of audioQueue. Does nothing while stopped or paused. If the queue is empty,
     * it polls while the page has sentences left, or moves playback to the next page.
     */
    private void playNextChunk() {
        if (!isSpeaking || isPaused) {
            Log.d("ReadingModeActivity", "Speaking has been stopped or paused. Skipping playNextChunk.");
            return;
        }

        if (mediaPlayer == null) {
            Log.w("ReadingModeActivity", "MediaPlayer is null, cannot play next chunk.");
            return;
        }
        if (!audioQueue.isEmpty()) {
            String currentAudioChunk = audioQueue.poll();
            // The played file is kept so that pausing can recover the chunk id of the sentence
            // last heard.
            playedAudioList.add(currentAudioChunk);

            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(currentAudioChunk);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    // A pause that arrives during async preparation keeps the prepared chunk from
                    // starting.
                    if (!isPaused) {
                        isPlaying = true;
                        mediaPlayer.start();

                        // The chunk id is the sentence index on the playback page, used both to
                        // highlight and to save the resume point.
                        String[] parts = currentAudioChunk.split("_");
                        int chunkId = Integer.parseInt(parts[parts.length - 1].replace(".wav", ""));
                        executorService.execute(() -> {
                            highlightSentenceIndex = chunkId;
                            if (!isEditable) {
                                highlightSentence(chunkId);
                            }
                        });
                        updatePlaybackState(3);
                        // Only the AI voice without Kokoro advances on completion. The other paths
                        // schedule the next chunk slightly before the end to close the gap between
                        // files. For example, a 3000 ms Kokoro clip queues the next one at 2800
                        // ms, and other voices at 2950 ms.
                        if (isAIVoice && !isKokoro) {
                            mediaPlayer.setOnCompletionListener(mpCompletion -> {
                                playNextChunk();
                            });
                        } else if (isAIVoice && isKokoro) {
                            long delay = mediaPlayer.getDuration() - 200;
                            // A clip no longer than the lead time schedules nothing here.
                            if (delay > 0) {
                                playNextChunkRunnable = this::playNextChunk;
                                handler.postDelayed(playNextChunkRunnable, delay);
                            }
                        } else {
                            long delay = mediaPlayer.getDuration() - 50;
                            if (delay > 0) {
                                playNextChunkRunnable = this::playNextChunk;
                                handler.postDelayed(playNextChunkRunnable, delay);
                            }
                        }
                    }
                });

            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error setting data source for MediaPlayer", e);
            }
        } else {
            if (currentSentenceIndex < currentPageSentences.size()) {
                Log.d("ReadingModeActivity", "Audio queue empty, waiting for the next audio chunk for current page...");
                showLoadingDialogMiniShort();
                // The check repeats every 500 ms until synthesis queues a file.
                handler.postDelayed(this::playNextChunk, 500);
            } else {
                if (playbackPage < pagesText.size() - 1) {
                    playbackPage++;
                    isPlaying = false;
                    displayPage(playbackPage);

                    // Keeps the displayed page equal to playbackPage. Otherwise highlightSentence
                    // would treat the user as browsing elsewhere and clear the highlight.
                    currentPage = playbackPage;
                    updateToolbarTitle();

                    currentSentenceIndex = 0;
                    currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                    if (isAIVoice) {
                        generateNextAudioChunkOnnx();
                    } else {
                        generateNextAudioChunk();
                    }
                } else {
                    isSpeaking = false;
                }
            }
        }
    }

    /**
     * The player is released and replaced with a fresh instance, so callers must not hold on to
     * the old reference.
     */
    private void handleMediaPlayerError() {
        Log.e("ReadingModeActivity", "MediaPlayer encountered an error. Releasing and recreating.");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
    }


    /**
     * Returns -1 when the text after the last underscore is not a number.
     */
    private int extractChunkId(String filePath) {
        try {
            String[] parts = filePath.split("_");
            String lastPart = parts[parts.length - 1].replace(".wav", "");
            return Integer.parseInt(lastPart);
        } catch (NumberFormatException e) {
            Log.e("ReadingModeActivity", "Failed to extract chunk ID from file path: " + filePath, e);
        }
        return -1;
    }

    /**
     * Highlights one sentence at a time: every BackgroundColorSpan is removed before the new one
     * is added. While the user views a page other than the playback page, highlights are cleared
     * instead.
     */
    private void highlightSentence(final int sentenceIndex) {
        Log.d("ReadingModeActivity", "highlightSentence: Highlighting sentence index: " + sentenceIndex);

        runOnUiThread(() -> {
            if (currentPage != playbackPage) {
                Log.d("ReadingModeActivity", "highlightSentence: currentPage (" + currentPage + ") does not match playbackPage (" + playbackPage + "). Clearing highlights.");
                clearSentenceHighlight();
                return;
            }

            if (spannableString == null) {
                Log.e("ReadingModeActivity", "highlightSentence: SpannableString is null.");
                return;
            }

            if (currentPageSentences == null || sentenceIndex < 0 || sentenceIndex >= currentPageSentences.size()) {
                Log.w("ReadingModeActivity", "highlightSentence: Invalid sentence index: " + sentenceIndex + ". Total sentences: " + (currentPageSentences != null ? currentPageSentences.size() : "null"));
                clearSentenceHighlight();
                return;
            }

            Sentence currentSentence = currentPageSentences.get(sentenceIndex);
            if (currentSentence == null || currentSentence.getText() == null) {
                Log.e("ReadingModeActivity", "highlightSentence: Sentence or sentence text is null.");
                return;
            }

            Log.d("ReadingModeActivity", "highlightSentence: Sentence text to highlight: " + currentSentence.getText());

            String fullText = spannableString.toString();
            Log.d("ReadingModeActivity", "highlightSentence: Full text length: " + fullText.length());

            BackgroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spans) {
                spannableString.removeSpan(span);
            }

            // Locates the sentence by text. When the same sentence appears more than once on the
            // page, the first occurrence is highlighted.
            int start = fullText.indexOf(currentSentence.getText());
            int end = start + currentSentence.getText().length();

            if (start == -1 || end < 0 || end > fullText.length()) {
                Log.e("ReadingModeActivity", "highlightSentence: Invalid span indices: start=" + start + ", end=" + end + ", text length=" + fullText.length());
                return;
            }

            int colorTextDark = ContextCompat.getColor(this, R.color.highlight_dark_darkYellow);
            int colorTextRegular = ContextCompat.getColor(this, R.color.highlight_regular_lightBlue);

            Log.d("ReadingModeActivity", "highlightSentence: Applying highlight to text between start=" + start + " and end=" + end);

            if (isDarkMode) {
                spannableString.setSpan(new BackgroundColorSpan(colorTextDark), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new BackgroundColorSpan(colorTextRegular), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (textContainer != null && textContainer.getChildCount() > 0) {
                View view = textContainer.getChildAt(0);
                if (view instanceof TextView) {
                    TextView pageTextView = (TextView) view;
                    pageTextView.setText(spannableString);
                    if (isTrackTextEnabled) {
                        adjustScrollIfNecessary(pageTextView, start);
                    }
                } else {
                    Log.w("ReadingModeActivity", "highlightSentence: First child of textContainer is not a TextView.");
                }
            } else {
                Log.w("ReadingModeActivity", "highlightSentence: textContainer is null or empty.");
            }
        });
    }

    private void clearSentenceHighlight() {
        runOnUiThread(() -> {
            if (spannableString != null) {
                BackgroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
                for (BackgroundColorSpan span : spans) {
                    spannableString.removeSpan(span);
                }
                if (textContainer != null && textContainer.getChildCount() > 0) {
                    View view = textContainer.getChildAt(0);
                    if (view instanceof TextView) {
                        TextView pageTextView = (TextView) view;
                        pageTextView.setText(spannableString);
                    } else {
                        Log.w("ReadingModeActivity", "clearSentenceHighlight: First child of textContainer is not a TextView.");
                    }
                } else {
                    Log.w("ReadingModeActivity", "clearSentenceHighlight: textContainer is null or empty.");
                }
            } else {
                Log.w("ReadingModeActivity", "clearSentenceHighlight: SpannableString is null.");
            }
        });
    }

    /**
     * Scrolls only when the sentence's line sits within four line heights of the top or bottom
     * edge. For example, with a 1000 px viewport and the line top at 5000, it scrolls to 4900,
     * placing the line a tenth of the way down. The result is clamped at 0.
     */
    private void adjustScrollIfNecessary(TextView pageTextView, int startIndex) {
        Layout layout = pageTextView.getLayout();
        // The layout is null before the TextView has been measured. In that case no scroll is
        // attempted.
        if (layout == null) {
            return;
        }

        int lineForStart = layout.getLineForOffset(startIndex);
        int startOfLineY = layout.getLineTop(lineForStart);

        int scrollViewHeight = scrollView.getHeight();
        int lineHeight = pageTextView.getLineHeight();

        int visibleTop = scrollView.getScrollY();
        int visibleBottom = visibleTop + scrollViewHeight;

        int marginThreshold = lineHeight * 4;

        if (startOfLineY >= visibleTop + marginThreshold && startOfLineY <= visibleBottom - marginThreshold) {
            Log.d("ReadingModeActivity", "adjustScrollIfNecessary: Highlighted text is already visible. No need to scroll.");
            return;
        }

        Log.d("ReadingModeActivity", "adjustScrollIfNecessary: Scrolling to make highlighted text visible.");

        int desiredScrollY = startOfLineY - scrollViewHeight / 10;

        desiredScrollY = Math.max(desiredScrollY, 0);

        int finalDesiredScrollY = desiredScrollY;
        scrollView.post(() -> scrollView.smoothScrollTo(0, finalDesiredScrollY));
    }

    private void resumeSpeaking() {
        ImageButton pause = findViewById(R.id.buttonPause);

        if (mediaPlayer != null && isPaused) {
            mediaPlayer.start();
            isPaused = false;
            isPlaying = true;
            updatePlaybackState(3);
            pause.setImageResource(R.drawable.pause_black);
            Log.d("ReadingModeActivity", "Resumed playback");
        }
    }

    /**
     * Toggles between pause and resume. Every call saves reading progress, whichever way it
     * toggles.
     */
    private void pauseSpeaking() {
        Log.d("ReadingModeActivity", "Pausing playback");
        ImageButton pause = findViewById(R.id.buttonPause);

        if (mediaPlayer != null) {
            if (isPaused) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    isPaused = false;
                    isPlaying = true;
                    updatePlaybackState(3);
                    if (isDarkMode) {
                        pause.setImageResource(R.drawable.pause_white2);
                    } else {
                        pause.setImageResource(R.drawable.pause_black);
                    }
                    Log.d("ReadingModeActivity", "Resuming playback");
                    if (isKokoro) {
                        // On resume the early-advance timer is rebuilt from the remaining time.
                        // For example, with a 4000 ms duration at position 1500, Kokoro schedules
                        // the next chunk after 2300 ms, and other voices after 2450 ms.
                        long delay = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() - 200;
                        if (delay > 0) {
                            playNextChunkRunnable = this::playNextChunk;
                            handler.postDelayed(playNextChunkRunnable, delay);
                        }
                    } else {
                        long delay = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() - 50;
                        if (delay > 0) {
                            playNextChunkRunnable = this::playNextChunk;
                            handler.postDelayed(playNextChunkRunnable, delay);
                        }
                    }
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                isPaused = true;
                isPlaying = false;
                updatePlaybackState(2);
                if (isDarkMode) {
                    pause.setImageResource(R.drawable.play_white2);
                } else {
                    pause.setImageResource(R.drawable.play_black);
                }
                Log.d("ReadingModeActivity", "Pausing playback");
                // The resume point comes from the last chunk handed to the player, paired with the
                // playback page rather than the page on screen.
                if (!playedAudioList.isEmpty()) {
                    String lastAudioChunk = playedAudioList.get(playedAudioList.size() - 1);
                    String[] parts = lastAudioChunk.split("_");
                    int chunkId = Integer.parseInt(parts[parts.length - 1].replace(".wav", ""));
                    saveLastPlayedIndices(chunkId);
                    saveLastPlayedPage(documentKey, playbackPage);
                    lastPlayedAudioFilePath = lastAudioChunk;
                }

                // The pending early-advance callback is cancelled, so the next chunk cannot start
                // while paused.
                if (playNextChunkRunnable != null) {
                    handler.removeCallbacks(playNextChunkRunnable);
                    playNextChunkRunnable = null;
                }
            }
        } else {
            Log.w("ReadingModeActivity", "MediaPlayer is null, cannot pause or resume playback.");
        }
        saveReadingProgress();
    }

    /**
     * Resets playback to the start of the page and empties every queue. The session id and the
     * isStopping flag are left unchanged.
     */
    private void stopSpeaking() {
        if (ttsSpeak.isSpeaking()) {
            ttsSpeak.stop();
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (isMediaPlayerInValidState()) {
                mediaPlayer.reset();
            }
        } else {
            Log.w("ReadingModeActivity", "MediaPlayer is null, cannot stop or reset.");
        }

        isSpeaking = false;
        isPaused = false;
        isPlaying = false;
        currentSentenceIndex = 0;

        audioQueue.clear();
        textQueue.clear();
        playedAudioList.clear();

        if (playNextChunkRunnable != null) {
            handler.removeCallbacks(playNextChunkRunnable);
            playNextChunkRunnable = null;
        }

        clearSentenceHighlight();
    }

    private void skipForward() {
        Log.d("ReadingModeActivity", "skipForward called");

        if (playNextChunkRunnable != null) {
            handler.removeCallbacks(playNextChunkRunnable);
            playNextChunkRunnable = null;
        }

        // Only skips when another file is already queued. Otherwise the current chunk keeps
        // playing, but its early-advance timer has been cancelled.
        if (!audioQueue.isEmpty()) {
            mediaPlayer.stop();
            playNextChunk();
        }
    }

    /**
     * A sentence of page text with its index. Sentence lookup in this class uses the list
     * position, not the index field.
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
}
