package com.example.pdfreader;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener{
    private int sid;
    private Dialog customProgressDialog;
    private Dialog customProgressDialogMini;
    private SplitInstallManager splitInstallManager;

    private RelativeLayout buttonLayout;
    private String currentlyPlayingChunkPath;
    private ExoPlayerUtils exoPlayerUtils;
    private boolean isEditable;
    private List<String> pagesText;
    private TextToSpeech ttsSave;
    private TextToSpeech ttsSpeak;
    private Queue<String> textQueue = new LinkedList<>();
    private Queue<String> audioQueue = new LinkedList<>();
    private List<String> playedAudioList = new ArrayList<>();
    private int currentPage = 0;
    private boolean isPaused = false;
    private boolean isAIVoice = false;
    private boolean isKokoro = false;
    private boolean isMediaPlayerPrepared = false;
    private boolean isTtsSynthesizing = false;
    private Locale currentLocale = Locale.ENGLISH;
    private List<Note> notes = new ArrayList<>();

    /**
     * Four worker threads are shared by general background tasks.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4); // Adjust the thread count as needed
    /**
     * The pool uses one thread fewer than the core count, but never fewer than one. For example, 8
     * cores give 7 threads and 1 core gives 1.
     */
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    /**
     * Being static, this list is shared by all instances and outlives a recreated activity.
     */
    private static List<String> pdfTextList = new ArrayList<>();

    private boolean doubleBackToExitPressedOnce = false;

    private AtomicBoolean isStopping;
    private MediaPlayer mediaPlayer;
    private String lastPlayedAudioFilePath;

    private MediaSessionCompat mediaSession;

    private int totalChunks;
    private Uri currentDocumentUri;

    private boolean wasAudioPlayed;

    private final SplitInstallStateUpdatedListener stateListener;

    private BroadcastReceiver notesUpdateReceiver;
    private BroadcastReceiver bookmarkReceiver;
    private final BroadcastReceiver ttsUpdateReceiver;
    private BroadcastReceiver stopMediaReceiver;
    private final BroadcastReceiver aiVoiceReceiver;
    private BroadcastReceiver languageFlagReceiver;

    private void addNotesToLibrary() {
        String documentKey = getDocumentKey();
        NoteSaveUtil noteSaveUtil = new NoteSaveUtil(this, documentKey, notes, isEditable, pdfTextList, pagesText);
        File notesFile = noteSaveUtil.getNotesFile();
        String originalDocumentName = noteSaveUtil.getOriginalDocumentName(documentKey);
        noteSaveUtil.addNotesToLibrary(notesFile, originalDocumentName);
    }

    public boolean checkIfNotesFile(Uri uri) {
        String uriPath = uri.getPath();
        // This is a substring match on the path. A URI without a path counts as not a notes file.
        return uriPath != null && uriPath.contains("/notes/");
    }


    public void showLoadingDialog() {
        // This can be called from any thread, because the dialog is built on the UI thread.
        runOnUiThread(() -> {
            customProgressDialog = new Dialog(this);
            customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be cancelled by the user, so it stays until hideLoadingDialog is
            // called.
            customProgressDialog.setCancelable(false);
            customProgressDialog.setContentView(R.layout.custom_loading_dialog);

            // Set the background to transparent
            if (customProgressDialog.getWindow() != null) {
                customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            customProgressDialog.show();
        });
    }

    public void hideLoadingDialog() {
        runOnUiThread(() -> {
            // This does nothing when no dialog exists or it is already dismissed.
            if (customProgressDialog != null && customProgressDialog.isShowing()) {
                customProgressDialog.dismiss();
            }
        });
    }

    public void showLoadingDialogMini() {
        runOnUiThread(() -> {
            // Each call builds a new dialog and overwrites the field, so hideLoadingDialogMini
            // reaches only the dialog from the latest call.
            customProgressDialogMini = new Dialog(this);
            customProgressDialogMini.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customProgressDialogMini.setCancelable(false);
            customProgressDialogMini.setContentView(R.layout.custom_loading_dialog_mini);

            if (customProgressDialogMini.getWindow() != null) {
                Window window = customProgressDialogMini.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // A dim of 0.2 keeps the content behind the mini dialog mostly visible.
                layoutParams.dimAmount = 0.2f;
                window.setAttributes(layoutParams);
            }

            customProgressDialogMini.show();

            // Auto-dismiss after timeout
            Handler handler = new Handler(Looper.getMainLooper());
            // The Kokoro engine gets a 16 second limit. Every other voice falls to the 5 second
            // timer below.
            if (isKokoro && isLoadingDialogMiniVisible()) {
                handler.postDelayed(() -> {
                    if (isLoadingDialogMiniVisible()) {
                        hideLoadingDialogMini(); // Dismiss the dialog
                        Log.w("MainActivity", "Loading dialog dismissed after timeout.");
                    }
                }, 16000); // Wait for 16 seconds
            }
            handler.postDelayed(() -> {
                // isKokoro is read again when the timer fires, so switching to Kokoro within those
                // 5 seconds keeps the dialog open.
                if (isLoadingDialogMiniVisible() && !isKokoro) {
                    hideLoadingDialogMini(); // Dismiss the dialog
                    Log.w("MainActivity", "Loading dialog dismissed after timeout.");
                }
            }, 5000); // Wait for 5 seconds
        });
    }


    public void hideLoadingDialogMini() {
        runOnUiThread(() -> {
            if (customProgressDialogMini != null && customProgressDialogMini.isShowing()) {
                customProgressDialogMini.dismiss();
            }
        });
    }
     private void saveReadingProgress() {
         if (currentDocumentUri != null) {
             String documentKey = currentDocumentUri.toString(); // Use the unique key for the document

             Log.d("MainActivity", "Saving reading progress for documentKey: " + documentKey);

             SharedPreferences sharedPreferences = getSharedPreferences("LastPlayedChunk", MODE_PRIVATE);
             // The value is -1 when no chunk has been saved for this document. The key is the
             // document URI string plus "_chunkId".
             int lastPlayedChunkId = sharedPreferences.getInt(documentKey + "_chunkId", -1);

             Log.d("MainActivity", "Last played chunk ID: " + lastPlayedChunkId + ", Total chunks: " + totalChunks);

             Intent intent = new Intent("UPDATE_READING_PROGRESS");
             intent.putExtra("lastPlayedChunkId", lastPlayedChunkId);
             intent.putExtra("totalChunks", totalChunks); // Pass total chunks to calculate reading progress
             intent.putExtra("documentKey", documentKey);

             Log.d("MainActivity", "Sending broadcast with intent: " + intent.toString()); // Log the intent being sent
             // Only receivers registered with LocalBroadcastManager in this process get this
             // update.
             LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
         } else {
             Log.e("MainActivity", "Current document URI is null. Cannot save reading progress.");
         }
     }


    private void checkAndRequestPermissions() {
        // Permissions needed for this feature
        List<String> permissionsToRequest = new ArrayList<>();

        // Check existing permissions
        int readPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int recordPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO);

        // Add permissions to the request list if not already granted
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // Request permissions if there are any not granted
        if (!permissionsToRequest.isEmpty()) {
            // Only permissions that are not yet granted are requested, under request code 100.
            // Nothing is shown when all of them are granted.
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    100
            );
        }
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Permission Required")
                .setMessage("This feature requires audio recording permission. Please enable it in app settings.")
                .setPositiveButton("Go to Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }


    public float getSavedPlaybackSpeed() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        // The speed is a multiplier, and 1.0 means normal speed.
        return prefs.getFloat("playback_speed", 1.0f); // Default is 1.0x if not found
    }



    @Override
    protected void onResume() {
        super.onResume();
        initializeMediaPlayer();
        isAIVoice = getAiVoiceFlag();
        sid = getSelectedSid(); // Ensure sid is loaded

        if (isAIVoice) {
            // AI voices restore the saved country flag, while system TTS shows no country.
            updateLanguageFlag(getSavedCountryCode()); // Restore saved country for AI voices
        } else {
            // Locale and voice are applied only once both engines exist. Otherwise only the flag
            // is cleared.
            if (ttsSpeak != null && ttsSave != null) {
                checkAndApplyLocaleWhenReady();
                currentLocale = getSavedLocale();
                checkAndApplyVoiceWhenReady(currentLocale);
            }
            updateLanguageFlag(null); // No country for normal TTS
        }

        // Register the TTS voice update receiver
        IntentFilter ttsFilter = new IntentFilter("com.example.UPDATE_TTS_VOICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsUpdateReceiver, ttsFilter);
        Log.d("MainActivity", "TTS LocalBroadcastReceiver registered");
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveAiVoiceFlag(isAIVoice, isKokoro);
        // Ensure playback state and chunk information are saved
        if (lastPlayedAudioFilePath != null) {
            extractChunkIdFromPath(lastPlayedAudioFilePath);
            saveLastPlayedChunk(getDocumentKey(), currentPage);
        }
    }
    @Override
    protected void onStop() {
        // Saving also happens here, so the chunk is recorded in both onPause and onStop.
        super.onStop();
        saveAiVoiceFlag(isAIVoice, isKokoro);
        // Additional save in case onPause wasn't called
        if (lastPlayedAudioFilePath != null) {
            extractChunkIdFromPath(lastPlayedAudioFilePath);
            saveLastPlayedChunk(getDocumentKey(), currentPage);
        }
    }

    private void saveCurrentState() {
        // Save the current page of the last played audio
        if (lastPlayedAudioFilePath != null) {
            extractChunkIdFromPath(lastPlayedAudioFilePath);
            saveLastPlayedChunk(getDocumentKey(), currentPage);
        }
    }

    private void clearCache(){
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only top-level entries are deleted. File.delete fails on a non-empty
                    // directory, and that failure is logged.
                    if (file.delete()) {
                        Log.d("MainActivity", "Deleted cache file: " + file.getAbsolutePath());
                    } else {
                        Log.e("MainActivity", "Failed to delete cache file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Clear the textQueue and stop speaking
        isStopping.set(true);
        textQueue.clear();
        exoPlayerUtils.stopSpeakingImmediately();
        saveSelectedLocale(currentLocale);
        clearCache();

        saveLastPlayedChunk(getDocumentKey(), currentPage);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Use a CountDownLatch to wait for background tasks to finish, if needed
        CountDownLatch latch = new CountDownLatch(1);

        // Saving progress, the voice flag and stopping the ONNX engine run off the main thread. If
        // any step throws, countDown is skipped and the wait below runs the full two seconds.
        executor.execute(() -> {
            try {
                // Save reading progress and other important data in the background
                if (wasAudioPlayed) {
                    saveReadingProgress();
                }

                saveAiVoiceFlag(isAIVoice, isKokoro);

                // Stop and release resources
                stopTTSOnnx();

                latch.countDown(); // Signal that background tasks are complete
            } catch (Exception e) {
                Log.e("MainActivity", "Error in background tasks before onDestroy", e);
            }
        });

        // Wait up to 2 seconds for background tasks to finish before proceeding to the super call
        try {
            // The wait is capped at two seconds. After that, teardown continues even if the
            // background save has not finished, and the return value is ignored.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        executor.shutdown();

        // Cleanup for Text-to-Speech engines and executor services
        if (ttsSpeak != null) {
            ttsSpeak.stop(); // Stops any ongoing speech
            ttsSpeak.shutdown(); // Releases resources
        }
        if (ttsSave != null) {
            ttsSave.stop();
            ttsSave.shutdown();
        }

        if (executorService != null) {
            executorService.shutdown();
        }
        // Shutdown executor for audio file generation
        generateAudioFileExecutor.shutdown();


        // Unregister the BroadcastReceivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notesUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookmarkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopMediaReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aiVoiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageFlagReceiver);
        Log.d("MainActivity", "TTS LocalBroadcastReceiver unregistered");

        mediaSession.release(); // Release MediaSession when the activity is finished
        splitInstallManager.unregisterListener(stateListener);

        // The superclass call comes last, so every engine, executor, receiver and the media
        // session is released while the activity is still intact.
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Check the currently displayed fragment
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Check if the current fragment is WebBrowserFragment and can go back
        if (currentFragment instanceof WebBrowserFragment) {
            WebBrowserFragment webFragment = (WebBrowserFragment) currentFragment;
            // WebView history is walked first. Only when it is empty does back leave the browser
            // fragment.
            if (webFragment.canGoBack()) { // Check if WebView can go back
                webFragment.goBack(); // Navigate back in WebView history
            } else {
                buttonLayout.setVisibility(View.GONE); // Hide button layout
                super.onBackPressed(); // Allow normal back navigation
            }
        }

        // Check if the current fragment is HomeFragment and is visible
        else if (currentFragment instanceof HomeFragment && currentFragment.isVisible()) {
            // Handle double back press for HomeFragment
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed(); // Exit the app
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                // A second back press within 2000 ms exits. This handler posts to the main looper
                // because onBackPressed runs on the UI thread.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        }

        // Handle default cases for other fragments or scenarios
        else {
            // Back presses in other fragments only hide the buttons and never navigate.
            buttonLayout.setVisibility(View.GONE); // Hide button layout
        }
    }


    public void stopAndResetPlayback() {
        isStopping.set(true);
        // Stop ExoPlayer playback
        exoPlayerUtils.stopSpeaking();

        // Stop TTS
        if (ttsSpeak != null) {
            ttsSpeak.stop(); // Stops TTS if it's used for playback
        }

        // Clear the text and audio queues
        textQueue.clear(); // Clears the text queue to prevent further streaming

       // The audio queue is locked here, unlike the text queue, so clearing it does not interleave
       // with code holding the same lock.
       synchronized (audioQueue) {
           audioQueue.clear();
       }

        // Clear any remaining playback data
        playedAudioList.clear(); // Reset the list of played audio files

        // Reset paused and synthesizing state
        isPaused = false;
        isTtsSynthesizing = false; // Stop synthesizing
        extractChunkIdFromPath(lastPlayedAudioFilePath);
        saveLastPlayedChunk(getDocumentKey(), currentPage);
        exoPlayerUtils.clearAudioQueue();
    }



    /**
     * Unlike stopAndResetPlayback, this leaves the TTS engines and ExoPlayer untouched and resets
     * only the MediaPlayer.
     */
    public void resetAppState() {
        // Clear the text and audio queues
        textQueue.clear();
        audioQueue.clear();

        // Clear the list of played audio files
        playedAudioList.clear();

        // Reset any booleans or flags related to playback state
        isPaused = false; // Playback is no longer paused
        isTtsSynthesizing = false; // TTS synthesis is not in progress

        // Stop and reset MediaPlayer if it is in use
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop(); // Stop any playing audio
                }
                mediaPlayer.reset(); // Reset the MediaPlayer state
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Error resetting MediaPlayer: " + e.getMessage());
                handleMediaPlayerError();
            }
        }


        // Log for debugging
        Log.i("MainActivity", "App state has been reset.");
    }
    private void handleIOException(IOException e) {
        Log.e("MainActivity", "IOException occurred: " + e.getMessage(), e);
        handleMediaPlayerError();
    }
    private void handleMediaPlayerError() {
        if (mediaPlayer != null) {
            // A reset failure means the player is unusable, so it is released and set to null.
            // Later code must handle a null mediaPlayer.
            try {
                mediaPlayer.reset();
                isMediaPlayerPrepared = false;
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Failed to reset MediaPlayer", e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        Log.e("MainActivity", "MediaPlayer encountered a fatal error. Stopping playback.");
        // Retry the chunk that was playing when the error occurred
        int failedChunkId = extractChunkIdFromPath(currentlyPlayingChunkPath);
        if (failedChunkId != -1) {
            Log.d("MainActivity", "Attempting to retry playback for failed chunk ID: " + failedChunkId);
            speakText(failedChunkId, currentPage);
        } else {
            Log.e("MainActivity", "Failed to retrieve chunk ID for the current playback.");
        }
    }
    public interface DocumentExtractionCallback {
        void onExtractionComplete(String extractedText);
    }
}
