/*
 * Requests run one at a time on the IntentService worker thread. Each opens an HTTP connection,
 * rejects a status other than 200 and any listed MIME type, streams the body to the target file
 * while reporting progress, and deletes the partial file when it fails or is stopped. result
 * builds every broadcast from the request, and send delivers it inside the app. onDestroy sets a
 * volatile flag that the copy loop checks after each read.
 */
package com.garbenor.lagu_pramuka_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING, PROGRESS, and then DOWNLOADED,
 * ERROR, or CANCELLED when the service is stopped mid-download. Every broadcast carries FROM_URI
 * and the AUDIO_CACHE_FILENAME it was given.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile; nothing
     * resets it.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH");

        // Sent before connecting, so receivers hear DOWNLOADING even when the request then fails.
        Intent downloading = result(intent, "DOWNLOADING");
        downloading.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", toPath);
        send(downloading);

        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it ends in the
            // ERROR branch.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; anything but 200, for example 204 or 404, becomes
            // an IOException and so an ERROR broadcast carrying this message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.garbenor.lagu_pramuka_offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare type is compared, lowercased and without parameters: "Text/HTML;
            // charset=utf-8" is checked as "text/html", so list entries must be lowercase.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked only after a read returns, so a stop takes effect once the next
                    // chunk arrives, and that chunk is dropped.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per percent, or only the first when the length is unknown.
                    long percent = total > 0 ? done * 100 / total : 0;
                    // With total 200000, the percent first changes from 0 to 1 at 2000 bytes; an
                    // 8192-byte chunk can jump several percents, giving one broadcast for the
                    // whole jump.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.garbenor.lagu_pramuka_offline.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.garbenor.lagu_pramuka_offline.extra.TOTAL_BYTES", total);
                        progress.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", toPath);
                        send(progress);
                    }
                }
            }
            // The partly written file is deleted, and DOWNLOADED is not sent.
            if (stopped) {
                new File(toPath).delete();
                send(result(intent, "CANCELLED"));
                return;
            }

            Intent downloaded = result(intent, "DOWNLOADED");
            downloaded.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", toPath);
            downloaded.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; a missing extra is passed on
            // as null.
            downloaded.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Also runs when the target was never created; delete then returns false and the
            // result is ignored.
            new File(toPath).delete();
            Intent error = result(intent, "ERROR");
            error.putExtra("com.garbenor.lagu_pramuka_offline.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // Runs on every path, including the early return after CANCELLED.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies FROM_URI and AUDIO_CACHE_FILENAME from the request into every broadcast, so receivers
     * following several downloads can tell them apart.
     */
    private Intent result(Intent request, String broadcast) {
        Intent myIntent = new Intent("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast." + broadcast);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI",
                request.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI"));
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.AUDIO_CACHE_FILENAME"));
        return myIntent;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
