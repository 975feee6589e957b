/*
 * Called with the metadata of one captured AudioItem. It copies the tags and the item's title and
 * description into the radio's trackInfo fields, then swaps progress dialog 3 for track dialog 2.
 */
package com.lanrivel;

final class Radio241330_TrackInfoListener
  implements MetadataListener
{

  final Radio241330 radio;
  final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
  {
    // Fields are filled before trackInfoItem is cleared and showDialog(2) so the dialog shows this
    // item. A null TrackInfo leaves artist, album and year blank, not null.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    if (info != null)
    {
      // TrackInfo turns missing tags into "", so these values are never null.
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // No station line on this path, so an earlier stream's text is blanked.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Zero puts the dialog's text back at its top for the new item.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;
    radio.showDialog(2);
  }

    Radio241330_TrackInfoListener(Radio241330 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
