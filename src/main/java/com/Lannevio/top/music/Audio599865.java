/*
 * Shows a list of audio tracks with player controls: play, pause, previous, next, shuffle, repeat
 * and a seek bar. Playback runs through a bound player service, and download and cache state comes
 * from a bound cache service. onStart binds both services and registers local receivers for player
 * state, ringtone results and playlist-manager results; onStop saves the playlist, cancels the
 * cache sync, unbinds and unregisters. The playlist is either built from resource arrays in
 * onCreate or delivered later by the playlist manager through LOADED or EXPANDED broadcasts, and
 * is then reconciled with the playlist the player holds. Shuffle and repeat modes persist in a
 * named preferences file, and context-menu actions set system sounds, share, show track info and
 * control downloads.
 */
package com.Lannevio.top.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for its own control buttons and as the adapter's track-click and
 * context-menu listener. refreshPlaylistView passes this activity to the adapter for all three
 * roles.
 */
public class Audio599865 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * When true, track 0 is played once both the player service and the playlist are available. It
     * is cleared after that play so that a later reconnect does not start it again.
     */
    private boolean autoPlayPending;
    /**
     * Set from bindService's return value in onStart and again on connect. onStop unbinds only
     * while it is true, so the flag must be true exactly when a bind is outstanding.
     */
    private boolean cacheServiceBound;
    /**
     * On connect, points the cache service at the shared cache file and asks for this screen's own
     * cache file to be merged into it. It then starts a background pass that brings cache records
     * in line with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, and the service is read from it, the
            // same way the player connection below does.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio599865.this.cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            Audio599865.this.cacheServiceBound = true;
            AudioCacheService audioCacheService = Audio599865.this.cacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If a map is already loaded under another name, that map is registered and saved
                // under its old name before the service switches files, so its records are written
                // out first. With no name set yet, the switch passes true instead of false.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    // No map is loaded yet, so the service switches straight to the shared file.
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }
            AudioCacheService activityCacheService = Audio599865.this.cacheService;
            String activityCacheFilename = "Audio599865_cache.dat";
            // Merging is skipped when the service reports this screen's file as not found, or when
            // it is already the current file.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.wasNotFound(activityCacheService, activityCacheFilename) && !activityCacheFilename.equals(activityCacheService.currentFilename)) {
                // merge this activity's own cache file into the shared one
                Intent intent = new Intent(activityCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Lannevio.top.music.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.Lannevio.top.music.extra.MERGE_AND_DELETE", true);
                activityCacheService.startService(intent);
            }
            // The records are brought in line with the files and the player once connected.
            Audio599865.this.cacheTask = new CacheSyncTask();
            // The task reads and writes the activity's fields directly, so the activity must be
            // attached before execute is called.
            Audio599865.this.cacheTask.activity = Audio599865.this;
            Audio599865.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and the helper are cleared here; cacheService keeps its last value.
            Audio599865.this.cacheServiceBound = false;
            Audio599865.this.cacheHelper = null;
        }
    };
    private AudioCacheService cacheService;
    private AudioCacheHelper cacheHelper;
    private CacheSyncTask cacheTask;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connect, refreshes the controls and starts the paused-time blink when this playlist is
     * the one playing. It then gives the service this screen's playlist, or adopts the service's
     * matching one, and finally runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Audio599865.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio599865.this.serviceBound = true;
            Audio599865.this.updatePlayerUi();
            // A paused player on this playlist makes the current time blink. The running flag
            // keeps the blink runnable from being posted twice.
            if (Audio599865.this.audioService != null && Audio599865.this.isPlaylistActive() && Audio599865.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio599865.this.blinker != null) {
                    BlinkController blinkController = Audio599865.this.blinker;
                    if (!blinkController.running) {
                        blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
                        blinkController.running = true;
                    }
                }
            }
            if (Audio599865.this.playlist != null && Audio599865.this.audioService != null) {
                Playlist servicePlaylist = Audio599865.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist with autoplay
                // off. If the service already holds a playlist that isSame reports as equal, the
                // screen adopts the service's instance and points the adapter at it, so both share
                // one current index and state. A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio599865.this.audioService.setPlaylist(Audio599865.this.playlist);
                    Audio599865.this.audioService.resumePosition = 0;
                    Audio599865.this.audioService.setAutoPlay(false);
                } else if (Audio599865.this.playlist.isSame(servicePlaylist)) {
                    Audio599865.this.playlist = servicePlaylist;
                    Audio599865.this.audioService.resumePosition = 0;
                    Audio599865.this.audioService.setAutoPlay(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) Audio599865.this.playlistView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An index from the AutoPlayTrack intent extra takes priority over the generic
                // pending flag. Both are cleared so a later reconnect does not replay.
                if (Audio599865.this.autoPlayTrack >= 0) {
                    Audio599865.this.playTrack(Audio599865.this.autoPlayTrack);
                    Audio599865.this.autoPlayTrack = -1;
                    Audio599865.this.autoPlayPending = false;
                } else if (Audio599865.this.autoPlayPending) {
                    Audio599865.this.playTrack(0);
                    Audio599865.this.autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, which loadShuffleMode and loadRepeatMode
            // read first.
            Audio599865.this.updateShuffleIcon(Audio599865.this.loadShuffleMode());
            Audio599865.this.updateRepeatIcon(Audio599865.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio599865.this.serviceBound = false;
        }
    };
    private static boolean enabledByDefault = true;
    /**
     * -1 means no request; any other value is a track index taken from the launching intent's
     * AutoPlayTrack extra in onCreate.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView playlistView;
    /**
     * The visibility the blink runnable applies on its next run; it flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog work coming from info-fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current time text between visible and invisible, leaving its space in
     * place.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio599865.this.currentTimeView != null) {
                if (Audio599865.this.blinkVisible) {
                    Audio599865.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio599865.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio599865.this.blinkVisible = !Audio599865.this.blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Updates the seek bar and the current time once a second. It re-posts itself only while the
     * service reports playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio599865.this.audioService != null && Audio599865.this.seekBar != null) {
                int position = Audio599865.this.audioService.getPosition();
                if (position != -1) {
                    Audio599865.this.seekBar.setProgress(position);
                    Audio599865.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    Audio599865.this.seekBar.setProgress(position);
                    Audio599865.this.setCurrentTime("0:00");
                }
                if (Audio599865.this.audioService.isPlaying()) {
                    Audio599865.this.seekBar.postDelayed(Audio599865.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Scroll offset of the track info dialog's scroll view. It is saved in the bundle and
     * reapplied once the description is laid out.
     */
    int currentScrollPosition;
    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than being
     * built from resources. It also decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh item existed, so that
     * onCreateOptionsMenu can start it later. It is also saved across recreation.
     */
    private boolean refreshProgressActive;
    private MenuItem refreshItem;
    /**
     * Texts for the track info dialog. showTrackInfo and the info callbacks fill them, they
     * survive recreation through the bundle, and onPrepareDialog hides any section whose text is
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog, and it
     * holds the scroll view whose offset is saved.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched while the progress dialog shows. It is saved so that a
     * recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream address checked by isNewUrl: a live stream with this address skips the fetch and
     * shows empty info. It is declared volatile for access across threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. Both ways of dismissing it clear the
     * flag, and onCreate uses it to choose a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Tint for buttons, title and times. applyTheme replaces it whenever a color is known.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off. It is derived from
     * controlColor in applyTheme.
     */
    private int indicatorColor = -536870913;
    private int lastRotation = -1;
    /**
     * Position of this class in the activity class array; -1 until onCreate finds it. The share
     * actions use it for a fallback title.
     */
    int activityIndex = -1;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission step. -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;
    /**
     * Switches for each context menu entry and for the share action. They are all true as declared
     * here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * With -1, the text color comes from the toolbar_theme attribute's context; if that attribute
     * is missing, controlColor keeps its previous value. indicatorColor becomes the theme's
     * secondary text color derived from controlColor, or controlColor itself when there is no
     * theme. Each control that exists in the layout is then tinted: play, pause, previous, next
     * and the two times take controlColor, while the two indicators take indicatorColor.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.indicatorColor = this.controlColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), this.controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * The playlist goes through the manager's static current-playlist slot, which is set before
     * the service starts; the intent carries only the action and the file name. The manager
     * answers with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Lannevio.top.music.Audio599865.PlaylistManager.action.SAVE", null, this, Audio599865_PlaylistManager.class);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", "Audio599865_playlist.json");
        Audio599865_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The view is looked up once and cached. Calls before the controls are inflated are silently
     * ignored.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the last text even when the view is missing. It is saved in the bundle and
     * compared with the no-track string elsewhere.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, appends the
     * address for URL items, and uses the bare address when there is no title. The result is
     * wrapped in the listening_to string. Example: title Song, artist A, no album and year 1999
     * becomes "Song (A" then "Song (A, 1999" and finally "Song (A, 1999)". With neither title nor
     * address, an empty text is still wrapped.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request so that onCreateOptionsMenu can apply it.
     */
    private void deferRefreshSpinner() {
        if (this.refreshItem != null) {
            this.refreshProgressActive = false;
            MenuItemCompat.expandActionView(this.refreshItem);
            return;
        }
        this.refreshProgressActive = true;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the playlist's state
     * name and its current index in this activity's own preferences. refreshPlaylistView scrolls
     * back to listIndex. commit writes synchronously, so the values are stored before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns.
     * It holds the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Lannevio.top.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent. valueOf throws for a stored
     * name that is not a RepeatMode. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL. A stored name
     * that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Removes the pending blink, marks the controller stopped and leaves the time visible. Nothing
     * happens if the time view was never looked up.
     */
    private void resetBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            BlinkController blinkController = this.blinker;
            blinkController.handler.removeCallbacks(blinkController.runnable);
            blinkController.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for null and for the address stored in lastBadHtml; only a true result starts a
     * live-stream info fetch.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty track address; otherwise false.
     */
    private boolean cachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Before API 23, writing system settings needed no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularService() {
        // A missing TelephonyManager is treated as having a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Parks the sound request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, dismissal or any other button clears the parked pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionValue = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio599865.this.pendingPermissionRequest = -1;
                        Audio599865.this.pendingPermissionValue = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Lannevio.top.music"));
                        Audio599865.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio599865.this.pendingPermissionRequest = -1;
                        Audio599865.this.pendingPermissionValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio599865.this.pendingPermissionRequest = -1;
                Audio599865.this.pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument. Dismissing without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        // the cancel button reports to the same listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A single Toast is reused, so rapid calls replace the text instead of queuing several toasts.
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and reshuffles when shuffling is turned on. It then updates the icon, persists
     * PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;
                if (this.playlist != null) {
                    Playlist playlist = this.playlist;
                    // reuse this playlist's shuffle order when it matches the service playlist
                    if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedOrder = true;
                    }
                }
                // Example: a ten-entry order from this playlist is copied to a service playlist of
                // ten items, so both play in the same order; a service playlist of twelve items
                // shuffles its own order instead.
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle image and tints it dim. SHUFFLE keeps the current image and
     * tints it with controlColor. Any other value resets and dims the image.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's mode is set first, then this playlist's, and finally the mode is stored under
     * REPEAT_MODE so that loadRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat image dimmed, ONE_TRACK the repeat-one image bright, and ALL_TRACKS the
     * repeat image bright. The last setColorFilter call decides the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative indices are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasCellularService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass over the playlist that corrects cache records. It clears cached flags whose
     * files are gone or whose storage is unavailable, turns finished downloads into cached entries
     * or back to NONE, starts queued downloads when online, and writes the player's live state
     * onto the current track. It returns whether anything changed so that onPostExecute redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by whoever creates the task, before execute; every read goes through it.
         */
        Audio599865 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only media still counts, since the pass only checks that files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    // Player states are applied only when the service holds this same playlist.
                    // Otherwise the empty item is used, so no track counts as current.
                    boolean active = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            // Addresses are compared after normalizing, ignoring case.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalize(audioItem.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(uri))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when online, and only for
                                // downloadable tracks that are not live streams. A PLAYING or
                                // STREAMING record for a track that is not the player's current
                                // one is set to STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track, the record follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves the record as it is, through the continue.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player is connected, so only the cached-flag and downloaded checks run;
                    // play states and downloads are left untouched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(uri)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped after cancellation, which onStop requests, or when nothing changed.
            if (!isCancelled() && result && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Pause shows only while playing and while this playlist is the service's; otherwise play
     * shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The test most controls rely on: the service exists and isSame reports its playlist equal to
     * this screen's.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * With this playlist active and the player prepared, sets the seek range to the duration,
     * shows position and times, fills the title if needed, and starts the one-second progress loop
     * while playing. In every other case, including a missing service, it disables the seek bar,
     * zeroes the times, shows the no-track title and stops the blink.
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && isPlaylistActive()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is missing or still the no-track text, so a
                // title already set by a broadcast stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A fresh listener is set on each call. A user drag seeks only while this playlist is
            // active, but the time text follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio599865.this.audioService != null) {
                        if (Audio599865.this.isPlaylistActive()) {
                            Audio599865.this.audioService.seekTo(progress);
                        }
                        Audio599865.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlinker();
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the index current, then proceeds only if the adapter's playlist has an item there. The
     * service gets this playlist and a play intent with the index. If not bound yet, it binds with
     * that intent and the connection callback refreshes the controls; otherwise the controls
     * refresh at once. Clearing trackTitleView forces a fresh lookup of the title view.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Lannevio.top.music.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the maximum-age
     * extra; onCreate passes 0 while track info is involved. The result arrives as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Lannevio.top.music.Audio599865.PlaylistManager.action.LOAD", null, this, Audio599865_PlaylistManager.class);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", "Audio599865_playlist.json");
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty template playlist with the stored modes and this class name and publishes it
     * through the manager's current-playlist slot. It then asks the manager to fill it from the
     * four resource arrays and to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Lannevio.top.music.Audio599865.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599865_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio599865/playlist_1040610_872899_599865";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio599865_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599865_track_files);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599865_track_titles);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599865_track_descriptions);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599865_track_types);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", "Audio599865_playlist.json");
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        deferRefreshSpinner();
    }

    /**
     * Clears the task and the pending item, then posts the dialog work to the handler so it runs
     * on the main thread whatever thread calls this. Without a result, only the title and
     * description are set. With one, the song title follows the item title after a blank line, and
     * the stream statistics text gets one line each for status, listeners, peak, maximum and
     * bitrate. Artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    Audio599865.this.removeDialog(3);
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        Audio599865.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            Audio599865.this.trackInfoTitle = audioItem.title + property + property + loadResult.getSongTitle();
                        } else {
                            Audio599865.this.trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status selects the online text and zero selects the offline
                        // text.
                        shoutcastInfo = Audio599865.this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio599865.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + property + Audio599865.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + property + Audio599865.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + property + Audio599865.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    Audio599865.this.trackInfoShoutcast = shoutcastInfo;
                    Audio599865.this.trackInfoArtist = "";
                    Audio599865.this.trackInfoAlbum = "";
                    Audio599865.this.trackInfoYear = "";
                    Audio599865.this.trackInfoDescription = audioItem.description;
                    Audio599865.this.currentScrollPosition = 0;
                    Audio599865.this.showingTrackInfo = true;
                    Audio599865.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the player's place. When the screen's old
     * playlist differs field by field from the service's, the new one must pass isSame against the
     * service's playlist, or nothing is changed. The new list also takes the player's state, and
     * the saved resume position is reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(servicePlaylist.source, current.source) || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName) || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(servicePlaylist.lastModified, current.lastModified)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items) || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing some other playlist keeps it, and this method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // find the service's current track in the new playlist, first by item, then by uri
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whether or not the playlists matched, as long as the service has a
                // playlist, so the new list shows the player's state.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set by buildTrackContextMenu, and -1 falls through to the
        // base class. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 handle downloads
        // and playback, and other groups go to the base class. Handled groups return true even
        // when their checks do nothing.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Writing a system sound needs the write-settings grant first. Without it,
                        // the request is parked and the settings screen is offered.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = formatTrackTitle(audioItem);
                                // An empty text falls back to "listening to" with this screen's
                                // title.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download, then play: a play intent for this track carries the
                            // playlist id, the manager's action prefix, the title and a pending
                            // load intent. That intent is wrapped in a PendingIntent that the
                            // cache service fires after the download. Two request ids keep the two
                            // PendingIntents distinct.
                            int requestId = RequestIds.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.Lannevio.top.music.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Lannevio.top.music.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.Lannevio.top.music.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.Lannevio.top.music.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.Lannevio.top.music.extra.PLAYLIST_MANAGER_PREFIX", Audio599865_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Lannevio.top.music.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio599865_PlaylistManager.createLoadIntent(this, "Audio599865_playlist.json");
                            playIntent.putExtra("com.Lannevio.top.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                            // Without a PendingIntent the action stops with a toast.
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.downloadWithOptions(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.Lannevio.top.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Lannevio.top.music.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Lannevio.top.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Lannevio.top.music.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                // Download only, with autoplay off. It applies only to downloadable tracks that
                // are not live streams.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.Lannevio.top.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Lannevio.top.music.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Lannevio.top.music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    return true;
                // A cancel goes to the downloader only for queued or downloading items. It is
                // tagged with the current time and the cache service's current file name.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            AudioCacheService audioCacheService = this.cacheService;
                            String uri = audioItem.uri;
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = audioCacheService.cacheMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.Lannevio.top.music.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.Lannevio.top.music.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.Lannevio.top.music.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.Lannevio.top.music.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(itemId);
                    return true;
                // Pause and stop act only when this playlist is active and the item is its current
                // track.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // Restart: the active current track seeks to 0 and its saved progress is reset;
                // any other track only has its saved progress reset in the cache. The list is
                // redrawn when either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file directly when the service is bound, otherwise through a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.delete(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.Lannevio.top.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Lannevio.top.music.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599865_activity_title);
    }

    /**
     * A color of -1 leaves the control bar's background unchanged. The text color is always passed
     * on, and -1 there makes applyTheme read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599865_activity_title);
        // The control bar is inflated from a stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of one
            // taken from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control that exists is wired to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistView = findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Finds this class by matching its full name against each entry prefixed with the package
        // name. Example: an entry "Audio599865" at index 2 matches the package name plus
        // ".Audio599865", giving 2. No match leaves -1.
        if (this.activityIndex == -1) {
            String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            int length = stringArray.length;
            for (int i = 0; i < length; i++) {
                if (name.equals(prefix + stringArray[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // An unfinished info fetch also counts as restoring the dialog.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.currentScrollPosition = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // nothing new is started. On a fresh start only the refresh flags are set, and the spinner
        // resumes while expanding.
        if (!Audio599865_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day at most. When the track info dialog is shown or being restored, a maximum
                // age of 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio599865/playlist_1040610_872899_599865";
                playlistBuilder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio599865_track_files), resources.getStringArray(R.array.Audio599865_track_titles), resources.getStringArray(R.array.Audio599865_track_descriptions), resources.getStringArray(R.array.Audio599865_track_types));
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.className = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio599865_PlaylistManager.isExpanding(this)) {
                deferRefreshSpinner();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Colors first come from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyTheme(-1);
    }

    /**
     * Creates or rebinds the adapter and scrolls to the saved first row. Auto-play runs only when
     * the player is stopped, or paused on another playlist, so a paused session of this playlist
     * is not restarted.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) this.playlistView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean active = this.playlist.isSame(this.audioService.getPlaylist());
                // Example: AutoPlayTrack 4 with the player paused on this same playlist plays
                // nothing. The request is still consumed and the pending flag cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !active)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean active = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !active)) {
                    playTrack(0);
                }
            } else {
                // Neither request exists, so nothing changes.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The dialog's scroll offset is read live only while the dialog is showing; otherwise the last
     * stored offset is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.currentScrollPosition = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.currentScrollPosition);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
     * Both ways of dismissing dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio599865.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio599865.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio599865.this.trackInfoTask != null) {
                            Audio599865.this.trackInfoTask.cancel(true);
                            Audio599865.this.trackInfoTask = null;
                            Audio599865.this.pendingTrackItem = null;
                            Audio599865.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 3, starts the right info fetch for pendingTrackItem: live streams use the stream
     * task unless isNewUrl is false, asset items open a descriptor from the assets, and other
     * items are fetched by address. With no item the dialog is removed. For dialog 2, fills each
     * section and hides the empty ones.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Audio599865_LiveStreamInfoListener(this, audioItem));
                            this.trackInfoTask = liveTask;
                            liveTask.execute(audioItem.uri);
                            return;
                        }
                        // The address is the one in lastBadHtml, so empty info is shown without a
                        // fetch.
                        showTrackInfo(audioItem, LoadResult.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio599865_FileTrackInfoCallback(this, audioItem), new Audio599865_TrackInfoFailedRunnable(this));
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // A restored dialog is prepared before the screen's playlist is loaded
                            // again; the manager's playlist gives the folder meanwhile.
                            Playlist folderPlaylist = this.playlist != null ? this.playlist : Audio599865_PlaylistManager.getCurrentPlaylist();
                            String folder = folderPlaylist != null ? folderPlaylist.folder : null;
                            // Example: folder "music" and address "a.mp3" give "music/a.mp3",
                            // while a null or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio599865_ItemInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(new Audio599865_FileTrackInfoCallback(this, audioItem), new Audio599865_TrackInfoFailedRunnable(this));
                    this.trackInfoTask = urlTask;
                    urlTask.execute(audioItem.uri);
                    return;
                }
                // Removal is posted, so it runs after this preparation has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio599865.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown or hidden together,
            // according to whether its text is empty.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the saved scroll position once laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio599865.this.currentScrollPosition);
                            }
                        });
                    }
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match those used in setSoundWithPermission: 1 is a ringtone, 2 a
        // notification sound and 3 an alarm.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, granted or not.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionValue = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes back from the write-settings screen. The grant is checked again rather
        // than relying on resultCode, and a parked sound request then moves on to the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionValue != -1) {
                    setSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionValue);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Records the request first so that the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can finish or clear it. Request codes 1, 2 and 3 map to the ringtone,
     * notification and alarm sound types. Both fields are reset to -1 once the request is done.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionValue = itemIndex;
        // The storage permission is needed before a sound can be set. When a rationale is due, OK
        // in the confirm dialog sends the system request with the parked code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio599865.this.pendingPermissionRequest = -1;
                                Audio599865.this.pendingPermissionValue = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio599865.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio599865.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio599865.this.pendingPermissionRequest = -1;
                                Audio599865.this.pendingPermissionValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio599865.this.pendingPermissionRequest = -1;
                        Audio599865.this.pendingPermissionValue = -1;
                    }
                });
                return;
            }
            // Without a rationale the system request goes out at once, and the parked pair stays
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionValue = -1;
    }

    /**
     * Needs writable storage: mounted only, not mounted read-only. ringtoneType is a RingtoneManager
     * type, which getSoundTypeName turns into text for the messages. Live streams are refused, and
     * a ringtone is refused on devices without a phone radio.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An index outside the playlist ends in the could-not-get-item toast.
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Lannevio.top.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.Lannevio.top.music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Lannevio.top.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The refresh item stays only for expandable playlists, and a spinner deferred before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                deferRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu checks follow the stored modes. SEQUENTIAL checks
        // "off" and any other shuffle mode checks "on"; OFF or an unknown repeat mode checks
        // "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that return early are fully handled here. For the rest, the base class is asked
        // whenever handled is false.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or explains with a toast that there is none.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.refresh:
                // Refresh stores the scroll and track position first, then asks the manager for a
                // new expansion.
                savePlaybackState();
                expandPlaylist();
                return true;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // When the player is not prepared, the playlist's current item is formatted.
                // Otherwise the service's now-playing text is used, unless it is the no-track
                // text, plus the address for URL items. An empty result falls back to this
                // screen's title.
                String message = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = formatTrackTitle(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                String text;
                if (message.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                } else {
                    text = message;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the base class is still asked and its
                // answer decides the return value.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            default:
                handled = false;
                break;
        }
        if (!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        // Binds the player once per start, with serviceBindRequested guarding against a second
        // bind before the connection arrives. It also binds the cache service, registers the three
        // receivers and refreshes the controls.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.Lannevio.top.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Lannevio.top.music.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // Set at once, so a stop before the connection arrives still unbinds.
            this.cacheServiceBound = bindService(new Intent("com.Lannevio.top.music.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none is held, and onStop unregisters it and sets
        // it back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Lannevio.top.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Lannevio.top.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Lannevio.top.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Lannevio.top.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Lannevio.top.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Lannevio.top.music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Lannevio.top.music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It
        // cancels the sync task, unbinds both services, unregisters the receivers and drops the
        // cached title and seek bar views, so the next start looks them up again.
        super.onStop();
        if (this.playlistExpandable && !Audio599865_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting for its connection is released too, which is why
        // serviceBindRequested counts here.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, a manager status of EXPANDED starts a fresh expansion, while
        // SAVED reloads the file with a one-day maximum age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio599865_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // The scroll and playback position are stored on every pause, so refreshPlaylistView can
        // return to them later.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the pending item and the service reference before the
        // base class is torn down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Lannevio.top.music.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Lannevio.top.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. State changes
     * update the buttons, seek bar and blink: Preparing resets the time, Stopped clears the title
     * unless it shows no-track, Playing refreshes everything and Paused starts blinking. The list
     * is then redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio599865.this.isPlaylistActive()) {
                return;
            }
            if ("com.Lannevio.top.music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Lannevio.top.music.extra.STATE");
                // valueOf throws if the state extra is missing or does not name a PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio599865.this.audioService != null) {
                            Audio599865.this.setTrackTitle(Audio599865.this.audioService.getNowPlayingText());
                        }
                        Audio599865.this.updatePlayPauseButtons(true);
                        Audio599865.this.resetBlinker();
                        if (Audio599865.this.seekBar != null) {
                            Audio599865.this.seekBar.setProgress(0);
                        }
                        Audio599865.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio599865.this.seekBar == null) {
                            Audio599865.this.seekBar = Audio599865.this.findViewById(R.id.seekbar);
                        }
                        if (Audio599865.this.seekBar != null) {
                            Audio599865.this.seekBar.setProgress(0);
                        }
                        Audio599865.this.setCurrentTime("0:00");
                        Audio599865.this.updatePlayPauseButtons(false);
                        Audio599865.this.resetBlinker();
                        if (Audio599865.this.statusText != null && !Audio599865.this.statusText.equals(Audio599865.this.getString(R.string.no_track))) {
                            Audio599865.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio599865.this.updatePlayerUi();
                        Audio599865.this.updatePlayPauseButtons(true);
                        Audio599865.this.resetBlinker();
                        break;
                    case Paused:
                        Audio599865.this.updatePlayPauseButtons(false);
                        if (Audio599865.this.blinker != null) {
                            BlinkController blinkController = Audio599865.this.blinker;
                            if (!blinkController.running) {
                                blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
                                blinkController.running = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio599865.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Lannevio.top.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio599865.this.seekBar != null) {
                    int position = intent.getIntExtra("com.Lannevio.top.music.extra.SEEK_POSITION", 0);
                    Audio599865.this.seekBar.setProgress(position);
                    Audio599865.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.Lannevio.top.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Lannevio.top.music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the player is stopped and a title
                // other than no-track is showing, new text is replaced by an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio599865.this.audioService != null && Audio599865.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio599865.this.statusText != null && !Audio599865.this.statusText.equals(Audio599865.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio599865.this.getString(R.string.no_track);
                }
                Audio599865.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only the error broadcast has an effect here; its message, when present, becomes the
            // title.
            if (!"com.Lannevio.top.music.broadcast.TRACK_CHANGED".equals(action) && "com.Lannevio.top.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Lannevio.top.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio599865.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Lannevio.top.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Lannevio.top.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * into the service and rebind the list and icons. LOADED also saves and refreshes the player
     * controls, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean assignToService = true;
                // Decided against the old playlist before the swap: the service takes the new list
                // only if it had none or was playing the old one.
                if (Audio599865.this.audioService == null || (Audio599865.this.audioService.getPlaylist() != null && !Audio599865.this.audioService.getPlaylist().isSame(Audio599865.this.playlist))) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio599865.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599865.this.loadShuffleMode();
                Playlist currentPlaylist = Audio599865_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio599865.this.playlist = currentPlaylist;
                    Audio599865.this.playlist.repeatMode = repeatMode;
                    Audio599865.this.playlist.shuffleMode = shuffleMode;
                    Audio599865.this.syncServicePlaylist(Audio599865.this.playlist);
                    Audio599865.this.refreshPlaylistView();
                    Audio599865.this.updateShuffleIcon(Audio599865.this.loadShuffleMode());
                    Audio599865.this.updateRepeatIcon(Audio599865.this.loadRepeatMode());
                    // The loaded playlist is saved straight back, through the static slot that
                    // savePlaylist sets.
                    Audio599865.this.savePlaylist();
                    if (assignToService) {
                        Audio599865.this.audioService.setPlaylist(Audio599865.this.playlist);
                        Audio599865.this.audioService.resumePosition = 0;
                    }
                    Audio599865.this.updatePlayerUi();
                    if (Audio599865.this.audioService != null && Audio599865.this.isPlaylistActive() && Audio599865.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio599865.this.blinker != null) {
                            BlinkController blinkController = Audio599865.this.blinker;
                            if (!blinkController.running) {
                                blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
                                blinkController.running = true;
                            }
                        }
                    }
                }
                return;
            }
            if ("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio599865.this.expandPlaylist();
                return;
            }
            if ("com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = true;
                if (Audio599865.this.audioService == null || (Audio599865.this.audioService.getPlaylist() != null && !Audio599865.this.audioService.getPlaylist().isSame(Audio599865.this.playlist))) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio599865.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599865.this.loadShuffleMode();
                Playlist currentPlaylist = Audio599865_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio599865.this.playlist = currentPlaylist;
                    Audio599865.this.playlist.repeatMode = repeatMode;
                    Audio599865.this.playlist.shuffleMode = shuffleMode;
                    Audio599865.this.syncServicePlaylist(Audio599865.this.playlist);
                    Audio599865.this.refreshPlaylistView();
                    Audio599865.this.updateShuffleIcon(Audio599865.this.loadShuffleMode());
                    Audio599865.this.updateRepeatIcon(Audio599865.this.loadRepeatMode());
                    if (assignToService) {
                        Audio599865.this.audioService.setPlaylist(Audio599865.this.playlist);
                        Audio599865.this.audioService.resumePosition = 0;
                    }
                }
                Audio599865.this.stopRefreshSpinner();
                return;
            }
            if (!"com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.Lannevio.top.music.Audio599865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Lannevio.top.music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistManagerStatus.
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio599865.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
