/*
 * Exercises Fetcher, FetchResult and the two tag readers against a local HTTP server. The test
 * class is both listeners, so each callback lands in reports. run starts a task on a single-thread
 * executor, lets the test act while it works, and waits for the pool to finish. It then drains the
 * main looper so the result callbacks fire before a copy of the reports is returned. The server's
 * status code, body and optional latch pair are volatile fields set by each test and read on the
 * server thread, which lets the cancel case hold a request open. Tag reads rely on
 * ShadowMediaMetadataRetriever, keyed by data source, to supply or refuse metadata.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J7: the stream-status fetcher and the tag readers, as the pages' track-info callbacks use them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest implements Fetcher.FetchListener, InfoCallback {
    private static final String ASSET = "audio/silence.wav";
    /**
     * Created before each test on a free loopback port and stopped after it.
     */
    private HttpServer server;
    /**
     * Volatile because the server thread reads it at request time; it is 200 unless a test changes
     * it, as the 404 case does.
     */
    private volatile int code = 200;
    private volatile String page;
    /**
     * Both are null unless a test sets them; when set, each request signals entered and then
     * blocks on release for up to 10 seconds.
     */
    private volatile CountDownLatch entered, release;
    /**
     * Written by the callbacks on the main looper; run clears it and returns a copy.
     */
    private final List<Object> reports = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path with the current code and page.
        server.createContext("/", exchange -> {
            if (entered != null) {
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // page is read per request, so a test can change it between fetches; it must be set
            // before the first one.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void onFetched(FetchResult result) {
        reports.add(result);
    }

    @Override
    public void onError(String url, int errorCode) {
        reports.add(errorCode + " " + url);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        reports.add(trackInfo);
    }

    /** Runs the task as execute() does, on a pool the test can wait for, then the main looper. */
    @SafeVarargs
    private final <P> List<Object> run(AsyncTask<P, ?, ?> task, Runnable meanwhile, P... params) throws Exception {
        reports.clear();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // doInBackground runs on the pool thread, while the result callback is posted to the main
        // looper and only runs when that looper is idled below.
        task.executeOnExecutor(pool, params);
        // Runs on the test thread while the task may still be working, which the cancel case
        // needs.
        meanwhile.run();
        // Shutdown plus await guarantees the background work is done before the looper is drained;
        // taking more than 20 seconds fails the test.
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        // Copied so a later run, which clears reports, cannot change the returned list.
        return new ArrayList<>(reports);
    }

    private List<Object> fetch(String streamUrl) throws Exception {
        return run(new Fetcher(this), () -> { }, streamUrl);
    }

    @Test
    public void fetchesTheStreamServersStatusPage() throws Exception {
        page = "<html><head></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        List<Object> reports = fetch(url("/;stream.mp3"));
        assertEquals(1, reports.size());
        FetchResult result = (FetchResult) reports.get(0);
        assertEquals("Artist - Song, live", result.getSongTitle());
        // The body's comma-separated fields map in order to current, status, peak, max and unique
        // listeners, then bitrate; everything after the sixth comma is the title, commas included.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(result.currentListeners,
                result.status, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    }

    @Test
    public void parsingRules() {
        // Tags match in any case and may carry attributes, spaces around fields are trimmed, and
        // an empty seventh field gives an empty title.
        FetchResult result = FetchResult.parse("<HTML><BODY bgcolor=\"#fff\">\n 3, 0 ,3,50,2,64, \n</BODY></HTML>");
        assertEquals(Arrays.asList(3, 0, 2, 64, ""), Arrays.asList(result.currentListeners, result.status,
                result.uniqueListeners, result.bitrate, result.getSongTitle()));
        // Null is returned when there is no body tag, fewer than seven fields, or a non-numeric
        // field among the first six.
        assertNull("no body", FetchResult.parse("1,1,5,100,3,128,Title"));
        assertNull("too few fields", FetchResult.parse("<body>1,1,5,100,3,128</body>"));
        assertNull("not a number", FetchResult.parse("<body>1,on,5,100,3,128,Title</body>"));
    }

    @Test
    public void errorsReportTheCodeAndTheUrlThenAnEmptyResult() throws Exception {
        String stream = url("/stream");
        page = "<html><body>Not a status page</body></html>";
        // A page that is not a status page reports -3, then one empty result.
        assertEquals(Arrays.asList("-3 " + stream, FetchResult.empty()), fetch(stream));
        code = 404;
        // An HTTP 404 reports -1, then one empty result.
        assertEquals(Arrays.asList("-1 " + stream, FetchResult.empty()), fetch(stream));
        // Binding port 0 and closing the socket yields a port nothing listens on, so the fetch is
        // refused and must report -2.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        assertEquals(Arrays.asList("-2 " + unreachable, FetchResult.empty()), fetch(unreachable));
    }

    @Test
    public void cancelledFetchReportsNothing() throws Exception {
        page = "<body>1,1,1,1,1,1,Song</body>";
        // With these latches set, the request waits in the handler until the test has cancelled
        // the task.
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        Fetcher fetcher = new Fetcher(this);
        assertEquals(Arrays.asList(), run(fetcher, () -> {
            try {
                assertTrue(entered.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Cancelled while the request is held, then the server is let go; the cancelled task
            // must call neither listener.
            fetcher.cancel(true);
            release.countDown();
        }, url("/stream")));
    }

    @Test
    public void tagReadersReadAnAssetAndAServedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor afd = context.getAssets().openFd(ASSET);
        // The shadow keys metadata by data source, so it is built from the same descriptor, offset
        // and length the asset reader is given.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        TrackInfo info = (TrackInfo) run(new AssetInfoTask(this), () -> { }, afd).get(0);
        // Keys with no metadata registered come back null.
        assertEquals(Arrays.asList("Asset artist", null, null, "1999"), Arrays.asList(info.artist, info.album, info.genre, info.year));

        // The tags come from the shadow entry keyed by the URL string, not from these served
        // bytes.
        page = "ID3";
        String served = url("/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(served, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(served, METADATA_KEY_GENRE, "Jazz");
        info = (TrackInfo) run(new UrlInfoTask(this), () -> { }, served).get(0);
        assertEquals(Arrays.asList(null, "Album", "Jazz", null), Arrays.asList(info.artist, info.album, info.genre, info.year));
    }

    @Test
    public void tagReadersHandNullWithoutTags() throws Exception {
        File untagged = File.createTempFile("untagged", ".mp3");
        File unreadable = File.createTempFile("unreadable", ".mp3");
        // The shadow throws for this path, so reading it fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getPath()), new IllegalArgumentException());
        // An untagged source and an unreadable one each deliver a single null to onTrackInfo, not
        // an error.
        assertEquals(Arrays.asList((Object) null), run(new UrlInfoTask(this), () -> { }, untagged.getPath()));
        assertEquals(Arrays.asList((Object) null), run(new UrlInfoTask(this), () -> { }, unreadable.getPath()));
    }
}
