package com.gallabex;

import android.widget.Toast;

final class Audio482845$19 implements Runnable {
    final Audio482845 this$0;

    Audio482845$19(Audio482845 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
