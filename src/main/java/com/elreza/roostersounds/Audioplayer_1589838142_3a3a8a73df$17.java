package com.elreza.roostersounds;

final class Audioplayer_1589838142_3a3a8a73df$17 implements TrackInfoListener {
    final Audioplayer_1589838142_3a3a8a73df this$0;
    final AudioItem val$item;

    Audioplayer_1589838142_3a3a8a73df$17(Audioplayer_1589838142_3a3a8a73df this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        this.this$0.removeDialog(3);
        Audioplayer_1589838142_3a3a8a73df.endInfoLookup(this.this$0);
        this.this$0.infoTitle = val$item.title;
        // With null track info, the fields are blanked so values from an earlier item are not
        // shown.
        if(trackinfo != null) {
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
            this.this$0.infoGenre = trackinfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared. The description always comes from the item, not from the
        // track info.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = val$item.description;
        Audioplayer_1589838142_3a3a8a73df.composeInfoText(this.this$0);
        // infoLoaded is set before dialog 2 is shown, so the dialog is built with all the fields
        // already filled.
        this.this$0.infoLoaded = true;
        Audioplayer_1589838142_3a3a8a73df.removeInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
