/*
 * Checks the text rules that reading mode is built on by starting ReadingModeActivity through the
 * static helpers of ReadingModeTest, which write the text to a cache file, start the activity and
 * report a successful engine init. Each test then reads the result back from the live views: page
 * text after swipes, the clickable sentence spans, the search popup's counter or the scroll
 * position. For the save's chunking it reads private fields by reflection instead. setUp reuses
 * ReadingModeTest.prepare, so both classes get the same engine voice, media-player lengths and
 * tutorial setting.
 */
package com.example.pdfreader;

import static com.example.pdfreader.ReadingModeTest.controller;
import static com.example.pdfreader.ReadingModeTest.filler;
import static com.example.pdfreader.ReadingModeTest.highlighted;
import static com.example.pdfreader.ReadingModeTest.idleFor;
import static com.example.pdfreader.ReadingModeTest.idleUntil;
import static com.example.pdfreader.ReadingModeTest.latestPopup;
import static com.example.pdfreader.ReadingModeTest.notesIntent;
import static com.example.pdfreader.ReadingModeTest.pageText;
import static com.example.pdfreader.ReadingModeTest.pageView;
import static com.example.pdfreader.ReadingModeTest.start;
import static com.example.pdfreader.ReadingModeTest.swipe;
import static com.example.pdfreader.ReadingModeTest.textIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules reading mode rests on: page and sentence splitting, search counting, resuming. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavTextToSpeechShadow.class)
public class ReadingModeRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = ReadingModeTest.prepare();
    }

    @Test
    public void textIsCutIntoPagesAtSentenceEnds() {
        // 150 sentences of 20 characters: 2999 characters in all.
        String text = filler(150);
        ReadingModeActivity activity = start(textIntent(text, "file:///doc/pages.txt"));
        // allPages stops at the first swipe that leaves the page unchanged, so a size of 2 means
        // the second swipe found no third page.
        List<String> pages = allPages(activity);
        assertEquals(2, pages.size());
        // 125 sentences take 125 × 19 characters plus 124 spaces, which is 2499; a 126th would
        // reach 2519, past the 2500 limit, so the cut falls after sentence 125.
        assertEquals("a page ends after the last sentence that fits in 2500", 2499, pages.get(0).length());
        // Joining with one space rebuilds the text exactly, so the space at the cut belongs to
        // neither page: 2499 + 1 + 499 = 2999.
        assertEquals(text, String.join(" ", pages));

        // Without any sentence end the text is cut at 2500 characters.
        activity = start(textIntent("x".repeat(3000), "file:///doc/words.txt"));
        pages = allPages(activity);
        assertEquals(2, pages.size());
        // The remaining 500 characters form the second page.
        assertEquals(2500, pages.get(0).length());
    }

    @Test
    public void sentencesEndAtPunctuationFollowedBySpace() {
        // The line break after "works." counts as the space that ends a sentence, the full stop
        // inside "3.5" has no space after it, and the escaped run contains no space, so it comes
        // back as one span; "Done" has no end mark and runs to the end of the text.
        ReadingModeActivity activity = start(textIntent(
                "Is it? Yes! Version 3.5 works.\n\nA new paragraph. \u4f60\u597d\u3002\u518d\u89c1\u3002 Done", "file:///doc/sentences.txt"));
        Spanned text = (Spanned) pageView(activity).getText();
        ReadingModeActivity.CustomClickableSpan[] spans = text.getSpans(0, text.length(), ReadingModeActivity.CustomClickableSpan.class);
        List<String> sentences = new ArrayList<>();
        // Each span's range is cut out of the page text, giving the sentences as the activity
        // marks them.
        for (ReadingModeActivity.CustomClickableSpan span : spans) {
            sentences.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(List.of("Is it?", "Yes!", "Version 3.5 works.", "A new paragraph.", "\u4f60\u597d\u3002\u518d\u89c1\u3002", "Done"), sentences);
    }

    @Test
    public void searchCountsCaseInsensitiveNonOverlappingHits() {
        ReadingModeActivity activity = start(textIntent("Aaaa baa. AA.", "file:///doc/count.txt"));
        // Hits are counted from the end of the previous one: "Aaaa" matches at 0 and 2 only, then
        // "baa" and "AA" once each, so 4; the counter shows the first of them.
        assertEquals("aaaa counts twice (not three times), baa and AA once each", "1/4", searchCount(activity, "aa", false));
        // The popup stays open after the first search, hence open is true from here on.
        assertEquals("No results", searchCount(activity, "zebra", true));
        // An empty query is reported just like a query with no hits.
        assertEquals("No results", searchCount(activity, "", true));

        // In a notes file only the text on screen counts: the hidden original text does not.
        activity = start(notesIntent("Page 1:\nA cat note.\n<original>\nThe cat sat.\n</original>\n", "file:///data/files/notes/cats_notes.txt"));
        // Only "A cat note." is on screen; the header "Page 1:" holds no "cat".
        assertEquals("1/1", searchCount(activity, "cat", false));
        activity.findViewById(R.id.buttonShowDocumentText).performClick();
        // Showing the original text adds "The cat sat.", so the same query now finds 2.
        assertEquals("1/2", searchCount(activity, "cat", true));
    }

    /** The save's sentence chunks: a line break after a sentence is seen, a page's carried words keep their space. */
    @Test
    public void saveChunksKeepLineBreaksAndPageJoins() {
        ReadingModeActivity activity = start(textIntent("Some text.", "file:///doc/chunks.txt"));
        // The first page breaks off mid-sentence after a line break, so the chunk after "A title."
        // has to be joined from the end of page one and the start of page two.
        ReflectionHelpers.callInstanceMethod(activity, "splitTextIntoChunksOnnx",
                ReflectionHelpers.ClassParameter.from(List.class, List.of("A title.\nIt runs over the", "page break. The end.")),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        // Only chunk 0, "A title.", is followed by a line break; the join across the page break is
        // not counted as one.
        assertEquals(List.of(0), ReflectionHelpers.getField(activity, "indicesWithNewLines"));
        Map<Integer, String> text = ReflectionHelpers.getField(activity, "chunkIdToTextMap");
        // The page join keeps a single space between "the" and "page".
        assertEquals("It runs over the page break.", text.get(1));
        assertEquals("the page it ends on", Integer.valueOf(1), ReflectionHelpers.<Map<Integer, Integer>>getField(activity, "chunkIdToPageMap").get(1));
    }

    /** Reopening a long page scrolls to the line where the saved sentence starts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lines wrap as on a phone
    public void savedSentenceIsScrolledToItsLine() {
        StringBuilder text = new StringBuilder("Short one.");
        // The text is "Short one." followed by sentences 1 to 79 of the form " Number i is here.",
        // about 10 + 9 × 18 + 70 × 19 = 1502 characters: under the 2500 of a page, so all of it
        // sits on one page that is long enough to scroll.
        for (int i = 1; i < 80; i++) {
            text.append(" Number ").append(i).append(" is here.");
        }
        // The saved index is keyed by the document key; "Short one." is index 0, so index 60 is
        // "Number 60 is here."
        context.getSharedPreferences("ReadingModePrefs", Context.MODE_PRIVATE).edit()
                .putInt("lastPlayedSentenceIndex_file:///doc/scroll.txt", 60).commit();
        ReadingModeActivity activity = start(textIntent(text.toString(), "file:///doc/scroll.txt"));
        // The 100 ms let the work the activity queues after start run before the scroll is read.
        idleFor(100);
        android.text.Layout layout = pageView(activity).getLayout();
        int line = layout.getLineForOffset(text.indexOf("Number 60 "));
        assertTrue(line > 0);
        // The sentence's line is scrolled to the very top of the view, not merely into view.
        assertEquals(layout.getLineTop(line), activity.findViewById(R.id.scrollView).getScrollY());
    }

    @Test
    public void textDocumentReopensAtTheSavedPageAndSentence() {
        // Page one holds 125 filler sentences (2499 characters); page two the three below.
        String text = filler(125) + " Page two starts. Then the second one. And the third.";
        ActivityController<ReadingModeActivity> controller = controller(textIntent(text, "file:///doc/resume.txt"));
        ReadingModeActivity activity = controller.get();
        // Swiping left shows page two before reading starts.
        swipe(activity, true);
        activity.findViewById(R.id.buttonSpeak).performClick();
        assertTrue(idleUntil(() -> "Page two starts.".equals(highlighted(activity))));
        // Synthesis runs in real time: wait for the third sentence without letting the first finish.
        long end = System.currentTimeMillis() + 20000;
        // A file of 44 bytes or less holds at most the WAV header, so waiting for sentence_2.wav
        // to grow past it waits for the page's third sentence to be synthesised; the loop also
        // gives up after 20 seconds.
        while (new File(context.getCacheDir(), "sentence_2.wav").length() <= 44 && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // Thread.yield lets other threads run between rounds of the main looper.
            Thread.yield();
        }
        idleFor(200);
        // Skipping forward moves from the first sentence of page two to its second.
        activity.findViewById(R.id.buttonSkipF).performClick();
        assertTrue(idleUntil(() -> "Then the second one.".equals(highlighted(activity))));
        activity.findViewById(R.id.buttonPause).performClick();
        // Pausing first and then tearing the activity down leaves the position saved for the
        // reopened activity below to find.
        controller.pause().stop().destroy();

        ReadingModeActivity reopened = start(textIntent(text, "file:///doc/resume.txt"));
        // The document key is the same, so the saved page and sentence are restored.
        assertTrue(pageText(reopened).startsWith("Page two starts."));
        assertEquals("Then the second one.", highlighted(reopened));

        // Another document starts on its first page.
        ReadingModeActivity other = start(textIntent(text, "file:///doc/other.txt"));
        // A different key has nothing saved, so page one is shown.
        assertTrue(pageText(other).startsWith("Filler words go on."));
    }

    private static List<String> allPages(ReadingModeActivity activity) {
        List<String> pages = new ArrayList<>();
        pages.add(pageText(activity));
        // The loop is capped at ten swipes, so at most eleven pages are collected; a page equal to
        // the one before ends it, because a swipe past the last page leaves that page shown.
        for (int i = 0; i < 10; i++) {
            swipe(activity, true);
            String page = pageText(activity);
            if (page.equals(pages.get(pages.size() - 1))) {
                break;
            }
            pages.add(page);
        }
        return pages;
    }

    /** Searches through the search popup; open tells whether the popup is already showing. */
    private static String searchCount(ReadingModeActivity activity, String query, boolean open) {
        if (!open) {
            activity.findViewById(R.id.buttonSearchText).performClick();
        }
        // The popup's content view is looked up again on each call.
        View popup = latestPopup().getContentView();
        ((EditText) popup.findViewById(R.id.editTextSearch)).setText(query);
        popup.findViewById(R.id.buttonSearch).performClick();
        // The 200 ms let the search post its result before the counter is read.
        idleFor(200);
        return ((TextView) popup.findViewById(R.id.textViewResultCounter)).getText().toString();
    }
}
