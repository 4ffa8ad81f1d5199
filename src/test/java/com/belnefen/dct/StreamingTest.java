/*
 * Robolectric tests of the streaming feature, run against a local MixServer that serves the files
 * written under a "server" folder beside the music folder. Before each test, three mixes are
 * written as property files with WAV songs, and artist text and a PNG are added for Ann. The
 * server's host is stored in the default preferences under belnefen_server_host, and every byte
 * written to a shadowed AudioTrack is collected in written. Most tests open the search dialog from
 * MainActivity's menu and wait on PlaybackService with settle. Some then build PlayerActivity from
 * the intent the main activity started, and teardown destroys that activity before stopping the
 * server.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.MainHostTest;
import com.belnefen.api.ApiException;
import com.belnefen.api.EightTracksClient;
import com.belnefen.api.model.Mix;
import com.belnefen.host.Device;
import com.belnefen.host.MixServer;
import com.belnefen.host.WavFile;
import com.belnefen.service.PlaybackService;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public class StreamingTest extends MainHostTest {
    private MixServer server;
    /**
     * Root folder handed to MixServer, holding mixes/ and artists/.
     */
    private File data;
    private PlaybackService service;
    private ActivityController<PlayerActivity> screen;
    private PlayerActivity player;
    /**
     * Collects every PCM byte the app writes to an AudioTrack. The listener and the assertions
     * both lock on it because the writes may come from a thread other than the test's.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Writes mixes/<folder>/mix.properties with the given text, plus one WAV per song named "0"
     * followed by its 1-based index (01.wav, 02.wav). The folder name is passed as the album and
     * "Pop" as the genre, and the last argument starts at 4 and grows by one per song.
     */
    private void mix(String folder, String properties, String... songs) throws Exception {
        File dir = new File(data, "mixes/" + folder);
        dir.mkdirs();
        FileWriter out = new FileWriter(new File(dir, "mix.properties"));
        out.write(properties);
        out.close();
        for (int i = 0; i < songs.length; i++) {
            // Each song is "title/artist", as in "One/Ann"; a string without "/" would make
            // song[1] throw ArrayIndexOutOfBoundsException.
            String[] song = songs[i].split("/");
            Device.song(new File(dir, "0" + (i + 1) + ".wav"), song[0], song[1], folder, "Pop", 4 + i);
        }
    }

    @Before
    public void serveMixes() throws Exception {
        data = new File(music.getParentFile(), "server");
        // "rock" is in the tags of the first two mixes only, and "live" only in the first; the
        // tests rely on these to pick which mixes a search lists. More Rock is given no
        // description on purpose.
        mix("1-rock", "name=Rock Set\ntags=rock, live\nowner=Dana\ndescription=Loud\n", "One/Ann", "Two/Bob");
        mix("2-more", "name=More Rock\ntags=rock\nowner=Eli\n", "Three/Ann");
        mix("3-jazz", "name=Late Jazz\ntags=jazz\nowner=Fay\n", "Four/Cy");
        new File(data, "artists").mkdirs();
        // Only Ann gets an artist page: this text and an 8x8 image, whose width the artist dialog
        // test checks.
        Files.write(new File(data, "artists/Ann.txt").toPath(), "Ann sings.".getBytes());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(data, "artists/Ann.png"));
        server = new MixServer(data);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Points the app at the local server before any screen is launched, so every request in
        // the tests goes there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("belnefen_server_host", server.host()).commit();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (written) {
                written.write(bytes, 0, bytes.length);
            }
        });
    }

    @After
    public void stopServing() {
        // screen is only set by tests that build the player; it is walked through pause, stop and
        // destroy in lifecycle order so its service bindings end before the server stops.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /** Searches the mix sets from MainActivity's menu, as the user types the query. */
    private AlertDialog search(String query) throws Exception {
        // Launches the main activity, keeps the service instance for streaming(), types the query
        // into the latest dialog and confirms it. It waits until another dialog replaces the query
        // dialog or the no-network toast appears, so with no network the returned dialog is still
        // the query dialog.
        launch();
        service = PlaybackService.getInstance();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_streaming));
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(query);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                || activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String streaming() {
        // Gives a name only while the service is ready, playing and has a track, and "" otherwise,
        // so a settle comparing against a track name waits out a track change instead of matching
        // a stale one.
        return service.playbackReady && service.isPlaying() && service.currentTrack != null ? service.currentTrack.getName() : "";
    }

    /**
     * Rows are either Mix or Track objects; any other item type would throw ClassCastException.
     */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof Mix ? ((Mix) item).getName() : ((com.belnefen.api.model.Track) item).getName());
        }
        return names;
    }

    @Test
    public void aSearchListsTheServedMixesAndATapPlaysThemOnThroughTheSet() throws Exception {
        AlertDialog mixes = search("rock");
        assertEquals(List.of("Rock Set", "More Rock"), names(mixes.getListView()));
        ListView list = mixes.getListView();
        // Builds row 1 by reusing the view made for row 0, which showed "Loud", so the check below
        // proves the adapter clears the subtext of a recycled row.
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("", ((TextView) reused.findViewById(R.id.subText)).getText().toString()); // More Rock has no description
        shadowOf(mixes).clickOnItem(0);
        settle(() -> streaming().equals("One"));
        assertEquals("Rock Set", service.currentMix.getName());
        // The first 8000 streamed bytes must equal the first 8000 PCM bytes of 01.wav, so the
        // served file reaches the audio track byte for byte.
        byte[] one = WavFile.read(new File(data, "mixes/1-rock/01.wav")).pcm;
        settle(() -> written.size() >= 8000);
        synchronized (written) {
            assertArrayEquals(Arrays.copyOf(one, 8000), Arrays.copyOf(written.toByteArray(), 8000));
        }

        // Tapping a mix starts PlayerActivity from the main activity; that intent is used to build
        // the player here.
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        player = screen.get();
        settle(() -> ((TextView) player.findViewById(R.id.player_maintext)).getText().toString().equals("One"));
        player.findViewById(R.id.next).performClick();
        settle(() -> streaming().equals("Two"));
        player.findViewById(R.id.next).performClick(); // past the end: the set's next mix
        settle(() -> streaming().equals("Three"));
        assertEquals("More Rock", service.currentMix.getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the track's keep-alive report
        // Waits until the server has recorded exactly this report string after the looper jumped
        // ahead.
        settle(() -> server.reports.contains("1 2 2001"));
    }

    @Test
    public void thePlayerListsThePlayedTracksSharesTheMixAndShowsTheArtist() throws Exception {
        // Only Rock Set has "live", so row 0 is that mix.
        shadowOf(search("live")).clickOnItem(0);
        settle(() -> streaming().equals("One"));
        service.skipNext();
        // Waits for the track list to hold both played tracks before opening the player, so the
        // song list below has two rows.
        settle(() -> streaming().equals("Two") && service.trackList != null && service.trackList.size() == 2);
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        player = screen.get();

        player.onOptionsItemSelected(new RoboMenuItem(R.id.player_song_list));
        DragSortListView played = player.findViewById(R.id.songlist_view);
        // The played list puts the newest track first.
        assertEquals(List.of("Two", "One"), names(played));

        player.findViewById(R.id.end_action).performClick();
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold both the mix name and the mix's page URL on the local server.
        assertTrue(text, text.contains("Rock Set") && text.contains("http://" + server.host() + "/mixes/1"));

        // The list has no child views until measured and laid out; 2000 pixels is tall enough for
        // both rows.
        played.measure(0, 0);
        played.layout(0, 0, 480, 2000);
        played.performItemClick(played.getChildAt(1), 1, played.getItemIdAtPosition(1)); // One, by Ann
        // The artist dialog fills in after its request returns, so the wait is on its artist_info
        // view as well as on the dialog.
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_info) != null);
        Dialog artist = ShadowDialog.getLatestDialog();
        assertEquals("Ann sings.", ((TextView) artist.findViewById(R.id.artist_info)).getText().toString());
        assertEquals(8, ((BitmapDrawable) ((ImageView) artist.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aRefusedOrFailedRequestSaysWhy() throws Exception {
        // Port 0 lets the system choose a free port; the context "/" answers every path with 403
        // and a JSON body holding "notices".
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"notices\":\"No more skips\"}".getBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // Only the URL carries this path; the handler ignores it.
        String url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/sets/1/skip.json";
        try {
            EightTracksClient.fetchJson("GET", url);
            fail();
        } catch (ApiException e) {
            // On a refused request the ApiException message is the server's notices text.
            assertEquals("No more skips", e.getMessage());
        }
        // Once stopped, nothing listens on the port, so the same request fails at connect and its
        // message must mention "refused".
        refusing.stop(0);
        try {
            EightTracksClient.fetchJson("GET", url);
            fail();
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("refused"));
        }
    }

    @Test
    public void withNoNetworkTheSearchSaysSo() throws Exception {
        ConnectivityManager network = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the search stops at the toast, which search() also waits for.
        shadowOf(network).setActiveNetworkInfo(null);
        search("rock");
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }
}
