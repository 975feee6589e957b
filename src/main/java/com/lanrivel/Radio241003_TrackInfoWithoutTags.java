/*
 * Runnable that closes dialog 3 and shows dialog 2 on Radio241003 for one item without any
 * metadata. It clears trackInfoTask and gettingTrackItem and resets the scroll first, so nothing
 * from an earlier track carries over into the dialog.
 */
package com.lanrivel;

final class Radio241003_TrackInfoWithoutTags
  implements Runnable
{
  final Radio241003 radio;
  final AudioItem item;

  Radio241003_TrackInfoWithoutTags(Radio241003 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the metadata callback, but artist, album and year are always blank; only
    // title and description come from the item.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.gettingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
