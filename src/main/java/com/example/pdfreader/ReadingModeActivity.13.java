package com.example.pdfreader;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.k2fsa.sherpa.onnx.Main;
import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the reading view and its spoken playback, keeps notes per document and handles text
 * selection through CustomActionModeCallback.
 */
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    private Dialog allNotesDialog;
    private boolean isEditable;
    private List<Note> notes = new ArrayList<>();
    private DocumentDao documentDao;
    private String documentKey;
    private BroadcastReceiver notesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if ("NOTES_UPDATED".equals(intent.getAction())) {
                loadNotes();
            }
        }
    };



    private CheckBox checkboxAllNotes; // Tracks the "all notes" CheckBox state



    public enum Direction {
        LEFT, RIGHT, NONE
    }

    /**
     * Rebuilds the dialog from the database on every call, so it always reflects the latest saved
     * notes.
     */
    private void showAllNotesDialog() {
        // Dismissing the open dialog first keeps a refresh from stacking a second window on top of
        // it.
        if (allNotesDialog != null && allNotesDialog.isShowing()) {
            allNotesDialog.dismiss();
            allNotesDialog = null;
        }

        allNotesDialog = new Dialog(this);
        allNotesDialog.setContentView(R.layout.dialog_all_notes);


        // A transparent window background lets the layout's own background and shape show instead
        // of the default frame.
        allNotesDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set the dialog width to match the screen width
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes keeps every other window setting and changes only the
        // size.
        params.copyFrom(allNotesDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        allNotesDialog.getWindow().setAttributes(params);

        allNotesDialog.setTitle("All Notes");


        LinearLayout notesListLayout = allNotesDialog.findViewById(R.id.allNotesContainer);
        notesListLayout.removeAllViews();

        NoteDao noteDao = AppDatabase.getDatabase(ReadingModeActivity.this).noteDao();
        String documentKey = getDocumentKey();

        // Load the notes on a background thread, then build the list on the UI thread
        new Thread(() -> {
            // The database read stays off the main thread, and the views are built back on the UI
            // thread.
            List<Note> allNotes = noteDao.getNotesByDocument(documentKey);

            runOnUiThread(() -> {
                for (Note note : allNotes) {
                    // Notes with a null document, or any note when the key is null, are skipped,
                    // so a missing key shows an empty list.
                    if (note.getDocument() != null && documentKey != null && note.getDocument().equals(documentKey)) {
                        TextView noteTextView = new TextView(ReadingModeActivity.this);
                        noteTextView.setText("Page " + note.getPageNumber() + ": " +  note.getText());
                        noteTextView.setTextSize(22);
                        noteTextView.setTextColor(getResources().getColor(R.color.text_dark_gray));
                        Typeface typeface = ResourcesCompat.getFont(ReadingModeActivity.this, R.font.lato_regular);
                        noteTextView.setTypeface(typeface);
                        noteTextView.setPadding(8, 8, 8, 12);



                        noteTextView.setOnClickListener(v -> {
                            // Open the edit dialog for this note
                            showEditNoteDialog(note, notesListLayout);
                        });

                        notesListLayout.addView(noteTextView);
                    }
                }

                // Set up the close button click listener
                ImageButton closeButton = allNotesDialog.findViewById(R.id.closeAllNotes);
                closeButton.setOnClickListener(v -> {
                    // Unchecking the box keeps it in step with the dialog being closed.
                    checkboxAllNotes.setChecked(false);
                    allNotesDialog.dismiss();

                });

                // The dialog appears only after the notes have loaded, so it never shows half
                // filled.
                allNotesDialog.show();
            });
        }).start();
    }

    /**
     * Does nothing unless the dialog is currently visible, so a notes update never pops it open on
     * its own.
     */
    private void refreshAllNotesDialog() {
        if (allNotesDialog != null && allNotesDialog.isShowing()) {
            showAllNotesDialog();
        }
    }



    /**
     * Reads only the in-memory notes list, so it shows whatever loadNotes last stored there.
     */
    private void showNotesForCurrentPage(LinearLayout notesContainer) {
        // Clear the container at the start
        notesContainer.removeAllViews();

        // Get the current document key (path or URI)
        String currentDocKey = getDocumentKey();
        // Adjust the currentPage by adding 1 to match the stored pageNumber format
        int adjustedPage = currentPage + 1;

        // currentPage is zero-based while stored page numbers are one-based, so page index 0
        // matches notes saved as page 1.
        Log.d("NotesDialog", "Showing notes for adjusted page. Document Key: " + currentDocKey + ", Adjusted Page: " + adjustedPage);

        // Loop through the notes and add the ones that match the adjusted page number
        for (Note note : notes) {
            Log.d("NotesDialog", "Processing note: Document Key: " + note.getDocument() + ", Page Number: " + note.getPageNumber());

            // Match the current document key and adjusted page number
            if (note.getDocument() != null && currentDocKey != null && note.getDocument().equals(currentDocKey) &&
                    (note.getPageNumber() == adjustedPage)) {

                Log.d("NotesDialog", "Adding note to view for adjusted page: " + note.getText());

                TextView noteTextView = new TextView(ReadingModeActivity.this);
                noteTextView.setText(note.getText());
                noteTextView.setTextSize(19); // Font size
                noteTextView.setTextColor(getResources().getColor(R.color.text_dark_gray)); // Text color

                // Apply the font to the TextView
                Typeface typeface = ResourcesCompat.getFont(ReadingModeActivity.this, R.font.lato_regular);
                noteTextView.setTypeface(typeface); // Set the typeface

                // Set an OnClickListener for the note
                Log.d("NotesDialog", "Setting click listener to show all notes dialog.");
                noteTextView.setOnClickListener(v -> {
                    Log.d("NotesDialog", "Note clicked. Opening 'All Notes' dialog.");
                    // Call showAllNotesDialog when the note is clicked
                    showAllNotesDialog();
                });

                notesContainer.addView(noteTextView);
            }
        }
    }




    // Method to create a "Notes" folder
    private void createNotesFolder() {
        // Runs off the main thread because it reads and writes the database.
        new Thread(() -> {
            List<Document> allDocuments = documentDao.getAllDocuments();
            boolean folderExists = false;

            for (Document doc : allDocuments) {
                // A folder is matched by both the folder flag and the exact name "Notes", so a
                // plain document with that name does not count.
                if (doc.isFolder() && doc.getFileName().equals("Notes")) {
                    folderExists = true;
                    break;
                }
            }

            if (!folderExists) {
                Document notesFolder = new Document("Notes", "", "", "", true, "Notes", false);
                documentDao.insertDocument(notesFolder);
            }
        }).start();
    }



    // Method to save notes to the file system
    private void saveNotesToFile() {
        String docKey = getDocumentKey();

        NoteSaveUtil noteSaveUtil = new NoteSaveUtil(this, docKey, notes, isEditable, pdfTextList, pagesText);
        noteSaveUtil.saveNotesToFile(getDocumentKey(), true);
    }



    private void addNotesToLibrary() {
        String originalDocKey = getDocumentKey();

        NoteSaveUtil util = new NoteSaveUtil(this, originalDocKey, notes, isEditable, pdfTextList, pagesText);

        File notesFile = util.getNotesFile();

        String originalDocName = util.getOriginalDocumentName(originalDocKey);
        util.addNotesToLibrary(notesFile, originalDocName);
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume so a speaker choice changed elsewhere takes effect on return.
        sid = getSelectedSid();


        LocalBroadcastManager.getInstance(this).registerReceiver(notesUpdateReceiver,
                new IntentFilter("NOTES_UPDATED"));

        IntentFilter filter = new IntentFilter("com.example.UPDATE_TTS_VOICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsUpdateReceiver, filter);
        Log.d("ReadingModeActivity", "TTS LocalBroadcastReceiver registered");

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    private String getDocumentKey() {
        return documentKey;
    }

    private void saveReadingProgress() {
        if (currentDocumentUri != null) {
            // The key sent here is the URI string, not the documentKey field used for notes.
            String documentKey = currentDocumentUri.toString();
            Log.d("ReadingModeActivity", "Saving reading progress for documentKey: " + documentKey);

            // Progress is the page last played aloud, not the page on screen.
            int lastPlayedPage = playbackPage;
            int totalPages = pagesText.size();

            Log.d("ReadingModeActivity", "Playback page: " + lastPlayedPage + ", Total pages: " + totalPages);

            Intent intent = new Intent("UPDATE_READING_PROGRESS");
            intent.putExtra("lastPlayedPage", lastPlayedPage);
            intent.putExtra("totalPages", totalPages);
            intent.putExtra("documentKey", documentKey);

            Log.d("ReadingModeActivity", "Sending broadcast with intent: " + intent.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Without a URI no broadcast is sent, so the stored progress stays as it was.
            Log.e("ReadingModeActivity", "Current document URI is null. Cannot save reading progress.");
        }
    }



    private void resetAppState() {
        textQueue.clear();
        audioQueue.clear();
        playedAudioList.clear();
        isPaused = false;
        isTtsSynthesizing = false;

        // The player is reset only while it is playing or looping; in any other state it is left
        // alone.
        if (mediaPlayer != null && isMediaPlayerInValidState()) {
            mediaPlayer.reset();
        }

        Log.i("ReadingModeActivity", "App state has been reset.");
    }


    // A method to check if MediaPlayer is in a valid state
    private boolean isMediaPlayerInValidState() {
        // Querying a released or errored player throws IllegalStateException, which counts here as
        // not valid.
        try {
            return mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isLooping());
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void updateTTSVoice(Locale locale, String preferredVoiceName) {
        // Find and set the preferred voice
        Set<android.speech.tts.Voice> voices = ttsSpeak.getVoices();
        // Voices are matched by exact name; if none matches, both engines keep their current
        // voice.
        for (android.speech.tts.Voice voice : voices) {
            if (voice.getName().equals(preferredVoiceName)) {
                // Both engines get the same voice so speech played live and audio saved to file
                // sound alike.
                ttsSpeak.setVoice(voice);
                ttsSave.setVoice(voice);
                Log.i("ReadingModeActivity", "TTS voice updated to: " + voice.getName());
                break;
            }
        }

        // Set TTS speech rate
        if (ttsSpeak != null) {
            // The speech rate is applied even when no voice name matched.
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
    }




    private void clearCache() {
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            // Only top-level entries are deleted; a directory that is not empty fails to delete
            // and is logged.
            File[] files = cacheDir.listFiles();
            // listFiles returns null on an I/O error, in which case nothing is deleted.
            if (files != null) {
                for (File file : files) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        Log.d("ReadingModeActivity", "Deleted cache file: " + file.getAbsolutePath());
                    } else {
                        Log.e("ReadingModeActivity", "Failed to delete cache file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so background playback and synthesis tasks checking this volatile flag stop
        // before the engines are torn down.
        isStopping = true;

        saveSelectedLocale(currentLocale);
        saveAiVoiceFlag(isAIVoice, isKokoro);

        stopSpeaking();

        ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
        CountDownLatch latch = new CountDownLatch(1); // To wait for the cleanup task to complete

        // Saving runs while the TTS engines and player still exist, because they are released
        // below.
        cleanupExecutor.execute(() -> {
            try {
                if (isEditable) {
                    saveCurrentPageText();
                }
                saveReadingProgress();
                // The latch is only counted down on success, so a failed save makes the main
                // thread wait the full 2 seconds.
                latch.countDown(); // Signal the cleanup task is done
            } catch (Exception e) {
                Log.e("ReadingModeActivity", "Error during cleanup before onDestroy", e);
            }
        });

        try {
            // Wait for the cleanup to complete or timeout after 2 seconds
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // After a timeout or an interrupt the teardown goes on regardless of whether saving
            // finished.
            Thread.currentThread().interrupt(); // Preserve the interrupt status
        }

        cleanupExecutor.shutdown(); // Shutdown the cleanup executor properly

        // Clean up TTS engines after cleanup operations are complete
        if (ttsSpeak != null) {
            ttsSpeak.stop();
            ttsSpeak.shutdown();
            ttsSpeak = null;
        }

        if (ttsSave != null) {
            ttsSave.stop();
            ttsSave.shutdown();
            ttsSave = null;
        }

        // Release MediaPlayer resources
        if (mediaPlayer != null) {
            try {
                // stop throws in some player states; release is still called afterwards.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("ReadingModeActivity", "MediaPlayer in an invalid state during stop", e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Remove any pending delayed tasks
        if (handler != null && playNextChunkRunnable != null) {
            // Stops a queued next-chunk callback from running against the released player.
            handler.removeCallbacks(playNextChunkRunnable);
        }

        // Abandon audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(afChangeListener);
        } else {
            Log.w("ReadingModeActivity", "AudioManager is null, cannot abandon audio focus.");
        }

        // Unregister all broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notesUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aiVoiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageFlagReceiver);
        Log.d("ReadingModeActivity", "TTS LocalBroadcastReceiver unregistered");

        // Stop and release the main instance and TTS
        mainInstance.stopAndReleaseTts();

        // Clear the application cache directory to free storage
        clearCache();

        // Delay executor shutdowns
        handler.postDelayed(() -> {
            // Deferred by 300 ms so tasks already submitted can still run; shutdown refuses new
            // work but lets queued work finish.
            if (!generateAudioFileExecutor.isShutdown()) {
                generateAudioFileExecutor.shutdown();
            }
            if (!executorService.isShutdown()) {
                executorService.shutdown();
            }
        }, 300);

        super.onDestroy(); // Call the superclass method last
    }


    /**
     * Makes one sentence of the page text tappable to start speech from it.
     */
    class CustomClickableSpan extends ClickableSpan {
        private final int sentenceIndex;
        private final Context context;

        public CustomClickableSpan(int sentenceIndex, Context context) {
            this.sentenceIndex = sentenceIndex;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            // Request audio focus and start speaking when the span is clicked
            ReadingModeActivity activity = (ReadingModeActivity) context;
            activity.requestAudioFocusAndSpeak(() -> activity.initiateSpeechFromSentence(sentenceIndex));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Remove underline
            ds.setUnderlineText(false);

            // isDarkMode is read at each redraw, so the color follows the current theme of the
            // outer activity.
            if (isDarkMode) {
                ds.setColor(ContextCompat.getColor(context, R.color.text_dark_gray));
            } else {
                ds.setColor(ContextCompat.getColor(context, R.color.text_regular_gray));
            }
        }
    }


    /**
     * One search hit: the page it is on and which occurrence it is within that page.
     */
    private static class SearchResult {
        int pageIndex;
        int occurrenceIndex;

        SearchResult(int pageIndex, int occurrenceIndex) {
            this.pageIndex = pageIndex;
            this.occurrenceIndex = occurrenceIndex;
        }
    }



    public int sid = 0;
    private Runnable playNextChunkRunnable;
    /**
     * Static, so this list is shared by all instances and outlives a recreated activity.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Main mainInstance;

    private Uri currentDocumentUri;
    private boolean isDarkMode = false;
    private boolean isPaused = false;
    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    private int playbackPage;
    private Queue<String> textQueue = new LinkedList<>();
    private Deque<String> audioQueue = new LinkedList<>();
    private List<String> playedAudioList = new ArrayList<>();
    private TextToSpeech ttsSave;
    private TextToSpeech ttsSpeak;
    private volatile boolean isStopping = false;
    /**
     * Created during field initialization on the main thread, so posted callbacks run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * One thread per available processor for generating audio files.
     */
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    private Locale currentLocale = Locale.ENGLISH;

    private boolean isAIVoice = false;
    private boolean isKokoro = false;

    private boolean isTtsSynthesizing = false;

    /**
     * A sentence paired with its position, the same index CustomClickableSpan passes to
     * initiateSpeechFromSentence.
     */
    public class Sentence {
        private String text;
        private int index;

        public Sentence(String text, int index) {
            this.text = text;
            this.index = index;
        }

        public String getText() {
            return text;
        }

        public int getIndex() {
            return index;
        }
    }

}
