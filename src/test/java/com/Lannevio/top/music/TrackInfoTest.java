/*
 * Exercises the Track info context-menu item, group 6: a progress dialog while the lookup runs,
 * then an info dialog filled from the track's tags or, for the live stream in row 2, from its
 * station's status page. showInfo is the common path: it picks the item and waits until the
 * activity either shows the info dialog or has dropped the lookup. The activity's
 * showingTrackInfo, trackInfoTask and pendingTrackItem fields tell which of the two happened.
 * Local HTTP servers serve files and station pages, openWithServedTracks adds three URL rows to
 * the saved playlist and relaunches, and stopServers shuts down whatever a test started. Some
 * tests queue the lookup's work to cancel or recreate the screen partway through it.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Lannevio.top.music.station.Station;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row context menu's track info: the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Replaced by openWithServedTracks, so tests reach the screen through activity(), which always
     * returns the current one.
     */
    private ActivityController<Audio599865> controller;
    /**
     * Set only by tests that start a station or server; stopServers skips whichever is null.
     */
    private Station station;
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void open() throws Exception {
        Host.reset();
        this.controller = (ActivityController<Audio599865>) Launcher.launch();
        Host.runUntil(() -> Launcher.rows(this.controller.get()).size() == 3, 5000);
    }

    @After
    public void stopServers() {
        if (this.station != null) {
            this.station.stop();
        }
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    private Audio599865 activity() {
        return this.controller.get();
    }

    /**
     * Sends status 200 with the exact body length, then the body; closing the stream ends the
     * exchange.
     */
    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves a tagged file and one without tags, adds them and a missing file to the saved
     * playlist as url tracks (rows 3 to 5), and opens the screen again, which loads that file
     * through the playlist manager.
     */
    @SuppressWarnings("unchecked")
    private void openWithServedTracks() throws Exception {
        // Read from the source tree, so the served bytes are those of the bundled asset.
        byte[] tagged = Files.readAllBytes(Paths.get("src/main/assets/Audio599865/playlist_1040610_872899_599865/evening_tone.ogg"));
        // Port 0 lets the system pick a free port, which is read back below.
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        this.server.createContext("/tagged.ogg", exchange -> reply(exchange, tagged));
        // The body begins like an Ogg file but holds no comment data, so no tags can be read from
        // it.
        this.server.createContext("/plain.ogg", exchange -> reply(exchange, "OggS with no comments".getBytes()));
        this.server.start();
        String base = "http://localhost:" + this.server.getAddress().getPort();
        // The manager must have finished saving or expanding before its current playlist is edited
        // and saved.
        Host.runUntil(() -> !Audio599865_PlaylistManager.isSavingOrExpanding(Host.app()), 5000);
        Playlist playlist = Audio599865_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(new AudioItem(base + "/tagged.ogg", "Served", "", AudioItem.TrackType.URL));
        playlist.items.add(new AudioItem(base + "/plain.ogg", "Plain", "Untagged.", AudioItem.TrackType.URL));
        // No context serves this path, so the lookup for row 5 fails.
        playlist.items.add(new AudioItem(base + "/missing.ogg", "Missing", "", AudioItem.TrackType.URL));
        Host.savePlaylist(playlist);
        // After the reset a fresh launch reads the saved file, now with rows 3 to 5.
        Host.reset();
        this.controller = (ActivityController<Audio599865>) Launcher.launch();
        Host.runUntil(() -> {
            RecyclerView.Adapter<?> rows = ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter();
            // Six rows: the three from the arrays plus the three added.
            return rows != null && rows.getItemCount() == 6;
        }, 5000);
    }

    private void setStreamUrl(String url) {
        // Row 2 is the live stream; pointing it at a local server decides what its lookup reads.
        Audio599865_PlaylistManager.getCurrentPlaylist().getItem(2).uri = url;
    }

    /**
     * Chooses "Track info" for the row and waits for the lookup to end.
     */
    private Dialog showInfo(int row) {
        // Group 6 is the Track info item.
        activity().onContextItemSelected(Launcher.contextItem(activity(), row, 6));
        // The lookup is over either when the info dialog is up, or when nothing is showing and
        // both the task and the pending item are cleared, which is how a failed or dropped lookup
        // ends.
        Host.runUntil(() -> !activity().showingTrackInfo && activity().trackInfoTask == null && activity().pendingTrackItem == null || activity().showingTrackInfo, 5000);
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field counts as null, so tests can assert that a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() {
        Dialog dialog = showInfo(0);
        assertEquals("Morning Tone", shown(dialog, R.id.title_text));
        assertEquals("A short rising tone.", shown(dialog, R.id.description_text));
        assertEquals("Tone Makers", shown(dialog, R.id.artist_text));
        assertEquals("Daybreak", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        // Asset rows have no station figures.
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamShowsItsStationsFigures() throws Exception {
        // A station that serves the tagged file at 48 kbps; start(0) returns the port it bound.
        this.station = new Station(Files.readAllBytes(Paths.get("src/main/assets/Audio599865/playlist_1040610_872899_599865/evening_tone.ogg")), 48);
        setStreamUrl("http://localhost:" + this.station.start(0) + "/");
        Dialog dialog = showInfo(2);
        // The shown title starts with the row's title and ends with the song the station reports.
        assertTrue(shown(dialog, R.id.title_text).endsWith("Evening Tone"));
        assertTrue(shown(dialog, R.id.title_text).startsWith("Local Radio"));
        String figures = shown(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.contains("Station is online") && figures.contains("Listeners: 0 (0 unique)") && figures.contains("Bitrate: 48 kbps"));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aStationWithABadPageIsNotAskedAgain() throws Exception {
        // Counts requests, so the test can show the second lookup never reaches the server.
        AtomicInteger asked = new AtomicInteger();
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        this.server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // Three fields, fewer than the seven a status line needs, so the page can't be read as
            // a status.
            reply(exchange, "<html><body>1,1,5</body></html>".getBytes());
        });
        this.server.start();
        String url = "http://localhost:" + this.server.getAddress().getPort() + "/";
        setStreamUrl(url);
        Dialog dialog = showInfo(2);
        assertEquals("Local Radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // The address whose page couldn't be read is kept in lastBadHtml.
        assertEquals(url, activity().lastBadHtml);
        dialog.dismiss();
        // The flag is cleared here, so the second showInfo waits for a new lookup instead of
        // returning the old dialog.
        activity().showingTrackInfo = false;
        showInfo(2);
        // Still one request, because the remembered address is not asked again.
        assertEquals(1, asked.get());
    }

    @Test
    public void aUrlTrackShowsTheTagsOfTheFileAtItsAddress() throws Exception {
        openWithServedTracks();
        Dialog dialog = showInfo(3);
        assertEquals("Served", shown(dialog, R.id.title_text));
        assertEquals("Tone Makers", shown(dialog, R.id.artist_text));
        assertEquals("Dusk", shown(dialog, R.id.album_text));
        // These are the tags in the served file, so the values come from the file and not from the
        // row.
        assertEquals("2025", shown(dialog, R.id.year_text));
    }

    @Test
    public void aFailedLookupShowsItsToast() throws Exception {
        openWithServedTracks();
        showInfo(5);
        // The failed lookup shows a toast, and no dialog is left showing.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity().showingTrackInfo);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aFileWithoutTagsShowsTheTracksOwnFields() throws Exception {
        openWithServedTracks();
        Dialog dialog = showInfo(4);
        assertEquals("Plain", shown(dialog, R.id.title_text));
        assertEquals("Untagged.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        java.util.List<Runnable> lookups = new java.util.ArrayList<>();
        // The lookup is queued instead of run, so the cancel happens before it works.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity().onContextItemSelected(Launcher.contextItem(activity(), 0, 6));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued work after the cancel must not bring the lookup back.
        lookups.forEach(Runnable::run);
        assertNull(activity().trackInfoTask);
        assertNull(activity().pendingTrackItem);
        Host.settle();
        assertTrue(!activity().showingTrackInfo);
    }

    @Test
    public void twoLookupsInARowEachShowTheirOwnTrack() {
        ((android.support.v7.app.AlertDialog) showInfo(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first info dialog was closed with its positive button before this second lookup.
        Dialog dialog = showInfo(1);
        assertEquals("Evening Tone", shown(dialog, R.id.title_text));
        assertEquals("Dusk", shown(dialog, R.id.album_text));
        // No progress dialog from either lookup is left showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof android.app.ProgressDialog && shown.isShowing()));
    }

    @Test
    public void theDialogSurvivesARotation() {
        Dialog before = showInfo(1);
        // Recreation closes the old dialog, keeps showingTrackInfo set, and the new screen shows a
        // fresh dialog for the same track.
        this.controller.recreate();
        Host.settle();
        assertTrue(activity().showingTrackInfo);
        assertFalse(before.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Evening Tone", shown(dialog, R.id.title_text));
        assertEquals("Dusk", shown(dialog, R.id.album_text));
    }

    @Test
    public void aRotationDuringAnAssetLookupStartsItAgain() {
        java.util.List<Runnable> lookups = new java.util.ArrayList<>();
        // Queues the lookup, so the recreation below happens while it is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity().onContextItemSelected(Launcher.contextItem(activity(), 1, 6));
        // The new screen's playlist is loaded again, so it has none yet when its dialogs return.
        this.controller.recreate();
        // The list is copied first, because running the lookups may add new ones to it.
        new java.util.ArrayList<>(lookups).forEach(Runnable::run);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evening Tone", shown(dialog, R.id.title_text));
        assertEquals("Dusk", shown(dialog, R.id.album_text));
    }

    @Test
    public void statusLinesAreReadFieldByField() {
        // Seven comma-separated fields; the song title is everything after the sixth comma, so
        // commas inside it are kept.
        LoadResult result = LoadResult.parse("3,1,9,32,4,128,Song, with a comma");
        assertEquals(3, result.currentListeners);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, with a comma", result.getSongTitle());
        // Six fields, or a field that isn't a number, makes parse return null.
        assertNull(LoadResult.parse("3,1,9,32,4,128"));
        assertNull(LoadResult.parse("x,1,9,32,4,128,Song"));
        // The status page address is the stream address with 7.html appended.
        assertEquals("http://h:8000/7.html", LiveStreamInfoTask.statusPageUrl("http://h:8000/"));
    }
}
