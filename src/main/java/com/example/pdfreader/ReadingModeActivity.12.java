package com.example.pdfreader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    // UI Components
    private LinearLayout textContainer;
    private ImageButton buttonSpeak;

    private CheckBox checkboxAllNotes;

    // Data Variables
    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    private List<Sentence> currentPageSentences = new ArrayList<>();
    private boolean isDarkMode = false;

    // Speech and Playback State
    private boolean isRecognizingSpeech = false;
    private int playbackPage;

    // Helpers and Media
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    private SpeechToTextHelper speechToTextHelper;
    private Uri currentDocumentUri;

    private EditText input;
    private Dialog editNoteDialog;
    private SpeechToTextHelper bluetoothSpeechToTextHelper;

    private void extractTextFromCustomNote() {
        View currentView = textContainer.getChildAt(0); // Get the first child in the textContainer
        if (currentView instanceof EditText) {
            EditText editText = (EditText) currentView;
            String noteText = editText.getText().toString();
            if (!noteText.isEmpty()) {
                // singletonList is immutable, so pagesText can no longer be added to after this.
                // Empty text leaves the existing pages and sentences unchanged.
                pagesText = Collections.singletonList(noteText); // Update or add the text
                currentPageSentences = extractSentences(pagesText); // Reprocess the text
                Log.d("ReadingModeActivity", "Text extracted and sentences processed.");
            } else {
                Log.d("ReadingModeActivity", "No text extracted from custom note.");
            }
        } else {
            Log.w("ReadingModeActivity", "Current view is not an EditText. Cannot extract text.");
        }
    }

    private void saveCurrentPageText() {
        if (textContainer == null || textContainer.getChildCount() == 0) {
            Log.w("ReadingModeActivity", "textContainer is null or empty. Skipping save.");
            return;
        }

        View currentView = textContainer.getChildAt(0);

        if (!(currentView instanceof EditText)) {
            Log.w("ReadingModeActivity", "Current view is not an EditText. Skipping save.");
            return;
        }

        EditText editText = (EditText) currentView;
        // An empty EditText still overwrites the file with zero bytes.
        String modifiedText = editText.getText() != null ? editText.getText().toString() : "";

        // Ensure the currentDocumentUri is valid
        if (currentDocumentUri == null) {
            Log.w("ReadingModeActivity", "Current document URI is null. Skipping save.");
            return;
        }

        // The URI path is used as a filesystem path, so the write only reaches a real file when
        // the path maps to one.
        String filePath = currentDocumentUri.getPath();
        if (filePath == null) {
            Log.w("ReadingModeActivity", "File path is null. Skipping save.");
            return;
        }

        Log.d("ReadingModeActivity", "Saving text to file: " + filePath);

        try {
            File file = new File(filePath);
            File parentDir = file.getParentFile();

            // Ensure the directory exists
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Log.e("ReadingModeActivity", "Failed to create parent directories for file: " + filePath);
                    return;
                }
            }

            // Save to the file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(modifiedText.getBytes(StandardCharsets.UTF_8));
            }

            Log.d("ReadingModeActivity", "Text saved to file successfully.");

            // Debug: Read back and log the content
            String savedContent = readTextFromFile(filePath);
            Log.d("ReadingModeActivity", "Saved file content: " + savedContent);

            // Try to detect MIME type after saving
            try (InputStream is = new FileInputStream(file)) {
                is.mark(1024);
                String mimeType = URLConnection.guessContentTypeFromStream(is);

                // When the stream gives no guess, the file extension is used instead. Plain text
                // often lands here. The result is only logged.
                if (mimeType == null) {
                    // Fall back to the file extension
                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    if (extension != null && !extension.isEmpty()) {
                        mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }

                Log.d("ReadingModeActivity", "Detected MIME type after saving: " + mimeType);
            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error detecting MIME type using built-in approach", e);
            }
        } catch (IOException e) {
            Log.e("ReadingModeActivity", "Error saving text to file", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("ReadingModeActivity", "Window focus changed: " + hasFocus);

        // If the window is regaining focus and we are in EditText mode, ensure the keyboard is shown
        if (hasFocus) {
            // Like the other editor helpers, this takes the EditText to be child 0 of
            // textContainer, and it needs textContainer set before the window first gains focus.
            View currentView = textContainer.getChildAt(0); // Check if EditText is present
            if (currentView instanceof EditText) {
                EditText editText = (EditText) currentView;
                editText.requestFocus(); // Ensure EditText is focused
                showKeyboard(editText); // Restore keyboard visibility
                Log.d("ReadingModeActivity", "Window gained focus. EditText requested focus and keyboard shown.");
            } else {
                Log.d("ReadingModeActivity", "Window gained focus, but current view is not an EditText.");
            }
        }
    }

    /**
     * Only '.' starts a new sentence, not '!' or '?'. Non-letters after a period keep the flag
     * set, so "hi. 3 apples" becomes "Hi. 3 Apples". Unlike capitalizeText, this does not trim.
     */
    private String capitalizeAfterPeriods(String text) {
        StringBuilder capitalized = new StringBuilder();
        boolean capitalizeNext = true; // Start with the first letter capitalized

        for (char ch : text.toCharArray()) {
            if (capitalizeNext && Character.isLetter(ch)) {
                capitalized.append(Character.toUpperCase(ch));
                capitalizeNext = false;
            } else {
                capitalized.append(ch);
            }
            // Capitalize the next letter if a period is encountered
            if (ch == '.') {
                capitalizeNext = true;
            }
        }
        return capitalized.toString();
    }

    private void showKeyboard(EditText editText) {
        // Posting delays the request until the view has been attached and focused, and an input
        // method request made earlier can be ignored.
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                Log.d("ReadingModeActivity", "Keyboard shown for EditText.");
            } else {
                Log.e("ReadingModeActivity", "InputMethodManager is null. Cannot show keyboard.");
            }
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            Log.e("ReadingModeActivity", "InputMethodManager is null. Cannot hide keyboard.");
        }
    }

    private CustomScrollView scrollView;

    private void adjustScrollOnCursor(EditText editText) {
        int cursorPosition = editText.getSelectionStart();
        // The layout is null before the first layout pass, and then no scroll happens.
        Layout layout = editText.getLayout(); // Get the layout of the EditText

        if (layout != null) {
            int line = layout.getLineForOffset(cursorPosition);
            // This offset is measured from the EditText's own top. It matches the scroll position
            // only while the EditText sits at the top of the scroll content.
            int baseline = layout.getLineTop(line);

            // Scroll to the top of the line holding the cursor
            scrollView.post(() -> scrollView.smoothScrollTo(0, baseline));
        }
    }

    private void setupEmptyEditText() {
        // Clearing first leaves the new EditText as child 0, which saving, extracting and focus
        // handling all read.
        textContainer.removeAllViews(); // Clear existing content

        EditText editText = new EditText(this);
        editText.setHint("Start typing...");
        editText.setSingleLine(false); // Allow multiline input
        editText.setLines(10); // Start with 10 visible lines
        editText.setGravity(Gravity.TOP | Gravity.START); // Text starts from the top-left
        editText.setTextIsSelectable(true); // Allow text selection
        editText.setFocusable(true); // Ensure EditText can receive focus
        editText.setFocusableInTouchMode(true); // Enable focus touch mode
        applyTextStyle(editText);

        textContainer.addView(editText);

        // Scroll to top
        scrollView.scrollTo(0, 0);
    }

    private void applyTextStyle(EditText editText) {
        // Apply saved text size
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizePreference());
        Typeface savedTypeface = getSavedTypeface();
        if (savedTypeface != null) {
            Log.d("ReadingModeActivity", "Applying selected font to the EditText.");
            editText.setTypeface(savedTypeface);
        } else {
            Log.w("ReadingModeActivity", "No font applied, using default font.");
        }

        // Apply theme
        if (isDarkMode) {
            editText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_dark_gray));
            editText.setTextColor(ContextCompat.getColor(this, R.color.text_dark_gray));
        } else {
            editText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_regular_gray));
            editText.setTextColor(ContextCompat.getColor(this, R.color.text_regular_gray));
        }
    }
    
    /**
     * Notes files stay whole as one trimmed page. Other text is cut into pages of about 2500
     * characters, and each cut is moved back to just after the last '.', '!' or '?'. Example: with
     * 6000 characters and the last '.' before index 2500 at index 2399, the first page is 0..2400
     * and the next one starts at 2400. Empty text gives an empty list, but a notes file gives one
     * empty page.
     */
    private List<String> splitTextIntoPages(String text, boolean isNotesFile) {
        List<String> pages = new ArrayList<>();

        // If it's a notes file, treat it as a single page
        if (isNotesFile) {
            pages.add(text.trim());
            Log.d("ReadingModeActivity", "Text treated as a single page for notes file.");
            return pages;
        }

        // Normal splitting logic for the original file
        int numberOfChars = 2500; // Approximation for splitting
        int startIndex = 0;

        while (startIndex < text.length()) {
            int endIndex = Math.min(startIndex + numberOfChars, text.length());

            // Ensure we split on sentence boundaries
            if (endIndex < text.length()) {
                // lastIndexOf searches backwards from endIndex, including that index itself. A
                // terminator sitting exactly at endIndex therefore makes a page one character
                // longer than 2500.
                int lastSentenceEnd = Math.max(
                        text.lastIndexOf('.', endIndex),
                        Math.max(text.lastIndexOf('!', endIndex), text.lastIndexOf('?', endIndex))
                );
                // The terminator has to lie inside the current page. A terminator from an earlier
                // page would give an endIndex at or before startIndex, and the loop would stop
                // advancing. When the window has no terminator, the page is cut hard at 2500
                // characters.
                if (lastSentenceEnd >= startIndex) {
                    endIndex = lastSentenceEnd + 1;
                } else {
                    endIndex = Math.min(startIndex + numberOfChars, text.length());
                }
            }

            // Trimming drops the whitespace between pages, so joining the pages does not reproduce
            // the source exactly.
            pages.add(text.substring(startIndex, endIndex).trim());
            startIndex = endIndex;
        }

        Log.d("ReadingModeActivity", "Text split into " + pages.size() + " pages.");
        return pages;
    }

    /**
     * The three patterns are checked in order, not by position. A ". " anywhere wins over a later
     * "! " or "? ". The result is the index just past the space, or 0 when none is found. Example:
     * "Hi. Bye" gives 2 + 2 = 4, the start of "Bye".
     */
    private int getLastSentenceEnd(String text) {
        int index = text.lastIndexOf(". ");
        if (index == -1) index = text.lastIndexOf("! ");
        if (index == -1) index = text.lastIndexOf("? ");
        return index == -1 ? 0 : index + 2;
    }

    private void sendNotesUpdateBroadcast() {
        Intent intent = new Intent("NOTES_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void recognizeSpeechAndSaveNote() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Speech output is paused while the microphone listens so the recognizer does not pick up
        // the reader's own voice.
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);

            Log.d("MainActivity", "Bluetooth headset detected. Routing audio to Bluetooth mic.");
            isRecognizingSpeech = true;
            pauseSpeaking();

            // Both callbacks clear isRecognizingSpeech, resume speaking and return audio to
            // Bluetooth SCO off and MODE_NORMAL. A new exit path must do the same, or the device
            // stays in communication mode.
            bluetoothSpeechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
                @Override
                public void onSpeechResults(String result) {
                    // The note is added before the flag is cleared and playback resumes, so
                    // playbackPage still names the page that was being read when the note was
                    // spoken.
                    addNoteToPlaybackPage(result);
                    saveNotesToFile();
                    addNotesToLibrary();
                    isRecognizingSpeech = false;
                    resumeSpeaking();

                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                @Override
                public void onSpeechError() {
                    Log.e("MainActivity", "Error recognizing speech for Bluetooth note.");
                    isRecognizingSpeech = false;
                    resumeSpeaking();

                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            });

            bluetoothSpeechToTextHelper.startListening();
        } else {
            Log.e("MainActivity", "Bluetooth headset not available or not connected.");
        }
    }


    private void updatePlaybackState(int state) {
        // The reported position comes from mediaPlayer, at normal speed 1.0. The advertised
        // actions decide which media buttons the session accepts.
        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE)
                .setState(state, mediaPlayer.getCurrentPosition(), 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Null or empty input is returned unchanged. The result is trimmed, and only '.' triggers the
     * next capital.
     */
    private String capitalizeText(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder capitalized = new StringBuilder();
        boolean isNewSentence = true; // Start with capitalizing the first word

        for (char c : input.toCharArray()) {
            if (isNewSentence && Character.isLetter(c)) {
                capitalized.append(Character.toUpperCase(c));
                isNewSentence = false;
            } else {
                capitalized.append(c);
            }

            // Check for sentence-ending punctuation and set the flag for the next capitalization
            if (c == '.') {
                isNewSentence = true;
            }
        }

        return capitalized.toString().trim();
    }
    
    private List<Note> notes = new ArrayList<>();



    /**
     * The list is cleared at once on the calling thread but filled later on a worker thread, so it
     * reads as empty until that thread finishes. Rows with the same document, page and text are
     * kept once, the first one read.
     */
    private void loadNotes() {
        notes.clear(); // Clear the in-memory list
        String documentName = getDocumentKey();

        new Thread(() -> {
            List<Note> loadedNotes = AppDatabase.getDatabase(this).noteDao().getNotesByDocument(documentName);
            Set<String> uniqueKeys = new HashSet<>();

            for (Note note : loadedNotes) {
                // The key joins document, page number and text with no separator.
                String key = note.getDocument() + note.getPageNumber() + note.getText();
                if (uniqueKeys.add(key)) { // Add only if unique
                    notes.add(note);
                }
            }

            runOnUiThread(() -> Log.d("LoadNotes", "Loaded " + notes.size() + " unique notes from the database."));
        }).start();
    }


    // Save all notes to the database
    private synchronized void saveNotes() {
        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(this);
            NoteDao noteDao = db.noteDao();

            for (Note note : notes) {
                noteDao.upsert(note);
                Log.d("SaveNotes", "Saved note: Page " + note.getPageNumber() + ", Text: " + note.getText() + ", Document: " + note.getDocument());
            }
            Log.d("SaveNotes", "Notes saved successfully.");
        }).start();
    }

    /**
     * Keeps the first note for each document, page and text combination in list order and removes
     * the rest in place.
     */
    private void deduplicateNotes() {
        Set<String> uniqueKeys = new HashSet<>();
        notes.removeIf(note -> {
            String key = note.getDocument() + note.getPageNumber() + note.getText();
            if (!uniqueKeys.add(key)) {
                return true; // Remove duplicate note
            }
            return false;
        });
    }

    // Method to add a note for the current playback page
    private void addNoteToPlaybackPage(String text) {
        // Stored page numbers are 1-based and playbackPage is 0-based, so page index 0 is saved as
        // page 1. The note goes to the page being read aloud, which can differ from the page on
        // screen.
        Note newNote = new Note();
        newNote.setText(text);
        newNote.setPageNumber(playbackPage + 1); // Save with the playback page being read
        newNote.setDocument(getDocumentKey());
        notes.add(newNote);
        saveNotes();
        saveNotesToFile();
    }

    // Method to add a note for the current UI page
    private void addNoteToCurrentPage(String text) {
        // Same 1-based rule as addNoteToPlaybackPage, but keyed to the page on screen.
        int pageNumber = currentPage + 1; // Add 1 if currentPage is zero-indexed
        Note newNote = new Note();
        newNote.setText(text);
        newNote.setPageNumber(pageNumber); // Save with the current page being viewed
        newNote.setDocument(getDocumentKey());
        notes.add(newNote);
        saveNotes();
        saveNotesToFile();
    }

    private void showNotesDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_notes);

        // Make the background of the dialog window transparent to let the rounded corners show
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set the width to full width and height to wrap content to allow expansion
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;  // Full width
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  // Wrap content height
        dialog.getWindow().setAttributes(layoutParams);

        // Find views by their IDs from the dialog layout
        input = dialog.findViewById(R.id.editTextNote);
        Button buttonSpeak = dialog.findViewById(R.id.buttonSpeak);
        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        checkboxAllNotes = dialog.findViewById(R.id.checkboxAllNotes);

        TextView notesTextView = dialog.findViewById(R.id.notesList); // Display saved notes for current page
        LinearLayout notesContainer = dialog.findViewById(R.id.notesContainer);  // Container to dynamically add CardViews
        ImageButton closeNotesButton = dialog.findViewById(R.id.closeNotes);

        // Initialize SpeechToTextHelper
        speechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
            @Override
            public void onSpeechResults(String results) {
                // Capitalize the speech-to-text result after each period
                String capitalizedResults = capitalizeText(results);
                input.setText(capitalizedResults); // Update the EditText with capitalized text
            }

            @Override
            public void onSpeechError() {
                Toast.makeText(ReadingModeActivity.this, "Error recognizing speech", Toast.LENGTH_SHORT).show();
            }
        });

        // Set button listeners
        buttonSpeak.setOnClickListener(v -> speechToTextHelper.startListening());

        buttonSave.setOnClickListener(v -> {
            addNoteToCurrentPage(input.getText().toString());
            input.setText(""); // Clear the input field after saving
            showNotesForCurrentPage(notesContainer);
        });

        buttonCancel.setOnClickListener(v -> input.setText(""));

        // Only checking opens the all-notes view. Unchecking does nothing.
        checkboxAllNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showAllNotesDialog();  // Show all notes
            }
        });


        closeNotesButton.setOnClickListener(v -> dialog.dismiss());

        // Display the notes for the current page when the dialog appears
        showNotesForCurrentPage(notesContainer);

        dialog.show();
    }

    private void showNotesDialog(String notesText) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_display_note);
        dialog.setTitle("Notes");

        TextView textViewNotes = dialog.findViewById(R.id.textViewNotes);
        ImageButton closeButton = dialog.findViewById(R.id.closeNotes);

        // Set the notes text or provide a placeholder message
        textViewNotes.setText(notesText.isEmpty() ? "No notes available" : notesText);

        // Close button listener
        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showEditNoteDialog(Note note, LinearLayout notesContainer) {
        // Only one edit dialog is tracked in the field, so an open one is closed before it is
        // replaced.
        if (editNoteDialog != null && editNoteDialog.isShowing()) {
            Log.d("EditNoteDialog", "Dialog is already open, dismissing existing one");
            editNoteDialog.dismiss();
        }

        // Create the new edit dialog
        editNoteDialog = new Dialog(this);
        editNoteDialog.setContentView(R.layout.dialog_edit_note);

        // Set the window background to transparent to let rounded corners show
        editNoteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set the width to full and height to wrap content
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(editNoteDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        editNoteDialog.getWindow().setAttributes(layoutParams);

        EditText editTextNote = editNoteDialog.findViewById(R.id.editTextNote);
        Button buttonSave = editNoteDialog.findViewById(R.id.buttonSave);
        Button buttonDelete = editNoteDialog.findViewById(R.id.buttonDelete);
        Button buttonCancel = editNoteDialog.findViewById(R.id.buttonCancel);

        // Initialize the EditText with the current text of the note
        editTextNote.setText(note.getText());
        Log.d("EditNoteDialog", "Note text set in EditText: " + note.getText());

        // Ensure that the EditText is focused when the dialog is shown
        editTextNote.requestFocus();

        // Get the database DAO instance directly within the dialog method
        NoteDao noteDao = AppDatabase.getDatabase(this).noteDao();

        // Save button listener
        buttonSave.setOnClickListener(v -> {
            String updatedText = editTextNote.getText().toString();
            Log.d("EditNoteDialog", "Updated text from EditText before saving: " + updatedText);
            note.setText(updatedText); // Ensure the note's text is updated in memory
            Log.d("EditNoteDialog", "Note object updated with new text: " + note.getText());

            // Update or add the note in the list
            boolean noteFound = false;
            for (int i = 0; i < notes.size(); i++) {
                // Notes are matched by id. When no match exists, the edited note is appended to
                // the list.
                if (notes.get(i).getId() == note.getId()) {
                    notes.set(i, note); // Update the existing note
                    noteFound = true;
                    break;
                }
            }
            if (!noteFound) {
                notes.add(note); // Add the new note
            }

            // Update the note in the database
            new Thread(() -> {
                noteDao.updateNote(note);
                Log.d("EditNoteDialog", "Note updated in database");

                // Notify other components of the notes update
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            // Refresh the notes dialog after editing
            showAllNotesDialog(); // Call to refresh notes in the dialog
            Log.d("EditNoteDialog", "Dialog refreshed after saving note");

            // The file is written from the in-memory list on the UI thread, so it can finish
            // before the database update does.
            saveNotesToFile(); // Save changes to the file
            editNoteDialog.dismiss(); // Close the dialog
            Log.d("EditNoteDialog", "Edit dialog dismissed after saving");
        });

        // Delete button listener
        buttonDelete.setOnClickListener(v -> {
            Log.d("EditNoteDialog", "Deleting note: " + note.getText());

            // Remove the note from the list
            notes.removeIf(n -> n.getId() == note.getId());

            // Delete the note from the database
            new Thread(() -> {
                noteDao.deleteNote(note);
                Log.d("EditNoteDialog", "Note deleted from database");

                // Notify other components of the notes update
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            // Refresh the notes dialog after deletion
            showAllNotesDialog(); // Call to refresh notes in the dialog
            Log.d("EditNoteDialog", "Note deleted and notes list refreshed");

            saveNotesToFile(); // Save changes to the file
            editNoteDialog.dismiss(); // Close the dialog
            Log.d("EditNoteDialog", "Edit dialog dismissed after deleting");
        });

        // Cancel button listener
        buttonCancel.setOnClickListener(v -> {
            editNoteDialog.dismiss(); // Close the dialog
            Log.d("EditNoteDialog", "Edit dialog dismissed without saving");
        });

        editNoteDialog.show(); // Show the dialog
        Log.d("EditNoteDialog", "Edit dialog shown");
    }

}
