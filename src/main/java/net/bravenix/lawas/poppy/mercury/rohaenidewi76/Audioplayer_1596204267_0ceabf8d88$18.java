package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

final class Audioplayer_1596204267_0ceabf8d88$18
        implements Runnable {
    final Audioplayer_1596204267_0ceabf8d88 owner;
    final AudioItem audioItem;

    Audioplayer_1596204267_0ceabf8d88$18(Audioplayer_1596204267_0ceabf8d88 outer, AudioItem audioItem) {
        this.owner = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1596204267_0ceabf8d88.cancelTagRead(owner);
        // Here removeInfoDialog runs before the fields are filled, unlike in the track-info callback.
        Audioplayer_1596204267_0ceabf8d88.removeInfoDialog(owner);

        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        Audioplayer_1596204267_0ceabf8d88.buildInfoText(owner);

        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
