/*
 * Runs every album-screen check twice, once for each screen class, through Robolectric's
 * parameterized runner. A local HttpServer answers /7.html with the page field only when the
 * User-Agent starts with Mozilla/, so these checks depend on the fetcher's browser header. Each
 * test saves or reads a playlist file, opens the screen, taps rows, lets Host settle the
 * background work, and then inspects the dialogs and toasts that Robolectric recorded.
 */
package com.telsaria.docjefffallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both album screens, as Robolectric launches them and a tap on a row reaches them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name string picks the screen class. Audio462495 is a subclass of Audio462482, so one
        // set of checks drives both.
        return Arrays.asList(new Object[] {"Audio462482"}, new Object[] {"Audio462495"});
    }

    /**
     * true for the Audio462482 run; tests branch on it for playlist ids, resources and each
     * screen's own fields.
     */
    private final boolean first;
    private Host host;
    private HttpServer server;
    /** What the stream's server answers a browser for /7.html. */
    private volatile String page;

    public AlbumScreenTest(String screen) {
        first = screen.equals("Audio462482");
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A non-browser agent gets "ICY 200 OK", which has no body element, so a fetch without
            // the browser header would fail with -1.
            byte[] body = (agent != null && agent.startsWith("Mozilla/") ? page : "ICY 200 OK").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio462482 open() {
        Class<? extends Audio462482> screen = first ? Audio462482.class : Audio462495.class;
        // setup() takes the activity through create, start and resume; settle is called so that
        // the work the screen started while opening has ended before anything is checked.
        Audio462482 activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity;
    }

    /** Opens the screen on a saved playlist of this server's tracks, as after an earlier start. */
    private Audio462482 openOnTestTracks() throws Exception {
        // The id matches the file the screen uses, <id>.playlist, so writing this file first makes
        // the screen open on these three tracks.
        String id = first ? "audio462482" : "audio462495";
        Playlist playlist = new Playlist(id, "Album");
        // Row 0 is a stream, row 1 an mp3 and row 2 an ogg track, and the tests tap them by these
        // indices.
        playlist.items.add(new AudioItem(uri("/stream"), "Radio", "A stream", "shoutcast"));
        playlist.items.add(new AudioItem(uri("/song.mp3"), "Song", "A song", "mp3"));
        playlist.items.add(new AudioItem(uri("/song.ogg"), "Other", "Another song", "ogg"));
        new Playlist.PlaylistLoader(playlist).write(host.app, id + ".playlist");
        return open();
    }

    private static List<String> rows(Audio462482 activity) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is the adapter item's toString, which the first test compares with the
            // titles array.
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private static void tap(Audio462482 activity, int row) {
        ListView list = activity.getListView();
        // performItemClick goes through the list's click listener as a tap would, with the
        // position also passed as the id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** The fields that the info dialog (2) shows, in place of the progress dialog (3). */
    private static String shown(Audio462482 activity) {
        // Once the info is shown, no dialog may be recorded under id 3 at all.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year,
                R.id.track_info_shoutcast, R.id.track_info_description}) {
            // The fields are joined with | in the order title, artist, album, year, stream text,
            // description, so an empty field shows as || in the expected strings.
            text.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void opensOnTheArrayTracksFirstAndOnTheSavedPlaylistLater() {
        // On a first start the rows come from the string-array resources and are saved to
        // <id>.playlist; the second open must show the same rows.
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(first ? R.array.audio462482_titles : R.array.audio462495_titles));
        assertEquals(titles, rows(open()));
        assertTrue(host.app.getFileStreamPath((first ? "audio462482" : "audio462495") + ".playlist").exists());
        assertEquals(titles, rows(open()));
        // The two screens report the playlist status through differently named manager methods,
        // getStatus and readStatus.
        assertEquals(PlaylistStatus.FRESH, first ? Audio462482_PlaylistManager.getStatus(host.app) : Audio462495_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aStreamShowsItsSongBitrateAndListenersBeforeTheTimeout() throws Exception {
        // The comma in the title survives because of the fetcher's split limit, and 128 and 12
        // come from fields 6 and 1.
        page = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>";
        Audio462482 activity = openOnTestTracks();
        tap(activity, 0);
        // Right after the tap, dialog 3 is a ProgressDialog, shown before the fetch result
        // arrives.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        host.settle();
        // A stream shows no artist, album or year, and its stream field joins the song title, the
        // bitrate and the listener count.
        assertEquals("Radio||||Now playing: Song, with a comma\n128 kbps, 12 listeners|A stream|", shown(activity));
        assertTrue(activity.showingTrackInfo);
        // Idling past 21 seconds runs any pending timeout, and with the info already shown no
        // toast may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsKeptAndTheTimeoutTellsTheUser() throws Exception {
        Audio462482 activity = openOnTestTracks();
        // One page has no body element (code -1) and one has a non-numeric third field (code -3);
        // both are tapped in turn on the same screen.
        for (String bad : new String[] {"<html>no body</html>", "<html><body>1,1,x,100,9,128,Song</body></html>"}) {
            page = bad;
            tap(activity, 0);
            host.settle();
            // Each screen keeps the rejected page in its own field, lastHtml or lastBadHtml.
            assertEquals(bad, first ? activity.lastHtml : ((Audio462495) activity).lastBadHtml);
        }
        // A bad page leaves the progress dialog showing and never creates the info dialog.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        assertNull(shadowOf(activity).getDialogById(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Both failed taps together yield exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void anMp3ShowsItsTagsAndAnUnreadableOneEmptyFields() throws Exception {
        Audio462482 activity = openOnTestTracks();
        // The shadow retriever returns these tags for this exact uri string, which TrackInfoTask
        // passes to setDataSource.
        ShadowMediaMetadataRetriever.addMetadata(uri("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(uri("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        tap(activity, 1);
        host.settle();
        assertEquals("Song|Artist|Record|2001||A song|", shown(activity));
        // An exception registered for the same data source makes setDataSource throw, so
        // TrackInfoTask returns null and only the playlist's title and description are shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri("/song.mp3")), new IllegalArgumentException("unreadable"));
        tap(activity, 1);
        host.settle();
        assertEquals("Song|||||A song|", shown(activity));
    }

    @Test
    public void anotherTrackShowsOnlyItsTitleAndDescription() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        Audio462482 activity = openOnTestTracks();
        // The stream is tapped first so that the ogg track's dialog follows one that held stream
        // text, and none of that text may carry over.
        tap(activity, 0);
        host.settle();
        tap(activity, 2);
        host.settle();
        assertEquals("Other|||||Another song|", shown(activity));
    }
}
