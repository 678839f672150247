/*
 * Downloads one URL per queued request on the IntentService worker thread, and reports each stage
 * as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast carries the extras of the request it belongs to. onHandleIntent reads the extras and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock and streams the body
 * through HttpHelper with a ProgressReporter as the callback. Cancel requests are handled on the
 * main thread in onStartCommand before they are queued. They set the volatile cancelled flags,
 * which the worker and the reporter read. fromUri and timestamp record the running request so a
 * cancel can be matched to it.
 */
package com.mivorio.dev127586.app330167;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev127586.app330167.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev127586.app330167.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev127586.app330167.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev127586.app330167.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev127586.app330167.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev127586.app330167.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev127586.app330167.extra.TIMESTAMP";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev127586.app330167.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev127586.app330167.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev127586.app330167.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev127586.app330167.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev127586.app330167.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev127586.app330167.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev127586.app330167.extra.TOTAL_BYTES";
    /**
     * Written by the worker thread for each request and read on the main thread by onStartCommand,
     * hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; kept in a field so a cancel arriving on another thread can flag
     * the reporter in use.
     */
    ProgressReporter progressReporter;
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev127586.app330167.extra.ERROR_MESSAGE";


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file that now holds the content, or null after an IO failure or when either
     * argument is null. If the file already exists and overwrite is false, the existing file is
     * returned without any network access.
     */
    private File downloadFile(String fromUri, String toPath, String acceptableMimeTypes,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent requestIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // When toPath names a directory, the file name is guessed from the URL and the file is
            // placed inside that directory.
            if (file.isDirectory()) {
                String potentialFileName = URLUtil.guessFileName(fromUri, null, null);
                if (potentialFileName == null) {
                    // This is not an IOException, so the handler below does not catch it and it
                    // leaves the method.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, potentialFileName);
            }
            if (overwrite || !file.exists()) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full-mode lock keeps Wi-Fi awake for the whole transfer. With reference
                // counting off, the single release in the finally block frees it however many
                // times it was acquired.
                WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
                try {
                    if (lock != null) {
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }
                    String absoluteToPath = file.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        // Copying the request's extras first lets receivers match the broadcast to
                        // their request. The two putExtra calls that follow then set the final
                        // source URL and absolute target path.
                        intent.putExtras(requestIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, absoluteToPath);
                    broadcastManager.sendBroadcast(intent);
                    progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                    ProgressReporter reporter = progressReporter;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptableMimeTypes, null,
                            30000, 60000);
                    if (connection != null) {
                        // A response with a rejected content type is dropped before any bytes are
                        // written. FileNotFoundException is an IOException, so this path ends in
                        // the error broadcast below.
                        if (unacceptableMimeTypes != null
                                && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpHelper.downloadToFile(connection, file, reporter);
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), requestIntent);
                    // a failed download yields no file
                    file = null;
                } finally {
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download as cancelled so the reporter tells HttpHelper to stop before
        // the service goes away.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel request was handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel stops only the request it was sent for, so the next request starts uncancelled.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // Cancellation is checked before success, so a download that still returned a file
            // after a cancel reports CANCELLED, not DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                String downloadedFromUri = this.fromUri;
                String downloadedToPath = downloaded.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedFromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedToPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel applies when either timestamp is missing (0) or the cancel is not older
                // than the running request. For example, with a running timestamp of 100, a cancel
                // stamped 150 is honoured and one stamped 90 is ignored.
                boolean honorCancel = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                // A cancel without a URL stops whatever is running. An empty URL never matches,
                // and any other URL must equal the running request's URL and pass the timestamp
                // check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && honorCancel)) {
                    this.cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is still queued here. onHandleIntent later returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to HttpHelper.downloadToFile. It turns each progress report into a PROGRESS
     * broadcast and answers whether the download has been cancelled.
     */
    final class ProgressReporter implements HttpHelper.DownloadCallback {
        private String fromUri;
        volatile boolean cancelled;
        private Intent requestIntent;
        /**
         * Stays 0 until HttpHelper calls setTotalBytes.
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // The larger of 5% of the total and 2097152 bytes (2 MiB). For a 100,000,000-byte file
            // this gives 5,000,000. For a 10,000,000-byte file, 5% is 500,000, so 2097152 is used,
            // as it is while the total is still 0.
            return Math.max((int) (0.05 * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // No progress is broadcast once cancelled. The method still returns the flag so the
            // caller sees the cancel.
            if (!cancelled) {
                Intent intent = new Intent().
                        setAction(BROADCAST_PROGRESS).
                        addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri).
                        putExtra(EXTRA_PROGRESS_BYTES, bytes).
                        putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
