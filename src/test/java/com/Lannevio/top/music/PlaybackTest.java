/*
 * Exercises playback through the screen's views and menu, the AudioService instance that Host
 * shares, and pending intents. open resets the device, launches the screen and waits until three
 * rows are laid out; each action then settles, so start intents, broadcasts and looper work finish
 * before the assertions. play advances the main looper's clock to move playback forward in
 * simulated time, relying on Host giving every track 3000 ms.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playing the tracks from the screen and from a pending intent, as a user and the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set fresh by open for every test; two tests replace it with a screen launched by
     * launchWithAutoPlayTrack.
     */
    private Audio599865 activity;

    @Before
    public void open() throws Exception {
        Host.reset();
        this.activity = (Audio599865) Launcher.launch().get();
        // The rows may appear only after background work, so this waits up to 5000 ms for all
        // three rather than settling once.
        Host.runUntil(() -> Launcher.rows(this.activity).size() == 3, 5000);
    }

    private void tapRow(int index) {
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        Host.settle();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        Host.settle();
    }

    private void play(long millis) {
        // idleFor moves the looper clock on by millis and runs the tasks due in that span,
        // including the shadow player's timed events; settle then delivers whatever they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private String title() {
        return Launcher.text(this.activity, R.id.track_title);
    }

    private boolean visible(int id) {
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        // Always the instance the screen is bound to, since Host creates each service once per
        // reset.
        return Host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertEquals("Evening Tone", title());
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        play(1500);
        // 1500 ms into a track shows as 0:01 in whole seconds, and the 3000 ms total shows as
        // 0:03.
        assertEquals("0:01", Launcher.text(this.activity, R.id.time_current));
        assertEquals("0:03", Launcher.text(this.activity, R.id.time_total));
        // The seek bar counts milliseconds here: after 1500 ms of play, progress must be at least
        // 1000.
        assertTrue(((SeekBar) this.activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        play(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(visible(R.id.play));
        View time = this.activity.findViewById(R.id.time_current);
        // Captured while paused; 500 ms later the visibility must differ, which is the blink, and
        // after play it must be VISIBLE again.
        int before = time.getVisibility();
        play(500);
        assertNotEquals(before, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        // The position is still at least the 1000 ms played before the pause, so play resumed
        // rather than restarted.
        assertTrue(player().getPosition() >= 1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextPreviousAndStopChangeWhatIsShown() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", title());
        click(R.id.prev);
        assertEquals("Morning Tone", title());
        // Stop is a menu item, so it is clicked through the activity's shadow, and settle is
        // called by hand.
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals("", title());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void withRepeatOffTheLastTracksEndStops() {
        // Three clicks from the default mode, without settling, cycle repeat until the toast says
        // it is off; the repeat-all test reaches its mode with two.
        this.activity.findViewById(R.id.indicator_repeat).performClick();
        this.activity.findViewById(R.id.indicator_repeat).performClick();
        this.activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // From row 1, one track length plus 500 ms moves on to index 2 and keeps playing; a second
        // such span passes the last track's end and stops.
        play(Host.TRACK_MILLIS + 500);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        play(Host.TRACK_MILLIS + 500);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void withRepeatAllTheEndWrapsToTheFirst() {
        this.activity.findViewById(R.id.indicator_repeat).performClick();
        this.activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The mode is stored as its name under REPEAT_MODE in the activity's preferences file.
        assertEquals("ALL_TRACKS", this.activity.getSharedPreferences("com.Lannevio.top.music.AudioActivity", 0).getString("REPEAT_MODE", null));
        tapRow(2);
        // Starting on the last row, index 2, the track's end wraps to index 0.
        play(Host.TRACK_MILLIS + 500);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", title());
    }

    @Test
    public void shuffleIsStoredAndFollowedByThePlayer() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", this.activity.getSharedPreferences("com.Lannevio.top.music.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        tapRow(0);
        Playlist playlist = player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The order is replaced so the next track is known: after index 0 comes index 2, not 1.
        playlist.shuffleOrder = new java.util.ArrayList<>(java.util.Arrays.asList(0, 2, 1));
        play(Host.TRACK_MILLIS + 500);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void theStateBroadcastsFollowThePlayer() {
        // Registered before any action, so the first state change is captured too.
        Broadcasts states = Broadcasts.listen("com.Lannevio.top.music.broadcast.STATE_CHANGED");
        tapRow(0);
        click(R.id.pause);
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        Host.settle();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent state : states.received) {
            names.add(state.getStringExtra("com.Lannevio.top.music.extra.STATE"));
        }
        // The tap yields Preparing then Playing, and pause and stop add one state each.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), names);
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        // Negative times read 0:00, 59999 ms drops its fraction to 0:59, and an hour or more adds
        // a field, 3661000 ms reading 1:01:01.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tapRow(0);
        shadowOf(this.activity).clickMenuItem(R.id.share);
        // The share intent is only recorded by the shadow, so it is read back from there.
        Intent share = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayIntentForTheSavedPlaylistPlaysWithNoScreenOpen() throws Exception {
        // The id comes from the playlist open loaded, taken before reset drops the screen and the
        // services.
        String id = player().getPlaylist().id;
        // After reset and start no activity exists, so the play intent alone must bring the
        // playlist back.
        Host.reset();
        Host.start();
        Intent play = new Intent("com.Lannevio.top.music.audio.action.PLAY", null, Host.app(), AudioService.class);
        play.putExtra("com.Lannevio.top.music.extra.TRACK_INDEX", 1);
        play.putExtra("com.Lannevio.top.music.extra.PLAYLIST_ID", id);
        // The load intent is wrapped as a pending intent for the player to send; it names the file
        // Host.savePlaylist writes.
        play.putExtra("com.Lannevio.top.music.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(Host.app(), 1, Audio599865_PlaylistManager.createLoadIntent(Host.app(), "Audio599865_playlist.json"), 0));
        // Sending a service pending intent only queues its start intent, which runUntil then
        // delivers to AudioService.
        PendingIntent.getService(Host.app(), 2, play, 0).send();
        Host.runUntil(() -> Host.service(AudioService.class).isPlaying(), 5000);
        assertEquals("Evening Tone", Host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void theLaunchingIntentsTrackPlaysByItself() {
        // launchWithAutoPlayTrack resets the device, so the screen from open is replaced by one
        // launched with track 1.
        this.activity = Launcher.launchWithAutoPlayTrack(1);
        Host.runUntil(() -> player().isPlaying(), 5000);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aLaunchingIntentNamingNoTrackLeavesPlayWorking() {
        // Track 7 is past the three rows; nothing must start playing, and play must still work
        // afterwards.
        this.activity = Launcher.launchWithAutoPlayTrack(7);
        Host.runUntil(() -> Launcher.rows(this.activity).size() == 3, 5000);
        assertTrue(!player().isPlaying());
        click(R.id.play);
        assertTrue(player().isPlaying());
    }
}
