package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

final class Audioplayer_1596204267_0ceabf8d88$17
        implements TrackInfoCallback {
    final Audioplayer_1596204267_0ceabf8d88 owner;
    final AudioItem audioItem;

    Audioplayer_1596204267_0ceabf8d88$17(Audioplayer_1596204267_0ceabf8d88 outer, AudioItem audioItem) {
        this.owner = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the owner's fields are filled and dialog 2 is shown.
        owner.removeDialog(3);

        Audioplayer_1596204267_0ceabf8d88.cancelTagRead(owner);

        owner.infoTitle = audioItem.title;
        // When trackInfo is null, these fields hold empty strings, never null.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared, whether or not track info arrived.
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        Audioplayer_1596204267_0ceabf8d88.buildInfoText(owner);

        // showingInfo is set before removeInfoDialog and showDialog run.
        owner.showingInfo = true;
        Audioplayer_1596204267_0ceabf8d88.removeInfoDialog(owner);
        owner.showDialog(2);
    }
}
