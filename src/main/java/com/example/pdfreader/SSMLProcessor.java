package com.example.pdfreader;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Turns plain text into an SSML <speak> document. It randomises pitch and rate for the first two
 * and last two words of each sentence, and marks listed words in between.
 */
public class SSMLProcessor {
    private Context context;
    private static final String TAG = "SSMLProcessor";

    private float ttsSpeedMultiplier;
    /**
     * Field initializers run before this constructor body, so the sets already exist even though
     * they are declared below. A missing asset only logs, leaving that set empty.
     */
    public SSMLProcessor(Context context) {
        this.context = context;

        // Load word lists from assets
        loadWordList(context, "adjectives_list.txt", adjectiveSet);
        loadWordList(context, "adverbs_list.txt", adverbSet);
        loadWordList(context, "important_terms.txt", importantTermsSet);
    }

    private Random random = new Random();

    // Sets of adjectives, adverbs and important terms
    private Set<String> adjectiveSet = new HashSet<>();
    private Set<String> adverbSet = new HashSet<>();
    private Set<String> importantTermsSet = new HashSet<>();

    // Method to load words from a text file in assets
    private void loadWordList(Context context, String filename, Set<String> targetSet) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(filename)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Entries are stored trimmed and lowercased to match the lowercased lookups. A
                // word with attached punctuation, such as "quick,", never matches.
                targetSet.add(line.trim().toLowerCase());
            }
        } catch (IOException e) {
            Log.e(TAG, "Error loading word list: " + filename, e);
        }
    }

    private float getPlaybackSpeedSetting() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return prefs.getFloat("playback_speed", 1.0f); // Default to 1.0 if not set
    }

    public String preprocessTextWithSSML(String text) {
        // Escaping happens before any tags are added, so only the generated prosody tags remain as
        // markup.
        String escapedText = escapeSpecialCharacters(text);
        float ttsSpeedMultiplier = getPlaybackSpeedSetting();

        Set<String> stopWords = Set.of(
                "a", "an", "and", "as", "at", "but", "by", "for", "if", "in",
                "into", "is", "it", "of", "on", "or", "so", "the", "to", "up",
                "with", "out", "be", "we", "you", "he", "she", "they", "i",
                "me", "my", "your", "his", "her", "their", "our", "its", "them", "us"
        );

        // Splits after ".", "!" or "?" followed by white space, keeping the mark with its sentence:
        // "Hi. Go!" becomes "Hi." and "Go!", while "3.5" and "notes.txt" stay whole.
        String[] sentences = escapedText.split("(?<=[.!?])\\s+");

        StringBuilder ssmlWrapper = new StringBuilder("<speak>");

        for (String sentence : sentences) {
            sentence = sentence.trim();
            String[] words = sentence.split("\\s+");

            // Sentences under five words, including empty ones, are appended without any prosody.
            if (words.length < 5) {
                ssmlWrapper.append(sentence).append(" ");
                continue;
            }

            StringBuilder sentenceBuilder = new StringBuilder();

            // Apply dynamic pitch and rate shift for subject words (first 1-2 words)
            int subjectWordCount = Math.min(2, words.length);
            for (int i = 0; i < subjectWordCount; i++) {
                int rate = adjustRateWithMultiplier(88 + random.nextInt(20)); // Base rate between 88-107%
                String pitch = (i == 0) ? "+" + (10 + random.nextInt(15)) + "%" : "+" + (5 + random.nextInt(10)) + "%"; // First word: +10-24%, second: +5-14%
                sentenceBuilder.append("<prosody pitch=\"").append(pitch)
                        .append("\" rate=\"").append(rate)
                        .append("%\">").append(words[i]).append("</prosody> ");
            }

            boolean adjectiveOrAdverbProcessed = false;

            // Predicate section: Mark adjectives and adverbs only once per sentence
            for (int i = subjectWordCount; i < words.length - 2; i++) {
                String word = words[i].toLowerCase();

                // Tokens shaped like "name.ext" are left plain, along with stop words.
                if (stopWords.contains(word) || word.matches("\\b\\w+\\.\\w+\\b")) {
                    sentenceBuilder.append(words[i]).append(" ");
                } else if ((adjectiveSet.contains(word) || adverbSet.contains(word)) && !adjectiveOrAdverbProcessed) {
                    // Use a varied rate for adjectives and adverbs
                    int rate = adjustRateWithMultiplier(90 + random.nextInt(15)); // Base rate between 90-104% for distinction
                    sentenceBuilder.append("<prosody rate=\"").append(rate).append("%\">")
                            .append(words[i]).append("</prosody> ");
                    adjectiveOrAdverbProcessed = true; // Only mark once per sentence
                } else {
                    if (importantTermsSet.contains(word)) {
                        int rate = adjustRateWithMultiplier(94);
                        sentenceBuilder.append("<prosody pitch=\"+15%\" rate=\"")
                                .append(rate).append("%\">")
                                .append(words[i]).append("</prosody> ");
                    } else {
                        sentenceBuilder.append(words[i]).append(" ");
                    }
                }
            }

            // Object section: Apply dynamic pitch and rate shift for last 1-2 words
            int objectWordCount = Math.min(2, words.length);
            for (int i = words.length - objectWordCount; i < words.length; i++) {
                int rate = adjustRateWithMultiplier(88 + random.nextInt(20)); // Base rate between 88-107%
                String pitch = (i == words.length - 1) ? "-" + (10 + random.nextInt(15)) + "%" : "-" + (5 + random.nextInt(10)) + "%"; // Last word: -10-24%, second-last: -5-14%
                sentenceBuilder.append("<prosody pitch=\"").append(pitch)
                        .append("\" rate=\"").append(rate)
                        .append("%\">").append(words[i]).append("</prosody> ");
            }

            ssmlWrapper.append(sentenceBuilder.toString().trim()).append(" ");
        }

        ssmlWrapper.append("</speak>");

        return ssmlWrapper.toString().trim();
    }

    private String escapeSpecialCharacters(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    // Helper method to adjust rate based on playback speed
    private int adjustRateWithMultiplier(int baseRate) {
        // This equals baseRate + round((speed - 1) * 100). Speed 1.5 turns 95 into 145, and speed
        // 0.7 turns 95 into 65. The preference is read again on every call.
        float playbackSpeed = getPlaybackSpeedSetting();
        if (playbackSpeed > 1.0f) {
            // Linear scale: multiplier increases or decreases rate by an equal step
            int multiplierEffect = Math.round((playbackSpeed - 1.0f) * 100);
            return baseRate + multiplierEffect;
        } else if (playbackSpeed < 1.0f) {
            // For slower playback speeds, adjust rate downwards
            int multiplierEffect = Math.round((1.0f - playbackSpeed) * 100);
            return baseRate - multiplierEffect;
        } else {
            return baseRate;
        }
    }
}
