package com.elreza.roostersounds;

final class Audioplayer_1589838142_3a3a8a73df$18 implements Runnable {
    final Audioplayer_1589838142_3a3a8a73df this$0;
    final AudioItem val$item;

    Audioplayer_1589838142_3a3a8a73df$18(Audioplayer_1589838142_3a3a8a73df this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This is the same path as a null track info result: only the item's title and description
        // are shown.
        this.this$0.removeDialog(3);
        Audioplayer_1589838142_3a3a8a73df.endInfoLookup(this.this$0);
        Audioplayer_1589838142_3a3a8a73df.removeInfoDialog(this.this$0);
        this.this$0.infoTitle = val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = val$item.description;
        Audioplayer_1589838142_3a3a8a73df.composeInfoText(this.this$0);
        // infoLoaded is set before showDialog(2), as in the listener path.
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
