/*
 * Checks Playlist's own rules without the service: how next and previous move at the ends of a
 * three-track list under each repeat mode, and that shuffle visits each track once. It also checks
 * how identity (isSameAs, matches) differs from track comparison, and how expansion turns
 * playlist-type entries into tracks. Playlists are built through PlaylistExpander from the app's
 * resource arrays, with the id set on the expander before build. The expansion test serves an M3U
 * body from a local HttpServer, so a playlist entry can be fetched over HTTP.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist's rules: moving at the ends of the list, shuffle, identity, expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Three tracks from the Audio554351 resources under the given id; two calls with the same id
     * build separate objects with equal content.
     */
    private Playlist songs(String id) {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context).loadFromResources(context,
                R.array.Audio554351_track_files, R.array.Audio554351_track_titles,
                R.array.Audio554351_track_descriptions, R.array.Audio554351_track_types);
        pe.id = id;
        return pe.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = songs("p");
        // At index 0 with repeat off nothing comes before, so previous returns false; next at
        // index 2 also fails for either reason, and the index stays at 2.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK replays the current track only when it ended; a MANUAL next still moves on,
        // here from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist p = songs("p");
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled after the index is set to 1, so the shuffled order starts from track 1.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        // Steps until next returns false; a repeated index would make add fail, so three distinct
        // entries show each track once.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(3, seen.size());
        // From the last shuffled track, previous steps back one. Then, with ALL_TRACKS, two manual
        // nexts pass the end and wrap to index 1, the first track of the shuffled order.
        assertTrue(p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void identityAndTrackComparison() {
        Playlist a = songs("a");
        Playlist again = songs("a");
        assertTrue(a.isSameAs(again));
        // a copy loaded again is the same playlist, but not the one that the service plays
        assertFalse(a.matches(again));
        assertTrue(a.matches(a));
        // Track comparison ignores the id: "a" and "b" built from the same arrays have the same
        // tracks.
        assertTrue(a.hasSameTracks(songs("b")));
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(context).loadFromResources(context,
                R.array.Audio554352_track_files, R.array.Audio554352_track_titles,
                R.array.Audio554352_track_descriptions, R.array.Audio554352_track_types);
        other.id = "a";
        Playlist fewer = other.build();
        // Same id, but the Audio554352 arrays hold fewer tracks, so identity holds while track
        // comparison fails.
        assertTrue(a.isSameAs(fewer));
        assertFalse(a.hasSameTracks(fewer));
        // indexOf finds the item taken from the other copy at the same position, 1.
        assertEquals(1, a.indexOf(again.getItem(1)));
        assertEquals(2, a.indexOfUrl("track3.wav"));
        // Two nulls count as the same item, while a real track differs from AudioItem.empty().
        assertTrue(AudioItem.same(null, null));
        assertFalse(AudioItem.same(a.getItem(0), AudioItem.empty()));
    }

    @Test
    public void expandingTurnsPlaylistEntriesIntoTracks() throws Exception {
        // Per isExpandable over the types and files arrays, Audio554344's resources can be
        // expanded and Audio554351's cannot.
        assertTrue(Playlist.isExpandable(context, R.array.Audio554344_track_types, R.array.Audio554344_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio554351_track_types, R.array.Audio554351_track_files));

        // Port 0 lets the system pick a free port, which is read back below from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", exchange -> {
            // An M3U body with one entry titled Live; expansion should put it in place of the
            // Radio entry.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:9/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u";
            Playlist p = new Playlist.PlaylistExpander(context).expand(new String[]{url, "track1.wav"},
                    new String[]{"Radio", "Asset"}, new String[]{"d", "e"}, new String[]{"playlist", "asset"}).build();
            assertEquals(2, p.size());
            assertEquals("Live", p.getItem(0).title);
            // The entry fetched from the M3U is an http URL and is expected to count as
            // downloadable.
            assertTrue(p.getItem(0).isDownloadable());
            assertEquals("Asset", p.getItem(1).title);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
        // A playlist-type entry that cannot be read makes build return null instead of a playlist.
        assertNull(new Playlist.PlaylistExpander(context).expand(new String[]{"missing.m3u"},
                new String[]{""}, new String[]{""}, new String[]{"playlist"}).build());
    }
}
