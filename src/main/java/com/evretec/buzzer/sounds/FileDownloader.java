/*
 * Downloads one URL over HttpURLConnection to a local path and reports each stage by a local
 * broadcast that carries all of the request's extras, so receivers can tell which request it
 * belongs to. The order is DOWNLOADING, then one PROGRESS per chunk written, then DOWNLOADED. Any
 * IOException instead ends with ERROR and the exception's message. That includes an unparseable
 * URI, a non-2xx status and a refused MIME type. The connection is disconnected in every case.
 */
package com.evretec.buzzer.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/*
 *  Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each
 *   with the extras it was started with.
 */

public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Sent before connecting, so ERROR can follow it with no PROGRESS in between.
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.evretec.buzzer.sounds.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // e.g. 404 becomes an IOException "HTTP 404 " followed by the server's message.
            if ((code < 200) || (code >= 300))
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are stripped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg",
            // so the unacceptable list must hold lower-case bare types. A missing header gives "".
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.evretec.buzzer.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptables != null) && unacceptables.contains(mimeType))
            {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            // The output file is opened only after the status and MIME checks pass, so a refused
            // response creates no file.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.evretec.buzzer.sounds.extra.TO_PATH")))
            {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                    progress += count;

                    Intent broadcast = broadcastOf(intent, "PROGRESS");
                    broadcast.putExtra("com.evretec.buzzer.sounds.extra.PROGRESS_BYTES", progress);
                    broadcast.putExtra("com.evretec.buzzer.sounds.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                }
            }
            // Placed after the try-with-resources block, so it is sent only once both streams are
            // closed. A failing close throws IOException and leads to ERROR instead.
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            Intent broadcast = broadcastOf(intent, "ERROR");
            broadcast.putExtra("com.evretec.buzzer.sounds.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcastOf(Intent intent, String event)
    {
        Intent broadcast = new Intent("com.evretec.buzzer.sounds.FileDownloader.broadcast." + event);
        // Copies every extra of the request, e.g. FROM_URI, TO_PATH and any caller-specific ones
        // such as AUDIO_CACHE_FILENAME.
        broadcast.putExtras(intent);
        return broadcast;
    }

    private void broadcast(Intent intent, String event)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastOf(intent, event));
    }
}
