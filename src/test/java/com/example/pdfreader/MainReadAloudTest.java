/*
 * Drives the read-aloud path of the main screen under Robolectric. openPdf writes a three-page
 * PDF, launches MainActivity with it and waits for text extraction. speak then taps the speak
 * button and a choice in the options dialog. WavTextToSpeechShadow writes WAV chunk files to the
 * cache directory, and the tests watch the activity's ExoPlayerUtils and its ExoPlayer, both
 * reached by reflection, as those chunks are queued and played. Progress is checked through the
 * page label, the seek bar and the PDFView page. openPdf stores the controller that tearDown later
 * uses to halt the activity's synthesis.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.media.session.MediaSession;
import android.speech.SpeechRecognizer;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main screen, read aloud (jobs 4 and 10, media-session part): a real PDF opened as the library
 * sends it, the Android voice (a test engine writing real WAVs), media3 playing the chunks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavTextToSpeechShadow.class)
public class MainReadAloudTest {

    // Three pages, two sentences each: chunks 0-1 on page 1, 2-3 on page 2, 4-5 on page 3.
    private static final String[] PAGES = {
            "First page says hello. It has two sentences.",
            "Second page is here. It also has two.",
            "Third page comes last. This is the end."};

    /**
     * The application context; the shared preferences and files directory written through it are
     * the ones the activity reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openPdf. tearDown reaches the activity through it, and tearDown does nothing for
     * tests that build their own activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Kept within a test so openPdf reuses a document already written; the saved-position
     * preference keys are built from this URI's string form.
     */
    private Uri pdfUri;

    @Before
    public void setUp() {
        // The shadow engine reports the default locale as available, so speech can use the device
        // language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The PDF tutorial was seen already.
        app.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).edit().putBoolean("firstLaunchPdf", false).commit();
    }

    @After
    public void tearDown() {
        // Raising isStopping and emptying textQueue on the activity, by reflection, leaves its
        // synthesis flagged to stop with no text left, before the next test starts.
        if (controller != null) {
            ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getField(controller.get(), "isStopping").set(true);
            ReflectionHelpers.<java.util.Queue<String>>getField(controller.get(), "textQueue").clear();
        }
    }

    // --- jobs ---

    @Test
    public void speakFromCurrentPage_synthesisesQueuesAndPlaysWithProgressFollowing() throws Exception {
        MainActivity activity = openPdf(PAGES);
        // Distinct page labels in the order they appear, each with the PDF page index; a label
        // equal to the last one recorded is skipped.
        List<String> labels = new ArrayList<>();
        TextView pageProgress = activity.findViewById(R.id.pageProgress);
        SeekBar seekBar = activity.findViewById(R.id.playbackProgressBar);

        speak(activity, R.id.option_current_page);
        // Polls for up to 20 s until chunk 5, the last of chunks 0 to 5, is current, sampling the
        // label on each pass.
        assertTrue("playback reaches the last chunk", TestSupport.idleUntil(() -> {
            // Each page label seen, with the PDF page shown beside it.
            String label = pageProgress.getText() + " on " + pdfView(activity).getCurrentPage();
            if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) labels.add(label);
            return player(activity).getCurrentChunkId() == 5;
        }, 20000));

        // A WAV header is 44 bytes, so a longer file holds audio samples; chunks 0 to 5 are the
        // six sentences.
        for (int i = 0; i < 6; i++) {
            File chunk = new File(activity.getCacheDir(), "audio_chunk_" + i + ".wav");
            assertTrue("chunk " + i + " synthesised to a WAV", chunk.length() > 44);
        }
        assertEquals(6, player(activity).getMediaSourceSize());
        // Labels count pages from 1 and PDFView from 0, so "2/3 on 1" means page 2 shown at index
        // 1.
        assertTrue(labels.toString(), labels.contains("1/3 on 0") && labels.contains("2/3 on 1"));
        assertEquals("3/3", pageProgress.getText().toString());
        // 5 * 100 / 6 = 83 in integer division, the seek bar value for chunk 5.
        assertEquals("the seek bar follows: chunk 5 of 6", 83, seekBar.getProgress());
        assertEquals("the PDF view follows the page being read", 2, pdfView(activity).getCurrentPage());
    }

    @Test
    public void pauseAndResume_holdAndGoOnWithPlayback() throws Exception {
        MainActivity activity = startAndReachPlaying();
        ImageButton pause = activity.findViewById(R.id.buttonPause);

        // Pausing swaps the button icon to play; the drawable's resource id is read from its
        // Robolectric shadow.
        pause.performClick();
        assertFalse(exo(activity).isPlaying());
        assertEquals(R.drawable.play_black, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // A condition that never holds lets a full second pass, during which playback must not
        // restart by itself.
        TestSupport.idleUntil(() -> false, 1000);
        assertFalse("paused playback stays paused", exo(activity).isPlaying());

        // The second pause button resumes, and the first button's icon turns back to pause.
        activity.findViewById(R.id.buttonPause2).performClick();
        assertEquals(R.drawable.pause_black, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // The player is told to go on; how fast the host's audio then drains is not the app's.
        assertTrue("resumed playback goes on", exo(activity).getPlayWhenReady());
    }

    @Test
    public void currentPage_startsAtTheFirstSentenceOfThePageShown() throws Exception {
        MainActivity activity = openPdf(PAGES);
        // Index 1 is the second page, whose sentences are chunks 2 and 3, so chunk 2 gets
        // synthesised and page 1's chunk 1 does not.
        pdfView(activity).jumpTo(1, false);
        speak(activity, R.id.option_current_page);
        assertTrue(TestSupport.idleUntil(() -> exo(activity).isPlaying(), 10000));
        assertTrue(new File(activity.getCacheDir(), "audio_chunk_2.wav").exists());
        assertFalse("page 1 is not read", new File(activity.getCacheDir(), "audio_chunk_1.wav").exists());
    }

    @Test
    public void skipForwardAndBackward_moveOneChunk() throws Exception {
        MainActivity activity = startAndReachPlaying();
        activity.findViewById(R.id.buttonPause).performClick();
        // Waits for all six chunks to be loaded in the player so neither skip runs past the loaded
        // sources.
        assertTrue(TestSupport.idleUntil(() -> player(activity).getMediaSourceSize() == 6, 5000));
        SeekBar seekBar = activity.findViewById(R.id.playbackProgressBar);

        int at = player(activity).getCurrentChunkId();
        // A skip forward from chunk 5 would have no next chunk.
        assertTrue("before the last chunk", at < 5);
        activity.findViewById(R.id.buttonSkipF).performClick();
        assertEquals(at + 1, player(activity).getCurrentChunkId());
        // For example, at = 1 moves to chunk 2, which shows 2 * 100 / 6 = 33.
        assertEquals("the seek bar follows", (at + 1) * 100 / 6, seekBar.getProgress());

        // The backward skip returns to the starting chunk and the bar to at * 100 / 6.
        activity.findViewById(R.id.buttonSkipB).performClick();
        assertEquals(at, player(activity).getCurrentChunkId());
        assertEquals(at * 100 / 6, seekBar.getProgress());
    }

    @Test
    public void seekBarJump_restartsAtTheChunkAndShowsItsPage() throws Exception {
        MainActivity activity = startAndReachPlaying();
        SeekBar seekBar = activity.findViewById(R.id.playbackProgressBar);

        // The user drags the bar to 70 %: chunk ceil(0.7 * 6) - 1 = 4, the first on page 3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 70, true);
        // Playback may already have moved past chunk 4 when the check runs, hence >= 4; page index
        // 2 is page 3.
        assertTrue(TestSupport.idleUntil(() -> player(activity).getCurrentChunkId() >= 4
                && pdfView(activity).getCurrentPage() == 2, 10000));
    }

    @Test
    public void trackText_bringsThePdfViewBackToThePageBeingRead() throws Exception {
        MainActivity activity = openPdf(PAGES);
        speak(activity, R.id.option_current_page);
        // Reading reaches chunk 5, which is on page 3 (index 2).
        assertTrue(TestSupport.idleUntil(() -> player(activity).getCurrentChunkId() == 5, 20000));

        PDFView pdfView = pdfView(activity);
        pdfView.jumpTo(0, false); // the user scrolls back to the first page
        // The track-text button moves the PDFView back to the page of the current chunk.
        activity.findViewById(R.id.trackTextButton).performClick();
        // The wait's result is not asserted; the assertEquals below reports the page if it never
        // arrives.
        TestSupport.idleUntil(() -> pdfView.getCurrentPage() == 2, 2000);
        assertEquals(2, pdfView.getCurrentPage());
    }

    @Test
    public void mediaButtons_playPauseAndNext() throws Exception {
        MainActivity activity = startAndReachPlaying();
        // The activity's session is read by reflection so that key presses can be delivered to its
        // callback.
        MediaSessionCompat session = ReflectionHelpers.getField(activity, "mediaSession");

        // The previous key dictates a note: reading pauses, and a failed dictation resumes it.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        mediaButton(session, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertFalse(exo(activity).isPlaying());
        // The recognizer that the dictation created fails with no match, and reading must resume.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue("reading goes on", exo(activity).isPlaying());

        // Play/pause while playing pauses.
        mediaButton(session, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(exo(activity).isPlaying());
        assertTrue(TestSupport.idleUntil(() -> player(activity).getMediaSourceSize() == 6, 5000));

        // Needs room after the current chunk for the next key to move forward.
        int at = player(activity).getCurrentChunkId();
        assertTrue("before the last chunk", at < 5);
        mediaButton(session, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(at + 1, player(activity).getCurrentChunkId());

        // Play/pause again resumes, and reading must run through to the last chunk.
        mediaButton(session, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(TestSupport.idleUntil(() -> player(activity).getCurrentChunkId() == 5, 20000));
    }

    // --- rules ---

    @Test
    public void chunkAndProgressArithmetic() {
        // An activity set up without a document; totalChunks is set directly, so the arithmetic
        // runs without extraction.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReflectionHelpers.setField(activity, "totalChunks", 6);

        // By the rule in the seek-bar test, ceil(0 * 6) - 1 gives -1; the expected 0 keeps the
        // result from going below the first chunk.
        assertEquals("0 % is the first chunk", 0, chunkFromProgress(activity, 0));
        assertEquals("100 % is the last chunk, never past it", 5, chunkFromProgress(activity, 100));
        // 50 %: ceil(0.5 * 6) - 1 = 2.
        assertEquals(2, chunkFromProgress(activity, 50));
        assertEquals(83, progressFromChunk(activity, 5));
        assertEquals("no chunk playing shows 0", 0, progressFromChunk(activity, -1));
        ReflectionHelpers.setField(activity, "totalChunks", 0);
        // With zero chunks, chunk 0 is expected whatever the progress.
        assertEquals("no document: chunk 0", 0, chunkFromProgress(activity, 70));
    }

    /** The player released within the stop's 150 ms clean-up (the screen closing) is left alone. */
    @Test
    public void playerReleasedRightAfterStop() {
        // Built without a document; its player exists from setup onward.
        ExoPlayerUtils player = player(Robolectric.buildActivity(MainActivity.class).setup().get());
        player.stopSpeaking();
        player.releasePlayer();
        // 400 ms covers the 150 ms clean-up; the test passes as long as that clean-up does not
        // throw on the released player.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** SSML keeps a number or a file name whole, and a sentence ends only before white space. */
    @Test
    public void ssmlSplitsSentencesOnlyAtTheirEnds() {
        // The input holds a decimal number, a file name with a dot, and two real sentence ends.
        String ssml = new SSMLProcessor(app).preprocessTextWithSSML("It costs 3.50 dollars for one notes.txt file. Go now.");
        assertTrue(ssml, ssml.contains("3.50") && ssml.contains("notes.txt") && ssml.endsWith("Go now. </speak>"));
    }

    @Test
    public void aSentenceBeforeALineBreakIsPlayedWithItsPause() throws Exception {
        // Two sentences split by a line break; the first is the one played with the pause.
        MainActivity activity = openPdf("A short title.\nThe body sentence is here.");
        speak(activity, R.id.option_current_page);
        // Two media items, one for each sentence.
        assertTrue(TestSupport.idleUntil(() -> exo(activity).getMediaItemCount() == 2, 10000));
        // The file played is taken from the ExoPlayer's first media item, not from the raw chunk.
        File played = new File(exo(activity).getMediaItemAt(0).localConfiguration.uri.getPath());
        assertEquals("final_speech_0.wav", played.getName());
        // In a standard WAV header, bytes 24 to 27 hold the sample rate as a little-endian int.
        byte[] header = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(played.toPath()), 44);
        assertEquals("the speech's own rate", WavTextToSpeechShadow.SAMPLE_RATE,
                java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(24));
        // The played file is longer than raw chunk 0 because it carries the pause as well.
        assertTrue(played.length() > new File(activity.getCacheDir(), "audio_chunk_0.wav").length());
    }

    @Test
    public void aRefusedSynthesisDoesNotHoldTheReading() throws Exception {
        MainActivity activity = openPdf(PAGES);
        // A static switch in the shadow; it is reset in finally so it cannot leak into later
        // tests.
        WavTextToSpeechShadow.refuse = true;
        try {
            speak(activity, R.id.option_current_page);
            TestSupport.idleUntil(() -> false, 1000);
            // After a second of refusals, the synthesising flag must be down and no text left
            // waiting.
            assertFalse("the worker got past each refused sentence", ReflectionHelpers.<Boolean>getField(activity, "isTtsSynthesizing"));
            assertTrue(ReflectionHelpers.<java.util.Queue<String>>getField(activity, "textQueue").isEmpty());
        } finally {
            WavTextToSpeechShadow.refuse = false;
        }
    }

    @Test
    public void whereILeft_resumesOneChunkBeforeTheSavedOne() throws Exception {
        // The PDF is written first so the preference keys below can use its URI; openPdf then
        // reuses it.
        pdfUri = Uri.fromFile(TestSupport.pdf(new File(app.getFilesDir(), "book.pdf"), PAGES));
        // Saved position: chunk 5 on page 3, counted from 1, which opens as page index 2.
        app.getSharedPreferences("LastPlayedChunk", Context.MODE_PRIVATE).edit()
                .putInt(pdfUri + "_chunkId", 5).putInt(pdfUri + "_pageId", 3).commit();
        MainActivity activity = openPdf(PAGES);
        assertEquals("the PDF opens on the saved page", 2, pdfView(activity).getCurrentPage());

        speak(activity, R.id.option_where_i_left);
        assertTrue(TestSupport.idleUntil(() -> player(activity).getCurrentChunkId() == 5, 20000));
        // Reading resumes one chunk before the saved 5, at 4, so chunk 4 is written and chunk 3
        // never is.
        assertTrue(new File(activity.getCacheDir(), "audio_chunk_4.wav").exists());
        assertFalse("reading resumed at chunk 4", new File(activity.getCacheDir(), "audio_chunk_3.wav").exists());
    }

    @Test
    public void whereILeft_withNothingSaved_speaksNothing() throws Exception {
        MainActivity activity = openPdf(PAGES);
        // No position is saved for this document.
        speak(activity, R.id.option_where_i_left);
        TestSupport.idleUntil(() -> false, 1000);
        // listFiles returns null if the directory cannot be listed, and that is counted as zero
        // files.
        File[] chunks = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("audio_chunk_"));
        assertEquals(0, chunks == null ? 0 : chunks.length);
    }

    @Test
    public void synthesisKeepsAtMostTwentyChunksQueuedAhead() throws Exception {
        // Ten pages of three sentences make 30 chunks, more than the 20-chunk limit.
        String[] pages = new String[10];
        for (int p = 0; p < pages.length; p++) {
            pages[p] = "Page " + (p + 1) + " opens. Page " + (p + 1) + " goes on. Page " + (p + 1) + " closes.";
        }
        MainActivity activity = openPdf(pages);
        speak(activity, R.id.option_current_page);
        assertTrue(TestSupport.idleUntil(() -> exo(activity).isPlaying(), 10000));
        activity.findViewById(R.id.buttonPause).performClick();

        // With playback held, synthesis stops once 20 chunks wait behind the current one,
        // though text is left.
        assertTrue(TestSupport.idleUntil(() -> player(activity).getQueueSize() >= 20, 10000));
        // Tracks the largest queue size seen over half a second of idling, so even a brief
        // overshoot would show.
        int[] most = {player(activity).getQueueSize()};
        TestSupport.idleUntil(() -> {
            most[0] = Math.max(most[0], player(activity).getQueueSize());
            return false;
        }, 500);
        assertEquals("never more than 20 ahead", 20, most[0]);
        // Text is still waiting, so synthesis stopped at the limit and not at the end of the
        // document.
        assertFalse(ReflectionHelpers.<java.util.Queue<String>>getField(activity, "textQueue").isEmpty());
    }

    // --- helpers ---

    private MainActivity openPdf(String... pages) throws Exception {
        // Every test uses the same file name; the PDF is written only while pdfUri is unset.
        File file = new File(app.getFilesDir(), "book.pdf");
        if (pdfUri == null) {
            pdfUri = Uri.fromFile(TestSupport.pdf(file, pages));
        }
        // As LibraryActivity sends a library document.
        Intent intent = new Intent(app, MainActivity.class).setData(pdfUri).putExtra("fileName", file.getName());
        // setup takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Extraction runs in the background, and its completion flag is polled for up to 20 s.
        assertTrue("text extracted", TestSupport.idleUntil(
                () -> ReflectionHelpers.<Boolean>getField(activity, "isTextExtractionComplete"), 20000));
        return activity;
    }

    private static void speak(MainActivity activity, int option) {
        activity.findViewById(R.id.buttonSpeak).performClick();
        // The options dialog that the speak button opens is the latest dialog.
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(option).performClick();
        // Choosing an option must close the dialog.
        assertFalse(options.isShowing());
    }

    private MainActivity startAndReachPlaying() throws Exception {
        MainActivity activity = openPdf(PAGES);
        speak(activity, R.id.option_current_page);
        assertTrue(TestSupport.idleUntil(() -> exo(activity).isPlaying(), 10000));
        return activity;
    }

    private static ExoPlayerUtils player(MainActivity activity) {
        // Private fields read by reflection: renaming them in the activity breaks these helpers.
        return ReflectionHelpers.getField(activity, "exoPlayerUtils");
    }

    private static ExoPlayer exo(MainActivity activity) {
        return ReflectionHelpers.getField(player(activity), "exoPlayer");
    }

    private static PDFView pdfView(MainActivity activity) {
        return activity.findViewById(R.id.pdfView);
    }

    /** Delivers a headset button press the way the platform hands it to the session's callback. */
    private static void mediaButton(MediaSessionCompat session, int keyCode) {
        // The compat session keeps its callback inside an internal implementation object, and the
        // framework callback that wraps it is taken from there, so each event goes through the
        // compat layer's own media-button handling.
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mImpl"), "getCallback");
        MediaSession.Callback platform = ReflectionHelpers.getField(callback, "mCallbackFwk");
        // A press and a release, in that order, as a headset sends them.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            platform.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    /**
     * Calls the activity's private calculateChunkFromProgress, passing the value as a primitive
     * int.
     */
    private static int chunkFromProgress(MainActivity activity, int progress) {
        return ReflectionHelpers.callInstanceMethod(activity, "calculateChunkFromProgress",
                ReflectionHelpers.ClassParameter.from(int.class, progress));
    }

    private static int progressFromChunk(MainActivity activity, int chunk) {
        return ReflectionHelpers.callInstanceMethod(activity, "calculateProgressFromChunk",
                ReflectionHelpers.ClassParameter.from(int.class, chunk));
    }
}
