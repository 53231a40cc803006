package com.mivorio.dev842139.app997318;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status in the background from the status page (7.html) of the stream's
 * server. The listener gets the result, or the error code with the stream's URL and then
 * FetchResult.empty(); a cancelled fetch reports nothing.
 */
public class Fetcher extends AsyncTask<String, Void, FetchResult> implements TaskHandle {
    /** The server answered without a status page. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or read; worth another try later. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The status page has no status in it. */
    public static final int ERROR_MALFORMED = -3;
    private static final int TIMEOUT_MILLISECONDS = 15000;

    public interface FetchListener {
        void onFetched(FetchResult result);

        void onError(String url, int errorCode);
    }

    private final FetchListener listener;
    private String url;
    private int errorCode;

    public Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // Shoutcast serves the status page to browsers only
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
                connection.setReadTimeout(TIMEOUT_MILLISECONDS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                FetchResult result = FetchResult.parse(read(connection.getInputStream()));
                if (result == null)
                    errorCode = ERROR_MALFORMED;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = FetchResult.empty();
        }
        listener.onFetched(result);
    }
}
