package com.lanrivel;

final class Radio240458_TrackInfoListener
  implements MetadataListener
{
  final Radio240458 radio;
  final AudioItem item;

  Radio240458_TrackInfoListener(Radio240458 paramRadio240458, AudioItem paramAudioItem)
  {
    this.radio = paramRadio240458;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first on every path, null metadata included.
    this.radio.removeDialog(3);
    this.radio.trackInfoLoader = null;
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata still shows dialog 2, with artist, album and year blanked so values from an
    // earlier track never linger.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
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
    this.radio.pendingTrackItem = null;
    this.radio.showDialog(2);
  }
}
