package com.elreza.roostersounds;

import android.widget.Toast;

final class Audioplayer_1589838142_3a3a8a73df$19 implements Runnable {
    final Audioplayer_1589838142_3a3a8a73df this$0;

    Audioplayer_1589838142_3a3a8a73df$19(Audioplayer_1589838142_3a3a8a73df this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a message is shown in place of the info dialog. The value 1 is
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
