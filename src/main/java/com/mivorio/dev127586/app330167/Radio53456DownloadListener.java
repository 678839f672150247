package com.mivorio.dev127586.app330167;

final class Radio53456DownloadListener
  implements StreamStatusTask.DownloadListener
{
  final Radio53456 radio;
  final AudioItem item;
  
  Radio53456DownloadListener(Radio53456 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // Hands the downloaded stream info for this item to the activity.
    this.radio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the URL in lastBadUrl. Any other error is dropped here.
    if ((code == StreamStatusTask.ERROR_ANSWER) || (code == StreamStatusTask.NO_ANSWER)) {
      this.radio.lastBadUrl = url;
    }
  }
}
