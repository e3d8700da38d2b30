package com.example.pdfreader;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.k2fsa.sherpa.onnx.Main;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reading screen that speaks text and converts pages into merged WAV audio, with either the
 * platform engine or an ONNX model.
 */
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
            CustomActionModeCallback.OnCustomActionModeListener {
    /**
     * Static, so the page texts are shared by all instances of this activity.
     */
    private static List<String> pdfTextList = new ArrayList<>();

    private String startPageForFileName;
    private String endPageForFileName;

    private TextToSpeech ttsSpeak;
    private TextToSpeech ttsSave;

    /**
     * Runs the document jobs and the platform synthesizeToFile calls.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    private TextView progressText;

    private ProgressBar progressBar;
    private LinearLayout progressContainer;
    private List<String> pagesText = new ArrayList<>();

    private boolean isAIVoice = false;
    /**
     * When true, double quotes are stripped before ONNX synthesis.
     */
    private boolean isKokoro = false;  // Track if the selected model is Kokoro
    /**
     * Maps a chunk id to its text; filled by splitTextIntoChunksOnnx and read by id in the
     * synthesis loops.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();

    private List<Integer> indicesWithNewLines = new ArrayList<>();

    private Main mainInstance;

    /**
     * Speaker id passed to synthesizeToWav.
     */
    public int sid = 0;  // Default to first speaker

    /**
     * Converts every page of the chosen source into audio on a background thread: it counts
     * chunks, synthesizes sentence-aligned chunks one at a time, and then merges the files.
     */
    private void extractTextForEntireDocument(boolean isPdf) {
        List<String> wavFiles = new ArrayList<>();
        List<String> audioFilesWithSilence = new ArrayList<>();
        StringBuilder pendingText = new StringBuilder(); // Buffer for incomplete sentences
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();
        AtomicInteger chunkProcessingIndex = new AtomicInteger(); // Shared chunk index

        executorService.execute(() -> {
            try {
                List<String> path = isPdf ? pdfTextList : pagesText;
                int totalChunks = 0;
                int totalPages = path.size();

                // This first pass only counts chunks, page by page, to give the progress bar and
                // timer a total. The second pass splits text cut at sentence ends, so its count
                // can differ from this one.
                for (int currentPage=0; currentPage < totalPages; currentPage++) {
                    String pageText = path.get(currentPage).trim();

                    List<String> chunks = new ArrayList<>();
                    chunks.add(pageText);

                    // With a start index of 0, the returned end index equals the number of chunks
                    // on this page.
                    totalChunks += splitTextIntoChunksOnnx(chunks, 0);

                }

                // Only the PDF path hands the timer two fewer chunks than were counted, e.g. 12
                // counted gives 10; the log line below prints this adjusted value for both paths.
                int adjustedTotalChunks = totalChunks - 2;
                if (isPdf) {
                    synthesisTimer.setTotalChunks(adjustedTotalChunks);
                }
                else {
                    synthesisTimer.setTotalChunks(totalChunks);
                }
                Log.i("ReadingModeActivity", "Total chunks set to: " + adjustedTotalChunks);

                int processedChunks = 0; // Keep track of the number of processed chunks

                for (int currentPage = 0; currentPage < totalPages; currentPage++) {
                    String pageText = path.get(currentPage).trim();

                    pendingText.append(pageText).append(" "); // Add page text to buffer
                    String completeSentences = pendingText.toString();

                    // The returned index is an exclusive end. The substring and the delete below
                    // both cut at it, so the spoken text and the buffer stay in step, and a
                    // sentence split across a page break is carried into the next page.
                    int lastSentenceEndIndex = getLastSentenceEnd(completeSentences);

                    String validSentences = completeSentences.substring(0, lastSentenceEndIndex).trim();
                    pendingText.delete(0, lastSentenceEndIndex);

                    // Text under 10 characters after trimming is skipped, but it has already been
                    // cut from the buffer above, so it is not carried to the next page.
                    if (!validSentences.isEmpty() && validSentences.length() >= 10) {
                        List<String> chunks = new ArrayList<>();
                        chunks.add(validSentences);

                        // Chunk ids keep rising across pages, so each page's chunks get new keys
                        // in chunkIdToTextMap. splitTextIntoChunksOnnx returns the end of that
                        // range, and the chunks for this page are ids [startChunkIndex,
                        // currentChunkIndex).
                        int startChunkIndex = chunkProcessingIndex.get();
                        int currentChunkIndex = splitTextIntoChunksOnnx(chunks, startChunkIndex);

                        for (int chunkId = startChunkIndex; chunkId < currentChunkIndex; chunkId++) {
                            String chunkText = chunkIdToTextMap.get(chunkId);
                            chunkText = chunkText.trim();
                            if (!chunkText.isEmpty() && chunkText.length() >= 10) {
                                // Generate WAV file for the chunk
                                long startTime = System.currentTimeMillis();
                                String tempFilePath = isAIVoice
                                        ? saveTextToTempAudioFileOnnx(getApplicationContext(), chunkText, currentPage + 1)
                                        : saveTextToTempAudioFile(chunkText, currentPage + 1);
                                long endTime = System.currentTimeMillis();

                                // Record execution time
                                synthesisTimer.recordChunkTime(endTime - startTime);

                                if (tempFilePath != null) {
                                    File tempFile = new File(tempFilePath);
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        Log.i("ReadingModeActivity", "Temporary WAV file created: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                        wavFiles.add(tempFilePath);

                                        // Add silence to the WAV file
                                        String audioFileWithSilence = addSilenceToSentence(tempFilePath, chunkId, chunkText.length());
                                        if (audioFileWithSilence != null) {
                                            File audioFileWithSilenceFile = new File(audioFileWithSilence);
                                            if (audioFileWithSilenceFile.exists() && audioFileWithSilenceFile.length() > 0) {
                                                Log.i("ReadingModeActivity", "Silence added to audio: " + audioFileWithSilence + " (Size: " + audioFileWithSilenceFile.length() + " bytes)");
                                                audioFilesWithSilence.add(audioFileWithSilence);
                                            } else {
                                                Log.e("ReadingModeActivity", "Failed to add silence to audio for chunk " + (chunkId + 1));
                                                // If silence cannot be added, the chunk keeps its
                                                // unpadded file, so every synthesized chunk still
                                                // has exactly one entry in this list.
                                                audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                            }
                                        } else {
                                            Log.e("ReadingModeActivity", "Silence file path is null for chunk " + (chunkId + 1));
                                            audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                        }
                                    } else {
                                        Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for chunk of page " + (currentPage + 1));
                                    }
                                }

                                // Update progress bar after processing each chunk
                                processedChunks++;
                                // The float cast keeps the division from truncating to 0 until the
                                // last chunk; e.g. 3 of 12 chunks gives (3 / 12f) * 100 = 25.
                                int progress = (int) ((processedChunks / (float) totalChunks) * 100);
                                updateProgress(progress);
                            } else {
                                Log.i("ReadingModeActivity", "Skipped empty or very short chunk for page " + (currentPage + 1) + ", chunk " + (chunkId + 1));
                            }
                        }

                        // Update the shared chunk index after processing
                        chunkProcessingIndex.set(currentChunkIndex);
                    } else {
                        Log.i("ReadingModeActivity", "Skipped empty or very short text on page " + (currentPage + 1));
                    }
                }
                // Process any leftover text (remainder in the buffer)
                if (pendingText.length() > 0) {
                    String finalChunk = pendingText.toString().trim();
                    if (!finalChunk.isEmpty() && finalChunk.length() >= 10) {
                        long startTime = System.currentTimeMillis();

                        String tempFilePath = isAIVoice
                                ? saveTextToTempAudioFileOnnx(getApplicationContext(), finalChunk, totalPages + 1)
                                : saveTextToTempAudioFile(finalChunk, totalPages + 1);

                        long endTime = System.currentTimeMillis();

                        // Record execution time
                        synthesisTimer.recordChunkTime(endTime - startTime);

                        if (tempFilePath != null) {
                            File tempFile = new File(tempFilePath);
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.i("ReadingModeActivity", "Temporary WAV file created for remaining text: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                wavFiles.add(tempFilePath);
                            } else {
                                Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // Merge WAV files and clean up
                mergeAudioFiles(wavFiles, processedChunks, totalChunks);

            } catch (Exception e) {
                // Views may only be touched on the UI thread, and this block runs on a pool
                // thread.
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(ReadingModeActivity.this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    resetAppState();
                });
                Log.e("ReadingModeActivity", "Error during text extraction for entire document", e);
            }
        });
    }

    /**
     * Same pipeline as for the whole document, limited to startPage..endPage. Both are 1-based and
     * inclusive; e.g. 3 and 5 read list indices 2, 3 and 4 and set the name suffixes "_3" and
     * "-5".
     */
    private void extractTextForPageRange(boolean isPdf, int startPage, int endPage) {
        List<String> wavFiles = new ArrayList<>();
        List<String> audioFilesWithSilence = new ArrayList<>();
        StringBuilder pendingText = new StringBuilder(); // Buffer for incomplete sentences
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();
        AtomicInteger chunkProcessingIndex = new AtomicInteger(); // Shared chunk index

        startPageForFileName = "_" + startPage;
        endPageForFileName = "-" + endPage;

        executorService.execute(() -> {
            try {
                List<String> path = isPdf ? pdfTextList : pagesText;

                Log.i("ReadingModeActivity", "extract text for page range - isPdf: " + isPdf);

                // Dry run to calculate total chunks for all pages
                int totalChunks = 0;
                // Each page overwrites indicesWithNewLines, so after this loop it holds only the
                // last page's indices.
                for (int currentPage = startPage-1; currentPage < endPage; currentPage++) {
                    String pageText = path.get(currentPage).trim();

                    List<String> chunks = new ArrayList<>();
                    chunks.add(pageText);

                    indicesWithNewLines = extractNewLineIndicesFromPage(pageText);

                    totalChunks += splitTextIntoChunksOnnx(chunks, 0);
                }

                int adjustedTotalChunks = totalChunks - 2;

                if (isPdf) {
                    synthesisTimer.setTotalChunks(adjustedTotalChunks);
                }
                else {
                    synthesisTimer.setTotalChunks(totalChunks);
                }
                Log.i("ReadingModeActivity", "Total chunks set to: " + adjustedTotalChunks);

                int processedChunks = 0; // Keep track of the number of processed chunks

                for (int currentPage = startPage - 1; currentPage < endPage; currentPage++) {
                    String pageText = path.get(currentPage).trim();

                    pendingText.append(pageText).append(" "); // Add page text to buffer
                    String completeSentences = pendingText.toString();

                    int lastSentenceEndIndex = getLastSentenceEnd(completeSentences);

                    String validSentences = completeSentences.substring(0, lastSentenceEndIndex).trim();
                    pendingText.delete(0, lastSentenceEndIndex);

                    if (!validSentences.isEmpty() && validSentences.length() >= 10) {
                        List<String> chunks = new ArrayList<>();
                        chunks.add(validSentences);

                        int startChunkIndex = chunkProcessingIndex.get();
                        int currentChunkIndex = splitTextIntoChunksOnnx(chunks, startChunkIndex);

                        for (int chunkId = startChunkIndex; chunkId < currentChunkIndex; chunkId++) {
                            String chunkText = chunkIdToTextMap.get(chunkId);
                            chunkText = chunkText.trim();
                            if (!chunkText.isEmpty() && chunkText.length() >= 10) {
                                // Generate WAV file for the chunk
                                long startTime = System.currentTimeMillis();
                                String tempFilePath = isAIVoice
                                        ? saveTextToTempAudioFileOnnx(getApplicationContext(), chunkText, currentPage + 1)
                                        : saveTextToTempAudioFile(chunkText, currentPage + 1);
                                long endTime = System.currentTimeMillis();

                                // Record execution time
                                synthesisTimer.recordChunkTime(endTime - startTime);

                                if (tempFilePath != null) {
                                    File tempFile = new File(tempFilePath);
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        Log.i("ReadingModeActivity", "Temporary WAV file created: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                        wavFiles.add(tempFilePath);

                                        // Add silence to the WAV file
                                        String audioFileWithSilence = addSilenceToSentence(tempFilePath, chunkId, chunkText.length());
                                        if (audioFileWithSilence != null) {
                                            File audioFileWithSilenceFile = new File(audioFileWithSilence);
                                            if (audioFileWithSilenceFile.exists() && audioFileWithSilenceFile.length() > 0) {
                                                Log.i("ReadingModeActivity", "Silence added to audio: " + audioFileWithSilence + " (Size: " + audioFileWithSilenceFile.length() + " bytes)");
                                                audioFilesWithSilence.add(audioFileWithSilence);
                                            } else {
                                                Log.e("ReadingModeActivity", "Failed to add silence to audio for chunk " + (chunkId + 1));
                                                audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                            }
                                        } else {
                                            Log.e("ReadingModeActivity", "Silence file path is null for chunk " + (chunkId + 1));
                                            audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                        }
                                    } else {
                                        Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for chunk of page " + (currentPage + 1));
                                    }
                                }

                                // Update progress bar after processing each chunk
                                processedChunks++;
                                int progress = (int) ((processedChunks / (float) totalChunks) * 100);
                                updateProgress(progress);
                            } else {
                                Log.i("ReadingModeActivity", "Skipped empty or very short chunk for page " + (currentPage + 1) + ", chunk " + (chunkId + 1));
                            }
                        }

                        // Update the shared chunk index after processing
                        chunkProcessingIndex.set(currentChunkIndex);
                    } else {
                        Log.i("ReadingModeActivity", "Skipped empty or very short text on page " + (currentPage + 1));
                    }
                }


                // Process any leftover text (remainder in the buffer)
                if (pendingText.length() > 0) {
                    String finalChunk = pendingText.toString().trim();
                    if (!finalChunk.isEmpty() && finalChunk.length() >= 10) {
                        long startTime = System.currentTimeMillis();

                        // The leftover text is named after page endPage + 1, one past the range.
                        String tempFilePath = isAIVoice
                                ? saveTextToTempAudioFileOnnx(getApplicationContext(), finalChunk, endPage + 1)
                                : saveTextToTempAudioFile(finalChunk, endPage + 1);

                        long endTime = System.currentTimeMillis();

                        // Record execution time
                        synthesisTimer.recordChunkTime(endTime - startTime);

                        if (tempFilePath != null) {
                            File tempFile = new File(tempFilePath);
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.i("ReadingModeActivity", "Temporary WAV file created for remaining text: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                wavFiles.add(tempFilePath);
                            } else {
                                Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // Merge WAV files and clean up
                mergeAudioFiles(wavFiles, processedChunks, totalChunks);

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(ReadingModeActivity.this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    resetAppState();
                });
                Log.e("ReadingModeActivity", "Error during text extraction for page range", e);
            }
        });
    }

    private void updateProgress(int progress) {
        runOnUiThread(() -> {
            // The bar animates from its current value, so each update slides on from the last
            // percentage over 500 ms.
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
            animation.setDuration(500); // Set animation duration
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();

            progressText.setText(progress + "%");
        });
    }

    /**
     * Returns the path of a WAV file with more than a header, or null on empty text, failure,
     * timeout or interrupt. The call blocks the caller for up to 30 s for synthesis, plus up to 10
     * s for executor shutdown.
     */
    private String saveTextToTempAudioFileOnnx(Context context, String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d("ReadingModeActivity", "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }
        String cleanedText = text;
        if (isKokoro) {
            // Double quotes are removed only for the Kokoro model; other models receive the text
            // unchanged.
            cleanedText = removeDoubleQuotes(text);  // Remove double quotes if the model is Kokoro
        }
        // Executor that runs the synthesis job; keep at least one thread
        int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        ExecutorService executorService = Executors.newFixedThreadPool(numThreads);

        // Synchronization primitives
        CountDownLatch latch = new CountDownLatch(1); // To wait for synthesis completion
        AtomicBoolean synthesisCompleted = new AtomicBoolean(false);
        // A one-element array lets the listener pass the path out of the lambda. The write is
        // visible to this thread because countDown happens-before the return from await.
        String[] outputFilePath = new String[1];

        try {
            // Submit the TTS job to the executor
            String finalCleanedText = cleanedText;
            executorService.execute(() -> {
                try {
                    // Create a temporary file
                    File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", context.getCacheDir());
                    String filePath = tempFile.getAbsolutePath();
                    Log.d("ReadingModeActivity", "Created temp file: " + filePath);

                    // Set up the synthesis listener
                    Main.SynthesisListener synthesisListener = new Main.SynthesisListener() {
                        @Override
                        public void onSynthesisComplete(boolean isSuccess, String tempfilePath) {
                            if (isSuccess) {
                                Log.d("ReadingModeActivity", "TTS synthesis completed successfully for page " + pageNumber);
                                synthesisCompleted.set(true);
                                // The path created above is returned, not the one the listener
                                // reports.
                                outputFilePath[0] = filePath; // Use the main file path
                            } else {
                                Log.e("ReadingModeActivity", "TTS synthesis failed for page " + pageNumber);
                            }
                            latch.countDown(); // Signal the synthesis is done
                        }
                    };

                    // Synthesize text to the WAV file
                    Log.d("ReadingModeActivity", "Starting ONNX synthesis for text of length: " + finalCleanedText.length());

                    mainInstance.synthesizeToWav(context, finalCleanedText, filePath, getSavedPlaybackSpeed(), sid, synthesisListener);

                } catch (Exception e) {
                    Log.e("ReadingModeActivity", "Error during synthesis for page " + pageNumber, e);
                    // Without this countDown a thrown exception would leave the wait below blocked
                    // for the full 30 seconds.
                    latch.countDown(); // Ensure the latch is decremented to avoid hanging
                }
            });

            // Wait for the TTS synthesis to complete (up to 30 seconds)
            if (!latch.await(30, TimeUnit.SECONDS)) {
                Log.e("ReadingModeActivity", "Synthesis timed out for page " + pageNumber);
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("ReadingModeActivity", "Error waiting for synthesis to complete for page " + pageNumber, e);
            return null;
        } finally {
            // Shutdown the executor and wait for it to terminate
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                    Log.w("ReadingModeActivity", "Executor did not terminate in time and was forcibly shut down.");
                }
            } catch (InterruptedException e) {
                Log.e("ReadingModeActivity", "Interrupted while shutting down executor.", e);
                executorService.shutdownNow();
            }
        }

        // Return the audio file path if synthesis was successful
        if (synthesisCompleted.get() && outputFilePath[0] != null) {
            File outputFile = new File(outputFilePath[0]);
            // A canonical WAV header is 44 bytes, so a file of 44 bytes or less holds no samples.
            if (outputFile.length() > 44) {
                Log.d("ReadingModeActivity", "Synthesis completed successfully, returning file path");
                return outputFilePath[0];
            } else {
                Log.e("ReadingModeActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
            }
        } else {
            Log.e("ReadingModeActivity", "Failed to generate audio file for page " + pageNumber);
        }

        return null;
    }
    /**
     * Writes the text to a temporary WAV through the platform engine and blocks until it finishes,
     * fails or 30 s pass. Returns null for empty text, a header-only file or an exception.
     */
    private String saveTextToTempAudioFile(String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }

        // Reinitialize TTS engines if required
        if (ttsSave == null) {
            Log.w("ReadingModeActivity", "ttsSave is null. Reinitializing TTS.");
            reinitializeTTS();
        }

        try {
            // Create a temporary WAV file
            File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", getCacheDir());
            String filePath = tempFile.getAbsolutePath();

            // Use CountDownLatch to wait for the synthesis to complete
            CountDownLatch latch = new CountDownLatch(1);

            // Create an utterance progress listener to handle TTS events
            UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // TTS started, no action needed here
                }

                @Override
                public void onDone(String utteranceId) {
                    latch.countDown();  // Signal that TTS has completed
                }

                @Override
                @Deprecated
                public void onError(String utteranceId) {
                    Log.e("ReadingModeActivity", "Error in TTS for page " + pageNumber);
                    latch.countDown();  // Signal that there was an error
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e("ReadingModeActivity", "Error in TTS for page " + pageNumber + " with error code: " + errorCode);
                    latch.countDown();  // Signal that there was an error
                }
            };

            // Attach the listener and apply the saved speech rate
            if (ttsSave != null) {
                // The listener is replaced on every call and every request uses the same utterance
                // id, so only one file per engine can be tracked at a time.
                ttsSave.setOnUtteranceProgressListener(utteranceProgressListener);
                ttsSave.setSpeechRate(getSavedPlaybackSpeed());
            }

            // Introduce a small delay to ensure TTS engine is ready
            Thread.sleep(100);  // 100ms delay to stabilize the engine

            // Prepare parameters for synthesizing text to a file
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");

            // Use ExecutorService to handle the TTS synthesis in a controlled manner
            executorService.execute(() -> {
                // The field is read once so a reinitialization between the check and the call
                // cannot swap the engine.
                TextToSpeech engine = ttsSave;
                if (engine != null) {
                    engine.synthesizeToFile(text, params, tempFile, "utteranceId");
                }
            });

            // Wait for TTS to finish (with timeout for safety)
            latch.await(30, TimeUnit.SECONDS);  // Max wait time is 30 seconds

            // Check if the audio file was created and contains valid data
            File audioFile = new File(filePath);
            if (audioFile.length() <= 44) {  // Check if the file size is sufficient (44 bytes is minimum for WAV header)
                Log.e("ReadingModeActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            }

            return filePath;

        } catch (IOException | InterruptedException e) {
            Log.e("ReadingModeActivity", "Error creating temporary file for page " + pageNumber, e);
            return null;
        }
    }

    /**
     * Shuts down both engines before replacing them, so the old instances release their binding to
     * the TTS service. The new engines report readiness through this activity's onInit.
     */
    public void reinitializeTTS() {
        if (ttsSpeak != null) {
            ttsSpeak.shutdown();
        }
        if (ttsSave != null) {
            ttsSave.shutdown();
        }

        ttsSpeak = new TextToSpeech(this, this, "com.google.android.tts");
        ttsSave = new TextToSpeech(this, this, "com.google.android.tts");

        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
        Log.i("ReadingModeActivity", "TTS engines reinitialized.");
    }

}
