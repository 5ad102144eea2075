/*
 * A worker-thread downloader driven by intents. Each request names its source, target, and
 * optional Accept header and refused MIME types. onHandleIntent checks the target, then calls
 * download, which streams the body to the file and reports progress per chunk. A stop request
 * reaches the worker only through the volatile flag that onDestroy sets. Every outcome deletes a
 * partial file except success.
 */
package com.pririvo.davidbisbal;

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

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED with the request's extras.
 */
public class FileDownloader
extends IntentService {

    /** Set when the service is stopped; a running download ends as CANCELLED. */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * stopService while a download runs lands here, and the worker thread keeps going. The flag is
     * what lets that thread notice and end.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final File file = new File(intent.getStringExtra("com.example.player.extra.TO_PATH"));
        // Without OVERWRITE, an existing target is never opened and no DOWNLOADING is sent; the
        // ERROR message names the path.
        if(file.exists() && !intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false)) {
            send(reply("com.example.player.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.example.player.extra.ERROR_MESSAGE", "File already exists: " + file));
            return;
        }
        send(reply("com.example.player.FileDownloader.broadcast.DOWNLOADING", intent));
        try {
            if(download(intent, file)) {
                send(reply("com.example.player.FileDownloader.broadcast.DOWNLOADED", intent));
            } else {
                // The partial file is removed after both a cancel and an I/O error, so only a
                // completed download leaves a file behind.
                file.delete();
                send(reply("com.example.player.FileDownloader.broadcast.CANCELLED", intent));
            }
        } catch(IOException e) {
            file.delete();
            send(reply("com.example.player.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.example.player.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    /** Returns false when the service was stopped before the file was complete. */
    private boolean download(Intent intent, File file) throws IOException {
        // FROM_URI must be an http or https URL for this cast to hold.
        final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.player.extra.FROM_URI")).openConnection();
        try {
            final String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status outside 200 to 299, such as a 404 or a
            // 406 for a refused Accept header, becomes an IOException and so an ERROR with this
            // message.
            final int code = connection.getResponseCode();
            if(code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // matches an entry text/html.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // Stops only at -1, the end of the stream.
                for(int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked before each write, so a stop takes effect when the next chunk
                    // arrives. A server that holds the connection open delays the cancel until it
                    // sends more data or closes.
                    if(stopped) return false;
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS per chunk with the running total, so a 20000-byte body arriving
                    // as two halves reports 10000 and then 20000.
                    send(reply("com.example.player.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("com.example.player.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.player.extra.TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches a stop that came after the last chunk, so that case also ends as CANCELLED.
            return !stopped;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies every request extra, so FROM_URI, TO_PATH and the rest come back with each broadcast.
     */
    private static Intent reply(String action, Intent request) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
