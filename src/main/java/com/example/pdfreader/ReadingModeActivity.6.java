package com.example.pdfreader;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.naman14.androidlame.WaveReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen that splits page text into numbered sentence chunks and merges synthesized WAV pieces
 * into one MP3 in the chosen folder.
 */
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    private Uri chosenDirectoryUri;
    private Uri currentDocumentUri;
    private String endPageForFileName;
    private Dialog menuDialog;
    private Dialog saveAudioDialog;
    private String startPageForFileName;
    private int totalChunks;

    // Executors and handlers
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * Keyed by global chunk id. This map and the page map are never cleared here, so ids from
     * later calls accumulate alongside earlier ones.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();
    /**
     * Holds local positions (0-based within the latest split), not global chunk ids, and is
     * replaced on every split.
     */
    private List<Integer> indicesWithNewLines = new ArrayList<>();
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>();

    private int saveMp3Counter = 0;

    /**
     * Runs on the executor and deletes each temp WAV once it is encoded. Every exit path hides the
     * progress bar, resets state and stops both timers on the UI thread.
     */
    private void mergeAudioFiles(List<String> tempAudioFiles, int initialStep, int totalSteps) {
        AtomicInteger atomicProgress = new AtomicInteger(initialStep); // Track progress
        executorService.execute(() -> {
            SynthesisTimer timer = SynthesisTimer.getInstance();
            // Check if chosenDirectoryUri is null or does not have permission
            if (chosenDirectoryUri == null || ("content".equals(chosenDirectoryUri.getScheme()) && !hasDirectoryPermission(chosenDirectoryUri))) {
                Log.i("ReadingModeActivity", "Chosen directory URI is null or missing permission. Attempting to set default directory.");
                // On success this replaces chosenDirectoryUri with a file URI, so the scheme
                // checks below take the "file" branch and later saves reuse this folder.
                if (!setDefaultDirectory()) {
                    runOnUiThread(() -> {
                        hideProgressBar();
                        Toast.makeText(this, "Failed to set default directory", Toast.LENGTH_SHORT).show();
                        resetAppState();
                        stopSynthesisTimer();
                        timer.stopAndReset();

                    });
                    return;
                }
            }
            // Resolve the directory
            DocumentFile pickedDir = null;
            if ("content".equals(chosenDirectoryUri.getScheme())) {
                pickedDir = DocumentFile.fromTreeUri(this, chosenDirectoryUri);
            } else if ("file".equals(chosenDirectoryUri.getScheme())) {
                pickedDir = DocumentFile.fromFile(new File(chosenDirectoryUri.getPath()));
            } else {
                Log.e("ReadingModeActivity", "Unsupported URI scheme: " + chosenDirectoryUri.getScheme());
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                    timer.stopAndReset();
                    stopSynthesisTimer();
                });
                return;
            }

            if (pickedDir == null || !pickedDir.isDirectory()) {
                Log.e("ReadingModeActivity", "Invalid directory. pickedDir is null or not a directory. Attempting to use default directory.");
                if (!setDefaultDirectory()) {
                    runOnUiThread(() -> {
                        hideProgressBar();
                        Toast.makeText(this, "Failed to set default directory after invalid directory", Toast.LENGTH_SHORT).show();
                        resetAppState();
                        timer.stopAndReset();
                        stopSynthesisTimer();
                    });
                    return;
                }
                // Try resolving the directory again
                if ("content".equals(chosenDirectoryUri.getScheme())) {
                    pickedDir = DocumentFile.fromTreeUri(this, chosenDirectoryUri);
                } else if ("file".equals(chosenDirectoryUri.getScheme())) {
                    pickedDir = DocumentFile.fromFile(new File(chosenDirectoryUri.getPath()));
                }
                if (pickedDir == null || !pickedDir.isDirectory()) {
                    Log.e("ReadingModeActivity", "Failed to resolve default directory. pickedDir is still invalid.");
                    runOnUiThread(() -> {
                        hideProgressBar();
                        resetAppState();
                        timer.stopAndReset();
                        stopSynthesisTimer();
                    });
                    return;
                }
            }

            // Generate unique filename
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String date = dateFormat.format(new Date());
            // The name is the document name, both page parts and the date joined as written, plus
            // saveMp3Counter. There is no separator between the name and the page parts.
            DocumentFile outputDocument = pickedDir.createFile("audio/mpeg", "VoicePal_" + getFileName(currentDocumentUri) + startPageForFileName + endPageForFileName + "_" + date + "_" + saveMp3Counter);

            if (outputDocument == null) {
                Log.e("ReadingModeActivity", "Failed to create final file in directory.");
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                    timer.stopAndReset();
                    stopSynthesisTimer();
                });
                return;
            }

            // The inner catch handles encode and write errors, and this one handles failure to
            // open the descriptor. Both resources close before the catch runs.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(outputDocument.getUri(), "w")) {

                if (pfd == null) {
                    Log.e("ReadingModeActivity", "ParcelFileDescriptor is null.");
                    runOnUiThread(() -> {
                        hideProgressBar();
                        resetAppState();
                        stopSynthesisTimer();
                        timer.stopAndReset();
                    });
                    // A null pfd is allowed in try-with-resources and is simply not closed, so
                    // returning here is fine.
                    return;
                }

                try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                     BufferedOutputStream out = new BufferedOutputStream(fos, 8192)) {
                    Log.i("ReadingModeActivity", "Initializing Lame encoder");
                    // Initialize Lame encoder
                    AndroidLame lame = null;
                    boolean lamePresent = false;

                    byte[] mp3Buffer = new byte[8192];

                    for (String inputFilePath : tempAudioFiles) {
                        File inputFile = new File(inputFilePath);
                        Log.i("ReadingModeActivity", "Processing WAV file: " + inputFilePath);
                        // Open WAV file
                        WaveReader wavReader = new WaveReader(inputFile);
                        wavReader.openWave();

                        Log.i("ReadingModeActivity", "Input WAV file size: " + inputFile.length() + " bytes");

                        // Set LAME encoder parameters from the first WAV file
                        if (!lamePresent) {
                            lame = new LameBuilder().setInSampleRate(wavReader.getSampleRate()).setOutChannels(wavReader.getChannels()).setOutBitrate(128).setOutSampleRate(wavReader.getSampleRate()) // Match output sample rate to input
                                    .setQuality(5).build();
                            lamePresent = true;
                        }

                        // Read from WAV file and encode to MP3
                        short[] leftBuffer = new short[8192];
                        short[] rightBuffer = new short[8192];
                        int bytesRead;

                        while (true) {
                            if (wavReader.getChannels() == 2) {
                                // The returned count goes straight to encode as the number of
                                // samples per channel.
                                bytesRead = wavReader.read(leftBuffer, rightBuffer, 8192);
                            } else {
                                bytesRead = wavReader.read(leftBuffer, 8192);
                            }

                            if (bytesRead <= 0) break; // End of file

                            int mp3Bytes;
                            if (wavReader.getChannels() == 2) {
                                mp3Bytes = lame.encode(leftBuffer, rightBuffer, bytesRead, mp3Buffer);
                            } else {
                                // Mono samples are passed as both the left and right input.
                                mp3Bytes = lame.encode(leftBuffer, leftBuffer, bytesRead, mp3Buffer);
                            }

                            if (mp3Bytes > 0) {
                                out.write(mp3Buffer, 0, mp3Bytes);
                            }
                        }

                        inputFile.delete(); // Delete temp file
                        // Progress counts finished files on top of initialStep. For example, with
                        // initialStep 3 and totalSteps 10, the first finished file gives 4/10 =
                        // 40%. The float cast keeps the division from truncating to 0.
                        atomicProgress.incrementAndGet();
                        int currentProgress = atomicProgress.get();
                        int progressPercentage = (int) ((float) currentProgress / totalSteps * 100);
                        runOnUiThread(() -> updateProgress(progressPercentage));
                    }

                    // Flush runs once, after all inputs, so the pieces form one continuous MP3
                    // stream and the encoder's buffered tail is written at the end.
                    if (lame != null) {
                        int mp3FinalBytes = lame.flush(mp3Buffer);
                        if (mp3FinalBytes > 0) {
                            out.write(mp3Buffer, 0, mp3FinalBytes);
                        }
                    }

                    Log.i("ReadingModeActivity", "MP3 file creation completed successfully");
                    // This and the next runnable are both posted to the main thread and run in
                    // order, so 100% shows before the bar is hidden.
                    runOnUiThread(() -> updateProgress(100));

                    runOnUiThread(() -> {
                        hideProgressBar();
                        if (saveAudioDialog != null) {
                            saveAudioDialog.dismiss();
                        }

                        if (menuDialog != null) {
                            menuDialog.dismiss();
                        }

                        Uri pickedDirUri = getSavedMp3DirectoryUri();
                        if (pickedDirUri != null) {
                            String folderNameUri = pickedDirUri.getLastPathSegment();
                            if (folderNameUri == null || folderNameUri.isEmpty()) {
                                folderNameUri = pickedDirUri.getPath();
                            }
                            showEndOfConversionDialog(folderNameUri);
                        } else {
                            showEndOfConversionDialog("Documents/VoicePal/Saved Audio Files");
                        }
                        timer.stopAndReset();
                        stopSynthesisTimer();
                        resetAppState();
                        timer.stopAndReset();

                    });

                } catch (IOException e) {
                    Log.e("ReadingModeActivity", "Error during file operation", e);
                    runOnUiThread(() -> {
                        hideProgressBar();
                        resetAppState();
                        stopSynthesisTimer();
                        timer.stopAndReset();
                    });
                }

            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error opening file descriptor", e);
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                    stopSynthesisTimer();
                    timer.stopAndReset();
                });
            }
        });
    }

    /**
     * Falls back to the public Documents/VoicePal/Saved Audio Files folder and returns false only
     * when it is missing and mkdirs fails.
     */
    private boolean setDefaultDirectory() {
        Log.i("ReadingModeActivity", "Setting default directory.");
        File defaultDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "VoicePal/Saved Audio Files");
        if (!defaultDir.exists()) {
            boolean dirCreated = defaultDir.mkdirs();
            Log.i("ReadingModeActivity", "Default directory does not exist. Attempting to create: " + defaultDir.getAbsolutePath());

            if (!dirCreated) {
                Log.e("ReadingModeActivity", "Failed to create default directory: " + defaultDir.getAbsolutePath());

                return false;
            }
            Log.i("ReadingModeActivity", "Default directory created successfully: " + defaultDir.getAbsolutePath());
        } else {
            Log.i("ReadingModeActivity", "Default directory already exists: " + defaultDir.getAbsolutePath());
        }

        chosenDirectoryUri = Uri.fromFile(defaultDir);
        return true;
    }

    /**
     * Prefers the provider's display name for content URIs. Otherwise it uses the text after the
     * last '/' of the path. A null URI yields "Unknown_File".
     */
    private String getFileName(Uri documentUri) {
        if (documentUri == null) {
            Log.e("getFileName", "Uri is null");
            return "Unknown_File";
        }

        String result = null;

        // Query for content URIs
        if (documentUri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(documentUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            }
        }

        // Fallback to extracting the file name from the Uri path
        if (result == null) {
            result = documentUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * Returns the next free global id. totalChunks gets the same value, so it includes startId.
     * For example, startId 10 plus 5 chunks gives 15.
     */
    private int splitTextIntoChunksOnnx(List<String> fileContents, int startId) {
        List<String> chunks = new ArrayList<>();
        indicesWithNewLines = new ArrayList<>();
        String leftover = "";
        int currentGlobalIndex = startId;
        int localIndex = 0; // Track the local index for indices with new lines

        // Index of the last non-empty page processed before the current one
        int pageNumber = 0;

        // Iterate through each file's content
        for (int fileIndex = 0; fileIndex < fileContents.size(); fileIndex++) {
            String fileContent = fileContents.get(fileIndex);
            // Text after a page's last sentence terminator is carried into the next page, so a
            // sentence split across pages becomes one chunk.
            fileContent = (leftover + fileContent.trim());

            if (fileContent.isEmpty()) {
                leftover = "";
                continue;
            }

            leftover = "";
            int lastSplitIndex = 0;
            // The lookbehind keeps each terminator on its own sentence, and \s* drops the
            // whitespace after it.
            String[] sentences = fileContent.split("(?<=[.?!\u00bf\u00a1\u0964\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s*");

            for (int i = 0; i < sentences.length; i++) {
                // Finds where each piece sits in the original text, so the gap before the next
                // piece can be inspected for line breaks.
                int sentenceStartIndex = fileContent.indexOf(sentences[i], lastSplitIndex);
                lastSplitIndex = sentenceStartIndex + sentences[i].length();

                String sentence = sentences[i].trim();

                // Handle the final sentence that might be incomplete
                if (i == sentences.length - 1 && !sentence.matches(".*[.?!\u00bf\u00a1\u0964\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$")) {
                    leftover = sentence;
                } else if (!sentence.isEmpty()) {
                    chunks.add(sentence);
                    chunkIdToTextMap.put(currentGlobalIndex, sentence);
                    chunkIdToPageMap.put(currentGlobalIndex, pageNumber);
                    Log.d("ReadingModeActivity", "Added chunk ID: " + (currentGlobalIndex) + ", Page ID: " + pageNumber + ", Text: " + sentence);

                    // Check whether the text between this sentence and the next starts with a line break

                    if (i < sentences.length - 1) {
                        int nextSentenceStartIndex = fileContent.indexOf(sentences[i + 1], lastSplitIndex);
                        if (nextSentenceStartIndex == -1) {
                            nextSentenceStartIndex = fileContent.length();
                        }
                        String segment = fileContent.substring(lastSplitIndex, nextSentenceStartIndex);
                        String[] lines = segment.split("\\r?\\n");
                        // The gap already had its spaces consumed by the split, so a first line
                        // that is blank means the next sentence starts after a line break.
                        if (lines.length > 1) {
                            if (lines[0].trim().isEmpty()) {
                                indicesWithNewLines.add(localIndex);
                            }
                        }
                    }
                    currentGlobalIndex++;
                    localIndex++;
                }
            }
            // This updates only after a page has produced text. Chunks from a page therefore carry
            // the index of the previous non-empty page, and the first page's chunks carry 0.
            pageNumber = fileIndex;
        }

        // The final unterminated text is kept as its own chunk so nothing at the end is lost.
        if (!leftover.isEmpty()) {
            leftover = leftover.trim();
            if (!leftover.isEmpty()) {
                chunks.add(leftover);
                chunkIdToTextMap.put(currentGlobalIndex, leftover);
                chunkIdToPageMap.put(currentGlobalIndex, pageNumber);
                Log.d("ReadingModeActivity", "Added final chunk ID: " + currentGlobalIndex + ", Page ID: " + pageNumber + ", Text: " + leftover);
                currentGlobalIndex++;
            }
        }

        // Update the total number of chunks after processing all files
        totalChunks = currentGlobalIndex;

        Log.d("ReadingModeActivity", "Total number of sentence indices with new lines: " + indicesWithNewLines.size());
        Log.d("ReadingModeActivity", "All new line sentence indices: " + indicesWithNewLines);

        return currentGlobalIndex;
    }

    /**
     * Assumes the canonical 44-byte header, with channels at 22, rate at 24, bits at 34 and data
     * size at 40, all little-endian.
     */
    public static byte[] trimWavEnd(byte[] wavData) {
        if (wavData == null || wavData.length < 44) {
            throw new IllegalArgumentException("Invalid WAV data: file too short.");
        }

        // Only the header bytes are wrapped. Absolute reads ignore the buffer's position.
        ByteBuffer buffer = ByteBuffer.wrap(wavData, 0, 44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Parse WAV header
        if (wavData[0] != 'R' || wavData[1] != 'I' || wavData[2] != 'F' || wavData[3] != 'F') {
            throw new IllegalArgumentException("Invalid WAV file: missing RIFF header.");
        }
        if (wavData[8] != 'W' || wavData[9] != 'A' || wavData[10] != 'V' || wavData[11] != 'E') {
            throw new IllegalArgumentException("Invalid WAV file: missing WAVE header.");
        }

        // Extract audio parameters
        int numChannels = buffer.getShort(22);
        int sampleRate = buffer.getInt(24);
        int bitsPerSample = buffer.getShort(34);
        int blockAlign = numChannels * (bitsPerSample / 8);
        int dataSize = buffer.getInt(40);

        // Randomly choose between 200ms, 250ms, or 300ms
        Random random = new Random();
        double[] trimDurations = {0.20, 0.25, 0.30}; // in seconds
        double trimDuration = trimDurations[random.nextInt(trimDurations.length)];

        // Calculate the number of bytes to trim
        int trimDataSize = (int) (trimDuration * sampleRate * blockAlign);

        if (dataSize < trimDataSize) {
            throw new IllegalArgumentException("Audio data too short to trim 150ms from the end.");
        }

        // Create trimmed WAV data
        int newDataSize = dataSize - trimDataSize;
        byte[] newWavData = new byte[44 + newDataSize];
        System.arraycopy(wavData, 0, newWavData, 0, 44);

        // Update data chunk size and RIFF chunk size
        ByteBuffer newBuffer = ByteBuffer.wrap(newWavData, 0, 44);
        newBuffer.order(ByteOrder.LITTLE_ENDIAN);
        newBuffer.putInt(40, newDataSize);
        // The RIFF size excludes its own 8-byte id and size fields, so it is 44 - 8 = 36 bytes
        // more than the data size.
        newBuffer.putInt(4, newDataSize + 36);

        // Copy trimmed audio data
        System.arraycopy(wavData, 44, newWavData, 44, newDataSize);

        return newWavData;
    }

    public static byte[] readFileToByteArray(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        return Files.readAllBytes(path);
    }

    public static void writeByteArrayToFile(byte[] data, String filePath) throws IOException {
        Path path = Paths.get(filePath);
        Files.write(path, data);
    }

    /**
     * Overwrites the file in place and always returns the same path. On an IOException the file is
     * left as it was, while the IllegalArgumentException from trimWavEnd is not caught here.
     */
    public static String trimWavFile(String inputFilePath) {
        try {
            // Read the input WAV file into a byte array
            byte[] wavData = readFileToByteArray(inputFilePath);

            // Trim the WAV data
            byte[] trimmedWavData = trimWavEnd(wavData);

            // Write the trimmed WAV data back to the same file
            writeByteArrayToFile(trimmedWavData, inputFilePath);
            Log.d("ReadingModeActivity", "WAV file was trimmed " + inputFilePath);

            return inputFilePath;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputFilePath;
    }
}
