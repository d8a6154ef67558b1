/*
 * Runnable that ends a failed track-info fetch on Audio482844 with a long toast instead of a
 * dialog.
 */
package com.gallabex;

import android.widget.Toast;

final class Audio482844_TrackInfoErrorNotifier
  implements Runnable
{
  final Audio482844 audio;

  Audio482844_TrackInfoErrorNotifier(Audio482844 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Removes the progress dialog first, as the other outcomes also do.
    this.audio.removeDialog(Audio482844.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
