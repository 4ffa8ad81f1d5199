package com.belnefen.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Runs the media scanner over every file under one folder. All state is static, so only one scan
 * runs at a time.
 */
public final class FolderScanner extends MediaScannerConnection {
    private static FolderScanner scanner = null;
    private static ProgressDialog progressDialog;
    private static File folder = null;
    private static int fileCount;
    private static MediaScannerConnection.MediaScannerConnectionClient clientListener = new MediaScannerConnection.MediaScannerConnectionClient() {
        private int scannedCount = 0;
        // Completions may arrive on another thread while the walk still queues files; they wait
        // for the walk, so the counts are compared only once every file is queued.
        public final synchronized void onMediaScannerConnected() {
            try {
                scanRecursive(folder);
            } catch(Exception e) { e.printStackTrace(); } finally {
                // With no files queued, or all of them already back, no onScanCompleted is left to
                // close the dialog, so it is closed here.
                if(fileCount == scannedCount) finish();
            }
        }
        public final synchronized void onScanCompleted(String path, Uri uri) {
            scannedCount++;
            // Closes the connection once every queued file has reported back.
            if(fileCount == scannedCount) finish();
        }
        private void scanRecursive(File directory) {
            if(directory.isDirectory()) {
                File[] files = directory.listFiles();
                // A folder that can't be listed is passed over; the rest is still scanned.
                for(int i = 0; files != null && i < files.length; i++)
                    scanRecursive(files[i]);
            } else {
                // A null MIME type lets the scanner infer it from the extension.
                scanner.scanFile(directory.getAbsolutePath(), null);
                fileCount++;
            }
        }
        private void finish() {
            scanner.disconnect();
            // Cleared so the next scanFolder builds a fresh connection. scannedCount is reset for
            // the same reason.
            scanner = null;
            scannedCount = 0;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };
    public static void scanFolder(Context context, File directory, ProgressDialog dialog) {
        folder = directory;
        progressDialog = dialog;
        // A missing folder closes the dialog at once, without connecting.
        if (folder == null || !folder.exists()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return;
        }
        if(scanner == null) scanner = new FolderScanner(context, clientListener);
        fileCount = 0;
        scanner.connect();
    }
    private FolderScanner(Context context, MediaScannerConnectionClient client) {
        super(context, client);
    }
}
