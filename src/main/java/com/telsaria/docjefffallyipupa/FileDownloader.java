/*
 * Downloads one HTTP resource into a local file per start request and reports each stage through
 * local broadcasts. onStartCommand catches cancel requests on the main thread and records a
 * per-uri cancel time in cancelTimes. onHandleIntent runs the requests one after another on the
 * worker thread and compares each request's TIMESTAMP extra with that record, both before
 * connecting and after every buffer read. Every reply is built by reply, which copies the
 * request's extras so that a listener can match each reply to its request.
 */
package com.telsaria.docjefffallyipupa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that fetches one uri over HTTP into a file per request, on a worker thread. It
 * replies with DOWNLOADING, PROGRESS (at most once per percent), then DOWNLOADED, CANCELLED or
 * ERROR. Every reply carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Time of the latest cancel for each uri. onStartCommand writes it on the main thread and the
     * worker thread reads it before and during each download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because onHandleIntent would only reach it after the
        // running download ends.
        if (intent != null && "com.telsaria.docjefffallyipupa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FROM_URI");
            if (uri != null) {
                // A cancel without a TIMESTAMP is stamped with the current time, so it stops every
                // request stamped at or before this moment; a later cancel for the same uri
                // replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra("com.telsaria.docjefffallyipupa.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Passing the cancel on queues it like any other request, and onHandleIntent then drops
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel stops the downloads of its uri that were requested before it.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a request stamped 1000 is stopped by a cancel stamped 1000 or later, while a
        // request stamped 1001 still runs after that cancel. A request without TIMESTAMP reads as
        // 0, so any recorded cancel for its uri stops it.
        return (cancelTime != null && requestTime <= cancelTime);
    }

    private Intent reply(Intent request, String action) {
        Intent reply = new Intent();
        reply.setAction(action);
        // Every category on an intent has to appear in a receiver's filter, so listeners must list
        // CATEGORY_DEFAULT to hear these replies.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras echoes FROM_URI, TO_PATH and any keys the caller added
        // back to the listeners.
        reply.putExtras(request.getExtras());
        return reply;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already applied in onStartCommand, so they are dropped here.
        if (intent == null || "com.telsaria.docjefffallyipupa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FROM_URI");
        long requestTime = intent.getLongExtra("com.telsaria.docjefffallyipupa.extra.TIMESTAMP", 0L);
        // A request whose cancel arrived while it waited in the queue ends with CANCELLED before
        // any connection or file is made.
        if (isCancelled(uri, requestTime)) {
            broadcastManager.sendBroadcast(reply(intent, "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.TO_PATH"));
        // writing marks the point after which the target file may have been created, so only a
        // failure after that point deletes it; an earlier failure leaves any existing file at
        // TO_PATH untouched.
        boolean writing = false;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException, which the catch turns into an
            // ERROR reply.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telsaria.docjefffallyipupa.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // Matching is by prefix, so a refused entry of text/html also refuses
                    // "text/html; charset=utf-8".
                    if (type.startsWith(refused)) {
                        throw new IOException("Unacceptable content type " + type + " for " + uri);
                    }
                }
            }
            // This is -1 when the server sends no length, and then the total > 0 check keeps every
            // PROGRESS broadcast from being sent.
            long total = connection.getContentLengthLong();
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long down = 0;
                // Starting at -1 makes the first chunk send a PROGRESS even when it computes to
                // 0%.
                long percent = -1;
                int count;
                // The loop ends at end of stream. The cancel check comes before the write, so no
                // bytes are written after a cancel has been seen.
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    down += count;
                    // Example: with total 300000, a first read of 8192 bytes gives 819200 / 300000
                    // = 2, so percent becomes 2 and one PROGRESS is sent; a read that brings down
                    // to 16384 gives 5 and sends again. Because percent only rises through 0..100,
                    // a download sends at most 101 PROGRESS replies.
                    if (total > 0 && down * 100 / total > percent) {
                        percent = down * 100 / total;
                        Intent progress = reply(intent, "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.telsaria.docjefffallyipupa.extra.PROGRESS_BYTES", down);
                        progress.putExtra("com.telsaria.docjefffallyipupa.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // try-with-resources has already closed the stream and the file by the time the
            // partial file is deleted.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(reply(intent, "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            broadcastManager.sendBroadcast(reply(intent, "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Only a file this download began to write is removed.
            if (writing) {
                file.delete();
            }
            Intent error = reply(intent, "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.ERROR");
            // e.toString() carries the exception class and its message, such as the HTTP code or
            // the refused content type.
            error.putExtra("com.telsaria.docjefffallyipupa.extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            // This runs on every path, including the early return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
