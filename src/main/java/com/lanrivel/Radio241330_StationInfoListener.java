/*
 * Feeds the station status of one stream item into radio.showTrackInfo. It keeps the server's raw
 * reply in lastBadHtml only for failures that have a body.
 */
package com.lanrivel;

final class Radio241330_StationInfoListener
  implements StreamInfoTask.StationInfoListener
{
  final Radio241330 radio;
  final AudioItem item;
  
    Radio241330_StationInfoListener(Radio241330 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStationInfo(StationInfo info)
  {
    
      // After a failed fetch StreamInfoTask calls onError first and then passes
      // StationInfo.empty() here, so showTrackInfo runs in both cases.
      radio.showTrackInfo(item, info);
    
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only codes -1 and -3 record the text in lastBadHtml; -2 and every other code leave it
    // unchanged.
    switch (code)
    {
    case -2: 
    default:
      return;

    case -3: 
    case -1: 
      break;
    }
    radio.lastBadHtml = text;
  }
}
