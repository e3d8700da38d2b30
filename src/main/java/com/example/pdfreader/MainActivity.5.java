package com.example.pdfreader;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {


    private Uri chosenDirectoryUri;

    /**
     * Static, so the extracted pages outlive this activity instance within the process.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private Uri webText;
    private Uri savedDirectoryUri;

    private String startPageForFileName;
    private String endPageForFileName;

    private boolean isAIVoice = false;

    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;

    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();

    /**
     * Entire-document conversion runs on this pool, while web conversion uses its own thread.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private volatile boolean isSynthesisTimerRunning;

    private boolean testAd;

    private RelativeLayout buttonLayout;

    private int interstitialAdCount = 0;

    private void checkAndRequestDirectoryAccess(Runnable onPermissionGranted) {
        if (savedDirectoryUri == null) {
            savedDirectoryUri = getSavedMp3DirectoryUri();
        }
        // A saved tree is reused only if it is a content URI and its permission is still held.
        // Otherwise the user is asked to pick a folder again.
        if (savedDirectoryUri != null
                && "content".equals(savedDirectoryUri.getScheme())
                && hasDirectoryPermission(savedDirectoryUri)) {
            chosenDirectoryUri = savedDirectoryUri;
            onPermissionGranted.run();
        } else {
            Intent dirIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // These grants let the chosen tree's permission be persisted across restarts.
            dirIntent.addFlags(
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The picked folder comes back through onActivityResult with request code 104.
            startActivityForResult(dirIntent, 104);
        }
    }

    public void showEndOfConversionDialog(String filePath) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_end_of_conversion);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The dialog's existing window attributes are copied first, so only width, height and dim
        // are changed.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(layoutParams);
        // A transparent window background lets the dialog layout draw its own background.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView messageText = dialog.findViewById(R.id.messageText);
        TextView filePathText = dialog.findViewById(R.id.filePathText);
        Button okButton = dialog.findViewById(R.id.okButton);

        messageText.setText("Conversion completed successfully\nMP3 audio file saved to:");
        filePathText.setText(filePath);
        filePathText.setTextColor(getResources().getColor(R.color.text_dark_gray));

        okButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void stopSynthesisTimer() {
        Log.d("MainActivity", "Stopping synthesis thread.");
        // Volatile, so worker threads see the stop without extra locking.
        isSynthesisTimerRunning = false;
    }

    private void checkEstimatedTimeAndShowAd() {
        // Runs on the main looper after 5 s, so the ad loads on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showInterstitialAd();
        }, 5000);
    }

    private void showInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = testAd
                ? "ca-app-pub-3940256099942544/1033173712"
                : "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // После просмотра рекламы запускаем таймер
                        Log.d("MainActivity", "Ad dismissed. Preparing to start timer...");
                        new Thread(() -> {
                            try {
                                // The first ad waits 10 s before the re-check, and later ads wait
                                // 20 s.
                                long startDelay = (interstitialAdCount == 0) ? 10000 : 20000; // 10 секунд для первой рекламы, 20 для последующих
                                interstitialAdCount++; // Увеличиваем счетчик рекламных показов

                                Log.d("MainActivity", "Starting timer with delay: " + startDelay + " ms");
                                Thread.sleep(startDelay); // Задержка перед проверкой
                                String timeLeft = SynthesisTimer.getInstance().getEstimatedTime();
                                Log.d("MainActivity", "Estimated time left: " + timeLeft);

                                int timeInSeconds = parseEstimatedTimeToSeconds(timeLeft);
                                // Each dismissal triggers another check, so ads keep coming until
                                // the estimate is 20 s or less. A load or show failure ends the
                                // chain, because those callbacks schedule nothing.
                                if (timeInSeconds > 20) { // Если осталось больше 20 секунд
                                    Log.d("MainActivity", "Time left > 20 seconds. Showing another ad.");
                                    // The next load is posted back to the main thread rather than
                                    // run on this worker thread.
                                    runOnUiThread(() -> showInterstitialAd());
                                } else {
                                    Log.d("MainActivity", "Time left <= 20 seconds. No more ads needed.");
                                }
                            } catch (InterruptedException e) {
                                Log.e("MainActivity", "Ad thread interrupted", e);
                            }
                        }).start();
                    }



                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.e("MainActivity", "Ad failed to show: " + adError.getMessage());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("MainActivity", "Ad is being shown.");
                    }
                });

                // The ad is shown as soon as it has loaded; nothing keeps it for later.
                interstitialAd.show(MainActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e("MainActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
            }
        });
    }


    private int parseEstimatedTimeToSeconds(String estimatedTime) {
        try {
            // Убираем все символы, кроме цифр, и преобразуем в целое число
            String numericPart = estimatedTime.replaceAll("[^0-9]", "");
            return Integer.parseInt(numericPart);
        } catch (NumberFormatException e) {
            // Если парсинг не удался, возвращаем 0
            Log.e("MainActivity", "Error parsing estimated time: " + estimatedTime, e);
            return 0;
        }
    }


    private void showButtonLayout() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof WebBrowserFragment) {
            currentFragment.isVisible();
        }
        buttonLayout.setVisibility(View.VISIBLE);
    }


    private void saveMp3DirectoryUri(Uri uri) {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mp3_directory", uri.toString());
        editor.apply();
    }

    private Uri getSavedMp3DirectoryUri() {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // Returns null when no folder has been saved yet.
        String uriString = preferences.getString("mp3_directory", null);
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }


    public void updateProgress(int progress) {
        runOnUiThread(() -> {
            // Animates from the bar's current value to the new one, so progress changes smoothly.
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
            progressText.setText(progress + "%");
        });
    }

    @Override
    public Uri saveExtractedTextToFile(String textContent, String url) {

        String text = textContent.trim();
        // Title starts after the first sentence that ends past the first 10 characters
        int startIndex = Math.min(10, text.length());
        for (int i = startIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '!' || c == '?') {
                if (i + 1 < text.length() && Character.isWhitespace(text.charAt(i + 1))) {
                    startIndex = i + 2;
                    break;
                }
            }
        }
        // At most 70 characters are taken before trimming and character replacement.
        int endIndex = Math.min(startIndex + 70, text.length());
        String title = text.substring(startIndex, endIndex).trim();
        if (title.isEmpty()) {
            // The title is empty when the text is no longer than startIndex; a timestamp keeps the
            // name unique in that case.
            title = "webpage_" + System.currentTimeMillis();
        }
        // Anything outside ASCII letters, digits, '.' and '-' becomes '_', so non-Latin titles
        // turn into underscores.
        title = title.replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".txt";

        File webPagesDir = new File(getFilesDir(), "web_pages");
        if (!webPagesDir.exists()) {
            webPagesDir.mkdirs();
        }

        File textFile = new File(webPagesDir, title);

        // Pages with the same derived title share one file. The existing file is returned, and no
        // library entry is added.
        if (textFile.exists()) {
            Log.d("MainActivity", "File with name " + title + " already exists. Skipping save operation.");
            Toast.makeText(this, "File already exists. Skipping save operation.", Toast.LENGTH_SHORT).show();
            webText = Uri.fromFile(textFile);
            return webText;
        }

        try (FileOutputStream fos = new FileOutputStream(textFile)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            Log.d("MainActivity", "Text written to file: " + title);
            Log.d("MainActivity", "Text content: " + textContent);
            addToLibrary(textFile, title, url);
            Toast.makeText(this, "Web page saved successfully", Toast.LENGTH_SHORT).show();
            webText = Uri.fromFile(textFile);
            return webText;
        } catch (IOException e) {
            Log.e("MainActivity", "Failed to save web page content", e);
            Toast.makeText(this, "Failed to save web page content", Toast.LENGTH_SHORT).show();
            return null;
        }
    }


    private void addToLibrary(File file, String title, String url) {
        AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
        DocumentDao documentDao = db.documentDao();

        String path = Uri.fromFile(file).toString();
        Log.d("MainActivity", "Adding document to library with URI: " + path);
        // The category is stored in lower case as "web pages".
        String category = "Web Pages".toLowerCase();
        Document document = new Document(
                title,
                path,
                url,
                "",
                false,
                category,
                false
        );
        documentDao.insertDocument(document);
        Log.d("MainActivity", "Document added to library: " + document);
        // Listeners refresh the document list when they receive this action.
        Intent updateIntent = new Intent("UPDATE_DOCUMENT_LIST");
        sendBroadcast(updateIntent);
    }

    public void showProgressBar() {
        runOnUiThread(() -> {
            // The bar is reset so a new run does not start from the last run's value.
            progressBar.setProgress(0);
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        });
    }

    public void hideProgressBar() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        });
    }


    @Override
    public void handleWebContentForMP3(String htmlContent) {
        SynthesisTimer timer = SynthesisTimer.getInstance();
        // Returns before the progress bar is shown, so the UI is left untouched.
        if (htmlContent == null || htmlContent.isEmpty()) {
            runOnUiThread(() -> Toast.makeText(this, "No text extracted from the website.", Toast.LENGTH_SHORT).show());
            return;
        }
        // Removes tags, leaving only the readable text.
        String extractedText = Html.fromHtml(htmlContent).toString();
        Log.d("MainActivity", "Extracted text: " + extractedText);

        showProgressBar();

        List<String> sentences = splitWebTextIntoSentences(extractedText);
        int totalChunks = sentences.size();
        // One more step than there are sentences, kept for the merge. For example, 4 sentences
        // give 5 steps, so the loop ends at 80%.
        int totalSteps = totalChunks + 1;
        AtomicInteger processedChunks = new AtomicInteger(0);

        timer.setTotalChunks(totalChunks);

        runOnUiThread(() -> updateProgress(0));

        Runnable conversionTask = () -> {
            List<String> tempAudioFiles = new ArrayList<>();
            int sentenceNumber = 1;

            for (String sentence : sentences) {
                long startTime = System.currentTimeMillis();
                Log.d("MainActivity", "Processing chunk " + sentenceNumber + ": \"" + sentence + "\"");

                String tempAudioFile;
                Context context = getApplicationContext();
                if (isAIVoice) {
                    tempAudioFile = saveTextToTempAudioFileOnnx(context, sentence, sentenceNumber);
                } else {
                    tempAudioFile = saveTextToTempAudioFile(sentence, sentenceNumber);
                }

                // Only chunks whose file starts with a RIFF header are merged.
                if (tempAudioFile != null && isValidWaveFile(tempAudioFile)) {
                    tempAudioFiles.add(tempAudioFile);
                } else {
                    Log.d("MainActivity", "Skipping chunk " + sentenceNumber + " due to empty or invalid audio file.");
                }

                addSilenceToSentence(tempAudioFile, sentenceNumber, sentence.length());

                long elapsedTime = System.currentTimeMillis() - startTime;
                timer.recordChunkTime(elapsedTime);

                sentenceNumber++;
                processedChunks.getAndIncrement();

                // The division is done in float before truncating to int. With 2 of 5 steps done,
                // this gives 40.
                int progress = (int) (((float) processedChunks.get() / totalSteps) * 100);
                runOnUiThread(() -> updateProgress(progress));
            }

            // When no chunk produced audio, nothing is merged, and the progress bar stays up.
            if (!tempAudioFiles.isEmpty()) {
                mergeAudioFiles(tempAudioFiles, processedChunks.get(), totalSteps);
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                });
            }
        };

        // Create a single thread and execute the conversion task
        Thread conversionThread = new Thread(conversionTask);
        conversionThread.start();
    }




    private List<String> splitWebTextIntoSentences(String text) {
        List<String> sentences = new ArrayList<>();
        // Split after sentence-ending punctuation of several scripts
        String[] words = text.split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s+");
        for (String sentence : words) {
            String trimmed = sentence.trim();
            if (!trimmed.isEmpty()) {
                sentences.add(trimmed);
            }
        }
        return sentences;
    }



    private boolean isValidWaveFile(String audioFilePath) {
        try (FileInputStream fis = new FileInputStream(audioFilePath)) {
            byte[] header = new byte[4];
            int bytesRead = fis.read(header);
            // Files shorter than 4 bytes, including empty ones, count as invalid.
            if (bytesRead != 4) {
                return false;
            }
            String riff = new String(header, StandardCharsets.US_ASCII);
            return "RIFF".equals(riff);
        } catch (IOException e) {
            Log.e("MainActivity", "Error validating WAVE file", e);
            return false;
        }
    }

    private void startConversion(boolean isEntireDocument, int startPage, int endPage) {
        runOnUiThread(() -> {
            progressBar.setProgress(0);
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        });

        // extractTextForEntireDocument hands its work to executorService and returns at once, so
        // this catch only sees failures before that hand-off; errors inside the task are handled
        // by the task's own catch.
        new Thread(() -> {
            try {
                if (isEntireDocument) {
                    extractTextForEntireDocument();
                } else {
                    extractTextForPageRange(startPage, endPage);
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetAppState();
                    SynthesisTimer.getInstance().stopAndReset();
                    stopSynthesisTimer();
                });
                Log.e("MainActivity", "Error during conversion", e);
            }
        }).start();
    }

    private void extractTextForEntireDocument() {
        List<String> tempAudioFiles = new ArrayList<>();
        List<String> audioFiles = new ArrayList<>();
        StringBuilder remainingText = new StringBuilder();
        SynthesisTimer timer = SynthesisTimer.getInstance();

        AtomicInteger processedChunks = new AtomicInteger(0);

        // Empty page labels mark a whole-document conversion, so range values from an earlier run
        // are not reused.
        startPageForFileName = "";
        endPageForFileName = "";

        executorService.execute(() -> {
            try {
                // Step 1: Calculate total chunks for the entire document
                int totalChunks = 0;
                for (int i = 0; i < pdfTextList.size(); i++) {
                    String paragraph = pdfTextList.get(i).trim();
                    List<String> singlePage = new ArrayList<>();
                    singlePage.add(paragraph);
                    // With a start id of 0, the returned end id equals this page's chunk count, so
                    // this pass only counts chunks. The counts come from untrimmed-join text, so
                    // they can differ from what Step 2 actually speaks.
                    int pageChunks = splitTextIntoChunksOnnx(singlePage, 0);
                    totalChunks += pageChunks;
                }
                // One extra step is reserved for the merge, so chunk progress alone stays below
                // 100%.
                totalChunks++;
                timer.setTotalChunks(totalChunks);

                Log.i("MainActivity", "Total chunks set to: " + totalChunks);

                int chunkProcessed = 0;
                // Step 2: Process each page and its chunks
                for (int page = 0; page < pdfTextList.size(); page++) {
                    String currentParagraph = pdfTextList.get(page);
                    // Carried-over text goes in front of this page. On the first page this only
                    // adds a leading space, which the chunk trim removes.
                    String pageContent = remainingText.toString() + " " + currentParagraph.trim();
                    // The carry is cleared once it has been used, so it is prepended only once.
                    remainingText.setLength(0);

                    List<String> singlePage = new ArrayList<>();
                    singlePage.add(pageContent);
                    int previousChunkIndex = processedChunks.get();
                    // The split numbers its chunks from previousChunkIndex and returns the id
                    // after the last one, so this page's chunk ids run from previousChunkIndex up
                    // to, but not including, newTotalChunks.
                    int newTotalChunks = splitTextIntoChunksOnnx(singlePage, previousChunkIndex);

                    for (int chunk = previousChunkIndex; chunk < newTotalChunks; chunk++) {
                        // Every id in that range must have a text in chunkIdToTextMap; a missing
                        // id throws a NullPointerException here, which the outer catch reports as
                        // a failed conversion.
                        String chunkText = chunkIdToTextMap.get(chunk).trim();
                        // Chunks under 10 characters are dropped outright rather than carried to
                        // the next page.
                        if (chunkText.isEmpty() || chunkText.length() < 10) {
                            Log.i("MainActivity", "Skipped empty or very short chunk for page " + (page + 1) + ", chunk " + (chunk + 1));
                            continue;
                        }

                        // Chunks without a sentence ending are carried over to the next page
                        if (!chunkText.endsWith(".") && !chunkText.endsWith("?") && !chunkText.endsWith("!")) {
                            remainingText.append(chunkText).append(" ");
                            chunkIdToTextMap.remove(chunk);
                            continue;
                        }

                        long startTime = System.currentTimeMillis();
                        String tempWavPath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            tempWavPath = saveTextToTempAudioFileOnnx(context, chunkText, page + 1);
                        } else {
                            tempWavPath = saveTextToTempAudioFile(chunkText, page + 1);
                        }

                        if (tempWavPath != null) {
                            File tempWavFile = new File(tempWavPath);
                            if (tempWavFile.exists() && tempWavFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created: " + tempWavPath + " (Size: " + tempWavFile.length() + " bytes)");
                                tempAudioFiles.add(tempWavPath);

                                // The version with silence is preferred. If it is missing or
                                // empty, the raw WAV is merged instead, so no chunk is lost.
                                String audioWithSilencePath = addSilenceToSentence(tempWavPath, chunk, chunkText.length());
                                if (audioWithSilencePath != null) {
                                    File audioWithSilenceFile = new File(audioWithSilencePath);
                                    if (audioWithSilenceFile.exists() && audioWithSilenceFile.length() > 0) {
                                        Log.i("MainActivity", "Silence added to audio: " + audioWithSilencePath + " (Size: " + audioWithSilenceFile.length() + " bytes)");
                                        audioFiles.add(audioWithSilencePath);
                                    } else {
                                        Log.e("MainActivity", "Failed to add silence to audio for chunk " + (chunk + 1));
                                        audioFiles.add(tempWavPath);
                                    }
                                } else {
                                    Log.e("MainActivity", "Silence file path is null for chunk " + (chunk + 1));
                                    audioFiles.add(tempWavPath);
                                }
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for chunk of page " + (page + 1));
                            }
                        }

                        timer.recordChunkTime(System.currentTimeMillis() - startTime);

                        // Increment processed chunks and update progress
                        chunkProcessed++;
                        // Skipped and carried-over chunks are not counted, so the bar can stop
                        // short of the reserved merge step. For example, 8 of 10 steps gives 80.
                        int progress = (int) (((float) chunkProcessed / totalChunks) * 100);
                        updateProgress(progress);
                    }

                    // The next page's chunk ids continue after this page's.
                    processedChunks.set(newTotalChunks);
                }

                // Step 3: Process any remaining text
                if (remainingText.length() > 0) {
                    String remainingTextStr = remainingText.toString().trim();
                    if (!remainingTextStr.isEmpty() && remainingTextStr.length() >= 10) {
                        long startTime = System.currentTimeMillis();
                        String tempWavPath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            // One past the last page number is used as the file index for the
                            // leftover text.
                            tempWavPath = saveTextToTempAudioFileOnnx(context, remainingTextStr, pdfTextList.size() + 1);
                        } else {
                            tempWavPath = saveTextToTempAudioFile(remainingTextStr, pdfTextList.size() + 1);
                        }
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        timer.recordChunkTime(elapsedTime);

                        if (tempWavPath != null) {
                            File tempWavFile = new File(tempWavPath);
                            if (tempWavFile.exists() && tempWavFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created for remaining text: " + tempWavPath + " (Size: " + tempWavFile.length() + " bytes)");
                                tempAudioFiles.add(tempWavPath);
                                // Leftover text is merged without added silence.
                                audioFiles.add(tempWavPath);
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // Step 4: Merge all audio files
                mergeAudioFiles(audioFiles, chunkProcessed, totalChunks);

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    timer.stopAndReset();
                });
                Log.e("MainActivity", "Error during text extraction for entire document", e);
            }
        });
    }

}
