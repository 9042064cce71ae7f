package com.Lannevio.top.music;

import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread and reports on it; a cancelled lookup
 * reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
