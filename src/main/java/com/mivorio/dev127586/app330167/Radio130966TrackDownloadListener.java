package com.mivorio.dev127586.app330167;

import com.mivorio.dev127586.app330167.StreamStatusTask.DownloadListener;

/**
 * Passes stream info from StreamStatusTask to Radio130966 for the given item.
 */
final class Radio130966TrackDownloadListener implements
   DownloadListener
{
  final Radio130966 radio;
  final AudioItem item;

  Radio130966TrackDownloadListener(Radio130966 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 keep the URL. Other codes are ignored.
    if (errorCode == StreamStatusTask.ERROR_ANSWER
       || errorCode == StreamStatusTask.NO_ANSWER)
      radio.lastBadUrl = url;
  }

}
