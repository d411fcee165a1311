package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

final class Audioplayer_1596204264_13e7144da5$17 implements TrackInfoCallback {
    final Audioplayer_1596204264_13e7144da5 this$0;

    final AudioItem item;

    Audioplayer_1596204264_13e7144da5$17(
            Audioplayer_1596204264_13e7144da5 audioplayer_1596204264_13e7144da5,
            AudioItem audioitem) {
        this$0 = audioplayer_1596204264_13e7144da5;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dismisses dialog 3, fills the info fields from the result, then shows dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1596204264_13e7144da5.cancelTagRead(this$0);
        this$0.infoTitle = item.title;
        // Null track info clears artist, album and year so values from an earlier item don't
        // remain.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1596204264_13e7144da5.buildInfoText(this$0);
        this$0.infoAvailable = true;
        Audioplayer_1596204264_13e7144da5.removeInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
