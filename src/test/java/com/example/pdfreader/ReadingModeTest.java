/*
 * Drives ReadingModeActivity end to end under Robolectric, starting it with the intent extras for
 * a PDF, a plain text, a notes file or an editable note, and acting only through its views, popups
 * and dialogs. Every start goes through controller, which sets the activity up, reports a
 * successful engine init and idles the main looper. The tests then read page text, the sentence
 * highlight and the search marks from the spans of the last view in the text container. prepare
 * runs in setUp; it turns the reading-mode tutorial off, gives ShadowTextToSpeech a voice in the
 * default locale, and has ShadowMediaPlayer take lengths from the WAV files in the cache. The
 * static helpers are shared with ReadingModeRulesTest.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reading mode (jobs 19-22): ReadingModeActivity started with the extras that
 * MainActivity.openReadingMode puts in its intent, driven through its real views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavTextToSpeechShadow.class)
public class ReadingModeTest {

    private Context context;

    @Before
    public void setUp() {
        context = prepare();
    }

    /** Shared set-up of the reading-mode tests; returns the application context. */
    static Context prepare() {
        Context context = RuntimeEnvironment.getApplication();
        // The first-launch tutorial overlay belongs to the main-screen issue (tutorial_layout).
        context.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstLaunchReadingMode", false).commit();
        // The engine speaks the device's language with one voice, as a phone's engine does.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech.addVoice(new Voice("default", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        // The platform player reads the WAVs the engine wrote: their real lengths.
        ShadowMediaPlayer.setMediaInfoProvider(ReadingModeTest::wavInfo);
        // The same context is returned for tests that write preferences or files.
        return context;
    }

    // ---- job 19: pages, swipe, jump, text size, dark/light, hide/show ----

    @Test
    public void pdfPagesSwipeAndJumpToPage() {
        // For a PDF intent the pages come from MainActivity's text list, which is cleared first so
        // only these three pages exist.
        MainActivity.getPdfTextList().clear();
        MainActivity.getPdfTextList().addAll(Arrays.asList("First page text.", "Second page text.", "Third page text."));
        // openReadingMode passes MainActivity's 1-based current page.
        ReadingModeActivity activity = start(pdfIntent(2));
        assertEquals("Second page text.", pageText(activity));

        swipe(activity, true);
        assertEquals("Third page text.", pageText(activity));
        swipe(activity, true);
        assertEquals("the last page stays", "Third page text.", pageText(activity));
        swipe(activity, false);
        swipe(activity, false);
        assertEquals("First page text.", pageText(activity));

        activity.findViewById(R.id.buttonJumpToPage).performClick();
        View popup = latestPopup().getContentView();
        // The page seek bar counts from 0, so three pages give a maximum of 2.
        assertEquals(2, ((SeekBar) popup.findViewById(R.id.seekBarPageSelector)).getMax());
        ((EditText) popup.findViewById(R.id.editTextPageNumber)).setText("3");
        popup.findViewById(R.id.buttonGo).performClick();
        // idle lets the jump run before the page is read.
        idle();
        assertEquals("Third page text.", pageText(activity));
        ((EditText) popup.findViewById(R.id.editTextPageNumber)).setText("9");
        popup.findViewById(R.id.buttonGo).performClick();
        // There is no page 9 among three pages, so the shown page stays on 3.
        assertEquals("an invalid page changes nothing", "Third page text.", pageText(activity));
    }

    @Test
    public void newUserSeesTheTutorialThenTheText() {
        SharedPreferences tutorial = context.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE);
        // Setting the flag to true reproduces the first launch of reading mode.
        tutorial.edit().putBoolean("isFirstLaunchReadingMode", true).commit();
        ReadingModeActivity activity = start(textIntent("A story for a new reader.", "file:///doc/new.txt"));

        ImageView image = activity.findViewById(R.id.imageViewTutorial);
        // The tutorial image is identified by the drawable resource it was created from.
        assertEquals(R.drawable.readingmode_tutorial_0, shadowOf(image.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.buttonOk).performClick();
        assertEquals(R.drawable.readingmode_tutorial_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.buttonOk).performClick();
        // After the second OK the tutorial image view is gone from the layout, and the flag is
        // written as false so the tutorial is not shown again.
        assertNull("the tutorial is gone", activity.findViewById(R.id.imageViewTutorial));
        assertFalse(tutorial.getBoolean("isFirstLaunchReadingMode", true));
        assertEquals("A story for a new reader.", pageText(activity));
    }

    @Test
    public void textSizeDarkModeAndHiddenControls() {
        ReadingModeActivity activity = start(textIntent("One. Two. Three.", "file:///doc/size.txt"));
        TextView page = pageView(activity);
        // 19 sp is the starting size when no textSize is saved in ReadingModePrefs.
        assertEquals(19f, spSize(page), 0.01f);

        activity.findViewById(R.id.buttonTextSize).performClick();
        latestPopup().getContentView().findViewById(R.id.button_increase_text_size).performClick();
        // One press adds 2 sp, and the new size is saved at once.
        assertEquals(21f, spSize(page), 0.01f);
        assertEquals(21f, context.getSharedPreferences("ReadingModePrefs", Context.MODE_PRIVATE).getFloat("textSize", 0), 0.01f);

        activity.findViewById(R.id.buttonToggleColorScheme).performClick();
        // The first press switches to the dark scheme's text colour and the second switches back.
        assertEquals(ContextCompat.getColor(context, R.color.text_dark_gray), page.getCurrentTextColor());
        activity.findViewById(R.id.buttonToggleColorScheme).performClick();
        assertEquals(ContextCompat.getColor(context, R.color.text_regular_gray), page.getCurrentTextColor());

        activity.findViewById(R.id.buttonHide).performClick();
        // The 1000 ms let any delayed change of visibility run before the checks.
        idleFor(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarReadingMode).getVisibility());
        // hidden_button_layout holds buttonHide2, which brings the controls back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hidden_button_layout).getVisibility());
        activity.findViewById(R.id.buttonHide2).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hidden_button_layout).getVisibility());
    }

    // ---- job 20: read aloud ----

    @Test
    public void readAloudHighlightsSentenceSkipPauseTapAndTrack() {
        String first = "The first sentence is here.";
        String second = "A second one follows it.";
        String third = "And the third ends the page.";
        MainActivity.getPdfTextList().clear();
        // One PDF page holds the three sentences, and a second page exists to swipe to.
        MainActivity.getPdfTextList().addAll(Arrays.asList(first + " " + second + " " + third, "Another page."));
        ReadingModeActivity activity = start(pdfIntent(1));

        activity.findViewById(R.id.buttonSpeak).performClick();
        // idleUntil keeps running the looper, for up to 20 seconds, until the condition holds,
        // since synthesis and playback go on while the test waits.
        assertTrue("the first sentence is highlighted", idleUntil(() -> first.equals(highlighted(activity))));
        // Every sentence of the page is synthesised before skipping on.
        assertTrue(idleUntil(() -> new File(context.getCacheDir(), "sentence_2.wav").length() > 44));
        // A file longer than the 44-byte WAV header holds audio, so the third sentence's file has
        // been written by now.
        activity.findViewById(R.id.buttonSkipF).performClick();
        assertTrue("skip moves to the next sentence", idleUntil(() -> second.equals(highlighted(activity))));

        activity.findViewById(R.id.buttonPause).performClick();
        // The second sentence has index 1, and pausing stores it under "lastPlayedSentenceIndex_"
        // followed by the document key.
        assertEquals(1, context.getSharedPreferences("ReadingModePrefs", Context.MODE_PRIVATE)
                .getInt("lastPlayedSentenceIndex_content://docs/book.pdf", -1));
        // A second press of the same button resumes playback.
        activity.findViewById(R.id.buttonPause).performClick();
        assertTrue("resumed playback goes on to the third sentence", idleUntil(() -> third.equals(highlighted(activity))));

        // A tap on a sentence reads from it (once the page's synthesis has run its course).
        idleFor(300);
        Spanned text = (Spanned) pageView(activity).getText();
        ReadingModeActivity.CustomClickableSpan[] spans = text.getSpans(0, text.length(), ReadingModeActivity.CustomClickableSpan.class);
        // spans[1] is taken as the second sentence's span, matching the order of the sentences on
        // the page.
        spans[1].onClick(pageView(activity));
        assertTrue("the tapped sentence is read", idleUntil(() -> second.equals(highlighted(activity))));

        // Browsing away, then track text brings the page being read back.
        swipe(activity, true);
        assertEquals("Another page.", pageText(activity));
        // Track text returns to the page being read, with the sentence highlight put back.
        activity.findViewById(R.id.trackTextButton).performClick();
        idle();
        assertTrue(pageText(activity).startsWith(first));
        // The tapped sentence is still the one highlighted once its page is shown again.
        assertEquals(second, highlighted(activity));
    }

    // ---- job 21: search ----

    @Test
    public void searchCountsHitsAndMovesBetweenThem() {
        // 16 + 2459 characters: the next sentence no longer fits in the 2500 of a page.
        String pageOne = "An apple a day. " + filler(123);
        String pageTwo = "Apple pie and apple juice.";
        ReadingModeActivity activity = start(textIntent(pageOne + " " + pageTwo, "file:///doc/search.txt"));

        activity.findViewById(R.id.buttonSearchText).performClick();
        View popup = latestPopup().getContentView();
        TextView counter = popup.findViewById(R.id.textViewResultCounter);
        ((EditText) popup.findViewById(R.id.editTextSearch)).setText("APPLE");
        // The search ignores case: one hit on page one and two on page two give 3.
        popup.findViewById(R.id.buttonSearch).performClick();
        idleFor(200);
        assertEquals("1/3", counter.getText().toString());
        // The mark covers the text as it is written on the page, lowercase here, not the query's
        // capitals.
        assertEquals("apple", marked(activity));
        // Previous is disabled on the first hit, and Next on the last.
        assertFalse(popup.findViewById(R.id.buttonPrevious).isEnabled());

        popup.findViewById(R.id.buttonNext).performClick();
        idleFor(200);
        assertEquals("2/3", counter.getText().toString());
        // The second hit is on page two, so moving to it changes the page shown.
        assertTrue(pageText(activity).startsWith("Apple pie"));
        assertEquals("Apple", marked(activity));
        popup.findViewById(R.id.buttonNext).performClick();
        idleFor(200);
        assertEquals("3/3", counter.getText().toString());
        // "Apple pie and " is 14 characters, so the third hit starts at offset 14.
        assertEquals(pageTwo.indexOf("apple juice"), markedAt(activity));
        assertFalse(popup.findViewById(R.id.buttonNext).isEnabled());

        popup.findViewById(R.id.buttonPrevious).performClick();
        idleFor(200);
        assertEquals("2/3", counter.getText().toString());
        // Going back returns to the hit at the start of page two, at offset 0.
        assertEquals(0, markedAt(activity));
    }

    // ---- job 22: notes file and editable custom note ----

    @Test
    public void notesFileHidesAndShowsTheOriginalText() throws IOException {
        // Page 1 has a note line and an original block over several lines; page 2 has a block
        // opened and closed on one line, followed by a note.
        String notes = "Notes for book.pdf\n\nPage 1:\nRemember this.\n<original>\nThe original page words.\n</original>\n"
                + "Page 2:\n<original>One line page.</original>\nAfter it.\n";
        ReadingModeActivity activity = start(notesIntent(notes, "file:///data/files/notes/book_notes.txt"));
        View toggle = activity.findViewById(R.id.buttonShowDocumentText);
        // The toggle is visible for a notes file.
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(pageText(activity).contains("Remember this."));
        assertFalse(pageText(activity).contains("The original page words."));

        toggle.performClick();
        assertTrue(pageText(activity).contains("The original page words."));
        // The tags never show, only the text between them.
        assertFalse(pageText(activity).contains("<original>"));
        assertFalse(pageText(activity).contains("</original>"));
        Spanned shown = (Spanned) pageView(activity).getText();
        int after = shown.toString().indexOf("After it.");
        // No StyleSpan covers the first character of "After it.".
        assertEquals("the text after a one-line block is plain", 0, shown.getSpans(after, after + 1, StyleSpan.class).length);
        toggle.performClick();
        assertFalse(pageText(activity).contains("The original page words."));
    }

    @Test
    public void customNoteIsEditedInPlaceAndSaved() throws IOException {
        // The note lives in the app's files directory, and its file URI is the document key, so
        // saves go back to this file.
        File note = new File(context.getFilesDir(), "My note.txt");
        Files.write(note.toPath(), "Old text.".getBytes(StandardCharsets.UTF_8));
        ActivityController<ReadingModeActivity> controller = controller(editableIntent("Old text.", Uri.fromFile(note).toString()));
        ReadingModeActivity activity = controller.get();
        // An editable document is shown in an EditText, the first child of the text container.
        EditText editor = (EditText) textContainer(activity).getChildAt(0);
        assertEquals("Old text.", editor.getText().toString());

        editor.setText("Old text. Typed more.");
        // Four seconds after the change, nothing has been written yet.
        idleFor(4000);
        assertEquals("no save while typing", "Old text.", read(note));
        idleFor(1500);
        // 5.5 seconds after the change in all, the new text is on disk.
        assertEquals("autosaved after five quiet seconds", "Old text. Typed more.", read(note));

        editor.setText("Changed just before leaving.");
        // pause writes the latest text at once, without waiting for the quiet time.
        controller.pause();
        assertEquals("Changed just before leaving.", read(note));
    }

    // ---- language/speed dialog, menu, notes, AI voice ----

    @Test
    public void languageDialogSavesSpeedAndOpensVoiceSelection() {
        // The added German voice gives the dialog a German row next to the default-locale voice.
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-deb-local", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ReadingModeActivity activity = start(textIntent("Some words.", "file:///doc/lang.txt"));
        activity.findViewById(R.id.buttonLang).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar speed = dialog.findViewById(R.id.seekBarPlaybackSpeed);
        // Progress 15 is saved as a speed of 1.5, the progress divided by 10.
        speed.setProgress(15);
        assertEquals(1.5f, context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getFloat("playback_speed", 0), 0.001f);

        LinearLayout rows = dialog.findViewById(R.id.languageSelectionLayout);
        // The rows are filled in after the dialog opens, so the test waits for at least one.
        assertTrue(idleUntil(() -> rows.getChildCount() > 0));
        View germanRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // If more than one row reads German, the last one is kept.
            if ("German".equals(((TextView) rows.getChildAt(i).findViewById(R.id.language_name)).getText().toString())) {
                germanRow = rows.getChildAt(i);
            }
        }
        assertNotNull(germanRow);
        germanRow.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceSelectionActivity.class.getName(), started.getComponent().getClassName());
        // Locale.GERMANY gives the extra "de_DE".
        assertEquals("de_DE", started.getStringExtra("selectedLocale"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuStartsLibraryAndSettings() {
        ReadingModeActivity activity = start(textIntent("Some words.", "file:///doc/menu.txt"));
        activity.findViewById(R.id.buttonMenu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.buttonLibrary).performClick();
        // getNextStartedActivity hands out each started intent once, in order, so the second check
        // sees the settings intent.
        assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noteIsAddedToThePageShown() {
        MainActivity.getPdfTextList().clear();
        MainActivity.getPdfTextList().addAll(Arrays.asList("First page.", "Second page."));
        // The document is opened at 1-based page 2.
        ReadingModeActivity activity = start(pdfIntent(2));
        activity.findViewById(R.id.buttonNotes).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.editTextNote)).setText("Look this up");
        notes.findViewById(R.id.buttonSave).performClick();

        // The saved note is listed in the dialog at once.
        assertEquals(1, ((LinearLayout) notes.findViewById(R.id.notesContainer)).getChildCount());
        NoteDao noteDao = AppDatabase.getDatabase(context).noteDao();
        // The database write is waited for, up to 20 seconds.
        assertTrue(idleUntil(() -> noteDao.getNotesByDocument("content://docs/book.pdf").size() == 1));
        Note stored = noteDao.getNotesByDocument("content://docs/book.pdf").get(0);
        assertEquals("Look this up", stored.getText());
        // The note's page is the 1-based page shown when the note was added.
        assertEquals(2, stored.getPageNumber());

        // Edited from the page's list: the page still lists it once, with the new text.
        ((LinearLayout) notes.findViewById(R.id.notesContainer)).getChildAt(0).performClick();
        // Tapping the page's note opens a dialog that lists notes; its first entry opens the edit
        // dialog, the one with a delete button.
        NotesTest.latestDialogWith(R.id.allNotesContainer).<LinearLayout>findViewById(R.id.allNotesContainer).getChildAt(0).performClick();
        Dialog edit = NotesTest.latestDialogWith(R.id.buttonDelete);
        ((EditText) edit.findViewById(R.id.editTextNote)).setText("Look this up again");
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(idleUntil(() -> "Look this up again".equals(noteDao.getNotesByDocument("content://docs/book.pdf").get(0).getText())));
        // A condition that never holds makes this run the looper for the whole 500 ms.
        TestSupport.idleUntil(() -> false, 500); // the reload after the edit
        activity.findViewById(R.id.buttonNotes).performClick();
        // The page lists the note once with its new text, not the old and the new text side by
        // side.
        assertEquals(List.of("Look this up again"),
                NotesTest.texts(ShadowDialog.getLatestDialog().findViewById(R.id.notesContainer)));
    }

    @Test
    public void readsAloudWithAiVoice() throws IOException {
        // A model is installed under en_US-kate and selected, and the AI voice is turned on in
        // tts_settings.
        VoiceSelectionTest.installedModel("en_US-kate", "en_US-kate-medium.onnx");
        context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit()
                .putString("selectedVoiceModel", "en_US-kate").putBoolean("isAIVoice", true).commit();
        String first = "The AI voice reads this.";
        MainActivity.getPdfTextList().clear();
        MainActivity.getPdfTextList().addAll(Arrays.asList(first + " And then this one."));
        ReadingModeActivity activity = start(pdfIntent(1));

        activity.findViewById(R.id.buttonSpeak).performClick();
        assertTrue("the first sentence plays", idleUntil(() -> first.equals(highlighted(activity))));
        // The stand-in engine writes the AI voice's 22050 Hz WAV.
        File wav = new File(context.getCacheDir(), "sentence_0.wav");
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // Offset 24 of a WAV header holds the sample rate as a little-endian 32-bit integer,
            // hence reverseBytes after RandomAccessFile's big-endian read.
            in.seek(24);
            assertEquals(22050, Integer.reverseBytes(in.readInt()));
        }
    }

    /** Kokoro: a page of one short sentence plays, though no second file is coming. */
    @Test
    public void kokoroPlaysAPageOfOneShortSentence() throws IOException {
        // The model and voices files are installed, and the preferences mark the voice as AI and
        // Kokoro.
        VoiceSelectionTest.installedModel("kokoro-en_US", "model.onnx", "voices.bin");
        context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit().putString("selectedVoiceModel", "kokoro-en_US:3")
                .putBoolean("isAIVoice", true).putBoolean("isKokoro", true).commit();
        MainActivity.getPdfTextList().clear();
        MainActivity.getPdfTextList().add("Short and sweet.");
        ReadingModeActivity activity = start(pdfIntent(1));

        activity.findViewById(R.id.buttonSpeak).performClick();
        assertTrue("the sentence plays", idleUntil(() -> "Short and sweet.".equals(highlighted(activity))));
    }

    // ---- helpers ----

    /** n sentences of 20 characters each, separated by spaces. */
    static String filler(int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each sentence is 19 characters, and each one after the first is preceded by a space,
            // so n sentences take 20n − 1 characters; filler(125) is 2499.
            text.append(i == 0 ? "" : " ").append("Filler words go on.");
        }
        return text.toString();
    }

    static Intent pdfIntent(int initialPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadingModeActivity.class);
        // The extras are those of MainActivity.openReadingMode for a PDF: the text comes from
        // MainActivity's page list, and initialPage is 1-based.
        intent.putExtra("isPdf", true);
        intent.putExtra("initialPage", initialPage);
        intent.putExtra("isNotesFile", false);
        // The document key is the key for the saved sentence index and for the notes in the
        // database.
        intent.putExtra("documentKey", "content://docs/book.pdf");
        intent.putExtra("isEditable", false);
        return intent;
    }

    static Intent textIntent(String text, String documentKey) {
        return nonPdfIntent(text, false, documentKey, false);
    }

    static Intent notesIntent(String text, String documentKey) {
        return nonPdfIntent(text, true, documentKey, false);
    }

    static Intent editableIntent(String text, String documentKey) {
        return nonPdfIntent(text, false, documentKey, true);
    }

    /** As openReadingMode: the text goes through a file in the cache. */
    static Intent nonPdfIntent(String text, boolean isNotesFile, String documentKey, boolean isEditable) {
        Context context = RuntimeEnvironment.getApplication();
        // Every call writes the same cache file, so an intent should be started before the next
        // one is built, or both would read the later text.
        File tempFile = new File(context.getCacheDir(), "tempDocumentText.txt");
        try {
            Files.write(tempFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write ends the test as a failed assertion.
            throw new AssertionError(e);
        }
        Intent intent = new Intent(context, ReadingModeActivity.class);
        intent.putExtra("documentTextFilePath", tempFile.getAbsolutePath());
        intent.putExtra("isPdf", false);
        intent.putExtra("isNotesFile", isNotesFile);
        intent.putExtra("documentKey", documentKey);
        intent.putExtra("isEditable", isEditable);
        return intent;
    }

    static ActivityController<ReadingModeActivity> controller(Intent intent) {
        // setup() takes the activity through create, start and resume to a visible state; the
        // engine init is then reported by hand.
        ActivityController<ReadingModeActivity> controller = Robolectric.buildActivity(ReadingModeActivity.class, intent).setup();
        // The engine reports that it is ready, as the platform's speech service does once bound.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // idle runs whatever the init queued on the main looper.
        idle();
        return controller;
    }

    static ReadingModeActivity start(Intent intent) {
        return controller(intent).get();
    }

    static LinearLayout textContainer(ReadingModeActivity activity) {
        return activity.findViewById(R.id.textContainer);
    }

    static TextView pageView(ReadingModeActivity activity) {
        LinearLayout container = textContainer(activity);
        // The page text is read from the last child of the text container.
        return (TextView) container.getChildAt(container.getChildCount() - 1);
    }

    static String pageText(ReadingModeActivity activity) {
        return pageView(activity).getText().toString();
    }

    /** The text under the sentence highlight, or null. */
    static String highlighted(ReadingModeActivity activity) {
        Spanned text = (Spanned) pageView(activity).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Returns null unless exactly one background span is on the page, so both a missing and a
        // doubled highlight fail an equality check.
        return spans.length == 1 ? text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString() : null;
    }

    static String marked(ReadingModeActivity activity) {
        Spanned text = (Spanned) pageView(activity).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one search mark is expected.
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    static int markedAt(ReadingModeActivity activity) {
        Spanned text = (Spanned) pageView(activity).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return text.getSpanStart(spans[0]);
    }

    static float spSize(TextView view) {
        // Dividing the size in pixels by the pixels in 1 sp gives the size in sp; at 2 px per sp,
        // 38 px reads as 19.
        return view.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, view.getResources().getDisplayMetrics());
    }

    static PopupWindow latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    /** A finger moving sideways across CustomScrollView; towardsLeft shows the next page. */
    static void swipe(ReadingModeActivity activity, boolean towardsLeft) {
        View scrollView = activity.findViewById(R.id.scrollView);
        long now = SystemClock.uptimeMillis();
        // The finger moves 350 px: right to left, from x 400 to 50, for the next page; left to
        // right, from 50 to 400, for the previous one.
        float from = towardsLeft ? 400 : 50;
        float to = towardsLeft ? 50 : 400;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 200, 0);
        // The up event comes 100 ms later and 10 px lower, a mostly sideways move.
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, 210, 0);
        scrollView.dispatchTouchEvent(down);
        scrollView.dispatchTouchEvent(up);
        // Events from obtain are recycled once they have been dispatched.
        down.recycle();
        up.recycle();
        // The 500 ms let the page change run before the page is read.
        idleFor(500);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        // 20 seconds is the limit for every wait made through this helper.
        return TestSupport.idleUntil(condition, 20000);
    }

    /** Duration of a WAV written by the engine, read from its size (16 kHz mono 16-bit). */
    static ShadowMediaPlayer.MediaInfo wavInfo(DataSource source) {
        // The data source is compared with each cache file's path; the first file that matches
        // gives the length.
        File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) {
                    // 16-bit mono samples take 2 bytes each, so the bytes after the 44-byte header
                    // divided by 2 × SAMPLE_RATE give seconds; at 16000 Hz, a file of 32044 bytes
                    // gives 1000 ms.
                    return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / (2 * WavTextToSpeechShadow.SAMPLE_RATE)), 0);
                }
            }
        }
        // A source that matches no cache file is given 1000 ms.
        return new ShadowMediaPlayer.MediaInfo(1000, 0);
    }
}
