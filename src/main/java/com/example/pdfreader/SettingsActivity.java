package com.example.pdfreader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Settings screen. Every value is written to SharedPreferences as soon as it changes, with no
 * separate save step. It uses "app_settings" for the directories, finalization time and library
 * flag, "app_preferences" for the font and "WebBrowserPrefs" for the home page. The file and key
 * names must match whatever reads them, such as SpeechToTextHelper.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The request codes tell onActivityResult which directory a picked tree belongs to, so the two
     * must differ.
     */
    private static final int REQUEST_CODE_PICK_DIRECTORY = 1;
    private TextView textViewChosenDirectory;
    private Uri chosenDirectoryUri;

    private static final int REQUEST_CODE_PICK_DIRECTORY_MP3 = 2;
    private TextView textViewChosenDirectoryMp3;
    private Uri chosenDirectoryUriMp3;

    private TextToSpeech tts;

    private SeekBar sbFinalizationTime;
    private TextView tvFinalizationTimeValue; // To display the time selected
    /**
     * This is set only by the seek bar listener. Until the user drags the bar it stays 0, because
     * restoring the saved position does not run the listener.
     */
    private int selectedTimeMillis; // Variable to store selected time in milliseconds

    private TextView textViewChosenFont;

    private SeekBar seekBarPlaybackSpeed; // Declare SeekBar for playback speed
    private TextView textViewPlaybackSpeed; // TextView to show current playback speed
    private String selectedFontPath; // To store the selected font file path

    private static final String TAG = "SettingsActivity"; // Logging tag

    private Map<String, Locale> localeMap = new HashMap<>(); // Map to store language name and Locale object

    private static final String FONTS_DIRECTORY = "fonts"; // Directory in assets for fonts

    private CheckBox checkboxSpeechEnhancer;

    private CheckBox checkboxAutoLanguage; // CheckBox for auto-language detection

    private CheckBox checkboxAddPdfToLibrary; // CheckBox for adding PDF to library

    private CheckBox checkboxMultilingualDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        textViewChosenDirectory = findViewById(R.id.textViewChosenDirectory);
        textViewChosenDirectoryMp3 = findViewById(R.id.textViewChosenDirectoryMp3);

        textViewChosenFont = findViewById(R.id.textViewChosenFont);

        // Must run after setContentView, since it looks up views from that layout.
        setupFinalizationTimeSettings(); // Initialize the SeekBar UI

        Button buttonChooseDirectory = findViewById(R.id.buttonChooseDirectory);
        Button buttonChooseDirectoryMp3 = findViewById(R.id.buttonChooseDirectoryMp3);
        Button buttonChooseFont = findViewById(R.id.buttonChangeFont);
        Button selectVoiceButton = findViewById(R.id.buttonVoiceSettings);

        // Set OnClickListener on the button to open Voice Settings
        selectVoiceButton.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, VoiceSettingsActivity.class);
            startActivity(intent);
        });

        // Set OnClickListener to open font picker dialog
        buttonChooseFont.setOnClickListener(v -> openFontPickerDialog());

        // Check if directories are already set
        chosenDirectoryUri = getSavedDirectoryUri();
        // Both are null when no directory has been picked yet, and the text views then show
        // "Directory NOT SET".
        chosenDirectoryUriMp3 = getSavedMp3DirectoryUri();


        // Retrieve the saved font path
        SharedPreferences preferences = getSharedPreferences("app_preferences", MODE_PRIVATE);
        String savedFontPath = preferences.getString("selected_font", null);

        if (savedFontPath != null) {
            // Extract the font name from the path
            String fontName = savedFontPath.substring(savedFontPath.lastIndexOf('/') + 1);
            textViewChosenFont.setText("Selected Font: " + fontName);
        }

        updateDirectoryTextView(); // Update the UI when the app starts
        updateMp3DirectoryTextView();

        buttonChooseDirectory.setOnClickListener(v -> openDirectoryChooser(REQUEST_CODE_PICK_DIRECTORY));
        buttonChooseDirectoryMp3.setOnClickListener(v -> openDirectoryChooser(REQUEST_CODE_PICK_DIRECTORY_MP3));

        // Set the OnClickListener for the "Set Language" button
        Button buttonSetLanguage = findViewById(R.id.buttonSetSpeechLanguage);
        buttonSetLanguage.setOnClickListener(v -> showLanguageSettingsDialog());

        // Initialize CheckBox and set its state
        checkboxAddPdfToLibrary = findViewById(R.id.checkboxAddPdfToLibrary);
        // The state is restored before the listener is attached, so restoring it does not trigger
        // a save. An unset value reads as true.
        checkboxAddPdfToLibrary.setChecked(getAddPdfToLibrarySetting());

        // Set the listener to save the setting when the CheckBox is toggled
        checkboxAddPdfToLibrary.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveAddPdfToLibrarySetting(isChecked);
        });

        Button buttonSetHomePage = findViewById(R.id.buttonSetHomePage);
        buttonSetHomePage.setOnClickListener(v -> showSetHomePageDialog());

        // Initialize TextToSpeech
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                Log.d(TAG, "TextToSpeech initialized successfully");
            } else {
                Log.e(TAG, "Failed to initialize TextToSpeech");
            }
        });

        // Log the final selected time after onCreate
        Log.d(TAG, "selected time milliseconds: " + selectedTimeMillis);
        Log.d(TAG, "preferences has been reset");
    }

    private void openDirectoryChooser(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets onActivityResult keep the grant, so the saved URI stays usable
        // after a restart.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the previously chosen directory and its text unchanged.
        if (resultCode == RESULT_OK && data != null) {
            Uri directoryUri = data.getData();
            if (directoryUri != null) {
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Takes a long-lived grant on the tree so the stored URI still opens later. The
                // flags must not exceed what the picker granted, which is read and write as
                // requested in openDirectoryChooser.
                getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);

                if (requestCode == REQUEST_CODE_PICK_DIRECTORY) {
                    // Handle PDF directory
                    chosenDirectoryUri = directoryUri;
                    saveDirectoryUri(directoryUri);  // Save directory URI for PDFs
                    updateDirectoryTextView();       // Update PDF directory text view
                } else if (requestCode == REQUEST_CODE_PICK_DIRECTORY_MP3) {
                    // Handle MP3 directory
                    chosenDirectoryUriMp3 = directoryUri;
                    saveMp3DirectoryUri(directoryUri); // Save directory URI for MP3s
                    updateMp3DirectoryTextView();      // Update MP3 directory text view
                }
            }
        }
    }


    private void showLanguageSettingsDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language_settings);
        dialog.setCancelable(true);

        // Set dialog background to transparent
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Stretches the dialog to the full screen width.
        Objects.requireNonNull(dialog.getWindow()).getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        // Set up the TextView with instructions
        TextView instructionsTextView = dialog.findViewById(R.id.instructionsTextView);

        // Button to open system language settings
        Button openSettingsButton = dialog.findViewById(R.id.buttonOpenLanguageSettings);
        openSettingsButton.setOnClickListener(v -> {
            // Open the system language settings
            openSystemLanguageSettings();
            dialog.dismiss();
        });

        dialog.show();
    }


    private void openSystemLanguageSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS);
        startActivity(intent);
    }

    private void setupFinalizationTimeSettings() {
        sbFinalizationTime = findViewById(R.id.sbFinalizationTime);
        tvFinalizationTimeValue = findViewById(R.id.tvFinalizationTimeValue);

        // Retrieve SharedPreferences
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // The value is stored in milliseconds. The 2600 default must match the one used in
        // SpeechToTextHelper.
        int savedFinalizationTime = preferences.getInt("speech_finalization_time", 2600); // Default: 2600 ms

        // Set SeekBar range and initial position
        sbFinalizationTime.setMax(19000); // Max: 19.5 seconds (500ms to 19500ms)
        // Progress is offset by the 500 ms minimum, so progress 0 to 19000 maps to 500 to 19500
        // ms. For example, a saved 2600 puts the bar at progress 2100.
        sbFinalizationTime.setProgress(savedFinalizationTime - 500); // Adjust for min value

        // Update the TextView with the saved time
        tvFinalizationTimeValue.setText(String.format("%.2f seconds", savedFinalizationTime/1000.0));

        // The listener is attached after setProgress, so restoring the saved position does not
        // write it back.
        sbFinalizationTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectedTimeMillis = progress + 500; // Add minimum value (500ms)
                tvFinalizationTimeValue.setText(String.format("%.2f seconds", selectedTimeMillis/1000.0));

                // Save changes immediately as the user moves the SeekBar
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("speech_finalization_time", selectedTimeMillis);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "selected time milliseconds: " + selectedTimeMillis);
            }
        });
    }

    private void saveDirectoryUri(Uri directoryUri) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("pdf_directory", directoryUri.toString())  // Save for PDF
                .apply();
    }

    private Uri getSavedDirectoryUri() {
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // A missing key yields null, which callers treat as "not set".
        String uriString = sharedPreferences.getString("pdf_directory", null);  // Retrieve for PDF
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }

    private void saveMp3DirectoryUri(Uri directoryUri) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("mp3_directory", directoryUri.toString())  // Save for MP3
                .apply();
    }

    private Uri getSavedMp3DirectoryUri() {
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        String uriString = sharedPreferences.getString("mp3_directory", null);  // Retrieve for MP3
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }

    private void updateDirectoryTextView() {
        if (chosenDirectoryUri != null) {
            // getPath() shows the path part of the content URI, not a filesystem path.
            textViewChosenDirectory.setText("Save PDF files to: " + chosenDirectoryUri.getPath());
            textViewChosenDirectory.setTextColor(Color.parseColor("#006400")); // Green color
        } else {
            textViewChosenDirectory.setText("Directory NOT SET");
            textViewChosenDirectory.setTextColor(Color.RED); // Red color
        }
    }

    private void updateMp3DirectoryTextView() {
        if (chosenDirectoryUriMp3 != null) {
            textViewChosenDirectoryMp3.setText("Save MP3 files to: " + chosenDirectoryUriMp3.getPath());
            textViewChosenDirectoryMp3.setTextColor(Color.parseColor("#006400")); // Green color
        } else {
            textViewChosenDirectoryMp3.setText("Directory NOT SET");
            textViewChosenDirectoryMp3.setTextColor(Color.RED); // Red color
        }
    }

    private void openFontPickerDialog() {
        // Fetch fonts from assets directory
        try {
            // Returns bare file names relative to the assets "fonts" folder.
            final String[] fontFiles = getAssets().list(FONTS_DIRECTORY);
            if (fontFiles == null || fontFiles.length == 0) {
                showAlert("No fonts found in the assets/fonts directory.");
                return;
            }

            // Filter only TTF and OTF files
            List<String> fontNames = new ArrayList<>();
            for (String fontFile : fontFiles) {
                // Extensions are matched case-insensitively and other files are skipped. A folder
                // holding only other file types passes the check above and opens an empty list.
                if (fontFile.toLowerCase().endsWith(".ttf") || fontFile.toLowerCase().endsWith(".otf")) {
                    fontNames.add(fontFile);
                }
            }

            // Create an ArrayAdapter to display font names with styles
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, fontNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;

                    // Load the typeface from assets
                    Typeface typeface = Typeface.createFromAsset(getAssets(), FONTS_DIRECTORY + "/" + fontNames.get(position));
                    textView.setTypeface(typeface);
                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Font")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Get the selected font file path
                            String selectedFont = FONTS_DIRECTORY + "/" + fontNames.get(which);
                            saveFontPath(selectedFont);
                        }
                    });
            builder.show();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error loading fonts from assets.");
        }
    }

    /**
     * Saves the asset-relative font path and updates the label right away.
     */
    private void saveFontPath(String fontPath) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("selected_font", fontPath)
                .apply();

        // Show the selected font name (without the path)
        String fontName = fontPath.substring(fontPath.lastIndexOf('/') + 1);
        textViewChosenFont.setText("Selected Font: " + fontName);
        Log.d(TAG, "Font path saved successfully: " + fontPath);
    }

    private void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    // Save the "Add PDF to Library" setting
    private void saveAddPdfToLibrarySetting(boolean isChecked) {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        preferences.edit().putBoolean("add_pdf_to_library", isChecked).apply();
        Log.d(TAG, "Add PDF to Library setting saved: " + isChecked);
    }

    // Get the "Add PDF to Library" setting
    private boolean getAddPdfToLibrarySetting() {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        return preferences.getBoolean("add_pdf_to_library", true); // Default is true
    }

    private void showSetHomePageDialog() {
        // Inflate the dialog layout
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_set_homepage, null);

        // Initialize dialog components
        EditText editHomePageUrl = dialogView.findViewById(R.id.editHomePageUrl);
        Button buttonSave = dialogView.findViewById(R.id.buttonSave);
        ImageButton buttonCancel = dialogView.findViewById(R.id.buttonCancel);

        // Retrieve and display the current home page URL
        String currentHomePage = getHomePageFromPreferences();
        editHomePageUrl.setText(currentHomePage);

        // Create the dialog
        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        // Not cancelable, so only Save with non-empty text or the Cancel button closes it.
        dialog.setCancelable(false);
        Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // Handle save button click
        buttonSave.setOnClickListener(v -> {
            // Surrounding spaces are trimmed. Only emptiness is checked, so any non-blank text is
            // stored as given.
            String newHomePage = editHomePageUrl.getText().toString().trim();
            if (!newHomePage.isEmpty()) {
                // Save the new home page URL in SharedPreferences
                saveHomePageToPreferences(newHomePage);
                dialog.dismiss();
                Toast.makeText(this, "Home page set successfully!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Please enter a valid URL.", Toast.LENGTH_SHORT).show();
            }
        });

        // Handle cancel button click
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    // Helper to save the home page URL in SharedPreferences
    private void saveHomePageToPreferences(String url) {
        SharedPreferences preferences = getSharedPreferences("WebBrowserPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("homePageUrl", url);
        editor.apply();
        Log.d(TAG, "Home page URL saved: " + url);
    }

    // Helper to retrieve the home page URL from SharedPreferences
    private String getHomePageFromPreferences() {
        SharedPreferences preferences = getSharedPreferences("WebBrowserPrefs", MODE_PRIVATE);
        // The default is returned when nothing is saved, but it is not written back.
        return preferences.getString("homePageUrl", "https://www.google.com"); // Default URL
    }

    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
}
