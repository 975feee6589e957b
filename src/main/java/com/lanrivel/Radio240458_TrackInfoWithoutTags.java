/*
 * Runnable that replaces the progress dialog with Radio240458's track-info dialog for one item. It
 * clears the loader and pending-item references and resets the scroll before showDialog, so
 * nothing from an earlier track carries over.
 */
package com.lanrivel;

final class Radio240458_TrackInfoWithoutTags
  implements Runnable
{
  final Radio240458 radio;
  final AudioItem item;

  Radio240458_TrackInfoWithoutTags(Radio240458 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the metadata callback, but artist, album and year are always blank; only
    // title and description come from the item.
    this.radio.removeDialog(Radio240458.DIALOG_GETTING_TRACK_INFO);
    this.radio.trackInfoLoader = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio240458.DIALOG_TRACK_INFO);
  }
}
