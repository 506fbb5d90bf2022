/*
 * Runs each download intent on IntentService's worker thread, one at a time, and reports its
 * course only through local broadcasts inside the process. A job sends DOWNLOADING, then connects.
 * It refuses a status outside 2xx or a listed content type, then streams the body into the file
 * with one PROGRESS per read, and ends with DOWNLOADED. Any IOException along the way becomes one
 * ERROR carrying the exception text. Every broadcast is built by result(), so each echoes the
 * request's naming extras, and the connection is disconnected however the job ends.
 */
package com.melledex.songs.ikhits;

import android.app.IntentService;
import android.app.PendingIntent;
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
 * Downloads FROM_URI over HTTP(S) into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR through local broadcasts, each carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    /**
     * Every extra read or written is this prefix plus a name, e.g. EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.melledex.songs.ikhits.extra.";
    /**
     * A broadcast's action is this prefix plus its kind, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.melledex.songs.ikhits.FileDownloader.broadcast.";

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A missing TO_PATH makes new File(null) throw NullPointerException before any broadcast
        // is sent.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        // Sent before connecting, so receivers see DOWNLOADING even when the job then ends in
        // ERROR.
        send(result(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try
        {
            // A malformed URI throws MalformedURLException, an IOException, and so ends in ERROR;
            // the cast needs an http or https URI.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Accept has to be set before this call, which sends the request.
            int code = connection.getResponseCode();
            // Only 2xx passes: a 404 sends "HTTP 404 for <uri>" and returns before the file is
            // opened, with finally still disconnecting.
            if ((code < 200) || (code > 299))
            {
                sendError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }

            // The type is checked before the file is created, so a refused answer leaves no file.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup, so "Text/HTML; charset=utf-8" is
            // checked as "text/html". List entries must be lowercase to match, and a missing type
            // or list lets any answer through.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                sendError(intent, "Unacceptable content type " + type + " for " + fromUri);
                return;
            }

            // An unknown length is sent as 0, which the service shows as an empty bar.
            long total = Math.max(0, connection.getContentLengthLong());
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // Each read fills at most 65536 bytes, so a 200000-byte body sends at least four
                // PROGRESS broadcasts.
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    progress += count;

                    Intent progressIntent = result(intent, "PROGRESS");
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progressIntent);
                }
            }
            catch (IOException e)
            {
                // A broken transfer leaves no partial file behind.
                file.delete();
                // Rethrown so the outer catch sends the single ERROR for this job.
                throw e;
            }

            Intent downloaded = result(intent, "DOWNLOADED");
            // AUTOPLAY defaults to false and AUTOPLAY_INTENT may be null; both are only passed on
            // to receivers, not acted on here.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            send(downloaded);
        }
        catch (IOException e)
        {
            sendError(intent, e.toString());
        }
        finally
        {
            // Null when the URL constructor or openConnection threw.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast of the given kind with the three extras that name the download.
     */
    private static Intent result(Intent intent, String kind)
    {
        Intent result = new Intent(BROADCAST + kind);
        // A receiver's filter must list CATEGORY_DEFAULT for these broadcasts to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return result;
    }

    private void sendError(Intent intent, String message)
    {
        Intent error = result(intent, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent result)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
