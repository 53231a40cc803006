/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * owner as the Context.
 */
package com.mivorio.dev842139.app997318;

import android.widget.Toast;

final class Audio554351Closure19
        implements Runnable {
    private final Audio554351 owner;

    Audio554351Closure19(final Audio554351 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
