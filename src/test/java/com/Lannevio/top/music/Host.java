/*
 * Stands in for the device around the app's services in Robolectric tests. services maps each
 * service class to the single controller created for it, and bind, service and runUntil all share
 * it, so a bound service and a started service of the same class are one object. A test calls
 * reset first, then start before a screen binds, then runUntil or settle to push start intents and
 * looper work through until a condition holds. readTags and addTags copy Ogg Vorbis comments into
 * the shadow retriever, so metadata lookups return the tracks' tags.
 */
package com.Lannevio.top.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.Lannevio.top.music.station.Station;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which only records startService and bindService: creates
 * each service once, delivers its start intents, hands bound services' binders to their clients,
 * gives the media player a length for every data source, and runs the main looper.
 */
final class Host {
    /**
     * Every data source plays for this long; the shipped tracks are three seconds.
     */
    static final int TRACK_MILLIS = 3000;

    /**
     * Keyed by service class; the controllers are created once and cleared only by reset.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * reset does not touch it, so ids only grow while this class stays loaded; each onStartCommand
     * gets a new one.
     */
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new device: no services yet, and nothing left from an earlier test in what outlives a
     * test: the local broadcast manager's receivers and the cache maps' registry.
     */
    static void reset() {
        // Dropping the controllers makes service build new instances, each with onCreate run
        // again.
        services.clear();
        try {
            // LocalBroadcastManager keeps its singleton in a static field; nulling it makes
            // getInstance build a new manager with no registered receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // AudioCacheService's static cacheMaps outlives the service objects, so it is set to
            // null by reflection the same way.
            java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field makes reset fail loudly instead of leaving earlier state
            // in place.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the playlist as the playlist manager's file, for the next screen to load.
     */
    static void savePlaylist(Playlist playlist) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so an existing file of this name is replaced.
        try (DataOutputStream out = new DataOutputStream(app().openFileOutput("Audio599865_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).save(out);
        }
        // The manager's in-memory playlist is cleared, so the saved playlist exists only in the
        // file.
        Audio599865_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Makes the bound services ready before a screen binds them.
     */
    static void start() {
        // Every data source reports TRACK_MILLIS as its duration; the second argument is the
        // preparation delay, here 0.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Files opened by descriptor are named by the key readTags returns, the same key their
        // tags are stored under.
        DataSource.setFileDescriptorTransform(Host::readTags);
        // Launcher.launch calls start before building the activity, so these binders are
        // registered by the time the activity's lifecycle binds the services.
        bind(AudioService.class, "com.Lannevio.top.music.audio.action.START", "com.Lannevio.top.music.audio.action.PLAY");
        bind(AudioCacheService.class, "com.Lannevio.top.music.AudioCache.action.START");
    }

    /**
     * The device's tag reader: files opened by descriptor get the comments of their Ogg Vorbis
     * header as metadata.
     */
    private static String readTags(FileDescriptor descriptor, long offset) {
        // The key joins the descriptor's toString with the offset, so reads of one descriptor at
        // different offsets keep separate metadata.
        String key = descriptor + "@" + offset;
        try {
            // Only the first 8192 bytes are read, so comments that lie past them are not seen; a
            // positioned channel read leaves the descriptor's own position unchanged.
            ByteBuffer head = ByteBuffer.allocate(8192);
            new FileInputStream(descriptor).getChannel().read(head, offset);
            addTags(key, head.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return key;
    }

    /**
     * Hands the comments of the Ogg Vorbis header in head to Robolectric's retriever as the
     * metadata of the data source named key.
     */
    static void addTags(String key, byte[] head) {
        // Only these four comment names are copied; other comments are ignored, and a missing name
        // leaves its key without metadata.
        Map<String, String> tags = Station.vorbisComments(head);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_DATE};
        String[] names = {"TITLE", "ARTIST", "ALBUM", "DATE"};
        // keys[i] and names[i] are paired by position, so both arrays must keep the same order and
        // length.
        for (int i = 0; i < keys.length; i++) {
            if (tags.containsKey(names[i])) {
                ShadowMediaMetadataRetriever.addMetadata(key, keys[i], tags.get(names[i]));
            }
        }
    }

    /**
     * Hands the service's binder to the clients that bind it with one of these actions.
     */
    private static void bind(Class<? extends Service> type, String... actions) {
        // Each action gets its own registration, so a client's bind intent has to match one of
        // them.
        for (String action : actions) {
            Intent intent = new Intent(action, null, app(), type);
            // service(type) creates the service on first use, so every action here hands out the
            // binder of the same instance.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // The first request for a class builds and creates its service; later requests from bind
        // or runUntil reuse that instance.
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The unchecked cast holds because each controller is stored under the class it was built
        // from.
        return (T) controller.get();
    }

    /**
     * Delivers every recorded start intent and runs the main looper until nothing is left to do
     * or done is true; background work is given up to timeoutMillis.
     */
    static void runUntil(BooleanSupplier done, long timeoutMillis) {
        // The deadline uses wall-clock time because background work runs on real threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        // With do-while, the looper and the start queue are drained at least once, even when the
        // timeout is zero.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Starting a service under Robolectric only queues its intent; each intent is taken in
            // order and delivered to the one instance of its class, with an idle after each so
            // work it posts runs before the next intent.
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                try {
                    // The intent must name its component explicitly, since the class is loaded
                    // from the component's class name.
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type);
                    ServiceController<? extends Service> controller = services.get(type);
                    // startId is incremented before use, so the first delivery gets 1.
                    controller.get().onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only once the queue is empty, so intents still queued are delivered
            // before the loop can return.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The 10 ms pause gives background threads time between passes; a 5000 ms timeout
                // allows roughly 500 passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns, whether or not done holds.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs until the start intents and the background work of the moment are done.
     */
    static void settle() {
        // The condition never holds, so this always spends the full 300 ms passing over the queue
        // and the looper.
        runUntil(() -> false, 300);
    }
}
