/*
 * Station-info callback that holds one live Radio241006 item and its owner. A result is handed
 * with that item to owner.showTrackInfo, and onError writes nothing but owner.lastBadHtml.
 */
package com.lanrivel;

final class Radio241006_StationInfoListener
    implements StreamInfoTask.StationInfoListener
{
  final AudioItem item;
  final Radio241006 owner;

  Radio241006_StationInfoListener(Radio241006 radio241006, AudioItem audioitem)
  {
      owner = radio241006;
      item = audioitem;
  }

  @Override
  public final void onStationInfo(StationInfo info)
  {
      owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
      // Only codes -1 and -3 record the message in lastBadHtml. Every other code is ignored.
      switch(code) {
      case -1:
      case -3:
          owner.lastBadHtml = text;
          break;
      default:
          break;
      }
  }
}
