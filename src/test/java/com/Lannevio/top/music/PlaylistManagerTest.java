/*
 * Drives Audio599865_PlaylistManager directly through onStartCommand while a Broadcasts receiver
 * records each result. send notes how many broadcasts came before, delivers the intent, waits up
 * to 5000 ms for another and returns the first new one. expand installs a builder-made playlist as
 * current before asking for expansion from the resource arrays; load passes a file name and a
 * maximum age. The current playlist and the status readStatus returns are static, so they carry
 * from one call to the next within a test.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The playlist manager's actions, as the screen and the player send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix plus "action." or "broadcast." and a name; extras use EXTRA, a
     * different prefix.
     */
    private static final String PREFIX = "com.Lannevio.top.music.Audio599865.PlaylistManager.";
    private static final String EXTRA = "com.Lannevio.top.music.PlaylistManager.extra.";
    private static final String FILE = "Audio599865_playlist.json";
    private Broadcasts broadcasts;
    private Audio599865_PlaylistManager manager;

    @Before
    public void create() {
        Host.reset();
        // Registered before the manager exists, so none of its broadcasts are missed.
        this.broadcasts = Broadcasts.playlistManager();
        // Built directly, so this manager is not in Host's map and is a separate instance from any
        // that Host.service would create.
        this.manager = Robolectric.buildService(Audio599865_PlaylistManager.class).create().get();
    }

    /**
     * Sends the intent and waits for the manager's first broadcast about it.
     */
    private Intent send(Intent intent) {
        int before = this.broadcasts.received.size();
        // The start id is 1 for every call made here; the cancel test passes 2 by itself.
        this.manager.onStartCommand(intent, 0, 1);
        Host.runUntil(() -> this.broadcasts.received.size() > before, 5000);
        // The first new broadcast, not the last: later ones, such as PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED, stay in received for the test.
        return this.broadcasts.received.get(before);
    }

    private static String name(Intent broadcast) {
        // Strips the prefix plus "broadcast.", leaving for example "ERROR".
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private PlaylistManagerStatus status() {
        return Audio599865_PlaylistManager.readStatus(Host.app());
    }

    private Intent expand(boolean save) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.path = "Audio599865/playlist_1040610_872899_599865";
        // EXPAND works on the current playlist; without one it fails, as
        // expandWithoutAPlaylistIsAnError checks.
        Audio599865_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, Host.app(), Audio599865_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio599865_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio599865_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio599865_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio599865_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With save true, PLAYLIST_SAVED follows the PLAYLIST_EXPANDED that send returns, so
        // callers wait for it separately.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return send(intent);
    }

    private Intent load(String filename, long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, Host.app(), Audio599865_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return send(intent);
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        Intent expanded = expand(true);
        // The save broadcast arrives after the one send returned, so the test waits for it before
        // checking last.
        Host.runUntil(() -> this.broadcasts.actions(PREFIX + "broadcast.").contains("PLAYLIST_SAVED"), 5000);
        assertEquals("PLAYLIST_EXPANDED", name(expanded));
        Playlist playlist = Audio599865_PlaylistManager.getCurrentPlaylist();
        // The expanded broadcast carries the id of the playlist now current.
        assertEquals(playlist.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Three entries, one per item of the track arrays.
        assertEquals(3, playlist.size());
        assertEquals("Audio599865/playlist_1040610_872899_599865", playlist.folder);
        assertEquals("PLAYLIST_SAVED", name(this.broadcasts.last()));
    }

    @Test
    public void anExpandHandsTheBuiltPlaylistToAPlayerWaitingForIt() {
        Host.start();
        Intent play = new Intent("com.Lannevio.top.music.audio.action.PLAY", null, Host.app(), AudioService.class);
        play.putExtra("com.Lannevio.top.music.extra.TRACK_INDEX", 1);
        play.putExtra("com.Lannevio.top.music.extra.PLAYLIST_ID", "Audio599865/playlist_1040610_872899_599865");
        // The play intent reaches the player before any playlist exists, naming as its id the same
        // string as the builder's path; expand without saving must then hand that playlist over
        // and start track 1.
        Host.service(AudioService.class).onStartCommand(play, 0, 1);
        expand(false);
        Host.runUntil(() -> Host.service(AudioService.class).isPlaying(), 5000);
        assertEquals("Evening Tone", Host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        Audio599865_PlaylistManager.setCurrentPlaylist(null);
        Intent broadcast = send(new Intent(PREFIX + "action.EXPAND", null, Host.app(), Audio599865_PlaylistManager.class));
        assertEquals("ERROR", name(broadcast));
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void loadOfAFreshFileGivesThePlaylist() {
        expand(true);
        Host.runUntil(() -> this.broadcasts.actions(PREFIX + "broadcast.").contains("PLAYLIST_SAVED"), 5000);
        // With the current playlist cleared, only the file can supply the playlist
        // getCurrentPlaylist returns.
        Audio599865_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, so a file written a moment ago counts as fresh.
        Intent loaded = load(FILE, 86400000L);
        assertEquals("PLAYLIST_LOADED", name(loaded));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        assertEquals(3, Audio599865_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        expand(true);
        Host.runUntil(() -> this.broadcasts.actions(PREFIX + "broadcast.").contains("PLAYLIST_SAVED"), 5000);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next.
        Thread.sleep(20);
        Intent notLoaded = load(FILE, 10L);
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 turns the check off.
        assertEquals("PLAYLIST_LOADED", name(load(FILE, 0L)));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        Intent notLoaded = load("missing.json", 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // An empty file name must give ERROR and ERROR_LOADING, not NOT_FOUND.
        assertEquals("ERROR", name(load("", 86400000L)));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // SAVE writes whatever is current, so an expand without saving sets it first.
        expand(false);
        Intent intent = new Intent(PREFIX + "action.SAVE", null, Host.app(), Audio599865_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "saved.json");
        assertEquals("PLAYLIST_SAVED", name(send(intent)));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        // getFileStreamPath points into the app's files directory, where openFileOutput writes.
        assertTrue(Host.app().getFileStreamPath("saved.json").isFile());
    }

    @Test
    public void cancelStopsTheLoadsThatFollow() {
        expand(true);
        Host.runUntil(() -> this.broadcasts.actions(PREFIX + "broadcast.").contains("PLAYLIST_SAVED"), 5000);
        // CANCEL goes straight to onStartCommand with start id 2, without waiting for a broadcast.
        this.manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, Host.app(), Audio599865_PlaylistManager.class), 0, 2);
        Intent broadcast = load(FILE, 86400000L);
        assertEquals("ERROR", name(broadcast));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        // The error broadcast still names the file it was asked to load.
        assertNotNull(broadcast.getStringExtra(EXTRA + "FILENAME"));
        // After the cancelled load, the manager reports neither a load nor an expand in progress.
        assertFalse(Audio599865_PlaylistManager.isLoadingOrExpanding(Host.app()));
    }
}
