package com.lanrivel;

final class Radio240458_StationInfoListener
  implements StreamInfoTask.StationInfoListener
{
  final Radio240458 radio;
  final AudioItem item;

  Radio240458_StationInfoListener(Radio240458 paramRadio240458, AudioItem paramAudioItem)
  {
    this.radio = paramRadio240458;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStationInfo(StationInfo paramStationInfo)
  {
    this.radio.showTrackInfo(this.item, paramStationInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the returned text in lastBadHtml; other codes leave it
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
