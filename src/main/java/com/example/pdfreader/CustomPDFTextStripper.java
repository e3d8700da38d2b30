/*
 * Turns the text PDFBox extracts from a document into readable paragraphs. getText first looks at
 * the first 50 characters. When non-Latin characters outnumber Latin ones, it only joins line
 * breaks that have none of the listed marks beside them. Otherwise it wraps title-like lines in
 * markers, turns line breaks inside sentences into spaces, and sets the marked titles apart with
 * blank lines. It then collapses whitespace in each sentence and indents each non-empty line by
 * four spaces, keeping at most two blank lines in a row. These steps must run in that order,
 * because the later ones rely on the markers and newlines the earlier ones leave.
 */
package com.example.pdfreader;

import android.os.Build;
import android.util.Log;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.util.regex.Pattern;

public class CustomPDFTextStripper extends PDFTextStripper {
    // Precompiled Pattern objects
    private static final Pattern NON_LATIN_NEWLINE_PATTERN = Pattern.compile(
            "(?<![\u3002\uff01\uff1f.!?\u00bf\u00a1\uff61\u3001\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\n+(?![\u3002\uff01\uff1f.!?\u00bf\u00a1\uff61\u3001\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])"
    );
    /**
     * A zero-width split after each '.', '!' or '?', so each mark stays at the end of its
     * sentence.
     */
    private static final Pattern SENTENCE_SPLIT_PATTERN = Pattern.compile("(?<=[.!?])");
    private static final Pattern MULTIPLE_SPACES_PATTERN = Pattern.compile("\\s+");
    /**
     * The lazy group captures one title between the markers that markChapterTitles inserts.
     */
    private static final Pattern CHAPTER_TITLE_MARKER = Pattern.compile("<<CHAPTER_TITLE_START>>(.*?)<<CHAPTER_TITLE_END>>");


    public CustomPDFTextStripper() throws IOException {
        super();
    }

    @Override
    public String getText(PDDocument document) throws IOException {
        String extractedText = super.getText(document);

        if (isPredominantlyNonLatin(extractedText)) {
            Log.d("CustomPDFTextStripper", "Non-Latin text detected. Applying non-Latin formatting.");
            return removeNewlinesInNonLatinText(extractedText);
        } else {
            Log.d("CustomPDFTextStripper", "Latin text detected. Applying regular formatting.");
            extractedText = markChapterTitles(extractedText);
            extractedText = performRegularFormatting(extractedText);
            extractedText = adjustChapterTitles(extractedText);
            extractedText = normalizeWordGapsWithinSentences(extractedText);
            return addIndentationAndTrimEmptyLines(extractedText);
        }
    }

    /**
     * Example: 30 Latin letters and 20 other characters give false. Spaces, digits and punctuation
     * count as non-Latin here. Empty text gives 0 against 0, which is false, so regular formatting
     * applies.
     */
    private boolean isPredominantlyNonLatin(String text) {
        int maxChars = 50;  // Only consider the first 50 characters
        String subText = text.length() > maxChars ? text.substring(0, maxChars) : text;

        String latinRegex;
        String nonLatinRegex;

        // Above API 30 the Unicode script class IsLatin is used; older versions count only ASCII
        // letters as Latin.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            latinRegex = "\\p{IsLatin}";
            nonLatinRegex = "\\P{IsLatin}";
        } else {
            latinRegex = "[A-Za-z]";
            nonLatinRegex = "[^A-Za-z]";
        }

        int latinCharCount = 0;
        int nonLatinCharCount = 0;

        for (char c : subText.toCharArray()) {
            String character = String.valueOf(c);
            if (character.matches(latinRegex)) {
                latinCharCount++;
            } else if (character.matches(nonLatinRegex)) {
                nonLatinCharCount++;
            }
        }

        return nonLatinCharCount > latinCharCount;
    }

    private String removeNewlinesInNonLatinText(String text) {
        Log.d("CustomPDFTextStripper", "Removing newlines in non-Latin text.");
        return NON_LATIN_NEWLINE_PATTERN.matcher(text).replaceAll(" ");
    }

    private String markChapterTitles(String text) {
        StringBuilder markedText = new StringBuilder();
        // split drops trailing empty strings, and each line it keeps gets its newline back.
        String[] lines = text.split("\n");

        for (String line : lines) {
            if (isChapterTitle(line)) {
                markedText.append("<<CHAPTER_TITLE_START>>").append(line.trim()).append("<<CHAPTER_TITLE_END>>\n");
            } else {
                markedText.append(line).append("\n");
            }
        }
        return markedText.toString();
    }

    private String performRegularFormatting(String text) {
        // A newline run with no '.', '!' or '?' before or after it becomes one space, and four
        // spaces are then inserted after each remaining newline. Example: "end of\nline." becomes
        // "end of line.".
        return text.replaceAll("(?<![.!?])\\n+(?![.!?])", " ")
                .replaceAll("(?<=\\n)", "    ");
    }

    private String adjustChapterTitles(String text) {
        // Each marked title becomes its own block surrounded by blank lines. Leftover markers are
        // removed, repeated blank-line pairs shrink to one pair, and both ends are trimmed.
        return CHAPTER_TITLE_MARKER.matcher(text)
                .replaceAll("\n\n$1\n\n")
                .replaceAll("<<CHAPTER_TITLE_START>>|<<CHAPTER_TITLE_END>>", "")
                .replaceAll("(\n\n)+", "\n\n")
                .trim();
    }

    private String normalizeWordGapsWithinSentences(String text) {
        StringBuilder formattedText = new StringBuilder();
        // Within each line, the sentence pieces are trimmed, their whitespace is collapsed, and
        // they are rejoined with single spaces. Blank lines stay blank.
        String[] paragraphs = text.split("\\n");

        for (String paragraph : paragraphs) {
            if (paragraph.trim().isEmpty()) {
                formattedText.append("\n");
                continue;
            }

            String[] sentences = SENTENCE_SPLIT_PATTERN.split(paragraph);
            for (String sentence : sentences) {
                sentence = sentence.trim();
                if (!sentence.isEmpty()) {
                    sentence = normalizeSentenceGaps(sentence);
                    formattedText.append(sentence).append(" ");
                }
            }
            formattedText.append("\n");
        }

        return formattedText.toString().trim();
    }

    private String normalizeSentenceGaps(String text) {
        return MULTIPLE_SPACES_PATTERN.matcher(text).replaceAll(" ");
    }

    /**
     * Example: of three blank lines in a row, only the first two are kept. Each text line is
     * trimmed and given a fresh four-space indent.
     */
    private String addIndentationAndTrimEmptyLines(String text) {
        StringBuilder indentedText = new StringBuilder();
        String[] lines = text.split("\\n");
        int consecutiveEmptyLines = 0;

        for (String line : lines) {
            if (line.trim().isEmpty()) {
                consecutiveEmptyLines++;
                if (consecutiveEmptyLines <= 2) {
                    indentedText.append("\n");
                }
            } else {
                consecutiveEmptyLines = 0;
                indentedText.append("    ").append(line.trim()).append("\n");
            }
        }
        return indentedText.toString().trim();
    }

    /**
     * A line counts as a title when every word is either all capitals or a capital letter followed
     * by lowercase. "Chapter One" and "PART II" qualify, while "The end" does not. Digits pass the
     * all-caps test, so "1984" qualifies too.
     */
    private boolean isChapterTitle(String line) {
        String trimmedLine = line.trim();
        if (trimmedLine.isEmpty()) {
            return false;
        }

        String[] words = trimmedLine.split("\\s+");
        if (words.length == 0) {
            return false;
        }

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            boolean isAllCaps = word.equals(word.toUpperCase());
            boolean isTitleCase = Character.isUpperCase(word.charAt(0)) && word.substring(1).equals(word.substring(1).toLowerCase());
            if (!(isAllCaps || isTitleCase)) {
                return false;
            }
        }
        return true;
    }
}
