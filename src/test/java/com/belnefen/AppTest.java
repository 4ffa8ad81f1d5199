package com.belnefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.belnefen.host.Device;
import com.belnefen.host.MediaStoreStandIn;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.TwitterTokenStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: a music folder on the device's storage with short tagged WAV files
 * made for each test, the device stand-in over it, and the app's static state reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected File music;
    protected MediaStoreStandIn store;
    protected ServiceController<PlaybackService> serviceController;

    @Before
    public void setUpDevice() throws Exception {
        // The helpers keep the first preferences they see; the application of this test is the one.
        PreferencesHelper.preferences = null;
        PreferencesHelper.getTheme(RuntimeEnvironment.getApplication());
        TwitterTokenStore.sharedPreferences = null;
        ReflectionHelpers.setStaticField(com.belnefen.broadcast.PhoneStateReceiver.class, "phoneListener", null);
        PlaybackService.playerLock.drainPermits();
        PlaybackService.playerLock.release();
        // The screens of earlier tests are never destroyed: their local receivers go with them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        song("a/Alpha.wav", "Alpha", "Ann", "First", "Rock", 1);
        song("a/Beta.wav", "Beta", "Ann", "First", "Rock", 2);
        song("b/Gamma.wav", "Gamma", "Bob", "Second", "Jazz", 3);
        store = Device.setUp(music);
    }

    /** Stops the service once a library reload under way (after a rescan) has finished. */
    @After
    public void stopService() throws Exception {
        if (PlaybackService.isRunning()) {
            settle(() -> PlaybackService.getInstance().mediaDirty);
            serviceController.destroy();
        }
    }

    protected File song(String path, String title, String artist, String album, String genre, int track) throws Exception {
        return Device.song(new File(music, path), title, artist, album, genre, track);
    }

    /** Starts the playback service, as the system does for startService, and waits for its library. */
    protected PlaybackService startService() throws Exception {
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        final PlaybackService service = serviceController.get();
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return service.mediaDirty;
            }
        });
        return service;
    }

    /** One column of a media store table, in this order. */
    protected static List<String> column(Uri uri, String column, String order) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, null, null, order);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** Has the service play the library list of this type, as a tap on the list does. */
    protected static void play(final PlaybackService service, int type) throws Exception {
        ListSpec.Builder b = new ListSpec.Builder();
        b.type = type;
        b.exeScreen = 4;
        service.handler.sendMessage(service.handler.obtainMessage(1, b.build()));
        settle(() -> service.playbackReady && service.isPlaying());
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most ten seconds.
     */
    protected static void settle(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
