/*
 * Tests posting the playing song to Twitter from the player screen. A MixServer serves the sign-in
 * page, accepts the posts and records their texts in statuses. The single test starts a library
 * song, opens TwitterActivity from the player's button, signs in with the PIN read from the page
 * the activity opens, posts again with the kept token, rejects a blank post and signs out.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.belnefen.MainHostTest;
import com.belnefen.host.MixServer;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.TwitterTokenStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterActivityTest extends MainHostTest {
    private MixServer server;

    @After
    public void stopServing() {
        server.stop();
    }

    /** The twitter button of the player over the playing song, and the screen it opens. */
    private TwitterActivity tapTwitter() throws Exception {
        // The player is built from a plain intent and shows whatever the service is playing.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup().get();
        // Empties the queue of started activities so the intent read next is the one the twitter
        // button started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        player.findViewById(R.id.icon_player_twitter).performClick();
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TwitterActivity.class, started).setup().get();
    }

    @Test
    public void theSongIsPostedAfterSigningInWithThePinAndTheTokenIsKept() throws Exception {
        server = new MixServer(new File(music.getParentFile(), "none"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("belnefen_server_host", server.host()).commit();
        launch();
        // Starts a library song; the prefilled tweet below shows it is Beta by Ann.
        tap(tab(3), 1);
        PlaybackService service = PlaybackService.getInstance();
        settle(() -> service.playbackReady && service.isPlaying());

        final TwitterActivity twitter = tapTwitter();
        EditText text = twitter.findViewById(R.id.tweet_text);
        assertEquals("Now playing: Beta - Ann", text.getText().toString());
        // Having no stored token, posting first starts a browser intent for the sign-in page.
        twitter.findViewById(R.id.tweet_post).performClick(); // no token yet: the sign-in page opens
        settle(() -> shadowOf(twitter).peekNextStartedActivity() != null);
        // Reads the whole sign-in page from the started intent's URL; the "\A" delimiter makes
        // next() return the full stream as one token.
        String page = new Scanner(new URL(shadowOf(twitter).getNextStartedActivity().getDataString()).openStream()).useDelimiter("\\A").next();
        Matcher pin = Pattern.compile("PIN <code>(\\d+)</code>").matcher(page);
        assertTrue(page, pin.find());
        ((EditText) twitter.findViewById(R.id.tweet_pin)).setText(pin.group(1));
        twitter.findViewById(R.id.tweet_post).performClick();
        settle(() -> twitter.isFinishing());
        // The first post reaches the server with the prefilled text unchanged.
        assertEquals(List.of("Now playing: Beta - Ann"), server.statuses);

        final TwitterActivity again = tapTwitter();
        ((EditText) again.findViewById(R.id.tweet_text)).setText("  ");
        again.findViewById(R.id.tweet_post).performClick();
        assertEquals(again.getString(R.string.tweet_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) again.findViewById(R.id.tweet_text)).setText("Again");
        again.findViewById(R.id.tweet_post).performClick(); // the kept token: no sign-in
        settle(() -> again.isFinishing());
        // Because the token was kept, the second post starts no activity.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(List.of("Now playing: Beta - Ann", "Again"), server.statuses);

        again.findViewById(R.id.tweet_signout).performClick();
        // Signing out removes the stored token, so loading it gives null.
        assertNull(TwitterTokenStore.loadToken(again));
    }
}
