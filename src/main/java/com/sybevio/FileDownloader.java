/*
 * Downloads one uri to a local path and reports each step through broadcasts that all carry
 * FROM_URI. An existing target without OVERWRITE ends at once in CANCELLED. Otherwise DOWNLOADING
 * is sent first, followed by either DOWNLOADED, with TO_PATH and the echoed AUTOPLAY, or ERROR,
 * with the exception text.
 */
package com.sybevio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Fetches FROM_URI to TO_PATH off the main thread and tells AudioCacheService how it went with
 * FileDownloader broadcasts.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.sybevio.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.sybevio.extra.TO_PATH");
        File target = new File(toPath);

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.sybevio.extra.FROM_URI", fromUri);

        if (target.exists() && !intent.getBooleanExtra("com.sybevio.extra.OVERWRITE", false)) {
            reply.setAction("com.sybevio.FileDownloader.broadcast.CANCELLED");
            sendBroadcast(reply);
            return;
        }

        // A copy, so the TO_PATH added for DOWNLOADING stays off the shared reply and an ERROR
        // reply carries no TO_PATH.
        Intent downloading = new Intent(reply);
        downloading.setAction("com.sybevio.FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra("com.sybevio.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.sybevio.extra.ACCEPT_HEADER"));
            // An HTTP error status throws here, before anything is written.
            try (InputStream input = connection.getInputStream()) {
                // Keeps only the media type: "text/html; charset=utf-8" becomes "text/html", and a
                // missing header becomes the string "null" through String.valueOf.
                String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptableMimeTypes =
                        intent.getStringArrayListExtra("com.sybevio.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType)) {
                    // Thrown inside the try so it is reported as ERROR, with a message naming the
                    // uri, before any bytes reach the target.
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
                // REPLACE_EXISTING is needed when OVERWRITE let an existing target through;
                // without it copy would throw.
                Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            reply.setAction("com.sybevio.FileDownloader.broadcast.DOWNLOADED");
            reply.putExtra("com.sybevio.extra.TO_PATH", toPath);
            reply.putExtra("com.sybevio.extra.AUTOPLAY", intent.getBooleanExtra("com.sybevio.extra.AUTOPLAY", false));
        } catch (IOException e) {
            reply.setAction("com.sybevio.FileDownloader.broadcast.ERROR");
            reply.putExtra("com.sybevio.extra.ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(reply);
    }
}
