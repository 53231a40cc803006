package com.mivorio.dev842139.app997318;

import android.widget.Toast;

final class Audio554342Closure19 implements Runnable {
  final Audio554342 this$0;

  Audio554342Closure19(Audio554342 audio) {
    this$0 = audio;
  }

  @Override
  public void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
