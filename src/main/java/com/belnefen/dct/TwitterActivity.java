/*
 * Builds a twitter4j client from a configuration whose hosts come from the server setting, and
 * fills the text from the service's current track when its queue is not empty. Post uses a
 * background thread and needs up to two taps. Without a stored token and a PIN, the first tap gets
 * a request token into the field, opens the authorization page and shows the PIN field. The next
 * tap with a PIN exchanges it for an access token, stores it, and posts. UI updates go back
 * through runOnUiThread in showPinField and finishWith.
 */
package com.belnefen.dct;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnefen.info.TrackInfo;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.TwitterTokenStore;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts the playing track (title and artist, editable) as a status. Without a stored token it
 * signs in first: the authorization page opens, and the PIN it shows is typed here.
 */
public class TwitterActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText tweetText, pinText;
    private Twitter twitter;
    /**
     * Set on the worker thread of one tap and read on the worker thread of the next; it stays null
     * until a sign-in has started.
     */
    private RequestToken requestToken;
    private Configuration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.NoActionBarTheme);
        setContentView(R.layout.activity_twitter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.twitter));

        tweetText = (EditText) findViewById(R.id.tweet_text);
        pinText = (EditText) findViewById(R.id.tweet_pin);
        findViewById(R.id.tweet_post).setOnClickListener(this);
        findViewById(R.id.tweet_signout).setOnClickListener(this);

        PlaybackService service = PlaybackService.getInstance();
        // With no service or an empty queue the text starts empty, and an empty text is refused
        // before anything is sent.
        if (service != null && service.getQueueSize() > 0) {
            TrackInfo track = service.playbackMode == PlaybackService.PlaybackMode.STREAMING
                    ? service.getStreamInfo() : service.getSongInfo();
            tweetText.setText(String.format(getString(R.string.tweet_format), track.title, track.artist));
        }

        // The service's hosts, pointed at another machine when the server setting is given.
        String host = PreferencesHelper.getServerHost(this);
        // All four endpoint URLs are built from this one base, so the setting moves sign-in and
        // posting together.
        String base = host == null ? "https://api.twitter.com" : "http://" + host;
        ConfigurationBuilder config = new ConfigurationBuilder()
                .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
                .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
                .setOAuthRequestTokenURL(base + "/oauth/request_token")
                .setOAuthAuthorizationURL(base + "/oauth/authorize")
                .setOAuthAccessTokenURL(base + "/oauth/access_token")
                .setRestBaseURL(base + "/1.1/");
        configuration = config.build();
        twitter = new TwitterFactory(configuration).getInstance();
    }

    @Override
    public void onClick(View v) {
        // Sign-out only clears the stored token. A pending request token and the PIN field are
        // left as they are.
        if (v.getId() == R.id.tweet_signout) {
            TwitterTokenStore.clearToken(this);
            Toast.makeText(this, getString(R.string.twitter_signed_out), Toast.LENGTH_SHORT).show();
            return;
        }
        final String text = tweetText.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, getString(R.string.tweet_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        final String pin = pinText.getText().toString().trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken token = TwitterTokenStore.loadToken(TwitterActivity.this);
                    // A PIN is used only when no token is stored and a sign-in was started. A PIN
                    // tapped without a request token falls through to a fresh sign-in.
                    if (token == null && requestToken != null && pin.length() > 0) {
                        token = twitter.getOAuthAccessToken(requestToken, pin);
                        TwitterTokenStore.saveToken(TwitterActivity.this, token);
                    }
                    // Reached also when a request token exists but the PIN is empty; a new request
                    // token then replaces the old one.
                    if (token == null) {
                        // Sign in: the page shows a PIN to type into the PIN field.
                        requestToken = twitter.getOAuthRequestToken();
                        // The token's own getAuthorizationURL reads twitter4j's global settings.
                        showPinField(configuration.getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken());
                        return;
                    }
                    twitter.setOAuthAccessToken(token);
                    twitter.updateStatus(text);
                    finishWith(getString(R.string.tweet_posted));
                } catch (Exception e) {
                    // Any exception, from signing in or from posting, shows the failure toast and
                    // keeps the screen open.
                    finishWith(null);
                }
            }
        }).start();
    }

    private void showPinField(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinText.setVisibility(View.VISIBLE);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /** Shows the result; a post that went out closes the screen, a failure keeps it. */
    private void finishWith(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TwitterActivity.this, message != null ? message : getString(R.string.tweet_failed),
                        Toast.LENGTH_SHORT).show();
                if (message != null) {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen; the only one expected is the Up arrow.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
