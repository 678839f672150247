/*
 * StreamStatusTask listener tied to one AudioItem: stream info is passed to radio.showTrackInfo,
 * while an ERROR_ANSWER or NO_ANSWER error records the URL in radio.lastBadUrl and any other error
 * is ignored.
 */
package com.mivorio.dev127586.app330167;

final class Radio130959StreamListener implements StreamStatusTask.DownloadListener {

  final Radio130959 radio;
  final AudioItem item;

  Radio130959StreamListener(final Radio130959 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(final StreamInfo info) {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int err) {
    // It didn't work.
    if (err == StreamStatusTask.ERROR_ANSWER ||
        err == StreamStatusTask.NO_ANSWER) {
      radio.lastBadUrl = url;
    }
  }

}
