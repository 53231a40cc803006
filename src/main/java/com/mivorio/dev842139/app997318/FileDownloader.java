/*
 * Downloads one url per queued request on the worker thread, broadcasting its progress and outcome
 * locally. CANCEL requests are recorded as soon as they arrive in onStartCommand on the main
 * thread, so a download already running can see them between buffers. Each download is checked
 * against the recorded cancel time for its url before connecting and after each read. The CANCEL
 * intent is still queued afterwards, and onHandleIntent ignores it because it carries an action.
 */
package com.mivorio.dev842139.app997318;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, refusing the UNACCEPTABLE_MIME_TYPES, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL stops the downloads of its FROM_URI that were
 * requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev842139.app997318.extra.";
    /**
     * Maps a url to the latest cancel timestamp for it. It is written on the main thread and read
     * on the worker thread, hence the concurrent map.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.mivorio.dev842139.app997318.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long timestamp)
    {
        Long time = cancelTimes.get(uri);
        // A cancel covers requests stamped at or before its time. For example, a cancel at 150
        // stops a download stamped 100 but not one stamped 200.
        return time != null && time >= timestamp;
    }

    private void broadcast(Intent request, String name, Intent extras)
    {
        Intent intent = new Intent("com.mivorio.dev842139.app997318.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are put first, so the call's own extras win on any shared key.
        intent.putExtras(request);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || intent.getAction() != null)
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            if (isCancelled(uri, timestamp))
            {
                broadcast(intent, "CANCELLED", new Intent());
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 is turned into an IOException, so it ends in the ERROR
            // broadcast below.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException(getString(R.string.unacceptable_mime_type, type));
            // The length is -1 when the server gives none.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING", new Intent());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[16384];
                long done = 0, lastTime = 0;
                // read returns -1 only at end of stream, so a zero-byte read just loops again.
                for (int n; (n = in.read(buffer)) >= 0; )
                {
                    if (isCancelled(uri, timestamp))
                    {
                        // The stream is closed before the partial file is deleted.
                        // try-with-resources closes it again on return.
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED", new Intent());
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastTime starts at 0, so the first chunk always reports. After that, reports
                    // are at least 250 ms apart, plus one when done reaches a known total.
                    if (now - lastTime >= 250 || done == total)
                    {
                        lastTime = now;
                        // With an unknown length (-1), TOTAL_BYTES is the bytes read so far: after
                        // 32768 bytes it reports 32768 of 32768.
                        broadcast(intent, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, done)));
                    }
                }
            }
            broadcast(intent, "DOWNLOADED", new Intent());
        }
        catch (IOException e)
        {
            // The target file is removed on every I/O failure, including an HTTP error or a
            // refused type raised before the file was opened; there the delete finds nothing.
            file.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
