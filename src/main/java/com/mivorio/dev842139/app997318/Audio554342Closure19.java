/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev842139.app997318;

import android.widget.Toast;

final class Audio554342Closure19 implements Runnable {
  final Audio554342 audio;

  Audio554342Closure19(Audio554342 audio) {
    this.audio = audio;
  }

  @Override
  public void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
