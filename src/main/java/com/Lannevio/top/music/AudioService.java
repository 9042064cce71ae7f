/*
 * Plays a playlist as a service that is both started and bound. Start intents carry the play,
 * pause, stop, next and previous actions, and bound screens call the public methods through
 * ServiceBinder. Each track gets a new MediaPlayer: play builds it, prepareAsync leads to
 * onPrepared, and then onCompletion or onError lead to the next track or to a stop. Every change
 * goes out as a local broadcast, and setState also copies the state into the held playlist. A PLAY
 * for a playlist the service does not hold is parked until the playlist manager calls
 * onPlaylistLoaded.
 */
package com.Lannevio.top.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of one playlist with MediaPlayer, takes the play, pause, stop,
 * next and previous actions, and tells bound screens of each change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.Lannevio.top.music.audio.action.";
    private static final String BROADCAST_PREFIX = "com.Lannevio.top.music.broadcast.";
    private static final String EXTRA_PREFIX = "com.Lannevio.top.music.extra.";

    /**
     * The running service, for the playlist manager's callbacks.
     */
    private static AudioService instance;

    /**
     * Where to start the next track, in ms.
     */
    public int resumePosition;
    /**
     * Set while a PLAY intent waits for its playlist to load; a screen handing over its playlist
     * clears it.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer. Every call that needs a prepared player
     * checks it.
     */
    private boolean prepared;
    /**
     * The track last started. It is cleared when a track ends and the player moves on.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, as in play.
     */
    private int pendingTrackIndex = -1;
    /**
     * Runs on the main looper, so playlist callbacks from other threads reach the service on its
     * main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Hands a playlist that the manager loaded to the running service; it is taken only when a
     * PLAY intent waits for that playlist id.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The instance is copied into a local so the posted task uses the service that was running
        // when it was posted.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeWaitingPlaylist(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takeWaitingPlaylist(Playlist loaded) {
        // The loaded id must equal the parked one, and autoPlay must still be set. A screen that
        // hands over its own playlist clears autoPlay, which drops the parked request. The id is
        // cleared before playing so a second load of the same id is not taken again.
        if (this.autoPlay && this.pendingPlaylistId != null && this.pendingPlaylistId.equals(loaded.id)) {
            this.pendingPlaylistId = null;
            setPlaylist(loaded);
            play(this.pendingTrackIndex);
        }
    }

    /**
     * These action strings are public so that screens and notifications can build intents with
     * exactly the strings onStartCommand compares against.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // For example, while playlist "a" is held, a PLAY for "b" is parked, while a PLAY for
            // "a", or one with no id, plays at once.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Not the playlist held: have the manager load it; onPlaylistLoaded plays it.
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                this.autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the parked id, so a later load is not
                        // taken. autoPlay stays set.
                        this.pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next and previous return -1 when there is nowhere to go. Otherwise they have already
            // moved the current index, which play then reads.
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                play(this.playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null && this.playlist.previous() != -1) {
                play(this.playlist.getCurrentIndex());
            }
        }
        // The service is not recreated after the system kills it until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the current one when index is -1. The paused current track
     * resumes where it stopped.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        if (index == -1) {
            // With no current track, which is a negative index, playback starts at track 0.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        AudioItem item = this.playlist.getItem(index);
        // When getItem has no track there, nothing changes.
        if (item == null) {
            return;
        }
        // Resumes only when the paused, prepared player holds this very track. For example, with
        // track 2 paused, a PLAY with -1 resolves to 2 and continues where it stopped. A PLAY for
        // track 3 builds a new player, and track 2's place is lost.
        if (this.state == PlaybackState.Paused && this.prepared && this.playlist.isCurrentIndex(index) && item.equals(this.currentItem)) {
            this.player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The index and item are set before the broadcasts below, so receivers and later callbacks
        // see the new track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        releasePlayer();
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // The uri is shown when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // Asset paths are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource returns.
                descriptor.close();
            } else {
                this.player.setDataSource(item.uri);
            }
            // Stays Preparing until onPrepared switches to Playing.
            setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures from openFd, setDataSource or prepareAsync end playback. When there is no
            // message, the exception's toString is used.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Pause applies only while playing; a Preparing or Paused player is left alone.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Resetting resumePosition makes the next start begin at 0.
        this.resumePosition = 0;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // prepared is cleared even when there was no player, so the position calls return -1
        // afterwards.
        this.prepared = false;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        // The saved position is used once and then cleared. For example, 30000 starts the next
        // prepared track at 30 s.
        if (this.resumePosition > 0) {
            mediaPlayer.seekTo(this.resumePosition);
            this.resumePosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Without a playlist, the end of a track counts as the end of the list.
        int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            // Clearing the item makes play build a new player even when next returns the same
            // index.
            this.currentItem = null;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Unable to play the track (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.state = newState;
        }
        // The state is sent by its name and the player type by its ordinal, so receivers depend on
        // PlayerType keeping its constant order.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void setNowPlayingText(String text) {
        this.nowPlayingText = text;
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        // An intent that has a category matches only filters that list it, so every receiver must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist does not touch the player; the next play reads from the new one.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Setting this to false cancels a parked PLAY.
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * A URL track or live stream plays over the network.
     */
    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.isUrl();
    }

    /**
     * -1 while no track is prepared.
     */
    public int getPosition() {
        // -1 while nothing is prepared.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before onPrepared is ignored and nothing is broadcast.
        if (this.prepared) {
            this.player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }
}
