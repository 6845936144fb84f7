package com.elreza.roostersounds;

/**
 * A download listener bound to a single item. Results and status updates are passed back to the
 * outer instance.
 */
final class Audioplayer_1589838142_3a3a8a73df$16 implements TrackDownloader.DownloadListener {
    final Audioplayer_1589838142_3a3a8a73df this$0;
    final AudioItem val$item;

    Audioplayer_1589838142_3a3a8a73df$16(Audioplayer_1589838142_3a3a8a73df this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onComplete(TrackResult trackresult) {
        // The item captured at creation is passed along, so the result stays tied to the item that
        // was requested.
        Audioplayer_1589838142_3a3a8a73df.downloadFinished(this.this$0, val$item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only the messages for status codes -3 and -1 are kept in lastError. Messages for all
        // other codes are dropped.
        if(i == -3 || i == -1)
            this.this$0.lastError = s;
    }
}
