/*
 * Metadata callback for one playlist item on Radio241003 that fills the track-info fields and then
 * shows dialog 2. Title and description come from the item, and artist, album and year come from
 * the metadata. trackInfoTask and gettingTrackItem are cleared and the scroll is reset, so every
 * field is set before showDialog runs.
 */
package com.lanrivel;

final class Radio241003_TrackInfoListener
  implements MetadataListener
{
  final Radio241003 radio;
  final AudioItem item;

  Radio241003_TrackInfoListener(Radio241003 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed first on every path, null metadata included.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata still shows dialog 2, with artist, album and year blanked so values from an
    // earlier track never linger.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.gettingTrackItem = null;
    this.radio.showDialog(2);
  }
}
