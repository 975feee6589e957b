/*
 * Callback for a StreamInfoTask station query on Radio240458. Station info goes to showTrackInfo
 * with the item, while errors only update lastBadHtml and show nothing to the user.
 */
package com.lanrivel;

final class Radio240458_StationInfoListener
  implements StreamInfoTask.StationInfoListener
{
  final Radio240458 radio;
  final AudioItem item;

  Radio240458_StationInfoListener(Radio240458 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStationInfo(StationInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only error codes -3 and -1 store the returned text in lastBadHtml; other codes leave it
    // unchanged.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = text;
  }
}
