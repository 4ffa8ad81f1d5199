/*
 * Drives the playback service through its outside controls: two home-screen widgets, the
 * foreground notification, noisy-audio, headset-plug and media-button broadcasts, and phone call
 * state. After each control acts, the test checks the service's song, play state or settings.
 * Playback is started before each test with Alpha, by Ann, as the current song. Robolectric
 * records the service intents that notification taps send rather than delivering them, so the test
 * feeds them to onStartCommand itself. Updates arrive asynchronously, so each check waits through
 * settle for its condition instead of asserting at once.
 */
package com.belnefen.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnefen.AppTest;
import com.belnefen.dct.MainActivity;
import com.belnefen.dct.R;
import com.belnefen.service.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.stream.StreamSupport;

public class RemoteControlsTest extends AppTest {
    private Application app;
    /**
     * Replaced when a test destroys the service and builds a new one.
     */
    private PlaybackService service;

    @Before
    public void playTheSongs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = startService();
        play(service, 3);
    }

    private void playing(final String title) throws Exception {
        // All three conditions are needed, so a switch still in progress, or a paused player on
        // the right title, is not accepted.
        settle(() -> service.playbackReady && service.isPlaying() && service.getCurrentSong().title.equals(title));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theWidgetsButtonsReachTheServiceAndItShowsTheSong() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int big = widgets.createWidget(PlayerWidget.class, R.layout.player_widget);
        final int small = widgets.createWidget(PlayerWidgetSmall.class, R.layout.player_widget_small);
        settle(() -> text(widgets.getViewFor(big), R.id.wg_title).equals("Alpha"));
        assertEquals("Ann", text(widgets.getViewFor(big), R.id.wg_artist_album));
        // The small widget puts the title in wg_artist_album and the artist in
        // wg_artist_album_sub.
        settle(() -> text(widgets.getViewFor(small), R.id.wg_artist_album).equals("Alpha"));
        assertEquals("Ann", text(widgets.getViewFor(small), R.id.wg_artist_album_sub));

        // Next is tapped on one widget and previous on the other, so both widget classes are shown
        // to reach the same service.
        widgets.getViewFor(big).findViewById(R.id.wg_next).performClick();
        playing("Beta");
        widgets.getViewFor(small).findViewById(R.id.wg_previous).performClick();
        playing("Alpha");
        widgets.getViewFor(big).findViewById(R.id.wg_play_pause).performClick();
        settle(() -> service.isPaused());
        widgets.getViewFor(small).findViewById(R.id.wg_play_pause).performClick();
        playing("Alpha");

        // The repeat mode is static; the test only checks that one tap changes it.
        int repeat = PlaybackService.repeatMode;
        widgets.getViewFor(big).findViewById(R.id.end_action).performClick();
        settle(() -> PlaybackService.repeatMode != repeat);
        widgets.getViewFor(big).findViewById(R.id.shuffle).performClick();
        // One tap is expected to turn shuffle on, so shuffle must start off.
        settle(() -> PlaybackService.isShuffleEnabled());
        boolean dct = service.isDctEnabled();
        widgets.getViewFor(big).findViewById(R.id.wg_setting_info).performClick();
        settle(() -> service.isDctEnabled() != dct);

        widgets.getViewFor(big).findViewById(R.id.wg_album_art).performClick();
        settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The album-art tap opens MainActivity with start_status set to 50.
        assertEquals(50, main.getIntExtra("start_status", 0));
    }

    @Test
    public void aWidgetTapStartsAStoppedServiceWithTheSavedQueuePaused() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int big = widgets.createWidget(PlayerWidget.class, R.layout.player_widget);
        service.skipNext();
        playing("Beta");
        serviceController.destroy();
        // getNextStartedService removes one recorded intent per call; draining them all makes the
        // next peek see only the intent the widget tap sends.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        widgets.getViewFor(big).findViewById(R.id.wg_play_pause).performClick();
        settle(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        // The recorded intent is delivered by hand by building a fresh service from it and issuing
        // one start command.
        serviceController = Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1);
        service = serviceController.get();
        settle(() -> service.playbackReady && service.getCurrentSong() != null);
        assertEquals("Beta", service.getCurrentSong().title);
        // The saved queue is restored at Beta, the song playing when the service was destroyed,
        // but playback does not resume.
        assertFalse(service.isPlaying());
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsActOnTheService() throws Exception {
        settle(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's big layout is inflated into a real view so that its buttons can be
        // clicked.
        View view = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Alpha", text(view, R.id.title));
        assertEquals("Ann", text(view, R.id.artist));

        for (int button : new int[] {R.id.next, R.id.play_prev, R.id.play_pause}) {
            view.findViewById(button).performClick();
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            if (button == R.id.next) {
                playing("Beta");
            } else if (button == R.id.play_prev) {
                playing("Alpha");
            }
        }
        assertTrue(service.isPaused());
        view.findViewById(R.id.cover).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.close).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The close button makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void mediaButton(int key) {
        // Limited to the app's own package; it carries only a key-down event.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }

    @Test
    public void headsetAndPhoneEventsPauseAndResume() throws Exception {
        // Audio becoming noisy, and then a headset-plug broadcast with state 0, must each pause
        // the service.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle(() -> service.isPaused());
        service.resume();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settle(() -> service.isPaused());

        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK); // once: toggles
        settle(() -> service.isPlaying());
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK); // twice: next
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        playing("Beta");

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Two phone-state broadcasts are sent so that the listener count below shows that repeated
        // broadcasts register no extra listener.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        settle(() -> true);
        // Reads the shadow's call-state listeners by method name through ReflectionHelpers.
        Iterable<?> listening = ReflectionHelpers.callInstanceMethod(shadowOf(phone), "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertEquals(1, StreamSupport.stream(listening.spliterator(), false).count()); // one listener, however many broadcasts
        // A ringing call pauses playback, and returning to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle(() -> service.isPaused());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle(() -> service.isPlaying());
    }
}
