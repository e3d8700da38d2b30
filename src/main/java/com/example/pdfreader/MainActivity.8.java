package com.example.pdfreader;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.k2fsa.sherpa.onnx.Main;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener
  {

    private PDFView pdfView;


    /**
     * This list is static and shared by every instance, so it outlives activity recreation and is
     * replaced as a whole by PDF extraction.
     */
    private static List<String> pdfTextList = new ArrayList<>();


    private AtomicBoolean isStopping;



    private Main mainInstance;


    private CustomWebViewActionModeCallback webViewActionModeCallback;


    private int playbackPage = 0;

    private int currentPage = 0;


    private TextView textViewChosenDirectory;
    private RelativeLayout buttonLayout;


    private Uri savedDirectoryUri;
    private Uri sessionMp3DirectoryUri; // Stores only the last accessed directory during the session
    private Uri chosenDirectoryUri; // This is where you store the last accessed or chosen directory


    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private Uri currentPdfUri;

    private Uri currentDocumentUri;
    private boolean isTextExtractionComplete = false;


    private boolean isPdf = false; // Flag to check if the current document is a PDF



    private ImageView imageView;


     private boolean isKokoro = false;


     private int totalPdfPages;
     private boolean isEditable;


    private int sid;
    private boolean testAd;


    public interface DocumentExtractionCallback {

        void onExtractionComplete(String result);

    }


    /**
     * Playback is paused before conversion starts. Without the callback, nothing is converted and
     * the failure is only logged.
     */
    @Override
    public void onShareAudioClicked(String selectedText) {
    pauseExoPlayer(); // Pause playback
    if (webViewActionModeCallback != null) {
        // Start the TTS-to-MP3 conversion
        webViewActionModeCallback.startTtsToMp3Conversion(selectedText);
    } else {
        Log.e("MainActivity", "CustomWebViewActionModeCallback is not initialized.");
        
    }
    }


@Override
public void saveWebPageContent() {
    // Call the saveWebPageContent method if it exists in WebBrowserFragment
    WebBrowserFragment webBrowserFragment = (WebBrowserFragment) getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);

    if (webBrowserFragment != null && webBrowserFragment.isAdded()) {
        webBrowserFragment.saveWebPageContent(); // Delegate to the fragment
    } else {
        Log.e("MainActivity", "WebBrowserFragment is null or not added.");
    }
}


@Override
public void openBookmarks() {
Intent intent = new Intent(this, BookmarksActivity.class);
startActivity(intent);

}


    
    /**
     * Blocks the calling thread until the synthesis listener counts the latch down. Returns the
     * WAV file in the cache directory, or null when synthesis or file creation fails, so callers
     * must handle null.
     */
    public File generateTempAudioFileOnnx( String text) {
        try {
            // Create a temporary file
            File tempFile = File.createTempFile("audio_", ".wav", getApplicationContext().getCacheDir());
            String tempFilePath = tempFile.getAbsolutePath();
            Log.d("MainActivity", "Created temp file: " + tempFilePath);

        String cleanedText = text;
    // Double quotes are removed only when isKokoro is set, and other text is passed through
    // unchanged.
    String finalcleanedText = isKokoro ? removeDoubleQuotes(text) : cleanedText;

            // Latch to wait for the synthesis to complete
            CountDownLatch latch = new CountDownLatch(1);

            // Synthesize text-to-speech to WAV file using the provided Main instance
            mainInstance.synthesizeToWav(getApplicationContext(), finalcleanedText, tempFilePath, getSavedPlaybackSpeed(),sid, new Main.SynthesisListener() {
                @Override
                public void onSynthesisComplete(boolean success, String filePath) {

                    if (success) {
                        Log.d("MainActivity", "ONNX synthesis completed successfully: " + filePath);
                    } else {
                        Log.e("MainActivity", "ONNX synthesis failed for text: " + finalcleanedText);
                    }
                    latch.countDown(); // Synthesis is complete
                }
            });

            // Wait for the synthesis to finish
            latch.await();

            // Check if the file exists and has data
            if (tempFile.exists() && tempFile.length() > 0) {
                // Success is judged by a non-empty output file, not by the success flag passed to
                // the listener.
                Log.d("MainActivity", "ONNX synthesis succeeded. Temp file size: " + tempFile.length());
                isStopping.set(false);
                return tempFile;
            } else {
                // Handle synthesis failure
                Log.e("MainActivity", "ONNX synthesis failed. Temp file was not created or is empty.");
                // isStopping is cleared on every exit path, whether synthesis succeeded, produced
                // nothing or threw.
                isStopping.set(false);
            }
        } catch (IOException | InterruptedException e) {
            Log.e("MainActivity", "Error creating temporary audio file via ONNX", e);

            isStopping.set(false);
        }

        return null; // Return null if anything failed
    }


    /**
     * If the app-specific settings screen cannot be started, the general all-files-access screen
     * is opened instead. Both use request code 101.
     */
    private void requestManageExternalStoragePermission() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, 101); // Request code for the permission request
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 101); // Request code for the permission request
        }
    }

    


    /**
     * Request codes 104 and 102 return a directory tree, 1 returns a document to open, and 1001
     * returns a document plus a custom title.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MainActivity", "onActivityResult called. Request Code: " + requestCode + ", Result Code: " + resultCode);
        //We handle the setting for option for the User to select a directory to save the mp3s to. 


        if (requestCode == 104 && resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                // Taking a persistable grant keeps read and write access to the folder after the
                // app restarts.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                saveMp3DirectoryUri(treeUri);
                savedDirectoryUri = treeUri;
                //Display directory chosen to user.

                if (textViewChosenDirectory != null) {
                    textViewChosenDirectory.setText("Directory set to:   " + savedDirectoryUri.getPath());
                }
    
                //Show the new folder where to save mp3 audio
                chosenDirectoryUri = treeUri;
                Toast.makeText(this, "Directory access granted", Toast.LENGTH_SHORT).show();
            }
        }
        // Handle request code 102 (Session Saving)
        else if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    
                saveMp3DirectoryUri(treeUri);
                savedDirectoryUri = treeUri;
                // Only the 102 path also records the folder as the session directory.
                sessionMp3DirectoryUri = treeUri; // Save for session only

                chosenDirectoryUri = treeUri; // Temporary for this session
                // Display the chosen directory to the user
                if (textViewChosenDirectory != null) {
                    textViewChosenDirectory.setText(treeUri.getPath());
                }
                Toast.makeText(this, "Directory selection updated", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 104 || requestCode == 102) {
            // A cancelled pick, or one that returned no data, for either directory request ends up
            // here.
            Toast.makeText(this, "Please allow directory access to save files.", Toast.LENGTH_SHORT).show();
        }
        
 

        //This handles the PDF, image and other document types.
        
    if (requestCode == 1 && resultCode == RESULT_OK) {
        if (data != null) {
            Uri selectedFileUri = data.getData();
            String fileUriString = selectedFileUri.toString();
            String mime = getContentResolver().getType(selectedFileUri);
            // When the MIME type is null, nothing is opened and no message is shown.
            if (mime != null) {
                if (mime.equals("application/pdf")) {
                    // Handle PDF file
                    isPdf = true; // Set the flag to true
                    currentDocumentUri = selectedFileUri; // Store the URI for PDF processing
                    displayPdf(selectedFileUri);
                } else if (mime.startsWith("image/")) {
                    // Handle Image file (JPG, PNG, etc.)
                    isPdf = false; // Set the flag to false
                    displayImage(selectedFileUri); // Call a method to display the image
                    loadAndExtractTextFromImage(selectedFileUri); // Ensure this happens
                }  
                else {
                    // Handle other document types (e.g., DOCX, TXT)
                    boolean isNotesFile = checkIfNotesFile(selectedFileUri);
                    String documentText = extractTextFromDocument(selectedFileUri, isNotesFile);
                    if (!documentText.isEmpty()) {
                    checkIfNotesFile(selectedFileUri);
                    openReadingMode(documentText, false, isNotesFile, fileUriString,isEditable);} // Add the isEditable flag
                    else {
                        // Inform the user of unsupported or empty file
                        Toast.makeText(this, "Unsupported or empty file type", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

   else if (requestCode == 1001 && resultCode == RESULT_OK) {
    if (data != null) {
        Uri selectedFileUri = data.getData();
        if (selectedFileUri != null) {
            String customTitle = data.getStringExtra("fileName");  // Capture the name passed with the result
            handleDocumentUri(selectedFileUri, customTitle, isEditable);
        }
    }
}

    }

    /**
     * The OCR code lives in the on-demand "ocr" module. It is installed first and then reached by
     * reflection, because the base module cannot reference its classes directly.
     */
    private void loadAndExtractTextFromImage(Uri imageUri) {
        SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(this);

        // Request installation of the "ocr" module
        SplitInstallRequest request = SplitInstallRequest.newBuilder()
                .addModule("ocr")
                .build();

        splitInstallManager.startInstall(request)
                .addOnSuccessListener(sessionId -> Log.d("OCR", "OCR module download started."))
                .addOnFailureListener(exception -> Log.e("OCR", "Failed to download OCR module: " + exception.getMessage()))
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        try {
                            // Access OcrUtils reflectively
                            Class<?> ocrUtilsClass = Class.forName("com.example.ocr.OcrUtils");
                            // Recognised text is written into the shared static pdfTextList passed
                            // here, so it mixes with whatever list is current at that moment.
                            Method extractMethod = ocrUtilsClass.getMethod("extractTextFromImage", Context.class, Uri.class, List.class);

                            // Call extractTextFromImage
                            extractMethod.invoke(null, this, imageUri, pdfTextList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("OCR", "Failed to load OCR module.");
                    }
                });
    }


    private void displayImage(final Uri imageUri) {
        // Ensure that imageView is not null
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE); // Show ImageView
            if (pdfView != null) {
                pdfView.setVisibility(View.GONE); // Hide PDFView
            }
            buttonLayout.setVisibility(View.VISIBLE); // Keep buttonLayout visible
    
            // Hide the web browser fragment, if it's open
            FragmentManager fm = getSupportFragmentManager();
            Fragment openFragment = fm.findFragmentById(R.id.fragment_container); // Look for a fragment in your container
    
            // Check if the fragment is currently displayed (whether the web browser is open or not)
            if (openFragment instanceof WebBrowserFragment) {
                // The browser fragment is hidden rather than removed, so it keeps its state for
                // when it is shown again.
                fm.beginTransaction().hide(openFragment).commit(); // Hide the web browser fragment
            }
    
            // Load the selected image from the provided URI
            imageView.setImageURI(imageUri);
        } else {
            // The ImageView is missing
            Log.e("MainActivity", "ImageView is null");
        }
    }
    


    /**
     * The view scales down to 0.9 over 100 ms. Scaling back up starts 200 ms after that, so the
     * shrink has already finished, and the scale-up uses the default duration.
     */
    private void animateButton(final ImageButton button) {
        // Step 1: Scale down briefly
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button, "scaleX", 0.9f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button, "scaleY", 0.9f);
        scaleDownX.setDuration(100);  // Quick scale down
        scaleDownY.setDuration(100);
    
        // Combine the animations
        AnimatorSet scaleDownSet = new AnimatorSet();
        scaleDownSet.play(scaleDownX).with(scaleDownY);
        scaleDownSet.setInterpolator(new AccelerateInterpolator());
    
        // Step 2: Bounce back to original size
        scaleDownSet.start();
        button.postDelayed(() -> {
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(button, "scaleX", 1f);
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(button, "scaleY", 1f);
    
            // Combine the animations for scale up
            AnimatorSet scaleUpSet = new AnimatorSet();
            scaleUpSet.play(scaleUpX).with(scaleUpY);
            scaleUpSet.setInterpolator(new DecelerateInterpolator());
    
            scaleUpSet.start();
        }, 200);  // Delay before scaling back up
    }
    
    
/**
 * Runs on the UI thread because it touches views. With a playback page of 4 it jumps to index 5,
 * and in a 5-page document that index is out of range, so the view stays where it is.
 */
public void toggleTrackText() {
    runOnUiThread(() -> {
        
        // Animate the button to give visual feedback
        ImageButton trackTextButton = findViewById(R.id.trackTextButton);
        animateButton(trackTextButton);

        int currentPlaybackPage = getPlaybackPage();  // Playback page
        int targetPage = currentPlaybackPage + 1;     // next (page index)

        if (targetPage >= 0 && targetPage < pdfView.getPageCount()) {
            pdfView.jumpTo(targetPage, true);  // jump to (PDFView is 0-indexed!)
            Log.d("MainActivity", "Jumped to playback page: " + currentPlaybackPage);
        } else {
            Log.w("MainActivity", "Playback page out of bounds, staying on current page.");
        }
    });
}


    /**
     * Clears every key in TutorialPrefs, including the ad counter and the last-ad timestamp, not
     * only the tutorial flags.
     */
    private void clearPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("TutorialPrefs", MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
        Log.d("MainActivity", "SharedPreferences cleared for testing.");
    }
    

//Display, view PDF
    private void displayPdf(Uri pdfUri) {
        SharedPreferences prefs = getSharedPreferences("TutorialPrefs", MODE_PRIVATE);
        boolean isTutorialShown = prefs.getBoolean("", true); // Default true
        
    // Show the playback progress bar a little after the tutorial
    new Handler(Looper.getMainLooper()).postDelayed(() -> showPlaybackProgressBar(), 400);



        if (isTutorialShown)  {
            showTutorial(prefs,"pdfview");//ShowTutorial

        }
        currentPdfUri = pdfUri;
        
        if (pdfView != null) {
            pdfView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
    
            // Ensure the image view is hidden since displaying pdf
            if (imageView != null) {
                imageView.setVisibility(View.GONE); //Remove image
            }
    
            // Hide the WebBrowserFragment if it is displayed.
            FragmentManager fm = getSupportFragmentManager();
            Fragment loadingFragment = fm.findFragmentById(R.id.fragment_container);
            if (loadingFragment instanceof WebBrowserFragment) {
                fm.beginTransaction().hide(loadingFragment).commit();
            }

        // Order matters here: the PDF view loads first, and text extraction starts only once TTS
        // initialisation reports back.
        loadPdf(pdfUri, prefs);
       //Now start working on the tts and text extraction
        initializeTTS(() -> {extractTextFromPdfAsync(pdfUri);
            
     });
            showInterstitialAdPdf(prefs);
        } else {
            // The PDFView is missing
            Log.e("MainActivity", "PDFView is null");
        }

}

     /**
      * The first four calls only count up from 0 to 4 and return. After that the counter is never
      * written again, so every later open goes on to the four-hour check.
      */
     private void showInterstitialAdPdf(SharedPreferences prefs) {
        long lastAdShownTime = prefs.getLong("lastAdShownTime", 0);
        long currentTime = System.currentTimeMillis();
        String AD_UNIT_ID;

        if (testAd){
            AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"; //Test ad
        } else {
            AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; //Interstitial unit
        }

        int pdfOpenCounter = prefs.getInt("pdfOpenCounter", 0);

    // Check if the PDF has been opened at least 4 times
    if (pdfOpenCounter < 4) { 
        Log.d("MainActivity", "Skipping ad display. PDF opened " + pdfOpenCounter + " times.");
        
        // The counter and lastAdShownTime live in TutorialPrefs, so clearPreferences resets both
        // along with the tutorial flags.
        prefs.edit().putInt("pdfOpenCounter", pdfOpenCounter + 1).apply();
        return; // Exit without showing an ad
    }


    // Show the ad at most once every 4 hours
        if ((currentTime - lastAdShownTime) >= 4 * 60 * 60 * 1000) { // 4 hours
            // 4 * 60 * 60 * 1000 is 14,400,000 ms, which fits in an int. With the default of 0,
            // the first eligible open always passes the check.
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    Log.d("MainActivity", "Interstitial ad loaded successfully.");
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The stored time is when loading began, not when the ad was closed.
                            // If the ad fails to show, nothing is stored, so the next eligible
                            // open tries again.
                            Log.d("MainActivity", "Interstitial ad closed.");
                            // After ad, save the timestamp so it doesn't show again within 4 hours
                            prefs.edit().putLong("lastAdShownTime", currentTime).apply();
                        }
    
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            Log.e("MainActivity", "Failed to show interstitial ad: " + adError.getMessage());
                        }
                    });
                    interstitialAd.show(MainActivity.this); // Show ad after PDF load
                }
    
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.e("MainActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
                }
            });
        } else {
            Log.d("MainActivity", "Less than 4 hours since last ad, skipping ad display.");
        }
    }
    

    //Helper for displayPdf() method load
    private void loadPdf(Uri pdfUri, SharedPreferences prefs) {
    // Retrieve last chunk info (page and start index) based on the document key
    Pair<Integer, Integer> lastChunkInfo = getLastPlayedChunk(getDocumentKey());
    // The second value of the saved pair is treated as a 1-based page. -1 and any value outside
    // 1..nbPages fall back to the first page.
    int initialPage = lastChunkInfo != null ? lastChunkInfo.second : -1; // If saved page is less than 1, stay on page 1

    // Load the PDF
    pdfView.fromUri(pdfUri)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .spacing(10)
            .scrollHandle(new DefaultScrollHandle(this))
            .onLoad(nbPages -> {
                // For example, a saved page of 7 in a 10-page document jumps to index 6.
                Log.d("MainActivity", "PDF loaded with " + nbPages + " pages.");

                // Adjust initial page logic
                if (initialPage > 0 && initialPage <= nbPages) {
                    // Navigate to the saved page
                    pdfView.jumpTo(initialPage - 1, true); // Convert to zero-based index
                    Log.d("MainActivity", "Jumped to last viewed page: " + initialPage);
                } else {
                    // Default to the first page if saved page is invalid
                    Log.w("MainActivity", "Initial page out of bounds, staying on page 1.");
                    pdfView.jumpTo(0, true); // Default to the first page
                }
            })
            .onPageChange((page, pageCount) -> {
                // Update current page when the user navigates and log page number
                currentPage = page + 1; // Convert from zero-based index
                // currentPage is 1-based, unlike the 0-based page that PDFView reports.
                Log.i("MainActivity", "Current page updated: " + currentPage);
            })
            .load();

    Log.d("MainActivity", "PDF display initiated.");
}


    private void extractTextFromPdfAsync(Uri pdfUri) {
        isTextExtractionComplete = false;
    
        new AsyncTask<Uri, Void, Void>() {
            @Override
            protected Void doInBackground(Uri... uris) {
                int retryCount = 0;
                boolean success = false;
    
                // Each retry reloads the document from the URI. At most three attempts run, and
                // any exception, including the one from join, counts as a failed attempt.
                while (retryCount < 3 && !success) {
                    try {
                        Log.d("MainActivity", "Attempt " + (retryCount + 1) + " to extract text from PDF");
    
                        // Use the optimized PDF text extraction logic
                        extractTextFromPdf(uris[0]);
    
                        success = true;  // If no exceptions, text extraction is successful
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error during text extraction, retrying... (" + (retryCount + 1) + "/3)", e);
                        retryCount++;
                    }
                }
    
                if (!success) {
                    Log.e("MainActivity", "Failed to extract text from PDF after 3 attempts");
                }
                return null;
            }
    
            @Override
            protected void onPostExecute(Void result) {
                // This runs even when all three attempts failed, so the flag means extraction has
                // finished trying, not that text is available.
                isTextExtractionComplete = true;
                Log.d("MainActivity", "Extraction process completed. PDF Text List Size: " + pdfTextList.size());
            }
        }.execute(pdfUri);
    }
    
    
        /**
         * Each page is extracted by its own task, but the results are collected by future index,
         * so entry i of the list is always page i + 1 whatever order the tasks finish in. A page
         * that throws IOException contributes "" instead, so the list length still equals the page
         * count.
         */
        private void extractTextFromPdf(Uri pdfUri) throws IOException {
        List<String> extractedTextList = new ArrayList<>();
        // This pool is local to the call and separate from the four-thread field. It is sized to
        // the core count plus two (6 on a 4-core device) and shut down in the finally block on
        // every path.
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 2); // Adjust pool size
        List<CompletableFuture<String>> futureList = new ArrayList<>();
        PDDocument document = null;
    
        try {
            // Load the PDF document
            document = PDDocument.load(getContentResolver().openInputStream(pdfUri));
            totalPdfPages = document.getNumberOfPages(); // Update total pages
            Log.d("MainActivity", "PDF loaded successfully. Total pages: " + totalPdfPages);

            // Assign each page's text extraction task to an async future
            for (int pageNum = 0; pageNum < totalPdfPages; pageNum++) {
                final int finalPageNum = pageNum;
                final PDDocument finalDocument = document;
                futureList.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        CustomPDFTextStripper pdfTextStripper = new CustomPDFTextStripper();
                        // PDFBox page numbers start at 1, so loop index 0 selects page 1. Start
                        // and end are equal, so each stripper reads exactly one page.
                        pdfTextStripper.setStartPage(finalPageNum + 1);
                            pdfTextStripper.setEndPage(finalPageNum + 1);
                            return pdfTextStripper.getText(finalDocument);
                    } catch (IOException e) {
                        Log.e("MainActivity", "Error extracting text for page " + finalPageNum, e);
                        return "";
                    }
                }, executorService));
            }
    
            // Combine all futures and handle their results
            CompletableFuture<Void> allTasks = CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]))
                .thenAccept(v -> {
                    for (int i = 0; i < futureList.size(); i++) {
                        try {
                            String pageText = futureList.get(i).get();
                            extractedTextList.add(pageText);
                        } catch (ExecutionException | InterruptedException e) {
                            Log.e("MainActivity", "Error retrieving result for page " + (i + 1), e);
                        }
                    }
                    // Process the complete text list (only once!)
                    pdfTextList = extractedTextList;
                    // pdfTextList is swapped for the finished list in one assignment, so
                    // getPdfTextList returns either the previous list or the complete new one,
                    // never a half-filled list.
                    splitTextIntoChunksOnnx(extractedTextList, 0);
                    Log.i("MainActivity", "Text is split using SENTENCES");
                })
                .exceptionally(throwable -> {
                    Log.e("MainActivity", "Error during PDF text extraction", throwable);
                    // Rethrowing makes join throw, so the failure reaches the retry loop in
                    // extractTextFromPdfAsync instead of being swallowed here.
                    throw new RuntimeException(throwable);
                });
    
            // Wait for all tasks to complete before proceeding
            allTasks.join();
        } finally {
            // Ensure the PDDocument is properly closed
            if (document != null) {
                // The document is closed only here, after join has waited for every page task,
                // because closing it earlier would pull it out from under tasks still reading it.
                try {
                    document.close();
                } catch (IOException e) {
                    Log.e("MainActivity", "Error closing PDDocument", e);
                }
            }
    
            // Shutdown the executor service
            executorService.shutdown();
        }
    }


    /**
     * Returns the live list, so callers see later additions such as OCR results.
     */
    public static List<String> getPdfTextList() {
        return pdfTextList;
    }



    /**
     * The callback always runs on the UI thread. It receives null when the URI is null, and it
     * still receives a null or empty result after the error dialog is shown.
     */
    private void extractTextFromDocumentAsync(Uri uri, boolean isNotesFile, DocumentExtractionCallback callback) {
        if (uri == null) {
            Log.e("MainActivity", "extractTextFromDocumentAsync: URI is null, cannot proceed.");
            runOnUiThread(() -> {
                hideLoadingDialog(); // Hide the loading dialog if it shows
                if (callback != null) {
                    callback.onExtractionComplete(null); // Return null to the callback
                }
            });
            return;
        }
    
        // Show the loading dialog since extraction is about to start
        showLoadingDialog(); 
    
        // The work runs on the shared four-thread pool and makes up to three extraction attempts.
        executorService.execute(() -> {
            // Start extracting the text with retries
            String extractedText = retryExtractTextFromDocument(uri, isNotesFile, 3);
            
            runOnUiThread(() -> { 
                hideLoadingDialog(); // Hide dialog after completion
                
                if (extractedText == null || extractedText.isEmpty()) {
                    // Provide a helpful message in case of failure
                    new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage("Something went wrong... As an alternative, you can try using a PDF file")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                
                // Callback to return the result
                if (callback != null) {
                    callback.onExtractionComplete(extractedText);
                }
            });
        });
    }

}
