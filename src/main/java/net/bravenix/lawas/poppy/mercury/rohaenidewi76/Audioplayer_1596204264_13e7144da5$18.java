package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * Runnable that fills only title and description from the item. The other fields are cleared so no
 * earlier values remain.
 */
final class Audioplayer_1596204264_13e7144da5$18 implements java.lang.Runnable {
    final Audioplayer_1596204264_13e7144da5 this$0;

    final AudioItem item;

    Audioplayer_1596204264_13e7144da5$18(
            Audioplayer_1596204264_13e7144da5 audioplayer_1596204264_13e7144da5,
            AudioItem audioitem) {
        this$0 = audioplayer_1596204264_13e7144da5;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1596204264_13e7144da5.cancelTagRead(this$0);
        Audioplayer_1596204264_13e7144da5.removeInfoDialog(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1596204264_13e7144da5.buildInfoText(this$0);
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }
}
