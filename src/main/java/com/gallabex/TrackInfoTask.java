package com.gallabex;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: a background task that delivers its result to its listener on
 * the main thread. A task cancelled with {@link #cancel(boolean)} delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
