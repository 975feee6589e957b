package com.lanrivel;

final class Radio241006$16
    implements MetadataListener
{

    final AudioItem item;

    final Radio241006 owner;

    Radio241006$16(Radio241006 radio241006, AudioItem audioitem)
    {
        owner = radio241006;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Radio241006.access$5200(owner);
        owner.infoTitle = item.title;
        // With no track info, artist, album and genre are set to empty strings rather than keeping
        // values from an earlier item.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Radio241006.access$5000(owner);
        owner.infoUpdated = true;
        Radio241006.access$5400(owner);
        owner.showDialog(2);
    }
}
