package com.lanrivel;

import static com.lanrivel.Radio240457Test.pickFromRowMenu;
import static com.lanrivel.Radio240457Test.sharedText;
import static com.lanrivel.Radio240457Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Radio241003Test
{
    private AppHost host;
    private ActivityController<Radio241003> controller;
    private Radio241003 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        Radio240457Test.startStreamServer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8930/stream"),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        host = new AppHost();
        controller = host.launch(Radio241003.class);
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        host.runUntil("the expanded stations", () -> list.getChildCount() == 2);
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
        host.shutDown();
        // The cache registry is static, so unlike in a real process it would outlive the test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private View trackInfoOf(int row)
    {
        pickFromRowMenu(host, list, row, 0);
        host.runUntil("the track info dialog", () -> screen.showingTrackInfo
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void showsPlaysDescribesAndSharesItsStations()
    {
        assertEquals("Radio 241003 One", text(list.getChildAt(0), R.id.title_text));
        assertEquals("A silent file", text(list.getChildAt(1), R.id.description_text));

        list.getChildAt(0).performClick();
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying());
        assertEquals("Radio 241003 One", text(screen.getWindow().getDecorView(), R.id.track_title));

        View info = trackInfoOf(0);
        assertTrue(text(info, R.id.title_text).matches("Radio 241003 One\n\n.+"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online\nListeners: "));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 241003 One http://127.0.0.1:8930/stream", sharedText());
    }

    @Test
    public void theAssetsTrackInfoComesFromTheFileItself()
    {
        View info = trackInfoOf(1);

        // silence.wav carries no tags: the item's own title and description show, nothing else.
        assertEquals("Radio 241003 Two", text(info, R.id.title_text));
        assertEquals("A silent file", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharedTextNamesTheAlbumBeforeTheArtist()
    {
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";

        pickFromRowMenu(host, list, 0, 1);

        // Radio240458 writes "(Artist, Album, 1999)".
        assertEquals("Listening to Radio 241003 One (Album, Artist, 1999) http://127.0.0.1:8930/stream",
                sharedText());
    }
}
