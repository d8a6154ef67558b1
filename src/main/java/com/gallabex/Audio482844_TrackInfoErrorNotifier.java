package com.gallabex;

import android.widget.Toast;

final class Audio482844$19
  implements Runnable
{
  final Audio482844 this$0;

  Audio482844$19(Audio482844 activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 first, as the other outcomes also do.
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
