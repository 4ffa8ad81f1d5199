package com.belnefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.dct.MainActivity;
import com.belnefen.dct.PlayerActivity;
import com.belnefen.dct.R;
import com.belnefen.service.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host: sets up the device stand-in over a folder of audio
 * files (-Dmusic=folder, or three generated WAV files), starts MainActivity and the service it asks
 * for, lets them settle, writes target/main.png and prints what the screen lists. With -Dplay=true
 * it then taps the first song and does the same for the player (target/player.png). With
 * -Dmixes=folder it serves that folder with MixServer, searches the mixes for -Dquery, plays the
 * first one found and shows the player (target/streaming.png). Run through the README's start
 * command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String given = System.getProperty("music", "");
        File music = given.isEmpty() ? new File(Environment.getExternalStorageDirectory(), "Music") : new File(given);
        if (given.isEmpty()) {
            Device.song(new File(music, "Alpha.wav"), "Alpha", "Ann", "First", "Rock", 1);
            Device.song(new File(music, "Beta.wav"), "Beta", "Ann", "First", "Rock", 2);
            Device.song(new File(music, "Gamma.wav"), "Gamma", "Bob", "Second", "Jazz", 3);
        }
        Device.setUp(music);
        String mixes = System.getProperty("mixes", "");
        MixServer server = mixes.isEmpty() ? null : new MixServer(new File(mixes));
        if (server != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("belnefen_server_host", server.host()).commit();
        }
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(main).getNextStartedService();
        shadowOf(main).getNextStartedActivity(); // the first start's promotion page, not shown here
        Robolectric.buildService(PlaybackService.class, service).create().startCommand(0, 1);
        settle(3000);
        show(main, "main");
        if (Boolean.getBoolean("play")) {
            ListView songs = (ListView) firstList(main.getWindow().getDecorView());
            int first = songs.getHeaderViewsCount();
            songs.performItemClick(songs.getChildAt(first), first, songs.getItemIdAtPosition(first));
            Intent player = shadowOf(main).getNextStartedActivity();
            Activity playerActivity = Robolectric.buildActivity(Class.forName(player.getComponent().getClassName())
                    .asSubclass(Activity.class), player).setup().get();
            settle(2000);
            show(playerActivity, "player");
        }
        if (server != null) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.main_streaming));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(System.getProperty("query", ""));
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle(2000);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            settle(3000);
            Intent player = shadowOf(main).getNextStartedActivity();
            show(Robolectric.buildActivity(PlayerActivity.class, player).setup().get(), "streaming");
            server.stop();
        }
        PlaybackService.getInstance().stopSelf();
    }

    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static View firstList(View view) {
        if (view instanceof ListView && view.isShown() && view.getId() != R.id.songlist_view) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        StringBuilder text = new StringBuilder();
        texts(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")" + text);
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
