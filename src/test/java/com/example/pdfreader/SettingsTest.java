/*
 * Drives the settings screen under Robolectric and checks each control against the store another
 * part of the app reads. The folder pickers write tree URIs to app_settings and take persisted
 * permissions, the font dialog writes an asset path to app_preferences, and the home page goes to
 * WebBrowserPrefs. The finalisation seek bar is checked all the way to a SpeechToTextHelper
 * listening intent. A fresh SettingsActivity is built before each test, and tests that need a
 * second instance or lifecycle control build their own. Preference files are read straight from
 * the application context, so a value counts only if it was committed where another screen would
 * look.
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
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Settings: each value is shown and saved where the code that uses it reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The screen under test, rebuilt before every test.
     */
    private SettingsActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so views and their saved values are in place
        // before any click.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private SharedPreferences prefs(String name) {
        // Each name is its own file; the tests use app_settings, app_preferences and
        // WebBrowserPrefs.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Picks a folder in the system's tree picker for the given button. */
    private void pickTree(int buttonId, Uri tree) {
        // The click must start the picker; getNextStartedActivity pops it from the shadow's queue,
        // so each call sees only the newest unread start.
        activity.findViewById(buttonId).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Answers the picker as the system does on success, with the chosen tree URI as the result
        // data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void pdfAndMp3FoldersArePickedShownAndSaved() {
        Uri pdfTree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APDFs");
        Uri mp3Tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAudio");
        pickTree(R.id.buttonChooseDirectory, pdfTree);
        pickTree(R.id.buttonChooseDirectoryMp3, mp3Tree);

        // The label shows the tree URI's decoded path: %3A in primary%3APDFs becomes a colon,
        // giving /tree/primary:PDFs.
        assertEquals("Save PDF files to: /tree/primary:PDFs",
                ((TextView) activity.findViewById(R.id.textViewChosenDirectory)).getText().toString());
        assertEquals("Save MP3 files to: /tree/primary:Audio",
                ((TextView) activity.findViewById(R.id.textViewChosenDirectoryMp3)).getText().toString());
        assertEquals(pdfTree.toString(), prefs("app_settings").getString("pdf_directory", null));
        // The MP3 conversion reads its folder from here.
        assertEquals(mp3Tree.toString(), prefs("app_settings").getString("mp3_directory", null));
        // Two trees were picked, so two persisted grants are expected, one per folder.
        assertEquals(2, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size());

        // A cancelled picker keeps the folder.
        activity.findViewById(R.id.buttonChooseDirectory).performClick();
        // A cancelled result carries no data intent, and the saved PDF folder must be left as it
        // was.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(pdfTree.toString(), prefs("app_settings").getString("pdf_directory", null));
    }

    @Test
    public void fontFromAssetsIsSavedAsTheAssetPathReadingModeLoads() {
        activity.findViewById(R.id.buttonChangeFont).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // -1 marks "not found"; the loop keeps the last matching index.
        int serif = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("DejaVuSerif.ttf".equals(list.getAdapter().getItem(i))) {
                serif = i;
            }
        }
        assertTrue("assets/fonts holds DejaVuSerif.ttf", serif >= 0);
        // performItemClick with the adapter's own row view fires the dialog's item listener as a
        // tap would.
        list.performItemClick(list.getAdapter().getView(serif, null, list), serif, serif);

        String saved = prefs("app_preferences").getString("selected_font", null);
        // The saved value is the path under assets with its folder prefix, not the bare file name
        // shown in the list.
        assertEquals("fonts/DejaVuSerif.ttf", saved);
        // Proves the saved string is accepted as-is by Typeface.createFromAsset.
        assertNotNull(Typeface.createFromAsset(activity.getAssets(), saved));
        assertEquals("Selected Font: DejaVuSerif.ttf",
                ((TextView) activity.findViewById(R.id.textViewChosenFont)).getText().toString());
    }

    @Test
    public void voiceSettingsAndSystemSpeechLanguageSettingsOpen() {
        activity.findViewById(R.id.buttonVoiceSettings).performClick();
        // The voice settings button opens VoiceSettingsActivity by explicit component.
        assertEquals(VoiceSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttonSetSpeechLanguage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonOpenLanguageSettings).performClick();
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Opening the system locale settings also dismisses the language dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void leavingTheScreenShutsItsSpeechEngineDown() throws Exception {
        // Built here rather than reusing activity, so the test can drive pause, stop and destroy
        // itself.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The engine is read before destroy, so this reference is left to inspect afterwards.
        TextToSpeech tts = TestSupport.field(screen.get(), "tts");
        screen.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void addPdfToLibraryCheckboxIsSaved() {
        CheckBox box = activity.findViewById(R.id.checkboxAddPdfToLibrary);
        // With no stored value the box starts checked, so the default is on.
        assertTrue("unset reads as on", box.isChecked());
        box.performClick();
        // The default of true passed here means the assertion holds only if false was actually
        // written.
        assertFalse(prefs("app_settings").getBoolean("add_pdf_to_library", true));
        // Reopened, the screen shows the saved state.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.checkboxAddPdfToLibrary)).isChecked());
    }

    @Test
    public void homePageIsSavedWhereTheBrowserReadsItAndAnEmptyOneIsRefused() {
        activity.findViewById(R.id.buttonSetHomePage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText url = dialog.findViewById(R.id.editHomePageUrl);
        // With nothing saved, the field is prefilled with the default home page.
        assertEquals("https://www.google.com", url.getText().toString());

        url.setText("   ");
        dialog.findViewById(R.id.buttonSave).performClick();
        // Whitespace-only input is refused: the dialog stays open and no key is written.
        assertTrue(dialog.isShowing());
        assertFalse(prefs("WebBrowserPrefs").contains("homePageUrl"));

        url.setText(" https://example.org/start ");
        dialog.findViewById(R.id.buttonSave).performClick();
        // The input is trimmed before saving, and a successful save closes the dialog.
        assertFalse(dialog.isShowing());
        // WebBrowserFragment.getHomePageFromPreferences reads this file and key.
        assertEquals("https://example.org/start", prefs("WebBrowserPrefs").getString("homePageUrl", ""));
    }

    @Test
    public void finalisationTimeIsShownSavedAndUsedBySpeechRecognition() {
        SeekBar bar = activity.findViewById(R.id.sbFinalizationTime);
        TextView value = activity.findViewById(R.id.tvFinalizationTimeValue);
        // Progress 2100 is shown as 2.60 seconds: the label adds 500 ms to the bar's value, and
        // 2100 + 500 = 2600 ms.
        assertEquals(2100, bar.getProgress());
        assertEquals("2.60 seconds", value.getText().toString());

        // 4500 + 500 = 5000 ms, shown as 5.00 seconds and later expected in the recognizer intent.
        bar.setProgress(4500);
        assertEquals("5.00 seconds", value.getText().toString());

        // A helper built after the change, with no-op callbacks, so the seek bar's value must have
        // been stored where the helper finds it.
        SpeechToTextHelper helper = new SpeechToTextHelper(activity, new SpeechToTextHelper.SpeechToTextListener() {
            @Override public void onSpeechResults(String recognizedText) {}
            @Override public void onSpeechError() {}
        });
        helper.startListening();
        // Idling lets any work startListening posted to the main looper run before the recognizer
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listening = shadowOf(recognizer).getLastRecognizerIntent();
        // -1 is only the fallback; 5000 shows the bar's 4500 plus the 500 ms offset reaching the
        // silence-length extra.
        assertEquals(5000, listening.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, -1));
    }
}
