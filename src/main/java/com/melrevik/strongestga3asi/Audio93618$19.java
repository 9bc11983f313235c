package com.melrevik.strongestga3asi;

import android.widget.Toast;

final class Audio93618$19 implements Runnable {
    final Audio93618 this$0;

    Audio93618$19(Audio93618 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
