package com.example.pdfreader;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;
import com.k2fsa.sherpa.onnx.Main;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {
private ExoPlayerUtils exoPlayerUtils;
private MediaPlayer mediaPlayer;
private TextToSpeech ttsSpeak;
    private Queue<String> textQueue = new LinkedList<>();
    /**
     * Chunk IDs in this list receive the longest pause in addSilenceToSentence.
     */
    private List<Integer> indicesWithNewLines = new ArrayList<>();
    private int currentPage = 0;
    private boolean isAIVoice = false;
    private boolean isKokoro = false;
    private boolean isTtsSynthesizing = false;
    /**
     * Forward map from chunk ID to text. getChunkIdFromText searches it in reverse.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>(); // Map to store chunkId and text

    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() - 1);
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private int fileCounter = 1;
    private AtomicBoolean isStopping;
    private Main mainInstance; // Instance of the Main class for ONNX synthesis
    private int sid;

    /**
     * Bumped by incrementCurrentSpeechSessionId. ONNX callbacks carrying an older value are
     * ignored.
     */
    private int currentSpeechSessionId;


    /**
     * Web-text ONNX pipeline. Chunk IDs come from fileCounter rather than from chunkIdToTextMap.
     * Random letters and digits in the file name keep files from different runs from colliding.
     */
    private void convertAndPlayWebTextOnnx() {
        // This check-then-set guards against a second worker. The flag is cleared only when the
        // worker's loop ends.
        if (isTtsSynthesizing) {
            return; // Prevent multiple activations
        }
        isTtsSynthesizing = true; // Set the flag to true
        isStopping.set(false); // Reset the stopping flag

        generateAudioFileExecutor.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) {
                // Back-pressure: no new chunk is synthesized while 20 or more are waiting in the
                // player.
                if (getAudioQueueSize() < 20) {
                    String chunkText = textQueue.poll(); // Poll one chunk at a time
                    if (chunkText != null) {
                        int chunkId = fileCounter; // Use fileCounter as the chunkId
                   if (isKokoro) {
                                Log.d("MainActivity", "Original text chunk: " + chunkText);
                                chunkText = removeDoubleQuotes(chunkText);
                                Log.d("MainActivity", "Modified text chunk after removeCommaCharacters: " + chunkText);
                            }
                            String finalNextChunk = chunkText;
                        if (chunkId != -1) { // Only process if a valid chunkId is found
                           // Generate the file path for ONNX synthesis
                            String fileName = "onnx_speech_" + generateRandomLetters(2) + generateRandomNumbers(2) + "_" + chunkId + ".wav";
                            String filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + fileName;

                            // Use the ONNX Text-to-Speech engine
                            mainInstance.synthesizeToWav(getApplicationContext(), finalNextChunk, filePath, getSavedPlaybackSpeed(), sid, new Main.SynthesisListener() {
                                @Override
                                public void onSynthesisComplete(boolean success, String path) {
                                    if (success) {
                                        // Log success
                                        Log.d("MainActivity", "ONNX synthesized audio saved to: " + path);

                                        // Concatenate silence with the generated speech
                                        String concatenatedFilePath = addSilenceToSentence(path, chunkId, finalNextChunk.length());
                                        // The loading dialog is hidden on every outcome, so a
                                        // failed first chunk does not leave it showing.
                                        hideLoadingDialogMini();
                                        if (concatenatedFilePath != null && !isStopping.get()) {
                                            runOnUiThread(() -> {
                                                // Player initiation is unblocked before each enqueue
                                                // so that the first chunk to arrive can start
                                                // playback.
                                                exoPlayerUtils.unblockPlayerInitiation();
                                                exoPlayerUtils.addChunkToQueue(concatenatedFilePath, () -> {
                                                    Log.e("MainActivity", "Failed to add silence file for chunk ID: " + chunkId);
                                                });
                                            });
                                        } else {
                                            Log.e("MainActivity", "Failed to concatenate silence for chunk ID: " + chunkId);
                                        }
                                    } else {
                                        hideLoadingDialogMini();
                                        Log.e("MainActivity", "ONNX synthesis failed for chunk ID: " + chunkId);
                                    }
                                }
                            });
                        }
                        // The counter advances once for each chunk that was polled, whether or not
                        // synthesis succeeds.
                        fileCounter++;
                    }

                    try {
                        Thread.sleep(1000); // Add a delay to prevent overwhelming the executor
                    } catch (InterruptedException e) {
                        Log.e("MainActivity", "Thread interrupted while waiting for audio queue space", e);
                    }
                }
            }
            isTtsSynthesizing = false; // Reset the flag when done
        });
    }
    private int extractChunkIdFromPath(String filePath) {
        return exoPlayerUtils.extractChunkIdFromPath(filePath);
    }
    private void saveLastPlayedChunk(String documentKey, int currentPage) {
       exoPlayerUtils.saveLastPlayedChunk(documentKey, currentPage);
        Log.d("MainActivity", "exoPlayerUtils.saveLastPlayedChunk was called");
    }
    /**
     * Returns null both when the player helper is missing and when it has no saved entry. Callers
     * treat both cases as "nothing to resume".
     */
    private Pair<Integer, Integer> getLastPlayedChunk(String documentKey) {
        // Check if exoPlayerUtils is initialized
            if (exoPlayerUtils == null) {
            Log.e("MainActivity", "ExoPlayerUtils is not initialized!");
            return null;
        }

        // Call the getLastPlayedChunk method on the exoPlayerUtils instance
        return exoPlayerUtils.getLastPlayedChunk(documentKey);
    }

    /**
     * Setting isStopping makes any running worker exit its loop. If nothing was saved, the method
     * returns with isStopping still true.
     */
    private void speakFromLastPlayedChunk() {
        textQueue.clear();
        isStopping.set(true); // Set the stopping flag to true

        String documentKey = getDocumentKey(); // Get the document key
        Pair<Integer, Integer> lastPlayedChunk = getLastPlayedChunk(documentKey); // Get the last played chunk

        if (lastPlayedChunk == null) {
            Log.e("MainActivity", "No saved chunk or page found for this document");
            return; // Exit if no chunk or page is found
        }

        int chunkId = lastPlayedChunk.first;
        // This local shadows the field of the same name. The field is not updated here.
        int currentPage = lastPlayedChunk.second;

        // Start from one chunk before the last played chunk
        int startChunkId = Math.max(0, chunkId - 1); // Ensure it doesn't go below 0
        Log.d("MainActivity", "Starting from chunk ID: " + startChunkId);

        // Debugging: Print all entries in chunkIdToTextMap before retrieval
        Log.d("MainActivity", "Contents of chunkIdToTextMap before retrieval:");
        for (Map.Entry<Integer, String> entry : chunkIdToTextMap.entrySet()) {
            Log.d("MainActivity", "Chunk ID: " + entry.getKey() + ", Text: " + entry.getValue());
        }

        // Start TTS synthesis from the startChunkId
        speakText(startChunkId, currentPage); // Call speakText with the starting chunk ID
    }
    private String getTextFromChunk(int chunkId) {
        // Log the chunk ID being requested
        Log.d("MainActivity", "Getting text from chunk ID: " + chunkId);

        // Retrieve the text from the chunkIdToTextMap
        String chunkText = chunkIdToTextMap.get(chunkId);

        // Check if the text was found and log it
        if (chunkText != null) {
            Log.d("MainActivity", "Retrieved text from chunk ID: " + chunkId + " (length: " + chunkText.length() + ")");
            Log.d("MainActivity", "Chunk text: " + chunkText); // Log the actual text for debugging
        } else {
            Log.e("MainActivity", "No text found for chunk ID: " + chunkId);
        }

        return chunkText; // Return the retrieved text (or null if not found)
    }
    /**
     * System-TTS pipeline. isStopping is not reset here, so it must already be false for the loop
     * to run.
     */
    private void convertAndPlayNextChunk() {
        if (isTtsSynthesizing) {
            return; // Prevent multiple activations
        }
        isTtsSynthesizing = true; // Set the flag to true

        // Use the executor to run the task in the background
        generateAudioFileExecutor.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) { // Check if not stopping
                if (getAudioQueueSize() < 20) {
                    String chunkText = textQueue.poll();
                    // A lookup result of -1 is not rejected on this path. It becomes part of the
                    // file name.
                    int chunkId = getChunkIdFromText(chunkText); // Get the chunkId for the current chunkText

                    if (chunkText != null) {
                        Log.d("MainActivity", "Processing next chunk: " + chunkText);

                        try {
                            // Create a file for the synthesized audio
                            String tempFilePath;
                            File tempFile;
                            tempFile = new File(getCacheDir(), "audio_chunk_" + chunkId + ".wav");
                            tempFilePath = tempFile.getAbsolutePath();

                            Log.d("MainActivity", "Created temp file: " + tempFilePath);

                            // Use a CountDownLatch to wait for synthesis to complete
                            CountDownLatch latch = new CountDownLatch(1);
                            final String finalTempFilePath = tempFilePath;

                            UtteranceProgressListener progressListener = new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    Log.d("MainActivity", "Synthesis started for: " + utteranceId);
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    Log.d("MainActivity", "Synthesis completed for: " + utteranceId);
                                    latch.countDown();
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    Log.e("MainActivity", "Error during synthesis for: " + utteranceId);
                                    latch.countDown();
                                }
                            };

                            // Ensure TTS instance is valid
                            if (ttsSpeak == null) {
                                Log.w("MainActivity", "TTS instance is null. Reinitializing TTS.");
                                reinitializeTTS();
                            }

                            // Set the listener and synthesize to file
                            ttsSpeak.setOnUtteranceProgressListener(progressListener);

                            Bundle params = new Bundle();
                            // The file path doubles as the utterance ID, which makes listener log
                            // lines identify the file.
                            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, finalTempFilePath);

                            Log.d("MainActivity", "Starting TTS synthesis for chunk to file: " + finalTempFilePath);

                            // Start TTS synthesis
                            ttsSpeak.synthesizeToFile(chunkText, params, tempFile, finalTempFilePath);

                            // Wait for the synthesis to complete
                            latch.await();

                            // Verify the synthesized file
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.d("MainActivity", "Valid temp file created: " + tempFilePath);

                                // Concatenate silence with the synthesized audio file
                                String concatenatedFilePath = addSilenceToSentence(tempFilePath, chunkId, chunkText.length());
                                if (concatenatedFilePath != null) {
                                    // Add the synthesized chunk to the player queue on the main thread
                                    handler.post(() -> {
                                        runOnUiThread(() -> {
                                            exoPlayerUtils.unblockPlayerInitiation();
                                            exoPlayerUtils.addChunkToQueue(finalTempFilePath, () -> {
                                                Log.e("MainActivity", "Failed to add chunk to queue: " + finalTempFilePath);
                                            });
                                        });
                                    });
                                } else {
                                    Log.e("MainActivity", "Failed to concatenate silence");
                                }
                            } else {
                                Log.e("MainActivity", "Synthesized temp file is invalid: " + tempFilePath);
                            }

                        } catch (InterruptedException e) {
                            Log.e("MainActivity", "Error creating or processing temporary audio file", e);
                        }
                    }
                }

                try {
                    // Runs on every pass, including passes where the player queue is full, so the
                    // loop polls every 50 ms.
                    Thread.sleep(50); // Add a small delay to prevent overwhelming the TTS engine
                } catch (InterruptedException e) {
                    Log.e("MainActivity", "Thread interrupted while waiting for audio queue space", e);
                }
            }
            isTtsSynthesizing = false; // Reset the flag when done
        });
    }

    /**
     * ONNX pipeline for document text. Chunks whose text has no entry in chunkIdToTextMap are
     * dropped.
     */
    private void convertAndPlayNextChunkOnnx() {
        if (isTtsSynthesizing) {
            return; // Prevent multiple activations
        }
        isTtsSynthesizing = true; // Set the flag to true
        isStopping.set(false); // Reset the stopping flag

        generateAudioFileExecutor.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) {
                if (getAudioQueueSize() < 20) {
                    String chunkText = textQueue.poll(); // Poll one chunk at a time
                    if (chunkText != null) {
                        if (isKokoro) {
                            Log.d("MainActivity", "Original text chunk: " + chunkText);
                            chunkText = removeDoubleQuotes(chunkText);
                            Log.d("MainActivity", "Modified text chunk after removeCommaCharacters: " + chunkText);
                        }
                        String finalNextChunk = chunkText;
                        // Capture the current session ID for this synthesis request
                        final int chunkSessionId = currentSpeechSessionId;

                        int chunkId = getChunkIdFromText(finalNextChunk); // Look up the chunk ID for this text
                        Log.d("MainActivity", "Converting and playing next ONNX chunk with ID: " + chunkId);

                        if (chunkId != -1) { // Only process if a valid chunkId is found
                            // Generate the file path for ONNX synthesis
                            String fileName = "onnx_speech_" + chunkId + ".wav";
                            String filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + fileName;

                            // Use the ONNX Text-to-Speech engine
                            mainInstance.synthesizeToWav(getApplicationContext(), finalNextChunk, filePath, getSavedPlaybackSpeed(), sid, new Main.SynthesisListener() {
                                @Override
                                public void onSynthesisComplete(boolean success, String path) {
                                    // Check if this callback corresponds to the current session
                                    if (chunkSessionId != currentSpeechSessionId) {
                                        Log.d("MainActivity", "Outdated synthesis result ignored (sessionId " + chunkSessionId + ").");
                                        return;
                                    }
                                    // Results that arrive after a stop are dropped here, even when
                                    // synthesis succeeded.
                                    if (success && !isStopping.get()) {
                                        // Log success
                                        Log.d("MainActivity", "ONNX synthesized audio saved to: " + path);

                                        // Concatenate silence with the generated speech
                                        String concatenatedFilePath = addSilenceToSentence(path, chunkId, finalNextChunk.length());
                                        if (concatenatedFilePath != null) {
                                            // Hide loading dialog
                                            hideLoadingDialogMini();
                                            runOnUiThread(() -> {
                                                exoPlayerUtils.unblockPlayerInitiation();
                                                exoPlayerUtils.addChunkToQueue(concatenatedFilePath, () -> {
                                                    Log.e("MainActivity", "Failed to add silence file for chunk ID: " + chunkId);
                                                });
                                            });
                                        } else {
                                            Log.e("MainActivity", "Failed to concatenate silence for chunk ID: " + chunkId);
                                            hideLoadingDialogMini();
                                        }
                                    } else {
                                        Log.e("MainActivity", "ONNX synthesis failed for chunk ID: " + chunkId);
                                        hideLoadingDialogMini();
                                    }
                                }
                            });
                        }
                    }
                }
            }
            isTtsSynthesizing = false; // Reset the flag when done
        });
    }
    public void clearTextQueue() {
        textQueue.clear(); // Clear the text queue
    }


    /**
     * Deletes straight and curly double quotes and turns curly single quotes into a plain
     * apostrophe. Null passes through as null.
     */
    private String removeDoubleQuotes(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\"“”„‟]", "")
                .replaceAll("[‘’]", "'");
    }
    /**
     * Shortens the PCM data at the end of a WAV held in memory. It assumes the canonical 44-byte
     * header, with the data size stored at offset 40. It picks a trim of 200, 250 or 300 ms at
     * random. Throws IllegalArgumentException if the input is shorter than 44 bytes, lacks the
     * RIFF/WAVE tags, or holds less data than the trim.
     */
    public static byte[] trimWavEnd(byte[] wavData) {
        if (wavData == null || wavData.length < 44) {
            throw new IllegalArgumentException("Invalid WAV data: file too short.");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(wavData, 0, 44);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (wavData[0] != 'R' || wavData[1] != 'I' || wavData[2] != 'F' || wavData[3] != 'F') {
            throw new IllegalArgumentException("Invalid WAV file: missing RIFF header.");
        }
        if (wavData[8] != 'W' || wavData[9] != 'A' || wavData[10] != 'V' || wavData[11] != 'E') {
            throw new IllegalArgumentException("Invalid WAV file: missing WAVE header.");
        }

        int channels = byteBuffer.getShort(22);
        int sampleRate = byteBuffer.getInt(24);
        int bitsPerSample = byteBuffer.getShort(34);
        int bytesPerSample = channels * (bitsPerSample / 8);
        int dataSizeOffset = 40;
        int originalDataSize = byteBuffer.getInt(dataSizeOffset);

        // Randomly select 200ms, 250ms, or 300ms to trim
        double[] trimValues = {0.200, 0.250, 0.300};
        Random random = new Random();
        double trimDuration = trimValues[random.nextInt(trimValues.length)]; // Randomly pick one of the three
        // Trim length in bytes is rate × seconds × bytes per frame. For example, 24000 Hz mono
        // 16-bit trimmed by 0.25 s gives 24000 × 0.25 × 2 = 12000 bytes.
        int trimBytes = (int) (sampleRate * trimDuration * bytesPerSample);

        if (originalDataSize < trimBytes) {
            throw new IllegalArgumentException("Audio data too short to trim 150ms from the end.");
        }

        int newDataSize = originalDataSize - trimBytes;

        byte[] trimmedWavData = new byte[44 + newDataSize];
        System.arraycopy(wavData, 0, trimmedWavData, 0, 44);

        byteBuffer = ByteBuffer.wrap(trimmedWavData, 0, 44);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(dataSizeOffset, newDataSize);           // Update 'data' chunk size
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data. So
        // 12000 bytes of data gives 12036.
        byteBuffer.putInt(4, newDataSize + 36);                   // Update RIFF chunk size

        // Audio is copied only up to the new size, so the trimmed tail bytes are simply never
        // copied.
        System.arraycopy(wavData, 44, trimmedWavData, 44, newDataSize);

        return trimmedWavData;
    }

    // Helper method to read file into byte array
    public static byte[] readFileToByteArray(String filePath) throws IOException {
        return Files.readAllBytes(Paths.get(filePath));
    }

    // Helper method to write byte array to file
    public static void writeByteArrayToFile(byte[] data, String filePath) throws IOException {
        Files.write(Paths.get(filePath), data);
    }

    // Method to trim WAV file at a given path
    public static String trimWavFile(String filePath) {
        try {
            byte[] wavData = readFileToByteArray(filePath);
            byte[] trimmedWavData = trimWavEnd(wavData);
            writeByteArrayToFile(trimmedWavData, filePath);
            Log.d("MainActivity", "WAV file was trimmed " +filePath);
            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
            return filePath;
        }
    }
    /**
     * Returns the path of the audio to enqueue. Chunk IDs listed in indicesWithNewLines get the
     * longest pause. Kokoro chunks not in that list are trimmed instead of padded. Other AI-voice
     * chunks get a pause scaled by text length. Speeds above 1.2 pick the shorter file in each
     * pair. When no branch picks a silence file, the original path comes back unchanged.
     */
    public String addSilenceToSentence(String speechFilePath, int chunkId, int lengthOfText) {
        String silenceFile = "";
        String concatenatedFilePath = "";

        // Log all sentences in indicesWithNewLines
        Log.d("MainActivity", "All new line sentences " + indicesWithNewLines);

        // Determine the silence file based on the length of the text and conditions
        float speed = getSavedPlaybackSpeed();
        if (indicesWithNewLines.contains(chunkId)) {
            Log.d("MainActivity", "isAIVoice set to: " + isAIVoice);
            Log.d("MainActivity", "isKokoro set to: " + isKokoro);
            if (isAIVoice && !isKokoro) {
                if (speed > 1.2f) {
                    silenceFile = "silence_wavs_22k/silence_450ms.wav";
                } else {
                    silenceFile = "silence_wavs_22k/silence_600ms.wav";
                }
            } else if(isAIVoice && isKokoro) {
                if (speed > 1.2f) {
                    silenceFile = "silence_wavs_24k/silence_450ms.wav";
                } else {
                    silenceFile = "silence_wavs_24k/silence_600ms.wav";
                }
            }else {
                silenceFile = speed > 1.2f
                        ? "silence_wavs_16k/silence_250ms.wav" : "silence_wavs_16k/silence_450ms.wav";
            }
        }else if(indicesWithNewLines.contains(chunkId) || isKokoro) {
            return trimWavFile(speechFilePath);
        }
        else if(lengthOfText > 200 && isAIVoice && !isKokoro){
            if (speed > 1.2f) {
                silenceFile = "silence_wavs_22k/silence_250ms.wav";

            }else{
                silenceFile = "silence_wavs_22k/silence_350ms.wav";

            }
        } else if(lengthOfText > 100 && lengthOfText < 200 && isAIVoice && !isKokoro){
            if (speed > 1.2f) {
                silenceFile = "silence_wavs_22k/silence_200ms.wav";

            }else {
                silenceFile = "silence_wavs_22k/silence_300ms.wav";

            }
        } else if(lengthOfText < 100 && lengthOfText > 30 && isAIVoice && !isKokoro ) {
            if (speed > 1.2f) {
                silenceFile = "silence_wavs_22k/silence_100ms.wav";

            }else {
                silenceFile = "silence_wavs_22k/silence_200ms.wav";

            }
        } else if(lengthOfText < 31 && isAIVoice && !isKokoro) {
                silenceFile = "silence_wavs_22k/silence_60ms.wav";

        }

        if (silenceFile.isEmpty()) {
            Log.w("MainActivity", "No silence file determined for chunk " + chunkId + ". Using original speech file: " + speechFilePath);
            return speechFilePath; // Return original speech file if no silence file is selected
        }

        try {
            Log.d("MainActivity", "Trying to access asset: " + silenceFile);
            AssetManager assetManager = getApplicationContext().getAssets();
            InputStream silenceStream = assetManager.open(silenceFile);
            FileInputStream speechStream = new FileInputStream(speechFilePath);

            // Generate the final speech file path
            String finalSpeech = "final_speech_" + chunkId + ".wav";
            concatenatedFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + finalSpeech;
            FileOutputStream outputStream = new FileOutputStream(concatenatedFilePath);

            // Read headers
            byte[] silenceHeader = new byte[44];
            silenceStream.read(silenceHeader);
            byte[] speechHeader = new byte[44];
            speechStream.read(speechHeader);

            // Extract data sizes
            int silenceDataSize = extractDataSize(silenceHeader);
            int speechDataSize = extractDataSize(speechHeader);
            // The combined data size is the sum of both inputs' header fields. For example, 12000
            // bytes of speech plus 9600 bytes of silence give 21600, and the RIFF size becomes
            // 21636.
            int finalDataSize = silenceDataSize + speechDataSize;

            // Write the final header with the correct data size

            if(isAIVoice && !isKokoro) {
                writeWavHeader(outputStream, finalDataSize, 22050, 1, 16);
            }else {
                writeWavHeader(outputStream, finalDataSize, 24000, 1, 16);
            }
            // Append the speech data first
            copyWavData(speechStream, outputStream);

            // Skip the header of the silence file and copy the rest (silence data)
            InputStream silenceDataStream = assetManager.open(silenceFile);
            silenceDataStream.skip(44); // Skip the header of the silence file
            copyWavData(silenceDataStream, outputStream);

            // Close streams
            silenceDataStream.close();
            speechStream.close();
            outputStream.close();

            Log.d("MainActivity", "Concatenation complete for " + chunkId + " with " + silenceFile + " Output file: " + concatenatedFilePath);

        } catch (IOException e) {
            Log.e("MainActivity", "Error concatenating silence with speech", e);
            return speechFilePath; // Return the original speech file if concatenation fails
        }
        return concatenatedFilePath;
    }

    /**
     * Reads the little-endian 32-bit data size at bytes 40 to 43. This is only correct when the
     * "data" chunk directly follows a 16-byte "fmt " chunk.
     */
    private int extractDataSize(byte[] header) {
        return (header[40] & 0xFF) |
                ((header[41] & 0xFF) << 8) |
                ((header[42] & 0xFF) << 16) |
                ((header[43] & 0xFF) << 24);
    }

    private void writeWavHeader(FileOutputStream outputStream, int dataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
        // For example, 22050 Hz × 1 channel × 16 bits / 8 = 44100 bytes per second, with a block
        // align of 2.
        int byteRate = sampleRate * channels * bitsPerSample / 8;

        outputStream.write("RIFF".getBytes()); // Chunk ID
        outputStream.write(intToByteArray(dataSize + 36)); // Chunk size
        outputStream.write("WAVE".getBytes()); // Format
        outputStream.write("fmt ".getBytes()); // Subchunk 1 ID
        outputStream.write(intToByteArray(16)); // Subchunk 1 size
        outputStream.write(shortToByteArray((short) 1)); // Audio format (PCM)
        outputStream.write(shortToByteArray((short) channels)); // Number of channels
        outputStream.write(intToByteArray(sampleRate)); // Sample rate
        outputStream.write(intToByteArray(byteRate)); // Byte rate
        outputStream.write(shortToByteArray((short) (channels * bitsPerSample / 8))); // Block align
        outputStream.write(shortToByteArray((short) bitsPerSample)); // Bits per sample
        outputStream.write("data".getBytes()); // Subchunk 2 ID
        outputStream.write(intToByteArray(dataSize)); // Subchunk 2 size
    }

    private void copyWavData(InputStream inputStream, FileOutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Stops when read returns 0 or -1, after which everything read so far has been written.
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Little-endian order, as WAV requires. For example, 0x12345678 becomes 78 56 34 12.
     */
    private byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    /**
     * Little-endian, low byte first. Values are truncated to 16 bits by the short cast in the
     * callers.
     */
    private byte[] shortToByteArray(short value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };
    }

    /**
     * Creates the player only once. Later calls keep the existing instance and its attributes.
     */
    private void initializeMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                    .build();

            mediaPlayer.setAudioAttributes(audioAttributes);
        }
    }

    /**
     * A fresh Random is created on each call. The result is used only to vary file names.
     */
    private String generateRandomLetters(int length) {
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyz"; // Use lowercase letters
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
    private String generateRandomNumbers(int length) {
        StringBuilder sb = new StringBuilder();
        String chars = "0123456789";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
    /**
     * Reverse lookup by linear scan over the map. If two chunks share the same text, the first
     * entry in HashMap iteration order wins. Returns -1 when nothing matches. With Kokoro, both
     * sides are stripped of quotes so that text already cleaned in the queue still matches.
     */
    private int getChunkIdFromText(String chunkText) {
       if (isKokoro) {
            chunkText = removeDoubleQuotes(chunkText);
        }

        for (Map.Entry<Integer, String> entry : chunkIdToTextMap.entrySet()) {
            String textInMap = entry.getValue();

            if (isKokoro) {
                textInMap = removeDoubleQuotes(textInMap);
            }
            if (textInMap.equals(chunkText)) {
                return entry.getKey(); // Return the chunkId if a match is found
            }
        }
        return -1; // Return -1 if no chunkId is found
    }

    private void skipForward() {
        exoPlayerUtils.skipForward();
    }

    public void incrementCurrentSpeechSessionId() {
        currentSpeechSessionId++;
    }
    private void skipBackward() {
        exoPlayerUtils.skipBackward(this, currentPage);
    }


}
