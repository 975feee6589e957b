package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Radio241005 as the app joins it; the stand-in server and helpers are Radio241004Test's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241005Test
{
    private AppHost host;
    private ActivityController<Radio241005> controller;
    private RecyclerView list;

    @Before
    public void openScreen() throws IOException
    {
        host = Radio241004Test.startHost();
        controller = host.launch(Radio241005.class);
        list = Radio241004Test.awaitStations(host, controller.get());
    }

    @After
    public void closeScreen()
    {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    @Test
    public void showsPlaysTellsAndSharesItsStations() throws IOException
    {
        Radio241005 screen = controller.get();
        assertEquals(Radio241004Test.STREAM, ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri);
        assertEquals("Radio 241005 One", Radio241004Test.text(list.getChildAt(0), R.id.title_text));
        assertEquals("Radio 241005 Two", Radio241004Test.text(list.getChildAt(1), R.id.title_text));

        list.getChildAt(1).performClick();
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying()
                && Radio241004Test.text(screen.getWindow().getDecorView(), R.id.track_title).equals("Radio 241005 Two"));

        Radio241004Test.assertTrackInfoFromTheServer(host, screen, list.getChildAt(1), "Radio 241005 Two");

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241005 Two " + Radio241004Test.STREAM, Radio241004Test.sharedText(screen));
    }

    /** Unlike Radio240458's "title (artist, album, year)", a shared row names the album first. */
    @Test
    public void sharedRowNamesTheAlbumBeforeTheArtist()
    {
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";

        Radio241004Test.choose(controller.get(), list.getChildAt(0), R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 241005 One (Album, Artist, 1999) " + Radio241004Test.STREAM,
                Radio241004Test.sharedText(controller.get()));
    }
}
