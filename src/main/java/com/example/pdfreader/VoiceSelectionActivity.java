/*
 * Shows a dialog of text-to-speech voices for the locale passed in the launching intent, and lets
 * the user preview, pick and download them. The list mixes the platform engine's voices with
 * downloadable neural voice models from a fixed table. onCreate parses the locale, fills the model
 * and address tables, then starts the speech engine; only the engine's success callback builds the
 * dialog and adapter, because the list needs the engine's voices. A row click plays a preview,
 * stores the choice in the "tts_settings" preferences and announces it through local broadcasts.
 * The download button starts background threads for each needed archive, and a main-thread poll of
 * taskCompletionStatus refreshes the list once every archive is unpacked. Closing the dialog ends
 * the activity, except when that poll swaps the dialog for a fresh one.
 */
package com.example.pdfreader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VoiceSelectionActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    private static final String TAG = "VoiceSelectionActivity";
    /**
     * Set when the dialog is built; the gold-voice dialog reaches the adapter through it to redraw
     * the selection circles after applying a choice.
     */
    private ListView listViewVoices;
    /**
     * Created in onCreate with the engine package named there. It supplies the platform voice list
     * for populateVoiceItems and speaks previews of standard voices, and onDestroy stops and shuts
     * it down.
     */
    private TextToSpeech tts;
    /**
     * Parsed once from the intent extra. It filters which voices are listed, is the preferences
     * key under which a standard voice name is stored, and picks the preview sentence for standard
     * voices.
     */
    private Locale selectedLocale;
    /**
     * Plays the packaged audio clip for AI voices; each new preview stops and releases the
     * previous player before replacing it, and onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Subfolder of the app's external files directory holding one folder per model;
     * getDownloadedVoiceModels treats each existing subfolder there as a downloaded model.
     */
    private final String VOICE_MODELS_DIR = "voice_models";

    /**
     * Model folder of the last clicked row or download button. The modelZip fallback address and
     * the completion poll read it, so it must be set before a download starts.
     */
    String currentModelFolder;
    String currentVoiceKey; // The row's key, with its ":sid" suffix, of the voice being downloaded

    /**
     * Filled by mapVoiceModels: the key is a model folder with an optional ":n" speaker suffix,
     * the value holds display name, "(country, language)" and quality level. It must be filled
     * before populateVoiceItems runs.
     */
    private Map<String, String[]> modelDisplayNameMap = new HashMap<>();

    /**
     * Per-archive done flags keyed by task name. Download threads write them and the main-thread
     * poll reads them, hence the concurrent map; a task is put as false before its thread starts
     * and turned true only after its unpack succeeds.
     */
    private final Map<String, Boolean> taskCompletionStatus = new ConcurrentHashMap<>();
    private boolean isUnpackingInProgress = false; // Set while a download is in progress
    private volatile boolean isDownloadFailed = false; // Set when a task failed at both addresses

    /**
     * Pending library check posted by ensureJniLibsAreUpdated, kept so that a later call can
     * cancel it before posting a new one.
     */
    private Runnable updateRunnable;


    /**
     * Rows of the dialog. The adapter keeps this same list object, so populateVoiceItems clears
     * and refills it in place rather than replacing it.
     */
    private List<VoiceItem> voiceItems = new ArrayList<>();
    /**
     * Key of the selected row, either a platform voice name or a model table key; getView fills
     * the selection circle of the row whose key equals it.
     */
    private String selectedVoiceKey = "";

    /**
     * Main-thread handler used for the delayed native library check.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Small progress dialog shown during downloads; created once on first use and reused for later
     * downloads.
     */
    private Dialog loadingDialog = null;

    /**
     * voiceSelectionDialog is the main voice list; the completion poll dismisses and rebuilds it
     * after a download finishes.
     */
    private Dialog voiceSelectionDialog, aiVoiceDialog;

    /**
     * Download address per model table key, filled by populateVoiceModelUrlMap and read by
     * getVoiceModelUrl.
     */
    private Map<String, String> voiceModelUrlMap = new HashMap<>();


    /**
     * Order matters here: both tables must be filled before the engine callback builds the list,
     * and the list is built only inside that callback, after the engine has bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String selectedLocaleString = getIntent().getStringExtra("selectedLocale");
        // The selectedLocale extra must be present, because parseLocale calls split on it
        // directly.
        selectedLocale = parseLocale(selectedLocaleString);

        // Map model folders and their display names
        mapVoiceModels();

        populateVoiceModelUrlMap();

        // The third argument asks for one specific engine package. The callback runs once the
        // engine is bound, and only from then on can getVoices return the voice list the dialog
        // needs.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                showVoiceSelectionDialogUnified();

            } else {
                Log.e(TAG, "TTS initialization failed!");
                Toast.makeText(this, "TTS Initialization failed", Toast.LENGTH_SHORT).show();
                // Without an engine there is nothing to list, so the screen closes right after the
                // toast.
                finish();
            }
        }, "com.google.android.tts");
    }
    /**
     * Builds the list dialog, decides which row starts selected and attaches the adapter. It runs
     * once when the engine starts and again after each finished download, so the rows show fresh
     * download states.
     */
    private void showVoiceSelectionDialogUnified() {
        voiceSelectionDialog = new Dialog(this);
        voiceSelectionDialog.setContentView(R.layout.activity_voice_selection);
        voiceSelectionDialog.setCancelable(true);

        if (voiceSelectionDialog.getWindow() != null) {
            voiceSelectionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Set the width and height before showing the dialog
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(voiceSelectionDialog.getWindow().getAttributes());
            // For example a 1080-pixel-wide screen gives a 972-pixel-wide dialog; the height
            // follows the content.
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9); // 90% of screen width
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Pinned to the trailing edge and centred vertically, with no dimming of the screen
            // behind it.
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.dimAmount = 0f; // Remove dim

            voiceSelectionDialog.getWindow().setAttributes(layoutParams);
        }

        // Populate the ListView
        listViewVoices = voiceSelectionDialog.findViewById(R.id.listViewVoices);
        // Must run before the adapter is created, since the adapter keeps a reference to
        // voiceItems rather than a copy.
        populateVoiceItems();

        // Load saved preferences
        SharedPreferences prefs = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // A stored AI model key wins while its folder is downloaded; otherwise the platform voice
        // stored under the locale string, such as the value under key "en_US", is taken, and if
        // neither exists no row starts selected.
        String savedVoiceModel = getSavedVoiceModel();
        if (!savedVoiceModel.isEmpty()) {
            selectedVoiceKey = savedVoiceModel;
        } else {
            selectedVoiceKey = prefs.getString(selectedLocale.toString(), "");
        }

        // Set adapter
        VoiceAdapter adapter = new VoiceAdapter(this, voiceItems);
        listViewVoices.setAdapter(adapter);

        // Dismissing the dialog by any means ends the activity, so the completion poll removes
        // this listener before it replaces the dialog.
        voiceSelectionDialog.setOnDismissListener(dialog -> finish());
        voiceSelectionDialog.show();
    }


    /**
     * Rebuilds voiceItems in two passes: first the platform voices of the exact selected locale,
     * then AI models from modelDisplayNameMap whose country and English language name match the
     * locale, in a sorted order.
     */
    private void populateVoiceItems() {

        voiceItems.clear();

        // Get friendly names for standard TTS voices
        Map<String, String> voiceNameMap = new HashMap<>();
        voiceNameMap.put("en-us-x-tpf-local", "Ivy");
        voiceNameMap.put("en-us-x-sfg-local", "US Female");
        voiceNameMap.put("en-us-x-iob-local", "Ember");
        voiceNameMap.put("en-us-x-iom-local", "Apollo");
        voiceNameMap.put("en-us-x-tpd-local", "Atlas");
        voiceNameMap.put("en-us-x-iog-local", "Aurora");
        voiceNameMap.put("en-us-x-tpc-local", "Luna");
        voiceNameMap.put("en-us-x-iol-local", "Jasper");
        voiceNameMap.put("en-au-x-auc-local", "Zara");
        voiceNameMap.put("en-au-x-aub-local", "Jack");
        voiceNameMap.put("en-au-x-aua-local", "Matilda");
        voiceNameMap.put("en-au-x-aud-local", "Blake");
        voiceNameMap.put("en-ng-x-tfn-local", "Amina");
        voiceNameMap.put("en-in-x-enc-local", "Meera");
        voiceNameMap.put("en-in-x-end-local", "Karan");
        voiceNameMap.put("en-in-x-ene-local", "Rohan");
        voiceNameMap.put("en-in-x-ena-local", "Asha");
        voiceNameMap.put("en-gb-x-gba-local", "Lily");
        voiceNameMap.put("en-gb-x-rjs-local", "Oliver");
        voiceNameMap.put("en-gb-x-gbg-local", "Poppy");
        voiceNameMap.put("en-gb-x-gbd-local", "Edward");
        voiceNameMap.put("en-gb-x-gbb-local", "James");
        voiceNameMap.put("en-gb-x-gbc-local", "Charlotte");
        voiceNameMap.put("es-es-x-eee-local", "Isabella");
        voiceNameMap.put("es-es-x-eef-local", "Mateo");
        voiceNameMap.put("es-es-x-eea-local", "Valeria");
        voiceNameMap.put("es-es-x-eed-local", "Diego");
        voiceNameMap.put("es-es-x-eec-local", "Camila");
        voiceNameMap.put("es-us-x-esd-local", "Leo");
        voiceNameMap.put("es-us-x-esf-local", "Xavier");
        voiceNameMap.put("es-us-x-esc-local", "Sofia");
        voiceNameMap.put("es-us-x-sfb-local", "Elena");
        voiceNameMap.put("pt-pt-x-pmj-local", "Lucas");
        voiceNameMap.put("pt-pt-x-sfs-local", "Let\u00edcia");
        voiceNameMap.put("pt-pt-x-jmn-local", "Afonso");
        voiceNameMap.put("pt-pt-x-jfb-local", "Luana");
        voiceNameMap.put("pt-br-x-pte-local", "In\u00eas");
        voiceNameMap.put("pt-br-x-afs-local", "Fernanda");
        voiceNameMap.put("pt-br-x-ptd-local", "Pedro");
        voiceNameMap.put("de-de-x-nfh-local", "Klara");
        voiceNameMap.put("de-de-x-deg-local", "Felix");
        voiceNameMap.put("de-de-x-dea-local", "Emilia");
        voiceNameMap.put("de-de-x-deb-local", "Niklas");
        voiceNameMap.put("fr-fr-x-frc-local", "Juliette");
        voiceNameMap.put("fr-fr-x-frb-local", "Hugo");
        voiceNameMap.put("fr-fr-x-fra-local", "Claire");
        voiceNameMap.put("fr-fr-x-vlf-local", "Sophie");
        voiceNameMap.put("fr-fr-x-frd-local", "Maxime");
        voiceNameMap.put("fr-ca-x-cad-local", "Alexandre");
        voiceNameMap.put("fr-ca-x-cac-local", "\u00c9velyne");
        voiceNameMap.put("fr-ca-x-cab-local", "Gabriel");
        voiceNameMap.put("fr-ca-x-caa-local", "Chlo\u00e9");
        voiceNameMap.put("ja-jp-x-jab-local", "Aiko");
        voiceNameMap.put("ja-jp-x-jad-local", "Satoshi");
        voiceNameMap.put("ja-jp-x-jac-local", "Kaito");
        voiceNameMap.put("ja-jp-x-htm-local", "Hana");
        voiceNameMap.put("cmn-tw-x-ctc-local", "Mei-Ling");
        voiceNameMap.put("cmn-tw-x-ctd-local", "Yuan-Tai");
        voiceNameMap.put("cmn-tw-x-cte-local", "Shu-Hao");
        voiceNameMap.put("cmn-cn-x-cce-local", "Lei");
        voiceNameMap.put("cmn-cn-x-ssa-local", "Mei");
        voiceNameMap.put("cmn-cn-x-ccc-local", "Jing");
        voiceNameMap.put("cmn-cn-x-ccd-local", "Chen");
        voiceNameMap.put("ru-ru-x-ruf-local", "Vladimir");
        voiceNameMap.put("ru-ru-x-rue-local", "Svetlana");
        voiceNameMap.put("ru-ru-x-rud-local", "Alexei");
        voiceNameMap.put("ru-ru-x-dfc-local", "Olga");
        voiceNameMap.put("ru-ru-x-ruc-local", "Tatiana");
        voiceNameMap.put("id-id-x-idd-local", "Kukuh");

        // Add standard TTS voices
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                // Exact Locale equality, so a locale built as language "en" and country "US"
                // matches only voices with that same language, country and variant.
                if (voice.getLocale().equals(selectedLocale)) {
                    // Exclude certain voices
                    if (voice.getName().toLowerCase().contains("network") ||
                            voice.getName().toLowerCase().contains("en-us-x-sfg-local") ||
                            voice.getName().toLowerCase().contains("language")) {
                        continue;
                    }

                    String friendlyName = voiceNameMap.getOrDefault(voice.getName(), voice.getName());
                    Log.d(TAG, "Voice added: " + friendlyName);

                    VoiceItem item = new VoiceItem();
                    item.type = VoiceItem.VoiceType.STANDARD;
                    item.displayName = friendlyName;
                    item.technicalName = voice.getName();
                    // Key and technicalName are both the engine name; saveSelectedVoice stores
                    // that same string, so a stored choice matches this row's key the next time
                    // the list opens.
                    item.key = voice.getName();
                    voiceItems.add(item);
                }
            }
        } else {
            // No engine list: a toast tells the user, and the AI models below are still added.
            Log.w(TAG, "No voices available for locale: " + selectedLocale.getDisplayName());
            Toast.makeText(this, "No voices available for this locale", Toast.LENGTH_SHORT).show();
        }

        // Define the custom language order
        List<String> languageOrder = Arrays.asList("en_US", "en_GB", "es_ES", "es_MX", "fr_FR", "de_DE", "ru_RU", "zh_CN");

        // Group AI models by language
        Map<String, List<Map.Entry<String, String[]>>> modelsByLanguage = new HashMap<>();
        for (Map.Entry<String, String[]> entry : modelDisplayNameMap.entrySet()) {
            String key = entry.getKey();
            String language = key.split("-")[0]; // Extract language code from the key
            modelsByLanguage.computeIfAbsent(language, k -> new ArrayList<>()).add(entry);
        }

        // Order models by language
        Comparator<Map.Entry<String, String[]>> modelComparator = (e1, e2) -> {
            // Compare by language based on the custom order
            String lang1 = e1.getKey().split("-")[0];
            String lang2 = e2.getKey().split("-")[0];
            int langIndex1 = languageOrder.indexOf(lang1);
            int langIndex2 = languageOrder.indexOf(lang2);
            if (langIndex1 != -1 && langIndex2 != -1) {
                return Integer.compare(langIndex1, langIndex2);
            } else if (langIndex1 != -1) {
                return -1;
            } else if (langIndex2 != -1) {
                return 1;
            } else {
                return lang1.compareTo(lang2);
            }
        };

        // Sort and flatten the grouped models
        List<Map.Entry<String, String[]>> sortedModelEntries = modelsByLanguage.values().stream()
                .flatMap(List::stream)
                .sorted(modelComparator)
                .collect(Collectors.toList());

        // Add AI voice models from modelDisplayNameMap
        String targetLanguage = selectedLocale.getDisplayLanguage(Locale.ENGLISH);
        String targetCountry = selectedLocale.getCountry();

        // The table lists the Persian voice as "(IR, Arabic)"
        if(targetLanguage.equalsIgnoreCase("Persian"))
            targetLanguage = "Arabic";

        // Each table entry is kept only when both its country code and its language name equal the
        // locale's, ignoring case.
        for (Map.Entry<String, String[]> entry : sortedModelEntries) {
            String modelKey = entry.getKey();
            String[] displayInfo = entry.getValue();

            String displayName = displayInfo[0]; // e.g., "Kareem"
            String languageRegion = displayInfo[1]; // e.g., "(JO, Arabic)"

            // Clean the languageRegion value
            if (languageRegion.startsWith("(") && languageRegion.endsWith(")")) {
                // Turns "(GB, English)" into "GB, English"; a value lacking either bracket is used
                // as it stands.
                languageRegion = languageRegion.substring(1, languageRegion.length() - 1);
            }

            // Split into country and language
            String[] parts = languageRegion.split(",");
            // Splitting "GB, English" gives "GB" and " English", trimmed below; an entry without a
            // comma has one part and is dropped.
            if (parts.length < 2) {
                // Missing data, skip this entry
                continue;
            }
            // With locale en_GB, the row "kokoro-en_US:7" listed as "(GB, English)" passes while
            // "en_US-kate" listed as "(US, English)" does not, so listing follows the table's
            // region, not the folder name.
            String countryCode = parts[0].trim();    // e.g., "JO"
            String languageName = parts[1].trim();   // e.g., "Arabic"

            // Check if language and country match the selected locale
            if (!(countryCode.equalsIgnoreCase(targetCountry) && languageName.equalsIgnoreCase(targetLanguage))) {
                // Do not include in the voiceItems list
                continue;
            }

            // Include in voiceItems list for display
            VoiceItem item = new VoiceItem();
            item.type = VoiceItem.VoiceType.AI;
            item.displayName = displayName;
            // The bracketed form is kept for display, unlike the stripped copy used for matching
            // above.
            item.languageRegion = displayInfo[1];
            item.key = modelKey;

            // "kokoro-multi:45" gives folder "kokoro-multi" and speaker 45; "en_GB-alan" has no
            // ":" and gets speaker 0. A suffix that is not a number throws here.
            String[] modelInfo = modelKey.split(":");
            item.modelFolder = modelInfo[0];
            item.sid = modelInfo.length > 1 ? Integer.parseInt(modelInfo[1]) : 0; // Default to SID 0 if not present
            voiceItems.add(item);
        }

    }

    // Helper to find technical name
    private String getTechnicalVoiceName(String friendlyName, Map<String, String> voiceNameMap) {
        // Reverse lookup through the values: returns the key of the first entry whose label equals
        // friendlyName, or friendlyName itself when no label matches. The scan is linear in the
        // map size.
        for (Map.Entry<String, String> entry : voiceNameMap.entrySet()) {
            if (entry.getValue().equals(friendlyName)) {
                return entry.getKey();
            }
        }
        return friendlyName; // Fallback
    }


    /**
     * Splits on "_": "en_us" becomes language "en" with country "US", "de" becomes language "de"
     * alone, and a string with three or more parts is passed whole as the language.
     */
    private Locale parseLocale(String localeString) {
        String[] parts = localeString.split("_");
        if (parts.length == 1) {
            return new Locale(parts[0].toLowerCase());
        } else if (parts.length == 2) {
            return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
        }
        return new Locale(localeString);
    }

    /**
     * Logs the voice count on success; on failure it shows a toast and closes the screen, the same
     * as the callback given in onCreate.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.d(TAG, "TextToSpeech engine initialized successfully.");
            logAllVoices();
        } else {
            Log.e(TAG, "Failed to initialize TextToSpeech engine.");
            Toast.makeText(this, "TTS Initialization failed", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Logs only the total number of voices, or a warning when the engine gives no list.
     */
    private void logAllVoices() {
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            Log.d(TAG, "Total voices found: " + voices.size());
            for (Voice voice : voices) {
            }
        } else {
            Log.w(TAG, "No voices available from TTS engine.");
        }
    }

    // Shows the information dialog for a 'gold' quality voice and applies the selection on OK
    private void showGoldVoiceDialog(VoiceItem item) {
        // The dialog only gathers the optional opt-out and a confirmation; the item is applied in
        // the OK handler, and Cancel or back leaves the current selection unchanged.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gold_voice);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        CheckBox dontShowAgainCheckBox = dialog.findViewById(R.id.checkboxDontShowAgain);
        Button okButton = dialog.findViewById(R.id.buttonOK);
        Button cancelButton = dialog.findViewById(R.id.buttonCancel);

        // OK applies the item in this order: preview, mark the row, redraw, store the speaker id,
        // drop the locale's stored platform voice, store the model key when downloaded, then send
        // the engine set-up broadcasts.
        okButton.setOnClickListener(v -> {
            // The opt-out is stored only when OK is pressed with the box ticked; the row click
            // reads this same "dont_show_gold_dialog" key before showing the dialog.
            if (dontShowAgainCheckBox.isChecked()) {
                getSharedPreferences("tts_settings", MODE_PRIVATE).edit().putBoolean("dont_show_gold_dialog", true).apply();
            }

            playVoicePreview(item.modelFolder, item.sid);
            selectedVoiceKey = item.key;
            ((BaseAdapter) listViewVoices.getAdapter()).notifyDataSetChanged();
            saveSelectedSid(selectedVoiceKey);
            // Removes the platform voice stored under the locale string, so the AI key stays the
            // only stored choice for this locale.
            getSharedPreferences("tts_settings", MODE_PRIVATE).edit().remove(selectedLocale.toString()).apply();

            if (getDownloadedVoiceModels().contains(item.modelFolder)) {
                saveSelectedVoiceModel(item.key);
            }
            currentModelFolder = item.modelFolder;

            // Broadcasts the model paths and speaker id, or, when the folder is missing, the reset
            // flags instead.
            updateTtsInitialization(item.modelFolder, item.sid);
            dialog.dismiss();
        });

        // The layout may lack a cancel button, so its listener is attached only when one is found;
        // the dialog can still be closed with back because it is cancelable.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.setCancelable(true);
        dialog.show();
    }

    // Helper classes
    public static class VoiceItem {
        public enum VoiceType { STANDARD, AI }
        public VoiceType type;
        public String displayName;
        public String technicalName;
        public String key;
        public String languageRegion;
        public String modelFolder;
        public int sid;
    }

    /**
     * Binds voiceItems to the shared row layout and handles row clicks; it reads and writes the
     * activity's selection state and helpers, which is why it is an inner class.
     */
    public class VoiceAdapter extends BaseAdapter {
        private Context context;
        private List<VoiceItem> items;
        private LayoutInflater inflater;

        public VoiceAdapter(Context context, List<VoiceItem> items) {
            this.context = context;
            // Keeps the caller's list, not a copy, so changes to voiceItems show after
            // notifyDataSetChanged.
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        /**
         * Position doubles as the id, since rows carry no stable id of their own.
         */
        @Override
        public long getItemId(int position) { return position; }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ai_voice_row, parent, false);
            }

            VoiceItem item = items.get(position);
            TextView voiceNameTextView = convertView.findViewById(R.id.voiceName);
            TextView languageRegionTextView = convertView.findViewById(R.id.language_region);
            ImageView qualityIcon = convertView.findViewById(R.id.voice_level_icon);
            View selectionCircle = convertView.findViewById(R.id.selection_circle);
            Button downloadButton = convertView.findViewById(R.id.downloadButton);
            TextView statusText = convertView.findViewById(R.id.statusText);

            voiceNameTextView.setText(item.displayName);

            if (item.type == VoiceItem.VoiceType.AI) {
                // Sets the download button or "Ready" status from what is on disk and wires this
                // row's download click.
                checkAndHandleVoiceModelAvailability(convertView, item.modelFolder, item.key);
                // Show the quality level icon (e.g., gold, silver)
                String[] modelInfo = modelDisplayNameMap.get(item.key);
                if (modelInfo != null && modelInfo.length >= 3) {
                    String qualityLevel = modelInfo[2]; // Quality level like "silver" or "gold"

                    // Dynamically set the quality icon based on the level
                    int iconResId = context.getResources().getIdentifier(
                            qualityLevel.toLowerCase(), "drawable", context.getPackageName());

                    if (iconResId != 0) {
                        qualityIcon.setImageResource(iconResId); // Set dynamic icon
                        qualityIcon.setVisibility(View.VISIBLE); // Show the icon
                    } else {
                        qualityIcon.setVisibility(View.GONE); // Hide icon if no matching drawable
                    }
                } else {
                    qualityIcon.setVisibility(View.GONE); // Hide icon if no quality information
                }
            } else {
                // Platform voices need no download, so they always show "Ready" and no quality
                // icon.
                downloadButton.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Ready");
                // Hide quality icon for standard voices
                qualityIcon.setVisibility(View.GONE);
            }

            if (item.key.equals(selectedVoiceKey)) {
                selectionCircle.setBackgroundResource(R.drawable.circle_filled);
            } else {
                selectionCircle.setBackgroundResource(R.drawable.circle_background);
            }

            // The click differs by type: AI rows may detour through the gold dialog, otherwise
            // they store and broadcast the model choice; standard rows have the engine speak a
            // preview and store the voice name.
            convertView.setOnClickListener(v -> {
                if (item.type == VoiceItem.VoiceType.AI) {
                    // Checks if the user has already downloaded the selected voice model.
                    boolean isDownloaded = getDownloadedVoiceModels().contains(item.modelFolder);

                    // Checks if the selected voice model has a quality level of 'gold'.
                    String[] modelInfo = modelDisplayNameMap.get(item.key);
                    boolean isGoldQuality = modelInfo != null && modelInfo.length >= 3 && modelInfo[2].equalsIgnoreCase("gold");

                    SharedPreferences prefs = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);

                    // If a 'gold' quality voice is selected, is already downloaded, and the user has NOT chosen to suppress the information dialog (via "Don't show this again"), this will display the dialog to the user.
                    if (isGoldQuality && isDownloaded && !prefs.getBoolean("dont_show_gold_dialog", false)) {
                        // Gold voices that are already downloaded show the information dialog
                        // first, unless the user opted out; that dialog's OK button then applies
                        // the choice, so this click stops here.
                        showGoldVoiceDialog(item);
                        return;
                    }

                    // The preview plays from packaged audio, so it works before the model is
                    // downloaded.
                    playVoicePreview(item.modelFolder, item.sid);
                    selectedVoiceKey = item.key;
                    notifyDataSetChanged();
                    saveSelectedSid(selectedVoiceKey);
                    // Drops the platform voice stored under the locale string, so an AI choice and
                    // a stored platform voice for one locale are not both kept.
                    prefs.edit().remove(selectedLocale.toString()).apply();

                    if (getDownloadedVoiceModels().contains(item.modelFolder)) {
                        saveSelectedVoiceModel(item.key);
                    }
                    currentModelFolder = item.modelFolder;

                    // For a model that is not downloaded this sends the reset broadcast and shows
                    // a toast instead, so no model is announced for such a row.
                    updateTtsInitialization(item.modelFolder, item.sid);

                    String countryCode = "";
                    // Derives a lowercase country code for the flag broadcast. "kokoro-en_US"
                    // splits into "kokoro" and "en_US", giving "us"; "kokoro-multi" has no "_"
                    // after the dash, leaving the code empty. Other keys use the part before the
                    // first dash, so "en_GB-alan" gives "gb".
                    if (item.modelFolder.toLowerCase().startsWith("kokoro")) {
                        // For models starting with "kokoro", parse the language code from the model folder
                        // Assuming the model folder is in the format "kokoro-<language>_<country>"
                        String[] folderParts = item.modelFolder.split("-");
                        if (folderParts.length > 1) {
                            String[] langParts = folderParts[1].split("_");
                            if (langParts.length > 1) {
                                countryCode = langParts[1].toLowerCase(); // e.g., "us"
                            }
                        }
                    } else {
                        // For other models, use the key (e.g., "en_US-...") prefix
                        String[] countryParts = item.key.split("-");
                        if (countryParts.length > 0) {
                            String[] langParts = countryParts[0].split("_");
                            if (langParts.length > 1) {
                                countryCode = langParts[1].toLowerCase(); // e.g., "gb" for en_GB
                            }
                        }
                    }

                    // Broadcast the updated country code
                    Intent languageFlagIntent = new Intent("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG");
                    // The same code is broadcast and also stored under "selected_country_code", so
                    // it can be read from preferences as well as received.
                    languageFlagIntent.putExtra("country_code", countryCode);
                    LocalBroadcastManager.getInstance(VoiceSelectionActivity.this).sendBroadcast(languageFlagIntent);

                    // Save country code to SharedPreferences
                    saveCountryCodeToPrefs(countryCode);

                    Log.i("VoiceAdapter", "Updated AI voice selection: " + item.key);

                } else {
                    // Standard voice: the engine speaks a sample sentence in the chosen voice; no
                    // file is involved.
                    playVoicePreview(item.technicalName);
                    selectedVoiceKey = item.key;
                    notifyDataSetChanged();
                    // Clears the stored AI model key before the platform voice is stored under the
                    // locale string.
                    context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit().putString("selectedVoiceModel", "").apply();
                    saveSelectedVoice(selectedLocale, item.technicalName);
                    Log.d("VoiceAdapter", "Standard voice selected: " + item.technicalName);
                }
            });

            return convertView;
        }
    }


    /**
     * Fixed table of AI voices. A key is the model folder name, with ":n" added when one folder
     * holds several speakers, as with "en_GB-semaine:0" and ":1". The value holds the display
     * name, the "(country, language)" text used for locale matching, and the quality level that
     * names the row's icon drawable.
     */
    private void mapVoiceModels() {
        modelDisplayNameMap.put("en_GB-alan", new String[]{"Alan", "(GB, English)", "silver"});
        modelDisplayNameMap.put("en_GB-jenny", new String[]{"Jenny", "(GB, English)", "silver"});
        modelDisplayNameMap.put("en_GB-cori", new String[]{"Cori", "(GB, English)", "silver"});
        modelDisplayNameMap.put("en_GB-semaine:0", new String[]{"Daisy", "(GB, English)", "silver"});
        modelDisplayNameMap.put("en_GB-semaine:1", new String[]{"Felix", "(GB, English)", "silver"});
        modelDisplayNameMap.put("en_US-kate", new String[]{"Kate", "(US, English)", "silver"});
        modelDisplayNameMap.put("en_US-tom", new String[]{"Tom", "(US, English)", "silver"});
        modelDisplayNameMap.put("en_US-kusal", new String[]{"David", "(US, English)", "silver"});
        modelDisplayNameMap.put("en_US-kristin", new String[]{"Kristin", "(US, English)", "silver"});
        modelDisplayNameMap.put("lt_LT-ona", new String[]{"Ona", "(LT, Lithuanian)", "silver"});
        modelDisplayNameMap.put("id_ID-toyo", new String[]{"Toyo", "(ID, Indonesian)", "silver"});
        modelDisplayNameMap.put("fr_FR-upmc:1", new String[]{"Raphael", "(FR, French)", "silver"});
        modelDisplayNameMap.put("fr_FR-upmc:0", new String[]{"C\u00e9line", "(FR, French)", "silver"});
        modelDisplayNameMap.put("fr_FR-siwis", new String[]{"Elyna", "(FR, French)", "silver"});
        modelDisplayNameMap.put("zh_CN-huayan", new String[]{"Huayan", "(CN, Chinese)", "silver"});
        modelDisplayNameMap.put("ar_JO-kareem", new String[]{"Kareem", "(JO, Arabic)", "silver"});
        modelDisplayNameMap.put("ru_RU-dmitri", new String[]{"Dmitri", "(RU, Russian)", "silver"});
        modelDisplayNameMap.put("ru_RU-irina", new String[]{"Irina", "(RU, Russian)", "silver"});
        modelDisplayNameMap.put("ru_RU-ruslan", new String[]{"Ruslan", "(RU, Russian)", "silver"});
        modelDisplayNameMap.put("vi_VN-vais", new String[]{"Vietnamese", "(VN, Vietnamese)", "silver"});
        modelDisplayNameMap.put("ne_NP-google", new String[]{"Nepali", "(NP, Nepali)", "silver"});
        modelDisplayNameMap.put("cs_CZ-jirka", new String[]{"Jirka", "(CZ, Czech)", "silver"});
        modelDisplayNameMap.put("da_DK-arne", new String[]{"Arne", "(DK, Danish)", "silver"});
        modelDisplayNameMap.put("de_DE-thorsten", new String[]{"Thorsten", "(DE, German)", "silver"});
        modelDisplayNameMap.put("es_ES-sharvard", new String[]{"Marco", "(ES, Spanish)", "silver"});
        modelDisplayNameMap.put("es_MX-ald", new String[]{"Samuel", "(MX, Spanish)", "silver"});
        modelDisplayNameMap.put("es_MX-claude", new String[]{"Claude", "(MX, Spanish)", "silver"});
        modelDisplayNameMap.put("fa_IR-gyro", new String[]{"Farhad", "(IR, Arabic)", "silver"});
        modelDisplayNameMap.put("fi_FI-harri", new String[]{"Harri", "(FI, Finnish)", "silver"});
        modelDisplayNameMap.put("hu_HU-anna", new String[]{"Anna", "(HU, Hungarian)", "silver"});
        modelDisplayNameMap.put("hu_HU-berta", new String[]{"Berta", "(HU, Hungarian)", "silver"});
        modelDisplayNameMap.put("is_IS-salka", new String[]{"Salka", "(IS, Icelandic)", "silver"});
        modelDisplayNameMap.put("is_IS-steinn", new String[]{"Steinn", "(IS, Icelandic)", "silver"});
        modelDisplayNameMap.put("kk_KZ-issai:1", new String[]{"Kazakh1", "(KZ, Kazakh)", "silver"});
        modelDisplayNameMap.put("kk_KZ-issai:2", new String[]{"Kazakh2", "(KZ, Kazakh)", "silver"});
        modelDisplayNameMap.put("lv_LV-aivars", new String[]{"Aivars", "(LV, Latvian)", "silver"});
        modelDisplayNameMap.put("nl_BE-nathalie", new String[]{"Nathalie", "(BE, Dutch)", "silver"});
        modelDisplayNameMap.put("nl_BE-rdh", new String[]{"Noah", "(BE, Dutch)", "silver"});
        modelDisplayNameMap.put("no_NO-bjorn", new String[]{"Bjorn", "(NO, Norwegian)", "silver"});
        modelDisplayNameMap.put("pl_PL-bogdan", new String[]{"Bogdan", "(PL, Polish)", "silver"});
        modelDisplayNameMap.put("pl_PL-gosia", new String[]{"Gosia", "(PL, Polish)", "silver"});
        modelDisplayNameMap.put("pt_BR-faber", new String[]{"Faber", "(BR, Portuguese)", "silver"});
        modelDisplayNameMap.put("ro_RO-mihai", new String[]{"Mihai", "(RO, Romanian)", "silver"});
        modelDisplayNameMap.put("sl_SL-artur", new String[]{"Artur", "(SL, Slovenian)", "silver"});
        modelDisplayNameMap.put("sr_RS-serbski_institut:0", new String[]{"Relja", "(RS, Serbian)", "silver"});
        modelDisplayNameMap.put("sr_RS-serbski_institut:1", new String[]{"Nikola", "(RS, Serbian)", "silver"});
        modelDisplayNameMap.put("sv_SE-nils", new String[]{"Nils", "(SE, Swedish)", "silver"});
        modelDisplayNameMap.put("sw_CD-lanfrica", new String[]{"Lanfrica", "(CD, Swahili)", "silver"});
        modelDisplayNameMap.put("tr_TR-balian", new String[]{"Balian", "(TR, Turkish)", "silver"});
        // All kokoro-en_US keys share one folder and differ only by speaker id; some are listed
        // under GB, so they appear for an en_GB locale although the folder name carries en_US.
        modelDisplayNameMap.put("kokoro-en_US:0", new String[]{"Jennifer", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:1", new String[]{"Mia", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:2", new String[]{"Whispa", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:3", new String[]{"Dorothy", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:4", new String[]{"Helen", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:5", new String[]{"Theodore", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:6", new String[]{"Owen", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:7", new String[]{"Aria", "(GB, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:8", new String[]{"Chelsea", "(GB, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:9", new String[]{"Robin", "(GB, English)", "gold"});
        modelDisplayNameMap.put("kokoro-en_US:10", new String[]{"Wilfred", "(GB, English)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:1", new String[]{"Ruby", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:5", new String[]{"Tracy", "(US, English)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:45", new String[]{"Yue", "(CN, Chinese)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:46", new String[]{"Huiqing", "(CN, Chinese)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:48", new String[]{"Xin Yue", "(CN, Chinese)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:49", new String[]{"Heng", "(CN, Chinese)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:50", new String[]{"Lixin", "(CN, Chinese)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:51", new String[]{"Xia", "(CN, Chinese)", "gold"});
        modelDisplayNameMap.put("kokoro-multi:52", new String[]{"Sicong", "(CN, Chinese)", "gold"});
    }


    /**
     * Populates the voice model URL map with model names and their corresponding download URLs.
     */
    private void populateVoiceModelUrlMap() {
        // Keys mirror modelDisplayNameMap. Keys that share a folder, such as the two en_GB-semaine
        // speakers, point to one archive, so one download serves every speaker of that folder.
        voiceModelUrlMap.put("ar_JO-kareem", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/ar_JO-kareem.zip");
        voiceModelUrlMap.put("en_GB-alan", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_GB-alan.zip");
        voiceModelUrlMap.put("en_GB-jenny", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_GB-jenny.zip");
        voiceModelUrlMap.put("en_GB-cori", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_GB-cori.zip");
        voiceModelUrlMap.put("en_GB-semaine:0", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_GB-semaine.zip");
        voiceModelUrlMap.put("en_GB-semaine:1", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_GB-semaine.zip");
        voiceModelUrlMap.put("en_US-kate", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_US-kate.zip");
        voiceModelUrlMap.put("en_US-tom", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_US-tom.zip");
        voiceModelUrlMap.put("en_US-kusal", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_US-kusal.zip");
        voiceModelUrlMap.put("en_US-kristin", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/en_US-kristin.zip");
        voiceModelUrlMap.put("lt_LT-ona", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/lt_LT-ona.zip");
        voiceModelUrlMap.put("id_ID-toyo", "");
        voiceModelUrlMap.put("fr_FR-upmc:1", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/fr_FR-upmc.zip");
        voiceModelUrlMap.put("fr_FR-upmc:0", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/fr_FR-upmc.zip");
        voiceModelUrlMap.put("fr_FR-siwis", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/fr_FR-siwis.zip");
        voiceModelUrlMap.put("zh_CN-huayan", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/zh_CN-huayan.zip");
        voiceModelUrlMap.put("ar_JO-kareem", "");
        voiceModelUrlMap.put("ru_RU-dmitri", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/ru_RU-dmitri.zip");
        voiceModelUrlMap.put("ru_RU-irina", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/ru_RU-irina.zip");
        voiceModelUrlMap.put("ru_RU-ruslan", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/ru_RU-ruslan.zip");
        voiceModelUrlMap.put("vi_VN-vais", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/vi_VN-vais.zip");
        voiceModelUrlMap.put("ne_NP-google", "");
        voiceModelUrlMap.put("cs_CZ-jirka", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/cs_CZ-jirka.zip");
        voiceModelUrlMap.put("da_DK-arne", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/da_DK-arne.zip");
        voiceModelUrlMap.put("de_DE-thorsten", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/de_DE-thorsten.zip");
        voiceModelUrlMap.put("es_ES-sharvard", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/es_ES-sharvard.zip");
        voiceModelUrlMap.put("es_MX-ald", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/es_MX-ald.zip");
        voiceModelUrlMap.put("es_MX-claude", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/es_MX-claude.zip");
        voiceModelUrlMap.put("fa_IR-gyro", "");
        voiceModelUrlMap.put("fi_FI-harri", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/fi_FI-harri.zip");
        voiceModelUrlMap.put("hu_HU-anna", "");
        voiceModelUrlMap.put("hu_HU-berta", "");
        voiceModelUrlMap.put("is_IS-salka", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/is_IS-salka.zip");
        voiceModelUrlMap.put("is_IS-steinn", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/is_IS-steinn.zip");
        voiceModelUrlMap.put("kk_KZ-issai:1", "");
        voiceModelUrlMap.put("kk_KZ-issai:2", "");
        voiceModelUrlMap.put("lv_LV-aivars", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/lv_LV-aivars.zip");
        voiceModelUrlMap.put("nl_BE-nathalie", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/nl_BE-nathalie.zip");
        voiceModelUrlMap.put("nl_BE-rdh", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/nl_BE-rdh.zip");
        voiceModelUrlMap.put("no_NO-bjorn", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/no_NO-bjorn.zip");
        voiceModelUrlMap.put("pl_PL-bogdan", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/pl_PL-bogdan.zip");
        voiceModelUrlMap.put("pl_PL-gosia", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/pl_PL-gosia.zip");
        voiceModelUrlMap.put("pt_BR-faber", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/pt_BR-faber.zip");
        voiceModelUrlMap.put("ro_RO-mihai", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/ro_RO-mihai.zip");
        voiceModelUrlMap.put("sl_SL-artur", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/sl_SI-artur.zip");
        voiceModelUrlMap.put("sr_RS-serbski_institut:0", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/sr_RS-serbski_institut.zip");
        voiceModelUrlMap.put("sr_RS-serbski_institut:1", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/sr_RS-serbski_institut.zip");
        voiceModelUrlMap.put("sv_SE-nils", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/sv_SE-nils.zip");
        voiceModelUrlMap.put("sw_CD-lanfrica", "");
        voiceModelUrlMap.put("tr_TR-balian", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/tr_TR-balian.zip");
        voiceModelUrlMap.put("kokoro-en_US:0", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:1", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:2", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:3", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:4", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:5", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:6", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:7", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:8", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:9", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-en_US:10", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-en_US.zip");
        voiceModelUrlMap.put("kokoro-multi:1", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:5", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:45", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:46", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:48", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:49", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:50", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:51", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
        voiceModelUrlMap.put("kokoro-multi:52", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/kokoro-multi.zip");
    }


    /**
     * Retrieves the download URL for a specific voice model.
     */
    private String getVoiceModelUrl(String modelFolder) {
        // Direct match
        if (voiceModelUrlMap.containsKey(modelFolder)) {
            // Called with a bare folder name; a single-speaker folder such as "en_GB-alan" is
            // itself a key and is found here.
            return voiceModelUrlMap.get(modelFolder);
        }

        // Match by zip file name
        for (String url : voiceModelUrlMap.values()) {
            // Multi-speaker folders such as "kokoro-multi" are not keys, since keys carry ":n", so
            // the address is found by its ending "kokoro-multi.zip". All speakers of one folder
            // share one address, so whichever entry is met first gives the same result. With no
            // match, an address is built from the folder name.
            if (url.endsWith(modelFolder + ".zip")) {
                return url;
            }
        }

        // Fallback to the default download host
        return "https://downloads.example/files/" + modelFolder + ".zip";
    }



    // Helper method to save country code
    private void saveCountryCodeToPrefs(String countryCode) {
        // Stores the code from a row click under "selected_country_code"; apply writes it in the
        // background.
        SharedPreferences prefs = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selected_country_code", countryCode);
        editor.apply();
    }

    /**
     * Tells listeners which model to load. Without a downloaded folder it sends a reset flag
     * broadcast and stores isAIVoice false; otherwise it sends the model paths, then the AI flag
     * with the speaker id, and stores isAIVoice true.
     */
    private void updateTtsInitialization(String modelFolder, int speakerId) {
        List<String> downloadedModels = getDownloadedVoiceModels();
        if (!downloadedModels.contains(modelFolder)) {
            Log.e("TTSInitialization", "Model not downloaded: " + modelFolder);
            Toast.makeText(this, "Selected model is not downloaded.", Toast.LENGTH_SHORT).show();

            // Reset to default values
            Intent resetIntent = new Intent("com.ttstools.voicepal.SET_AI_VOICE_FLAG");
            // Both flags are sent as false, and isAIVoice false is saved as well, so the broadcast
            // and the stored flag agree.
            resetIntent.putExtra("isAIVoice", false);
            resetIntent.putExtra("isKokoro", false);
            saveAiVoiceFlag(false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resetIntent);
            return;
        }

        // Case-insensitive prefix test; kokoro models use a fixed file name and are flagged
        // separately in both broadcasts.
        boolean isKokoro = modelFolder.toLowerCase().startsWith("kokoro");
        String relativeModelPath = VOICE_MODELS_DIR + "/" + modelFolder;
        // For example "en_GB-alan" gives "voice_models/en_GB-alan" with file
        // "en_GB-alan-medium.onnx", while "kokoro-multi" gives "voice_models/kokoro-multi" with
        // "model.onnx". The paths are relative, and the data folder name is the one the download
        // fills under the external files directory.
        String modelFileName = isKokoro ? "model.onnx" : modelFolder + "-medium.onnx";
        String espeakDataFolder = "espeak-ng-data";

        Log.i("TTSInitialization", "Broadcasting model data:");
        Log.i("TTSInitialization", "  Model Directory: " + relativeModelPath);
        Log.i("TTSInitialization", "  Model Name: " + modelFileName);
        Log.i("TTSInitialization", "  Data Directory: " + espeakDataFolder);

        // Broadcast initialization data
        Intent initIntent = new Intent("com.ttstools.voicepal.INITIALIZE_TTS");
        // Sent before the flag broadcast that carries the speaker id; both go through
        // LocalBroadcastManager, so only receivers inside this app get them.
        initIntent.putExtra("modelDir", relativeModelPath);
        initIntent.putExtra("modelName", modelFileName);
        initIntent.putExtra("dataDir", espeakDataFolder);
        initIntent.putExtra("isKokoro", isKokoro);
        LocalBroadcastManager.getInstance(this).sendBroadcast(initIntent);

        // Broadcast AI-specific flags and sid
        Intent aiIntent = new Intent("com.ttstools.voicepal.SET_AI_VOICE_FLAG");
        aiIntent.putExtra("isAIVoice", true);
        aiIntent.putExtra("isKokoro", isKokoro);
        aiIntent.putExtra("sid", speakerId);
        Log.i("TTSInitialization", "  SID: " + speakerId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(aiIntent);

        // Save settings
        saveAiVoiceFlag(true);
        Log.i("TTSInitialization", "Broadcast sent successfully.");
    }

    /**
     * Stores whether an AI voice is active under "isAIVoice"; updateTtsInitialization calls it on
     * both of its paths.
     */
    private void saveAiVoiceFlag(boolean isAIVoice) {
        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAIVoice", isAIVoice);
        editor.apply();
        Log.d("MainActivity", "AI Voice flag saved: " + isAIVoice);
    }

    /**
     * Checks the first ABI the device lists, e.g. "arm64-v8a", and returns true only when both
     * library files exist in jniLibs/<abi> under the external files directory; file content is not
     * checked.
     */
    private boolean areNewJniLibsInstalled() {
        // Determine the current architecture (e.g., "arm64-v8a")
        String currentAbi = Build.SUPPORTED_ABIS[0];

        // External files directory for the architecture
        File jniLibsDir = new File(getExternalFilesDir(null), "jniLibs" + File.separator + currentAbi);

        // Paths to the specific libraries
        File libDependency = new File(jniLibsDir, "libonnxruntime2.so"); // New Dependency Library
        File libMain = new File(jniLibsDir, "libsherpa-onnx-jni2.so");   // New Main Library

        // Debugging Logs
        Log.d("VoiceSelection", "Checking for new libraries in: " + jniLibsDir.getAbsolutePath());
        Log.d("VoiceSelection", "New dependency library exists: " + libDependency.exists());
        Log.d("VoiceSelection", "New main library exists: " + libMain.exists());

        // Return true only if both new dependency and main libraries exist
        return libDependency.exists() && libMain.exists();
    }

    /**
     * Debounced check: a call cancels any check still pending, then posts a new one 60000 ms (one
     * minute) later on the main thread. The check starts JniLibsUpdater only when
     * areNewJniLibsInstalled finds a library missing.
     */
    private void ensureJniLibsAreUpdated() {
        // Remove any existing pending updates
        if (updateRunnable != null) {
            // Without this removal, repeated calls would queue several checks that could each
            // start the updater.
            handler.removeCallbacks(updateRunnable);
        }

        // Create a new task to check for updates
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!areNewJniLibsInstalled()) {
                    Log.d("VoiceSelection", "New JNI libraries not found. Starting updater...");
                    JniLibsUpdater.startUpdate(VoiceSelectionActivity.this);
                } else {
                    Log.d("VoiceSelection", "New JNI libraries are already installed.");
                }
            }
        };

        // Schedule the task with a delay of 60 seconds
        handler.postDelayed(updateRunnable, 60000);
    }




    // Shows the download button or the ready state depending on which required folders exist
    @SuppressLint("SetTextI18n")
    private void checkAndHandleVoiceModelAvailability(View convertView, String modelFolder, String voiceKey) {
        // Decides a row's download state from three folders: the model's own folder, the shared
        // espeak data and the native libraries. The model folder is not created here, so a model
        // shows "Ready" only once something has been unpacked into it.
        File modelsDir = new File(getExternalFilesDir(null), VOICE_MODELS_DIR);
        File targetModelFolder = new File(modelsDir, modelFolder);
        File targetEspeakFolder = new File(getExternalFilesDir(null), "espeak-ng-data");
        File targetJniLibsFolder = new File(getExternalFilesDir(null), "jniLibs");
        // Native libraries count as present in either the external or the internal files
        // directory.
        File internalJniLibsFolder = new File(getFilesDir(), "jniLibs");

        // Ensure all required directories exist
        createDirectory(modelsDir);
        // The shared base folders are created so later downloads have a place to unpack; a
        // creation failure is only logged.
        createDirectory(targetEspeakFolder);
        createDirectory(targetJniLibsFolder);

        // Retrieve views
        Button downloadButton = convertView.findViewById(R.id.downloadButton);
        TextView statusText = convertView.findViewById(R.id.statusText);

        // Validate the required folders
        boolean isModelFolderReady = isDirectoryReady(targetModelFolder);
        boolean isEspeakFolderReady = isDirectoryReady(targetEspeakFolder);
        boolean isJniLibsFolderReady = isDirectoryReady(targetJniLibsFolder) || isDirectoryReady(internalJniLibsFolder);

        // Set button's content description
        if (modelDisplayNameMap.containsKey(modelFolder)) {
            // Keys carry ":n" for multi-speaker models, so only a single-speaker folder such as
            // "en_GB-alan" finds its entry here, giving "Download Alan (GB, English) voice";
            // others get the generic description.
            String[] modelInfo = modelDisplayNameMap.get(modelFolder);
            downloadButton.setContentDescription("Download " + modelInfo[0] + " " + modelInfo[1] + " voice");
        } else {
            Log.w("VoiceModelCheck", "No display name found for model folder: " + modelFolder);
            downloadButton.setContentDescription("Download voice model");
        }

        // Handle UI based on folder status
        if (isModelFolderReady && isEspeakFolderReady && isJniLibsFolderReady) {
            // All three folders are non-empty: the row shows "Ready" and the button is hidden.
            Log.d("VoiceModelCheck", "All required directories exist and are non-empty.");
            downloadButton.setVisibility(View.GONE);
            statusText.setText("Ready");
            statusText.setVisibility(View.VISIBLE);
        } else {
            Log.d("VoiceModelCheck", "One or more required folders are missing or empty. Showing 'Download' button.");
            // The readiness flags computed above are captured by the click listener below, so a
            // click fetches what was missing when the row was drawn.
            downloadButton.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);

            // Set button click listener for downloading missing folders
            downloadButton.setOnClickListener(v -> {
                // Ignores clicks while a download runs; the flag is set by the download thread and
                // cleared by the completion poll.
                if (isUnpackingInProgress) {
                    return;
                }
                Log.d("DownloadAction", "Download button clicked for model: " + modelFolder);

                // Both fields must be set before the tasks start: the modelZip fallback address
                // and the completion poll read them later from a background thread and the main
                // thread.
                currentModelFolder = modelFolder;
                currentVoiceKey = voiceKey;
                // Cleared so the poll for this new download does not stop on a failure left from
                // an earlier one.
                isDownloadFailed = false;

                // Determine what to download
                Map<String, String> downloadTasks = new HashMap<>();
                // The model archive is always fetched; the shared archives only when their folders
                // were missing or empty.
                downloadTasks.put("modelZip", getVoiceModelUrl(modelFolder));
                if (!isEspeakFolderReady)
                    downloadTasks.put("espeakZip", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/espeak-ng-data.zip");
                if (!isJniLibsFolderReady)
                    downloadTasks.put("jniLibsZip", "https://objectstorage.us-ashburn-1.oraclecloud.com/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/jniLibs3.zip");

                // Update UI for download start
                downloadButton.setEnabled(false);
                downloadButton.setText("");
                // One progress drawable serves every task of this click, so each task's thread
                // updates the same bar.
                ProgressBarDrawable progressDrawable = new ProgressBarDrawable(downloadButton);

                // Start downloading and unpacking each task
                for (Map.Entry<String, String> task : downloadTasks.entrySet()) {
                    String taskName = task.getKey();
                    String taskUrl = task.getValue();
                    // Each task writes its own cache file named after the task, so tasks running
                    // at once do not overwrite each other's archive.
                    File localZipFile = new File(getCacheDir(), taskName + ".zip");

                    // Set the correct target folder
                    File targetDirectory;
                    // The model archive unpacks into voice_models/<folder>, the others into their
                    // shared folders; unpackZip strips a top folder that repeats the target's
                    // name.
                    if ("modelZip".equals(taskName)) {
                        targetDirectory = targetModelFolder; // Download voice model to voice_models/modelFolder
                    } else if ("espeakZip".equals(taskName)) {
                        targetDirectory = targetEspeakFolder; // Download espeak-ng-data to its folder
                    } else {
                        targetDirectory = targetJniLibsFolder; // Download jniLibs to its folder
                    }

                    // Mark task as incomplete (false) at the beginning
                    taskCompletionStatus.put(taskName, false);

                    // Each task is put as false just before its threads start, and only its own
                    // download thread turns it true.
                    Log.d("DownloadAction", "Downloading " + taskUrl + " to " + localZipFile.getAbsolutePath());
                    // Returns at once; all the work runs on new threads.
                    downloadWithProgress(taskUrl, localZipFile, targetDirectory, progressDrawable, downloadButton, statusText, taskName);
                }
            });
        }
    }

    // Helper to create a directory if it doesn't exist
    private void createDirectory(File directory) {
        // Creates missing parent folders too; a failure is only logged, and later steps then find
        // the folder missing or empty.
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                Log.d("DirectoryCheck", "Created directory: " + directory.getAbsolutePath());
            } else {
                Log.e("DirectoryCheck", "Failed to create directory: " + directory.getAbsolutePath());
            }
        }
    }

    // Helper to validate if a directory is ready
    private boolean isDirectoryReady(File directory) {
        // Ready means an existing directory with at least one entry. listFiles returns null when
        // the folder cannot be read, which also counts as not ready; the entries themselves are
        // not inspected.
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                Log.d("DirectoryCheck", "Directory is ready: " + directory.getAbsolutePath());
                return true;
            } else {
                Log.d("DirectoryCheck", "Directory is empty: " + directory.getAbsolutePath());
            }
        } else {
            Log.d("DirectoryCheck", "Directory does not exist: " + directory.getAbsolutePath());
        }
        return false;
    }

    // Method to handle downloading and unpacking for a task
    private void downloadAndUnpack(String taskUrl, File localZipFile, File targetFolder, String taskName) {
        // Runs on its own thread: download to localZipFile, unpack into targetFolder, delete the
        // archive, then mark the task true. An IOException switches once to a second address; if
        // that also fails, isDownloadFailed is set and an error dialog is shown.
        new Thread(() -> {
            try {
                Log.d("DownloadAndUnpack", "Starting download from URL: " + taskUrl);

                // Ensure the target directory exists
                if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                    // The target folder exists from this point on, even if the download later
                    // fails.
                    throw new IOException("Failed to create target directory: " + targetFolder.getAbsolutePath());
                }

                // Open input stream from the URL
                URL url = new URL(DownloadHost.resolve(VoiceSelectionActivity.this, taskUrl));
                // The address passes through DownloadHost.resolve before opening.
                // HttpURLConnection's getInputStream throws an IOException for HTTP error
                // responses, so a failed request lands in the catch below.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Both streams close at the end of this block even on failure, so the archive is
                // complete on disk before unpacking reads it.
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(localZipFile)) {

                    // Copies in 1024-byte chunks until read returns -1; the byte total is only
                    // logged.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    long totalBytesRead = 0;

                    // Write the downloaded data to the local zip file
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                    }
                    Log.d("DownloadAndUnpack", "Downloaded " + totalBytesRead + " bytes to " + localZipFile.getAbsolutePath());
                }

                // Unpack the zip file
                unpackZip(localZipFile, targetFolder);

                // Delete the zip file after unpacking
                if (localZipFile.exists() && localZipFile.delete()) {
                    Log.d("DownloadAndUnpack", "Deleted zip file: " + localZipFile.getAbsolutePath());
                } else {
                    Log.w("DownloadAndUnpack", "Failed to delete zip file: " + localZipFile.getAbsolutePath());
                }

                // Mark task as complete
                taskCompletionStatus.put(taskName, true);
                Log.d("TaskStatus", "Task " + taskName + " marked as complete.");

            } catch (IOException e) {
                // This catch covers network, file and unpack errors alike, because unpackZip
                // rethrows its IOException.
                Log.e("DownloadError", "Failed to download or unpack zip from " + taskUrl, e);

                String fallbackUrl;

                // Picks the second address by task name; the model one is built from the
                // currentModelFolder field, not from this call's arguments.
                switch (taskName) {
                    case "modelZip":
                        fallbackUrl = "https://downloads.example/files/" + currentModelFolder + ".zip";
                        break;
                    case "jniLibsZip":
                        fallbackUrl = "https://downloads.example/files/jniLibs3.zip";
                        break;
                    case "espeakZip":
                        fallbackUrl = "https://downloads.example/files/espeak-ng-data.zip";
                        break;
                    default:
                        fallbackUrl = ""; // No fallback defined for this task
                        break;
                }

                // Check if fallback URL is valid and not the same as the taskUrl
                if (!taskUrl.equals(fallbackUrl) && !fallbackUrl.isEmpty()) {
                    // The retry passes fallbackUrl as its taskUrl, so a failed retry finds the two
                    // addresses equal and goes to the error branch; each task is tried at most
                    // twice. If the first address already equals the second, it is tried only
                    // once.
                    Log.d("DownloadError", "Falling back to original URL: " + fallbackUrl);
                    // Runs on yet another thread with the same cache file, folder and task name;
                    // the current thread ends right after.
                    downloadAndUnpack(fallbackUrl, localZipFile, targetFolder, taskName);
                } else {
                    // Volatile so the main-thread poll sees it; the task's flag stays false, which
                    // keeps the poll from reporting completion.
                    isDownloadFailed = true;
                    // The dialog must be built on the UI thread, not on this download thread.
                    runOnUiThread(() -> {
                        new AlertDialog.Builder(VoiceSelectionActivity.this)
                                .setTitle("Error")
                                .setMessage("Download failed, please try again")
                                .setPositiveButton("OK", null)
                                .show();
                    });
                }
            }
        }).start();
    }



    // Method to unpack zip file
    private void unpackZip(File zipFile, File targetFolder) throws IOException {
        // Extracts every entry of zipFile into targetFolder, removing a leading folder that
        // repeats the target's name and refusing entries that resolve outside the target. The
        // first error aborts the whole unpack and is rethrown; files already written stay on disk.
        Log.d("UnpackZip", "Unpacking zip file: " + zipFile.getAbsolutePath() + " to " + targetFolder.getAbsolutePath());

        // The try-with-resources closes the zip stream on every path, including the rethrow.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                Log.d("UnpackZip", "Processing entry: " + entryName);

                // Strip root directory from the entry path if it matches the target folder name
                String strippedEntryName = entryName;
                // With target "en_GB-alan", the entry "en_GB-alan/model.onnx" becomes
                // "model.onnx"; an archive without that top folder is extracted as it is.
                if (entryName.startsWith(targetFolder.getName() + "/")) {
                    strippedEntryName = entryName.substring(targetFolder.getName().length() + 1); // Remove root folder
                }

                // Skip if it's the root folder itself
                if (strippedEntryName.isEmpty()) {
                    // The top folder entry itself, e.g. "en_GB-alan/", strips to nothing and is
                    // skipped, since the target already exists.
                    Log.d("UnpackZip", "Skipping root directory in zip: " + entryName);
                    continue;
                }

                // Resolve the output file path
                File outputFile = new File(targetFolder, strippedEntryName);

                // Reject entries that would be written outside the target folder
                if (!outputFile.getCanonicalPath().startsWith(targetFolder.getCanonicalPath() + File.separator)) {
                    // The canonical path must lie below the target plus a separator, so "../x" is
                    // refused, and a sibling such as "en_GB-alan2" cannot pass as a prefix match.
                    throw new IOException("Zip entry is outside the target directory: " + entryName);
                }

                Log.d("UnpackZip", "Extracting entry: " + strippedEntryName + " to " + outputFile.getAbsolutePath());

                // Handle directories
                if (zipEntry.isDirectory()) {
                    // Directory entries only create folders; the canonical check above has already
                    // run for them too.
                    if (!outputFile.exists() && !outputFile.mkdirs()) {
                        throw new IOException("Failed to create directory: " + outputFile.getAbsolutePath());
                    }
                    continue;
                }

                // Ensure the file's parent directory exists
                if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                    // An archive may list files without their folder entries, so parent folders
                    // are made on demand.
                    if (!outputFile.getParentFile().mkdirs()) {
                        throw new IOException("Failed to create directory: " + outputFile.getParentFile().getAbsolutePath());
                    }
                }

                // Write file content
                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one file.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    outputFile.delete(); // A partly written file must not be taken for a whole one
                    throw e;
                }

                Log.d("UnpackZip", "Extracted file: " + outputFile.getAbsolutePath());
            }
            Log.d("UnpackZip", "Unpacking complete for: " + zipFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("UnpackError", "Failed to unpack zip: " + zipFile.getAbsolutePath(), e);
            // Rethrown after logging so that downloadAndUnpack's catch can try the second address.
            throw e;
        }
    }


    // Simulate download with progress and unpack after download
    private void downloadWithProgress(String taskUrl, File localZipFile, File targetFolder, ProgressBarDrawable progressDrawable, Button downloadButton, TextView statusText, String taskName) {
        // Starts the real download, then drives the shared progress bar on a timer unrelated to
        // the actual transfer, and finally, for the model task only, starts the completion poll.
        new Thread(() -> {
            try {
                // Set on a background thread; the download click reads it to refuse a second
                // download, and the poll clears it.
                isUnpackingInProgress = true;
                // downloadAndUnpack starts a further thread and returns at once, so its errors
                // never reach the catch below; they are handled inside it.
                downloadAndUnpack(taskUrl, localZipFile, targetFolder, taskName);

                // Steps 0, 8, ..., 96: thirteen updates 1300 ms apart, about 16.9 seconds in all,
                // whatever the real download takes.
                for (int i = 0; i <= 100; i += 8) {
                    Thread.sleep(1300); // Simulate download progress

                    final int progress = i;
                    runOnUiThread(() -> progressDrawable.setProgress(progress));
                }

                // Check unpack status periodically, from one of the tasks only, so that one check
                // runs per download
                if ("modelZip".equals(taskName)) {
                    // Every download includes the model task, so exactly one poll starts per
                    // download, and it begins only after the timed steps above.
                    periodicallyCheckUnpackingStatus(downloadButton, statusText);
                }

            } catch (Exception e) {
                // Reached mainly if the sleep is interrupted; the button is re-enabled as "Retry"
                // on the UI thread.
                Log.e("DownloadError", "Failed to download or unpack: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    downloadButton.setEnabled(true);
                    downloadButton.setText("Retry");
                });
            }
        }).start();
    }

    /**
     * Polls on the main thread every 500 ms until every flag in taskCompletionStatus is true or
     * isDownloadFailed is set. While waiting it keeps the small loading dialog shown; on success
     * it stores and applies the new model and rebuilds the list dialog; on failure it offers
     * "Retry".
     */
    private void periodicallyCheckUnpackingStatus(Button downloadButton, TextView statusText) {
        // A fresh main-looper handler per poll; its runnables run on the main thread, so the UI
        // work here needs no thread switch.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Check if all tasks are marked complete
                boolean allCompleted = taskCompletionStatus.values().stream().allMatch(complete -> complete);

                // The completion test comes before the failure test; a failed task's flag stays
                // false, so a failed download cannot pass it.
                if (allCompleted) {
                    // All tasks are complete
                    runOnUiThread(() -> {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        downloadButton.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText("Ready");

                        // Initialize TTS with the downloaded voice model and the row's speaker
                        if (currentModelFolder != null) {
                            // The speaker id comes from the key: "kokoro-multi:45" gives 45, while
                            // "en_GB-alan" has no suffix and gives 0, and saveSelectedSid then
                            // leaves the stored id unchanged.
                            String[] keyParts = currentVoiceKey.split(":");
                            saveSelectedVoiceModel(currentVoiceKey);
                            saveSelectedSid(currentVoiceKey);
                            updateTtsInitialization(currentModelFolder, keyParts.length > 1 ? Integer.parseInt(keyParts[1]) : 0);
                        }

                        // Show the voice selection dialog again, in place of the one the download
                        // started from (closing that one must not finish the screen)
                        voiceSelectionDialog.setOnDismissListener(null);
                        voiceSelectionDialog.dismiss();
                        // The rebuilt dialog re-runs populateVoiceItems and re-reads the stored
                        // model key, so the new row shows "Ready" with its selection circle
                        // filled.
                        showVoiceSelectionDialogUnified();

                        isUnpackingInProgress = false; // Clear download in progress flag
                    });
                } else if (isDownloadFailed) {
                    // A task failed at both addresses: stop checking and let the user retry
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // This branch already runs on the main thread, so the views are updated
                    // directly; no further poll is posted.
                    downloadButton.setEnabled(true);
                    downloadButton.setText("Retry");
                    isUnpackingInProgress = false; // Clear download in progress flag
                } else {
                    // Show loading dialog only if it's not already showing
                    runOnUiThread(() -> {
                        // Checked again here, so repeated polls show the loading dialog only once.
                        if (loadingDialog == null || !loadingDialog.isShowing()) {
                            showLoadingDialogNearButton(downloadButton);
                        }
                    });

                    // Reposting this same runnable is what repeats the poll; the success and
                    // failure branches end it by not posting.
                    handler.postDelayed(this, 500); // Check every 500ms
                }
            }
        });
    }


    /**
     * Creates the non-cancelable loading dialog on the first call, placing its top-left corner at
     * the button's screen position; later calls only show it again at that first position. The
     * completion poll dismisses it.
     */
    private void showLoadingDialogNearButton(Button downloadButton) {
        // Initialize the dialog if it's not already created
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(R.layout.custom_loading_dialog_mini);
            loadingDialog.setCancelable(false);

            if (loadingDialog.getWindow() != null) {
                // Clear the background and set the position
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Get the button's screen coordinates
                int[] buttonLocation = new int[2];
                // Screen coordinates are read only when the dialog is first built; if the button
                // moves later, the dialog does not follow.
                downloadButton.getLocationOnScreen(buttonLocation);

                int x = buttonLocation[0]; // Button's left position
                int y = buttonLocation[1]; // Button's top position

                Window window = loadingDialog.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // TOP|LEFT gravity makes x and y offsets from the screen's top-left corner.
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.x = x; // Set X position
                layoutParams.y = y; // Set Y position
                window.setAttributes(layoutParams);
            }

            // Show the dialog
            loadingDialog.show();
        } else if (!loadingDialog.isShowing()) {
            // Show the existing dialog if not already showing
            loadingDialog.show();
        }
    }



    /**
     * Plays the packaged clip for an AI voice: any engine speech is stopped, the previous player
     * released, and a new player prepared asynchronously so the main thread does not wait for
     * decoding.
     */
    private void playVoicePreview(String modelFolder, int sid) {
        try {
            // Stops a platform-voice preview so that two previews do not overlap.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();

            // Preview file name is the model folder, with "-<sid>" appended for non-zero speaker ids
            String assetPath = "audio_preview/" + modelFolder + (sid != 0 ? "-" + sid : "") + ".mp3";
            // For example folder "kokoro-multi" with speaker 45 gives
            // "audio_preview/kokoro-multi-45.mp3", and "en_GB-alan" with speaker 0 gives
            // "audio_preview/en_GB-alan.mp3". openFd needs the asset stored uncompressed in the
            // package.
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            // Playback starts from the prepared callback, once asynchronous preparation completes.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A missing asset only prints the stack trace; the new player stays unprepared and
            // nothing plays.
            e.printStackTrace();
        }
    }

    /**
     * Lists the names of subfolders of voice_models. It checks only that a folder exists, not that
     * it holds files, unlike the row's readiness test; downloadAndUnpack creates the target folder
     * before fetching.
     */
    private List<String> getDownloadedVoiceModels() {
        File modelsDir = new File(getExternalFilesDir(null), VOICE_MODELS_DIR);
        List<String> downloadedModels = new ArrayList<>();

        if (modelsDir.exists() && modelsDir.isDirectory()) {
            File[] subDirs = modelsDir.listFiles();
            if (subDirs != null) {
                for (File subDir : subDirs) {
                    // Plain files in voice_models are ignored; only folders count as models.
                    if (subDir.isDirectory()) {
                        downloadedModels.add(subDir.getName());
                    }
                }
            }
        }
        Log.i("DownloadedVoiceModels", "Available models: " + downloadedModels);
        return downloadedModels;
    }

    /**
     * Previews a platform voice: selects it on the engine, stops any AI clip, and speaks a
     * sentence chosen by the selected locale.
     */
    private void playVoicePreview(String technicalVoiceName) {
        // Exact name match; when none matches, the engine keeps its current voice.
        for (Voice voice : tts.getVoices()) {
            if (voice.getName().equals(technicalVoiceName)) {
                tts.setVoice(voice);
                break;
            }
        }
        // Sentences keyed by locale string in the form Locale.toString gives, such as "en_US"; a
        // key without a country part matches only a locale that has no country.
        HashMap<String, String> previewTexts = new HashMap<>();

        previewTexts.put("en_GB", "Hello, I can read English text. Just click the download button to use this voice.");
        previewTexts.put("en_US", "Hello, I can read English text. Just click the download button to use this voice.");
        previewTexts.put("en_AU", "Hello, I can read English text. Just click the download button to use this voice.");
        previewTexts.put("en_IN", "Hello, I can read English text. Just click the download button to use this voice.");
        previewTexts.put("en_NG", "Hello, I can read English text. Just click the download button to use this voice.");

        previewTexts.put("hi_IN", "\u092f\u0939 \u091a\u092f\u0928\u093f\u0924 \u0906\u0935\u093e\u091c \u0915\u093e \u0928\u092e\u0942\u0928\u093e \u092a\u0942\u0930\u094d\u0935\u093e\u0935\u0932\u094b\u0915\u0928 \u0939\u0948\u0964");
        previewTexts.put("it_IT", "Ciao, so leggere il testo italiano. Basta cliccare sul pulsante di download per usare questa voce.");
        previewTexts.put("as_IN", "\u098f\u0987\u099f\u09cb \u09ac\u09be\u099a\u09a8\u09bf\u09f0 \u09aa\u09c2\u09f0\u09cd\u09ac \u09aa\u09cd\u09f0\u09a6\u09f0\u09cd\u09b6\u09a8\u0964");

        previewTexts.put("fr_FR",
                "Bonjour, je peux lire un texte en fran\u00e7ais. Cliquez simplement sur le bouton de t\u00e9l\u00e9chargement pour utiliser cette voix.");
        previewTexts.put("fr_CA",
                "Bonjour, je peux lire un texte en fran\u00e7ais. Cliquez simplement sur le bouton de t\u00e9l\u00e9chargement pour utiliser cette voix.");
        previewTexts.put("pl_PL", "To jest przyk\u0142ad g\u0142osu, kt\u00f3ry zosta\u0142 wybrany.");
        previewTexts.put("sv_SE", "Detta \u00e4r en exempelvisning av den valda r\u00f6sten.");
        previewTexts.put("ar", "\u0647\u0630\u0627 \u0647\u0648 \u0627\u0644\u0645\u0639\u0627\u064a\u0646\u0629 \u0627\u0644\u0635\u0648\u062a\u064a\u0629 \u0627\u0644\u0645\u062d\u062f\u062f\u0629.");
        previewTexts.put("ur_PK", "\u06cc\u06c1 \u0645\u0646\u062a\u062e\u0628 \u0622\u0648\u0627\u0632 \u06a9\u0627 \u067e\u06cc\u0634 \u0646\u0638\u0627\u0631\u06c1 \u06c1\u06d2\u06d4");
        previewTexts.put("zh_CN", "\u8fd9\u662f\u6240\u9009\u58f0\u97f3\u7684\u793a\u4f8b\u9884\u89c8\u3002");
        previewTexts.put("es_ES",
                "Hola, puedo leer textos en espa\u00f1ol. Solo haz clic en el bot\u00f3n de descarga para usar esta voz.");
        previewTexts.put("es_US",
                "Hola, puedo leer textos en espa\u00f1ol. Solo haz clic en el bot\u00f3n de descarga para usar esta voz.");
        previewTexts.put("tr_TR", "Bu, se\u00e7ilen sesin \u00f6n izlemesidir.");
        previewTexts.put("ru_RU",
                "\u041f\u0440\u0438\u0432\u0435\u0442, \u044f \u043c\u043e\u0433\u0443 \u0447\u0438\u0442\u0430\u0442\u044c \u0440\u0443\u0441\u0441\u043a\u0438\u0439 \u0442\u0435\u043a\u0441\u0442. \u041f\u0440\u043e\u0441\u0442\u043e \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438, \u0447\u0442\u043e\u0431\u044b \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u044d\u0442\u043e\u0442 \u0433\u043e\u043b\u043e\u0441.");
        previewTexts.put("da_DK", "Dette er en pr\u00f8ve af den valgte stemme.");
        previewTexts.put("ja_JP", "\u3053\u308c\u306f\u9078\u629e\u3055\u308c\u305f\u97f3\u58f0\u306e\u30b5\u30f3\u30d7\u30eb\u30d7\u30ec\u30d3\u30e5\u30fc\u3067\u3059\u3002");
        previewTexts.put("de_DE", "Dies ist eine Beispielvorschau der ausgew\u00e4hlten Stimme.");
        previewTexts.put("nl_NL", "Dit is een voorbeeld van de geselecteerde stem.");
        previewTexts.put("nl_BE", "Dit is een voorbeeld van de geselecteerde stem.");
        previewTexts.put("bn_BD", "\u098f\u099f\u09bf \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09bf\u09a4 \u09ad\u09af\u09bc\u09c7\u09b8\u09c7\u09b0 \u098f\u0995\u099f\u09bf \u0989\u09a6\u09be\u09b9\u09b0\u09a3 \u09aa\u09cd\u09b0\u09be\u0995\u09a6\u09b0\u09cd\u09b6\u09a8\u0964");
        previewTexts.put("bn_IN", "\u098f\u099f\u09bf \u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09bf\u09a4 \u09ad\u09af\u09bc\u09c7\u09b8\u09c7\u09b0 \u098f\u0995\u099f\u09bf \u0989\u09a6\u09be\u09b9\u09b0\u09a3 \u09aa\u09cd\u09b0\u09be\u0995\u09a6\u09b0\u09cd\u09b6\u09a8\u0964");
        previewTexts.put("ta_IN", "\u0b87\u0ba4\u0bc1 \u0ba4\u0bc7\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc6\u0b9f\u0bc1\u0b95\u0bcd\u0b95\u0baa\u0bcd\u0baa\u0b9f\u0bcd\u0b9f \u0b95\u0bc1\u0bb0\u0bb2\u0bbf\u0ba9\u0bcd \u0bae\u0bbe\u0ba4\u0bbf\u0bb0\u0bbf \u0bae\u0bc1\u0ba9\u0bcd\u0ba9\u0bcb\u0b9f\u0bcd\u0b9f\u0bae\u0bcd.");
        previewTexts.put("ml_IN", "\u0d07\u0d24\u0d4d \u0d24\u0d3f\u0d30\u0d1e\u0d4d\u0d1e\u0d46\u0d1f\u0d41\u0d15\u0d4d\u0d15\u0d2a\u0d4d\u0d2a\u0d46\u0d1f\u0d4d\u0d1f \u0d36\u0d2c\u0d4d\u0d26\u0d24\u0d4d\u0d24\u0d3f\u0d28\u0d4d\u0d31\u0d46 \u0d38\u0d3e\u0d2e\u0d4d\u0d2a\u0d3f\u0d33\u0d4d\u200d \u0d2e\u0d41\u0d28\u0d4d\u200d\u0d28\u0d3f\u0d30\u0d35\u0d15\u0d3e\u0d36\u0d2e\u0d3e\u0d23\u0d4d.");
        previewTexts.put("pt_BR", "Ol\u00e1, eu consigo ler texto em portugu\u00eas. Basta clicar no bot\u00e3o de download para usar esta voz.");
        previewTexts.put("pt_PT",
                "Ol\u00e1, sei ler textos em portugu\u00eas. Basta clicar no bot\u00e3o de download para utilizar esta voz.");
        previewTexts.put("uk_UA", "\u0426\u0435 \u043f\u0440\u0438\u043a\u043b\u0430\u0434 \u043f\u043e\u043f\u0435\u0440\u0435\u0434\u043d\u044c\u043e\u0433\u043e \u043f\u0435\u0440\u0435\u0433\u043b\u044f\u0434\u0443 \u0432\u0438\u0431\u0440\u0430\u043d\u043e\u0433\u043e \u0433\u043e\u043b\u043e\u0441\u0443.");
        previewTexts.put("iw_IL", "\u05d6\u05d5\u05d4\u05d9 \u05ea\u05e6\u05d5\u05d2\u05d4 \u05de\u05e7\u05d3\u05d9\u05de\u05d4 \u05e9\u05dc \u05d4\u05d3\u05d2\u05d9\u05de\u05d4 \u05e9\u05dc \u05d4\u05e7\u05d5\u05dc \u05e9\u05e0\u05d1\u05d7\u05e8.");
        previewTexts.put("vi_VN", "\u0110\u00e2y l\u00e0 b\u1ea3n xem tr\u01b0\u1edbc c\u1ee7a gi\u1ecdng n\u00f3i \u0111\u00e3 ch\u1ecdn.");
        previewTexts.put("kn_IN", "\u0c87\u0ca6\u0cc1 \u0c86\u0caf\u0ccd\u0ca6 \u0ca7\u0ccd\u0cb5\u0ca8\u0cbf\u0caf \u0cae\u0cbe\u0ca6\u0cb0\u0cbf \u0caa\u0cc2\u0cb0\u0ccd\u0cb5\u0ca8\u0ccb\u0c9f\u0cb5\u0cbe\u0c97\u0cbf\u0ca6\u0cc6.");
        previewTexts.put("fil_PH", "Ito ay isang sample preview ng napiling boses.");
        previewTexts.put("el_GR", "\u0391\u03c5\u03c4\u03ae \u03b5\u03af\u03bd\u03b1\u03b9 \u03bc\u03b9\u03b1 \u03c0\u03c1\u03bf\u03b5\u03c0\u03b9\u03c3\u03ba\u03cc\u03c0\u03b7\u03c3\u03b7 \u03c4\u03bf\u03c5 \u03b5\u03c0\u03b9\u03bb\u03b5\u03b3\u03bc\u03ad\u03bd\u03bf\u03c5 \u03b4\u03b5\u03af\u03b3\u03bc\u03b1\u03c4\u03bf\u03c2 \u03c6\u03c9\u03bd\u03ae\u03c2.");
        previewTexts.put("he_IL", "\u05d6\u05d4\u05d5 \u05ea\u05e6\u05d5\u05d2\u05d4 \u05de\u05e7\u05d3\u05d9\u05de\u05d4 \u05e9\u05dc \u05d4\u05d3\u05d2\u05d9\u05de\u05d4 \u05e9\u05dc \u05d4\u05e7\u05d5\u05dc \u05e9\u05e0\u05d1\u05d7\u05e8.");
        previewTexts.put("in_ID", "Ini adalah pratinjau sampel dari suara yang dipilih.");
        previewTexts.put("th_TH", "\u0e19\u0e35\u0e48\u0e04\u0e37\u0e2d\u0e15\u0e31\u0e27\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e02\u0e2d\u0e07\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01.");
        previewTexts.put("ko_KR", "\uc774\uac83\uc740 \uc120\ud0dd\ud55c \ubaa9\uc18c\ub9ac\uc758 \uc0d8\ud50c \ubbf8\ub9ac \ubcf4\uae30\uc785\ub2c8\ub2e4.");
        previewTexts.put("gu_IN", "\u0a86 \u0aaa\u0ab8\u0a82\u0aa6 \u0a95\u0ab0\u0abe\u0aaf\u0ac7\u0ab2 \u0a85\u0ab5\u0abe\u0a9c\u0aa8\u0ac1\u0a82 \u0aa8\u0aae\u0ac2\u0aa8\u0ac1\u0a82 \u0aaa\u0ac2\u0ab0\u0acd\u0ab5\u0aa6\u0ab0\u0acd\u0ab6\u0aa8 \u0a9b\u0ac7.");
        previewTexts.put("fi_FI", "T\u00e4m\u00e4 on esikatselu valitusta \u00e4\u00e4nest\u00e4.");
        previewTexts.put("cs_CZ", "Toto je uk\u00e1zka vybran\u00e9ho hlasu.");
        previewTexts.put("sk_SK", "Toto je uk\u00e1\u017eka vybran\u00e9ho hlasu.");
        previewTexts.put("ne_NP", "\u092f\u094b \u091a\u092f\u0928\u093f\u0924 \u0906\u0935\u093e\u091c\u0915\u094b \u0928\u092e\u0942\u0928\u093e \u092a\u0942\u0930\u094d\u0935\u093e\u0935\u0932\u094b\u0915\u0928 \u0939\u094b\u0964");
        previewTexts.put("nb_NO", "Dette er en eksempelvisning av den valgte stemmen.");
        previewTexts.put("sl_SI", "To je primer predogleda izbranega glasu.");
        previewTexts.put("sw_KE", "Hii ni hakikisho la sauti iliyochaguliwa.");
        previewTexts.put("cy_GB", "Dyma flas ar y llais a ddewiswyd.");
        previewTexts.put("si_LK", "\u0db8\u0dd9\u0dba \u0dad\u0dda\u0dbb\u0dd6 \u0dc4\u0dac \u0db4\u0dd2\u0dc5\u0dd2\u0db6\u0db3 \u0dc0\u0dd2\u0dc3\u0dca\u0dad\u0dbb \u0db4\u0dd9\u0db1\u0dca\u0dc0\u0dd3\u0db8\u0d9a\u0dd2.");
        previewTexts.put("et_EE", "See on valitud h\u00e4\u00e4le n\u00e4idisvaade.");
        previewTexts.put("sq_AL", "Ky \u00ebsht\u00eb nj\u00eb parashikim i shembullit t\u00eb z\u00ebrit t\u00eb zgjedhur.");
        previewTexts.put("bs_BA", "Ovo je primjer odabranog glasa.");
        previewTexts.put("hu_HU", "Ez egy mintael\u0151zetes a kiv\u00e1lasztott hanghoz.");
        previewTexts.put("lv_LV", "\u0160is ir izv\u0113l\u0113t\u0101s balss priek\u0161skat\u012bjums.");
        previewTexts.put("ro_RO", "Aceasta este o previzualizare a vocii selectate.");
        previewTexts.put("km_KH", "\u1793\u17c1\u17c7\u1782\u17ba\u1787\u17b6\u1780\u17b6\u179a\u1798\u17be\u179b\u1787\u17b6\u1798\u17bb\u1793\u1793\u17c3\u179f\u17c6\u17a1\u17c1\u1784\u178a\u17c2\u179b\u1794\u17b6\u1793\u1787\u17d2\u179a\u17be\u179f\u17d4");
        previewTexts.put("yi", "\u05d3\u05d0\u05e1 \u05d0\u05d9\u05d6 \u05d0\u05b7 \u05de\u05d5\u05e1\u05d8\u05e2\u05e8 \u05e4\u05bc\u05e8\u05d9\u05d5\u05d5\u05d9\u05d5 \u05e4\u05d5\u05df \u05d3\u05e2\u05e8 \u05d0\u05d5\u05d9\u05e1\u05d2\u05e2\u05e7\u05dc\u05d9\u05d1\u05df \u05e7\u05d5\u05dc.");
        previewTexts.put("hr_HR", "Ovo je primjer odabranog glasa.");
        previewTexts.put("su_ID", "Ieu mangrupikeun conto pratinjau tina sora anu kapilih.");
        previewTexts.put("mr_IN", "\u0939\u0947 \u0928\u093f\u0935\u0921\u0932\u0947\u0932\u094d\u092f\u093e \u0906\u0935\u093e\u091c\u093e\u091a\u0947 \u0928\u092e\u0941\u0928\u093e \u092a\u0942\u0930\u094d\u0935\u093e\u0935\u0932\u094b\u0915\u0928 \u0906\u0939\u0947.");
        previewTexts.put("pa_IN", "\u0a07\u0a39 \u0a1a\u0a41\u0a23\u0a40 \u0a17\u0a08 \u0a06\u0a35\u0a3e\u0a1c\u0a3c \u0a26\u0a3e \u0a28\u0a2e\u0a42\u0a28\u0a3e \u0a2a\u0a42\u0a30\u0a35 \u0a26\u0a30\u0a38\u0a3c\u0a28 \u0a39\u0a48\u0964");
        previewTexts.put("zh_TW", "\u9019\u662f\u6240\u9078\u8a9e\u97f3\u7684\u793a\u4f8b\u9810\u89bd\u3002");
        previewTexts.put("is_IS", "\u00deetta er s\u00fdnishorn af valinni r\u00f6dd.");
        previewTexts.put("ca_ES", "Aquesta \u00e9s una vista pr\u00e8via de mostra de la veu seleccionada.");
        previewTexts.put("lt_LT", "Tai yra pasirinkto balso pavyzdys.");
        previewTexts.put("ms_MY", "Ini adalah pratonton contoh suara yang dipilih.");
        previewTexts.put("bg_BG", "\u0422\u043e\u0432\u0430 \u0435 \u043f\u0440\u0438\u043c\u0435\u0440 \u0437\u0430 \u043f\u0440\u0435\u0433\u043b\u0435\u0434 \u043d\u0430 \u0438\u0437\u0431\u0440\u0430\u043d\u0438\u044f \u0433\u043b\u0430\u0441.");
        previewTexts.put("yue_HK", "\u9019\u662f\u6240\u9078\u8072\u97f3\u7684\u793a\u4f8b\u9810\u89bd\u3002");
        previewTexts.put("jv_ID", "Iki minangka pratayang conto saka swara sing dipilih.");
        previewTexts.put("te_IN", "\u0c07\u0c26\u0c3f \u0c0e\u0c02\u0c1a\u0c41\u0c15\u0c41\u0c28\u0c4d\u0c28 \u0c38\u0c4d\u0c35\u0c30\u0c3e\u0c28\u0c3f\u0c15\u0c3f \u0c38\u0c02\u0c2c\u0c02\u0c27\u0c3f\u0c02\u0c1a\u0c3f\u0c28 \u0c28\u0c2e\u0c42\u0c28\u0c3e \u0c2a\u0c4d\u0c30\u0c3f\u0c35\u0c4d\u0c2f\u0c42.");

        // Stops an AI clip so it does not play over the engine's speech; the player itself is
        // released later.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // For example locale de_DE picks the "de_DE" sentence, while an unlisted locale such as
        // en_ZA gets the default English sentence.
        String previewText = previewTexts.getOrDefault(selectedLocale.toString(),
                "This is a sample preview of the selected voice.");
        // QUEUE_FLUSH drops any speech still queued, so a quick second click cuts off the first
        // preview; the utterance id labels this preview.
        tts.speak(previewText, TextToSpeech.QUEUE_FLUSH, null, "TTS_VOICE_PREVIEW");
    }


    /**
     * Stores the platform voice under the locale string, e.g. key "en_US", which is the key
     * showVoiceSelectionDialogUnified reads, then announces the change with a local broadcast
     * carrying the locale and voice name.
     */
    private void saveSelectedVoice(Locale locale, String technicalVoiceName) {
        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(locale.toString(), technicalVoiceName);
        editor.apply();

        // Broadcast the updated voice
        Intent intent = new Intent("com.example.UPDATE_TTS_VOICE");
        intent.putExtra("locale", locale.toString());
        intent.putExtra("voiceName", technicalVoiceName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Log.d(TAG, "Voice " + technicalVoiceName + " saved and LocalBroadcast sent for locale " + locale.getDisplayName());
    }

    /**
     * Stores the number after ":" under "selectedSid": "kokoro-multi:45" stores 45. A key with no
     * ":" or with a non-numeric suffix writes nothing, leaving any earlier value in place.
     */
    private void saveSelectedSid(String key) {
        String[] parts = key.split(":");
        if (parts.length < 2) {
            Log.e("saveSelectedSid", "Invalid key format. No SID found: " + key);
            return;
        }
        int sid;
        try {
            sid = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            Log.e("saveSelectedSid", "Failed to parse SID from key: " + key, e);
            return;
        }

        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectedSid", sid);
        Log.i("saveSelectedSid", "Saved SID: " + sid);
        editor.apply();
    }


    /**
     * Stores the full key, speaker suffix included, under "selectedVoiceModel", but only when its
     * folder part names a downloaded model; otherwise it logs and stores nothing.
     */
    private void saveSelectedVoiceModel(String voiceKey) {
        // Parse the key to remove any ":sid" suffix
        String normalizedModelFolder = voiceKey.split(":")[0];

        // Check if the model is downloaded
        if (!getDownloadedVoiceModels().contains(normalizedModelFolder)) {
            Log.e("saveSelectedVoiceModel", "Cannot save model. Not downloaded: " + voiceKey);
            return;
        }

        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selectedVoiceModel", voiceKey); // Save the full key including any ":sid" suffix
        Log.i("saveSelectedVoiceModel", "Saved voice model: " + voiceKey);

        editor.apply();
    }



    /**
     * Returns the stored model key while its folder part is still a downloaded model, otherwise an
     * empty string, which makes the list use the platform voice stored for the locale. Removing a
     * model folder thus drops that choice without touching the preference.
     */
    private String getSavedVoiceModel() {
        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);

        // Retrieve the saved model folder from preferences
        String savedModelFolder = prefs.getString("selectedVoiceModel", "");

        // Parse the saved model folder to remove any :sid suffix
        String normalizedModelFolder = savedModelFolder.split(":")[0];

        // Check if the normalized model folder name is in the list of downloaded models
        if (!getDownloadedVoiceModels().contains(normalizedModelFolder)) {
            Log.e("getSavedVoiceModel", "Saved model is not downloaded: " + savedModelFolder);
            return "";
        }

        Log.i("getSavedVoiceModel", "Retrieved saved voice model: " + savedModelFolder);
        return savedModelFolder;
    }


    /**
     * Releases the preview player and stops and shuts down the engine connection before the
     * activity goes away; neither is used after this point.
     */
    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }


}
