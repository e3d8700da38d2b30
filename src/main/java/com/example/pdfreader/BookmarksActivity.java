package com.example.pdfreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Saves and lists the web browser's bookmarks. They are kept in the SharedPreferences "Bookmarks"
 * as the string set "bookmarks", one entry per bookmark in the form "displayName | url".
 * Started with the action SAVE_BOOKMARK (extras bookmarkDisplayName and bookmarkUrl) it stores
 * the bookmark and closes; started plainly it lists the bookmarks, and a tap opens one in the
 * browser of MainActivity.
 */
public class BookmarksActivity extends AppCompatActivity {
    private static final String TAG = "BookmarksActivity";
    private static final String PREFS_NAME = "Bookmarks";
    private static final String KEY_BOOKMARKS = "bookmarks";
    private static final String SEPARATOR = " | ";

    private final List<String> bookmarkUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && "SAVE_BOOKMARK".equals(intent.getAction())) {
            saveBookmark(intent.getStringExtra("bookmarkDisplayName"), intent.getStringExtra("bookmarkUrl"));
            finish();
            return;
        }

        setContentView(R.layout.activity_bookmarks);
        ListView bookmarksListView = findViewById(R.id.bookmarksListView);

        List<String> displayNames = new ArrayList<>();
        for (String entry : loadBookmarks()) {
            displayNames.add(displayNameOf(entry));
            bookmarkUrls.add(urlOf(entry));
        }
        bookmarksListView.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_bookmark, displayNames));
        bookmarksListView.setOnItemClickListener((parent, view, position, id) -> openBookmark(bookmarkUrls.get(position)));
    }

    /**
     * An entry with the same url is replaced, so each page is bookmarked once. Without a display
     * name the url is shown.
     */
    private void saveBookmark(String displayName, String url) {
        if (url == null || url.trim().isEmpty()) {
            Log.e(TAG, "No url to bookmark.");
            return;
        }
        url = url.trim();
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = url;
        }

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so a copy is edited.
        Set<String> bookmarks = new HashSet<>(preferences.getStringSet(KEY_BOOKMARKS, new HashSet<>()));
        List<String> sameUrl = new ArrayList<>();
        for (String entry : bookmarks) {
            if (urlOf(entry).equals(url)) {
                sameUrl.add(entry);
            }
        }
        bookmarks.removeAll(sameUrl);
        bookmarks.add(displayName.trim() + SEPARATOR + url);
        preferences.edit().putStringSet(KEY_BOOKMARKS, bookmarks).apply();
        Log.d(TAG, "Bookmark saved: " + displayName + SEPARATOR + url);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_BOOKMARKS"));
    }

    /**
     * The entries sorted by display name, ignoring case.
     */
    private List<String> loadBookmarks() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        List<String> entries = new ArrayList<>(preferences.getStringSet(KEY_BOOKMARKS, new HashSet<>()));
        Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);
        return entries;
    }

    private void openBookmark(String url) {
        Log.d(TAG, "Opening bookmark: " + url);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("OPEN_WEB_BROWSER");
        intent.putExtra("bookmarkUrl", url);
        startActivity(intent);
        finish();
    }

    /**
     * A url has no spaces, so the last separator splits the entry even if the name contains one.
     * An entry without a separator is taken as a bare url.
     */
    private static String urlOf(String entry) {
        int index = entry.lastIndexOf(SEPARATOR);
        return index >= 0 ? entry.substring(index + SEPARATOR.length()).trim() : entry.trim();
    }

    private static String displayNameOf(String entry) {
        int index = entry.lastIndexOf(SEPARATOR);
        return index >= 0 ? entry.substring(0, index).trim() : entry.trim();
    }
}
