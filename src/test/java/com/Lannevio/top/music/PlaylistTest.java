/*
 * Checks Playlist from outside its code: fromArrays builds a three-track playlist from four
 * string-array resources, and each test then checks one rule on it. The rules covered are what the
 * builder fills in, a save-then-load round trip through an app file, identity by id, and the
 * indexes that next and previous return under each repeat and shuffle mode. The advance helper
 * gathers successive next results, so a whole play sequence is compared in one assertion, with -1
 * marking the end of play. Every test builds its own playlist, so no state passes between tests.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the playlist rests on: the builder, the file, identity and play order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The path is set before setTracks and build, so the built playlist's folder comes from it.
     * The four arrays are read in parallel, with entry i of each describing track i.
     */
    private static Playlist fromArrays(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Resources resources = Host.app().getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.path = "Audio599865/playlist_1040610_872899_599865";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.setTracks(resources.getStringArray(R.array.Audio599865_track_files), resources.getStringArray(R.array.Audio599865_track_titles),
                resources.getStringArray(R.array.Audio599865_track_descriptions), resources.getStringArray(R.array.Audio599865_track_types)).build();
    }

    @Test
    public void theBuilderReadsTheFourArraysInParallel() {
        Playlist playlist = fromArrays(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(3, playlist.size());
        // Index 2 is the third entry of every array, which the assertions below show to be a live
        // stream.
        AudioItem stream = playlist.getItem(2);
        assertEquals("http://localhost:8000/", stream.uri);
        assertEquals("Local Radio", stream.title);
        assertTrue(stream.type.isLiveStream());
        // Entry 0 of the arrays is a bundled asset.
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Audio599865/playlist_1040610_872899_599865", playlist.folder);
        // A playlist made from arrays records RESOURCES as its source.
        assertEquals(Playlist.PlaylistBuilder.BuilderSource.RESOURCES, playlist.source);
        // A new revision built from the id finds the same folder.
        assertEquals(playlist.folder, new Playlist.PlaylistBuilder(playlist.id, playlist.revision).build().folder);
    }

    @Test
    public void thePlaylistFileGivesBackWhatWasSaved() throws Exception {
        // A non-default shuffle mode and repeat mode are chosen so that both must survive the
        // round trip. The index and artist are changed after build, so the file has to carry edits
        // as well as what the arrays give.
        Playlist saved = fromArrays(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        saved.setCurrentIndex(1);
        saved.getItem(0).artist = "Tone Makers";
        // Mode 0 is MODE_PRIVATE. Try-with-resources closes the buffered stream before the load
        // below, so every byte is flushed to the file first.
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(Host.app().openFileOutput("p.json", 0)))) {
            new Playlist.PlaylistLoader(saved).save(stream);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), "p.json");
        // savedTimeMillis is stamped when the file is saved, so it lies within a minute of now.
        assertTrue(System.currentTimeMillis() - loader.savedTimeMillis < 60000);
        // The loaded playlist is built from the loader's data, so the equalities below check what
        // the file carried.
        Playlist loaded = new Playlist(loader, Host.app());
        assertEquals(saved.items, loaded.items);
        assertEquals("Tone Makers", loaded.getItem(0).artist);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
    }

    /**
     * Content that isn't a playlist must surface as an IOException from load.
     */
    @Test(expected = java.io.IOException.class)
    public void aFileThatIsNotAPlaylistFailsToLoad() throws Exception {
        try (java.io.OutputStream stream = Host.app().openFileOutput("bad.json", 0)) {
            stream.write("not json".getBytes());
        }
        new Playlist.PlaylistLoader().load(Host.app(), "bad.json");
    }

    @Test
    public void playlistsAreTheSameByIdAlone() {
        Playlist playlist = fromArrays(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // The second playlist is built from the id and revision alone, with no tracks given.
        Playlist expanded = new Playlist.PlaylistBuilder(playlist.id, playlist.revision).build();
        assertTrue(playlist.isSame(expanded));
        // isSame goes by id: a different id gives false, and null gives false instead of throwing.
        assertFalse(playlist.isSame(new Playlist.PlaylistBuilder("other", 0).build()));
        assertFalse(playlist.isSame(null));
    }

    /**
     * Calls next the given number of times and records each returned index in order. The
     * playlist's current index moves between calls, so the list is the play sequence.
     */
    private static List<Integer> advance(Playlist playlist, Playlist.AdvanceReason reason, int times) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            indexes.add(playlist.next(reason));
        }
        return indexes;
    }

    @Test
    public void atATracksEndRepeatDecidesWhatPlaysNext() {
        Playlist off = fromArrays(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        // With repeat off, track ends run 0, 1, 2, and the next one returns -1.
        assertEquals(Arrays.asList(1, 2, -1), advance(off, Playlist.AdvanceReason.TRACK_ENDED, 3));
        Playlist one = fromArrays(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK returns index 1 again on every track end.
        assertEquals(Arrays.asList(1, 1), advance(one, Playlist.AdvanceReason.TRACK_ENDED, 2));
        Playlist all = fromArrays(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(Arrays.asList(2, 0, 1), advance(all, Playlist.AdvanceReason.TRACK_ENDED, 3));
    }

    @Test
    public void aManualNextWrapsAndRepeatOneDoesNotHoldIt() {
        Playlist playlist = fromArrays(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        // A manual next from 2 wraps to 0 even under ONE_TRACK, so repeat-one only holds a track
        // at its end.
        assertEquals(Arrays.asList(0, 1), advance(playlist, Playlist.AdvanceReason.MANUAL, 2));
        // After the two steps the current index is 1, so previous gives 0, and previous from 0
        // wraps to the last index, 2.
        assertEquals(0, playlist.previous());
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist playlist = fromArrays(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // The shuffle order is a permutation of the three indexes.
        assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().toList());
        playlist.setCurrentIndex(order.get(0));
        // Starting at the first shuffled index, track ends follow the order and then give -1,
        // since repeat is off.
        assertEquals(Arrays.asList(order.get(1), order.get(2), -1), advance(playlist, Playlist.AdvanceReason.TRACK_ENDED, 3));
        // shuffleOrder is a public list, replaced here with the fixed order 2, 0, 1. With index 2
        // current, the assertion only rules out 1, the index two steps along that order.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        assertNotEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
    }
}
