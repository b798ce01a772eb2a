/*
 * Fetches a stream server's status page on a background thread, cuts out the text between the body
 * tags, and parses its comma-separated fields into a ShoutcastInfo. doInBackground reports a
 * failure by storing a text and a code through fail and returning null. onPostExecute runs on the
 * main thread and checks for null to pick onResult or onError.
 */
package com.telsaria.docjefffallyipupa;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Reads the status page (/7.html) of the server of a Shoutcast stream off the main thread. Its body
 * is "listeners,status,peak,max,unique,bitrate,song title", and the title may hold commas. The
 * listener hears on the main thread: onResult, or onError with -1 (the page has no body; the
 * text is the page), -2 (the request failed; the text is its message) or -3 (the body has too few
 * or non-numeric fields; the text is the page).
 */
public class ShoutcastInfoFetcher extends AsyncTask<String, Void, ShoutcastInfo> {
    public interface ResultListener {
        void onError(String text, int code);

        void onResult(ShoutcastInfo info);
    }

    /**
     * The match is non-greedy and uses DOTALL, so the first body element is captured even across
     * lines, and CASE_INSENSITIVE also matches <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final ResultListener listener;
    /**
     * These are written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String errorText;
    private int errorCode;

    ShoutcastInfoFetcher(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUris) {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();
            // The server sends the page only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
            try (InputStream in = connection.getInputStream()) {
                page = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so the listener never
            // receives a null text.
            return fail(String.valueOf(e.getMessage()), -2);
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return fail(page, -1);
        }
        // The limit of 7 keeps every comma after the sixth inside the title:
        // "12,1,40,100,9,128,Song, with a comma" splits into six numbers and "Song, with a comma".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields means that the title or a number is missing.
        if (fields.length < 7) {
            return fail(page, -3);
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // All six numbers must parse, even the ones that are not kept, so a non-numeric
                // peak such as "x" still fails with -3.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(page, -3);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // Status, peak, max and unique are checked but dropped.
        info.listeners = numbers[0];
        info.bitrate = numbers[5];
        // The title is not trimmed, so a space right after the sixth comma stays part of it.
        info.songTitle = fields[6];
        return info;
    }

    private ShoutcastInfo fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(errorText, errorCode);
        }
    }
}
