package com.ixlerel.dev9333.app1051329;

import android.os.AsyncTask;

/**
 * A player's track-info lookup, started while the progress dialog 3 shows. The player keeps it and
 * cancels it with {@code cancel(true)} when that dialog is cancelled or the player goes away. Each
 * lookup reports to its listener on the main thread when it ends, on failure too (with null or an
 * empty result); a cancelled one reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
