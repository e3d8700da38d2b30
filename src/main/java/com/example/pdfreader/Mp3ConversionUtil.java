/*
 * Turns document text into one MP3 file written to a user-chosen folder. Page text from
 * MainActivity is split into chunks that MainActivity stores in the shared chunkIdToTextMap. Each
 * chunk that ends a sentence is spoken into a temporary WAV, either by the platform TextToSpeech
 * engine or by the sherpa-onnx Main synthesizer, and MainActivity pads it with silence.
 * mergeAudioFiles then streams the collected WAVs in order through one LAME encoder into the
 * output file, deleting each WAV after it is encoded. Both extract methods wait on latches for up
 * to 30 seconds per chunk. They report progress through an animated bar on the UI thread and
 * record per-chunk timing in SynthesisTimer.
 */
package com.example.pdfreader;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.k2fsa.sherpa.onnx.Main;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.naman14.androidlame.WaveReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Mp3ConversionUtil {
    private static final String TAG = "Mp3ConversionUtil";
    // LAME's worst-case output for one 8192-sample read; every MP3 writer encodes into a buffer of this size
    static final int MP3_BUFFER_SIZE = (int) (1.25 * 8192 + 7200);

    private Context context;
    /**
     * Shared with MainActivity: splitTextIntoChunksOnnx fills it by chunk id, and the extract
     * loops read each id back. The entry for a chunk whose text is carried forward is removed.
     */
    private Map<Integer, String> chunkIdToTextMap;
    private TextToSpeech ttsSave;
    private MainActivity mainActivity;
    private Main mainInstance;
    /**
     * Passed unchanged as the sid argument of every synthesizeToWav call; it starts at 0.
     */
    private int sid = 0;
    private boolean isAIVoice;
    private ProgressBar progressBar ;
    private TextView progressText;
    private LinearLayout progressContainer;
    /**
     * Tree URI of the folder where the final MP3 is created; if it is null, mergeAudioFiles stops
     * with a toast.
     */
    private Uri chosenDirectoryUri;
    private Dialog saveAudioDialog;
    private Dialog menuDialog;
    private Map<Integer, Integer> chunkIdToPageMap;
    /**
     * Reloaded from MainActivity at the start of each extract method, so each conversion uses the
     * current page list.
     */
    private List<String> pdfTextList;

    /**
     * Creates its own sherpa-onnx Main per instance. The platform engine is not set here and must
     * be supplied through setTTS before the non-AI path can synthesize.
     */
    public Mp3ConversionUtil(Context context, Map<Integer, String> chunkIdToTextMap, MainActivity mainActivity, boolean isAIVoice, ProgressBar progressBar, TextView progressText, LinearLayout progressContainer, Uri chosenDirectoryUri, Dialog saveAudioDialog, Dialog menuDialog) {
        this.context = context;
        this.chunkIdToTextMap = chunkIdToTextMap;
        this.mainActivity = mainActivity;
        this.mainInstance = new Main();
        this.isAIVoice = isAIVoice;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.progressContainer = progressContainer;
        this.chosenDirectoryUri = chosenDirectoryUri;
        this.saveAudioDialog = saveAudioDialog;
        this.menuDialog = menuDialog;
    }

    public void setTTS(TextToSpeech tts) {
        this.ttsSave = tts;
    }

    /**
     * Runs two passes over every page. The first pass only counts chunks to size the progress
     * total. The second pass re-splits each page with the unfinished text of the previous page in
     * front, synthesizes each complete sentence, and collects the WAV paths in reading order. Text
     * left over after the last page is spoken last, and then all paths are handed to
     * mergeAudioFiles. Any exception ends the conversion through the catch block.
     */
    public void extractTextForEntireDocument() {
        List<String> tempFilePaths = new ArrayList<>();
        List<String> finalFilesToMerge = new ArrayList<>();
        StringBuilder accumulatedText = new StringBuilder();
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

        pdfTextList = MainActivity.getPdfTextList();

        try {
            int totalChunks = 0;
            // Splitting one page from id 0 returns the id after its last chunk, which equals that
            // page's chunk count. For example, a page cut into 3 chunks adds 3.
            for (int i = 0; i < pdfTextList.size(); i++) {
                String pageText = pdfTextList.get(i).trim();
                List<String> tempList = new ArrayList<>();
                tempList.add(pageText);
                totalChunks += mainActivity.splitTextIntoChunksOnnx(tempList, 0);
            }

            // The extra count keeps synthesis progress below 100% when every counted chunk is
            // spoken. For example, 9 chunks give a total of 10, so progress reaches 90% after the
            // last one.
            totalChunks++;
            synthesisTimer.setTotalChunks(totalChunks);

            Log.i(TAG, "Total chunks set to: " + totalChunks);

            int processedChunks = 0;
            // Ids keep rising across pages and are never reset, so every chunk in the document has
            // a distinct key in the map and a distinct id for addSilenceToSentence.
            int startChunkId = 0;

            int currentPageNumber;
            for (currentPageNumber = 0; currentPageNumber < pdfTextList.size(); currentPageNumber++) {
                // Unfinished text from the previous page goes in front of this page, so a sentence
                // broken by a page break is split and spoken as one piece. The leading space on
                // the first page is removed later by trim.
                String tempCurrentPageText = accumulatedText.toString() + " " + pdfTextList.get(currentPageNumber).trim();
                accumulatedText.setLength(0);

                List<String> listToSplit = new ArrayList<>();
                listToSplit.add(tempCurrentPageText);

                // Writes this page's chunks into chunkIdToTextMap from startChunkId onwards and
                // returns the exclusive end id that bounds the loop below.
                int lastChunkId = mainActivity.splitTextIntoChunksOnnx(listToSplit, startChunkId);

                for (int j = startChunkId; j < lastChunkId; j++) {
                    // Every id in the range must have an entry. A missing one throws
                    // NullPointerException, which the outer catch reports as a failed conversion.
                    String chunkText = chunkIdToTextMap.get(j).trim();

                    // Chunks shorter than 10 characters after trimming are dropped, not carried
                    // forward. For example, "Page 12" (7 characters) is never spoken.
                    if (chunkText.isEmpty() || chunkText.length() < 10) {
                        Log.i(TAG, "Skipped empty or very short chunk for page " + (currentPageNumber + 1) + ", chunk " + (j + 1));
                        startChunkId = j + 1;
                        continue;
                    }

                    // Incomplete sentences are carried over and joined with the following text
                    if (accumulatedText.length() > 0) {
                        // The carried text ends with a space, so "The cat " plus "sat on the mat."
                        // becomes "The cat sat on the mat.".
                        chunkText = accumulatedText.append(chunkText).toString().trim();
                        accumulatedText.setLength(0);
                    }
                    // Only text ending in '.', '?' or '!' is synthesized. A chunk ending in a
                    // closing quote, such as `He said "yes."`, counts as unfinished and is carried
                    // forward.
                    if (!(chunkText.endsWith(".") || chunkText.endsWith("?") || chunkText.endsWith("!"))) {
                        // Carried text is joined with the next chunk of the same page, else with
                        // the start of the next page, or spoken after the last page.
                        accumulatedText.append(chunkText).append(" ");
                        // From here on the chunk's text exists only in accumulatedText.
                        chunkIdToTextMap.remove(j);
                        startChunkId = j + 1;
                        continue;
                    }

                    // The measured time covers synthesis and silence padding, and SynthesisTimer
                    // receives one duration per spoken chunk.
                    long startTime = System.currentTimeMillis();
                    String tempAudioFilePath;
                    // The 1-based page number only labels the temporary file name and the log
                    // messages.
                    if (isAIVoice) {
                        tempAudioFilePath = saveTextToTempAudioFileOnnx(context, chunkText, currentPageNumber + 1);
                    } else {
                        tempAudioFilePath = saveTextToTempAudioFile(chunkText, currentPageNumber + 1);
                    }

                    // A null path means synthesis produced nothing usable. The chunk still counts
                    // as processed and still advances progress.
                    if (tempAudioFilePath != null) {
                        File tempFile = new File(tempAudioFilePath);
                        if (tempFile.exists() && tempFile.length() > 0) {
                            Log.i(TAG, "Temporary WAV file created: " + tempAudioFilePath + " (Size: " + tempFile.length() + " bytes)");

                            tempFilePaths.add(tempAudioFilePath);

                            // Exactly one file per spoken chunk goes into finalFilesToMerge: the
                            // padded file if it exists and is non-empty, otherwise the raw WAV.
                            // This keeps the merge order equal to reading order.
                            String audioWithSilencePath = mainActivity.addSilenceToSentence(tempAudioFilePath, j, chunkText.length());
                            if (audioWithSilencePath != null) {
                                File silenceFile = new File(audioWithSilencePath);
                                if (silenceFile.exists() && silenceFile.length() > 0) {
                                    Log.i(TAG, "Silence added to audio: " + audioWithSilencePath + " (Size: " + silenceFile.length() + " bytes)");
                                    finalFilesToMerge.add(audioWithSilencePath); // Use this file for merging
                                } else {
                                    Log.e(TAG, "Failed to add silence to audio for chunk " + (j + 1));
                                    finalFilesToMerge.add(tempAudioFilePath); // Fall back to the original audio file
                                }
                            } else {
                                Log.e(TAG, "Silence file path is null for chunk " + (j + 1));
                                finalFilesToMerge.add(tempAudioFilePath); // Fall back to the original audio file
                            }
                        } else {
                            Log.e(TAG, "Failed to create valid temporary WAV file for chunk of page " + (currentPageNumber + 1));
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;
                    synthesisTimer.recordChunkTime(duration);

                    processedChunks++;
                    // Float division avoids integer truncation. For example, 3 of 10 gives 0.3 ×
                    // 100 = 30, where integer division would give 0.
                    int overallProgress = (int) ((float) processedChunks / totalChunks * 100);
                    updateProgress(overallProgress);
                }

                // Chunks of the next page are numbered from right after this page's last id.
                startChunkId = lastChunkId;
            }

            // Whatever is still unfinished after the last page is spoken if it has at least 10
            // characters. It gets no silence padding and does not increase processedChunks.
            if (accumulatedText.length() > 0) {
                String remainingText = accumulatedText.toString().trim();
                if (!remainingText.isEmpty() && remainingText.length() >= 10) {
                    long startTime = System.currentTimeMillis();

                    String tempAudioFilePath;
                    if (isAIVoice) {
                        // size() + 1 is one past the last page and only labels the file.
                        tempAudioFilePath = saveTextToTempAudioFileOnnx(context, remainingText, pdfTextList.size() + 1);
                    } else {
                        tempAudioFilePath = saveTextToTempAudioFile(remainingText, pdfTextList.size() + 1);
                    }

                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;
                    synthesisTimer.recordChunkTime(duration);

                    if (tempAudioFilePath != null) {
                        File tempFile = new File(tempAudioFilePath);
                        if (tempFile.exists() && tempFile.length() > 0) {
                            Log.i(TAG, "Temporary WAV file created for remaining text: " + tempAudioFilePath + " (Size: " + tempFile.length() + " bytes)");

                            tempFilePaths.add(tempAudioFilePath);

                            finalFilesToMerge.add(tempAudioFilePath);
                        } else {
                            Log.e(TAG, "Failed to create valid temporary WAV file for remaining text");
                        }
                    }
                }
            }

            // Merge progress counts on from processedChunks, so the bar keeps moving after
            // synthesis ends.
            mergeAudioFiles(finalFilesToMerge, processedChunks, totalChunks);
        } catch (Exception e) {
            // UI work is posted to the main thread because this method can run on a worker thread;
            // the views are hidden and the app state is reset before the error toast goes away.
            mainActivity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);

                Toast.makeText(mainActivity, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                mainActivity.resetAppState();
            });
            Log.e(TAG, "Error during text extraction for entire document", e);
        }
    }


    /**
     * Same flow as the whole-document conversion, limited to pages startPage to endPage. The pages
     * are 1-based and inclusive: 3 to 5 reads list indices 2, 3 and 4. Chunk ids still start at 0.
     * An out-of-range page throws IndexOutOfBoundsException, which the catch block reports as a
     * failed conversion.
     */
    public void extractTextForPageRange(int startPage, int endPage) {
        List<String> tempFilePaths = new ArrayList<>();
        List<String> finalFilesToMerge = new ArrayList<>();
        StringBuilder accumulatedText = new StringBuilder();

        pdfTextList = MainActivity.getPdfTextList();
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

        try {
            int totalChunks = 0;

            // Counts chunks only for the pages in the range, with the same return-value-as-count
            // rule as the whole-document pass.
            for (int i = startPage - 1; i < endPage; i++) {
                String pageText = pdfTextList.get(i).trim();
                List<String> tempList = new ArrayList<>();
                tempList.add(pageText);
                totalChunks += mainActivity.splitTextIntoChunksOnnx(tempList, 0);
            }

            totalChunks++;
            synthesisTimer.setTotalChunks(totalChunks);

            Log.i(TAG, "Total chunks set to: " + totalChunks);

            int processedChunks = 0;
            int startChunkId = 0;

            // accumulatedText starts empty, so no text from before startPage is carried into the
            // range.
            for (int currentPageNumber = startPage - 1; currentPageNumber < endPage; currentPageNumber++) {
                String tempCurrentPageText = accumulatedText.toString() + " " + pdfTextList.get(currentPageNumber).trim();
                accumulatedText.setLength(0);

                List<String> listToSplit = new ArrayList<>();
                listToSplit.add(tempCurrentPageText);

                int lastChunkId = mainActivity.splitTextIntoChunksOnnx(listToSplit, startChunkId);

                for (int j = startChunkId; j < lastChunkId; j++) {
                    String chunkText = chunkIdToTextMap.get(j).trim();

                    if (chunkText.isEmpty() || chunkText.length() < 10) {
                        Log.i(TAG, "Skipped empty or very short chunk for page " + (currentPageNumber + 1) + ", chunk " + (j + 1));
                        startChunkId = j + 1;
                        continue;
                    }

                    // Incomplete sentences are carried over and joined with the following text
                    if (accumulatedText.length() > 0) {
                        chunkText = accumulatedText.append(chunkText).toString().trim();
                        accumulatedText.setLength(0);
                    }
                    if (!(chunkText.endsWith(".") || chunkText.endsWith("?") || chunkText.endsWith("!"))) {
                        // As in the whole-document pass, the unfinished chunk waits in
                        // accumulatedText for the next chunk or page.
                        accumulatedText.append(chunkText).append(" ");
                        chunkIdToTextMap.remove(j);
                        startChunkId = j + 1;
                        continue;
                    }

                    long startTime = System.currentTimeMillis();

                    String tempAudioFilePath;
                    if (isAIVoice) {
                        tempAudioFilePath = saveTextToTempAudioFileOnnx(context, chunkText, currentPageNumber + 1);
                    } else {
                        tempAudioFilePath = saveTextToTempAudioFile(chunkText, currentPageNumber + 1);
                    }

                    if (tempAudioFilePath != null) {
                        File tempFile = new File(tempAudioFilePath);
                        if (tempFile.exists() && tempFile.length() > 0) {
                            Log.i(TAG, "Temporary WAV file created: " + tempAudioFilePath + " (Size: " + tempFile.length() + " bytes)");

                            tempFilePaths.add(tempAudioFilePath);

                            String audioWithSilencePath = mainActivity.addSilenceToSentence(tempAudioFilePath, j, chunkText.length());
                            if (audioWithSilencePath != null) {
                                File silenceFile = new File(audioWithSilencePath);
                                if (silenceFile.exists() && silenceFile.length() > 0) {
                                    Log.i(TAG, "Silence added to audio: " + audioWithSilencePath + " (Size: " + silenceFile.length() + " bytes)");
                                    finalFilesToMerge.add(audioWithSilencePath); // Use this file for merging
                                } else {
                                    Log.e(TAG, "Failed to add silence to audio for chunk " + (j + 1));
                                    finalFilesToMerge.add(tempAudioFilePath); // Fall back to the original audio file
                                }
                            } else {
                                Log.e(TAG, "Silence file path is null for chunk " + (j + 1));
                                finalFilesToMerge.add(tempAudioFilePath); // Fall back to the original audio file
                            }
                        } else {
                            Log.e(TAG, "Failed to create valid temporary WAV file for chunk of page " + (currentPageNumber + 1));
                        }
                    }

                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;
                    synthesisTimer.recordChunkTime(duration);

                    processedChunks++;
                    int overallProgress = (int) ((float) processedChunks / totalChunks * 100);
                    updateProgress(overallProgress);
                }

                startChunkId = lastChunkId;
            }

            if (accumulatedText.length() > 0) {
                String remainingText = accumulatedText.toString().trim();
                if (!remainingText.isEmpty() && remainingText.length() >= 10) {
                    long startTime = System.currentTimeMillis();

                    String tempAudioFilePath;
                    if (isAIVoice) {
                        // endPage + 1 is one past the range and only names the file.
                        tempAudioFilePath = saveTextToTempAudioFileOnnx(context, remainingText, endPage + 1);
                    } else {
                        tempAudioFilePath = saveTextToTempAudioFile(remainingText, endPage + 1);
                    }

                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;
                    synthesisTimer.recordChunkTime(duration);

                    if (tempAudioFilePath != null) {
                        File tempFile = new File(tempAudioFilePath);
                        if (tempFile.exists() && tempFile.length() > 0) {
                            Log.i(TAG, "Temporary WAV file created for remaining text: " + tempAudioFilePath + " (Size: " + tempFile.length() + " bytes)");

                            tempFilePaths.add(tempAudioFilePath);

                            finalFilesToMerge.add(tempAudioFilePath);
                        } else {
                            Log.e(TAG, "Failed to create valid temporary WAV file for remaining text");
                        }
                    }
                }
            }

            mergeAudioFiles(finalFilesToMerge, processedChunks, totalChunks);
        } catch (Exception e) {
            mainActivity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);

                Toast.makeText(mainActivity, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                mainActivity.resetAppState();
            });
            Log.e(TAG, "Error during text extraction for page range", e);
        }
    }


    /**
     * Writes the text to a temporary WAV in the cache directory with the platform engine, blocking
     * until a callback fires or 30 seconds pass. Returns the path only if the file holds more than
     * a 44-byte header, and null otherwise. An exception other than IOException or
     * InterruptedException, such as one from a null engine, is passed up to the caller.
     */
    public String saveTextToTempAudioFile(String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d(TAG, "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }

        if (ttsSave == null) {
            Log.w(TAG, "ttsSave is null. Reinitializing TTS.");
            // reinitializeTTS acts on MainActivity; synthesis below still uses this class's
            // ttsSave field.
            mainActivity.reinitializeTTS();
        }

        try {
            // createTempFile inserts a random part between prefix and suffix, giving names like
            // page_3_<random>.wav, so chunks from the same page never overwrite each other.
            File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", context.getCacheDir());
            String filePath = tempFile.getAbsolutePath();
            Log.d(TAG, "Created temp file: " + filePath);

            // The ParcelFileDescriptor form of synthesizeToFile needs an open, writable descriptor
            // rather than a path.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
            Log.d(TAG, "Opened ParcelFileDescriptor for temp file");

            // Both onDone and onError release the latch, so a failed utterance ends the wait
            // instead of running into the timeout.
            CountDownLatch latch = new CountDownLatch(1);

            // The listener is replaced on the shared engine at every call, so calls must not
            // overlap. The extract methods make them one after another.
            ttsSave.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "TTS synthesis started for page " + pageNumber);
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "TTS synthesis done for page " + pageNumber);
                    latch.countDown();
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e(TAG, "Error in TTS for page " + pageNumber);
                    latch.countDown();
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e(TAG, "Error in TTS for page " + pageNumber + " with error code: " + errorCode);
                    latch.countDown();
                }
            });

            // Rate comes from preferences with 1.0 as the default, which is the engine's normal
            // speed.
            float playbackSpeed = mainActivity.getSavedPlaybackSpeed();
            Log.d(TAG, "Setting speech rate: " + playbackSpeed);
            ttsSave.setSpeechRate(playbackSpeed);

            Thread.sleep(100);

            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");

            Log.d(TAG, "Starting TTS synthesis to file with text length: " + text.length());
            // Every call uses the same utterance id, and the listener never checks it.
            ttsSave.synthesizeToFile(text, params, pfd, "utteranceId");

            // The result of await is ignored. After a 30-second timeout the descriptor is closed
            // anyway, and the size check below decides the outcome.
            latch.await(30, TimeUnit.SECONDS);
            pfd.close();

            // A WAV file of no more than 44 bytes holds only the header
            if (new File(filePath).length() <= 44) {
                Log.e(TAG, "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            }

            Log.d(TAG, "TTS synthesis completed, returning file path");
            return filePath;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Error creating temporary file for page " + pageNumber, e);
            return null;
        }
    }


    /**
     * Runs sherpa-onnx synthesis on a new single-thread executor and waits up to 30 seconds for
     * its listener. It returns the path this method created, not the listener's outputPath, and
     * only if synthesis reported success and the file is larger than a 44-byte header.
     */
    public String saveTextToTempAudioFileOnnx(Context context, String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d(TAG, "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean synthesisSuccess = new AtomicBoolean(false);
        // Lambdas can only capture effectively final locals, so the path is handed back through a
        // one-element array.
        String[] resultFilePath = new String[1];

        executor.execute(() -> {
            try {
                File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", context.getCacheDir());
                String filePath = tempFile.getAbsolutePath();
                Log.d(TAG, "Created temp file: " + filePath);

                Main.SynthesisListener listener = new Main.SynthesisListener() {
                    @Override
                    public void onSynthesisComplete(boolean success, String outputPath) {
                        if (success) {
                            Log.d(TAG, "TTS synthesis completed successfully for page " + pageNumber);
                            synthesisSuccess.set(true);
                            resultFilePath[0] = filePath;
                        } else {
                            Log.e(TAG, "TTS synthesis failed for page " + pageNumber);
                        }
                        latch.countDown();
                    }
                };

                Log.d(TAG, "Starting ONNX synthesis for text of length: " + text.length());
                // The latch is released by the listener or, if this call throws, by the catch
                // below. If neither happens, the waiting thread gives up after 30 seconds.
                mainInstance.synthesizeToWav(context, text, filePath, getSavedPlaybackSpeed(), sid, listener);

            } catch (Exception e) {
                Log.e(TAG, "Error during synthesis for page " + pageNumber, e);
                latch.countDown();
            }
        });

        try {
            // A timeout returns null even if synthesis later finishes and writes the file.
            boolean completed = latch.await(30, TimeUnit.SECONDS);
            if (!completed) {
                Log.e(TAG, "Synthesis timed out for page " + pageNumber);
                return null;
            }
            // countDown happens-before await returns, so the plain array write made in the
            // listener is visible here.
            if (synthesisSuccess.get() && resultFilePath[0] != null) {
                // A WAV file of no more than 44 bytes holds only the header
                if (new File(resultFilePath[0]).length() <= 44) {
                    Log.e(TAG, "TTS synthesis produced an empty WAV file for page " + pageNumber);
                    return null;
                }
                Log.d(TAG, "Synthesis completed successfully, returning file path");
                return resultFilePath[0];
            } else {
                Log.e(TAG, "Failed to generate audio file for page " + pageNumber);
                return null;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error waiting for synthesis to complete for page " + pageNumber, e);
            return null;
        } finally {
            // shutdown does not interrupt a task that is still running, so a timed-out synthesis
            // may keep running until it finishes.
            executor.shutdown();
        }
    }

    /**
     * Checks the chosen folder, creates document_audio_<millis>.mp3 in it, and encodes every
     * listed WAV, in list order, into that single MP3. The encoder is LAME at 128 kbps, quality 5.
     * Each WAV is deleted after encoding and progress is updated per file. Every failure path
     * hides the progress bar, shows a toast and resets the app state; success shows the
     * end-of-conversion dialog.
     */
    public void mergeAudioFiles(List<String> tempFilePaths, int processedChunks, int totalChunks) {
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

        Uri directoryUri = chosenDirectoryUri;
        if (directoryUri == null) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.hideProgressBar();
                Toast.makeText(mainActivity, "Please choose a directory first", Toast.LENGTH_SHORT).show();
                mainActivity.resetAppState();
            });
            return;
        }

        // fromTreeUri expects a URI obtained from a document-tree picker; any other URI yields
        // null or a non-directory and ends the merge here.
        DocumentFile directory = DocumentFile.fromTreeUri(context, directoryUri);
        if (directory == null || !directory.isDirectory()) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.hideProgressBar();
                Toast.makeText(mainActivity, "Invalid directory", Toast.LENGTH_SHORT).show();
                mainActivity.resetAppState();
            });
            return;
        }

        DocumentFile finalFile = directory.createFile("audio/mpeg", "document_audio_" + System.currentTimeMillis() + ".mp3");
        if (finalFile == null) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.hideProgressBar();
                Toast.makeText(mainActivity, "Failed to create final file", Toast.LENGTH_SHORT).show();
                mainActivity.resetAppState();
            });
            return;
        }

        // try-with-resources closes the inner streams first and then this descriptor, so all
        // buffered bytes are written before the file is released.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(finalFile.getUri(), "w")) {
            if (pfd == null) {
                mainActivity.runOnUiThread(() -> {
                    mainActivity.hideProgressBar();
                    Toast.makeText(mainActivity, "Failed to open final file descriptor", Toast.LENGTH_SHORT).show();
                    mainActivity.resetAppState();
                });
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                 BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {

                Log.i(TAG, "Initializing Lame encoder");

                AndroidLame lame = null;
                boolean firstFile = true;
                // Continues from the synthesis count so the bar does not jump back when merging
                // starts.
                int mergedChunks = processedChunks;

                byte[] mp3Buffer = new byte[MP3_BUFFER_SIZE];

                for (String filePath : tempFilePaths) {
                    File tempFile = new File(filePath);
                    Log.i(TAG, "Processing WAV file: " + filePath);
                    WaveReader waveReader = new WaveReader(tempFile);
                    waveReader.openWave();

                    try {
                        long inputFileSize = tempFile.length();
                        Log.i(TAG, "Input WAV file size: " + inputFileSize + " bytes");

                        // The encoder is configured from the format of the first WAV file
                        if (firstFile) {
                            // Every later file goes through this same encoder, so all inputs must
                            // share the first file's sample rate and channel count.
                            lame = new LameBuilder()
                                    .setInSampleRate(waveReader.getSampleRate())
                                    .setOutChannels(waveReader.getChannels())
                                    .setOutBitrate(128)
                                    .setOutSampleRate(waveReader.getSampleRate())
                                    .setQuality(5)
                                    .build();
                            firstFile = false;
                        }

                        // 8192 samples per read matches the size MP3_BUFFER_SIZE is derived from.
                        short[] left = new short[8192];
                        short[] right = new short[8192];

                        int numSamples;
                        // read returns the number of samples read per channel, and the loop ends
                        // when it returns 0 or less at the end of the data.
                        while ((numSamples = waveReader.getChannels() == 2
                                ? waveReader.read(left, right, 8192)
                                : waveReader.read(left, 8192)) > 0) {

                            int bytesEncoded = 0;
                            if (waveReader.getChannels() == 2) {
                                bytesEncoded = lame.encode(left, right, numSamples, mp3Buffer);
                            } else {
                                // Mono input passes the same buffer as both channels.
                                bytesEncoded = lame.encode(left, left, numSamples, mp3Buffer);
                            }

                            // LAME may hold samples internally and return 0 bytes for a call, so
                            // only positive counts are written.
                            if (bytesEncoded > 0) {
                                bos.write(mp3Buffer, 0, bytesEncoded);
                            }
                        }
                    } finally {
                        // The reader is closed also when encoding fails
                        waveReader.closeWaveFile();
                    }

                    // The WAV is deleted only after its reader is closed; the result of delete is
                    // not checked.
                    tempFile.delete();
                    mergedChunks++;
                    // For example, with 4 chunks processed and a total of 10, the first merged
                    // file gives 5/10 = 50%.
                    int overallProgress = (int) ((float) mergedChunks / totalChunks * 100);
                    mainActivity.runOnUiThread(() -> updateProgress(overallProgress));
                }

                // lame stays null only when the list is empty. In that case the MP3 file is still
                // created, empty, and the success dialog is still shown.
                if (lame != null) {
                    // Flushing emits the frames LAME still holds; without it the end of the audio
                    // would be missing.
                    int flushBytes = lame.flush(mp3Buffer);
                    if (flushBytes > 0) {
                        bos.write(mp3Buffer, 0, flushBytes);
                    }
                }

                Log.i(TAG, "MP3 file creation completed successfully");
                mainActivity.runOnUiThread(() -> updateProgress(100));
                mainActivity.runOnUiThread(() -> {
                    mainActivity.hideProgressBar();
                    if (saveAudioDialog != null) {
                        saveAudioDialog.dismiss();
                    }
                    if (menuDialog != null) {
                        menuDialog.dismiss();
                    }

                    // The dialog names the folder saved under "mp3_directory" in preferences, not
                    // chosenDirectoryUri. It uses the last path segment and falls back to the full
                    // path when that segment is empty.
                    Uri mp3DirectoryUri = getSavedMp3DirectoryUri();
                    if (mp3DirectoryUri != null) {
                        String mp3DirectoryName = mp3DirectoryUri.getLastPathSegment();
                        if (mp3DirectoryName == null || mp3DirectoryName.isEmpty()) {
                            mp3DirectoryName = mp3DirectoryUri.getPath();
                        }
                        mainActivity.showEndOfConversionDialog(mp3DirectoryName);
                    } else {
                        mainActivity.showEndOfConversionDialog("Unknown Path");
                    }

                    // The timer is reset only here on success; the error paths in this method
                    // leave it as it is.
                    synthesisTimer.stopAndReset();
                    mainActivity.resetAppState();
                });

            } catch (IOException e) {
                Log.e(TAG, "Error during file operation", e);
                mainActivity.runOnUiThread(() -> {
                    mainActivity.hideProgressBar();
                    Toast.makeText(mainActivity, "File operation failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    mainActivity.resetAppState();
                });
            }
        } catch (IOException e) {
            Log.e(TAG, "Error opening file descriptor", e);
            mainActivity.runOnUiThread(() -> {
                mainActivity.hideProgressBar();
                Toast.makeText(mainActivity, "Failed to open final file descriptor", Toast.LENGTH_SHORT).show();
                mainActivity.resetAppState();
            });
        }
    }


    /**
     * Reads the "mp3_directory" string from the "app_settings" preferences and returns null when
     * it was never saved.
     */
    private Uri getSavedMp3DirectoryUri() {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        String uriString = prefs.getString("mp3_directory", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    /**
     * Safe to call from any thread because all work is posted to the UI thread. The bar animates
     * from its current value to the target over 500 ms and slows toward the end, while the label
     * jumps straight to the new percentage.
     */
    public void updateProgress(int progress) {
        mainActivity.runOnUiThread(() -> {
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
            progressAnimator.setDuration(500);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();

            progressText.setText(progress + "%");
        });
    }


    /**
     * Shared by both synthesis paths; returns 1.0 when no speed has been saved.
     */
    public float getSavedPlaybackSpeed() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getFloat("playback_speed", 1.0f);
    }

}
