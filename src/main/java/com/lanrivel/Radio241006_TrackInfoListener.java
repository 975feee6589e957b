/*
 * Metadata callback that turns one lookup's TrackInfo into the Radio241006 track info dialog. It
 * writes the item's title and description and the TrackInfo's artist, album and year into the
 * owner's shared fields. It clears infoTask and trackInfoItem so the lookup counts as finished,
 * then shows dialog 2.
 */
package com.lanrivel;

final class Radio241006_TrackInfoListener
    implements MetadataListener
{

    final AudioItem item;

    final Radio241006 owner;

    Radio241006_TrackInfoListener(Radio241006 radio241006, AudioItem audioitem)
    {
        owner = radio241006;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings rather than keeping
        // values from an earlier item.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, since TrackInfo supplies none here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
