package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.widget.Toast;

/**
 * Runnable that dismisses dialog 3 and shows a toast. The 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1596204264_13e7144da5$19 implements java.lang.Runnable {
    final Audioplayer_1596204264_13e7144da5 this$0;

    Audioplayer_1596204264_13e7144da5$19(
            Audioplayer_1596204264_13e7144da5 audioplayer_1596204264_13e7144da5) {
        this$0 = audioplayer_1596204264_13e7144da5;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
