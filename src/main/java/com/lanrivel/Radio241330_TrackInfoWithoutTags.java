/*
 * Runnable that opens track dialog 2 for one AudioItem without reading its tags, filling the same
 * radio fields as the metadata listener does.
 */
package com.lanrivel;

final class Radio241330_TrackInfoWithoutTags
  implements Runnable
{
  final Radio241330 radio;
  final AudioItem item;
  
    @Override
    public final void run()
  {
    // Shows the track dialog with only title and description, as for a null TrackInfo. Here
    // trackInfoItem is cleared before the fields are set.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    // Artist, album, year and station text all stay blank, so only title and description are
    // filled.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The scroll offset is reset and the showing flag is set before showDialog(2) runs.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }


    Radio241330_TrackInfoWithoutTags(Radio241330 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
