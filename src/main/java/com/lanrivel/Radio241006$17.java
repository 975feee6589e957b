package com.lanrivel;

final class Radio241006$17
    implements Runnable
{

    final AudioItem item;

    final Radio241006 owner;

    Radio241006$17(Radio241006 radio241006, AudioItem audioitem)
    {
        owner = radio241006;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike Radio241006$16, this calls access$5400 before the info fields are filled and
        // before infoUpdated is set.
        owner.removeDialog(3);
        Radio241006.access$5200(owner);
        Radio241006.access$5400(owner);
        owner.infoTitle = item.title;
        // Only the item's title and description are shown. The track fields are emptied.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Radio241006.access$5000(owner);
        owner.infoUpdated = true;
        owner.showDialog(2);
    }
}
