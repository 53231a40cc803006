/*
 * Drives SetRingtoneService under Robolectric and checks the results it leaves. Each case builds
 * an intent carrying an AudioItem, a folder and a ringtone type. It runs onHandleIntent on the
 * test thread, then drains the main looper so the local broadcast reaches the receiver registered
 * before each test, and set returns the one action suffix heard. assertSet follows the system
 * default for the type back to its media-store row and checks the copied file's folder, bytes and
 * type flags. Asset, file and URL sources are covered, with a local HTTP server supplying the URL
 * bytes. Failing sources are expected to end in ERROR without changing the current default.
 */
package com.mivorio.dev842139.app997318;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J9: SetRingtoneService started by intent as the audio pages start it, its broadcasts caught as they catch them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the service's extra keys and broadcast actions; the receiver strips it, so
     * results read as RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app997318.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes heard since the last set call; the receiver fills it on the main looper, and
     * set clears it before each run.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A category on the filter does not require broadcasts to carry it: an intent with no
        // categories still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The filter admits only the two prefixed actions, so the substring is safe to
                // take; for example PREFIX + "ERROR" is stored as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * Runs the service once and returns the suffix of the single broadcast it must send; zero or
     * two broadcasts fail the assertion below.
     */
    private String set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        broadcasts.clear();
        // onHandleIntent is called directly on the created service, so the work runs on this
        // thread rather than a worker and is done when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the queue must be drained before
        // the list is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** The default of the type is a media-store entry marked as that type only, its file in the type's folder. */
    private void assertSet(int type, String directory, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor entry = context.getContentResolver().query(uri, columns, null, null, null)) {
            // An empty cursor would mean the stored default points at no media-store row.
            assertTrue(entry.moveToFirst());
            // Column 0 is the DATA path of the copy the service wrote; its parent folder name must
            // be the type's standard directory.
            File copy = new File(entry.getString(0));
            assertEquals(directory, copy.getParentFile().getName());
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
            // Exactly the flag for the given type must be 1; for example TYPE_NOTIFICATION expects
            // [false, true, false] for ringtone, notification and alarm.
            assertEquals(Arrays.asList(type == TYPE_RINGTONE, type == TYPE_NOTIFICATION, type == TYPE_ALARM),
                    Arrays.asList(entry.getInt(1) == 1, entry.getInt(2) == 1, entry.getInt(3) == 1));
        }
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        // An asset item is named relative to the folder passed to the service: "silence.wav" with
        // folder "audio" is read from audio/silence.wav, as the bytes below confirm.
        AudioItem item = new AudioItem("silence.wav", "Silence", "", AudioItem.Type.ASSET);
        assertEquals("RINGTONE_SET", set(item, "audio", TYPE_RINGTONE));
        byte[] asset;
        try (InputStream in = context.getAssets().open("audio/silence.wav")) {
            asset = in.readAllBytes();
        }
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset);
    }

    @Test
    public void notificationFromAFileAlarmFromAUrlAndErrors() throws Exception {
        // A temporary file on disk serves as the FILE source; its three bytes must reappear in the
        // Notifications copy.
        File file = File.createTempFile("beep", ".mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        AudioItem fromFile = new AudioItem(file.getPath(), "Beep", "", AudioItem.Type.FILE);
        assertEquals("RINGTONE_SET", set(fromFile, "audio", TYPE_NOTIFICATION));
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, new byte[]{1, 2, 3});

        // Port 0 lets the system pick a free loopback port, which url reads back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/wake.mp3", exchange -> {
            // Length 2 matches the two body bytes written next.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{4, 5});
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/wake.mp3";
            // URL items carry a full address, so no folder is passed.
            assertEquals("RINGTONE_SET", set(new AudioItem(url, "Wake", "", AudioItem.Type.URL), null, TYPE_ALARM));
            assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, new byte[]{4, 5});
            // Kept so the failed download below can be shown not to move the alarm default.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, TYPE_ALARM);
            // /tones/gone.mp3 has no handler on the server, so the download fails and the service
            // must broadcast ERROR.
            assertEquals("ERROR", set(new AudioItem(url.replace("wake", "gone"), "Gone", "", AudioItem.Type.URL), null, TYPE_ALARM));
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(context, TYPE_ALARM));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
        AudioItem noAsset = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET);
        assertEquals("ERROR", set(noAsset, "audio", TYPE_RINGTONE));
        // Nothing in this test set the ringtone default, so a failed asset copy must leave it
        // null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, TYPE_RINGTONE));
    }
}
