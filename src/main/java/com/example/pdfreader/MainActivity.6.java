package com.example.pdfreader;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import com.k2fsa.sherpa.onnx.Main;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.naman14.androidlame.WaveReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity implements
        TextToSpeech.OnInitListener,
        HomeFragmentListener,
        WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {

    public static MainActivity instance;
    private TextToSpeech ttsSave;
    private boolean isAIVoice = false;
    private boolean isKokoro = false;


    private LinearLayout progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;

    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    private Uri chosenDirectoryUri;



    /**
     * Static list of page texts, where index 0 holds page 1.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();



    private Dialog saveAudioDialog, menuDialog;
    private int saveMp3Counter;
    private String endPageForFileName;
    private String startPageForFileName;
    private ExoPlayerUtils exoPlayerUtils;
    private Uri currentDocumentUri;

    private Main mainInstance;

    private int sid;

    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() - 1);


    /**
     * Converts pages startPage to endPage (1-based, inclusive) into one MP3 on a background
     * thread. pdfTextList index i holds page i + 1. Chunks are synthesized one at a time in order,
     * then merged. Any exception hides the progress views and resets state on the UI thread.
     */
    private void extractTextForPageRange(int startPage, int endPage) {
        List<String> wavFilePaths = new ArrayList<>();
        List<String> wavFilePathsSilence = new ArrayList<>();
        StringBuilder incompleteChunks = new StringBuilder();

        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();
        AtomicInteger currentChunkId = new AtomicInteger(0);
        this.startPageForFileName = "_" + String.valueOf(startPage);
        this.endPageForFileName = "-" + String.valueOf(endPage);

        executorService.execute(() -> {
            try {

                int totalEstimatedChunks = 0;
                for (int i = startPage - 1; i < endPage; i++) {
                    String pageText = pdfTextList.get(i).trim();
                    List<String> singlePageList = new ArrayList<>();
                    singlePageList.add(pageText);
                    // This first pass only counts chunks. Starting at id 0, the returned end id
                    // equals the page's chunk count. The counts can differ from the second pass,
                    // where carried-over text is prefixed to each page.
                    totalEstimatedChunks += splitTextIntoChunksOnnx(singlePageList, 0);
                }

                // One extra chunk is reserved for leftover text spoken after the last page. For
                // example, pages with 4, 5 and 2 chunks give a total of 12.
                totalEstimatedChunks += 1;
                synthesisTimer.setTotalChunks(totalEstimatedChunks);
                Log.i("MainActivity", "Total chunks set to: " + totalEstimatedChunks);

                int processedChunks = 0;

                for (int i = startPage - 1; i < endPage; i++) {

                    // Text left over from the previous page's unfinished sentence is carried into this page
                    String pageText = incompleteChunks.toString() + " " + pdfTextList.get(i).trim();
                    incompleteChunks.setLength(0);

                    List<String> singlePageList = new ArrayList<>();
                    singlePageList.add(pageText);

                    int chunkId = currentChunkId.get();
                    // Ids continue from the previous page so entries in chunkIdToTextMap do not
                    // collide. The texts for ids from chunkId up to endChunkId are read from that
                    // map after this call.
                    int endChunkId = splitTextIntoChunksOnnx(singlePageList, chunkId);

                    while (chunkId < endChunkId) {
                        String chunkText = chunkIdToTextMap.get(chunkId).trim();
                        // Chunks under 10 characters are dropped, not carried over to the next
                        // page.
                        if (chunkText.isEmpty() || chunkText.length() < 10) {
                            Log.i("MainActivity", "Skipped empty or very short chunk for page " + (i + 1) + ", chunk " + (chunkId + 1));
                            chunkId++;
                            continue;
                        }

                        // A chunk that does not end a sentence is held back and prefixed to the
                        // next page's text, so a sentence split across pages is spoken once and
                        // whole.
                        if (!chunkText.endsWith(".") && !chunkText.endsWith("?") && !chunkText.endsWith("!")) {
                            incompleteChunks.append(chunkText).append(" ");
                            chunkIdToTextMap.remove(chunkId);
                            chunkId++;
                            continue;
                        }

                        long startTime = System.currentTimeMillis();
                        String waveFilePath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            waveFilePath = saveTextToTempAudioFileOnnx(context, chunkText, i + 1);
                        } else {
                            waveFilePath = saveTextToTempAudioFile(chunkText, i + 1);
                        }

                        if (waveFilePath != null) {
                            File waveFile = new File(waveFilePath);
                            if (waveFile.exists() && waveFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created: " + waveFilePath + " (Size: " + waveFile.length() + " bytes)");
                                wavFilePaths.add(waveFilePath);

                                // The silence-padded file takes the chunk's place in the merge
                                // list. If padding fails, the plain file is used instead, so the
                                // chunk is not lost.
                                String updatedWaveFilePath = addSilenceToSentence(waveFilePath, chunkId, chunkText.length());
                                if (updatedWaveFilePath != null) {
                                    File updatedWavFile = new File(updatedWaveFilePath);
                                    if (updatedWavFile.exists() && updatedWavFile.length() > 0) {
                                        Log.i("MainActivity", "Silence added to audio: " + updatedWaveFilePath + " (Size: " + updatedWavFile.length() + " bytes)");
                                        wavFilePathsSilence.add(updatedWaveFilePath);
                                    } else {
                                        Log.e("MainActivity", "Failed to add silence to audio for chunk " + (chunkId + 1));
                                        wavFilePathsSilence.add(waveFilePath);
                                    }
                                } else {
                                    Log.e("MainActivity", "Silence file path is null for chunk " + (chunkId + 1));
                                    wavFilePathsSilence.add(waveFilePath);
                                }
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for chunk of page " + (i + 1));
                            }
                        }

                        long endTime = System.currentTimeMillis();
                        synthesisTimer.recordChunkTime(endTime - startTime);

                        processedChunks++;
                        // For example, 3 processed chunks out of 12 gives 25 percent. Skipped and
                        // carried-over chunks are not counted, so this may stay below 100 until
                        // the merge sets it.
                        float progressPercentage = (processedChunks / (float) totalEstimatedChunks) * 100;
                        updateProgress((int) progressPercentage);

                        chunkId++;
                    }
                    // The next page numbers its chunks after this page's last id, including chunks
                    // that were skipped or carried over.
                    currentChunkId.set(endChunkId);
                }
                if (incompleteChunks.length() > 0) {
                    String remainingText = incompleteChunks.toString().trim();
                    if (!remainingText.isEmpty() && remainingText.length() >= 10) { // Check if the remaining text is long enough
                        long startTime = System.currentTimeMillis();
                        String waveFilePath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            // endPage + 1 only labels the temp file and log lines. The leftover
                            // text is not padded with silence.
                            waveFilePath = saveTextToTempAudioFileOnnx(context, remainingText, endPage + 1);
                        } else {
                            waveFilePath = saveTextToTempAudioFile(remainingText, endPage + 1);
                        }
                        long endTime = System.currentTimeMillis();
                        synthesisTimer.recordChunkTime(endTime - startTime);
                        if (waveFilePath != null) {
                            File waveFile = new File(waveFilePath);
                            if (waveFile.exists() && waveFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created for remaining text: " + waveFilePath + " (Size: " + waveFile.length() + " bytes)");
                                wavFilePaths.add(waveFilePath);
                                wavFilePathsSilence.add(waveFilePath);
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // processedChunks lets the merge continue the progress count from where synthesis
                // stopped.
                mergeAudioFiles(wavFilePathsSilence, processedChunks, totalEstimatedChunks);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                Log.e("MainActivity", "Error during text extraction for page range", e);
            }
        });
    }

    /**
     * Synthesizes text with the platform engine into a temp WAV in the cache directory. It blocks
     * the calling thread until synthesis is done, fails or 30 seconds pass, so it must not run on
     * the UI thread. Returns null for empty text, an I/O error, an interruption or a header-only
     * file. pageNumber only names the file and log lines.
     */
    private String saveTextToTempAudioFile(String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d("MainActivity", "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }

        if (ttsSave == null) {
            Log.w("MainActivity", "ttsSave is null. Reinitializing TTS.");
            reinitializeTTS();
        }

        try {
            File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", getCacheDir());
            String absolutePath = tempFile.getAbsolutePath();
            Log.d("MainActivity", "Created temp file: " + absolutePath);

            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
            Log.d("MainActivity", "Opened ParcelFileDescriptor for temp file");

            CountDownLatch latch = new CountDownLatch(1); // Create a latch with count 1

            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d("MainActivity", "TTS synthesis started for page " + pageNumber);
                    exoPlayerUtils.blockPlayerInitiation();
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d("MainActivity", "TTS synthesis done for page " + pageNumber);
                    latch.countDown(); // Signal that synthesis is done
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e("MainActivity", "Error in TTS for page " + pageNumber);
                    latch.countDown(); // Signal that synthesis has failed
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e("MainActivity", "Error in TTS for page " + pageNumber + " with error code: " + errorCode);
                    latch.countDown(); // Signal that synthesis has failed
                }
            };

            // The listener is replaced on every call, so only one utterance on ttsSave can be
            // awaited at a time. The fixed utterance id relies on that.
            ttsSave.setOnUtteranceProgressListener(listener);

            if (ttsSave != null) {
                float speed = getSavedPlaybackSpeed();
                ttsSave.setSpeechRate(speed);
            }

            Thread.sleep(100);

            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");
            Log.d("MainActivity", "Starting TTS synthesis to file with text length: " + text.length());

            // The synthesis call is queued on the same pool of four threads that runs this method,
            // so it needs a free thread. The latch below waits for it for up to 30 seconds.
            executorService.execute(() -> ttsSave.synthesizeToFile(text, params, parcelFileDescriptor, "utteranceId"));

            // The result of await is ignored. A timeout falls through to the size check, which
            // alone decides whether the file is used.
            latch.await(30, TimeUnit.SECONDS);

            // A WAV file of no more than 44 bytes holds only its header
            if (new File(absolutePath).length() <= 44) {
                Log.e("MainActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            }

            Log.d("MainActivity", "TTS synthesis completed, returning file path");
            return absolutePath;
        } catch (IOException | InterruptedException e) {
            Log.e("MainActivity", "Error creating temporary file for page " + pageNumber, e);
            return null;
        }
    }

    /**
     * Runs ONNX synthesis on generateAudioFileExecutor and blocks for up to 30 seconds. Returns
     * the WAV path only when the listener reports success and the file holds audio. Returns null
     * otherwise.
     */
    private String saveTextToTempAudioFileOnnx(Context context, String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d("MainActivity", "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }

        // Double quotes are removed only for the Kokoro voice.
        if (isKokoro){
            text = removeDoubleQuotes(text);
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        // The one-element array and the AtomicBoolean carry results out of the lambda, which can
        // only capture effectively final locals. finalText exists for the same reason.
        String[] waveFilePathHolder = new String[1];
        final String finalText = text;
        try {
            generateAudioFileExecutor.execute(() -> {
                try {
                    File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", context.getCacheDir());
                    String waveFilePath = tempFile.getAbsolutePath();
                    Log.d("MainActivity", "Created temp file: " + waveFilePath);

                    Main.SynthesisListener listener = new Main.SynthesisListener() {
                        @Override
                        public void onSynthesisComplete(boolean synthesisSuccess, String outputPath) {
                            if (synthesisSuccess) {
                                Log.d("MainActivity", "TTS synthesis completed successfully for page " + pageNumber);
                                success.set(true);
                                waveFilePathHolder[0] = waveFilePath;
                            } else {
                                Log.e("MainActivity", "TTS synthesis failed for page " + pageNumber);
                            }
                            latch.countDown();
                        }
                    };

                    Log.d("MainActivity", "Starting ONNX synthesis for text of length: " + finalText.length());
                    mainInstance.synthesizeToWav(context, finalText, waveFilePath, getSavedPlaybackSpeed(), sid, listener);
                } catch (Exception e) {
                    Log.e("MainActivity", "Error during synthesis for page " + pageNumber, e);
                    // Counting down on failure releases the waiting caller at once rather than
                    // after the 30-second timeout.
                    latch.countDown();
                }
            });

            // On timeout, null is returned even if synthesis finishes later. The callback then
            // writes into holders that are no longer read.
            if (!latch.await(30, TimeUnit.SECONDS)) {
                Log.e("MainActivity", "Synthesis timed out for page " + pageNumber);
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("MainActivity", "Error waiting for synthesis to complete for page " + pageNumber, e);
            return null;
        }

        // Both the success flag and the path are required, and the file must hold more than the
        // 44-byte WAV header.
        if (success.get() && waveFilePathHolder[0] != null) {
            if (new File(waveFilePathHolder[0]).length() <= 44) {
                Log.e("MainActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            } else {
                Log.d("MainActivity", "Synthesis completed successfully, returning file path");
                return waveFilePathHolder[0];
            }
        } else {
            Log.e("MainActivity", "Failed to generate audio file for page " + pageNumber);
            return null;
        }
    }

    private void mergeAudioFiles(List<String> originalWavFiles, int processedChunks, int totalEstimatedChunks) {
        AtomicInteger finalProcessedChunks = new AtomicInteger(processedChunks);
        executorService.execute(() -> {
            SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

            if (chosenDirectoryUri == null || !"content".equals(chosenDirectoryUri.getScheme())) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "No valid directory selected. Please choose a directory via SAF.", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                return;
            }

            DocumentFile directory = DocumentFile.fromTreeUri(this, chosenDirectoryUri);
            if (directory == null || !directory.isDirectory()) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "Invalid directory selected. Please choose a valid directory.", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = sdf.format(new Date());
            // For example, pages 3 to 7 add "_3-7". The date uses dd-MM-yyyy, and saveMp3Counter
            // keeps names apart within one day.
            String fileName = "VoicePal_" + getFileName(currentDocumentUri) + this.startPageForFileName + this.endPageForFileName + "_" + currentDate + "_" + saveMp3Counter;

            DocumentFile mp3File = directory.createFile("audio/mpeg", fileName);
            if (mp3File == null) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "Failed to create final file", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                return;
            }

            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(mp3File.getUri(), "w")) {
                if (pfd != null) {
                    try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                         BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {

                        AndroidLame lameEncoder = null;
                        Log.i("MainActivity", "Initializing Lame encoder");

                        byte[] mp3Buffer = new byte[8192];
                        boolean isLameInitialized = false;

                        // Process all WAV files for merging
                        for (String wavFilePath : originalWavFiles) {
                            File wavFile = new File(wavFilePath);
                            Log.i("MainActivity", "Processing WAV file: " + wavFilePath);

                            WaveReader wavReader = new WaveReader(wavFile);
                            wavReader.openWave();
                            Log.i("MainActivity", "Input WAV file size: " + wavFile.length() + " bytes");

                            // The encoder takes its format from the first WAV file
                            if (!isLameInitialized) {
                                // Every later file is encoded with this sample rate and channel
                                // count as it stands. Output is 128 kbps at quality 5, keeping the
                                // input sample rate.
                                lameEncoder = new LameBuilder()
                                        .setInSampleRate(wavReader.getSampleRate())
                                        .setOutChannels(wavReader.getChannels())
                                        .setOutBitrate(128)
                                        .setOutSampleRate(wavReader.getSampleRate())
                                        .setQuality(5)
                                        .build();
                                isLameInitialized = true;
                            }

                            short[] left = new short[8192];
                            short[] right = new short[8192];
                            int bytesRead;
                            // The count returned by read is passed to encode as the number of
                            // samples to encode.
                            while ((bytesRead = (wavReader.getChannels() == 2
                                    ? wavReader.read(left, right, 8192)
                                    : wavReader.read(left, 8192))) > 0) {

                                int mp3Bytes = (wavReader.getChannels() == 2)
                                        ? lameEncoder.encode(left, right, bytesRead, mp3Buffer)
                                        : lameEncoder.encode(left, left, bytesRead, mp3Buffer);

                                if (mp3Bytes > 0) {
                                    bos.write(mp3Buffer, 0, mp3Bytes);
                                }
                            }

                            // Delete the temporary WAV file once it has been encoded
                            wavFile.delete();

                            // Merge progress continues from the synthesis count, one step per
                            // file, against the same total.
                            finalProcessedChunks.incrementAndGet();
                            int progress = (int) ((finalProcessedChunks.get() / (float) totalEstimatedChunks) * 100);
                            runOnUiThread(() -> updateProgress(progress));
                        }

                        if (lameEncoder != null) {
                            // Flush writes out the frames the encoder still buffers. Without it
                            // the end of the audio is lost.
                            int flushResult = lameEncoder.flush(mp3Buffer);
                            if (flushResult > 0) {
                                bos.write(mp3Buffer, 0, flushResult);
                            }
                        }

                        runOnUiThread(() -> updateProgress(100));
                        runOnUiThread(() -> {
                            hideProgressBar();
                            if (saveAudioDialog != null) saveAudioDialog.dismiss();
                            if (menuDialog != null) menuDialog.dismiss();
                            Uri audioDirUri = getSavedMp3DirectoryUri();
                            String directoryName = "Documents/VoicePal/Saved Audio Files";
                            if (audioDirUri != null) {
                                // The shown name is the last path segment of the saved directory
                                // URI, or its whole path when that segment is missing or empty.
                                directoryName = (audioDirUri.getLastPathSegment() != null && !audioDirUri.getLastPathSegment().isEmpty())
                                        ? audioDirUri.getLastPathSegment()
                                        : audioDirUri.getPath();
                            }
                            showEndOfConversionDialog(directoryName);
                            synthesisTimer.stopAndReset();
                            stopSynthesisTimer();
                            resetAppState();
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> {
                            hideProgressBar();
                            Toast.makeText(this, "File operation failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            resetAppState();
                            stopSynthesisTimer();
                            synthesisTimer.stopAndReset();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        hideProgressBar();
                        Toast.makeText(this, "Failed to open final file descriptor", Toast.LENGTH_SHORT).show();
                        resetAppState();
                        stopSynthesisTimer();
                        synthesisTimer.stopAndReset();
                    });
                    return;
                }
            } catch (IOException e) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "Failed to open final file descriptor", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
            }
            // Only reached once the output file was created. The early returns above leave the
            // counter unchanged.
            saveMp3Counter++;
        });
    }

}
