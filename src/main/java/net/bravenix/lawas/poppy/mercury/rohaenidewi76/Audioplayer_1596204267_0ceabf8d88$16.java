package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * A load callback bound to one AudioItem; results are forwarded to the owner together with that
 * item.
 */
final class Audioplayer_1596204267_0ceabf8d88$16
        implements AudioLoader.LoadCallback {
    final Audioplayer_1596204267_0ceabf8d88 owner;
    final AudioItem audioItem;

    Audioplayer_1596204267_0ceabf8d88$16(Audioplayer_1596204267_0ceabf8d88 outer, AudioItem audioItem) {
        this.owner = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMessage(String source, int errorCode) {
        // Only these two codes keep the reported source.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.errorSource = source;
        }
    }

    @Override
    public final void onResult(AudioResult result) {
        // The bound AudioItem is passed along so the owner knows which item the result belongs to.
        Audioplayer_1596204267_0ceabf8d88.onTrackLoaded(owner, audioItem, result);
    }
}
