/*
 * Runnable that shows the Radio241006 track info dialog for an item whose metadata could not be
 * read. It closes progress dialog 3, drops infoTask and trackInfoItem, and fills the shared fields
 * from the item alone before showing dialog 2.
 */
package com.lanrivel;

final class Radio241006_TrackInfoWithoutTags
    implements Runnable
{

    final AudioItem item;

    final Radio241006 owner;

    Radio241006_TrackInfoWithoutTags(Radio241006 radio241006, AudioItem audioitem)
    {
        owner = radio241006;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike Radio241006_TrackInfoListener, this clears trackInfoItem before the info fields are filled and
        // before showingTrackInfo is set.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Only the item's title and description are shown. The track fields are emptied.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll reset to 0 so the new content opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
