/*
 * Runnable that ends a failed track-info lookup: it removes the player's progress dialog and shows
 * a long toast with unable_to_get_track_info, leaving the info fields untouched.
 */
package com.ixlerel.dev9333.app1051329;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 without opening dialog 2.
 */
final class Audioplayer_1607056160_9b777c1dec_TrackInfoFailure implements Runnable {
    final Audioplayer_1607056160_9b777c1dec player;

    Audioplayer_1607056160_9b777c1dec_TrackInfoFailure(Audioplayer_1607056160_9b777c1dec player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audioplayer_1607056160_9b777c1dec.DIALOG_INFO_PROGRESS);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
