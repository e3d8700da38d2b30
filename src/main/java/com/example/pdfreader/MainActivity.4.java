package com.example.pdfreader;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {
    
    public static MainActivity instance;

    private boolean isPdf = false ;
    private boolean isAIVoice = false;
    private boolean isTextExtractionComplete = false;
    private boolean isPlaying = false;

    private Uri currentDocumentUri;
    private int totalChunks;
    /**
     * Volatile because the conversion monitor thread reads this flag in its loop while the UI
     * thread sets it.
     */
    private volatile boolean isSynthesisTimerRunning;

    private Dialog menuDialog;
    private Dialog saveAudioDialog;
    private Uri chosenDirectoryUri;

    private TextView textViewChosenDirectory;

    private LinearLayout progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;

    private Uri sessionMp3DirectoryUri;
    private AtomicBoolean isStopping;
    private ImageButton buttonHide;
    private ImageButton trackTextButton;
    private SplitInstallManager splitInstallManager;

    private ExoPlayerUtils exoPlayerUtils;

    /**
     * Makes the layout visible, then slides it back to its resting position over 300 ms.
     */
    private void showHiddenButtonLayout(){
        View hiddenButtonLayout = findViewById(R.id.hidden_button_layout);
        hiddenButtonLayout.setVisibility(View.VISIBLE);
        hiddenButtonLayout.animate().translationY(0).setDuration(300);
    }

    /**
     * The two buttons always show opposite states. The track-text button uses INVISIBLE and keeps
     * its layout space; the hide button uses GONE and frees it.
     */
    public void updateButtonReadVisibility(boolean isVisible){
        if (trackTextButton != null){
            int flag_visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
            trackTextButton.setVisibility(flag_visibility);
        }
        if (buttonHide != null){
            int flag_visibility = isVisible ? View.GONE : View.VISIBLE;
            buttonHide.setVisibility(flag_visibility);
        }
    }

    /**
     * Truncates toward zero: 114 dp at density 2.625 is 299.25, which becomes 299 px.
     */
    private int convertDpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void showOcrInitialDialog(){
        SharedPreferences preferences = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        boolean isFirstLaunch = preferences.getBoolean("isFirstLaunch", true);

        Dialog ocrDialog = new Dialog(this);
        ocrDialog.setContentView(R.layout.activity_ocr_initial);
        ocrDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(ocrDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button buttonStart = ocrDialog.findViewById(R.id.buttonStart);
        Button buttonCancel = ocrDialog.findViewById(R.id.buttonCancel);

        buttonStart.setOnClickListener(v -> {
            // The first press only shows the explanation and clears the flag; OCR opens or
            // installs on a later press.
            if (isFirstLaunch) {
                showFirstTimeDialog();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isFirstLaunch", false);
                editor.apply();
            } else if (splitInstallManager.getInstalledModules().contains("OCR")) {
                Intent intent = new Intent();
                // Started by class name because the OCR activity lives in an on-demand module that
                // is only present once "OCR" is installed.
                intent.setClassName(this, "com.example.ocr.OcrCaptureActivity");
                startActivity(intent);
                ocrDialog.dismiss();
            } else {
                SplitInstallRequest request = SplitInstallRequest.newBuilder()
                        .addModule("OCR")
                        .build();

                // Success here only means the install session began, so the user has to press
                // Start again once the module is installed.
                splitInstallManager.startInstall(request)
                        .addOnSuccessListener(sessionId -> Toast.makeText(this, "OCR module installation started", Toast.LENGTH_SHORT).show())
                        .addOnFailureListener(e -> Toast.makeText(this, "Failed to download OCR module", Toast.LENGTH_SHORT).show());
            }
        });

        buttonCancel.setOnClickListener(v -> ocrDialog.dismiss());

        ocrDialog.show();
    }

    private void showFirstTimeDialog(){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_first_time_ocr);
        // Not cancelable, so only the OK button closes it.
        dialog.setCancelable(false);

        if (dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
        TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);
        Button buttonOk = dialog.findViewById(R.id.buttonOk);

        buttonOk.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showSpeakOptionsDialog(View anchorView){
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_speak_options);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        dialog.show();
        // Attributes are changed after show(), so they apply to the live window.
        // positionDialogAboveButton later overrides the position.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        dialog.getWindow().setAttributes(layoutParams);

        // A dim amount of 0 keeps the screen behind this popup undimmed.
        layoutParams.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(layoutParams);

        TextView optionCurrentPage = dialog.findViewById(R.id.option_current_page);
        TextView optionWhereILeft = dialog.findViewById(R.id.option_where_i_left);

        optionCurrentPage.setOnClickListener(v -> {

            // Marks the current playback as stopping before reading restarts from the current
            // page.
            isStopping.set(true);
            Log.d("MainActivity", "isPdf: " + isPdf + ", isTextExtractionComplete: " + isTextExtractionComplete);
            handleSpeakOption(() -> {
                        // The player is reinitialised 200 ms after the action runs, before
                        // speaking starts.
                        new Handler().postDelayed(() -> {
                            exoPlayerUtils.initializePlayer();
                            speakFromCurrentPage();
                        }, 200);
                    });

            // Cleared at once, before the delayed restart runs.
            isPlaying = false;
            dialog.dismiss();
        });

        optionWhereILeft.setOnClickListener(v -> {

            handleSpeakOption(() -> {
                        new Handler().postDelayed(() -> {
                            exoPlayerUtils.initializePlayer();
                            speakFromLastPlayedChunk();
                        }, 300);
                        // Runs 1200 ms after the action, which is 900 ms after the player is
                        // reinitialised and speaking from the last chunk begins.
                        new Handler().postDelayed(this::toggleTrackText,1200);
                    });

            isPlaying = false;
            dialog.dismiss();
        });

        positionDialogAboveButton(dialog, anchorView);
    }

    /**
     * Puts the dialog's top-left corner at the anchor's left edge, raised by the anchor's height
     * plus 114 dp. At density 2.0, an anchor at y=1800 with height 120 gives y = 1800 - 120 - 228
     * = 1452.
     */
    private void positionDialogAboveButton(Dialog dialog, View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int centerXButton = location[0];
        int yButton = location[1];

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        int desiredDistanceDp = 114;
        int desiredDistancePx = convertDpToPx(desiredDistanceDp);

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = centerXButton;
        layoutParams.y = yButton - anchorView.getHeight() - desiredDistancePx;

        dialog.getWindow().setAttributes(layoutParams);
    }

    private void handleSpeakOption(Runnable speakAction){
        // Only an unfinished PDF extraction delays the action; text and image documents run it
        // straight away.
        if (!isTextExtractionComplete && isPdf) {
            showLoadingDialogMini();
            Handler handler = new Handler(Looper.getMainLooper());
            // Wait in the background until text extraction has finished
            new Thread(() -> {
                // Checks the flag every 200 ms. An interrupt is logged and the wait continues, so
                // the loop ends only when extraction completes.
                while (!isTextExtractionComplete) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The action always runs on the main looper, whether it runs at once or after the
                // wait.
                handler.post(() -> {
                    hideLoadingDialog();
                    speakAction.run();
                });
            }).start();
        } else {
            speakAction.run();
        }
    }

    private void handleDocumentUri(Uri uri, String fileName, boolean isEditable) {
        // Saves the state of the previous document before the new one replaces currentDocumentUri
        // and playback stops.
        saveCurrentState();
        stopMediaPlayer();

        Log.d("MainActivity", "Handling document URI: " + uri);

        String extractUriString = uri.toString();

        if (fileName == null) {
            fileName = getFileName(uri);
            // The fallback name has no dot, so the type is then decided by MIME type.
            if (fileName == null) fileName = "default_name";
        }

        int lastDotIndex = fileName.lastIndexOf('.');
        // Requires a dot after the first character, so ".pdf" or "notes" yield an empty extension
        // and take the MIME-type branch. The switch lower-cases the extension, so "Report.PDF"
        // matches "pdf".
        String fileExtension = lastDotIndex > 0 ? fileName.substring(lastDotIndex + 1) : "";
        Log.d("MainActivity", "File name: " + fileName + ", File extension: " + fileExtension);

        boolean isFileUri = "file".equals(uri.getScheme());

        // Plain file URIs carry no grants to persist, so only content URIs are asked for a lasting
        // read/write grant.
        if (!isFileUri) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                // A refused grant aborts opening, except for this app's own provider, whose URIs
                // are opened anyway.
                if (uri.getAuthority() == null || !uri.getAuthority().equals("com.example.pdfreader.provider")) {
                    Log.e("MainActivity", "Failed to take persistable URI permission", e);
                    Toast.makeText(this, "Unable to access the document", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Log.w("MainActivity", "Ignoring SecurityException for own DocumentsProvider URI");
                }
            }
        }

        switch (fileExtension.toLowerCase()) {
            case "pdf":
                isPdf = true;
                currentDocumentUri = uri;
                Log.d("MainActivity", "Detected PDF file based on file extension.");
                // A PDF found by extension is displayed at once; one found only by MIME type is
                // displayed after text extraction finishes.
                displayPdf(uri);
                break;

            case "txt":
                isPdf = false;
                Log.d("MainActivity", "Detected text file based on file extension.");
                boolean isNoteFile = checkIfNotesFile(uri);
                if (uri != null) {
                    extractTextFromDocumentAsync(uri, isNoteFile, documentText -> {
                        Log.d("MainActivity", "Notes file detected: " + isNoteFile);
                        openReadingMode(documentText, isPdf, isNoteFile, extractUriString, isEditable);
                    });
                }
                break;

            case "jpeg":
            case "jpg":
            case "png":
            case "webp":
            case "gif":
            case "bmp":
                isPdf = false;
                Log.d("MainActivity", "Detected image file based on file extension.");
                displayImage(uri);
                loadAndExtractTextFromImage(uri);
                break;

            default:
                String mimeType = getContentResolver().getType(uri);
                Log.d("MainActivity", "MIME type: " + mimeType);
                if (mimeType != null) {
                    if (mimeType.equals("application/pdf")) {
                        isPdf = true;
                        currentDocumentUri = uri;
                        Log.d("MainActivity", "Detected PDF file based on MIME type.");
                        boolean isNoteFile1 = checkIfNotesFile(uri);
                        if (uri != null) {
                            extractTextFromDocumentAsync(uri, isNoteFile1, documentText -> displayPdf(uri));
                        }
                    } else if (mimeType.startsWith("image/")) {
                        isPdf = false;
                        Log.d("MainActivity", "Detected image file based on MIME type.");
                        displayImage(uri);
                        loadAndExtractTextFromImage(uri);
                    } else {
                        isPdf = false;
                        Log.d("MainActivity", "Detected document file based on MIME type.");
                        boolean isNoteFile1 = checkIfNotesFile(uri);
                        if (uri != null) {
                            extractTextFromDocumentAsync(uri, isNoteFile1, documentText -> {
                                Log.d("MainActivity", "Notes file detected: " + isNoteFile1);
                                openReadingMode(documentText, isPdf, isNoteFile1, extractUriString, isEditable);
                            });
                        }
                    }
                } else {
                    // Nothing opens in this case, but the previous document's state was already
                    // saved and its playback stopped.
                    Toast.makeText(this, "Unable to determine file type", Toast.LENGTH_SHORT).show();
                    Log.d("MainActivity", "Unable to determine file type for URI: " + uri);
                }
                break;

        }

    }

    /**
     * Tries the provider's display name for content URIs, then falls back to the last path
     * segment.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri == null) {
            Log.e("getFileName", "Uri is null");
            return null;
        }
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Unlike getFileName, returns null for other schemes or when the provider gives no display
     * name, with no path fallback.
     */
    private String getFileNameFromUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        String fileName = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            fileName = uri.getLastPathSegment();
        }

        return fileName;
    }


    /**
     * Progress views and the directory label are kept in fields so that code outside this dialog
     * can update them.
     */
    private void showSaveAudioDialog() {
        saveAudioDialog = new Dialog(this);
        saveAudioDialog.setContentView(R.layout.dialog_save_audio);
        saveAudioDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(saveAudioDialog.getWindow().getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.25f;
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

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Web-page export is offered only while a WebBrowserFragment is visible. Otherwise that
        // option is disabled and the document options are enabled.
        boolean isWebBrowserOpen = currentFragment instanceof WebBrowserFragment && currentFragment.isVisible();

        ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.radio_button_selector);

        radioEntireDocument.setButtonTintList(colorStateList);
        radioPages.setButtonTintList(colorStateList);
        radioWebPage.setButtonTintList(colorStateList);

        if (isWebBrowserOpen) {

            radioEntireDocument.setEnabled(false);
            radioPages.setEnabled(false);

            editTextStartPage.setEnabled(false);
            editTextEndPage.setEnabled(false);

            radioEntireDocument.setTextColor(getResources().getColor(R.color.disabled_text_color));
            radioPages.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            radioWebPage.setChecked(true);
        } else {

            radioWebPage.setEnabled(false);
            radioWebPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            radioEntireDocument.setChecked(true);
        }

        // A directory chosen in this session takes precedence over the stored one.
        Uri savedUri = sessionMp3DirectoryUri != null ? sessionMp3DirectoryUri : getSavedMp3DirectoryUri();
        if (savedUri != null) {
            textViewChosenDirectory.setText("Directory set to:   " + savedUri.getPath());
        } else {
            textViewChosenDirectory.setText("No directory selected");
        }

        radioEntireDocument.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                editTextStartPage.setEnabled(false);
                editTextEndPage.setEnabled(false);

                editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
                editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
            }
        });

        radioPages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Page-range fields stay disabled while the web browser is open, even if this option
            // gets checked.
            if (isChecked && !isWebBrowserOpen) {

                editTextStartPage.setEnabled(true);
                editTextEndPage.setEnabled(true);

                editTextStartPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
                editTextEndPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
            }
        });

        buttonChooseDirectory.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The tree picker's result comes back under request code 102.
            startActivityForResult(intent, 102);
        });

        // Preset, so a conversion can start without picking a directory again.
        chosenDirectoryUri = savedUri;

        buttonStartConversion.setOnClickListener(v -> checkAndRequestDirectoryAccess(() -> {

            Log.d("MainActivity", "Start Conversion button was clicked");

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextEndPage.getWindowToken(), 0);

            // Ignores repeated presses while a conversion is being tracked, so that only one
            // monitor thread runs at a time.
            if (isSynthesisTimerRunning) {
                return;
            }
            isSynthesisTimerRunning = true;

            LinearLayout placeholderContainer = saveAudioDialog.findViewById(R.id.placeholderContainer);

            // Clear any existing children (views) inside the container
            placeholderContainer.removeAllViews();

            TextView aiVoiceMessage = new TextView(this);
            if (isAIVoice) {
                aiVoiceMessage.setText("AI Voice is selected, conversion might take a while...");
                aiVoiceMessage.setTextSize(15);
                aiVoiceMessage.setTextColor(getResources().getColor(R.color.text_dark_gray)); // Set the color
                aiVoiceMessage.setPadding(0, 16, 16, 8); // Padding for spacing
                placeholderContainer.addView(aiVoiceMessage);
            }

            SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

            TextView estimatedTimeText = new TextView(this);
            estimatedTimeText.setText("Estimated time left: Calculating...");
            estimatedTimeText.setTextSize(17);
            estimatedTimeText.setTextColor(getResources().getColor(R.color.text_green)); // Set the color
            estimatedTimeText.setPadding(0, 8, 16, 16); // Padding for spacing
            placeholderContainer.addView(estimatedTimeText);

            TextView adText = new TextView(this);
            adText.setText("We will show ads while conversion is in progress.");
            adText.setTextSize(20);
            adText.setTextColor(getResources().getColor(R.color.text_cream));
            adText.setPadding(0, 8, 16, 16);
            placeholderContainer.addView(adText);

            checkEstimatedTimeAndShowAd();

            // Refresh the estimated time every second until synthesis finishes or is stopped
            new Thread(() -> {
                while (isSynthesisTimerRunning) {
                    try {
                        String estimatedTime = synthesisTimer.getEstimatedTime();
                        int progress = synthesisTimer.getProcessedChunks();
                        int total = synthesisTimer.getTotalChunks();

                        runOnUiThread(() -> {
                            estimatedTimeText.setText("Estimated time left: " + estimatedTime);
                        });

                        // Finishes only once the total is known (above 0) and every chunk is
                        // processed; a total of 0 keeps polling, since it may not be set yet.
                        if (progress >= total && total > 0) {
                            Log.d("MainActivity", "Synthesis complete. Stopping thread.");
                            break;
                        }
                        // A total of -1 marks a stopped synthesis, so the loop ends without
                        // waiting for progress.
                        if (total == -1) {
                            Log.d("MainActivity", "Synthesis was stopped");
                            break;
                        }

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("MainActivity", "Thread interrupted", e);
                        break;
                    } catch (Exception e) {
                        Log.e("MainActivity", "Unexpected error in thread", e);
                        break;
                    }
                }

                Log.d("MainActivity", "Synthesis thread exited.");
                // Cleared here, when the loop exits, so a later press of Start Conversion can
                // begin a new run.
                isSynthesisTimerRunning = false;
            }).start();

            if (radioEntireDocument.isChecked()) {
                // The whole document is converted, with page bounds of 0, 0.
                startConversion(true, 0, 0);
            } else if (radioPages.isChecked()) {
                String startPageStr = editTextStartPage.getText().toString();
                String endPageStr = editTextEndPage.getText().toString();

                if (!startPageStr.isEmpty() && !endPageStr.isEmpty()) {
                    // parseInt throws NumberFormatException for input that is not a plain integer
                    // or that overflows int.
                    startConversion(false, Integer.parseInt(startPageStr), Integer.parseInt(endPageStr));
                } else {
                    Toast.makeText(this, "Please enter valid page numbers", Toast.LENGTH_SHORT).show();
                }
            } else if (radioWebPage.isChecked()) {
                if (isWebBrowserOpen) {
                    progressBar.setVisibility(View.VISIBLE);
                    ((WebBrowserFragment) currentFragment).extractTextFromWebsite();
                } else {
                    Toast.makeText(this, "Web browser is not open", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        saveAudioDialog.show();
        menuDialog.dismiss();
    }

    /**
     * Needs both read and write grants persisted for exactly this URI; a grant on a different URI,
     * even a child document, does not count.
     */
    private boolean hasDirectoryPermission(Uri directoryUri) {
        List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        return persistedUriPermissions.stream().anyMatch(uriPermission ->
                uriPermission.getUri().equals(directoryUri) &&
                        uriPermission.isReadPermission() &&
                        uriPermission.isWritePermission());
    }
}
