/*
 * Robolectric tests of MainActivity's language dialog, its voice and flag broadcasts, and leaving
 * with a second Back press. Text-to-speech is ShadowTextToSpeech, with voices registered per test.
 * Each test builds the activity, then calls TestSupport.idleUntil with a condition that is never
 * true, so it idles up to the given limit and the speech engine can start before any click. Flags
 * are checked by the drawable resource id that the ImageButton or ImageView was created from.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** Main screen: the language, voice and speed dialog (job 5) and leaving with Back (job 14). */
@RunWith(RobolectricTestRunner.class)
public class MainLanguageAndExitTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Marks the default locale as available to the shadow engine before any activity starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @Test
    public void languageDialog_speedBarLocaleRowsAndVoiceSelection() throws Exception {
        // The saved speed of 1.5 must come back as seek bar progress 15, that is, speed * 10.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putFloat("playback_speed", 1.5f).commit();
        ShadowTextToSpeech.addVoice(voice("de-de-x-deb-local", Locale.GERMANY));
        ShadowTextToSpeech.addVoice(voice("fr-fr-x-frc-local", Locale.FRANCE));
        ShadowTextToSpeech.addVoice(voice("ja-jp-x-jab-network", Locale.JAPAN));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this only idles until its limit.
        TestSupport.idleUntil(() -> false, 300);

        activity.findViewById(R.id.buttonLang).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> false, 200);
        SeekBar speed = dialog.findViewById(R.id.seekBarPlaybackSpeed);
        assertEquals(15, speed.getProgress());
        // Progress 20 maps back to 2.0, which is saved immediately and shown in the label.
        speed.setProgress(20);
        assertEquals(2.0f, app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getFloat("playback_speed", 0), 0.001);
        assertEquals("Playback Speed: 2.0x", ((TextView) dialog.findViewById(R.id.textViewPlaybackSpeed)).getText().toString());

        LinearLayout rows = dialog.findViewById(R.id.languageSelectionLayout);
        assertEquals(View.VISIBLE, rows.getVisibility());
        // Three voices are registered. The Japanese one is a network voice and is left out,
        // leaving one row each for German and French.
        assertEquals("network voices are left out", 2, rows.getChildCount());
        View germanRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.language_name)).getText().toString();
            int flag = shadowOf(((ImageView) row.findViewById(R.id.language_flag)).getDrawable()).getCreatedFromResId();
            // Each row's flag must match its language: de for German, fr for the other row.
            assertEquals(name, "German".equals(name) ? R.drawable.de : R.drawable.fr, flag);
            if ("German".equals(name)) germanRow = row;
        }
        assertNotNull(germanRow);
        assertEquals("(Germany)", ((TextView) germanRow.findViewById(R.id.language_region)).getText().toString());

        // Picking a row saves the locale as "de_DE" in tts_settings, opens VoiceSelectionActivity
        // with it, switches the main button's flag and closes the dialog.
        germanRow.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceSelectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("de_DE", started.getStringExtra("selectedLocale"));
        assertEquals("de_DE", app.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).getString("selectedLocale", null));
        assertEquals(R.drawable.de, flagOf(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void voiceAndFlagBroadcasts_changeTheVoiceAndTheFlag() {
        ShadowTextToSpeech.addVoice(voice("fr-fr-x-frc-local", Locale.FRANCE));
        ShadowTextToSpeech.addVoice(voice("fr-fr-x-frd-local", Locale.FRANCE));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 300);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        // Two French voices exist, so choosing the second by name shows that the voiceName extra,
        // not just the locale, picks the voice.
        broadcasts.sendBroadcast(new Intent("com.example.UPDATE_TTS_VOICE")
                .putExtra("locale", "fr_FR").putExtra("voiceName", "fr-fr-x-frd-local"));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's speech engine is read from its private ttsSpeak field so its current
        // voice can be checked.
        TextToSpeech engine = ReflectionHelpers.getField(activity, "ttsSpeak");
        assertEquals("fr-fr-x-frd-local", ((ShadowTextToSpeech) Shadow.extract(engine)).getCurrentVoice().getName());

        broadcasts.sendBroadcast(new Intent("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG").putExtra("country_code", "fr"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.fr, flagOf(activity));
        // "zz" matches no flag drawable, so the button falls back to the plain language icon.
        broadcasts.sendBroadcast(new Intent("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG").putExtra("country_code", "zz"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an unknown country shows the plain language icon", R.drawable.language, flagOf(activity));
    }

    @Test
    public void back_exitsOnlyOnASecondPressInTime() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 200);

        // The first press only shows the hint toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());

        // After 2.1 s the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the hint expires
        activity.onBackPressed();
        assertFalse("a late second press only shows the hint again", activity.isFinishing());

        // A press right after the previous one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static int flagOf(MainActivity activity) {
        // Returns the resource id the language button's current drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.buttonLang)).getDrawable()).getCreatedFromResId();
    }

    private static Voice voice(String name, Locale locale) {
        // A voice counts as needing a network connection exactly when its name contains "network".
        // It has no features.
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, name.contains("network"), Collections.emptySet());
    }
}
