/*
 * Records the local broadcasts of chosen actions in arrival order so a test can inspect them after
 * running the looper. listen builds a filter from the actions and registers a new instance with
 * the app's LocalBroadcastManager. onReceive appends each delivered intent to received, which
 * actions and last then read. Host.reset drops the manager instance, so receivers registered in
 * one test do not carry into the next.
 */
package com.Lannevio.top.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, as the app's receivers get them.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category is added so that intents carrying CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static Broadcasts listen(String... actions) {
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(broadcasts, filter(actions));
        return broadcasts;
    }

    /**
     * The playlist manager's result broadcasts.
     */
    static Broadcasts playlistManager() {
        String prefix = Audio599865_PlaylistManager.getActionPrefix() + "broadcast.";
        return listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.received.add(intent);
    }

    /**
     * The actions received so far, each without the given prefix.
     */
    List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : this.received) {
            // substring cuts prefix.length() characters without comparing them, so every recorded
            // action must start with prefix; with playlistManager's prefix, an action ending in
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(prefix.length()));
        }
        return actions;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException while nothing has been received.
        return this.received.get(this.received.size() - 1);
    }
}
