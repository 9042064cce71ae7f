/*
 * Launches the playlist screen and follows the playlist manager through the broadcasts it sends
 * under the MANAGER prefix. The tests check what first and later starts do, the refresh and
 * go-to-current-track menu items, saving on stop, state kept across recreation, and the ad slot.
 * open returns only after a save or a load has been broadcast and the main thread has settled, so
 * each test starts from a shown playlist. status reads the manager's stored status.
 * Audio599865_playlist.json in the app's files directory is the saved playlist that later starts
 * read.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Opening the screen, refresh, go to current track, persistence and the ad slot.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final String MANAGER = "com.Lannevio.top.music.Audio599865.PlaylistManager.";
    private Broadcasts broadcasts;

    @Before
    public void listen() {
        Host.reset();
        this.broadcasts = Broadcasts.playlistManager();
    }

    /**
     * Action names with the prefix removed, in the order they were received.
     */
    private List<String> actions() {
        return this.broadcasts.actions(MANAGER + "broadcast.");
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Audio599865> open() throws Exception {
        ActivityController<Audio599865> controller = (ActivityController<Audio599865>) Launcher.launch();
        // Either broadcast ends start-up: a first start ends by saving, a later start by loading.
        Host.runUntil(() -> actions().contains("PLAYLIST_SAVED") || actions().contains("PLAYLIST_LOADED"), 5000);
        Host.settle();
        return controller;
    }

    private PlaylistManagerStatus status() {
        return Audio599865_PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void firstOpenExpandsTheArraysAndSavesThePlaylist() throws Exception {
        Audio599865 activity = open().get();
        // With no saved file, a first start reports it isn't loaded, expands the arrays, then
        // saves, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertTrue(new File(activity.getFilesDir(), "Audio599865_playlist.json").isFile());
        assertEquals(List.of("Morning Tone", "Evening Tone", "Local Radio"), Launcher.rows(activity));
        assertEquals("Music", activity.getSupportActionBar().getTitle());
        // Nothing has played yet, so the title shows the no-track text.
        assertEquals("No track", Launcher.text(activity, R.id.track_title));
    }

    @Test
    public void aLaterStartLoadsTheSavedPlaylist() throws Exception {
        // The first screen is taken down fully and settled, so its work is finished before the
        // second start.
        open().pause().stop().destroy();
        Host.settle();
        // Clearing drops the first start's broadcasts, so index 0 below is the second start's
        // first broadcast.
        this.broadcasts.received.clear();
        Audio599865 activity = open().get();
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertFalse(actions().contains("PLAYLIST_EXPANDED"));
        assertEquals(3, Launcher.rows(activity).size());
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsAgain() throws Exception {
        Audio599865 activity = open().get();
        this.broadcasts.received.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the playlist is expanding, the spinner shows as the item's expanded action view.
        // It is collapsed again once PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        Host.runUntil(() -> actions().contains("PLAYLIST_EXPANDED"), 5000);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, Launcher.rows(activity).size());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Audio599865 activity = open().get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackScrollsToAPlayingTrackFarDownTheList() throws Exception {
        open().pause().stop().destroy();
        // Waits until the manager is neither saving nor expanding before its current playlist is
        // edited.
        Host.runUntil(() -> !Audio599865_PlaylistManager.isSavingOrExpanding(Host.app()), 5000);
        Playlist playlist = Audio599865_PlaylistManager.getCurrentPlaylist();
        AudioItem tone = playlist.getItem(0);
        // Copies of row 0 fill indexes 3 to 39, making the list long enough that row 30 starts off
        // screen.
        for (int i = 3; i < 40; i++) {
            playlist.items.add(new AudioItem(tone.uri, "Tone " + i, "", tone.type));
        }
        Host.savePlaylist(playlist);
        // The screen is launched asking for index 30 to play, and the service is then awaited
        // until it plays that index.
        Audio599865 activity = Launcher.launchWithAutoPlayTrack(30);
        AudioService player = Host.service(AudioService.class);
        Host.runUntil(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 30, 5000);
        Host.settle();
        // Row 30 isn't laid out before the menu item is used.
        assertFalse(Launcher.rows(activity).contains("Tone 30"));
        // Earlier toasts are cleared, so the null check below proves that no toast appears when a
        // track is playing.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Host.settle();
        assertTrue(Launcher.rows(activity).contains("Tone 30"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void stopSavesAndRestartReloadsThePlaylist() throws Exception {
        ActivityController<Audio599865> controller = open();
        // The file is deleted, so a saved playlist can exist at restart only if stopping wrote
        // one.
        new File(controller.get().getFilesDir(), "Audio599865_playlist.json").delete();
        this.broadcasts.received.clear();
        controller.pause().stop();
        Host.runUntil(() -> actions().contains("PLAYLIST_SAVED"), 5000);
        this.broadcasts.received.clear();
        controller.restart().start().resume();
        Host.runUntil(() -> actions().contains("PLAYLIST_LOADED"), 5000);
        // The restarted screen's first broadcast is a load.
        assertEquals("PLAYLIST_LOADED", actions().get(0));
    }

    @Test
    public void rotationKeepsTheScreenState() throws Exception {
        ActivityController<Audio599865> controller = open();
        // A field set on the old instance must come back in the recreated one.
        controller.get().lastBadHtml = "http://localhost:8000/";
        controller.recreate();
        Host.settle();
        Audio599865 activity = controller.get();
        assertEquals("http://localhost:8000/", activity.lastBadHtml);
        assertEquals("No track", Launcher.text(activity, R.id.track_title));
        assertEquals(3, Launcher.rows(activity).size());
    }

    @Test
    public void theAdSlotIsFilled() throws Exception {
        Audio599865 activity = open().get();
        // A single child view shows the slot was filled.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
