/*
 * Tests PlaybackService on the AppTest fixture. Before each test a fresh service is started, and
 * every byte written to a shadowed AudioTrack is collected in written. The tests cover decoding
 * into the audio track, transport controls, repeat modes, shuffle, the sleep timer and the rate
 * dialog. They also cover the trial: effects stay on within five days of first use, go off five
 * minutes after being switched on once that time has passed unless they were bought, and a
 * first-use date ahead of the clock is reset when the app starts. Time is advanced by idling the
 * main looper.
 */
package com.belnefen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belnefen.AppTest;
import com.belnefen.host.ShadowPcmExtractor;
import com.belnefen.host.WavFile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.dct.InfoActivity;
import com.belnefen.utils.BillingManager;
import com.belnefen.utils.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

public class PlaybackServiceTest extends AppTest {
    /**
     * Shared with the AudioTrack listener's thread, so reads and writes both lock on it.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private PlaybackService service;

    @Before
    public void playAllSongs() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        });
        service = startService();
    }

    /** The title of the song the service has loaded, or "" while a change is on its way. */
    private String playing() {
        return service.playbackReady ? service.getCurrentSong().title : "";
    }

    @Test
    public void theDecoderWritesTheFilesSamplesToTheAudioTrack() throws Exception {
        play(service, 3);
        settle(() -> written.size() >= 8000);
        byte[] alpha = WavFile.read(new File(music, "a/Alpha.wav")).pcm;
        synchronized (written) {
            // The first 8000 bytes written must equal the start of Alpha's PCM data, so decoded
            // samples reach the track unchanged.
            assertArrayEquals(Arrays.copyOf(alpha, 8000), Arrays.copyOf(written.toByteArray(), 8000));
        }
        assertEquals("Alpha", playing());
    }

    @Test
    public void transportControlsChangeWhatPlays() throws Exception {
        play(service, 3);
        service.pause(); // a new decoder thread started while the old one waits paused still plays
        // Keeps the paused decoder thread so the wait can see it blocked in WAITING before a
        // second thread is started.
        Thread paused = service.audioPlayer.playThread;
        settle(() -> paused.getState() == Thread.State.WAITING);
        long at = written.size();
        service.audioPlayer.startPlayback();
        settle(() -> written.size() > at);
        service.skipNext();
        settle(() -> playing().equals("Beta") && service.isPlaying());
        service.skipPrevious();
        settle(() -> playing().equals("Alpha") && service.isPlaying());
        service.skipPrevious();
        // From the first song, skipping back wraps to the last of the three.
        settle(() -> playing().equals("Gamma") && service.isPlaying());
        service.pause();
        assertFalse(service.isPlaying());
        assertTrue(service.isPaused());
        service.resume();
        assertTrue(service.isPlaying());
        service.seekTo(800);
        // The seek is in milliseconds; the wait ends once the position reaches 800.
        settle(() -> service.getPositionMs() >= 800);
    }

    /** Taps a button of the dialog on top; its listener runs from the main looper. */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The button's listener runs from the main looper, so the looper is idled before the next
        // dialog or intent is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRateDialogOpensTheStoreOrASupportMail() throws Exception {
        service.showRateDialog(); // as the trial's hour of play ends
        answer(AlertDialog.BUTTON_POSITIVE); // I like it
        answer(AlertDialog.BUTTON_POSITIVE); // and review it
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + service.getPackageName(), store.getDataString());

        service.showRateDialog();
        answer(AlertDialog.BUTTON_NEGATIVE); // I don't
        answer(AlertDialog.BUTTON_POSITIVE); // and write to the makers
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theEndOfTheQueueFollowsTheRepeatMode() throws Exception {
        // Reset to 1 in the finally block, so other tests never see this value.
        ShadowPcmExtractor.speed = 8;
        try {
            PlaybackService.repeatMode = 52; // all: the last song wraps to the first
            play(service, 3);
            service.playlist.position = 2;
            // With position set to the last index, PLAY loads Gamma, the last song.
            service.sendPlayMessage(PlaybackService.PlaybackAction.PLAY);
            settle(() -> playing().equals("Gamma"));
            settle(() -> playing().equals("Alpha") && service.isPlaying());

            PlaybackService.repeatMode = 50; // one: the song starts again
            settle(() -> written.size() > 0);
            long start = written.size();
            // Over 40000 more bytes must pass while ready; if the song restarts, it must still be
            // Alpha.
            settle(() -> written.size() > start + 40000 && service.playbackReady); // not while it restarts
            assertEquals("Alpha", playing());

            PlaybackService.repeatMode = 51; // off: stops paused on the last song
            service.skipPrevious();
            settle(() -> playing().equals("Gamma") && service.isPaused());
            assertFalse(service.isPlaying());
        } finally {
            ShadowPcmExtractor.speed = 1;
        }
    }

    @Test
    public void shuffleKeepsTheSongAndPlaysTheOthersInItsOrder() throws Exception {
        play(service, 3);
        // Turning shuffle on returns true and keeps the current song.
        assertTrue(service.setShuffle(true));
        assertEquals("Alpha", playing());
        int[] order = service.playlist.order;
        service.skipNext();
        settle(() -> service.isPlaying() && !playing().isEmpty() && !playing().equals("Alpha"));
        // The next song is the track at order[1] of the order captured when shuffle was turned on.
        assertEquals(service.playlist.tracks.get(order[1]).title, playing());
        assertTrue(service.setShuffle(false));
        // Turning shuffle off also keeps the current song.
        assertEquals(service.playlist.tracks.get(order[1]).title, playing());
    }

    @Test
    public void theSleepTimerCountsDownThenPauses() throws Exception {
        play(service, 3);
        List<Long> left = new ArrayList<>();
        List<String> ended = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(service);
        broadcasts.registerReceiver(receiver(i -> left.add(i.getLongExtra("sleep_val", -1))), new IntentFilter("sleep_process"));
        broadcasts.registerReceiver(receiver(i -> ended.add(i.getAction())), new IntentFilter("sleep_end"));
        PreferencesHelper.saveSleepTimer(service, 1);
        // Starting from 2, each run of the task lowers the count by one and broadcasts what is
        // left: the first run sends 1 and keeps playing, the second sends 0 and sleep_end, pauses
        // and clears the saved timer.
        service.timerRemaining = 2;
        TimerTask task = service.getPlaybackTimerTask();
        task.run();
        settle(() -> left.size() == 1);
        assertTrue(service.isPlaying());
        task.run();
        settle(() -> ended.size() == 1);
        assertEquals(List.of(1L, 0L), left);
        assertFalse(service.isPlaying());
        assertEquals(0, PreferencesHelper.getSleepTimer(service));
    }

    /**
     * Wraps a lambda as a BroadcastReceiver for LocalBroadcastManager.
     */
    private static BroadcastReceiver receiver(java.util.function.Consumer<Intent> action) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.accept(intent);
            }
        };
    }

    private List<String> trialExpiries() {
        // The returned list fills as TRIAL_EXPIRED broadcasts arrive, so it must be registered
        // before the effects are switched on.
        List<String> expired = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver(i -> expired.add(i.getAction())),
                new IntentFilter("com.belnefen.dct.TRIAL_EXPIRED"));
        return expired;
    }

    @Test
    public void withinFiveDaysOfFirstUseTheEffectsStayOn() throws Exception {
        // Four days since first use is within the trial, so six minutes on the clock switch
        // nothing off.
        BillingManager.saveDate(service, System.currentTimeMillis() - 4 * DAY);
        List<String> expired = trialExpiries();
        service.setDctEnabled(true);
        service.setEqEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(service.isDctEnabled());
        assertTrue(service.eqEnabled);
        assertTrue(expired.isEmpty());
    }

    @Test
    public void afterFiveDaysUnboughtEffectsGoOffAfterFiveMinutes() throws Exception {
        // Six days since first use is past the trial, so the effects stay on for four minutes and
        // go off at five.
        BillingManager.saveDate(service, System.currentTimeMillis() - 6 * DAY);
        List<String> expired = trialExpiries();
        service.setDctModeAndLevel(1, 8);
        service.setEqEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(service.isDctEnabled());
        assertTrue(service.eqEnabled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(service.isDctEnabled());
        assertFalse(service.eqEnabled);
        // Two expiry broadcasts arrive once both effects go off.
        assertEquals(2, expired.size());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // InfoActivity opens with type 1 once the effects go off.
        assertEquals(InfoActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(1, store.getIntExtra("type", 0));
    }

    @Test
    public void aBoughtEffectIsNeverSwitchedOff() throws Exception {
        // The owned flag is cleared in the finally block, so other tests see the pack as not
        // bought.
        InAppBillingService.setOwnedForTest("dct_control_pack", true);
        try {
            BillingManager.initHelper(service, (result, r, item) -> { }, 10001);
            assertTrue(BillingManager.isDctAvailable(service));
            // Even six days past first use, a bought pack keeps DCT on after six minutes.
            BillingManager.saveDate(service, System.currentTimeMillis() - 6 * DAY);
            service.setDctEnabled(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            assertTrue(service.isDctEnabled());
        } finally {
            InAppBillingService.setOwnedForTest("dct_control_pack", false);
        }
    }

    @Test
    public void aFirstUseDateAheadOfTheClockIsResetAtStart() {
        long now = System.currentTimeMillis();
        BillingManager.saveDate(service, now + 3 * DAY);
        ((BelnefenApplication) RuntimeEnvironment.getApplication()).onCreate();
        long saved = BillingManager.loadDate(service);
        assertTrue(saved >= now && saved <= System.currentTimeMillis());
    }

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
}
