package com.example.pdfreader;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.epub.EpubParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/**
 * Screen that turns a document or web page into text and reads it aloud. It splits the text into
 * sentence chunks, synthesizes each chunk with TextToSpeech and hands the audio files to
 * ExoPlayerUtils. It also receives callbacks from the home and web browser fragments and from the
 * player.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener,
        WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {

    private ExoPlayerUtils exoPlayerUtils;
    private TextToSpeech ttsSpeak;
    private TextToSpeech ttsSave;

    private int currentPage = 0;

    private boolean isAIVoice = false;
    private boolean isKokoro = false;
    private boolean wasAudioPlayed;

    /**
     * Sentences waiting to be synthesized, in reading order. Both the main thread and the
     * synthesis worker use it.
     */
    private Queue<String> textQueue = new LinkedList<>();
    private List<Integer> indicesWithNewLines = new ArrayList<>();

    private boolean isTtsSynthesizing = false;

    /**
     * Chunk id to sentence text. splitTextIntoChunksOnnx adds entries and never clears old ones,
     * so ids from earlier runs stay until they are overwritten.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>();
    private int totalChunks;

    private boolean isEditable;

    /**
     * Four worker threads, shared by sentence splitting and the web synthesis loop.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private Dialog customProgressDialogMini;

    /**
     * Lets worker threads post player updates to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int fileCounter = 1;

    private AtomicBoolean isStopping;

    private List<String> webTextSentences;

    private boolean isReinitializingTts;

    /**
     * Never returns null. A null URI, an empty or unreadable stream, or a parse error gives "".
     * Notes text comes back as extracted; other text goes through formatDocumentText using the
     * isEditable field.
     */
    private String extractTextFromDocument(Uri uri, boolean isNotes) {
        String documentText = "";  // Default empty string if extraction fails

        if (uri == null) {
            Log.e("MainActivity", "extractTextFromDocument: URI is null, cannot extract text.");
            return documentText;
        }

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                // The whole document is held in memory so the same bytes can be type-detected and
                // then parsed.
                byte[] documentBytes = IOUtils.toByteArray(inputStream);
                Log.d("MainActivity - extractTextFromDocument", "InputStream read into byte array of length: " + documentBytes.length);

                if (documentBytes.length > 0) {
                    // Check the extension of the document at the URI
                    String uriString = uri.toString().toLowerCase();
                    // Either a .txt ending on the URI string or a sniffed text/plain type is
                    // enough to skip Tika parsing.
                    boolean isTxtFileExtension = uriString.endsWith(".txt");

                    Tika tika = new Tika();
                    String detectedMimeType = tika.detect(documentBytes);
                    Log.d("MainActivity - extractTextFromDocument", "Detected document type: " + detectedMimeType);

                    // Check if the file is a plain text document
                    boolean isPlainText = "text/plain".equalsIgnoreCase(detectedMimeType);

                    if (isTxtFileExtension || isPlainText) {
                        // Extract text directly using native Java for text files
                        documentText = new String(documentBytes, StandardCharsets.UTF_8);
                        Log.d("MainActivity", "Native text extraction used for plain text file. Extracted text length: " + documentText.length());
                        if (!documentText.isEmpty()) {
                            Log.d("MainActivity", "Extracted text preview: " + documentText.substring(0, Math.min(documentText.length(), 100)));
                        }
                    } else {
                        try (InputStream byteArrayInputStream = new ByteArrayInputStream(documentBytes)) {
                            // The mark covers every byte, so reset() returns to byte 0 after
                            // detect() has read the header. Without it the parser would start past
                            // the bytes detection consumed.
                            byteArrayInputStream.mark(documentBytes.length);  // Mark immediately after creating the stream

                            String detectedMimeTok = tika.detect(byteArrayInputStream);
                            Log.d("MainActivity - extractTextFromDocument", "Re-detected MIME type: " + detectedMimeTok);

                            byteArrayInputStream.reset();  // Resetting the stream here should be safe

                            // Prepare content handler and parser
                            BodyContentHandler handler = new BodyContentHandler(-1);  // -1 disables the write limit
                            Metadata metadata = new Metadata();
                            ParseContext context = new ParseContext();

                            // Choose the correct parser based on MIME type
                            Log.d("MainActivity - extractTextFromDocument", "Starting document parsing");
                            // EPUB goes straight to EpubParser; every other type is left to
                            // AutoDetectParser.
                            if ("application/epub+zip".equals(detectedMimeTok)) {
                                EpubParser parser = new EpubParser();
                                parser.parse(byteArrayInputStream, handler, metadata, context);
                            } else {
                                AutoDetectParser parser = new AutoDetectParser();
                                parser.parse(byteArrayInputStream, handler, metadata, context);
                            }

                            // Log metadata
                            Log.d("MainActivity", "Document parsing completed");
                            if (metadata.names() != null) {
                                for (String name : metadata.names()) {
                                    Log.d("MainActivity", "Metadata: " + name + " = " + metadata.get(name));
                                }
                            }

                            String parsedText = handler.toString();
                            if (parsedText != null) {
                                documentText = parsedText;
                            }
                            Log.d("MainActivity", "Extracted text length: " + documentText.length());
                            if (!documentText.isEmpty()) {
                                Log.d("MainActivity", "Extracted text preview: " + documentText.substring(0, Math.min(documentText.length(), 100)));
                            }

                        } catch (SAXException | TikaException | IOException e) {
                            Log.e("MainActivity", "Exception during document parsing", e);
                        }
                    }
                } else {
                    Log.d("MainActivity", "No data in InputStream");
                }
            } else {
                Log.e("MainActivity", "InputStream is null for URI: " + uri.toString());
            }
        } catch (FileNotFoundException e) {
            Log.e("MainActivity", "FileNotFoundException when accessing URI: " + uri.toString(), e);
        } catch (IOException e) {
            Log.e("MainActivity", "IOException when reading InputStream from URI: " + uri.toString(), e);
        }

        // isNotes is always false inside this branch, so formatDocumentText only ever sees
        // non-notes text from here.
        if (documentText.isEmpty()) {
            Log.d("MainActivity", "No text extracted from document.");
        } else if (!isNotes) {
            documentText = formatDocumentText(documentText, isNotes, isEditable);
        }

        return documentText;
    }

    /**
     * Makes up to `retries` attempts; zero or a negative count returns "" without trying. An empty
     * result counts as a failure, so a document with no text is read `retries` times. Throwable is
     * caught, which includes Errors as well as exceptions.
     */
    private String retryExtractTextFromDocument(Uri uri, boolean isNotes, int retries) {
        String extractedText = "";
        while (retries > 0) {
            try {
                extractedText = extractTextFromDocument(uri, isNotes);
                if (extractedText != null && !extractedText.isEmpty()) {
                    return extractedText;  // Success, exit loop and return text
                }
                Log.w("MainActivity", "Extraction failed, retries left: " + (retries - 1));
            } catch (Throwable throwable) {
                Log.e("MainActivity", "Exception during extraction, retries left: " + (retries - 1), throwable);
            }
            retries--;
        }
        Log.e("MainActivity", "All retries failed for document extraction.");
        return extractedText;  // Return empty or default text if retries fail
    }

    /**
     * Editable text is returned untouched. Otherwise wrapped lines are joined with a space, and a
     * paragraph break survives only where a blank line follows a line ending in sentence
     * punctuation. Example: lines "The cat", "sat.", "", "Next" give "The cat sat.\n\nNext". A
     * blank line after an unfinished line is dropped, so the lines around it are joined.
     */
    private String formatDocumentText(String documentText, boolean isNotesFile, boolean isEditable) {
        if (isEditable) {
            return documentText;  // Return text as-is if editable
        }

        // Split the document text into lines
        String[] lines = documentText.split("\n");

        StringBuilder mainTextContent = new StringBuilder();
        StringBuilder paragraphContent = new StringBuilder();

        boolean previousLineEndedWithPunctuation = false;

        // Join all non-empty lines into one run of text
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty()) {
                if (!previousLineEndedWithPunctuation && mainTextContent.length() > 0) {
                    mainTextContent.append(" ");
                }
                mainTextContent.append(trimmedLine);
                previousLineEndedWithPunctuation = trimmedLine.matches(".*[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$");
            }
        }

        // Join the lines again, keeping a paragraph break where an empty line follows a sentence end
        boolean paragraphLineEndedWithPunctuation = false;
        for (String line : lines) {
            String trimmedLine = line.trim();
            // Each blank line after a sentence end adds "\n\n", so a run of blank lines gives a
            // longer break.
            if (trimmedLine.isEmpty()) {
                if (paragraphLineEndedWithPunctuation) {
                    paragraphContent.append("\n\n");
                }
            } else {
                if (paragraphContent.length() > 0 && !paragraphLineEndedWithPunctuation) {
                    paragraphContent.append(" ");
                }
                paragraphContent.append(trimmedLine);
                paragraphLineEndedWithPunctuation = trimmedLine.matches(".*[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$");
            }
        }

        mainTextContent.toString().split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s+");

        // split drops trailing empty pieces, so breaks at the very end do not survive the rejoin.
        String[] buildNewLines = paragraphContent.toString().split("\n\n");
        StringBuilder formattedContent = new StringBuilder();
        for (int i = 0; i < buildNewLines.length; i++) {
            if (i > 0) {
                formattedContent.append("\n\n");
            }
            formattedContent.append(buildNewLines[i]);
        }

        // Collapses runs of spaces and trims, which also removes leading or trailing breaks.
        return formattedContent.toString().replaceAll(" +", " ").trim();
    }

    /**
     * A PDF passes only the page to open. Other text goes through a cache file rather than an
     * Intent extra, because extras travel in a Binder transaction with a size limit. The file name
     * is fixed, so each call overwrites the previous text.
     */
    private void openReadingMode(String documentText, boolean isPdfDocument, boolean isNotesFile, String documentKey, boolean isEditable) {
        Log.d("openReadingMode", "Starting openReadingMode...");
        Log.d("openReadingMode", "Document Key: " + documentKey);
        Log.d("openReadingMode", "Is PDF: " + isPdfDocument);
        Log.d("openReadingMode", "Is Notes File: " + isNotesFile);
        Log.d("openReadingMode", "Is Editable: " + isEditable);

        Intent intent = new Intent(MainActivity.this, ReadingModeActivity.class);

        if (isPdfDocument) {
            Log.d("openReadingMode", "Preparing intent for a PDF document...");
            intent.putExtra("isPdf", true);
            intent.putExtra("initialPage", currentPage);
            Log.d("openReadingMode", "Current page number: " + currentPage);
        } else {
            if (isNotesFile) {
                Log.d("openReadingMode", "Skipping text formatting for a notes file...");
            } else {
                Log.d("openReadingMode", "Formatting text for a non-PDF document...");
                documentText = formatDocumentText(documentText, isNotesFile, isEditable);
                Log.d("openReadingMode", "Formatted text: " + documentText.substring(0, Math.min(documentText.length(), 100)) + "...");
            }

            File tempFile = new File(getCacheDir(), "tempDocumentText.txt");
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(documentText.getBytes(StandardCharsets.UTF_8));
                Log.d("openReadingMode", "Temporary file created at: " + tempFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e("openReadingMode", "Error writing to temporary file: " + e.getMessage(), e);
            }
            // The path is passed even if the write above failed.
            intent.putExtra("documentTextFilePath", tempFile.getAbsolutePath());
            intent.putExtra("isPdf", false);
        }

        Log.d("openReadingMode", "Passing additional intent extras...");

        intent.putExtra("isNotesFile", isNotesFile);
        Log.d("openReadingMode", "isNotesFile flag set to: " + isNotesFile);

        intent.putExtra("documentKey", documentKey);
        Log.d("openReadingMode", "Document Key set to: " + documentKey);

        intent.putExtra("isEditable", isEditable);
        Log.d("openReadingMode", "isEditable flag set to: " + isEditable);

        Log.d("openReadingMode", "Starting ReadingModeActivity...");
        startActivity(intent);
        Log.d("openReadingMode", "openReadingMode completed.");

        // Closes this screen after handing off text, except for PDFs or while the web browser
        // fragment is showing.
        if (!isPdfDocument && !isWebBrowserFragmentVisible()) {
            finish();
        }
    }


    /**
     * Runs on the executor, but future.get blocks the caller until splitting is done, including
     * the 500 ms pause. Each list entry is one page. Sentences end at punctuation, and an
     * unfinished sentence at the end of a page is carried into the next page's text. Chunk ids run
     * consecutively from startChunkId. The return value is the next free id, or startChunkId on
     * interruption or failure.
     */
    public int splitTextIntoChunksOnnx(final List<String> texts, final int startChunkId) {
        Future<Integer> future = executorService.submit(() -> {
            List<String> chunkList = new ArrayList<>();
            int currentChunkId = startChunkId;
            int currentPage = 0;
            String incompleteSentence = "";
            // Rebuilt on every call. Entries are sentence positions counted from 0 within this
            // call, not chunk ids.
            indicesWithNewLines = new ArrayList<>();
            int newLineSentenceCount = 0;

            // Define a regex pattern for sentence-ending punctuation
            String sentenceEndRegex = "(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s*";

            for (int i = 0; i < texts.size(); i++) {
                // The carried-over fragment is prepended with no separator.
                String text = incompleteSentence + texts.get(i).trim();
                incompleteSentence = "";

                if (!text.isEmpty()) {
                    // Split the text into sentences
                    String[] sentences = text.split(sentenceEndRegex);
                    int start = 0;

                    for (int j = 0; j < sentences.length; j++) {
                        // `start` becomes the offset just past this sentence. The gap check below
                        // looks for the next sentence from there.
                        start = text.indexOf(sentences[j], start) + sentences[j].length();
                        String sentence = sentences[j].trim();

                        // Determine if we have an incomplete sentence
                        if (j == sentences.length - 1 && !sentence.matches(".*[.?!\u00bf\u00a1\u06d4\u061f\u3002\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$")) {
                            // Incomplete sentence: carry it over to the next text
                            incompleteSentence = sentence;
                        } else {
                            // Complete sentence: process and prepare for queue addition
                            if (!sentence.isEmpty()) {
                                chunkList.add(sentence);
                                chunkIdToTextMap.put(currentChunkId, sentence);
                                chunkIdToPageMap.put(currentChunkId, currentPage);

                                // Check if there are new lines before the next sentence
                                if (j < sentences.length - 1) {
                                    int nextStartIndex = text.indexOf(sentences[j + 1], start);
                                    if (nextStartIndex == -1) {
                                        nextStartIndex = text.length(); // If no next sentence found, check to the end of text
                                    }
                                    String betweenSentences = text.substring(start, nextStartIndex);

                                    // Split by new lines and check whether a line break directly follows the sentence
                                    String[] lines = betweenSentences.split("\\r?\\n");
                                    // The sentence is recorded only when the whitespace between it
                                    // and the next sentence splits on a line break and its first
                                    // part is blank.
                                    if (lines.length > 1 && lines[0].trim().isEmpty()) {
                                        indicesWithNewLines.add(newLineSentenceCount);
                                    }
                                }

                                newLineSentenceCount++;  // Increment for every sentence processed
                                currentChunkId++;
                            }
                        }
                    }
                    currentPage = i;
                }
            }

            // If there's any leftover incomplete sentence after the loop, add it as the final chunk
            if (!incompleteSentence.isEmpty()) {
                incompleteSentence = incompleteSentence.trim(); // Remove any extra spaces around the sentence
                if (!incompleteSentence.isEmpty()) { // Ensure it is not empty
                    chunkList.add(incompleteSentence);
                    chunkIdToTextMap.put(currentChunkId, incompleteSentence);
                    chunkIdToPageMap.put(currentChunkId, currentPage);
                    Log.d("MainActivity", "Added final chunk ID: " + currentChunkId + ", Page ID: " + currentPage + ", Text: " + incompleteSentence);
                    currentChunkId++;
                }
            }

            // This equals the number of chunks only when startChunkId is 0.
            totalChunks = currentChunkId;

            int MS_DELAY = 500;
            try {
                // Sleep for 500 ms
                Thread.sleep(MS_DELAY);
            } catch (InterruptedException e) {
                Log.e("MainActivity", "Sleep interrupted", e);
                Thread.currentThread().interrupt();
            }

            Log.d("MainActivity", "Total number of sentence indices with new lines: " + indicesWithNewLines.size());
            Log.d("MainActivity", "All new line sentence indices: " + indicesWithNewLines);

            return currentChunkId;
        });

        try {
            // A call from the main thread freezes the UI until the worker returns.
            return future.get();  // Retrieve the currentChunkId result from the background task
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MainActivity", "Error during text processing", e);
            Thread.currentThread().interrupt();
            return startChunkId;  // Return the starting chunk ID if there was an error
        }
    }

    private int getLastSentenceEnd(String text) {
        String sentenceEndings = "[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]";
        int lastEnd = -1;
        for (String ending : sentenceEndings.split("\\|")) {
            int end = text.lastIndexOf(ending + " ");
            if (end > lastEnd) {
                lastEnd = end;
            }
        }
        return lastEnd == -1 ? text.length() : lastEnd + 2;
    }

    /**
     * Applies the saved speed to both engines and rebuilds the queue from the chunk map, starting
     * at startChunkId. pageNumber is only logged. The loop stops at the map's size, so it assumes
     * ids are dense from 0; missing or empty entries are skipped.
     */
    public void speakText(int startChunkId, int pageNumber) {
        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }

        Log.d("MainActivity", "speakText called with startChunkId: " + startChunkId + ", currentPage: " + pageNumber);

        // Clear the text queue
        textQueue.clear();

        List<String> chunkTexts = new ArrayList<>();

        for (int i = startChunkId; i < chunkIdToTextMap.size(); i++) {
            String text = chunkIdToTextMap.get(i);
            if (text != null && !text.isEmpty()) {
                chunkTexts.add(text);
            }
        }

        // Add all text chunks to the queue
        textQueue.addAll(chunkTexts);
        Log.d("MainActivity", "Text queue filled with chunks, total chunks: " + chunkTexts.size());

        // The non-Kokoro AI voice starts at once. Kokoro waits until TTS re-initialization has
        // finished.
        if (isAIVoice) {
            Log.d("MainActivity", "Is Ai voice selected: " + isAIVoice);
            Log.d("MainActivity", "Is Kokoro: " + isKokoro);
            if (!isLoadingDialogMiniVisible()) {
                showLoadingDialogMini();
            }
            isStopping.set(false);
            if (!isKokoro) {
                convertAndPlayNextChunkOnnx();
            } else {
                waitForTtsInitializationThenGenerateAudio();
            }
        } else {
            // Non-AI scenario: Directly play the text
            isStopping.set(false);
            convertAndPlayNextChunk();
        }

        wasAudioPlayed = true;
    }

    /**
     * Polls every 500 ms on the main looper for as long as isReinitializingTts stays true, with no
     * limit on attempts.
     */
    private void waitForTtsInitializationThenGenerateAudio() {
        Log.d("MainActivity", "Is reinitializing TTS: " + isReinitializingTts);
        if (!isReinitializingTts) {
            convertAndPlayNextChunkOnnx();
        } else {
            // TTS is not ready yet; try again after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(this::waitForTtsInitializationThenGenerateAudio, 500);
        }
    }

    private boolean isLoadingDialogMiniVisible() {
        return customProgressDialogMini != null && customProgressDialogMini.isShowing();
    }

    /**
     * Non-empty text replaces the stored sentence list. Null or empty text replays the previous
     * list from chunkId. An out-of-range chunkId restarts at 0.
     */
    @Override
    public void speakTextForWeb(String text, int chunkId) {
        runOnUiThread(() -> exoPlayerUtils.initializePlayer());

        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }

        if (text != null && !text.isEmpty()) {
            textQueue.clear();
            fileCounter = 0;
            webTextSentences = splitWebTextIntoSentences(text);

            Log.d("MainActivity", "webTextSentences COUNT: " + webTextSentences.size());
            Log.d("MainActivity", "webTextSentences: " + webTextSentences);
            textQueue.addAll(webTextSentences);
        }

        if (webTextSentences != null && !webTextSentences.isEmpty()) {

            if (chunkId < 0 || chunkId >= webTextSentences.size()) {
                Log.w("MainActivity", "Invalid startChunkId: " + chunkId + ". Resetting to 0.");
                chunkId = 0;
            }

            // Clear the queue
            textQueue.clear();
            // Audio file numbers start at the sentence index, so audio_chunk_N.wav holds sentence
            // N.
            fileCounter = chunkId;

            // Add each sentence from the start index directly to the queue
            for (int i = chunkId; i < webTextSentences.size(); i++) {
                textQueue.add(webTextSentences.get(i));
            }

            Log.d("MainActivity", "Text queue filled with sentences starting from chunkId: " + chunkId);

            // Initiate playback or synthesis based on the voice type
            if (isAIVoice) {
                showLoadingDialogMini();
                convertAndPlayWebTextOnnx();
            } else {
                convertAndPlayWebText();
            }
        } else {
            Log.e("MainActivity", "Cannot play text: `webTextSentences` is empty. Please provide `content` first.");
        }

    }

    /**
     * isTtsSynthesizing allows only one synthesis loop at a time. It is set on the calling thread
     * and cleared by the worker when the queue empties or a stop is requested.
     */
    private void convertAndPlayWebText() {
        if (isTtsSynthesizing) return;

        isTtsSynthesizing = true;
        isStopping.set(false);

        executorService.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) {
                // New sentences are taken only while the player holds fewer than 60 items;
                // otherwise the loop rechecks every 50 ms.
                if (getAudioQueueSize() < 60) {
                    String nextChunk = textQueue.poll();
                    if (nextChunk != null) {
                        // Captured before fileCounter is incremented, so the file name and the
                        // silence step use the same index.
                        int fileCounterCopy = fileCounter;

                        Log.d("MainActivity", "Processing next chunk: " + nextChunk);
                        try {
                            final String utteranceId;
                            File tempFile = new File(getCacheDir(), "audio_chunk_" + fileCounterCopy + ".wav");

                            // The file path serves as the utterance id, so the progress callbacks
                            // name the file being written.
                            utteranceId = tempFile.getAbsolutePath();
                            Log.d("MainActivity", "Created temp file: " + utteranceId);

                            // Latch to wait for TTS completion
                            CountDownLatch latch = new CountDownLatch(1);

                            UtteranceProgressListener listener = new UtteranceProgressListener() {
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

                            if (ttsSpeak == null) {
                                Log.w("MainActivity", "TTS instance is null. Reinitializing TTS.");
                                reinitializeTTS(); // Reinitialize if ttsSpeak is null
                            }

                            // The listener is replaced for every chunk, so only the current
                            // chunk's latch is counted down.
                            ttsSpeak.setOnUtteranceProgressListener(listener);

                            // Prepare synthesis parameters
                            Bundle parameters = new Bundle();
                            parameters.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                            Log.d("MainActivity", "Starting TTS synthesis for chunk to file: " + utteranceId);
                            ttsSpeak.synthesizeToFile(nextChunk, parameters, tempFile, utteranceId);

                            fileCounter++;

                            // Wait for the synthesis to complete
                            latch.await();

                            // Check if the file is created and has non-zero length
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.d("MainActivity", "Valid temp file created: " + utteranceId);

                                // Only a non-null result lets the chunk through. The path queued
                                // below is the synthesized file's path, not `output`.
                                String output = addSilenceToSentence(utteranceId, fileCounterCopy, nextChunk.length());

                                if (output != null) {
                                    // Use a handler to add the chunk to the queue on the main thread
                                    handler.post(() -> runOnUiThread(() -> {
                                        exoPlayerUtils.unblockPlayerInitiation();
                                        exoPlayerUtils.addChunkToQueue(utteranceId, () -> Log.e("MainActivity", "Failed to add chunk to queue: " + utteranceId));
                                    }));
                                } else {
                                    Log.e("MainActivity", "Failed to concatenate silence");
                                }
                            } else {
                                Log.e("MainActivity", "Synthesized temp file is invalid: " + utteranceId);
                            }

                        } catch (InterruptedException e) {
                            Log.e("MainActivity", "Error creating or processing temporary audio file", e);
                        }
                    }
                }

                // Wait before checking the queue size again
                try {
                    // An interrupt is logged and otherwise ignored; the loop keeps running until
                    // the queue is empty or isStopping is set.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e("MainActivity", "Thread interrupted while waiting for audio queue space", e);
                }
            }

            isTtsSynthesizing = false;
        });
    }


}
