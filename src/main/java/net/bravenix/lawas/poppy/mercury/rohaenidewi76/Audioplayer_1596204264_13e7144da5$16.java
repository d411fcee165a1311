package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * Load callback tied to one AudioItem.
 */
final class Audioplayer_1596204264_13e7144da5$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1596204264_13e7144da5 this$0;

    final AudioItem item;

    Audioplayer_1596204264_13e7144da5$16(
            Audioplayer_1596204264_13e7144da5 audioplayer_1596204264_13e7144da5,
            AudioItem audioitem) {
        this$0 = audioplayer_1596204264_13e7144da5;
        item = audioitem;
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only codes -3 and -1 keep the message as the load error message. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.loadErrorMessage = s;
        }
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        Audioplayer_1596204264_13e7144da5.onTrackLoaded(this$0, item, audioresult);
    }
}
