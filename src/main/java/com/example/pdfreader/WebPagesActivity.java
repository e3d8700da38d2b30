/*
 * Shows the library rows of the "web pages" folder in a RecyclerView through DocumentAdapter, and
 * a tap starts MainActivity on the row's uri. onCreate builds the list and adapter, fills the
 * shared documentList through loadWebPages, then sets the click listener. For a file uri the page
 * text is read here and put into the intent, so MainActivity gets the text along with the uri.
 */
package com.example.pdfreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Lists the web pages saved as text files (rows in folder "web pages", written by
 * MainActivity.saveExtractedTextToFile) and opens one in MainActivity.
 */
public class WebPagesActivity extends AppCompatActivity {
    private static final String TAG = "WebPagesActivity";
    /**
     * The folder value MainActivity.addToLibrary stores.
     */
    private final String folderName = "Web Pages".toLowerCase();

    /**
     * The adapter is built on this same list, so loadWebPages refills it in place and then
     * notifies the adapter rather than handing it a new list.
     */
    private final List<Document> documentList = new ArrayList<>();
    private DocumentAdapter adapter;
    private DocumentDao documentDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_pages);

        Toolbar toolbar = findViewById(R.id.toolbarWebPages);
        setSupportActionBar(toolbar);
        // requireNonNull throws if there is no action bar; setSupportActionBar just above supplies
        // one from the toolbar. The empty title keeps the toolbar from showing the activity label.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");

        RecyclerView recyclerView = findViewById(R.id.recyclerViewWebPages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DocumentAdapter(documentList);
        recyclerView.setAdapter(adapter);

        // The query in loadWebPages runs on the main thread, which getDatabase's builder allows.
        documentDao = AppDatabase.getDatabase(this).documentDao();
        loadWebPages();

        adapter.setOnDocumentClickListener(new DocumentAdapter.OnDocumentClickListener() {
            @Override
            public void onDocumentClick(Document document) {
                openDocumentInMainActivity(document);
            }

            @Override
            public void onDocumentLongClick(Document document, View anchorView) {
                // Saved web pages have no options.
            }
        });
    }

    private void loadWebPages() {
        // Clearing first keeps a repeated load from listing the rows twice.
        documentList.clear();
        List<Document> documents = documentDao.getDocumentsByFolder(folderName);
        Log.d(TAG, "Loaded web pages: " + documents.size());
        documentList.addAll(documents);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the page's text file the way LibraryActivity opens a text document: the uri as data,
     * the text as "textContent" and the file name as "fileName".
     */
    private void openDocumentInMainActivity(Document document) {
        String uriString = document.getUri();
        // A row without a uri cannot be opened, so nothing is sent, not even the stop broadcast.
        if (uriString == null || uriString.isEmpty()) {
            Log.e(TAG, "Document URI is null or empty.");
            return;
        }
        Uri uri = Uri.parse(uriString);

        // Stops anything still playing before the page is opened.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("STOP_MEDIA"));

        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(uri);
        // The grant flags pass the caller's read and write access to a content uri on to
        // MainActivity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Only file uris are read here; for any other scheme MainActivity gets just the uri as
        // data. If reading fails, the intent still starts, without textContent or fileName.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line gets "\n" back: "a\r\nb" becomes
                    // "a\nb\n", with a final newline even if the file had none.
                    builder.append(line).append("\n");
                }
                intent.putExtra("textContent", builder.toString());
                intent.putExtra("fileName", file.getName());
            } catch (IOException e) {
                Log.e(TAG, "Failed to read web page file: " + e.getMessage());
            }
        }

        startActivity(intent);
    }
}
