package com.example.pdfreader;

// interface for communication between HomeFragment and the MainActivity
public interface HomeFragmentListener {
    void openFilePicker();
    void openLibrary();
    void openWebBrowser();
    void openBookmarks();
    void showMenuDialog();
    void hidePlaybackProgressBar();
}
