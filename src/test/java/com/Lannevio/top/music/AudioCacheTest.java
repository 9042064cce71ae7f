/*
 * Drives AudioCacheService the way its callers do, by startService intents, against an HttpServer
 * on a free loopback port that serves a bundled asset, an HTML page and a slowly streamed copy.
 * Results are read from the recorded broadcasts and from the service's fields through
 * Host.service, with Host.runUntil bounding every wait. Each test starts with Host.reset and a
 * fresh server, so no service state or port carries over; after a reset the broadcasts recorder
 * must be set up again.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The audio cache, as its callers use it, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * CACHE prefixes the service's action and broadcast names; EXTRA prefixes the extra keys.
     */
    private static final String CACHE = "com.Lannevio.top.music.AudioCache.";
    private static final String EXTRA = "com.Lannevio.top.music.extra.";
    /**
     * The served bytes, against which each stored file is compared byte for byte.
     */
    private byte[] audio;
    private HttpServer server;
    private String base;
    private Broadcasts broadcasts;

    @Before
    public void serve() throws Exception {
        Host.reset();
        // The path is relative to the working directory, so the tests must run from the module
        // folder.
        this.audio = Files.readAllBytes(Paths.get("src/main/assets/Audio599865/playlist_1040610_872899_599865/evening_tone.ogg"));
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A thread pool keeps one slow reply from blocking another request.
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        this.server.createContext("/tone.ogg", exchange -> reply(exchange, "audio/ogg", this.audio, 0));
        // An HTML answer under an .ogg name, for the content-type refusal test.
        this.server.createContext("/page.ogg", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(), 0));
        // A 200 ms pause per 1 KB chunk keeps the download running long enough to be cancelled.
        this.server.createContext("/slow.ogg", exchange -> reply(exchange, "audio/ogg", this.audio, 200));
        this.server.start();
        this.base = "http://localhost:" + this.server.getAddress().getPort();
        // The recorder is set before any test action so no broadcast is missed; FileDownloader's
        // CANCELLED is included for cancel().
        this.broadcasts = Broadcasts.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", "com.Lannevio.top.music.FileDownloader.broadcast.CANCELLED");
    }

    /**
     * Declares the full length up front, then writes the body in 1024-byte chunks, flushing each
     * and sleeping pauseMillis; Thread.sleep(0) returns at once.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body, long pauseMillis) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException | java.io.IOException hungUp) {
            // the client left
        } finally {
            // Closing in finally frees the exchange even when the client hung up mid-body.
            exchange.close();
        }
    }

    @After
    public void stop() {
        // stop(0) closes at once without waiting for running exchanges.
        this.server.stop(0);
    }

    private AudioCacheService cache() {
        // The service instance the runner created, so its fields can be read directly.
        return Host.service(AudioCacheService.class);
    }

    private void send(String action, String extra, String value) {
        // An explicit component intent; the extra key gets the EXTRA prefix, e.g. "FROM_URI".
        Intent intent = new Intent(CACHE + "action." + action, null, Host.app(), AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value);
        }
        Host.app().startService(intent);
    }

    /**
     * Waits for the first of these broadcasts and gives its name; a broadcast that comes after it
     * in the same wait doesn't take its place.
     */
    private String waitFor(String... actions) {
        // Only broadcasts received after this index count, so an earlier one of the same action
        // cannot end the wait.
        int before = this.broadcasts.received.size();
        java.util.List<String> wanted = java.util.Arrays.asList(actions);
        // Recomputed on each check, giving the first wanted broadcast after the skip.
        java.util.function.Supplier<java.util.Optional<Intent>> first = () -> this.broadcasts.received.stream().skip(before).filter(i -> wanted.contains(i.getAction())).findFirst();
        // Waits at most 10 seconds.
        Host.runUntil(() -> first.get().isPresent(), 10000);
        // On timeout the last received broadcast is named instead, so the failing assertion shows
        // what came; the regex strips everything up to "broadcast.", e.g.
        // "…AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
        return first.get().orElse(this.broadcasts.last()).getAction().replaceAll(".*broadcast\\.", "");
    }

    @Test
    public void aDownloadStoresTheFileAndSendsItsAutoplayIntent() throws Exception {
        // A final holder the anonymous receiver can set.
        AtomicBoolean autoplayed = new AtomicBoolean();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.set(true);
            }
        }, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        String url = this.base + "/tone.ogg";
        Intent download = new Intent(CACHE + "action.DOWNLOAD", null, Host.app(), AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", url);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        // An immutable broadcast PendingIntent aimed at this package's receiver, with request code
        // 1.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(Host.app(), 1, new Intent("test.AUTOPLAY").setPackage(Host.app().getPackageName()), PendingIntent.FLAG_IMMUTABLE));
        Host.app().startService(download);
        // ERROR is also awaited so a failed download ends the wait at once and the assertion names
        // it.
        assertEquals("DOWNLOADED", waitFor(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR"));
        String path = cache().getCachedPath(url);
        // The file must lie under the cache directory and hold exactly the served bytes.
        assertTrue(path.startsWith(cache().cacheMap.getCacheDirectory()));
        assertArrayEquals(this.audio, Files.readAllBytes(Paths.get(path)));
        assertTrue(cache().isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
        // Lets the autoplay PendingIntent's broadcast be delivered before the flag is read.
        Host.settle();
        assertTrue(autoplayed.get());
        // A second request for a cached URL is answered ALREADY_IN_CACHE and leaves nothing
        // pending.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals("ALREADY_IN_CACHE", waitFor(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertFalse(cache().isPending(url));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = this.base + "/page.ogg";
        send("DOWNLOAD", "FROM_URI", url);
        // DOWNLOADED is awaited too, so a wrongly accepted page fails the assertion instead of
        // timing out.
        assertEquals("ERROR", waitFor(CACHE + "broadcast.ERROR", CACHE + "broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
        // No file may remain at the path the record names.
        assertFalse(new File(cache().getCachedPath(url)).exists());
        assertFalse(cache().isCached(url));
    }

    /**
     * Cancels the download of url, as the screen does, and waits until it has stopped.
     */
    private void cancel(String url) {
        // The cancel goes to FileDownloader, not the cache service, with a current timestamp, as
        // the screen sends it.
        Intent cancel = new Intent("com.Lannevio.top.music.FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", url);
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        Host.app().startService(cancel);
        // After CANCELLED, settling lets the cache service handle the stop before the checks.
        waitFor("com.Lannevio.top.music.FileDownloader.broadcast.CANCELLED");
        Host.settle();
    }

    @Test
    public void cancelStopsASlowDownloadCountedOnce() {
        String url = this.base + "/slow.ogg";
        send("DOWNLOAD", "FROM_URI", url);
        // Waiting for DOWNLOADING makes the cancel land during the transfer, not before it starts.
        Host.runUntil(() -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING, 5000);
        // A second request while pending is the same download.
        send("DOWNLOAD", "FROM_URI", url);
        cancel(url);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
        assertFalse(new File(cache().getCachedPath(url)).exists());
        assertFalse(cache().isPending(url));
        // Once nothing is pending, the service must have left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aCachedTracksDownloadLeavesNoForegroundAndLaterDownloadsStillSave() {
        // With a current file set, each finished download is saved, which sends SAVED.
        cache().setCurrentFile("audio_cache.dat", false);
        Host.settle();
        send("DOWNLOAD", "FROM_URI", this.base + "/tone.ogg");
        waitFor(CACHE + "broadcast.SAVED");
        send("DOWNLOAD", "FROM_URI", this.base + "/tone.ogg");
        assertEquals("ALREADY_IN_CACHE", waitFor(CACHE + "broadcast.ALREADY_IN_CACHE"));
        // An ALREADY_IN_CACHE answer must not leave the service in the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // The "?again" query makes a new key, so this is a fresh download that must still be
        // saved.
        send("DOWNLOAD", "FROM_URI", this.base + "/tone.ogg?again");
        assertEquals("SAVED", waitFor(CACHE + "broadcast.SAVED"));
    }

    /**
     * Starts a download of url for the cache file other.dat, then makes audio_cache.dat the
     * current file while it runs.
     */
    private void downloadWhileTheCurrentFileChanges(String url) {
        // The download starts while other.dat is current, so its record belongs to that file.
        cache().setCurrentFile("other.dat", false);
        Host.settle();
        send("DOWNLOAD", "FROM_URI", url);
        Host.runUntil(() -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING, 5000);
        // The switch happens mid-transfer, after DOWNLOADING is seen.
        cache().setCurrentFile("audio_cache.dat", false);
    }

    @Test
    public void aDownloadCancelledAfterTheCurrentFileChangedEnds() {
        String url = this.base + "/slow.ogg";
        downloadWhileTheCurrentFileChanges(url);
        cancel(url);
        // The download must end as not pending even though its file is no longer current.
        assertFalse(cache().isPending(url));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedLater() throws Exception {
        String key = this.base + "/tone.ogg";
        // This change comes after the saver has written the file and before the cache hears so.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The guard makes the change happen once: after it sets DOWNLOADED, later SAVED
                // broadcasts pass.
                if (cache().getItem(key).state != CacheItem.CacheState.DOWNLOADED) {
                    try {
                        // The short sleep puts the change after the saver's write but before the
                        // cache handles SAVED.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    cache().setStatus(key, CacheItem.CacheState.DOWNLOADED);
                }
            }
        }, Broadcasts.filter("com.Lannevio.top.music.AudioCacheSaver.broadcast.SAVED"));
        cache().setCurrentFile("audio_cache.dat", false);
        Host.settle();
        // QUEUED marks the records as changed, so the first save writes them.
        cache().setStatus(key, CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", null, null);
        waitFor(CACHE + "broadcast.SAVED");
        // An only-if-changed save must still write, proving the change made during the first save
        // counted as unsaved.
        Host.app().startService(new Intent(CACHE + "action.SAVE_CACHE", null, Host.app(), AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        waitFor(CACHE + "broadcast.SAVED");
        // Reads the file from disk, independent of the service's memory.
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheLoader.read(Host.app(), "audio_cache.dat").getState(key));
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = this.base + "/tone.ogg";
        send("DOWNLOAD", "FROM_URI", url);
        waitFor(CACHE + "broadcast.DOWNLOADED");
        String path = cache().getCachedPath(url);
        send("DELETE", "FROM_URI", url);
        // DELETE on a cached URL answers DELETED and removes both the file and the cached mark.
        assertEquals("DELETED", waitFor(CACHE + "broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() {
        String url = this.base + "/tone.ogg";
        cache().setCurrentFile("audio_cache.dat", false);
        Host.settle();
        send("DOWNLOAD", "FROM_URI", url);
        waitFor(CACHE + "broadcast.DOWNLOADED");
        // The download changed the records, so a save only if changed writes them.
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, Host.app(), AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        Host.app().startService(save);
        assertEquals("SAVED", waitFor(CACHE + "broadcast.SAVED"));
        // The save ran in the saver's foreground, under its own notification id.
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(Host.service(AudioCacheSaver.class)).getLastForegroundNotificationId());
        // The broadcast count before the second save; an unchanged count shows it wrote nothing.
        int saves = this.broadcasts.received.size();
        Host.app().startService(save);
        Host.settle();
        assertEquals("nothing changed since the save", saves, this.broadcasts.received.size());
        String path = cache().getCachedPath(url);
        // The reset drops the service, so the next cache() is a new one that must load the file.
        Host.reset();
        this.broadcasts = Broadcasts.listen(CACHE + "broadcast.LOADED");
        cache().setCurrentFile("audio_cache.dat", false);
        waitFor(CACHE + "broadcast.LOADED");
        assertTrue(cache().isCached(url));
        // The loaded record keeps the same file path.
        assertEquals(path, cache().getCachedPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndDeleted() throws Exception {
        String url = this.base + "/tone.ogg";
        // A map with no file-delete listener, written as the screen's own cache file.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(url, own.generatePath(url));
        own.setCached(url, true);
        AudioCacheSaver.write(Host.app(), "Audio599865_cache.dat", own);
        // Launching the screen triggers the merge of its own file into the shared one.
        Audio599865 activity = (Audio599865) Launcher.launch().get();
        // Waits until the merge has deleted the screen's file.
        Host.runUntil(() -> !Host.app().getFileStreamPath("Audio599865_cache.dat").exists(), 5000);
        Host.settle();
        assertFalse(Host.app().getFileStreamPath("Audio599865_cache.dat").exists());
        // A deleted screen file is then reported as not found.
        assertTrue(AudioCacheService.wasNotFound(Host.app(), "Audio599865_cache.dat"));
        assertEquals("audio_cache.dat", cache().currentFilename);
        // The merged record keeps the path generated for the screen's own map.
        assertEquals(own.getPath(url), cache().cacheMap.getPath(url));
        // The screen still shows its three tracks after the merge.
        assertEquals(3, Launcher.rows(activity).size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = this.base + "/slow.ogg";
        downloadWhileTheCurrentFileChanges(url);
        // The download started under other.dat finishes after the switch.
        assertEquals("DOWNLOADED", waitFor(CACHE + "broadcast.DOWNLOADED"));
        // The record is read from other.dat on disk, where it must be cached with the full bytes.
        AudioCacheMap other = AudioCacheLoader.read(Host.app(), "other.dat");
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url));
        assertArrayEquals(this.audio, Files.readAllBytes(Paths.get(other.getPath(url))));
        // Writing the other file ran in AudioCacheUpdater's foreground.
        assertEquals(R.id.audio_cache_updater_notification, shadowOf(Host.service(AudioCacheUpdater.class)).getLastForegroundNotificationId());
    }

    @Test
    public void theScreensSyncFollowsTheFilesAndThePlayer() throws Exception {
        // A record marked cached at a generated path where no file exists.
        String stream = "http://localhost:8000/";
        AudioCacheMap records = new AudioCacheMap(null);
        records.setPath(stream, records.generatePath(stream));
        records.setCached(stream, true);
        // The map is registered in memory, not written to a file.
        AudioCacheService.registerMap("audio_cache.dat", records);
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> screen = Launcher.launch();
        // Waits until the playlist is loaded and its three rows are shown.
        Host.runUntil(() -> Launcher.rows(screen.get()).size() == 3, 5000);
        ((android.support.v7.widget.RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The tap on the first row plays morning_tone.ogg.
        Host.settle();
        // The sync runs each time the screen binds the cache, here with its playlist loaded.
        screen.pause().stop().restart().start().resume();
        // The sync on rebinding runs during this settle.
        Host.settle();
        // The record was dropped because its file is missing.
        assertFalse("the file is gone", cache().isCached(stream));
        // The playing track's record follows the player into PLAYING.
        assertEquals(CacheItem.CacheState.PLAYING, cache().getItem("morning_tone.ogg").state);
    }

    @Test
    public void mapsMergeAndNameTheirFiles() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Generated names end with "_" plus the file name, e.g. "_song.mp3".
        String a = map.generatePath("http://one/x/song.mp3");
        String b = map.generatePath("http://two/y/song.mp3");
        assertTrue(a.endsWith("_song.mp3"));
        // The same file name on different hosts gives different paths.
        assertFalse(a.equals(b));
        map.setStatus("k", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("k", CacheItem.CacheState.DOWNLOADING);
        other.setCached("j", true);
        // For a shared key the other map's state wins, and keys only in the other map are added.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getState("k"));
        assertTrue(map.isCached("j"));
        java.util.List<CacheItem.CacheState> told = new java.util.ArrayList<>();
        map.statusListener = (key, state) -> told.add(state);
        // Setting the state it already has tells the listener nothing; only the change to
        // DOWNLOADED is reported.
        map.setStatus("k", CacheItem.CacheState.DOWNLOADING);
        map.setStatus("k", CacheItem.CacheState.DOWNLOADED);
        assertEquals(java.util.List.of(CacheItem.CacheState.DOWNLOADED), told);
    }

    @Test
    public void uncachingARecordDeletesItsFile() throws Exception {
        java.util.List<String> deleted = new java.util.ArrayList<>();
        // The listener gets key, path and a done flag; here it records the key and the flag.
        AudioCacheMap map = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + done));
        File file = new File(map.generatePath("http://h/a.ogg"));
        // The generated path's folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), this.audio);
        map.setPath("http://h/a.ogg", file.getPath());
        map.setCached("http://h/a.ogg", true);
        // Uncaching deletes the file and tells the listener with done true.
        map.setCached("http://h/a.ogg", false);
        assertFalse(file.exists());
        // A second uncache of the same key tells the listener nothing.
        map.setCached("http://h/a.ogg", false);
        assertEquals(java.util.List.of("http://h/a.ogg true"), deleted);
    }
}
