/*
 * Robolectric tests that drive saving speech as MP3 through the save-audio dialog, from the main
 * screen with a PDF, from reading mode and from the web browser. Each job test opens the menu,
 * answers the folder picker with a documents tree over a temporary folder, presses Start and waits
 * for the end dialog. It then checks the file name and compares the MP3's length in seconds with
 * the expected spoken time. The rule tests call addSilenceToSentence and Mp3ConversionUtil
 * directly and measure the bytes added or trimmed. The static page list and
 * WavTextToSpeechShadow.texts are shared between tests and are reset before use.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/**
 * Save audio as MP3 (jobs 7, 12, the MP3 parts of 16 and 23): the save-audio dialog from the menu,
 * the folder picked through the documents service (a temporary folder behind a DocumentsProvider),
 * the Android voice writing real WAVs, and the MP3 that LAME writes into the folder, read back
 * frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavTextToSpeechShadow.class)
public class SaveAudioTest {

    /**
     * Three pages of two sentences each; every sentence ends in ". " or at the page end, so
     * sentences() cuts the joined pages into six sentences.
     */
    private static final String[] PAGES = {
            "The first page opens here. It has two sentences.",
            "The second page follows on. It goes on for a bit.",
            "The third page is the last. This is where it ends."};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The application context, used for shared preferences and to build intents before any
     * activity exists.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private File folder;
    private Uri tree;
    /**
     * Set only by tests that build their activity through this field; tearDown uses it to flag
     * that activity as stopping.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Formatted once per test instance; the expected MP3 names carry this date between the book
     * name and the _0 counter.
     */
    private final String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    @Before
    public void setUp() throws Exception {
        ReadingModeTest.prepare();
        // commit() writes the flag synchronously, so it is stored before any activity in the test
        // is built.
        app.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).edit().putBoolean("firstLaunchPdf", false).commit();
        // A fresh, empty folder for each test, so the folder.list() counts see only files written
        // by that test.
        folder = temp.newFolder("Music");
        // The URI given back to every folder picker; the dialogs show its path or last segment,
        // and the MP3s land in folder.
        tree = Mp3Host.documentsTree(folder);
        // The page list is static, so pages left by an earlier test are removed here.
        MainActivity.getPdfTextList().clear();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // isStopping is a private AtomicBoolean on the activity, so it is reached by
            // reflection and set to true.
            ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getField(controller.get(), "isStopping").set(true);
        }
    }

    // ---- jobs ----

    /** Job 7 and 12: main screen, whole document, folder picked; the ad (no fill) does not stop it. */
    @Test
    public void mainScreen_entireDocumentIsSavedAsMp3InThePickedFolder() throws Exception {
        MainActivity activity = openPdf();
        // buttonMenu is a private field, so it is read by reflection instead of found by id.
        Dialog dialog = saveAudioDialog(activity, ReflectionHelpers.getField(activity, "buttonMenu"));
        // With a PDF open, the dialog starts on the whole document and the web page choice is
        // disabled.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioEntireDocument)).isChecked());
        assertFalse(dialog.findViewById(R.id.radioWebPage).isEnabled());

        // The Choose directory button starts the picker with request code 102; a Start with no
        // folder uses 104 (see the reading-mode test).
        pickFolder(activity, dialog, 102);
        // On the main screen the chosen folder shows as the bare tree path, with no "Directory set
        // to:" prefix.
        assertEquals(tree.getPath(), ((TextView) dialog.findViewById(R.id.textViewChosenDirectory)).getText().toString());
        dialog.findViewById(R.id.buttonStartConversion).performClick();
        LinearLayout placeholder = dialog.findViewById(R.id.placeholderContainer);
        assertTrue(((TextView) placeholder.getChildAt(0)).getText().toString().startsWith("Estimated time left"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressContainer).getVisibility());

        Dialog end = waitForEndDialog();
        // The end dialog shows only the tree's last path segment, not the full path.
        assertEquals(tree.getLastPathSegment(), ((TextView) end.findViewById(R.id.filePathText)).getText().toString());
        assertFalse(dialog.isShowing());
        File mp3 = new File(folder, "VoicePal_book.pdf_" + today + "_0.mp3");
        assertEquals(Arrays.toString(folder.list()), 1, folder.list().length);
        // Six sentences of speech; the MP3 must match their spoken time to within 0.15 s.
        assertEquals(Mp3Host.spokenSeconds(sentences(PAGES)), Mp3Host.mp3Seconds(mp3), 0.15);
        // Every cached sentence WAV starts with page_, so none may be left once the MP3 is
        // written.
        assertEquals("the WAVs are gone once encoded", 0, activity.getCacheDir().list((d, n) -> n.startsWith("page_")).length);

        // The ad asked for 5 s after the start answers "no fill"; the app goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.equals("Failed to load interstitial ad: No fill.")));
        end.findViewById(R.id.okButton).performClick();
        assertFalse(end.isShowing());
    }

    /** Job 23: reading mode, its menu's save audio, a PDF's pages (the folder asked for on Start). */
    @Test
    public void readingMode_pdfIsSavedAsMp3() throws Exception {
        // Reading mode takes its pages from the static list, so the PDF text is put there before
        // the activity starts.
        MainActivity.getPdfTextList().addAll(Arrays.asList(PAGES));
        ReadingModeActivity activity = ReadingModeTest.start(ReadingModeTest.pdfIntent(1));
        Dialog dialog = saveAudioDialog(activity, activity.findViewById(R.id.buttonMenu));

        // No folder yet: Start asks for one (104), then Start again converts.
        dialog.findViewById(R.id.buttonStartConversion).performClick();
        // The picker was started by the Start click, so the code answered here is 104, not 102.
        answerPicker(activity, 104);
        // In reading mode the folder text carries a prefix, followed by three spaces, before the
        // tree path.
        assertEquals("Directory set to:   " + tree.getPath(), ((TextView) dialog.findViewById(R.id.textViewChosenDirectory)).getText().toString());
        dialog.findViewById(R.id.buttonStartConversion).performClick();

        waitForEndDialog();
        File mp3 = new File(folder, "VoicePal_book.pdf_" + today + "_0.mp3");
        assertTrue(Arrays.toString(folder.list()), mp3.exists());
        assertEquals(Mp3Host.spokenSeconds(sentences(PAGES)), Mp3Host.mp3Seconds(mp3), 0.15);
    }

    /** Job 16, MP3 part: the web page's article (from readability.js) into an MP3. */
    @Test
    public void webPage_articleIsSavedAsMp3() throws Exception {
        // The bookmark URL extra with this action opens the web browser fragment; the article text
        // comes from the callback answered below.
        Intent open = new Intent(app, MainActivity.class).setAction("OPEN_WEB_BROWSER").putExtra("bookmarkUrl", "http://127.0.0.1:9/tea.html");
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = saveAudioDialog(activity, ReflectionHelpers.getField(activity, "buttonMenu"));
        // With a web page showing, the web page choice is preselected and the page range choice is
        // disabled.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioWebPage)).isChecked());
        assertFalse(dialog.findViewById(R.id.radioPages).isEnabled());

        pickFolder(activity, dialog, 102);
        dialog.findViewById(R.id.buttonStartConversion).performClick();
        WebBrowserFragment browser = (WebBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.webkit.WebView web = browser.requireView().findViewById(R.id.webViewBrowser);
        // Start runs the readability script in the WebView; the test checks the script and then
        // plays its callback by hand.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("return article.content;"));
        // The app's readability.js script returns the article, as JSON.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(org.json.JSONObject.quote(
                "<div><h1>Green tea</h1><p>Green tea is picked in spring. It is steamed &amp; dried!</p></div>"));

        waitForEndDialog();
        String[] names = folder.list();
        assertEquals(1, names.length);
        // No PDF name is known in the browser, so null takes its place in the file name.
        assertEquals("VoicePal_null_" + today + "_0.mp3", names[0]);
        // The heading and paragraph are joined by a blank line into the first chunk, which ends at
        // "spring."; the entity &amp; is spoken as &.
        assertEquals(Mp3Host.spokenSeconds("Green tea\n\nGreen tea is picked in spring.", "It is steamed & dried!"),
                Mp3Host.mp3Seconds(new File(folder, names[0])), 0.15);

        // An article without a sentence still ends the conversion.
        activity.handleWebContentForMP3("<p> </p>");
        View progress = dialog.findViewById(R.id.progressContainer);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE, 5000));
    }

    // ---- rules ----

    /**
     * Page range (main screen): empty fields are refused and a later Start still runs (the save
     * did not end before); a range is named _start-end and holds only its pages; a range past the
     * last page fails and writes nothing.
     */
    @Test
    public void pageRangeChecksAndFileName() throws Exception {
        MainActivity activity = openPdf();
        View menu = ReflectionHelpers.getField(activity, "buttonMenu");
        Dialog dialog = saveAudioDialog(activity, menu);
        pickFolder(activity, dialog, 102);
        dialog.findViewById(R.id.radioPages).performClick();
        EditText start = dialog.findViewById(R.id.editTextStartPage);
        EditText end = dialog.findViewById(R.id.editTextEndPage);
        assertTrue(start.isEnabled() && end.isEnabled());

        // Both page fields are empty, so Start only shows a toast and does not begin a save.
        dialog.findViewById(R.id.buttonStartConversion).performClick();
        assertEquals("Please enter valid page numbers", ShadowToast.getTextOfLatestToast());
        start.setText("2");
        end.setText("3");
        // A chunk ending in other punctuation mid-page is spoken in its place.
        MainActivity.getPdfTextList().set(1, "The second page follows on\u3001 it goes on for a bit.");
        // The shadow's list of spoken texts is static and is cleared so that only this
        // conversion's texts are compared.
        WavTextToSpeechShadow.texts.clear();
        dialog.findViewById(R.id.buttonStartConversion).performClick();
        waitForEndDialog();
        // A page range adds _2-3 between the book name and the date.
        File mp3 = new File(folder, "VoicePal_book.pdf_2-3_" + today + "_0.mp3");
        assertTrue(Arrays.toString(folder.list()), mp3.exists());
        assertEquals(Mp3Host.spokenSeconds(sentences(PAGES[1], PAGES[2])), Mp3Host.mp3Seconds(mp3), 0.15);
        assertEquals(Arrays.asList("The second page follows on\u3001", "it goes on for a bit.", "The third page is the last.",
                "This is where it ends."), WavTextToSpeechShadow.texts);

        // The second save reuses the folder picked for the first save and asks for pages 2 to 5 of
        // a three-page PDF.
        dialog = saveAudioDialog(activity, menu);
        dialog.findViewById(R.id.radioPages).performClick();
        ((EditText) dialog.findViewById(R.id.editTextStartPage)).setText("2");
        ((EditText) dialog.findViewById(R.id.editTextEndPage)).setText("5");
        dialog.findViewById(R.id.buttonStartConversion).performClick();
        // The failure toast comes after background work, so the test idles up to 10 s for it.
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Conversion failed"), 10000));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressContainer).getVisibility());
        // Only the 2-3 MP3 from the first save remains; the failed range wrote nothing.
        assertEquals(Arrays.toString(folder.list()), 1, folder.list().length);
    }

    /**
     * Silence after each sentence: its length by voice, text length, new line and speed (the
     * speech first, then the silence, under one header); Kokoro sentences are trimmed instead.
     */
    @Test
    public void silenceLengthsAndTrimming() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Chunk 7 is marked as ending a line, so it gets the longer silence in the checks below.
        ReflectionHelpers.setField(activity, "indicesWithNewLines", new java.util.ArrayList<>(java.util.List.of(7)));
        ReflectionHelpers.setField(activity, "isAIVoice", true);
        // ms of silence: AI voice (22 kHz assets) by text length, and after a new line (chunk 7)
        assertEquals(350, silenceMs(activity, 1, 250, 22050));
        assertEquals(300, silenceMs(activity, 1, 150, 22050));
        assertEquals(200, silenceMs(activity, 1, 50, 22050));
        assertEquals(60, silenceMs(activity, 1, 20, 22050));
        assertEquals(600, silenceMs(activity, 7, 50, 22050));
        // At 1.5 the same cases give 250, 200, 100, 60 and 450 ms; the 20-character case stays at
        // 60.
        speed(1.5f);
        assertEquals(250, silenceMs(activity, 1, 250, 22050));
        assertEquals(200, silenceMs(activity, 1, 150, 22050));
        assertEquals(100, silenceMs(activity, 1, 50, 22050));
        assertEquals(60, silenceMs(activity, 1, 20, 22050));
        assertEquals(450, silenceMs(activity, 7, 50, 22050));

        // The Android voice (16 kHz assets): only after a new line.
        ReflectionHelpers.setField(activity, "isAIVoice", false);
        // The speed is still 1.5 here, giving 250 ms after a new line; back at 1.0 it is 450 ms.
        assertEquals(250, silenceMs(activity, 7, 50, 16000));
        speed(1.0f);
        assertEquals(450, silenceMs(activity, 7, 50, 16000));
        File speech = speech(activity);
        // Without a new line the Android voice adds nothing and the same path is returned.
        assertEquals("no silence: the sentence as it was", speech.getAbsolutePath(),
                activity.addSilenceToSentence(speech.getAbsolutePath(), 1, 50));

        // Kokoro (24 kHz): silence after a new line, otherwise the end is trimmed by 200-300 ms.
        ReflectionHelpers.setField(activity, "isAIVoice", true);
        ReflectionHelpers.setField(activity, "isKokoro", true);
        // Kokoro after a new line: 600 ms at 24 kHz, that is 28800 bytes of two-byte samples.
        assertEquals(600, silenceMs(activity, 7, 50, 24000));
        speech = speech(activity);
        assertEquals(speech.getAbsolutePath(), activity.addSilenceToSentence(speech.getAbsolutePath(), 1, 50));
        // writeWav wrote SAMPLE_RATE samples of two bytes each, so the bytes missing from that
        // size are the trimmed tail.
        int trimmed = WavTextToSpeechShadow.SAMPLE_RATE * 2 - Mp3Host.wavDataSize(speech);
        // The allowed cuts, 6400, 8000 or 9600 bytes, are 3200, 4000 or 4800 samples.
        assertTrue(String.valueOf(trimmed), trimmed == 6400 || trimmed == 8000 || trimmed == 9600);
        // The file is rewritten in place with a 44-byte header whose data size matches the bytes
        // that follow.
        assertEquals(44 + Mp3Host.wavDataSize(speech), speech.length());
        // A sentence shorter than the cut stays as it was.
        WavTextToSpeechShadow.writeWav(speech, 1600);
        assertEquals(speech.getAbsolutePath(), activity.addSilenceToSentence(speech.getAbsolutePath(), 1, 5));
        assertEquals(44 + 3200, speech.length());
    }

    /**
     * A sentence closed by a mark other than . ? ! (here 。) is spoken with the sentence after it,
     * in the order of the text, not after the page's later sentences.
     */
    @Test
    public void carriedSentenceIsSpokenInItsPlace() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first page's opening sentence ends in U+3002 and is followed by an English sentence
        // on the same page.
        MainActivity.getPdfTextList().addAll(Arrays.asList("\u4eca\u5929\u7684\u5929\u6c14\u5f88\u597d\u6211\u4eec\u53bb\u516c\u56ed\u3002 "
                + "Then we walk home.", "The second page ends it."));
        java.util.List<String> spoken = new java.util.ArrayList<>();
        // Records each text handed to synthesizeToFile and then calls the real method, so a WAV is
        // still written for each sentence.
        android.speech.tts.TextToSpeech engine = new android.speech.tts.TextToSpeech(activity, status -> { }) {
            @Override
            public int synthesizeToFile(CharSequence text, android.os.Bundle params, android.os.ParcelFileDescriptor fd, String id) {
                spoken.add(text.toString());
                return super.synthesizeToFile(text, params, fd, id);
            }
        };
        // Built directly, with no dialog, so only the text order matters; the tree is the folder
        // picked in setUp.
        Mp3ConversionUtil util = new Mp3ConversionUtil(activity, ReflectionHelpers.getField(activity, "chunkIdToTextMap"), activity, false,
                new android.widget.ProgressBar(activity), new TextView(activity), new LinearLayout(activity), tree, null, null);
        util.setTTS(engine);
        // The carried sentence must be spoken joined to "Then we walk home.", before the second
        // page.
        util.extractTextForEntireDocument();
        assertEquals(Arrays.asList("\u4eca\u5929\u7684\u5929\u6c14\u5f88\u597d\u6211\u4eec\u53bb\u516c\u56ed\u3002 Then we walk home.",
                "The second page ends it."), spoken);
    }

    /** Runs one second of speech through addSilenceToSentence and returns the ms of silence added. */
    private int silenceMs(MainActivity activity, int chunkId, int textLength, int silenceRate) throws Exception {
        File speech = speech(activity);
        // The original bytes are read before the call, because the call may rewrite this file.
        byte[] spoken = java.nio.file.Files.readAllBytes(speech.toPath());
        File out = new File(activity.addSilenceToSentence(speech.getAbsolutePath(), chunkId, textLength));
        byte[] joined = java.nio.file.Files.readAllBytes(out.toPath());
        // The header's data size must count every byte after the 44-byte header.
        assertEquals(joined.length - 44, Mp3Host.wavDataSize(out));
        // ISO-8859-1 maps each byte to one char, so the two strings are equal only if the speech
        // bytes are identical.
        assertEquals("the speech comes first", new String(spoken, 44, spoken.length - 44, "ISO-8859-1"),
                new String(joined, 44, spoken.length - 44, "ISO-8859-1"));
        // Every byte after the original speech must be zero, which is silence in 16-bit PCM.
        for (int i = spoken.length; i < joined.length; i++) {
            assertEquals("then silence", 0, joined[i]);
        }
        // Two bytes per sample at silenceRate: for example, 8820 added bytes at 22050 Hz give 8820
        // × 1000 / 44100 = 200 ms.
        return (int) Math.round((joined.length - spoken.length) * 1000.0 / (2 * silenceRate));
    }

    private static File speech(MainActivity activity) throws Exception {
        // The page_ prefix and the cache folder match where the app keeps its sentence WAVs.
        File speech = File.createTempFile("page_1_", ".wav", activity.getCacheDir());
        // One second of speech, SAMPLE_RATE samples, that is SAMPLE_RATE × 2 bytes of data.
        WavTextToSpeechShadow.writeWav(speech, WavTextToSpeechShadow.SAMPLE_RATE);
        return speech;
    }

    private void speed(float speed) {
        // Stored with commit() so the next addSilenceToSentence call reads the new speed; it stays
        // set until changed again.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putFloat("playback_speed", speed).commit();
    }

    // ---- helpers ----

    private MainActivity openPdf() throws Exception {
        // Writes PAGES as a three-page book.pdf; the fileName extra is the name that appears in
        // the MP3 file names.
        File file = TestSupport.pdf(new File(app.getFilesDir(), "book.pdf"), PAGES);
        Intent intent = new Intent(app, MainActivity.class).setData(Uri.fromFile(file)).putExtra("fileName", file.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Text extraction runs in the background, so the test idles up to 20 s until the private
        // flag is true.
        assertTrue("text extracted", TestSupport.idleUntil(
                () -> ReflectionHelpers.<Boolean>getField(activity, "isTextExtractionComplete"), 20000));
        return activity;
    }

    /** Menu → "Save audio file": the save-audio dialog. */
    private static Dialog saveAudioDialog(Activity activity, View menuButton) {
        menuButton.performClick();
        // The menu opens its own dialog; its Save audio button then opens the save-audio dialog,
        // which is the latest one after this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSaveAudio).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.buttonStartConversion));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps "Choose directory" and answers the folder picker with the tree. */
    private void pickFolder(Activity activity, Dialog dialog, int requestCode) {
        dialog.findViewById(R.id.buttonChooseDirectory).performClick();
        answerPicker(activity, requestCode);
    }

    private void answerPicker(Activity activity, int requestCode) {
        // Takes the picker intent that the click left pending, so each picker must be answered
        // once before the next.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the folder picker is started", picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        // Grants read, write and persistable access along with the tree URI, as a real folder
        // picker result would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    private static Dialog waitForEndDialog() {
        // The end dialog is recognised by its OK button; encoding may take a while, so the test
        // waits up to 30 s.
        assertTrue("the end dialog shows", TestSupport.idleUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && latest.findViewById(R.id.okButton) != null;
        }, 30000));
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals("Conversion completed successfully\nMP3 audio file saved to:",
                ((TextView) end.findViewById(R.id.messageText)).getText().toString());
        return end;
    }

    private static String[] sentences(String... pages) {
        // Splits on a space that follows a period, keeping the period: "…opens here. It has…"
        // gives "…opens here." and "It has…". A ? or ! does not split.
        return String.join(" ", pages).split("(?<=\\.) ");
    }
}
