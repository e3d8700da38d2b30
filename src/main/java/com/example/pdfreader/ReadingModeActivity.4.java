package com.example.pdfreader;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    private Dialog menuDialog;  // Menu dialog, dismissed when the Save Audio dialog opens

    private boolean isAIVoice = false; // Flag to check if AI_voice is selected.
    private boolean isPdf;


    private TextView textViewChosenDirectory;

    private Dialog saveAudioDialog;

    private Uri sessionMp3DirectoryUri; // Directory chosen for this session only
    private Uri savedDirectoryUri;
    private Uri chosenDirectoryUri;

    // =========================  UI AND PROGRESS RELATED =======================================
    // Progress views of the Save Audio dialog
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;


    // =======================  CONVERSION RELATED ===========================================
    private int totalChunks;  // To store total chunks globally


    // =======================  ADS  ===========================================
    private boolean testAd = false;  // Set to true to test with dummy ads
    // Variable to track whether the synthesis timer thread is running, Flag to control the infinite loop in the thread.
    private volatile boolean isSynthesisTimerRunning = false; // Volatile for thread safety, since it acts as a flag that can be modified by multiple threads
    // Field to track the number of ads shown
    private int interstitialAdCount = 0;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 104: MP3 directory access request
        if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                // Handle MP3 directory selection
                Uri uri = data != null ? data.getData() : null;
                if (uri != null) {
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    saveMp3DirectoryUri(uri);
                    savedDirectoryUri = uri;

                    // Replace directory button with chosen directory path
                    textViewChosenDirectory.setText("Directory set to:   " + savedDirectoryUri.getPath());

                    // Simply set the URI for this session.
                    chosenDirectoryUri = uri;

                    // Show success message
                    Toast.makeText(this, "Directory access granted", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Directory selection was canceled
                Toast.makeText(this, "Please allow directory access to save files.", Toast.LENGTH_SHORT).show();
            }
        }

        // 102: directory picked with the "choose directory" button
        if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            // Session-only choice from the Choose Directory button. It is not written to
            // preferences, so the saved directory returns after the activity is recreated.
            chosenDirectoryUri = data.getData();
            if (chosenDirectoryUri != null) {
                getContentResolver().takePersistableUriPermission(chosenDirectoryUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Update session-only directory
                sessionMp3DirectoryUri = chosenDirectoryUri;
                // Replace directory button with chosen directory path
                textViewChosenDirectory.setText(chosenDirectoryUri.getPath());

            }
        }
    }

    /**
     * Stored as the URI string under "mp3_directory". getSavedMp3DirectoryUri parses it back, or
     * returns null when the key is absent.
     */
    private void saveMp3DirectoryUri(Uri uri) {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mp3_directory", uri.toString());
        editor.apply();
    }

    private Uri getSavedMp3DirectoryUri() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        String uriString = prefs.getString("mp3_directory", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    private boolean hasDirectoryPermission(Uri uri) {
        // Only an exact URI match counts, and it needs both read and write. Read-only or
        // write-only grants send the user back to the picker.
        for (UriPermission perm : getContentResolver().getPersistedUriPermissions()) {
            if (perm.getUri().equals(uri) && perm.isReadPermission() && perm.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the callback only for a content URI that still holds a persisted read and write grant.
     * Otherwise it opens the tree picker with request code 104, and the callback is dropped.
     */
    private void checkAndRequestDirectoryAccess(Runnable onPermissionGranted) {
        if (chosenDirectoryUri == null) {
            chosenDirectoryUri = getSavedMp3DirectoryUri();
        }

        if (chosenDirectoryUri != null && "content".equals(chosenDirectoryUri.getScheme()) && hasDirectoryPermission(chosenDirectoryUri)) {
            onPermissionGranted.run();
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 104);
        }
    }

    /**
     * Builds a fresh dialog on every call and reassigns textViewChosenDirectory and the progress
     * fields, so onActivityResult and startConversion always update the dialog opened most
     * recently.
     */
    private void showSaveAudioDialog() {
        saveAudioDialog = new Dialog(this);
        saveAudioDialog.setContentView(R.layout.dialog_save_audio);
        saveAudioDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(saveAudioDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.55f;
        saveAudioDialog.getWindow().setAttributes(layoutParams);

        RadioButton radioEntireDocument = saveAudioDialog.findViewById(R.id.radioEntireDocument);
        RadioButton radioPages = saveAudioDialog.findViewById(R.id.radioPages);
        RadioButton radioWebPage = saveAudioDialog.findViewById(R.id.radioWebPage);
        EditText editTextStartPage = saveAudioDialog.findViewById(R.id.editTextStartPage);
        EditText editTextEndPage = saveAudioDialog.findViewById(R.id.editTextEndPage);
        Button buttonStartConversion = saveAudioDialog.findViewById(R.id.buttonStartConversion);
        Button buttonChooseDirectory = saveAudioDialog.findViewById(R.id.buttonChooseDirectory);
        textViewChosenDirectory = saveAudioDialog.findViewById(R.id.textViewChosenDirectory);

        progressBar = saveAudioDialog.findViewById(R.id.progressBar);
        progressText = saveAudioDialog.findViewById(R.id.progressText);
        progressContainer = saveAudioDialog.findViewById(R.id.progressContainer);



        // Check if the web browser is open
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Snapshot taken when the dialog opens. The enabled radio buttons and the Web Page branch
        // of the Start button both use this value and this fragment, not the state at click time.
        boolean isWebBrowserOpen = fragment instanceof WebBrowserFragment && fragment.isVisible();

        // ========================= RADIO BUTTONS AND EDIT TEXT BLOCK =======================================
        // Set tint for radio buttons
        ColorStateList radioButtonColor = ContextCompat.getColorStateList(this, R.color.radio_button_selector);
        radioEntireDocument.setButtonTintList(radioButtonColor);
        radioPages.setButtonTintList(radioButtonColor);
        radioWebPage.setButtonTintList(radioButtonColor);

        // Disable "Entire Document" and "Pages" if web browser is open
        if (isWebBrowserOpen) {
            radioEntireDocument.setEnabled(false);
            radioPages.setEnabled(false);
            editTextStartPage.setEnabled(false);
            editTextEndPage.setEnabled(false);
            radioEntireDocument.setTextColor(getResources().getColor(R.color.disabled_text_color));
            radioPages.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            // These checks happen before the listeners below are attached, so they fire no
            // listener. The page fields keep whatever enabled state they had unless the browser
            // branch disabled them.
            radioWebPage.setChecked(true); // Automatically check "Web Page"
        } else {
            radioWebPage.setEnabled(false);
            radioWebPage.setTextColor(getResources().getColor(R.color.disabled_text_color)); // Disable "Web Page" if PDF is open
            radioEntireDocument.setChecked(true); // Automatically check "Entire Document"
        }


        // ============= CHOOSE DIRECTORY BUTTON BLOCK  =============

        Uri directoryToUse = sessionMp3DirectoryUri != null ? sessionMp3DirectoryUri : getSavedMp3DirectoryUri();
        if (directoryToUse != null) {
            textViewChosenDirectory.setText("Directory set to:   " + directoryToUse.getPath());
        } else {
            textViewChosenDirectory.setText("No directory selected");
        }


        // ========================= AUTOMATIC LOGIC TO DISABLE TEXT BOX =======================================

        radioEntireDocument.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Disable the EditTexts when "Entire Document" is selected
                editTextStartPage.setEnabled(false);
                editTextEndPage.setEnabled(false);
                editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
                editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            }
        });

        radioPages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Pages is already disabled while the browser is open. This guard also keeps the page
            // fields disabled if Pages becomes checked some other way.
            if (isChecked && !isWebBrowserOpen) {
                // Enable the EditTexts when "Pages" is selected
                editTextStartPage.setEnabled(true);
                editTextEndPage.setEnabled(true);
                editTextStartPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
                editTextEndPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
            }
        });


        buttonChooseDirectory.setOnClickListener(v -> {
            // Pick a directory for this session
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 102);
        });

        // checkAndRequestDirectoryAccess reads this field. Setting it here makes Start use the
        // directory shown in the dialog.
        chosenDirectoryUri = directoryToUse; // Use either session or saved directory

        // ============= START CONVERSION BUTTON BLOCK  =============
        buttonStartConversion.setOnClickListener(v -> {
            checkAndRequestDirectoryAccess(() -> {
                Log.d("ReadingModeActivity", "Start Conversion button was clicked");

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextEndPage.getWindowToken(), 0);

                // Don't start the timer if it's already running
                if (isSynthesisTimerRunning) {
                    return;
                }
                // Start the timer and run it in a separate thread
                isSynthesisTimerRunning = true;  // Set the flag to true
                LinearLayout placeholderContainer = saveAudioDialog.findViewById(R.id.placeholderContainer);
                placeholderContainer.removeAllViews(); // Clear views from a previous run

                TextView aiMessageText = new TextView(this);
                if (isAIVoice) {
                    aiMessageText.setText("AI Voice is selected, conversion might take a while...");
                    aiMessageText.setTextSize(15);
                    aiMessageText.setTextColor(getResources().getColor(R.color.text_dark_gray));
                    aiMessageText.setPadding(0, 16, 16, 8); // Add padding for spacing
                    placeholderContainer.addView(aiMessageText);
                }
                SynthesisTimer timer = SynthesisTimer.getInstance();

                // Create TextView to show estimated time
                TextView timerText = new TextView(this);
                timerText.setText("Estimated time left: Calculating...");
                timerText.setTextSize(17);
                timerText.setTextColor(getResources().getColor(R.color.text_green));
                timerText.setPadding(0, 8, 16, 16); // Add padding for spacing
                placeholderContainer.addView(timerText);
                // Create TextView
                TextView timerAdInformation = new TextView(this);
                timerAdInformation.setText("We will show ads while conversion is in progress.");
                timerAdInformation.setTextSize(20);
                timerAdInformation.setTextColor(getResources().getColor(R.color.text_cream));
                timerAdInformation.setPadding(0, 8, 16, 16); // Add padding for spacing
                // Add TextView to the container
                placeholderContainer.addView(timerAdInformation);
                checkEstimatedTimeAndShowAd();

                // Thread to update the timer every second
                new Thread(() -> {
                    while (isSynthesisTimerRunning) {
                        try {
                            // Get the estimated time from the timer
                            String timeLeft = timer.getEstimatedTime();
                            int processChunks = timer.getProcessedChunks();
                            // This local shadows the field totalChunks. The field is not read in
                            // this loop.
                            int totalChunks = timer.getTotalChunks();

                            // Call runOnUiThread to update the UI
                            runOnUiThread(() -> timerText.setText("Estimated time left: " + timeLeft));

                            // Exit when synthesis completes
                            if (processChunks >= totalChunks && totalChunks > 0) {
                                Log.d("ReadingModeActivity", "Synthesis complete. Stopping thread.");
                                break;  // Exit the loop when synthesis finishes
                            }
                            if (totalChunks == -1) {
                                Log.d("ReadingModeActivity", "Synthesis was stopped");
                                break;  // Exit the loop when synthesis is stopped
                            }
                            // Pause between iterations
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e("ReadingModeActivity", "Thread interrupted", e);
                            break;
                        } catch (Exception e) {
                            Log.e("ReadingModeActivity", "Unexpected error in thread", e);
                            break;
                        }
                    }
                    Log.d("ReadingModeActivity", "Synthesis thread exited.");  // Track thread end
                    isSynthesisTimerRunning = false;  // Reset flag when thread stops
                }).start();

                if (radioEntireDocument.isChecked()) {
                    // Trigger conversion for the entire document
                    startConversion(isPdf, true, 0, 0); // Entire document
                } else if (radioPages.isChecked()) {
                    String startPageStr = editTextStartPage.getText().toString();
                    String endPageStr = editTextEndPage.getText().toString();
                    if (!startPageStr.isEmpty() && !endPageStr.isEmpty()) {
                        // Both fields are parsed only when non-empty. Text that is not a whole
                        // int, such as a value above 2147483647, makes parseInt throw
                        // NumberFormatException here on the UI thread.
                        int startPage = Integer.parseInt(startPageStr);
                        int endPage = Integer.parseInt(endPageStr);
                        startConversion(isPdf, false, startPage, endPage); // Page range
                    } else {
                        Toast.makeText(this, "Please enter valid page numbers", Toast.LENGTH_SHORT).show();
                    }
                } else if (radioWebPage.isChecked()) {
                    // Logic for Web Page
                    if (isWebBrowserOpen) {
                        // Trigger text extraction from the web page
                        progressBar.setVisibility(View.VISIBLE); // Show loader
                        ((WebBrowserFragment) fragment).extractTextFromWebsite(); // Call the extraction method
                    } else {
                        Toast.makeText(this, "Web browser is not open", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });




        // Shown before menuDialog is dismissed. menuDialog must be non-null by the time this
        // dialog opens.
        saveAudioDialog.show();
        // Dismiss the menu dialog when showing the Save Audio dialog
        menuDialog.dismiss();
    }



    public void showEndOfConversionDialog(String audioFilePath) {

        Dialog endOfConversionDialog = new Dialog(this);
        endOfConversionDialog.setContentView(R.layout.dialog_end_of_conversion);

        // Set dialog dimensions
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(endOfConversionDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.5f;  // Adjust dim amount (0.0 to 1.0)
        endOfConversionDialog.getWindow().setAttributes(layoutParams);

        endOfConversionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Get views inside the dialog
        TextView messageText = endOfConversionDialog.findViewById(R.id.messageText);
        TextView filePathText = endOfConversionDialog.findViewById(R.id.filePathText);
        Button okButton = endOfConversionDialog.findViewById(R.id.okButton);

        // Set the dynamic content
        messageText.setText("Conversion completed successfully\n" + "MP3 audio file saved to:");
        filePathText.setText(audioFilePath);
        filePathText.setTextColor(getResources().getColor(R.color.text_dark_gray));

        // OK button click listener
        okButton.setOnClickListener(v -> endOfConversionDialog.dismiss());

        endOfConversionDialog.show(); // Show the dialog
    }

    // ==================== Stop Synthesis Timer ====================
    private void stopSynthesisTimer() {
        Log.d("ReadingModeActivity", "Stopping synthesis thread.");
        isSynthesisTimerRunning = false;  // Set the flag to false to stop the thread
    }

    /**
     * The posted runnable is not kept, so it cannot be cancelled. The first ad is requested 5 s
     * after Start even if the conversion has already ended.
     */
    private void checkEstimatedTimeAndShowAd() {
        // Show an ad after 5 seconds regardless of the estimated time
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showInterstitialAd();
        }, 5000);
    }


    private void showInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = testAd
                ? "ca-app-pub-3940256099942544/1033173712"  // Test ad ID
                : "ca-app-pub-0000000000000000/0000000000"; // Production ad ID

        // Loading is asynchronous. The ad is shown only from onAdLoaded. A failed load or show
        // ends the ad chain, and only a dismissal schedules the next check.
        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("ReadingModeActivity", "Ad dismissed. Preparing to start timer...");

                        // Use a thread to handle the timer
                        new Thread(() -> {
                            try {
                                // interstitialAdCount is only ever incremented, so only the first
                                // ad dismissed in this activity instance gets the 10 s wait. Every
                                // later one waits 20 s.
                                long delayTime = (interstitialAdCount == 0) ? 10000 : 20000; // 10s for first ad, 20s for subsequent
                                interstitialAdCount++; // Increment the ad counter

                                Log.d("ReadingModeActivity", "Starting timer with delay: " + delayTime + " ms");
                                Thread.sleep(delayTime); // Use the delay time for the timer

                                // Fetch updated estimated time
                                SynthesisTimer timer = SynthesisTimer.getInstance();
                                String timeLeft = timer.getEstimatedTime();
                                Log.d("ReadingModeActivity", "Estimated time left: " + timeLeft);

                                // Convert the estimated time string to seconds
                                int timeInSeconds = parseEstimatedTimeToSeconds(timeLeft);

                                // Another ad is loaded only while more than 20 s remain. For
                                // example, "45 seconds" gives 45, so a new ad follows. A result of
                                // 0 from a failed parse ends the chain.
                                if (timeInSeconds > 20) {
                                    Log.d("ReadingModeActivity", "Time left > 20 seconds. Showing another ad.");
                                    runOnUiThread(() -> showInterstitialAd()); // Show another ad
                                } else {
                                    Log.d("ReadingModeActivity", "Time left <= 20 seconds. No more ads needed.");
                                }
                            } catch (InterruptedException e) {
                                Log.e("ReadingModeActivity", "Ad thread interrupted", e);
                            }
                        }).start();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e("ReadingModeActivity", "Ad failed to show: " + adError.getMessage());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("ReadingModeActivity", "Ad is being shown.");
                    }
                });

                interstitialAd.show(ReadingModeActivity.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e("ReadingModeActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
            }
        });
    }

    // Helper method to convert time string to seconds
    private int parseEstimatedTimeToSeconds(String timeLeft) {
        try {
            // Keeps only the digits, so "45 seconds" becomes 45. Text with no digits leaves an
            // empty string and a digit run too long for an int overflows. Both throw and return 0.
            return Integer.parseInt(timeLeft.replaceAll("[^0-9]", "")); // Extract numeric value
        } catch (NumberFormatException e) {
            Log.e("ReadingModeActivity", "Error parsing estimated time: " + timeLeft, e);
            return 0; // Default to 0 seconds if parsing fails
        }
    }


    // ========================  START THE CONVERSION  ===========================================
    private void startConversion(boolean isPdf, boolean isEntireDocument, int startPage, int endPage) {
        // Show progress immediately when the start conversion button is pressed
        runOnUiThread(() -> {
            progressContainer.setVisibility(View.VISIBLE);  // Ensure the container is visible
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);  // Ensure the text is visible
        });

        // Start conversion in a separate thread to keep UI responsive
        new Thread(() -> {
            try {
                if (isEntireDocument) {
                    extractTextForEntireDocument(isPdf);  // Whole document
                } else {
                    extractTextForPageRange(isPdf, startPage, endPage);  // Page range
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Hide progress UI and show a failure message
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);

                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetAppState();

                    SynthesisTimer timer = SynthesisTimer.getInstance();
                    // Resets the shared SynthesisTimer before clearing the flag, so the polling
                    // thread also stops on its next check.
                    timer.stopAndReset();  // Stop and reset the timer

                    stopSynthesisTimer();
                });
                Log.e("ReadingModeActivity", "Error during conversion", e);
            }
        }).start();
    }


}
