package com.example.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExoPlayerUtils {
    private boolean isAIVoice;
    private static final String TAG = "ExoPlayerUtils";
    private boolean isPlayerInitiationBlocked = false;
    private ExoPlayer exoPlayer;
    private final ConcatenatingMediaSource concatenatingMediaSource;
    private final Context context;
    private boolean isMediaPlayerPrepared = false;
    private int audioQueueSize = 0;
    private boolean isPaused = false;
    private Map<Integer, Integer> chunkIdToPageMap;
    private int playbackPage = 0;
    private final List<String> playedAudioList = new ArrayList<>();
    private static final int ROLLING_WINDOW_SIZE = 40;
    private String lastPlayedChunkPath;
    private String currentlyPlayingChunkPath;
    private MainActivity mainActivity;
    private boolean isWebBrowser;

   private MediaSessionCompat mediaSession;

   // Reference to the MediaSession

    public interface PlaybackStateListener {
        void onPlaybackReady();
        void onPlaybackEnded();
        void onPlaybackError(Exception e);
    }
    private final PlaybackStateListener playbackStateListener;
    private PlaybackStateChangeListener playbackStateChangeListener;
    private final Handler playbackHandler = new Handler(Looper.getMainLooper());
    private final long PLAYBACK_MONITOR_INTERVAL_MS = 700; // Check every 700 ms
    private String lastReplayedChunkPath = null;
    private boolean isPlaybackMonitorRunning = false;

    public interface PlaybackStateChangeListener {
        void onPlaybackStateChanged(int state);
    }

    /**
     * Only MainActivity or ReadingModeActivity is accepted. The player and preferences use the
     * application context. With ReadingModeActivity the mainActivity field is null, so
     * page-progress and skip-browser checks are skipped and isAIVoice stays false.
     */
    public ExoPlayerUtils(Activity activity, PlaybackStateListener playbackStateListener) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity reference cannot be null.");
        }

        if (!(activity instanceof MainActivity || activity instanceof ReadingModeActivity)) {
            throw new IllegalArgumentException("Activity must be an instance of MainActivity or ReadingModeActivity.");
        }

        this.context = activity.getApplicationContext();
        this.playbackStateListener = playbackStateListener;

        // Explicit null assignment for ReadingModeActivity
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity; // Cast when applicable
        } else {
            this.mainActivity = null; // Explicitly set to null
        }

        // Initialize the media source
        this.concatenatingMediaSource = new ConcatenatingMediaSource();

        // Initialize the player
        initializePlayer();

        // Initialize isAIVoice from MainActivity
        if (mainActivity != null) {
            // This is read once. Later toggles do not change which delay stopSpeaking() uses.
            isAIVoice = mainActivity.isAIVoiceOn(); // Read directly from MainActivity's toggle button
        }
        Log.d(TAG, "ExoPlayerUtils initialized for activity: " + activity.getClass().getSimpleName());
    }


    /**
     * Polls every PLAYBACK_MONITOR_INTERVAL_MS. If playback reached ENDED while not paused and the
     * queue is not empty, it restarts the current item from position 0. It re-posts itself only
     * while isPlaybackMonitorRunning is true.
     */
    private final Runnable playbackMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPaused && concatenatingMediaSource.getSize() > 0) {
                if (currentlyPlayingChunkPath != null && exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                    Log.d(TAG, "PlaybackMonitor: Replaying current chunk: " + currentlyPlayingChunkPath);
                    replayCurrentItem();
                }
            }

            if (isPlaybackMonitorRunning) {
                playbackHandler.postDelayed(this, PLAYBACK_MONITOR_INTERVAL_MS);
            }
        }
    };

    /**
     * The flag prevents a second post, which would make two copies of the monitor poll at twice
     * the rate.
     */
    private void ensurePlaybackMonitorRunning() {
        if (!isPlaybackMonitorRunning) {
            Log.d(TAG, "PlaybackMonitor was not running. Restarting...");
            isPlaybackMonitorRunning = true;
            playbackHandler.post(playbackMonitorRunnable);
        } else {
            Log.d(TAG, "PlaybackMonitor is already running.");
        }
    }


    private void stopPlaybackMonitor() {
        // Clearing the flag stops a run already in progress from re-posting itself.
        // removeCallbacks drops the one that is pending.
        isPlaybackMonitorRunning = false; // Stop checking condition
        playbackHandler.removeCallbacks(playbackMonitorRunnable); // Prevent delayed execution
        Log.d(TAG, "PlaybackMonitor stopped.");
    }


    public void setPlaybackStateChangeListener(PlaybackStateChangeListener listener) {
        playbackStateChangeListener = listener;
    }


    public void setMediaSession(MediaSessionCompat session) {
        this.mediaSession = session;
    }

    /**
     * On the main thread the fragment state is read at once. From another thread the read is
     * posted to the main thread, and the value returned is the flag stored before this call.
     */
    private boolean isWebBrowserFragmentActive() {
        if (mainActivity == null) {
            Log.e(TAG, "MainActivity reference is null");
            return false;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            isWebBrowser = mainActivity.isWebBrowserFragmentVisible();
            return isWebBrowser;
        }
        // Ensure this runs on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            isWebBrowser = mainActivity.isWebBrowserFragmentVisible(); // Update the flag
            Log.d(TAG, "isWebBrowserFragmentActive: " + isWebBrowser);
        });

        return isWebBrowser;
    }

    /**
     * Does nothing while initiation is blocked. Otherwise it releases the old player and empties
     * the shared source. isMediaPlayerPrepared stays false until the new player reports READY.
     */
    void initializePlayer() {
        if (isPlayerInitiationBlocked) {
            Log.d(TAG, "ExoPlayer initialization is blocked. Skipping initialization.");
            return; // Skip initialization if blocked
        }

        // Stop and release any existing ExoPlayer instance to start fresh
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            Log.d(TAG, "Stopped and released existing ExoPlayer instance.");
        }


        // Create a new ExoPlayer instance
        exoPlayer = new ExoPlayer.Builder(context).build();

        // Clear the previous concatenating media source to start fresh
        concatenatingMediaSource.clear();

        // Assign the ConcatenatingMediaSource to the player
        exoPlayer.setMediaSource(concatenatingMediaSource);

        // Configure audio attributes
        configureAudioAttributes();

        exoPlayer.prepare();
        // Attach necessary listeners to handle playback events
        setListeners();
        isMediaPlayerPrepared = false;
        Log.d(TAG, "Initialized a fresh ExoPlayer instance.");
        // This post does not set isPlaybackMonitorRunning, so it performs one check and does not
        // reschedule unless the monitor was already marked running.
        playbackHandler.post(playbackMonitorRunnable);
    }

    public void blockPlayerInitiation() {
        isPlayerInitiationBlocked = true;
        Log.d(TAG, "ExoPlayer initiation has been blocked.");
    }

    public void unblockPlayerInitiation() {
        isPlayerInitiationBlocked = false;
        Log.d(TAG, "ExoPlayer initiation has been unblocked.");
    }

    private void configureAudioAttributes() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // Passing true lets the player manage audio focus itself, pausing or ducking when another
        // app takes focus.
        exoPlayer.setAudioAttributes(audioAttributes, true);
    }

    private void setListeners() {
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                int mediaSessionState = PlaybackStateCompat.STATE_NONE;

                switch (state) {
                    case Player.STATE_READY:
                        Log.d(TAG, "Playback state: READY");
                        // READY alone does not mean audio is running, so the session state follows
                        // isPlaying().
                        mediaSessionState = exoPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                        isMediaPlayerPrepared = true;
                        if (playbackStateListener != null) playbackStateListener.onPlaybackReady();
                        break;

                    case Player.STATE_ENDED:
                        Log.d(TAG, "Playback state: ENDED");
                        mediaSessionState = PlaybackStateCompat.STATE_STOPPED;
                        isMediaPlayerPrepared = false;
                        if (playbackStateListener != null) playbackStateListener.onPlaybackEnded();
                        break;

                    case Player.STATE_BUFFERING:
                        Log.d(TAG, "Playback state: BUFFERING");
                        mediaSessionState = PlaybackStateCompat.STATE_BUFFERING;
                        break;

                    default:
                        Log.d(TAG, "Playback state changed: " + state);
                        break;
                }
                if (mediaSession != null) {
                    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_STOP) // Declare initial actions
                            .setState(mediaSessionState, exoPlayer.getCurrentPosition(), 1.0f)
                            .build();

                    mediaSession.setPlaybackState(playbackState);
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Ensure mediaItem is not null and properly initialized
                if (mediaItem == null || mediaItem.localConfiguration == null || mediaItem.localConfiguration.uri == null) {
                    return; // Exit if mediaItem or its URI is null
                }

                // Extract path and update the playback tracker
                setCurrentlyPlayingChunkPath(mediaItem.localConfiguration.uri.getPath());
                int currentChunkId = extractChunkIdFromPath(currentlyPlayingChunkPath);

                if (mainActivity != null) {
                    mainActivity.updatePageProgress();
                }
                Log.d(TAG, "Media item transitioned. Currently playing: " + currentChunkId);

                int currentMediaIndex = exoPlayer.getCurrentMediaItemIndex();

                // Remove outdated MediaSource if it exceeds the rolling window
                if (currentMediaIndex > ROLLING_WINDOW_SIZE) {
                    for (int i = 0; i < currentMediaIndex - ROLLING_WINDOW_SIZE; i++) {
                        // Guards removeMediaSource(0) against an index error if the source was
                        // cleared meanwhile.
                        if (concatenatingMediaSource.getSize() > 0) {
                            Log.d(TAG, "Removing oldest media source to maintain " + ROLLING_WINDOW_SIZE + " chunks.");
                            concatenatingMediaSource.removeMediaSource(0);
                        }
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Playback error: " + error.getMessage(), error);
                int errorState = PlaybackStateCompat.STATE_ERROR;
                isMediaPlayerPrepared = false;

                if (mediaSession != null) {
                    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_STOP) // Declare initial actions
                            .setState(errorState, exoPlayer.getCurrentPosition(), 1.0f)
                            .build();

                    mediaSession.setPlaybackState(playbackState);
                }

                if (playbackStateListener != null) playbackStateListener.onPlaybackError(error);
            }
        });
    }

    public interface ChunkPathChangeListener {
        void onChunkPathChanged(String newChunkPath);
    }

    private ChunkPathChangeListener chunkPathChangeListener;

    public void setChunkPathChangeListener(ChunkPathChangeListener listener) {
        Log.d(TAG, "Setting ChunkPathChangeListener.");
        this.chunkPathChangeListener = listener;
    }

    private void notifyChunkPathChanged() {
        Log.d(TAG, "Notifying ChunkPathChangeListener. Current path: " + currentlyPlayingChunkPath);
        if (chunkPathChangeListener != null) {
            chunkPathChangeListener.onChunkPathChanged(currentlyPlayingChunkPath);
        } else {
            Log.w(TAG, "ChunkPathChangeListener is null. Listener not notified.");
        }
    }

    public synchronized String getCurrentlyPlayingChunkPath() {
        Log.d(TAG, "Returning currentlyPlayingChunkPath: " + currentlyPlayingChunkPath);
        return currentlyPlayingChunkPath;
    }

    /**
     * Null or empty paths are ignored, and no listener is notified for them.
     */
    private synchronized void setCurrentlyPlayingChunkPath(String path) {
        if (path != null && !path.isEmpty()) {
            currentlyPlayingChunkPath = path;
            notifyChunkPathChanged();
            Log.d(TAG, "Updated currentlyPlayingChunkPath: " + path);
        } else {
            Log.w(TAG, "Attempted to set null or empty currentlyPlayingChunkPath.");
        }
    }

    /**
     * Returns -1 both when no chunk is playing and when the file name cannot be parsed.
     */
    public int getCurrentChunkId() {
        if (currentlyPlayingChunkPath == null) {
            Log.e(TAG, "currentlyPlayingChunkPath is null. Cannot extract chunk ID.");
            return -1; // Return invalid chunk ID
        }
        int chunkId =  extractChunkIdFromPath(currentlyPlayingChunkPath);
        Log.d(TAG, "Extracted chunk ID from currentlyPlayingChunkPath: " + chunkId);
        return chunkId;
    }

    public int getMediaSourceSize() {
        return concatenatingMediaSource.getSize();
    }

    /**
     * Does nothing while initiation is blocked or after releasePlayer(). An empty queue starts
     * playback at once; otherwise the file is appended to the end. onFileInvalid may be null and
     * runs only for a missing file. Other failures go to onPlaybackError instead of being thrown.
     */
    public void addChunkToQueue(String filePath, Runnable onFileInvalid) {
        if (isPlayerInitiationBlocked) {
            Log.d(TAG, "ExoPlayer is blocked. Cannot add chunk to queue.");
            return;
        }
        // Check if the ExoPlayer instance is available
        if (exoPlayer != null) {
            ensurePlaybackMonitorRunning();
            try {
                File file = new File(filePath);

                if (file.exists()) {
                    // Create the MediaItem from the file Uri
                    MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));

                    // Create a ProgressiveMediaSource
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context))
                            .createMediaSource(mediaItem);

                    // Check if the queue is empty
                    if (concatenatingMediaSource.getSize() == 0) {
                        // If empty, directly start playing audio
                        Log.d(TAG, "Queue is empty, playing audio directly.");
                        // playAudioFromPath sets and announces the path itself. The assignment
                        // below repeats it without a second notification.
                        playAudioFromPath(filePath);
                        currentlyPlayingChunkPath = filePath;
                        isPaused = false;
                    } else {
                        // Add the media source to the player's existing concatenatingMediaSource
                        concatenatingMediaSource.addMediaSource(mediaSource);
                    }
                    Log.d(TAG, "Current queue size: " + concatenatingMediaSource.getSize());

                } else {
                    // Log and call the callback if the file doesn't exist
                    Log.e(TAG, "File does not exist: " + filePath);
                    if (onFileInvalid != null) {
                        onFileInvalid.run();  // Execute callback if the file doesn't exist
                    }
                }
            } catch (Exception e) {
                // Handle exceptions by logging the error and triggering a playback error callback
                Log.e(TAG, "Error adding file to queue: " + e.getMessage(), e);
                if (playbackStateListener != null) {
                    playbackStateListener.onPlaybackError(e); // Notify the listener of an error
                }
            }
        } else {
            // Log error if the ExoPlayer instance is null
            Log.e(TAG, "ExoPlayer is null, cannot add file to queue.");
        }
    }

    // Handle playback from the stored path
    public void playAudioFromPath(String filePath) {

        try {
            File audioFile = new File(filePath);
            if (audioFile.exists()) {
                Log.d(TAG, "Playing audio from path: " + filePath);

                MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(audioFile));
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context))
                        .createMediaSource(mediaItem);
                concatenatingMediaSource.clear();
                // Clear the previous concatenatingMediaSource and add the new one
                concatenatingMediaSource.addMediaSource(mediaSource);
                exoPlayer.setMediaSource(concatenatingMediaSource);
                exoPlayer.prepare();

                // This listener calls play() the first time the player reaches READY unless the user
                // paused, then removes itself, so listeners do not pile up on the player.
                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        if (playbackState == Player.STATE_READY && !isPaused) {
                            Log.d(TAG, "ExoPlayer is ready. Starting playback.");
                            exoPlayer.play();
                            isPaused=false;
                            exoPlayer.removeListener(this);
                        }
                    }
                });


                // This is set before the player reports READY. The READY branch in setListeners
                // sets it again once loading finishes.
                isMediaPlayerPrepared = true;
                // Set the new chunk path
                setCurrentlyPlayingChunkPath(filePath);

            } else {
                Log.e(TAG, "File does not exist at path: " + filePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing audio from path: " + e.getMessage(), e);
            if (playbackStateListener != null) {
                playbackStateListener.onPlaybackError(e);
            }
        }
    }


    /**
     * Requires a live player, because exoPlayer is not null-checked here. It restarts the current
     * item from position 0 rather than resuming.
     */
    public void replayCurrentItem() {
        if (exoPlayer.getCurrentMediaItem() != null) {
            int currentIndex = exoPlayer.getCurrentMediaItemIndex();
            exoPlayer.seekTo(currentIndex, 0); // Seek to the start of the current media item
            exoPlayer.play();
            isPaused = false;
        } else {
            Log.e(TAG, "No current media item to replay.");
        }
    }

    /**
     * Acts only while playing or explicitly paused. At the last item it only logs.
     */
    public void skipForward() {
        if (exoPlayer != null && (exoPlayer.isPlaying() || isPaused)) {
            int nextIndex = exoPlayer.getCurrentWindowIndex() + 1;
            if (nextIndex < exoPlayer.getMediaItemCount()) {
                exoPlayer.seekTo(nextIndex, 0); // Skip to the next media item
                Log.d(TAG, "Skipped forward to media item at index: " + nextIndex);
            } else {
                Log.w(TAG, "No more media items to skip forward to.");
            }
        } else {
            Log.w(TAG, "ExoPlayer is null or not in a state to skip forward.");
        }
    }

    /**
     * With no previous item this falls back to re-synthesis from the chunk before the current one.
     * For example, a current path whose chunk ID is 7 calls speakText(6, currentPage). IDs of 0 or
     * -1 only log. The mainActivity parameter shadows the field, so this works even when the field
     * is null.
     */
    public void skipBackward(MainActivity mainActivity, int currentPage) {
        if (mainActivity == null) {
            Log.w(TAG, "MainActivity is null, cannot perform skip backward.");
            return;
        }

        // Update isWebBrowser by querying MainActivity's fragment state
        isWebBrowser = isWebBrowserFragmentActive();

        if (exoPlayer != null) {
            Log.d(TAG, "isWebBrowser: " + isWebBrowser);

            try {
                if (exoPlayer.hasPreviousMediaItem()) {
                    exoPlayer.seekToPreviousMediaItem();
                    Log.d(TAG, "Skipped to previous track.");
                } else {
                    Log.d(TAG, "Falling back to reinitializing TTS.");

                    if (currentlyPlayingChunkPath != null && !isWebBrowser) {
                        // Blocking has to come before stopSpeaking(). It makes the
                        // initializePlayer() call inside stopSpeaking() return early, so the same
                        // player instance is kept and reused. It also makes addChunkToQueue() a
                        // no-op until unblockPlayerInitiation() is called.
                        int currentChunkId = extractChunkIdFromPath(currentlyPlayingChunkPath);
                        if (currentChunkId > 0) {
                            isPlayerInitiationBlocked = true;
                            Log.d(TAG, "Reinitializing TTS from chunk ID: " + currentChunkId);
                            stopSpeaking();
                            mainActivity.incrementCurrentSpeechSessionId();
                            mainActivity.speakText(currentChunkId - 1, currentPage);
                        } else {
                            Log.w(TAG, "Extracted chunk ID is invalid: " + currentChunkId);
                        }
                    } else {
                        Log.w(TAG, "Cannot extract valid chunk ID for TTS fallback or web browser is active.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error during skipBackward: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "ExoPlayer is null, cannot skip backward.");
        }
    }

    /**
     * Setting isPaused first keeps the playback monitor from replaying while the queue is torn
     * down.
     */
    void stopSpeaking() {
        isPaused=true;

        if (exoPlayer != null) {

        // Stop the current playback
           exoPlayer.stop();
            if (isAIVoice) {
                // new Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one. The lambda reads the exoPlayer field when it fires, so it
                // acts on whatever instance exists 300 ms (AI voice) or 150 ms later.
                new Handler().postDelayed(() -> {
                    if (exoPlayer == null) {
                        return; // Released meanwhile
                    }
                    concatenatingMediaSource.clear();
                    exoPlayer.setMediaSource(concatenatingMediaSource);
                    exoPlayer.prepare();
                }, 300);
            }else {
                new Handler().postDelayed(() -> {
                    if (exoPlayer == null) {
                        return; // Released meanwhile
                    }
                    concatenatingMediaSource.clear();
                    exoPlayer.setMediaSource(concatenatingMediaSource);
                    exoPlayer.prepare();

                }, 150);
            }

            // This runs before either delayed clear fires. Unless initiation is blocked, the
            // delayed lambdas act on this new instance.
            initializePlayer();
            // Log the action for debugging purposes
            Log.d(TAG, "Stopped and released existing ExoPlayer instance.");
        }
    }

    /**
     * Leaves the player instance alive but empty and blocks further initialisation and queueing
     * until unblockPlayerInitiation(). With an empty queue the monitor has nothing to replay.
     */
    void stopSpeakingImmediately() {
        if (exoPlayer != null) {
            // Stop the current playback
            isPlayerInitiationBlocked = true;
            exoPlayer.stop();
            concatenatingMediaSource.clear();
        }
        // Log the action for debugging purposes
        Log.d(TAG, "Stopped and released existing ExoPlayer instance.");
    }


    public void pauseSpeaking() {
        // Pause the ExoPlayer instance if it's available
        if (exoPlayer != null) {
            exoPlayer.pause();
            isPaused=true;
        }
    }


    public void clearAudioQueue() {
        // Clear the queued media sources if the player exists
        if (exoPlayer != null) {
            concatenatingMediaSource.clear();
        }

    }


    /**
     * This dereferences mainActivity, so it is only usable on an instance built from MainActivity.
     * When the player is neither playing nor marked paused, for example while buffering, nothing
     * happens.
     */
    public void pauseResumeSpeaking() {
        if (exoPlayer != null) {
            if (exoPlayer.isPlaying()) {
                // Pause playback if currently playing
                exoPlayer.pause();
                isPaused = true;
                mainActivity.setPlayDrawable();

                // Update MediaSession state to paused
                if (mediaSession != null) {
                    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY)
                            .setState(PlaybackStateCompat.STATE_PAUSED, exoPlayer.getCurrentPosition(), 1.0f)
                            .build();
                    mediaSession.setPlaybackState(playbackState);
                }
                Log.d(TAG, "Paused playback");

            } else if (isPaused) {
                // Resume playback if paused
                exoPlayer.play();
                isPaused = false;

                mainActivity.setPauseDrawable();

                // Update MediaSession state to playing
                if (mediaSession != null) {
                    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY)
                            .setState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.getCurrentPosition(), 1.0f)
                            .build();
                    mediaSession.setPlaybackState(playbackState);
                }
                Log.d(TAG, "Resumed playback");
            }
        } else {
            Log.w(TAG, "ExoPlayer is null, cannot pause or resume.");
        }
    }



    public int getPlaybackPage(Map<Integer, Integer> chunkIdToPageMap, String documentKey) {
        this.chunkIdToPageMap = chunkIdToPageMap;
        Log.d(TAG, "getPlaybackPage() called");

        Integer chunkId = null; // Initialize chunkId as null

        // Check if there is a currently playing chunk
        if (currentlyPlayingChunkPath != null) {
            Log.d(TAG, "Currently playing chunk path: " + currentlyPlayingChunkPath);

            // Extract chunk ID from the currently playing chunk path
            chunkId = extractChunkIdFromPath(currentlyPlayingChunkPath);
            if (chunkId == null) {
                Log.e(TAG, "Could not extract chunk ID from the path: " + currentlyPlayingChunkPath);
            }
        }

        // If no chunk is currently playing, fall back to the last played chunk
        if (chunkId == null) {
            Log.d(TAG, "No currently playing chunk, using last played chunk.");
            Pair<Integer, Integer> lastPlayed = getLastPlayedChunk(documentKey);
            if (lastPlayed != null) {
                // Only the stored chunk ID is used. The stored page is ignored and is looked up
                // again through the map.
                chunkId = lastPlayed.first;
            }

            // If the last played chunk is also null, return 0 (default page)
            if (chunkId == null) {
                Log.e(TAG, "No last played chunk ID found.");
                playbackPage = 0;
                return playbackPage; // Default to page 0
            }
        }

        // Log the chunk ID being used
        Log.d(TAG, "Using chunk ID: " + chunkId);

        // Retrieve the corresponding page number from the map
        Integer page = chunkIdToPageMap.get(chunkId);
        if (page != null) {
            Log.i(TAG, "Playback is currently on page: " + page);
            playbackPage = page;
            return playbackPage;
        } else {
            // Log an error if no page is found for the chunk ID
            Log.e(TAG, "No page found for chunk ID: " + chunkId);
            playbackPage = 0;
            return playbackPage; // Default to page 0
        }
    }

    /**
     * Takes the digits of the third underscore-separated part of the file name. For example,
     * "final_speech_12.wav" splits into [final, speech, 12.wav], which gives 12. Later parts are
     * ignored, so "a_b_3_x.wav" gives 3. Fewer than three parts, no digits, or a digit run beyond
     * int range all return -1.
     */
    public int extractChunkIdFromPath(String filePath) {
        // Initialize chunkId as -1 (invalid)
        int chunkId = -1;

        // Check if the file path is null
        if (filePath == null) {
            Log.e(TAG, "filePath is null, cannot extract chunk ID.");
            return chunkId;
        }

        // Log the start of the extraction process
        Log.d(TAG, "Extracting chunk ID from file path: " + filePath);

        // Extract the file name from the path
        String fileName = new File(filePath).getName();
        Log.d(TAG, "Extracted file name: " + fileName);

        // Split the file name by underscores to get the chunk ID
        String[] parts = fileName.split("_");
        Log.d(TAG, "File name parts after split: " + Arrays.toString(parts));

        // Check if the file name is in the expected format and contains the chunk ID
        if (parts.length > 2) {
            // Try to parse the chunk ID from the third part of the file name
            String chunkIdStr = parts[2].replaceAll("[^\\d]", ""); // Remove non-digit characters
            Log.d(TAG, "Chunk ID string after removing non-digits: " + chunkIdStr);

            try {
                // Convert the chunk ID string to an integer
                chunkId = Integer.parseInt(chunkIdStr);
                Log.d(TAG, "Successfully extracted chunk ID: " + chunkId);
            } catch (NumberFormatException e) {
                // Log an error if the chunk ID string can't be converted to an integer
                Log.e(TAG, "Failed to parse chunk ID from string: " + chunkIdStr + " in path: " + filePath, e);
            }
        } else {
            // Log a warning if the file name is not in the expected format
            Log.w(TAG, "Unexpected file name format, unable to extract chunk ID: " + fileName);
        }

        // Return the chunk ID or -1 if it couldn't be extracted
        return chunkId;
    }


    /**
     * With no current path, -1 is stored, and getLastPlayedChunk treats -1 as "nothing saved" for
     * this document.
     */
    public void saveLastPlayedChunk(String documentKey, int currentPage) {
        // Extract the chunk ID from the currently playing chunk path
        int chunkId;
        if (currentlyPlayingChunkPath != null) {
            chunkId = extractChunkIdFromPath(currentlyPlayingChunkPath);
        } else {
            Log.w(TAG, "currentlyPlayingChunkPath is null, skipping saveLastPlayedChunk.");
            chunkId = -1;
        }

        // Log the action of saving the last played chunk and page
        Log.d(TAG, "Saving last played chunk ID: " + chunkId + " for document: " + documentKey + " on page: " + currentPage);

        // Get the SharedPreferences instance
        SharedPreferences prefs = context.getSharedPreferences("LastPlayedChunk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Save the chunk ID and page ID
        editor.putInt(documentKey + "_chunkId", chunkId);
        editor.putInt(documentKey + "_pageId", currentPage);

        // Apply changes asynchronously
        editor.apply();

        // Verify saved values
        int savedChunkId = prefs.getInt(documentKey + "_chunkId", -1);
        int savedPageId = prefs.getInt(documentKey + "_pageId", -1);

        // Log the saved chunk ID and page ID
        Log.d(TAG, "Confirmed saved chunk ID: " + savedChunkId + ", saved page ID: " + savedPageId);
        Log.d(TAG, "Last played chunk ID and page ID saved successfully.");
    }


    public Pair<Integer, Integer> getLastPlayedChunk(String documentKey) {
        // Retrieve shared preferences
        SharedPreferences prefs = context.getSharedPreferences("LastPlayedChunk", Context.MODE_PRIVATE);

        // Retrieve the saved chunk ID and page ID
        int chunkId = prefs.getInt(documentKey + "_chunkId", -1);
        int lastPlayedPage = prefs.getInt(documentKey + "_pageId", -1);

        // Log the retrieval of the last played chunk and page
        Log.d(TAG, "Retrieved last played chunk ID: " + chunkId + " and page ID: " + lastPlayedPage + " for document: " + documentKey);

        // Return the pair of chunk ID and page ID if both are valid
        return (chunkId != -1 && lastPlayedPage != -1)
                ? new Pair<>(chunkId, lastPlayedPage)
                : null;
    }


    /**
     * Accepts only names of the exact form final_speech_N.wav. For example, final_speech_5.wav
     * with skipCount -2 gives final_speech_3.wav, and with -6 gives null. Leading zeros are
     * dropped, so final_speech_05.wav with +1 gives final_speech_6.wav. Whether the resulting file
     * exists is not checked.
     */
    public String getChunkPathWithModifiedIndex(String currentPath, int skipCount) {
        if (currentPath == null) {
            Log.e(TAG, "Invalid input: currentlyPlayingChunkPath is null.");
            return null;
        }

        File currentFile = new File(currentPath);
        String parentDir = currentFile.getParent(); // Get the directory path
        String fileNameWithExt = currentFile.getName(); // Get the file name

        // Regex to match the file name pattern (final_speech_X.wav)
        Pattern pattern = Pattern.compile("(final_speech_)(\\d+)(\\.wav)");
        Matcher matcher = pattern.matcher(fileNameWithExt);

        if (matcher.matches()) {
            // Extract prefix, number, and suffix
            String prefix = matcher.group(1);    // "final_speech_"
            // A digit run beyond int range throws NumberFormatException out of this method,
            // because it is not caught here.
            int currentIndex = Integer.parseInt(matcher.group(2)); // Current index (extracted number)
            String suffix = matcher.group(3);    // ".wav"

            // Calculate new index
            int newIndex = currentIndex + skipCount;

            // Check if newIndex is valid (no negative indices)
            if (newIndex < 0) {
                Log.e(TAG, "Invalid index: resulting index is negative.");
                return null;
            }

            // Construct the new file name
            String newFileName = String.format("%s%d%s", prefix, newIndex, suffix);

            // Construct the new file path using the saved parent directory
            if (parentDir != null) {
                File newFile = new File(parentDir, newFileName);
                return newFile.getPath(); // Return the updated full file path
            } else {
                Log.e(TAG, "Parent directory is null for path: " + currentPath);
                return null;
            }
        } else {
            Log.e(TAG, "Filename does not match the expected pattern: " + fileNameWithExt);
            return null;
        }
    }




    private void updateQueueSize() {
        if (exoPlayer==null) {
            audioQueueSize = concatenatingMediaSource.getSize(); // Direct size if no current index
        } else {
            int currentIndex = exoPlayer.getCurrentMediaItemIndex();
            // Counts only the items after the current one. For example, a size of 5 at index 1
            // gives 3.
            audioQueueSize = concatenatingMediaSource.getSize() - currentIndex - 1; // Size after current index
        }
    }

    /**
     * Player state is read on the main looper. A caller on another thread blocks until the posted
     * update runs, so it must not be a thread the main thread is waiting on. If interrupted, the
     * previous audioQueueSize is returned.
     */
    public int getQueueSize() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                updateQueueSize();
                latch.countDown();
            });
            try {
                latch.await(); // Wait for the UI thread to complete the update
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for UI thread update", e);
            }
        } else {
            updateQueueSize();
        }
        return audioQueueSize;
    }


    /**
     * After this, addChunkToQueue only logs until initializePlayer() builds a new instance.
     */
    public void releasePlayer() {
        if (playbackHandler != null) {
            playbackHandler.removeCallbacks(playbackMonitorRunnable);
        }

        // Release the player
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void updatePlaybackState(int state) {
        Log.d(TAG, "Playback state updated: " + state);
    }

}
