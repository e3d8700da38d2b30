package com.example.pdfreader;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.k2fsa.sherpa.onnx.Main;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads extracted PDF text aloud and keeps per-document notes. Playback goes through
 * ExoPlayerUtils and MediaPlayer, and notes are stored through Room DAOs and a note file.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {
    /**
     * This is static, so the extracted page text is shared by every instance of this activity and
     * survives recreation of the activity.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private List<String> pagesText;
    private String lastSpokenText = "";
    private int currentPage = 0;
    private int currentCharIndex = 0;
    private boolean isPaused = false;
    private EditText input;
    private CheckBox checkboxAllNotes;
    private DocumentDao documentDao;
    private ImageButton buttonSpeak;
    private boolean isEditable = false;
    /**
     * Chunk id to chunk text. Together with chunkIdToPageMap, this is the only page-to-text
     * mapping used when choosing where to start speaking.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();
    /**
     * Chunk id to page index. HashMap iteration order is unspecified, so loops over this map do
     * not visit chunks in id order.
     */
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>();
    private List<Note> notes = new ArrayList<>();
    private PDFView pdfView;
    private boolean isPlaying = false;
    private Main mainInstance;
    private ExoPlayerUtils exoPlayerUtils;
    private SpeechToTextHelper speechToTextHelper;
    private MediaPlayer mediaPlayer;
    private Uri currentDocumentUri;
    private Dialog editNoteDialog;
    private Dialog allNotesDialog;
    private boolean isRecognizingSpeech = false;
    private SpeechToTextHelper bluetoothSpeechToTextHelper;
    private AtomicBoolean isStopping;
    /**
     * Goes up by one on every call to speakFromCurrentPage.
     */
    private int currentSpeechSessionId; // Variable used to track the speech session

    // Method to stop MediaPlayer safely
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();  // Stop MediaPlayer if it's playing
                }
                mediaPlayer.reset();  // Reset MediaPlayer back to idle state
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Error stopping MediaPlayer: " + e.getMessage());
                handleMediaPlayerError();
            }
        }
    }

    /**
     * Speaks from the first page at or after currentPage - 2 that has any non-empty chunk text.
     * For example, with currentPage 5, pages 3, 4, 5 and so on are checked in turn. Nothing is
     * spoken if pdfTextList is empty or no later page has text.
     */
    private void speakFromCurrentPage() {
        Log.d("MainActivity", "speakFromCurrentPage() called");
        isStopping.set(true);

        // Increment the speech session ID
        currentSpeechSessionId++;
        Log.d("MainActivity", "Incrementing speech session id: " + currentSpeechSessionId);
        if (!pdfTextList.isEmpty()) {
            Log.d("MainActivity", "pdfTextList is not empty. Size: " + pdfTextList.size());
            // This offset is the reverse of the +2 that addNoteToPlaybackPage adds to the playback
            // page.
            int targetPage = currentPage - 2;  // Adjust page number based on current page logic
            Log.d("MainActivity", "Starting from target page: " + targetPage);

            String textToSpeak = "";
            boolean textFound = false;

            // Iterate through the pages, starting from targetPage
            for (int i = targetPage; i < pdfTextList.size(); i++) {
                Log.d("MainActivity", "Checking page: " + i);

                StringBuilder localTextToSpeak = new StringBuilder();
                // Chunks for page i are joined in map iteration order. The joined text is only
                // used for the emptiness test and for lastSpokenText; the actual start point comes
                // from calculateStartingChunkIdForPage.
                for (Map.Entry<Integer, Integer> entry : chunkIdToPageMap.entrySet()) {
                    if (entry.getValue() == i) {
                        String chunkText = chunkIdToTextMap.get(entry.getKey());
                        if (chunkText != null && !chunkText.isEmpty()) {
                            Log.d("MainActivity", "Found chunk text for chunk ID: " + entry.getKey() + ". Adding to page text.");
                            localTextToSpeak.append(chunkText).append(" ");
                        } else {
                            Log.e("MainActivity", "Chunk text for chunk ID " + entry.getKey() + " is null or empty");
                        }
                    }
                }

                // Clean up the text by removing extra spaces
                textToSpeak = localTextToSpeak.toString().trim();
                Log.d("MainActivity", "Text for current page: [" + textToSpeak + "]");

                // If non-empty text is found for the page, stop searching
                if (!textToSpeak.isEmpty()) {
                    Log.i("MainActivity", "Text found for page: " + i);
                    textFound = true;
                    // Moves the start to the page that actually has text, so the chunk lookup
                    // below begins there and not at the original target.
                    targetPage = i; // Set targetPage to the index where text is found
                    break;
                } else {
                    Log.e("MainActivity", "No text found for the current page: " + i);
                }
            }

            // If text is found, proceed with TTS
            if (textFound) {
                lastSpokenText = textToSpeak;
                isPaused = false;
                // A new session always starts at the beginning of the text, not paused.
                currentCharIndex = 0;

                Log.i("MainActivity", "Speaking text from page: " + targetPage);

                // Call speakText with the starting chunk ID
                int startingChunkId = calculateStartingChunkIdForPage(targetPage);
                Log.d("MainActivity", "Calculated starting chunk ID: " + startingChunkId);
                speakText(startingChunkId, targetPage);
            } else {
                // If no text is found in the remaining pages
                Log.e("MainActivity", "No text found in the remaining pages.");
            }
        } else {
            Log.e("MainActivity", "pdfTextList is empty");
        }
    }

    /**
     * Returns the id of a chunk on the lowest page that is >= page, or -1 if no chunk is on such a
     * page. For example, with {7→3, 2→5, 9→3} and page 4 the result is 2. With page 3 it is 7 or
     * 9: whichever is met first wins, because the comparison is strict.
     */
    private int calculateStartingChunkIdForPage(int page) {
        int startingChunkId = -1;  // Default to -1 if no chunk found

        // Find a chunk on the earliest page at or after the given page
        for (Map.Entry<Integer, Integer> entry : chunkIdToPageMap.entrySet()) {
            if (entry.getValue() >= page) {
                if (startingChunkId == -1 || entry.getValue() < chunkIdToPageMap.get(startingChunkId)) {
                    startingChunkId =entry.getKey();
                }
            }
        }

        return startingChunkId;
    }

    /**
     * The ExoPlayer helper toggles between pause and resume, so two calls return playback to its
     * earlier state. Progress is saved on every toggle.
     */
    private void pauseResumeSpeaking() {
        Log.d("MainActivity", "pauseResumeSpeaking was started");
        ImageButton buttonPauseResume = findViewById(R.id.buttonPause);

        // Call the utility to handle playback pause/resume logic
        exoPlayerUtils.pauseResumeSpeaking();

        saveLastPlayedChunk(getDocumentKey(), currentPage);
        saveReadingProgress();
    }

    public void setPlayDrawable() {
        ImageButton buttonPauseResume = (ImageButton) findViewById(R.id.buttonPause);
        buttonPauseResume.setImageResource(R.drawable.play_black);
    }

    public void setPauseDrawable() {
        ImageButton buttonPauseResume = (ImageButton) findViewById(R.id.buttonPause);
        buttonPauseResume.setImageResource(R.drawable.pause_black);
    }

    private void stopTTSOnnx() {
        // Stop playback
        mainInstance.stopAndCloseActivity();
        stopMediaPlayer();
    }

    /**
     * Only acts when a MediaPlayer exists and isPaused is set. Reading progress is saved in either
     * case.
     */
    private void resumeSpeaking() {
        ImageButton buttonPauseResume = findViewById(R.id.buttonPause);

        if (mediaPlayer != null && isPaused) {
            mediaPlayer.start();
            isPaused = false;
            isPlaying = true;
            buttonPauseResume.setImageResource(R.drawable.pause_black);
            Log.d("MainActivity", "Resumed playback");
        }
        saveReadingProgress();
    }

    /**
     * This is a local broadcast, so only receivers registered in this process get it.
     */
    private void sendNotesUpdateBroadcast() {
        Intent intent = new Intent("NOTES_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void refreshBookmarksList() {
        SharedPreferences sharedPreferences = getSharedPreferences("Bookmarks", MODE_PRIVATE);
        Set<String> bookmarksSet = sharedPreferences.getStringSet("bookmarks", new HashSet<>());
        List<String> bookmarksList = new ArrayList<>(bookmarksSet);
    }

    /**
     * Every note made without an open document shares the key "default".
     */
    private String getDocumentKey() {
        return (currentDocumentUri != null) ? currentDocumentUri.toString() : "default";
    }

    /**
     * Only runs when Bluetooth SCO is available off-call. The audio mode and routing set here are
     * restored in both listener callbacks.
     */
    private void recognizeSpeechAndSaveNote() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Check if a Bluetooth headset is connected and available
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            // Start Bluetooth SCO
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true); // Force routing to Bluetooth

            Log.d("MainActivity", "Bluetooth headset detected. Routing audio to Bluetooth mic.");

            // Mark speech recognition as in progress
            isRecognizingSpeech = true;

            // Pause playback
            pauseResumeSpeaking();

            getPlaybackPage();

            // Start Bluetooth Speech Recognition
            bluetoothSpeechToTextHelper = new SpeechToTextHelper(MainActivity.this, new SpeechToTextHelper.SpeechToTextListener() {
                @Override
                public void onSpeechResults(String recognizedText) {
                    // The note is added and queued for the database first, so the file and library
                    // updates below see it in the notes list.
                    addNoteToPlaybackPage(recognizedText);

                    saveNotesToFile();

                    addNotesToLibrary();
                    // Reset the flag and resume playback
                    isRecognizingSpeech = false;
                    pauseResumeSpeaking();

                    // Stop Bluetooth SCO and reset audio mode
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                @Override
                public void onSpeechError() {
                    Log.e("MainActivity", "Error recognizing speech for Bluetooth note.");

                    // Reset the flag and resume playback
                    isRecognizingSpeech = false;
                    resumeSpeaking();

                    // Stop Bluetooth SCO and reset audio mode
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            });

            // Start listening for speech
            bluetoothSpeechToTextHelper.startListening();
        } else {
            Log.e("MainActivity", "Bluetooth headset not available or not connected.");
        }
    }

    private int getPlaybackPage() {
        return exoPlayerUtils.getPlaybackPage(chunkIdToPageMap, getDocumentKey());  // Call the ExoPlayer utility method
    }

    /**
     * Upper-cases the first letter of the text and the first letter after each '.'. Non-letters in
     * between leave the flag set. For example, "hello. 2 world" becomes "Hello. 2 World". Null or
     * empty input is returned as is, and only the final result is trimmed.
     */
    private String capitalizeText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder capitalizedText = new StringBuilder();
        boolean capitalizeNext = true; // Start by capitalizing the first letter
        for (char c : text.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                capitalizedText.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                capitalizedText.append(c);
            }
            if (c == '.') {
                capitalizeNext = true; // Capitalize next letter after a '.'
            }
        }
        return capitalizedText.toString().trim();
    }

    /**
     * The list is cleared on the calling thread, while the query and addAll run on a background
     * thread. The document key is captured first, so the query uses the document that was open at
     * call time.
     */
    private void loadNotes() {
        notes.clear(); // Ensure no duplicates

        String documentKey = getDocumentKey();

        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(this);
            NoteDao noteDao = db.noteDao();

            // Fetch notes for the current document from the database
            List<Note> loadedNotes = noteDao.getNotesByDocument(documentKey);

            deduplicateNotes();

            // Add fetched notes to the local list
            notes.addAll(loadedNotes);

            // Log on the main thread
            runOnUiThread(() -> {
                Log.d("LoadNotes - MainActivity", "Loaded " + notes.size() + " notes from the database.");
            });
        }).start(); // Start the background thread
    }

    /**
     * The lock is held only while the thread is started, not during the database writes.
     */
    synchronized private void saveNotes() {
        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(this);
            NoteDao noteDao = db.noteDao();

            // Save or update notes in the database
            for (Note note : notes) {
                noteDao.upsert(note);  // Use upsert here to save or update
                Log.d("SaveNotes", "Saved note: Page " + note.getPageNumber() + ", Text: " + note.getText() + ", Document: " + note.getDocument());
            }
            // Sent after all writes, so receivers that reload see every note.
            sendNotesUpdateBroadcast();

            Log.d("SaveNotes", "Notes saved successfully.");
        }).start();
    }

    /**
     * Keeps the first note for each document, page and text combination and drops later ones.
     */
    private void deduplicateNotes() {
        Set<String> noteSet = new HashSet<>();
        notes.removeIf(note -> !noteSet.add(note.getDocument() + note.getPageNumber() + note.getText()));
    }

    private void addNoteToPlaybackPage(String recognizedText) {
        // Get the playback page from the playback progress
        int playbackPage = getPlaybackPage() + 2;  // Adjust page based on playback progress

        // Create a new Note object and save it to the correct page
        Note note = new Note();
        note.setText(recognizedText);
        note.setPageNumber(playbackPage);
        note.setDocument(getDocumentKey());

        // Add the note to the list and save it to the database
        notes.add(note);
        saveNotes();  // Save the note to the database
    }

    private void addNoteToCurrentPage(String text) {
        // Get the current page from the PDF View (adjusted to be 1-based)
        int adjustedPage = pdfView.getCurrentPage() + 1;  // Add 1 to match the note system's page numbering

        // Create a new Note object and save it to the correct page
        Note note = new Note();
        note.setText(text);
        note.setPageNumber(adjustedPage);
        note.setDocument(getDocumentKey());

        // Add the note to the list and save it to the database
        notes.add(note);
        saveNotes();  // Save the note to the database

        saveNotesToFile();
    }

    /**
     * Dialog for dictating or typing a note on the visible page and listing that page's notes. The
     * input field is stored in a member so the speech callback can fill it.
     */
    private void showNotesDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_notes);

        // A transparent background plus MATCH_PARENT width copied over the window's own attributes
        // lets the layout draw its full-width shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        input = dialog.findViewById(R.id.editTextNote);
        Button buttonSpeak = dialog.findViewById(R.id.buttonSpeak);
        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        checkboxAllNotes = dialog.findViewById(R.id.checkboxAllNotes);
        TextView notesList = dialog.findViewById(R.id.notesList);

        LinearLayout notesContainer = dialog.findViewById(R.id.notesContainer);
        ImageButton buttonCloseNotes = dialog.findViewById(R.id.closeNotes);

        speechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
            @Override
            public void onSpeechResults(String recognizedText) {
                String capitalizedText = capitalizeText(recognizedText);
                input.setText(capitalizedText);
            }

            @Override
            public void onSpeechError() {
                Toast.makeText(MainActivity.this, "Error recognizing speech", Toast.LENGTH_SHORT).show();
            }
        });

        buttonSpeak.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after "don't ask again". In those cases the settings dialog is shown instead of
                // the system prompt. The result for request code 100 is handled outside this
                // method.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                } else {
                    showSettingsDialog();
                }
            } else {
                speechToTextHelper.startListening();
            }
        });

        buttonSave.setOnClickListener(v -> {
            addNoteToCurrentPage(input.getText().toString());
            input.setText("");
            // Rebuilds the list from the in-memory notes so the new note shows at once.
            showNotesForCurrentPage(notesContainer);
        });

        buttonCancel.setOnClickListener(v -> input.setText(""));

        // Only checking opens the dialog. The close button in the all-notes dialog unchecks the
        // box again.
        checkboxAllNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showAllNotesDialog();
            }
        });

        buttonCloseNotes.setOnClickListener(v -> dialog.dismiss());

        showNotesForCurrentPage(notesContainer);
        dialog.show();
    }

    /**
     * The parameter hides the notes field. An empty string shows a placeholder instead of a blank
     * dialog.
     */
    private void showNotesDialog(String notes) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_display_note);
        dialog.setTitle("Notes");

        TextView textViewNotes = dialog.findViewById(R.id.textViewNotes);
        textViewNotes.setText(notes.isEmpty() ? "No notes available" : notes);
        ImageButton closeNotes = dialog.findViewById(R.id.closeNotes);
        closeNotes.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * At most one edit dialog is open at a time; any one already showing is dismissed first.
     */
    private void showEditNoteDialog(Note note, LinearLayout notesContainer) {
        if (editNoteDialog != null && editNoteDialog.isShowing()) {
            Log.d("EditNoteDialog", "Dialog is already open, dismissing existing one");
            editNoteDialog.dismiss();
        }

        editNoteDialog = new Dialog(this);
        editNoteDialog.setContentView(R.layout.dialog_edit_note);
        editNoteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(editNoteDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        editNoteDialog.getWindow().setAttributes(layoutParams);

        EditText input = editNoteDialog.findViewById(R.id.editTextNote);
        Button buttonSave = editNoteDialog.findViewById(R.id.buttonSave);
        Button buttonDelete = editNoteDialog.findViewById(R.id.buttonDelete);
        ImageButton buttonCancel = editNoteDialog.findViewById(R.id.buttonCancel);

        input.setText(note.getText());
        Log.d("EditNoteDialog", "Note text set in EditText: " + note.getText());

        input.requestFocus();

        NoteDao noteDao = AppDatabase.getDatabase(this).noteDao();

        buttonSave.setOnClickListener(v -> {
            String updatedText = input.getText().toString();
            Log.d("EditNoteDialog", "Updated text from EditText before saving: " + updatedText);
            note.setText(updatedText);
            Log.d("EditNoteDialog", "Note object updated with new text: " + note.getText());

            boolean updated = false;
            // Notes are matched by id. If none is found, the edited note is appended so the
            // in-memory list still holds it.
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getId() == note.getId()) {
                    notes.set(i, note);
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                notes.add(note);
            }

            // Room calls run off the main thread. The broadcast goes out after the update
            // completes.
            new Thread(() -> {
                noteDao.updateNote(note);
                Log.d("EditNoteDialog", "Note updated in database");
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            showAllNotesDialog();
            Log.d("EditNoteDialog", "Dialog refreshed after saving note");

            saveNotesToFile();

            editNoteDialog.dismiss();
            Log.d("EditNoteDialog", "Edit dialog dismissed after saving");
        });

        buttonDelete.setOnClickListener(v -> {
            Log.d("EditNoteDialog", "Deleting note: " + note.getText());
            // Removed from memory first, so saveNotesToFile below writes the list without this
            // note.
            notes.removeIf(n -> n.getId() == note.getId());

            new Thread(() -> {
                noteDao.deleteNote(note);
                Log.d("EditNoteDialog", "Note deleted from database");
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            showAllNotesDialog();
            Log.d("EditNoteDialog", "Note deleted and notes list refreshed");

            saveNotesToFile();

            editNoteDialog.dismiss();
            Log.d("EditNoteDialog", "Edit dialog dismissed after deleting");
        });

        buttonCancel.setOnClickListener(v -> {
            editNoteDialog.dismiss();
            Log.d("EditNoteDialog", "Edit dialog dismissed without saving");
        });

        editNoteDialog.show();
        Log.d("EditNoteDialog", "Edit dialog shown");
    }

    /**
     * Rebuilds the all-notes dialog from the database. Any open copy is dismissed first so only
     * one is showing.
     */
    private void showAllNotesDialog() {
        if (allNotesDialog != null && allNotesDialog.isShowing()) {
            allNotesDialog.dismiss();
            allNotesDialog = null;
        }

        allNotesDialog = new Dialog(this);
        allNotesDialog.setContentView(R.layout.dialog_all_notes);
        allNotesDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(allNotesDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        allNotesDialog.getWindow().setAttributes(layoutParams);

        allNotesDialog.setTitle("All Notes");
        LinearLayout allNotesContainer = allNotesDialog.findViewById(R.id.allNotesContainer);

        allNotesContainer.removeAllViews();

        NoteDao noteDao = AppDatabase.getDatabase(this).noteDao();
        String currentDocumentKey = getDocumentKey();

        // The query runs in the background. Views are built and the dialog shown on the UI thread
        // only once the rows arrive, so the dialog never appears half-filled.
        new Thread(() -> {
            List<Note> storedNotes = noteDao.getNotesByDocument(currentDocumentKey);

            runOnUiThread(() -> {
                for (Note note : storedNotes) {
                    // Rows for other documents or with a null document are skipped, even though
                    // the query is already by document.
                    if (note.getDocument() != null && currentDocumentKey != null &&
                            note.getDocument().equals(currentDocumentKey)) {
                        TextView noteView = new TextView(this);
                        noteView.setText("Page " + note.getPageNumber() + ": " + note.getText());
                        noteView.setTextSize(22);
                        noteView.setTextColor(getResources().getColor(R.color.text_dark_gray));
                        Typeface lato = ResourcesCompat.getFont(this, R.font.lato_regular);
                        noteView.setTypeface(lato);

                        noteView.setPadding(8, 8, 8, 12);

                        noteView.setOnClickListener(v -> {
                            showEditNoteDialog(note, allNotesContainer);
                        });

                        allNotesContainer.addView(noteView);
                    }
                }

                ImageButton closeAllNotes = allNotesDialog.findViewById(R.id.closeAllNotes);
                closeAllNotes.setOnClickListener(v -> {
                    checkboxAllNotes.setChecked(false);
                    allNotesDialog.dismiss();
                });

                allNotesDialog.show();
            });
        }).start();
    }

    /**
     * Rebuilds only if the dialog is visible, so a closed dialog is not reopened.
     */
    private void refreshAllNotesDialog() {
        if (allNotesDialog != null && allNotesDialog.isShowing()) {
            showAllNotesDialog();
        }
    }

    /**
     * Reads the in-memory notes list, not the database, so notes loadNotes has not yet added do
     * not appear.
     */
    private void showNotesForCurrentPage(LinearLayout notesContainer) {
        notesContainer.removeAllViews();

        String currentDocumentKey = getDocumentKey();
        int adjustedPage = pdfView.getCurrentPage() + 1;  // Adjust page to match note's page number system

        Log.d("NotesDialog", "Showing notes for adjusted page. Document Key: " + currentDocumentKey + ", Adjusted Page: " + adjustedPage);

        // A note is shown only if its document matches the open one and its one-based page equals
        // the view page + 1.
        for (Note note : notes) {
            Log.d("NotesDialog", "Processing note: Document Key: " + note.getDocument() + ", Page Number: " + note.getPageNumber());

            if (note.getDocument() != null && currentDocumentKey != null &&
                    note.getDocument().equals(currentDocumentKey)) {
                if (note.getPageNumber() == adjustedPage) {  // Compare with adjusted page number
                    Log.d("NotesDialog", "Adding note to view for adjusted page: " + note.getText());

                    TextView noteView = new TextView(this);
                    noteView.setText(note.getText());
                    noteView.setTextSize(19);
                    noteView.setTextColor(getResources().getColor(R.color.text_dark_gray));
                    Typeface lato = ResourcesCompat.getFont(this, R.font.lato_regular);
                    noteView.setTypeface(lato);

                    Log.d("NotesDialog", "Setting click listener to show all notes dialog.");
                    noteView.setOnClickListener(v -> {
                        Log.d("NotesDialog", "Note clicked. Opening 'All Notes' dialog.");
                        showAllNotesDialog();
                    });

                    notesContainer.addView(noteView);
                }
            }
        }
    }

    /**
     * Runs the DAO calls off the main thread and inserts a "Notes" folder only if no folder with
     * that name exists.
     */
    private void createNotesFolder() {
        new Thread(() -> {
            boolean notesFolderExists = false;
            List<Document> allItems = documentDao.getAllDocuments();
            for (Document item : allItems) {
                if (item.isFolder() && item.getFileName().equals("Notes")) {
                    notesFolderExists = true;
                    break;
                }
            }

            if (!notesFolderExists) {
                Document notesFolder = new Document("Notes", "", "", "", true, "Notes", false);
                documentDao.insertDocument(notesFolder);
            }
        }).start();
    }

    private void saveNotesToFile() {
        String documentKey = getDocumentKey();

        // The note file is built from the live notes list and both page-text lists as they are at
        // this call.
        NoteSaveUtil noteSaveUtil = new NoteSaveUtil(this, documentKey, notes, isEditable, pdfTextList, pagesText);

        noteSaveUtil.saveNotesToFile(getDocumentKey(), false);
    }

}
