package com.ixlerel.dev14664.app790259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size tracks, track0.mp3 to track(size-1).mp3, all of type "asset". The
     * file names double as the titles and descriptions, so two calls with the same id and size
     * give equal tracks.
     */
    static Playlist playlist(final String id, final int size) {
        final String[] files = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "Title").expand(files, files, files, types).build();
    }

    /**
     * Lists the item URIs in playlist order, so tests can tell whether the order changed.
     */
    private static List<String> uris(final Playlist p) {
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            result.add(p.getItemUri(i));
        }
        return result;
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        final Playlist p = playlist("p", 3);
        // On a fresh playlist the first manual next succeeds and lands on index 0, and there is
        // nothing before it.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // Without repeat, neither kind of advance passes the last track, and the index stays at 2.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats only on an automatic advance. A manual next at the end still fails,
        // and previous still steps back (2 to 1).
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous from 0 to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // Without shuffle, wrapping must leave the track order untouched.
        assertEquals(uris(playlist("p", 3)), uris(p));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndEachRoundIsShuffledAnew() {
        final Playlist p = playlist("p", 30);
        // service is the same object as p, so it must share p's order. A separately built playlist
        // with the same id must not.
        final Playlist service = p;
        p.setCurrentIndex(7);
        final AudioItem current = p.getCurrentItem();
        // The current item object survives the shuffle. With the current track held, 29 tracks
        // remain, so an unchanged order has odds of 1 in 29!.
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertNotEquals(uris(playlist("p", 30)), uris(p));
        assertTrue(service.sharesOrder(p));
        assertFalse(playlist("p", 30).sharesOrder(p));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With SHUFFLE and ALL_TRACKS, wrapping from 29 to 0 starts a new round, which must be
        // shuffled again rather than replayed.
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        final List<String> round = uris(p);
        p.setCurrentIndex(29);
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertNotEquals(round, uris(p));
    }

    @Test
    public void identityIsTheIdAndEqualityAlsoNeedsTracksAndIndex() {
        // isSamePlaylist compares ids only, so one track with the same id still matches and null
        // never does. isEqualTo also needs the same tracks and current index.
        final Playlist p = playlist("Screen/playlist_0", 3);
        assertTrue(p.isSamePlaylist(playlist("Screen/playlist_0", 1)));
        assertFalse(p.isSamePlaylist(playlist("Screen/playlist_1", 3)));
        assertFalse(p.isSamePlaylist(null));
        final Playlist copy = playlist("Screen/playlist_0", 3);
        assertTrue(p.isEqualTo(copy));
        copy.setCurrentIndex(1);
        assertFalse(p.isEqualTo(copy));
        assertFalse(p.isEqualTo(playlist("Screen/playlist_0", 2)));
    }

    @Test
    public void savedFileLoadsBackTheSamePlaylist() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen/playlist_0", "Title");
        expander.author = "Author";
        expander.settings = "settings";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.order = Playlist.PlaylistOrder.SHUFFLE;
        // Index 1 is the "stream" entry, so the checks on the current item below test that the
        // stream type and its description survive the save.
        expander.currentIndex = 1;
        final Playlist p = expander.expand(new String[]{"a.mp3", "http://example.invalid/live"},
                new String[]{"A", "Live"}, new String[]{"", "Radio"}, new String[]{"asset", "stream"}).build();
        new Playlist.PlaylistLoader(p).save(context, "test.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        // The loader keeps the save time; 60 s of slack covers a slow run.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000L);
        final Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.isEqualTo(p));
        assertEquals("Title", loaded.title);
        assertEquals("Author", loaded.author);
        assertEquals("settings", loaded.settings);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getCurrentItem().playerType.isLiveStream());
        assertEquals("Radio", loaded.getCurrentItem().description);
    }

    @Test
    public void onlyAFeedEntryMakesThePlaylistExpandable() {
        // arrays(...) makes string array 1 the types and array 2 the files, and isExpandable is
        // given those two ids.
        assertTrue(Playlist.isExpandable(arrays(new String[]{"asset", "feed"}, new String[]{"a.mp3", "http://x.invalid/rss"}), 1, 2));
        assertFalse(Playlist.isExpandable(arrays(new String[]{"asset", "stream"}, new String[]{"a.mp3", "http://x.invalid/"}), 1, 2));
    }

    /** A context whose string arrays 1, 2, 3, ... are the given ones. */
    static Context arrays(final String[]... arrays) {
        final Context base = RuntimeEnvironment.getApplication();
        final Resources base2 = base.getResources();
        final Resources resources = new Resources(base2.getAssets(), base2.getDisplayMetrics(), base2.getConfiguration()) {
            @Override
            public String[] getStringArray(final int id) {
                // Ids are 1-based into the given arrays; any other id throws
                // ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
        // Only the resources are replaced; everything else comes from the application context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
