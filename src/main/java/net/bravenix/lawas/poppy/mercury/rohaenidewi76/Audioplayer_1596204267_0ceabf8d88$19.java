package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.widget.Toast;

final class Audioplayer_1596204267_0ceabf8d88$19
        implements Runnable {
    final Audioplayer_1596204267_0ceabf8d88 owner;

    Audioplayer_1596204267_0ceabf8d88$19(Audioplayer_1596204267_0ceabf8d88 outer) {
        this.owner = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
