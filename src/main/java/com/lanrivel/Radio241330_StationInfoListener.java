package com.lanrivel;

final class Radio241330_StationInfoListener
  implements StreamInfoTask.StationInfoListener
{
  final Radio241330 radio;
  final AudioItem item;
  
    Radio241330_StationInfoListener(Radio241330 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

  @Override
  public final void onStationInfo(StationInfo stationinfo)
  {
    
      radio.showTrackInfo(item, stationinfo);
    
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -1 and -3 record the text in lastBadHtml; -2 and every other code leave it
    // unchanged.
    switch (i)
    {
    case -2: 
    default:
      return;

    case -3: 
    case -1: 
      break;
    }
    radio.lastBadHtml = s;
  }
}
