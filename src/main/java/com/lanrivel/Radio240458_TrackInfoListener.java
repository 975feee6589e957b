/*
 * Metadata callback for one playlist item that fills Radio240458's track-info fields and then
 * opens the track-info dialog. Title and description always come from the item, and artist, album
 * and year come from the metadata. The loader and pending-item references are cleared, and every
 * field is set before showDialog runs.
 */
package com.lanrivel;

final class Radio240458_TrackInfoListener
  implements MetadataListener
{
  final Radio240458 radio;
  final AudioItem item;

  Radio240458_TrackInfoListener(Radio240458 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed first on every path, null metadata included.
    this.radio.removeDialog(Radio240458.DIALOG_GETTING_TRACK_INFO);
    this.radio.trackInfoLoader = null;
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata still shows the info dialog, with artist, album and year blanked so values from an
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
    // Always blanked on this path, whatever the metadata holds.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Reset so the dialog opens at the top for the new track.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingTrackItem = null;
    this.radio.showDialog(Radio240458.DIALOG_TRACK_INFO);
  }
}
