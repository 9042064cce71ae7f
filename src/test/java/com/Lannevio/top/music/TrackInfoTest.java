package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.Lannevio.top.music.station.Station;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row context menu's track info: the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio599865> controller;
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

    private void setStreamUrl(String url) {
        Audio599865_PlaylistManager.getCurrentPlaylist().getItem(2).uri = url;
    }

    /**
     * Chooses "Track info" for the row and waits for the lookup to end.
     */
    private Dialog showInfo(int row) {
        activity().onContextItemSelected(Launcher.contextItem(activity(), row, 6));
        Host.runUntil(() -> !activity().showingTrackInfo && activity().trackInfoTask == null && activity().pendingTrackItem == null || activity().showingTrackInfo, 5000);
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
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
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamShowsItsStationsFigures() throws Exception {
        this.station = new Station(Files.readAllBytes(Paths.get("src/main/assets/Audio599865/playlist_1040610_872899_599865/evening_tone.ogg")), 48);
        setStreamUrl("http://localhost:" + this.station.start(0) + "/");
        Dialog dialog = showInfo(2);
        assertTrue(shown(dialog, R.id.title_text).endsWith("Evening Tone"));
        assertTrue(shown(dialog, R.id.title_text).startsWith("Local Radio"));
        String figures = shown(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.contains("Station is online") && figures.contains("Listeners: 0 (0 unique)") && figures.contains("Bitrate: 48 kbps"));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aStationWithABadPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        this.server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>1,1,5</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        String url = "http://localhost:" + this.server.getAddress().getPort() + "/";
        setStreamUrl(url);
        Dialog dialog = showInfo(2);
        assertEquals("Local Radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(url, activity().lastBadHtml);
        dialog.dismiss();
        activity().showingTrackInfo = false;
        showInfo(2);
        assertEquals(1, asked.get());
    }

    @Test
    public void aFailedLookupShowsItsToast() {
        String url = "http://localhost:9/missing.ogg";
        Audio599865_PlaylistManager.getCurrentPlaylist().items.add(new AudioItem(url, "Missing", "", AudioItem.TrackType.URL));
        // The device cannot reach the address.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()), new IllegalArgumentException("unreachable"));
        showInfo(3);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity().showingTrackInfo);
    }

    @Test
    public void aFileWithoutTagsShowsTheTracksOwnFields() {
        Audio599865_PlaylistManager.getCurrentPlaylist().items.add(new AudioItem("http://localhost:9/plain.ogg", "Plain", "Untagged.", AudioItem.TrackType.URL));
        Dialog dialog = showInfo(3);
        assertEquals("Plain", shown(dialog, R.id.title_text));
        assertEquals("Untagged.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() {
        java.util.List<Runnable> lookups = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity().onContextItemSelected(Launcher.contextItem(activity(), 0, 6));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        lookups.forEach(Runnable::run);
        assertNull(activity().trackInfoTask);
        assertNull(activity().pendingTrackItem);
        Host.settle();
        assertTrue(!activity().showingTrackInfo);
    }

    @Test
    public void theDialogSurvivesARotation() {
        showInfo(1);
        this.controller.recreate();
        Host.settle();
        assertTrue(activity().showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evening Tone", shown(dialog, R.id.title_text));
        assertEquals("Dusk", shown(dialog, R.id.album_text));
    }

    @Test
    public void statusLinesAreReadFieldByField() {
        LoadResult result = LoadResult.parse("3,1,9,32,4,128,Song, with a comma");
        assertEquals(3, result.currentListeners);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Song, with a comma", result.getSongTitle());
        assertNull(LoadResult.parse("3,1,9,32,4,128"));
        assertNull(LoadResult.parse("x,1,9,32,4,128,Song"));
        assertEquals("http://h:8000/7.html", LiveStreamInfoTask.statusPageUrl("http://h:8000/"));
    }
}
