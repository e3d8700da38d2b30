/*
 * Makes sure two renamed native libraries exist under a "jniLibs" folder in the app's external
 * files directory, and installs them from a downloaded zip when they are missing. startUpdate
 * checks for both names at any depth of that folder and, if either is absent, updateJniLibs runs a
 * background thread. That thread clears the folder, downloads the archive into the cache
 * directory, unpacks it, deletes the archive and records completion in shared preferences. The
 * shared progressDialog is created on the UI thread and closed there when the success or error
 * dialog appears. A failure at any step empties the folder again.
 */
package com.example.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JniLibsUpdater {

    private static final String TAG = "JniLibsUpdater";
    private static final String OLD_DEP_LIB = "libonnxruntime.so";
    private static final String OLD_MAIN_LIB = "libsherpa-onnx-jni.so";
    private static final String NEW_DEP_LIB = "libonnxruntime2.so";
    private static final String NEW_MAIN_LIB = "libsherpa-onnx-jni2.so";

    private static final String NEW_LIBS_ZIP_URL = "https://updates.example/libs/jniLibsUpdate.zip";
    private static final String PREFS_NAME = "UpdaterPrefs";
    private static final String KEY_UPDATE_COMPLETE = "jniLibsUpdated";

    /**
     * Shared between the background thread and UI-thread runnables, and only touched inside
     * runOnUiThread. runOnUiThread posts runnables in order, so the dialog is shown before the
     * runnable that dismisses it runs.
     */
    private static ProgressDialog progressDialog;

    /**
     * Returns at once when both new libraries are present; otherwise the work continues on a new
     * thread, so this call does not block the caller.
     */
    public static void startUpdate(Activity activity) {
        if (!areNewJniLibsInstalled(activity)) {
            Log.d(TAG, "New JNI libraries not found. Starting updater...");
            updateJniLibs(activity);
        }
    }

    /**
     * Decides by file presence alone, not by the preference flag that markUpdateComplete writes. A
     * missing folder gives an empty scan and so false, which starts an update.
     */
    public static boolean areNewJniLibsInstalled(Context context) {
        boolean newDepLibFound = false;
        boolean newMainLibFound = false;

        File libRoot = context.getExternalFilesDir(null);
        File jniLibsDir = new File(libRoot, "jniLibs");

        // Names are matched exactly at any depth. For example,
        // jniLibs/arm64-v8a/libonnxruntime2.so sets the first flag, and the same name in a second
        // subfolder changes nothing.
        Set<String> libsToFind = new HashSet<>(Arrays.asList(NEW_DEP_LIB, NEW_MAIN_LIB));
        List<File> foundFiles = scanDirectoryForLibraries(jniLibsDir, libsToFind);

        for (File foundFile : foundFiles) {
            if (foundFile.getName().equals(NEW_DEP_LIB)) {
                newDepLibFound = true;
            }
            if (foundFile.getName().equals(NEW_MAIN_LIB)) {
                newMainLibFound = true;
            }
        }
        Log.d(TAG, "Checking for new libraries in: " + jniLibsDir.getAbsolutePath());
        Log.d(TAG, "New dependency library found: " + newDepLibFound);
        Log.d(TAG, "New main library found: " + newMainLibFound);
        return newDepLibFound && newMainLibFound;
    }

    /**
     * Returns every regular file whose name is in the set, searching subfolders depth first.
     * Non-directories and unreadable folders, where listFiles gives null, add nothing.
     */
    private static List<File> scanDirectoryForLibraries(File directory, Set<String> fileNamesToFind) {
        List<File> foundFiles = new ArrayList<>();
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return foundFiles;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return foundFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                foundFiles.addAll(scanDirectoryForLibraries(file, fileNamesToFind));
            } else {
                if (fileNamesToFind.contains(file.getName())) {
                    foundFiles.add(file);
                }
            }
        }

        return foundFiles;
    }


    private static void showUpdatingDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Updating");
        progressDialog.setMessage("We are finalizing the update, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The message view can only be found after show() has built the dialog's layout, so the
        // text size is changed after show.
        TextView tv = progressDialog.findViewById(android.R.id.message);
        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        }
    }

    /**
     * The order matters. Clearing first removes files from an earlier run that the archive might
     * not overwrite. The completion flag is written only after unzip returns, so an interrupted
     * run never sets it.
     */
    private static void updateJniLibs(final Activity activity) {
        new Thread(() -> {
            try {
                activity.runOnUiThread(() -> showUpdatingDialog(activity));
                File libRoot = activity.getExternalFilesDir(null);
                File jniLibsDir = new File(libRoot, "jniLibs");

                // Clean the entire directory before starting
                if (jniLibsDir.exists()) {
                    deleteDirectoryContents(jniLibsDir);
                } else {
                    // A failed mkdirs throws into the catch below, which shows the message in the
                    // error dialog.
                    if (!jniLibsDir.mkdirs()) {
                        throw new IOException("Failed to create target directory: " + jniLibsDir.getAbsolutePath());
                    }
                }

                // A fixed cache name, so each run truncates and overwrites the archive left by the
                // last run.
                File tempZipFile = new File(activity.getCacheDir(), "jniLibsUpdate.zip");

                // The address used is the one DownloadHost.resolve returns for the constant URL.
                downloadFile(DownloadHost.resolve(activity, NEW_LIBS_ZIP_URL), tempZipFile);

                unzip(tempZipFile, jniLibsDir);

                if (tempZipFile.exists() && !tempZipFile.delete()) {
                    Log.w(TAG, "Failed to delete temporary zip file: " + tempZipFile.getAbsolutePath());
                }

                markUpdateComplete(activity);

                activity.runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showSuccessDialog(activity);
                });

            } catch (Exception e) {
                Log.e(TAG, "Error updating JNI libraries", e);
                // Remove what a failed download or unzip left, so that no partial library is
                // taken for an installed one at the next start
                deleteDirectoryContents(new File(activity.getExternalFilesDir(null), "jniLibs"));
                activity.runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(activity, e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Deletes the folder's children but keeps the folder itself, so the unpack target still exists
     * afterwards.
     */
    private static void deleteDirectoryContents(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursively(f);
            }
        }
    }

    /**
     * Children are removed before their parent because File.delete fails on a non-empty directory.
     * A failure is only logged, so a cleanup can leave files behind without stopping the update.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Failed to delete: " + file.getAbsolutePath());
        } else {
            Log.d(TAG, "Deleted: " + file.getAbsolutePath());
        }
    }

    private static void markUpdateComplete(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes the flag asynchronously and reports no error to this code.
        prefs.edit().putBoolean(KEY_UPDATE_COMPLETE, true).apply();
        Log.d(TAG, "Marked JNI library update as complete.");
    }

    private static void downloadFile(String fileURL, File outputFile) throws IOException {
        Log.d(TAG, "Downloading from URL: " + fileURL);
        URL url = new URL(fileURL);
        // For HTTP error statuses, getInputStream throws an IOException. That ends the update
        // through the caller's catch before any file content is written.
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.connect();
        try (InputStream inputStream = httpConn.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            int bytesRead;
            long totalBytesRead = 0;
            byte[] buffer = new byte[1024];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
            Log.d(TAG, "Downloaded " + totalBytesRead + " bytes to " + outputFile.getAbsolutePath());
        }
    }

    private static void unzip(File zipFile, File destinationDir) throws IOException {
        Log.d(TAG, "Unzipping file: " + zipFile.getAbsolutePath() + " to " + destinationDir.getAbsolutePath());
        // The trailing separator stops a sibling folder from passing the prefix test. If the
        // destination is /x/jniLibs, an entry "../jniLibsX/a.so" resolves to /x/jniLibsX/a.so.
        // That path does not start with "/x/jniLibs/", so the entry is rejected. An entry that
        // resolves to the folder itself is rejected as well.
        String canonicalDestination = destinationDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File newFile = new File(destinationDir, zipEntry.getName());
                // Reject entries that would be written outside the destination directory
                if (!newFile.getCanonicalPath().startsWith(canonicalDestination)) {
                    throw new IOException("Zip entry is outside the target directory: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    if (!newFile.exists() && !newFile.mkdirs()) {
                        throw new IOException("Failed to create directory: " + newFile.getAbsolutePath());
                    }
                } else {
                    // Some archives list files without a directory entry for their parent, so
                    // missing parents are created here.
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
                        }
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // The read stops at the end of the current entry, not at the end of the
                        // archive, so each file gets only its own bytes.
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    }
                }
                zipInputStream.closeEntry();
            }
        }
    }

    private static void showSuccessDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        // requestWindowFeature must be called before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.updater_dialog);
        dialog.setCanceledOnTouchOutside(false);

        // A transparent window background lets the custom layout's own background show.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        // Without this button the dialog can still be closed with the back key, since only outside
        // touches are disabled.
        Button btnOk = dialog.findViewById(R.id.buttonOk);
        if (btnOk != null) {
            btnOk.setOnClickListener(v -> dialog.dismiss());
        }

        dialog.show();
    }

    private static void showErrorDialog(Activity activity, String errorMsg) {
        new AlertDialog.Builder(activity)
                .setTitle("Update Failed")
                .setMessage("An error occurred while updating the libraries:\n" + errorMsg)
                .setPositiveButton("OK", null)
                .show();
    }
}
