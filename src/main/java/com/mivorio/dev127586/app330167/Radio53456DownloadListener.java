package com.mivorio.dev127586.app330167;

final class Radio53456DownloadListener
  implements StreamStatusTask.DownloadListener
{
  final Radio53456 radio;
  final AudioItem item;
  
  Radio53456DownloadListener(Radio53456 paramRadio53456, AudioItem paramAudioItem)
  {
    this.radio = paramRadio53456;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    // Hands the downloaded stream info for this item to the activity.
    this.radio.showTrackInfo(this.item, paramStreamInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Any other error is dropped here.
    if ((paramInt == StreamStatusTask.ERROR_ANSWER) || (paramInt == StreamStatusTask.NO_ANSWER)) {
      this.radio.lastBadHtml = paramString;
    }
  }
}
