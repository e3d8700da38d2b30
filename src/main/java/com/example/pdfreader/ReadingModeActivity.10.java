package com.example.pdfreader;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading screen that shows one page of text at a time, with search, page navigation and
 * text-to-speech callbacks. pagesText holds one string per page, and currentPage is a 0-based
 * index into it.
 */
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {

    private CustomScrollView scrollView;
    private LinearLayout textContainer;
    private TextView textView;

    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    private Handler handler = new Handler();

    private boolean isDarkMode = false;


    private PopupWindow popupWindow;

    private List<SearchResult> searchResults = new ArrayList<>();
    /**
     * -1 means no result is selected. Otherwise it is an index into searchResults.
     */
    private int currentSearchIndex = -1;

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

    /**
     * pageIndex -1 marks a match in the notes text view (the first child of textContainer).
     * occurrenceIndex is the character offset of the match within the lower-cased text that was
     * searched.
     */
    private static class SearchResult {
        int pageIndex;
        int occurrenceIndex;

        SearchResult(int pageIndex, int occurrenceIndex) {
            this.pageIndex = pageIndex;
            this.occurrenceIndex = occurrenceIndex;
        }
    }

    public enum Direction {
        LEFT,
        RIGHT,
        NONE
    }

    private void showSearchTextPopup(View anchorView) {
        // Calling this while the popup is open closes it, so the search button works as a toggle.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.dialog_search, null);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        EditText editTextSearch = popupView.findViewById(R.id.editTextSearch);
        ImageButton buttonNext = popupView.findViewById(R.id.buttonNext);
        ImageButton buttonPrevious = popupView.findViewById(R.id.buttonPrevious);
        Button buttonSearch = popupView.findViewById(R.id.buttonSearch);
        ImageButton closeButton = popupView.findViewById(R.id.closeButton);

        TextView textViewResultCounter = popupView.findViewById(R.id.textViewResultCounter);

        buttonNext.setEnabled(false);
        buttonPrevious.setEnabled(false);

        // The popup is focusable so its EditText can take keyboard input. It spans the full screen
        // width.
        popupWindow = new PopupWindow(popupView, screenWidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (Build.VERSION.SDK_INT >= 29) {
            // With touch-modal off, touches outside the popup reach the page underneath, so the
            // reader can scroll while searching.
            popupWindow.setTouchModal(false);
        } else {
            // setTouchModal is not public before API 29, so call it reflectively
            try {
                Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
                method.setAccessible(true);
                method.invoke(popupWindow, false);
            } catch (Exception e) {
                // If the reflective call fails, the popup keeps its default touch-modal behaviour.
                // The failure is only printed.
                e.printStackTrace();
            }
        }

        EditText finalEditTextSearch = editTextSearch;
        TextView finalTextViewResultCounter = textViewResultCounter;
        buttonSearch.setOnClickListener(v -> {
            String query = finalEditTextSearch.getText().toString();
            searchInDocument(query, finalTextViewResultCounter);

            if (searchResults.size() > 0) {
                currentSearchIndex = 0;
                updateSearchResult(query, finalTextViewResultCounter);
                // Next is enabled only when there is more than one result. Previous starts
                // disabled because the selection is on the first result.
                buttonNext.setEnabled(searchResults.size() > 1);
                buttonPrevious.setEnabled(false);
            } else {
                finalTextViewResultCounter.setText("No results");
            }
        });

        closeButton.setOnClickListener(v -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

        buttonNext.setOnClickListener(v -> {
            // The bounds check and the enable or disable calls keep each button's state matched to
            // whether another step in that direction is possible.
            if (currentSearchIndex < searchResults.size() - 1) {
                currentSearchIndex++;
                updateSearchResult(finalEditTextSearch.getText().toString(), finalTextViewResultCounter);

                buttonPrevious.setEnabled(true);
                if (currentSearchIndex == searchResults.size() - 1) {
                    buttonNext.setEnabled(false);
                }
            }
        });

        buttonPrevious.setOnClickListener(v -> {
            if (currentSearchIndex > 0) {
                currentSearchIndex--;
                updateSearchResult(finalEditTextSearch.getText().toString(), finalTextViewResultCounter);

                buttonNext.setEnabled(true);
                if (currentSearchIndex == 0) {
                    buttonPrevious.setEnabled(false);
                }
            }
        });

        // The position is held in a one-element-per-axis array so the anonymous listeners below
        // can update it. It always holds the last dragged position, which the keyboard listener
        // uses to restore the popup.
        int[] originalPosition = getSavedDialogPosition();
        final boolean[] isAdjustedForKeyboard = {false};
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, originalPosition[0], originalPosition[1]);

        popupView.setOnTouchListener(new View.OnTouchListener() {
            private int dX, dY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the offset from the popup origin to the finger so the popup does
                        // not jump under the finger. With the popup at (50, 300) and a touch at
                        // (80, 320), the offset is (30, 20). Moving the finger to (100, 400) then
                        // places the popup at (70, 380).
                        dX = (int) event.getRawX() - originalPosition[0];
                        dY = (int) event.getRawY() - originalPosition[1];
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX() - dX;
                        int y = (int) event.getRawY() - dY;
                        popupWindow.update(x, y, -1, -1);
                        // The position is saved on every move event, not only when the finger
                        // lifts.
                        saveDialogPosition(x, y);
                        originalPosition[0] = x;
                        originalPosition[1] = y;
                        return true;
                    default:
                        return false;
                }
            }
        });

        final View rootView = anchorView.getRootView();
        // This runs on every layout pass of the root view. The isAdjustedForKeyboard flag makes
        // the move and the restore each happen once per keyboard show or hide.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // Any positive gap between the screen bottom and the visible frame bottom counts
                // as the keyboard being shown. With a screen height of 2000 and r.bottom at 1200,
                // the gap is 800.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > 0) {
                    if (!isAdjustedForKeyboard[0]) {
                        // Only a popup lying below 40% of the screen height is moved, and it goes
                        // to that line: on a 2000 px screen, a popup at y 1500 moves to y 800.
                        // originalPosition is not changed, so hiding the keyboard returns the
                        // popup to 1500.
                        if (originalPosition[1] > (int) (screenHeight * 0.4)) {
                            popupWindow.update(originalPosition[0], (int) (screenHeight * 0.4), -1, -1);
                            isAdjustedForKeyboard[0] = true;
                            Log.d("Popup", "Keyboard is visible. Adjusting position to 60% of screen height.");
                        }
                    }
                } else {
                    if (isAdjustedForKeyboard[0]) {
                        popupWindow.update(originalPosition[0], originalPosition[1], -1, -1);
                        isAdjustedForKeyboard[0] = false;
                        Log.d("Popup", "Keyboard is hidden. Restoring original position.");
                    }
                }
            }
        });

        editTextSearch.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                // The keyboard is shown when the field gains focus and hidden when it loses focus.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
            }
        });
    }


    /**
     * Rebuilds searchResults from scratch with case-insensitive matching. All page matches come
     * first in page order, followed by notes matches.
     */
    private void searchInDocument(String query, TextView finalTextViewResultCounter) {
        searchResults.clear();
        currentSearchIndex = -1;

        // An empty query would match at every position and never advance
        if (query.isEmpty()) {
            Log.d("SearchInDocument", "No search results found.");
            return;
        }

        String lowerQuery = query.toLowerCase();
        Log.d("SearchInDocument", "Searching for query: " + query);

        for (int pageIndex = 0; pageIndex < pagesText.size(); pageIndex++) {
            String pageText = pagesText.get(pageIndex);
            String lowerPageText = pageText.toLowerCase();

            Log.d("SearchInDocument", "Searching in page " + pageIndex + ": " + pageText);

            int index = lowerPageText.indexOf(lowerQuery);
            while (index >= 0) {
                searchResults.add(new SearchResult(pageIndex, index));
                Log.d("SearchInDocument", "Found query in page " + pageIndex + " at index: " + index);
                // The search resumes after the end of the previous match, so matches never
                // overlap: "aa" in "aaaa" is found at 0 and 2, but not at 1.
                index = lowerPageText.indexOf(lowerQuery, index + query.length());
            }
        }

        // The notes text is the first child of textContainer, and that child is cast to TextView.
        if (textContainer.getChildCount() > 0) {
            TextView textViewNotes = (TextView) textContainer.getChildAt(0);
            String notesText = new SpannableString(textViewNotes.getText()).toString();
            String lowerNotesText = notesText.toLowerCase();
            Log.d("SearchInDocument", "Searching in notes: " + notesText);

            int index = lowerNotesText.indexOf(lowerQuery);
            while (index >= 0) {
                searchResults.add(new SearchResult(-1, index));
                Log.d("SearchInDocument", "Found query in notes at index: " + index);
                index = lowerNotesText.indexOf(lowerQuery, index + query.length());
            }
        }

        if (!searchResults.isEmpty()) {
            currentSearchIndex = 0;
            Log.d("SearchInDocument", "Search results found. Total results: " + searchResults.size());
            updateSearchResult(query, finalTextViewResultCounter);
        } else {
            Log.d("SearchInDocument", "No search results found.");
        }
    }

    private void updateSearchResult(String query, TextView finalTextViewResultCounter) {
        Log.d("UpdateSearchResult", "Updating search result for query: " + query);
        if (currentSearchIndex >= 0 && currentSearchIndex < searchResults.size()) {
            SearchResult result = searchResults.get(currentSearchIndex);

            // A notes match is highlighted in place without changing the page. A page match
            // switches to that page first.
            if (result.pageIndex == -1) {
                Log.d("UpdateSearchResult", "Highlighting result in notes at index: " + result.occurrenceIndex);
                highlightSearchQueryInNotes(query, result.occurrenceIndex);
            } else {
                currentPage = result.pageIndex;
                Log.d("UpdateSearchResult", "Highlighting result in page " + currentPage + " at index: " + result.occurrenceIndex);
                displayPage(currentPage);
                updateToolbarTitle();

                // The highlight is applied 100 ms later, after the page has been displayed and the
                // UI has had time to update.
                handler.postDelayed(() -> {
                    highlightSearchQuery(query, result.occurrenceIndex);
                }, 100);
            }

            // The counter is 1-based: index 2 of 7 results shows "3/7".
            finalTextViewResultCounter.setText((currentSearchIndex + 1) + "/" + searchResults.size());
            Log.d("UpdateSearchResult", "Updated result counter: " + (currentSearchIndex + 1) + "/" + searchResults.size());
        } else {
            Log.d("UpdateSearchResult", "No valid search result to update.");
        }
    }

    /**
     * Keeps at most one yellow background highlight in the notes. The view is then scrolled so the
     * match's line sits 100 px below the top, with the scroll never going below 0.
     */
    private void highlightSearchQueryInNotes(String query, int indexInNotes) {
        Log.d("HighlightSearch", "Highlighting query in notes. Index: " + indexInNotes);
        if (textContainer.getChildCount() > 0) {
            TextView textViewNotes = (TextView) textContainer.getChildAt(0);
            SpannableString spannableString = new SpannableString(textViewNotes.getText());
            Log.d("HighlightSearch", "Original text length: " + spannableString.length());

            BackgroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
            Log.d("HighlightSearch", "Found " + spans.length + " previous highlight spans to remove.");
            for (BackgroundColorSpan span : spans) {
                spannableString.removeSpan(span);
            }

            // This range check keeps a stale offset, for example one left over after the text
            // changed, from throwing in setSpan.
            if (indexInNotes >= 0 && (indexInNotes + query.length()) <= spannableString.length()) {
                BackgroundColorSpan span = new BackgroundColorSpan(android.graphics.Color.YELLOW);
                spannableString.setSpan(span, indexInNotes, indexInNotes + query.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                Log.d("HighlightSearch", "Applied highlight for query: " + query + " at index: " + indexInNotes);
            } else {
                Log.d("HighlightSearch", "Invalid highlight range. Index in notes: " + indexInNotes + ", Query length: " + query.length());
            }

            textViewNotes.setText(spannableString);
            Log.d("HighlightSearch", "Updated TextView with highlighted text.");

            TextView finalTextViewNotes = textViewNotes;
            finalTextViewNotes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the scroll happens only once per
                    // highlight.
                    finalTextViewNotes.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Layout layout = finalTextViewNotes.getLayout();
                    if (layout != null) {
                        int line = layout.getLineForOffset(indexInNotes);
                        Log.d("HighlightSearch", "Line number for highlighted text: " + line);
                        int yScrollPosition = layout.getLineTop(line);
                        Log.d("HighlightSearch", "Y-scroll position for highlighted text: " + yScrollPosition);

                        scrollView.post(() -> {
                            int offset = 100;
                            Log.d("HighlightSearch", "Scrolling to Y-position: " + Math.max(yScrollPosition - offset, 0));
                            scrollView.smoothScrollTo(0, Math.max(yScrollPosition - offset, 0));
                        });
                    } else {
                        Log.d("HighlightSearch", "Layout is still null, unable to scroll.");
                    }
                }
            });
        } else {
            Log.d("HighlightSearch", "No notes text view found.");
        }
    }

    /**
     * Page matches are marked with a yellow text colour rather than a background. Both span types
     * are cleared first, so only the current match stays marked.
     */
    private void highlightSearchQuery(String query, int indexInPage) {
        Log.d("HighlightSearch", "Highlighting query in page. Index: " + indexInPage);

        LinearLayout textContainer = findViewById(R.id.textContainer);
        if (textContainer == null) {
            Log.e("HighlightSearch", "Text container (R.id.textContainer) is null. Cannot proceed.");
            return;
        }

        TextView textViewPage = (TextView) textContainer.getChildAt(0);
        if (textViewPage == null) {
            Log.e("HighlightSearch", "Page TextView is null. Cannot proceed.");
            return;
        }

        CharSequence pageText = textViewPage.getText();
        if (pageText == null) {
            Log.e("HighlightSearch", "Page TextView has no text. Cannot proceed.");
            return;
        }

        Log.d("HighlightSearch", "Original text length: " + pageText.length());

        SpannableString spannableString;
        if (pageText instanceof SpannableString) {
            spannableString = (SpannableString) pageText;
            Log.d("HighlightSearch", "Text is already a SpannableString.");
        } else {
            spannableString = new SpannableString(pageText);
            Log.d("HighlightSearch", "Converted text to SpannableString.");
        }

        ForegroundColorSpan[] existingSpans = spannableString.getSpans(0, spannableString.length(), ForegroundColorSpan.class);
        Log.d("HighlightSearch", "Found " + existingSpans.length + " previous foreground spans to remove.");
        for (ForegroundColorSpan span : existingSpans) {
            spannableString.removeSpan(span);
        }

        BackgroundColorSpan[] backgroundSpans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
        Log.d("HighlightSearch", "Found " + backgroundSpans.length + " previous background spans to remove.");
        for (BackgroundColorSpan span : backgroundSpans) {
            spannableString.removeSpan(span);
        }

        if (indexInPage >= 0 && (indexInPage + query.length()) <= spannableString.length()) {
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(android.graphics.Color.YELLOW);
            spannableString.setSpan(foregroundSpan, indexInPage, indexInPage + query.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            Log.d("HighlightSearch", "Applied highlight for query: \"" + query + "\" at index: " + indexInPage);
        } else {
            Log.e("HighlightSearch", "Invalid highlight range. Index in page: " + indexInPage + ", Query length: " + query.length());
            // On an invalid range the method returns before setText, so the view is neither
            // updated nor scrolled.
            return;
        }

        textViewPage.setText(spannableString);
        Log.d("HighlightSearch", "Updated page TextView with highlighted text.");

        textViewPage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textViewPage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Layout layout = textViewPage.getLayout();
                if (layout == null) {
                    Log.e("HighlightSearch", "TextView layout is null. Cannot scroll to highlighted text.");
                    return;
                }

                int line = layout.getLineForOffset(indexInPage);
                // getLineBounds returns the line's baseline, not its top.
                int yScrollPosition = layout.getLineBounds(line, null);

                Log.d("HighlightSearch", "Line number for highlighted text: " + line);
                Log.d("HighlightSearch", "Y-scroll position for highlighted text: " + yScrollPosition);

                // The margin above the match is 100 px, or a quarter of the scroll view height if
                // that is smaller: a 300 px view gives 75.
                int offset = Math.min(100, scrollView.getHeight() / 4);
                int scrollPosition = Math.max(yScrollPosition - offset, 0);

                Log.d("HighlightSearch", "Calculated scroll position: " + scrollPosition);

                scrollView.post(() -> {
                    scrollView.smoothScrollTo(0, scrollPosition);
                    Log.d("HighlightSearch", "Scrolling to Y-position: " + scrollPosition);
                });
            }
        });
    }

    /**
     * Splits every page into sentences with a running index that carries on across pages, so page
     * 2 continues numbering where page 1 stopped.
     */
    private List<Sentence> extractSentences(List<String> pagesText) {
        List<Sentence> sentences = new ArrayList<>();
        int sentenceIndex = 0;

        Log.d("ReadingModeActivity", "Starting sentence extraction.");
        Log.d("ReadingModeActivity", "Total pages received for extraction: " + pagesText.size());

        for (int pageIndex = 0; pageIndex < pagesText.size(); pageIndex++) {
            String text = pagesText.get(pageIndex);

            // The <original> tags are removed before splitting so they never appear in spoken or
            // indexed sentences.
            text = text.replaceAll("<original>", "").replaceAll("</original>", "");

            Log.d("ReadingModeActivity", "Processing page " + (pageIndex + 1) + " with content length: " + text.length());

            // The lookbehind splits after a listed punctuation mark followed by whitespace, which
            // keeps the mark with its sentence. A page with no such break stays one sentence, and
            // an empty page yields one empty sentence.
            String[] pageSentences = text.split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s+");


            Log.d("ReadingModeActivity", "Sentences extracted from page " + (pageIndex + 1) + ": " + pageSentences.length);

            for (int i = 0; i < pageSentences.length; i++) {
                String sentenceText = pageSentences[i];
                sentences.add(new Sentence(sentenceText, sentenceIndex++));
            }
        }

        Log.d("ReadingModeActivity", "Total sentences extracted: " + sentences.size());
        return sentences;
    }

    /**
     * Swiping left moves to the next page and stops at the last page.
     */
    public void onSwipeLeft() {
        if (currentPage < pagesText.size() - 1) {
            currentPage++;
            displayPage(currentPage, Direction.LEFT);
            updateToolbarTitle();
            updateJumpToPageDialogUI();
        }
    }

    /**
     * Swiping right moves to the previous page and stops at page 0.
     */
    public void onSwipeRight() {
        if (currentPage > 0) {
            currentPage--;
            displayPage(currentPage, Direction.RIGHT);
            updateToolbarTitle();
            updateJumpToPageDialogUI();
        }
    }

    private void updateToolbarTitle() {
        if (getSupportActionBar() != null) {
            // A new title view replaces the custom view on every call. The page number shown is
            // 1-based.
            TextView titleTextView = new TextView(this);

            titleTextView.setText("Page " + (currentPage + 1));
            titleTextView.setTextSize(24);
            titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.lato_regular));
            titleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_dark_gray));

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(titleTextView);
        }
    }

    /**
     * popupWindow may be holding a dialog without these views, so each one is null-checked. The
     * seek bar uses 0-based progress, while the text field shows the 1-based page number.
     */
    private void updateJumpToPageDialogUI() {
        if (popupWindow != null && popupWindow.isShowing()) {
            SeekBar seekBarPageSelector = popupWindow.getContentView().findViewById(R.id.seekBarPageSelector);
            EditText editTextPageNumber = popupWindow.getContentView().findViewById(R.id.editTextPageNumber);

            if (seekBarPageSelector != null) {
                seekBarPageSelector.setProgress(currentPage);
            }
            if (editTextPageNumber != null) {
                editTextPageNumber.setText(String.valueOf(currentPage + 1));
            }
        }
    }

    private void toggleColorScheme() {
        isDarkMode = !isDarkMode;
        applyCurrentColorScheme();
    }

    private void applyCurrentColorScheme() {
        // Only the first child of textContainer is recoloured.
        if (textContainer.getChildCount() > 0) {
            TextView textView = (TextView) textContainer.getChildAt(0);
            applyCurrentColorScheme(textView);
        }
    }

}
