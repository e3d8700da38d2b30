package com.example.pdfreader;

import android.net.Uri;
import android.webkit.WebView;

//interface to be used for comunication between WebBrowserFragment and the MainActivity
public interface WebBrowserFragmentListener {
    void saveWebPageContent();  // Save web page content
    Uri saveExtractedTextToFile(String extractedText, String url);  // Save extracted text to a file
    void speakTextForWeb(String text, int chunkId);  // Speak text using TextToSpeech
    void handleWebContentForMP3(String htmlContent);  // Convert web content to MP3
    void onShareAudioClicked(String selectedText);
    void onWebViewInitialized(WebView webView);
    void onTextSelectedForTtsConversion(String extractedText);
}
