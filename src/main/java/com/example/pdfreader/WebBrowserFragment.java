/*
 * Hosts an in-app web browser in a fragment and links the page to the host activity through
 * WebBrowserFragmentListener, which the host must implement. onCreateView wires the address bar,
 * buttons and WebView, then picks what to show: a URL passed in the "url" argument, else the home
 * page saved in shared preferences, else a tutorial text. Page scripts report text selections
 * through a JavaScript bridge, which moves a floating share-audio button. The readability.js asset
 * is run on demand to pull the main article HTML, which goes to the listener for saving, speech or
 * MP3. The static lastUrl keeps the last visited address across instances, and the lifecycle
 * methods toggle the host's read button, route back presses through the page history and release
 * the speech engine.
 */
package com.example.pdfreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WebBrowserFragment extends Fragment {

    private static final String TAG = "WebBrowserFragment";
    private WebView webViewBrowser;
    private EditText websiteAddress;
    private LinearLayout websiteControls;
    private ImageButton buttonBack, buttonExit, buttonGo, buttonRefresh,buttonWebMenu;
    /**
     * Set from the host in onAttach and cleared in onDetach, so every use of it in this class
     * checks for null first.
     */
    private WebBrowserFragmentListener listener;
    private CustomWebViewActionModeCallback webViewActionModeCallback;
    /**
     * Floating button from button_layout2, laid over the root FrameLayout; text selection shows
     * and moves it, and it is hidden when the selection becomes empty or after a click.
     */
    private Button customButton2;
    private View buttonLayout2;
    /**
     * Shown in place of the WebView when no URL was passed and no home page is saved.
     */
    TextView tutorialTextView;
    /**
     * Speech engine created in each onCreateView and shut down in onDestroyView.
     */
    private TextToSpeech ttsSave;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails here with a RuntimeException
        // rather than later, when a page callback fires.
        if (context instanceof WebBrowserFragmentListener) {
            listener = (WebBrowserFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement WebBrowserFragmentListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_browser, container, false);

        // Initialize UI components
        webViewBrowser = view.findViewById(R.id.webViewBrowser);
        websiteAddress = view.findViewById(R.id.websiteAddress);
        websiteControls = view.findViewById(R.id.websiteControls);
        buttonGo = view.findViewById(R.id.buttonGo);
        buttonRefresh = view.findViewById(R.id.buttonRefresh);
        buttonWebMenu = view.findViewById(R.id.buttonWebMenu);
        // Inflate and add the button_layout2 to the fragment
        View buttonLayout2 = inflater.inflate(R.layout.button_layout2, container, false);
        customButton2 = buttonLayout2.findViewById(R.id.custombutton2);
        tutorialTextView = view.findViewById(R.id.tutorialTextView);

        FrameLayout rootLayout = view.findViewById(R.id.fragmentWebBrowser_root_layout);
        rootLayout.addView(buttonLayout2);

        ImageButton buttonHome = view.findViewById(R.id.buttonHome);
        // Home button: an empty saved home page means none was set, so the user only gets a toast
        // and the screen stays as it is.
        buttonHome.setOnClickListener(v -> {
            // Fetch the home page from shared preferences
            String homePageUrl = getHomePageFromPreferences();

            if (!homePageUrl.isEmpty()) {
                // Hide the TutorialView and show WebView
                hideTutorialView();
                webViewBrowser.setVisibility(View.VISIBLE);

                // Load the home page
                openFenixBrowser(homePageUrl);
            } else {
                Toast.makeText(getContext(), "Home page not set.", Toast.LENGTH_SHORT).show();
            }
        });

        // On a successful engine start the language is set to British English; a failure is only
        // logged. The third argument asks for a specific TTS engine package.
        ttsSave = new TextToSpeech(getContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                ttsSave.setLanguage(Locale.UK);
            } else {
                Log.e("TTS", "Initialization failed");
            }
        }, "com.google.android.tts");

        // JavaScript and DOM storage are switched on here, before any page is loaded further down,
        // so the first page already runs with them.
        configureWebView();
        // Handle "Go" action in the WebView's navigation bar
        websiteAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts both the keyboard's Go action and a hardware Enter key-down; returning
                // true consumes the event, and anything else falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    loadWebsite();
                    return true;
                }
                return false;
            }
        });
        // Needs webViewBrowser already found, as it installs the page-finished hook and the
        // AndroidInterface bridge on it.
        setupWebViewActionMode();

        // Handle "Go" button click
        buttonGo.setOnClickListener(v -> loadWebsite());

        // Handle "Refresh" button click
        buttonRefresh.setOnClickListener(v -> webViewBrowser.reload());

        buttonWebMenu.setOnClickListener(v -> showWebMenu());

        // Handle initial URL loading
        Bundle args = getArguments();
        // Three outcomes: a non-empty "url" argument wins; otherwise a saved home page opens; with
        // neither, only the tutorial shows and the WebView is hidden. An argument that is present
        // but empty behaves like no argument, so {"url": ""} with a saved home page opens the home
        // page.
        if (args != null && args.containsKey("url")) {
            String url = args.getString("url", "");

            if (!url.isEmpty()) {
                // If a specific URL was passed, load it in the WebView
                tutorialTextView.setVisibility(View.GONE);
                webViewBrowser.setVisibility(View.VISIBLE);
                openFenixBrowser(url);
            } else {
                // No URL provided, check for home page in SharedPreferences
                String homePageUrl = getHomePageFromPreferences();

                if (homePageUrl.isEmpty()) {
                    // Home page is empty: show TutorialTextView and hide WebView
                    tutorialTextView.setVisibility(View.VISIBLE);
                    webViewBrowser.setVisibility(View.GONE);
                } else {
                    // Home page is available: open home page in WebView
                    tutorialTextView.setVisibility(View.GONE);
                    webViewBrowser.setVisibility(View.VISIBLE);
                    openFenixBrowser(homePageUrl);
                }
            }
        } else {
            // No "url" argument passed, handle home page logic
            String homePageUrl = getHomePageFromPreferences();

            if (homePageUrl.isEmpty()) {
                // Home page is empty: show TutorialTextView and hide WebView
                tutorialTextView.setVisibility(View.VISIBLE);
                webViewBrowser.setVisibility(View.GONE);
            } else {
                // Home page is available: open home page in WebView
                tutorialTextView.setVisibility(View.GONE);
                webViewBrowser.setVisibility(View.VISIBLE);
                openFenixBrowser(homePageUrl);
            }
        }

        // Observe visibility of WebBrowserFragment
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            boolean isVisible = view.getVisibility() == View.VISIBLE;
            Log.d("WebBrowserFragment", "WebBrowserFragment view visibility changed: " + (isVisible ? "VISIBLE" : "NOT VISIBLE"));
        });

        // Hands the configured WebView to the host once the view exists; onAttach runs before
        // onCreateView, so the listener is normally set by now.
        if (listener != null) {
            listener.onWebViewInitialized(webViewBrowser);
        }

        return view;
    }

    private void loadWebsite() {
        String url = websiteAddress.getText().toString().trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        hideTutorialView();
        webViewBrowser.setVisibility(View.VISIBLE);
        webViewBrowser.loadUrl(url);

    }
    public void hideTutorialView() {
        if (tutorialTextView != null) {
            tutorialTextView.setVisibility(View.GONE);
            Log.d("WebBrowserFragment", "hiding tutorial text view");
        }
    }

    /**
     * Static, so one value is shared by all instances and outlives any single fragment for the
     * life of the process; onStop writes it.
     */
    private static String lastUrl = ""; // Save URL in a static class variable

    public static void setLastUrl(String url) {
        lastUrl = url;
    }

    public static String getLastUrl() {
        return lastUrl;
    }

    /**
     * requireContext throws if the fragment is not attached. The default "" stands for no home
     * page set, which each caller tests with isEmpty.
     */
    private String getHomePageFromPreferences() {
        SharedPreferences preferences = requireContext().getSharedPreferences("WebBrowserPrefs", Context.MODE_PRIVATE);
        return preferences.getString("homePageUrl", "");
    }

    /**
     * Null-safe entry for the host: before the view exists it only hides the tutorial if present.
     * Unlike openFenixBrowser it does not make the WebView or the controls visible.
     */
    public void loadUrl(String url) {
        hideTutorialView();

        if (webViewBrowser != null) {
            webViewBrowser.loadUrl(url);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends false to the host's read-button update while this fragment is resumed; onPause
        // sends true.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateButtonReadVisibility(false);
        }

        // Bound to this fragment's lifecycle, so the dispatcher uses the callback only while the
        // fragment is at least started and drops it for good when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d("WebBrowserFragment", "Back button pressed in WebBrowserFragment");

                // Handle back navigation for WebView
                if (webViewBrowser.canGoBack()) {
                    Log.d("WebBrowserFragment", "WebView can go back, navigating back in WebView");
                    webViewBrowser.goBack();
                } else {
                    Log.d("WebBrowserFragment", "WebView cannot go back, delegating back press to activity");
                    // Disabling first matters: the activity's onBackPressed goes back through the
                    // same dispatcher, and an enabled callback here would catch the press again
                    // instead of letting the host navigate.
                    setEnabled(false); // Disable this callback
                    requireActivity().onBackPressed(); // Let the host activity handle back navigation
                }
            }
        });

        Log.d("WebBrowserFragment", "WebBrowserFragment is resumed and should be visible.");
        Log.d("WebBrowserFragment", "WebBrowserFragment visibility (using isVisible()): " + isVisible());
    }

    /**
     * Public, null-safe checks for a host that routes back presses itself; before onCreateView
     * they report false or do nothing.
     */
    public boolean canGoBack() {
        // Return true if the WebView can navigate back
        return webViewBrowser != null && webViewBrowser.canGoBack();
    }

    public void goBack() {
        if (webViewBrowser != null && webViewBrowser.canGoBack()) {
            webViewBrowser.goBack();
        }
    }


    private void configureWebView() {
        WebSettings webSettings = webViewBrowser.getSettings();
        // JavaScript is needed by the selection bridge and the readability scripts run through
        // evaluateJavascript; DOM storage lets pages use localStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Add JavaScript interface
        webViewBrowser.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");

        webViewBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each page finishes loading, runs injectJavaScript against it.
                injectJavaScript();
            }
        });

        webViewBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("WebView", "Console: " + consoleMessage.message()
                        + " [Line " + consoleMessage.lineNumber() + "]"
                        + " Source: " + consoleMessage.sourceId());
                // Returning true tells WebView the message was handled here; each message is
                // logged with its line number and source.
                return true;
            }
        });
    }





    // Report text selections from the page to the JavaScript interface
    private void setupWebViewActionMode() {
        webViewBrowser.getSettings().setJavaScriptEnabled(true);

        webViewBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The script attached below fires on every selectionchange that has a range,
                // sending the text and its bounding box from getBoundingClientRect
                // (viewport-relative CSS pixels) to the bridge; an empty selection sends '' with
                // zeros, which hides the button.
                super.onPageFinished(view, url);

                // Attach the JavaScript listener for selection changes
                view.evaluateJavascript("(function() {" +
                        "    document.onselectionchange = function() {" +
                        "        var selection = window.getSelection();" +
                        "        if (selection.rangeCount > 0) {" +
                        "            var range = selection.getRangeAt(0);" +
                        "            var rect = range.getBoundingClientRect();" +
                        "            var selectedText = selection.toString();" +
                        "            if (selectedText.length > 0) {" +
                        "                window.AndroidInterface.onTextSelectedWithPosition(" +
                        "                   selectedText, rect.left, rect.top, rect.right, rect.bottom);" +
                        "            } else {" +
                        "                window.AndroidInterface.onTextSelectedWithPosition('', 0, 0, 0, 0);" +
                        "            }" +
                        "        }" +
                        "    };" +
                        "})();", null);
            }
        });

        webViewBrowser.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");
    }

    private void showShareAudioButtonAtPosition(String selectedText, float selectionLeft, float selectionTop) {
        // Get the screen height to ensure the button isn't positioned too low
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // screenHeight is the full display height in pixels, while topMargin is measured from the
        // top of the fragment's root layout.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // Get the current layout params of the button
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) customButton2.getLayoutParams();

        // Calculate desired margins
        frameParams.leftMargin = 0; // Align the button to the left
        // The top margin is the selection top plus a fixed 850, then kept on screen: with
        // selectionTop 300, screen height 2000 and button height 150 it is 1150; with selectionTop
        // 1200 it would be 2050, and 2050 + 150 > 2000 clamps it to 1850. A button not laid out
        // yet reports height 0.
        int buttonHeight = customButton2.getHeight();

        // Set top margin based on selection
        frameParams.topMargin = (int) (selectionTop + 850); // Place button below selected text

        // Adjust if the button exceeds the screen height
        if (frameParams.topMargin + buttonHeight > screenHeight) {
            frameParams.topMargin = screenHeight - buttonHeight;
        } else if (frameParams.topMargin < 0) {
            // Ensure button doesn't go out of top bounds
            frameParams.topMargin = 0;
        }

        // Apply updated layout params
        customButton2.setLayoutParams(frameParams);

        // Make the button visible
        customButton2.setVisibility(View.VISIBLE);

        // Set the button's click listener
        customButton2.setOnClickListener(v -> {
            // The listener is replaced on each call, so a click always sends the latest selection;
            // the host gets it only if it implements the listener, and the button hides either
            // way.
            if (getActivity() instanceof WebBrowserFragmentListener) {
                ((WebBrowserFragmentListener) getActivity()).onShareAudioClicked(selectedText);
            }
            customButton2.setVisibility(View.GONE); // Hide button after clicking
        });
    }



    /**
     * Reached from the bridge on the UI thread when the page reports an empty selection.
     */
    private void hideShareAudioButton() {
        customButton2.setVisibility(View.GONE); // Hide the button
    }



    // JavaScript interface to handle text selection. The content handlers below are not part of
    // it: they take the result of the app's own readability.js script, so no page script reaches them.
    private class WebAppInterface {
        /**
         * Page scripts call this on a WebView background thread, not the UI thread, so view
         * changes are posted with runOnUiThread; with no activity attached the event is dropped.
         */
        @JavascriptInterface
        public void onTextSelectedWithPosition(final String selectedText, final float left, final float top, final float right, final float bottom) {
            Log.d("WebAppInterface", "Selected text: " + selectedText + " at position (" + left + ", " + top + ")");

            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (!selectedText.isEmpty()) {
                    // Show the "Share Audio" button at the selected text position
                    showShareAudioButtonAtPosition(selectedText, left, top);
                } else {
                    // Hide the button if no text is selected
                    hideShareAudioButton();
                }
            });
        }
        /**
         * Html.fromHtml reduces the article HTML to plain text, which goes with the WebView's
         * current URL to saveExtractedTextToFile; getUrl is read inside the posted block because
         * WebView methods belong on the UI thread.
         */
        public void processContent(String content) {
            Log.d("WebBrowserFragment", "Extracted web page content: " + content);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    String originalUrl = webViewBrowser.getUrl();
                    String formattedContent = Html.fromHtml(content).toString();

                    if (listener != null) {
                        listener.saveExtractedTextToFile(formattedContent, originalUrl);
                    }
                });
            }
        }
        /**
         * Same HTML-to-text step as processContent, then speakTextForWeb with chunk id 0.
         */
        public void processContentForSpeech(String content) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    String formattedContent = Html.fromHtml(content).toString();
                    if (listener != null) {
                        listener.speakTextForWeb(formattedContent, 0);
                    }
                });
            }
        }

        /**
         * Unlike the two handlers above, passes the HTML on unchanged and leaves markup handling
         * to the listener.
         */
        public void processContentForMP3(String htmlContent) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Pass the HTML content to the listener for processing
                    if (listener != null) {
                        listener.handleWebContentForMP3(htmlContent);
                    }
                });
            }
        }
    }


    // Inject JavaScript that passes the page HTML to AndroidInterface.processHTML once the DOM is loaded
    private void injectJavaScript() {
        // Builds a script that registers a DOMContentLoaded handler sending the document's whole
        // outerHTML to AndroidInterface.processHTML; any error goes to the console, which the
        // chrome client writes to Logcat.
        String javascriptCode = "javascript:(function() { " +
                "document.addEventListener('DOMContentLoaded', function() {" +
                "  try {" +
                "    let htmlContent = document.documentElement.outerHTML;" +
                "    AndroidInterface.processHTML(htmlContent);" +
                "  } catch (error) {" +
                "    console.error('JavaScript Error:', error);" +
                "  }" +
                "});" +
                "})();";

        webViewBrowser.evaluateJavascript(javascriptCode, null);
    }

    public void extractTextFromWebsite() {
        // Always takes the MP3 branch, so the article HTML goes to handleWebContentForMP3 rather
        // than to speech.
        injectReadabilityAndExtractContentForSpeech(true); // Extract content, clean, and send HTML
    }
    public void injectReadabilityAndExtractContentForSpeech(boolean forMP3) {
        try {
            // Load the Readability.js script from assets
            InputStream readabilityInputStream = requireContext().getAssets().open("readability.js");
            BufferedReader readabilityReader = new BufferedReader(new InputStreamReader(readabilityInputStream));
            StringBuilder readabilityScript = new StringBuilder();
            String readabilityLine;
            while ((readabilityLine = readabilityReader.readLine()) != null) {
                readabilityScript.append(readabilityLine).append("\n");
            }
            readabilityReader.close();

            // JavaScript to run Readability.js and retrieve parsed content for speech
            String javaScriptForSpeech = readabilityScript.toString() +
                    "javascript:(function() {" +
                    "    try {" +
                    "        console.log('Readability.js script loaded');" +
                    "        var clonedDoc = document.cloneNode(true);" +
                    "        console.log('Document cloned');" +
                    "        var article = new Readability(clonedDoc).parse();" +
                    "        if (article && article.content) {" +
                    "            console.log('Content extracted successfully');" +
                    "            return article.content;" +
                    "        } else {" +
                    "            console.log('No content extracted');" +
                    "            return '';" +
                    "        }" +
                    "    } catch (e) {" +
                    "        console.log('Error in Readability.js: ' + e.message);" +
                    "        return null;" +
                    "    }" +
                    "})()";

            // Execute the JavaScript in the WebView; its result, the cleaned HTML, goes to speech or MP3
            webViewBrowser.evaluateJavascript(javaScriptForSpeech, value -> {
                // The wrapped script returns null on an exception, which arrives as the string
                // "null" and is only logged; a page with no article returns '' and arrives as
                // "\"\"", which passes on as an empty string.
                if (value == null || "null".equals(value)) {
                    Log.e("WebBrowserFragment", "Error executing Readability.js: Returned value is " + value);
                } else {
                    Log.d("WebBrowserFragment", "Readability.js executed successfully. Returned value: " + value);
                    // forMP3 true sends the raw article HTML to handleWebContentForMP3; false
                    // turns it into plain text for speakTextForWeb. A new WebAppInterface is made
                    // here only for its UI-thread handoff and listener calls.
                    if (forMP3) {
                        new WebAppInterface().processContentForMP3(jsonString(value));
                    } else {
                        new WebAppInterface().processContentForSpeech(jsonString(value));
                    }
                }
            });
        } catch (IOException e) {
            Log.e("WebBrowserFragment", "Error reading Readability.js", e);
        }
    }
    // evaluateJavascript hands a script's result over as JSON: a string comes quoted and escaped.
    private static String jsonString(String value) {
        // Example: a returned string arrives as "\"<p>Hi</p>\"" and decodes to <p>Hi</p>; a
        // number, an object, "null" or unparsable text gives "", so callers always get a non-null
        // String.
        try {
            Object decoded = new JSONTokener(value).nextValue();
            return decoded instanceof String ? (String) decoded : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Shows the WebView and the address controls, then loads; unlike loadUrl it does not hide the
     * tutorial and needs the view to exist, so it may only run after onCreateView.
     */
    public void openFenixBrowser(String url) {
        // Show WebView
        webViewBrowser.setVisibility(View.VISIBLE);

        // Load the provided URL into the WebView
        webViewBrowser.loadUrl(url);

        // Show the website controls
        websiteControls.setVisibility(View.VISIBLE);
    }
    private void showWebMenu() {
        // Create a ContextThemeWrapper with the custom popup style
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.CustomPopupMenu);

        // Create and show a PopupMenu with the custom style
        PopupMenu popupMenu = new PopupMenu(wrapper, buttonWebMenu);
        // Each title is then wrapped in a span coloured text_dark_gray across its whole length, so
        // the themed popup shows its items in that colour.
        popupMenu.getMenuInflater().inflate(R.menu.web_menu, popupMenu.getMenu());

        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_dark_gray)), 0, spannableString.length(), 0);
            item.setTitle(spannableString);
        }

        // Returns true for the three handled items; any other id returns false and is left to
        // default handling.
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            if (id == R.id.action_save_bookmark) {
                // Start save logic here
                saveCurrentPageAsBookmark();
                return true;
            } else if (id == R.id.action_view_bookmarks) {
                // Start view logic here
                Intent intent = new Intent(getActivity(), BookmarksActivity.class);
                startActivity(intent);
                return true;
            } else if (id == R.id.action_save_webpage){
                saveWebPageContent();
                return  true;
            }

            return false;
        });

        popupMenu.show();
    }

    /**
     * Runs the same readability extraction as injectReadabilityAndExtractContentForSpeech, but the
     * result goes to processContent, which saves it as plain text together with the page URL.
     */
    public void saveWebPageContent() {
        try {
            // Load the Readability.js script from assets
            InputStream readabilityInputStream = requireContext().getAssets().open("readability.js");
            BufferedReader readabilityReader = new BufferedReader(new InputStreamReader(readabilityInputStream));
            StringBuilder readabilityScript = new StringBuilder();
            String readabilityLine;
            while ((readabilityLine = readabilityReader.readLine()) != null) {
                readabilityScript.append(readabilityLine).append("\n");
            }
            readabilityReader.close();

            // JavaScript to run Readability.js and retrieve parsed content
            String javaScript = readabilityScript.toString() +
                    "javascript:(function() {" +
                    "    var clonedDoc = document.cloneNode(true);" +
                    "    var article = new Readability(clonedDoc).parse();" +
                    "    return article.content;" +
                    "})()";

            // Execute the JavaScript in the WebView; its result, the cleaned HTML, is saved
            webViewBrowser.evaluateJavascript(javaScript, value -> {
                // A "null" result is logged and nothing is saved.
                if (value == null || value.equals("null")) {
                    Log.e("WebBrowserFragment", "Error executing Readability.js");
                } else {
                    Log.d("WebBrowserFragment", "Readability.js executed successfully");
                    new WebAppInterface().processContent(jsonString(value));
                }
            });
        } catch (IOException e) {
            Log.e("WebBrowserFragment", "Error reading Readability.js", e);
        }
    }


    private void saveCurrentPageAsBookmark() {
        // Get the current URL from the WebView
        String currentUrl = webViewBrowser.getUrl();

        // Ensure the URL is not null or empty
        if (currentUrl != null && !currentUrl.isEmpty()) {
            // The URL doubles as the bookmark's display name, since no page title is read here.
            String webpageTitle = currentUrl;

            Intent intent = new Intent(getActivity(), BookmarksActivity.class);
            // BookmarksActivity is started with action SAVE_BOOKMARK and the name and URL extras;
            // the toast appears as soon as the intent is sent, before that activity has run.
            intent.setAction("SAVE_BOOKMARK");
            intent.putExtra("bookmarkDisplayName", webpageTitle);
            intent.putExtra("bookmarkUrl", currentUrl);

            Log.d(TAG, "Sending bookmark to BookmarksActivity: " + webpageTitle + " | " + currentUrl);
            startActivity(intent);

            Toast.makeText(getActivity(), "Bookmark saved!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "No URL to save!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends true to the host's read-button update, the counterpart of the false sent in
        // onResume.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateButtonReadVisibility(true);
        }

        Log.d("WebBrowserFragment", "WebBrowserFragment is paused and may no longer be visible.");
        Log.d("WebBrowserFragment", "WebBrowserFragment visibility (using isVisible()): " + isVisible());

    }
    @Override
    public void onStop() {
        super.onStop();

        // Save the current URL in the static variable when stopping the Fragment
        if (webViewBrowser != null) {
            String currentUrl = webViewBrowser.getUrl();
            if (currentUrl != null) {
                lastUrl = currentUrl; // Save in static variable
                Log.d("WebBrowserFragment", "Saved URL in static variable: " + currentUrl);
            }
        }

        setLastUrl(lastUrl);

        Log.d("WebBrowserFragment", "WebBrowserFragment is stopped and is likely no longer visible.");
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The engine is created with each view, so it is released with it.
        if (ttsSave != null) {
            ttsSave.shutdown();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stop playback and reset state when the fragment is detached
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).stopAndResetPlayback();
        }

        // Clearing the listener keeps bridge handlers and evaluateJavascript results that finish
        // after detach from calling into the old host, since each of them checks for null.
        listener = null;
    }


}
