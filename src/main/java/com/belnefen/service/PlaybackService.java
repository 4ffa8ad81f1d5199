/*
 * Runs audio playback as an Android service in two modes: local files from a Playlist decoded by
 * AudioDecoder, and streamed mixes fetched through the API client. Requests from activities,
 * widgets, notification buttons and the media session become messages on a background
 * HandlerThread (handler). There handleMessage prepares the decoder and requests audio focus, then
 * updates the player listener, RemoteControlClient, notification, widgets and local broadcasts; UI
 * work goes through mainHandler. playerLock is taken before each source change, and the static
 * instance marks a live service, so pause, resume, updateNotification and onAudioFocusChange
 * return early once onDestroy clears it. The same class drives the SoundEngine's DCT, crossfeed
 * and equalizer settings, trial countdowns, the sleep timer and library rescans triggered by
 * observers.
 */
package com.belnefen.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belnefen.api.ApiException;
import com.belnefen.api.EightTracksClient;
import com.belnefen.api.model.ArtworkLookup;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.Track;
import com.belnefen.broadcast.HeadsetReceiver;
import com.belnefen.dct.InfoActivity;
import com.belnefen.dct.MainActivity;
import com.belnefen.dct.PlayerActivity;
import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.info.QueryParams;
import com.belnefen.info.SongInfo;
import com.belnefen.info.TrackInfo;
import com.belnefen.library.AudioDecoder;
import com.belnefen.library.EqualizerPresets;
import com.belnefen.library.SoundEngine;
import com.belnefen.playlist.ListSpec;
import com.belnefen.playlist.Playlist;
import com.belnefen.utils.BillingManager;
import com.belnefen.utils.ForegroundTracker;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.NetworkUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.PurchaseResult;
import com.belnefen.utils.UtilityException;
import com.belnefen.widget.PlayerWidget;
import com.belnefen.widget.PlayerWidgetSmall;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class PlaybackService extends Service
        implements AudioManager.OnAudioFocusChangeListener, Handler.Callback, BillingManager.BillingListener {
  /**
   * Plain int constants, not an enum: playbackMode holds LOCAL or STREAMING, and the branches
   * below test only for STREAMING, treating any other value as local playback.
   */
  public static final class PlaybackMode {
    public static final int LOCAL = 1;
    public static final int STREAMING = 2;
    private static final int[] VALUES = {LOCAL, STREAMING};

    protected PlaybackMode() {
    }
  }

  /**
   * The ordinal of these constants travels as arg1 of MESSAGE_PLAY, where handleMessage compares
   * it with PAUSE.ordinal(): PLAY starts sound, PAUSE loads the source with the decoder held
   * paused.
   */
  public enum PlaybackAction {
    PLAY, PAUSE
  }

  /**
   * Fills the pre-Lollipop RemoteControlClient's lock-screen metadata. Text and cover are gathered
   * in doInBackground and committed by apply in onPostExecute on the main thread.
   * scheduleMetadataUpdate starts it with the local track, or with null in streaming mode, where
   * the track argument is not read.
   */
  private final class MetadataTask extends AsyncTask<com.belnefen.playlist.Track, Void, RemoteControlClient.MetadataEditor> {

    @Override
    protected final RemoteControlClient.MetadataEditor doInBackground(com.belnefen.playlist.Track... params) {
      Context context = BelnefenApplication.getAppContext();
      Bitmap bm = null;
      String artist;
      String title;
      String album;

      // In streaming mode the text comes from getStreamInfo and the cover from the URI art cache,
      // keyed by the mix cover's "sq250" attribute; currentTrack and currentMix must both be set.
      if (playbackMode == PlaybackMode.STREAMING) {
        TrackInfo si = getStreamInfo();
        title = si.title;
        artist = si.artist;
        album = si.album;

        ArtworkLookup cover = currentMix.getCoverUrl(PreferencesHelper.isStreamingNsfw(BelnefenApplication.getAppContext()));
        if (cover != null) {
          String coverUrl = (String) cover.getAttribute("sq250");
          bm = MediaHelper.getUriArtCache().get(Uri.parse(coverUrl));
        }

      } else if (params[0] != null) {
        title = params[0].title;
        artist = params[0].artist;
        album = params[0].album;

        // The id -99999 marks the hand-built demo song from playQueueItem, which has no media
        // store album, so no album art is looked up for it.
        if (params[0].trackId != -99999L) {
          // Album art is addressed in the media store by album id, so every track of one album
          // shares this cover.
          Uri albumArtUri = Uri.parse("content://media/external/audio/albumart/" + params[0].albumId);
          ContentResolver res = context.getContentResolver();
          try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            // First pass: inJustDecodeBounds fills only outWidth and outHeight without allocating
            // pixels, so the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(res.openInputStream(albumArtUri), null, options);

            // downsample large covers to about 500x500 pixels
            long pixels = options.outHeight * options.outWidth;
            // Worked example: a 1000x1000 cover has 1,000,000 pixels, ratio 4, root 2, so
            // sampleSize 2 gives 500x500; 1500x1500 gives ratio 9 and sampleSize 3. The root is
            // cast to int before rounding, so 1200x1200 (ratio 5.76, root 2.4) also gets 2.
            int sampleSize = pixels > 250000L ? Math.round((int) Math.sqrt(pixels / 250000.0F)) : 1;

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            // The stream read by the bounds pass is spent, so the art is opened again for the
            // decode that keeps pixels.
            bm = BitmapFactory.decodeStream(res.openInputStream(albumArtUri), null, options);
          } catch (Exception e) {
            bm = null;
          }
        } else {
          bm = null;
        }
      } else {
        // No track and not streaming: every field stays null, so only the bundled artwork reaches
        // the editor.
        artist = null;
        title = null;
        bm = null;
        album = null;
      }

      // editMetadata(true) starts from empty metadata, so a field left null here does not keep the
      // previous song's value on the lock screen.
      RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true);

      if (album != null) editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      if (artist != null) editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      if (title != null) editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
      // Bundled artwork of size 500 from the resource cache is the fallback for every path that
      // found no cover.
      if (bm == null) {
        bm = MediaHelper.getResourceArtCache(context).get(500);
      }
      if (bm != null) {
        // The editor gets a separate mutable ARGB_8888 copy, leaving the bitmap held by the cache
        // untouched.
        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bm.copy(Bitmap.Config.ARGB_8888, true));
      }

      return editor;
    }

    @Override
    protected final void onPostExecute(RemoteControlClient.MetadataEditor result) {
      // Runs on the main thread; a task cancelled by a newer scheduleMetadataUpdate does not reach
      // onPostExecute, so only the latest metadata is applied.
      if (result != null) {
        result.apply();
      }
    }

  }

  /**
   * Builds the media notification in two steps. doInBackground prepares three bitmaps: [0] the
   * round cover for both layouts, [1] a faded, blurred background for the big layout, and [2] the
   * full square cover for the MediaSession on Lollipop and later. onPostExecute then fills both
   * RemoteViews and calls startForeground with id 1000. updateNotification creates the task after
   * a 200 ms delay and cancels any older one.
   */
  final class NotificationTask extends AsyncTask<com.belnefen.playlist.Track, Void, Bitmap[]> {
    private com.belnefen.playlist.Track song;
    private Context context;

    public NotificationTask(Context context) {
      this.context = context;
    }

    @Override
    protected final Bitmap[] doInBackground(com.belnefen.playlist.Track... params) {
      // Kept in a field because onPostExecute reads the title and artist from the same track.
      song = params[0];

      Bitmap updatedAlbumArt[] = new Bitmap[3];
      if (playbackMode == PlaybackMode.STREAMING) {

        // The streaming branch ignores the track argument; the cover comes from the current mix.
        getStreamInfo();

        ArtworkLookup cover = currentMix.getCoverUrl(PreferencesHelper.isStreamingNsfw(BelnefenApplication.getAppContext()));
        if (cover != null) {
          String coverUrl = (String) cover.getAttribute("sq250");
          updatedAlbumArt[0] = MediaHelper.getUriArtCache().get(Uri.parse(coverUrl));
        }

      } else if (song != null) {
        // Local playback starts from the track's own large art, which may be null.
        updatedAlbumArt[0] = song.getLargeArt(context);

        // The full-size cover is decoded only on Lollipop and later, the only branch that reads
        // index 2, and never for the demo song.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && song.trackId != -99999L) {
          Uri albumArtUri = Uri.parse("content://media/external/audio/albumart/" + song.albumId);
          ContentResolver res = context.getContentResolver();
          try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(res.openInputStream(albumArtUri), null, options);

            // downsample large covers to about 500x500 pixels
            long pixels = options.outHeight * options.outWidth;
            int sampleSize = pixels > 250000L ? Math.round((int) Math.sqrt(pixels / 250000.0F)) : 1;

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            // Same bounds-then-sample decode as in MetadataTask. A failure leaves index 2 null,
            // and the MediaSession then gets null artwork.
            updatedAlbumArt[2] = BitmapFactory.decodeStream(res.openInputStream(albumArtUri), null, options);
          } catch (Exception e) {
          }
        }
      }

      // Three outcomes. With no cover, bundled art of size 300 is made round. The demo song's
      // cover is scaled to 300x300 and made round. Otherwise a streaming cover is made round and
      // the cover gets a blurred background. A radius of half the width turns a square into a
      // circle, e.g. radius 150 on a 300x300 bitmap.
      if (updatedAlbumArt[0] == null) {
        updatedAlbumArt[0] = MediaHelper.getResourceArtCache(context).get(300);
        updatedAlbumArt[0] =
            MediaHelper.RoundedCorners.roundCorners(updatedAlbumArt[0], updatedAlbumArt[0].getWidth() / 2);
      } else if (song != null && song.trackId == -99999L) {
        updatedAlbumArt[0] = Bitmap.createScaledBitmap(updatedAlbumArt[0], 300, 300, true);
        updatedAlbumArt[0] =
            MediaHelper.RoundedCorners.roundCorners(updatedAlbumArt[0], updatedAlbumArt[0].getWidth() / 2);
      } else {
        if (playbackMode == PlaybackMode.STREAMING) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The unrounded streaming cover is saved as index 2 before rounding, so the session
            // artwork stays square.
            updatedAlbumArt[2] = updatedAlbumArt[0];
          }
          updatedAlbumArt[0] =
              MediaHelper.RoundedCorners.roundCorners(updatedAlbumArt[0], updatedAlbumArt[0].getWidth() / 2);
        }

        if (updatedAlbumArt[0] != null) {
          Bitmap croppedAlbumArt = null;
          try {
            // Covers wider than 50 and taller than 30 are cropped to a 50x30 centre before fading;
            // smaller ones are faded whole. The faded image is then blurred with radius 12 for the
            // big layout's background.
            if (updatedAlbumArt[0].getWidth() > 50 && updatedAlbumArt[0].getHeight() > 30) {
              croppedAlbumArt = MediaHelper.cropCenter(updatedAlbumArt[0], 50, 30);
            }

            Bitmap smallAlbumArt = MediaHelper.fadeBitmap(croppedAlbumArt == null ? updatedAlbumArt[0] : croppedAlbumArt);

            updatedAlbumArt[1] = MediaHelper.blurBitmap(smallAlbumArt != null ? smallAlbumArt : updatedAlbumArt[0], 12);

            // The faded intermediate is recycled once the blur has been taken from it.
            if (smallAlbumArt != null) smallAlbumArt.recycle();
          } catch (Exception e) {
          }
        }
      }

      return updatedAlbumArt;
    }

    @Override
    protected final void onPostExecute(Bitmap[] result) {
      // A task cancelled by a newer updateNotification call posts nothing, so a stale cover never
      // replaces a newer one.
      if (!this.isCancelled()) {
        RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews largeViews = new RemoteViews(getPackageName(), R.layout.notification_big);

        int playPauseBg;
        // The button shows the stop drawable while sound plays and the play drawable otherwise;
        // isPlaying is read when the result is posted, not when the task started.
        if (isPlaying()) {
          playPauseBg = R.drawable.notification_stop;
        } else {
          playPauseBg = R.drawable.notification_play;
        }

        smallViews.setImageViewResource(R.id.play_pause, playPauseBg);
        largeViews.setImageViewResource(R.id.play_pause, playPauseBg);

        // Every button sends an explicit intent to this service with its own action, so taps
        // arrive in onStartCommand. The PendingIntents share request code 0 but differ by action,
        // which keeps them distinct.
        ComponentName service = new ComponentName(context, PlaybackService.class);

        Intent launchIntent = new Intent("com.belnefen.dct.ACTION_LAUNCH_PLAYERACTIVITY");
        launchIntent.setComponent(service);
        smallViews.setOnClickPendingIntent(R.id.cover, PendingIntent.getService(context, 0, launchIntent, 0));
        smallViews.setOnClickPendingIntent(R.id.textwrapper, PendingIntent.getService(context, 0, launchIntent, 0));
        largeViews.setOnClickPendingIntent(R.id.cover, PendingIntent.getService(context, 0, launchIntent, 0));
        largeViews.setOnClickPendingIntent(R.id.textwrapper, PendingIntent.getService(context, 0, launchIntent, 0));

        Intent reverseIntent = new Intent("com.belnefen.dct.PREVIOUS_NOTIFICATION");
        reverseIntent.setComponent(service);
        smallViews.setOnClickPendingIntent(R.id.play_prev, PendingIntent.getService(context, 0, reverseIntent, 0));
        largeViews.setOnClickPendingIntent(R.id.play_prev, PendingIntent.getService(context, 0, reverseIntent, 0));

        // The previous button is hidden in streaming mode, where skipPrevious does nothing.
        if (playbackMode == PlaybackMode.STREAMING) {
          smallViews.setViewVisibility(R.id.play_prev, View.GONE);
          largeViews.setViewVisibility(R.id.play_prev, View.GONE);
        } else {
          smallViews.setViewVisibility(R.id.play_prev, View.VISIBLE);
          largeViews.setViewVisibility(R.id.play_prev, View.VISIBLE);
        }

        // albumart_frame is shown only while BelnefenApplication.ready is false.
        if (!BelnefenApplication.ready) {
          smallViews.setViewVisibility(R.id.albumart_frame, View.VISIBLE);
          largeViews.setViewVisibility(R.id.albumart_frame, View.VISIBLE);

        } else {
          smallViews.setViewVisibility(R.id.albumart_frame, View.INVISIBLE);
          largeViews.setViewVisibility(R.id.albumart_frame, View.INVISIBLE);
        }

        Intent playIntent = new Intent("com.belnefen.dct.TOGGLE_PLAYBACK_NOTIFICATION");
        playIntent.setComponent(service);
        smallViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(context, 0, playIntent, 0));
        largeViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(context, 0, playIntent, 0));

        Intent forwardIntent = new Intent("com.belnefen.dct.NEXT_NOTIFICATION");
        forwardIntent.setComponent(service);
        smallViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, forwardIntent, 0));
        largeViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, forwardIntent, 0));

        Intent exitIntent = new Intent("com.belnefen.dct.CLOSE_NOTIFICATION");
        exitIntent.setComponent(service);
        smallViews.setOnClickPendingIntent(R.id.close, PendingIntent.getService(context, 0, exitIntent, 0));
        largeViews.setOnClickPendingIntent(R.id.close, PendingIntent.getService(context, 0, exitIntent, 0));

        // Text comes from the local track when there is one and from the stream otherwise; with
        // neither, both fields stay empty strings.
        String title = "";
        String artist = "";
        if (song != null) {
          title = song.title;
          artist = song.artist;
        } else if (playbackMode == PlaybackMode.STREAMING) {
          TrackInfo si = getStreamInfo();
          title = si.title;
          artist = si.artist;
        }

        // Bitmaps that came back null leave the layout's own images in place.
        if (result[0] != null) {
          smallViews.setImageViewBitmap(R.id.cover, result[0]);
          largeViews.setImageViewBitmap(R.id.cover, result[0]);
        }

        if (result[1] != null) {
          largeViews.setImageViewBitmap(R.id.noti_bg, result[1]);
        }

        smallViews.setTextViewText(R.id.title, title);
        smallViews.setTextViewText(R.id.artist, artist);

        largeViews.setTextViewText(R.id.title, title);
        largeViews.setTextViewText(R.id.artist, artist);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

          // The MediaSession is created on first use and reused by later notifications; onDestroy
          // releases it. Its callback routes transport controls from headsets and the lock screen
          // to the same methods the notification buttons reach.
          if (mediaSession == null) {
            mediaSession = new MediaSession(context, "PlaybackService");
            mediaSession.setCallback(new MediaSession.Callback() {
              @Override
              public void onPause() {
                if (isPlaying()) PlaybackService.this.pause();
              }

              @Override
              public void onPlay() {
                // Play resumes only when the last source change has finished (playbackReady) and
                // nothing is sounding, so a press during loading is ignored.
                if (playbackReady && !isPlaying()) PlaybackService.this.resume();
              }

              @Override
              public void onSkipToNext() {
                PlaybackService.this.skipNext();
              }

              @Override
              public void onSkipToPrevious() {
                PlaybackService.this.skipPrevious();
              }

              @Override
              public void onStop() {
                // Stop ends the whole service, which runs onDestroy's teardown.
                PlaybackService.this.stopService(new Intent(context, PlaybackService.class));
              }
            });

            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
          }

          // The state carries only playing or paused; position 0 and speed 0 are always reported,
          // so controllers get no progress from the session.
          PlaybackState state = new PlaybackState.Builder().setActions(
              PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                  | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY_PAUSE
                  | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
              .setState(isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0L, 0.0F,
                  SystemClock.elapsedRealtime())
              .build();

          mediaSession.setPlaybackState(state);

          // Artwork goes into the session only while playing; a paused state clears it with null.
          if (isPlaying()) {
            mediaSession.setMetadata(new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, result[2])
                .build());
          } else {
            mediaSession.setMetadata(
                new MediaMetadata.Builder().putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null).build());
          }

          mediaSession.setActive(true);
          // On Lollipop and later the notification uses MediaStyle tied to the session token.
          // Older versions use the compat builder with empty title and text, since the custom
          // RemoteViews supply all visible content.
          Notification.Builder builder = new Notification.Builder(context).setStyle(
              new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()))
              .setSmallIcon(R.drawable.notice_noti_icon)
              .setVisibility(Notification.VISIBILITY_PUBLIC);
          notification = builder.build();
        } else {
          NotificationCompat.Builder builder =
              new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notice_noti_icon)
                  .setContentTitle("")
                  .setContentText("");
          notification = builder.build();
        }

        // The custom layouts replace whatever the builder produced for both the collapsed and the
        // expanded notification.
        notification.contentView = smallViews;
        notification.bigContentView = largeViews;

        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The ongoing and no-clear flags keep it from being swiped away. Id 1000 is the one
        // updateNotification(false, ...) cancels, and startForeground keeps the service in the
        // foreground while it shows.
        startForeground(1000, notification);
      }
    }
  }

  /**
   * Set at the end of onCreate and cleared near the end of onDestroy. isRunning, getInstance and
   * the early returns in pause, resume, updateNotification and onAudioFocusChange all read it.
   */
  private static PlaybackService instance = null;
  /**
   * One permit, taken before each source change in playTrack and MESSAGE_PLAY. The failure paths
   * give it back only when no permit is left, so the count never rises above one.
   */
  public static final Semaphore playerLock = new Semaphore(1);
  Looper looper;
  /**
   * Bound in onCreate to the looper of the "PlaybackService" HandlerThread, so play, load,
   * enqueue, library and keepalive messages run there one at a time, off the main thread.
   */
  public Handler handler;
  /**
   * Created during construction on the main thread with this as callback, so messages sent here
   * also reach handleMessage, but on the main thread. The trial timers send
   * MESSAGE_DCT_TRIAL_EXPIRED this way, and toasts from worker threads are posted here.
   */
  public final Handler mainHandler = new Handler(this);
  public AudioDecoder audioPlayer;
  public Playlist playlist;
  /**
   * Cleared when reloadLibrary starts and set again by MESSAGE_RELOAD_LIBRARY when it ends.
   * MESSAGE_SYNC_LIBRARY reloads only while it is true, so sync requests that arrive during a
   * reload are dropped.
   */
  public boolean mediaDirty;

  /**
   * STREAMING is set by playTrack; LOCAL is set by onCreate and MESSAGE_PLAY.
   */
  public int playbackMode;
  /**
   * Non-null only after setupRemoteControl, which onStartCommand calls before Lollipop. Uses below
   * are guarded by null checks, and setTransportFlags is only called inside such checks.
   */
  public RemoteControlClient remoteClient;
  private MetadataTask metadataTask;
  /**
   * The pending Runnables are kept so a newer request can remove them before posting its own,
   * which collapses a burst of updates into one.
   */
  private Runnable metadataUpdater;
  private NotificationManager notificationManager;
  private NotificationTask notificationTask;
  private Runnable notificationUpdater;

  /**
   * A zero-length array used only as a monitor; getCurrentSong is the only code here that
   * synchronizes on it.
   */
  final Object[] queueLock = new Object[0];
  /**
   * Static so the static icon getters can read it. loadAudioSettings restores it from preferences,
   * and setShuffle and enableShuffle persist changes.
   */
  private static boolean shuffle = false;

  /** 50: repeat one, 51: repeat off, 52: repeat all */
  public static int repeatMode = 51;

  /**
   * Streaming state: the track sent to the decoder by playTrack, the list rebuilt by
   * LoadTracksTask, and the mix set by loadMix. smartId is passed to the next-mix request.
   */
  public Track currentTrack;
  public ArrayList<Track> trackList;
  public Mix currentMix;
  public String smartId;

  private MediaObserver mediaObserver;
  private BroadcastReceiver mountReceiver;

  /**
   * Folders watched by the FileObservers; reloadLibrary replaces the list rather than clearing it.
   */
  private ArrayList<File> mediaFolders;

  public ArrayList<File> allMusicFolders;
  /**
   * Filled by reloadLibrary: artist id to [artist, number_of_albums], and album id to [artist,
   * album, numsongs], all as strings from the media store.
   */
  public Map<Long, String[]> artistMap;
  public Map<Long, String[]> albumMap;
  private ArrayList<FileObserver> folderObservers;

  private MediaSession mediaSession;

  /**
   * Remembers the last focus change and what to restore when focus comes back. -999 marks an unset
   * field, and reset restores that after a permanent loss.
   */
  private final class AudioFocusState {
    public int focusChange;
    public int savedVolume;
    public boolean resumeOnGain;
    public int unsetValue = -999;

    public AudioFocusState() {
      reset();
    }

    public final void reset() {
      focusChange = unsetValue;
      savedVolume = unsetValue;
      resumeOnGain = false;
    }
  }

  /**
   * After a stream track starts, fetches the tracks played so far in the mix and makes them the
   * new trackList with currentTrack first, carrying over artwork already loaded for the same ids.
   * The listener then gets state 7.
   */
  private final class LoadTracksTask extends AsyncTask<Object, Object, Object> {
    private Exception error;
    private long mixId;

    public LoadTracksTask(long mixId) {
      this.mixId = mixId;
    }

    /**
     * Returns null when there is no play token, when the list is empty, or on an API or network
     * error. The error is kept for onPostExecute, which runs on the main thread.
     */
    private ArrayList<Track> getTracks() {
      try {
        EightTracksClient apiClient = BelnefenApplication.getApiClient();

        String playToken = apiClient.getPlayToken();
        if (playToken != null) {
          List<Track> tracks = apiClient.getTracksPlayed(playToken, mixId);
          if (tracks != null && tracks.size() > 0) {
            return new ArrayList<Track>(tracks);
          }
        }
      } catch (ApiException e) {
        error = e;
      } catch (UtilityException e) {
        error = e;
      }
      return null;
    }

    @Override
    protected final Object doInBackground(Object... params) {
      return getTracks();
    }

    @Override
    protected final void onPostExecute(Object o) {
      ArrayList<Track> tracks = (ArrayList<Track>) o;

      // A network failure shows the no-network toast; an API error is only printed. In both cases
      // the list is still rebuilt, starting from empty.
      if (error != null) {
        if (error instanceof UtilityException) {
          showToast(getResources().getString(R.string.no_network));
        } else {
          error.printStackTrace();
        }
      }

      // The old list is copied before being cleared so its artwork can be matched to the new
      // tracks below.
      ArrayList<Track> lastTrackList;
      if (trackList != null) {
        lastTrackList = new ArrayList<Track>(trackList);
        trackList.clear();
        trackList = null;
      } else {
        lastTrackList = null;
      }

      trackList = tracks;
      // A null result still yields a list, holding just currentTrack when it is set, so after
      // every run trackList is non-null.
      if (trackList == null) trackList = new ArrayList<Track>();
      if (currentTrack != null) {
        trackList.add(0, currentTrack);
      }
      // Each new track takes the bio, bitmap and image URL of an old track with the same id; e.g.
      // a track with id 42 fetched earlier keeps its artwork without a new download. The scan
      // makes one pass over the old list per new track.
      if (lastTrackList != null && lastTrackList.size() > 0) {
        for (Track track : trackList) {
          for (Track t : lastTrackList) {
            if ((track.getId() == t.getId()) && t.artwork != null) {
              track.setArtwork(t.artwork.bio, t.artwork.bitmap, t.artwork.imageUrl);
            }
          }
        }
        lastTrackList.clear();
      }

      if (playerStateListener != null) {
        playerStateListener.onPlayerStateChanged(7);
      }
    }

  }

  /**
   * Releases the old list's artwork bitmaps and evicts their URIs from the art cache. Then, on a
   * new thread, it asks the API to start the mix and plays the returned track through playTrack on
   * that same thread. A null mix is ignored.
   */
  public final void loadMix(Mix mix) {
    if (mix != null) {

      if (trackList != null) {
        for (Track track : trackList) {
          if (track.artwork != null && track.artwork.bitmap != null) {
            track.artwork.bitmap.recycle();
            track.artwork.bitmap = null;
            MediaHelper.getUriArtCache().remove(Uri.parse(track.artwork.imageUrl));
          }
        }
        trackList.clear();
        trackList = null;
      }

      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            EightTracksClient apiClient = BelnefenApplication.getApiClient();

            String playToken = apiClient.getPlayToken();
            if (playToken != null) {

              Track track = apiClient.play(playToken, mix.getId());
              // currentMix is set once a play token exists and the play call has returned,
              // whatever track came back; playTrack reads it for LoadTracksTask.
              currentMix = mix;

              if (track != null && track.getUrl() != null) {
                playTrack(track);
              }
            }
          } catch (ApiException e) {
            e.printStackTrace();
          } catch (UtilityException e) {
            // Toasts need a looper thread, so the message is posted to mainHandler from this plain
            // thread.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                showToast(getResources().getString(R.string.no_network));
              }
            });
          } finally {
            // UPDATE_SONG goes out on success and failure alike, so listeners refresh either way.
            sendLocalBroadcast("com.belnefen.dct.UPDATE_SONG");
          }
        }
      }).start();
    }
  }

  /**
   * Starts one streamed track on the caller's worker thread. It marks the service not ready,
   * switches to STREAMING, stops the decoder, saves the trial counters and prepares the URL. On
   * failure it reports the error with a toast and releases the lock. On success it takes audio
   * focus, starts the decoder and schedules one keepalive report. LoadTracksTask runs in both
   * cases, so currentMix must be set.
   */
  public final void playTrack(Track track) {

    currentTrack = track;
    // While false, the notification skip buttons and the session's onPlay are ignored; both
    // branches below set it back to true.
    playbackReady = false;
    String url = track.getUrl();
    playbackMode = PlaybackMode.STREAMING;

    try {
      // An interrupt is swallowed and the switch goes ahead without the permit.
      playerLock.acquire();
    } catch (InterruptedException e) {

    }
    audioPlayer.stopPlayback();

    // Stopping the trial countdowns saves their remaining time, so the next start resumes from
    // there.
    stopDctTimer();
    stopEqTimer();

    // prepareSource returns -1 when the source cannot be opened.
    if (audioPlayer.prepareSource(url) == -1) {
      if (playerStateListener != null) {
        playerStateListener.onPlayerStateChanged(2);
      }
      if (remoteClient != null) {
        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
        setTransportFlags();
        scheduleMetadataUpdate(null);
      }
      updateNotification(true, null);
      updatePlayerWidgets();
      // Posted because Toast needs the main thread and this method runs on worker threads.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          showToast(getResources().getString(R.string.wrong_song));
        }
      });
      playbackReady = true;
      if (playerLock.availablePermits() == 0) {
        playerLock.release();
      }
    } else {
      requestAudioFocus();

      audioPlayer.startPlayback();
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          String trackName = (currentTrack != null) ? currentTrack.getName() : "";
          showToast(trackName);
        }
      });
      playbackReady = true;

      if (playerStateListener != null) {
        playerStateListener.onPlayerStateChanged(1);
      }

      if (remoteClient != null) {
        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        setTransportFlags();
        scheduleMetadataUpdate(null);
      }

      // Removing first keeps at most one keepalive pending; it fires once, 30 000 ms after this
      // track started.
      handler.removeMessages(MESSAGE_KEEPALIVE);
      handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_KEEPALIVE), KEEPALIVE_INTERVAL);

      updateNotification(true, null);

      // When a widget started the service, its stored intents are sent 400 ms later through
      // MESSAGE_SEND_WIDGET_INTENT instead of a plain widget update.
      if (widgetIntent != null) {
        handler.sendEmptyMessageDelayed(MESSAGE_SEND_WIDGET_INTENT, 400);
      } else {
        updatePlayerWidgets();
      }
    }
    new LoadTracksTask(currentMix.getId()).execute();
  }

  /**
   * Attaches artwork to the first track in trackList with the given id. An unknown id changes
   * nothing, and trackList must be non-null.
   */
  public final void updateTrackInfo(long trackId, String bio, Bitmap image, String imageUrl) {
    for (Track track : trackList) {
      if (track.getId() == trackId) {
        track.setArtwork(bio, image, imageUrl);
        break;
      }
    }
  }

  /**
   * Plays the list described by the given spec, reusing the loaded queue when it is the same list.
   */
  private void playQueueItem(ListSpec spec, PlaybackAction action) {
    ListSpec currentSpec = getCurrentQueueItem();

    // The current list is kept when the new spec names the same list: same type, keyColumn, lKey
    // and sKey, plus equal keys when both arrays are present with the same length. If either array
    // is null or the lengths differ, keys are not compared.
    if (currentSpec != null) {
      boolean sameList = false;

      // A hidden spec is never treated as the same list: the flag is consumed and the list is
      // reloaded below.
      if (spec.hidden) {
        spec.hidden = false;
      } else if (currentSpec.type == spec.type &&
          TextUtils.equals(currentSpec.keyColumn, spec.keyColumn) &&
          currentSpec.lKey == spec.lKey &&
          TextUtils.equals(currentSpec.sKey, spec.sKey)) {
        sameList = true;
        String[] keys = currentSpec.keys;
        if (keys != null && spec.keys != null && keys.length == spec.keys.length) {
          for (int i = 0; i < keys.length; i++) {
            if (!TextUtils.equals(keys[i], spec.keys[i])) {
              sameList = false;
              break;
            }
          }
        }
      }

      if (sameList) {
        // 11: folder songs
        if (spec.type == 11 && !spec.customized && playlist.load(spec) <= 0) {
          // An uncustomized folder list is reloaded even when it matches, and a folder that now
          // yields no songs stops here with the wrong-song toast.
          showToast(getResources().getString(R.string.wrong_song));
          return;
        }

        // Same list and same selected song (-9999 marks none): nothing restarts. A paused player
        // resumes only for PLAY, so PAUSE leaves it as it is.
        if (currentSpec.lExtraArg != -9999L && currentSpec.lExtraArg == spec.lExtraArg) {
          if (isPaused() && action.equals(PlaybackAction.PLAY)) {
            resume();
          }
          playbackReady = true;
          return;
        }

        // Unsortable lists find the song by a linear scan of tracks, falling back to index 0 when
        // it is absent; under shuffle the position is forced to 0, the first slot of the shuffled
        // order. Sortable lists let the playlist select by id.
        if (!spec.sortable) {
          int index = 0;
          try {
            long id = spec.lExtraArg;

            for (int i = 0; i < playlist.tracks.size(); ++i) {
              if (playlist.tracks.get(i).trackId == id) {
                index = i;
                break;
              }
            }
            if (shuffle) {
              index = 0;
            }
          } catch (Exception ignore) {
          }
          playlist.position = index;
        } else {
          playlist.selectById(spec.lExtraArg);
        }

        sendPlayMessage(action);
        // Records the requested song on the current spec, overwriting the id sendPlayMessage just
        // stored.
        currentSpec.lExtraArg = spec.lExtraArg;
        return;
      }
    }

    // Type 16 builds a one-song queue by hand for the demo song at spec.sKey, replacing any loaded
    // tracks; its ids of -99999 make the art lookups skip the media store.
    if (spec.type == 16) {
      // single demo song
      Playlist q = playlist;
      q.position = 0;
      q.spec = spec;
      q.order = new int[1];
      // The SongInfo is filled first and then copied field by field into the playlist Track.
      SongInfo songInfo = new SongInfo();
      String path = spec.sKey;
      songInfo.trackId = -99999L;
      songInfo.path = path;
      songInfo.title = "Alice in Wonderland";
      songInfo.album = "Alice in Wonderland";
      songInfo.artist = "\u110c\u1166\u110b\u1175 \u1111\u1161\u110b\u116f(J.Power)";
      songInfo.albumId = -99999L;
      songInfo.artistId = -99999L;
      songInfo.duration = 0L;
      songInfo.trackNo = 1;
      com.belnefen.playlist.Track song = new com.belnefen.playlist.Track();
      song.trackId = songInfo.trackId;
      song.path = songInfo.path;
      song.title = songInfo.title;
      song.album = songInfo.album;
      song.artist = songInfo.artist;
      song.albumId = songInfo.albumId;
      song.artistId = songInfo.artistId;
      song.duration = songInfo.duration;
      song.trackNo = songInfo.trackNo;

      if (q.tracks.size() > 0) {
        q.tracks.clear();
      }

      q.tracks.add(song);
      q.order[0] = 0;

      sendPlayMessage(action);

    } else if (spec.type == 17) {
      // single file given by path
      Playlist q = playlist;
      // Type 17 plays a single file from the path in spec.sKey. The path also serves as the title,
      // and ids of -99990 set it apart from media store songs and from the demo song.
      q.position = 0;
      q.spec = spec;
      q.order = new int[1];
      com.belnefen.playlist.Track song = new com.belnefen.playlist.Track();
      song.trackId = -99990L;
      song.path = spec.sKey;
      song.title = spec.sKey;
      song.album = "";
      song.artist = "";
      song.albumId = -99990L;
      song.artistId = -99990L;
      song.duration = 0L;
      song.trackNo = 1;

      if (q.tracks.size() > 0) {
        q.tracks.clear();
      }

      q.tracks.add(song);
      q.order[0] = 0;

      sendPlayMessage(action);

    } else if (playlist.load(spec) > 0) {
      if (spec.sortable && shuffle)
        playlist.selectById(spec.lExtraArg);
      sendPlayMessage(action);
    } else {
      showToast(getResources().getString(R.string.wrong_song));
    }
  }

  /**
   * Queues MESSAGE_PLAY for the playlist's current song, replacing any play request still pending,
   * so only the latest selection is decoded. The song's id is stored as lExtraArg on the current
   * spec, which playQueueItem compares and saveState persists. When a spec exists the current song
   * must be non-null. Does nothing before audioPlayer exists.
   */
  public final void sendPlayMessage(PlaybackAction playbackAction) {
    if (audioPlayer != null) {
      com.belnefen.playlist.Track song = getCurrentSong();
      ListSpec queueItem = getCurrentQueueItem();
      if (queueItem != null) {
        queueItem.lExtraArg = song.trackId;
      }
      handler.removeMessages(MESSAGE_PLAY);
      handler.sendMessage(handler.obtainMessage(MESSAGE_PLAY, playbackAction.ordinal(), 0, song));
    }
  }

  /**
   * Debounces lock-screen updates: each call replaces the pending Runnable, and 300 ms after the
   * last call a fresh MetadataTask replaces any running one. Does nothing without a
   * RemoteControlClient.
   */
  private void scheduleMetadataUpdate(final com.belnefen.playlist.Track song) {
    if (remoteClient != null) {
      mainHandler.removeCallbacks(metadataUpdater);
      metadataUpdater = new Runnable() {
        @Override
        public final void run() {
          if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
          }
          metadataTask = new MetadataTask();
          metadataTask.execute(new com.belnefen.playlist.Track[] {song});
        }
      };
      mainHandler.postDelayed(metadataUpdater, 300);
    }
  }

  /**
   * Cancels the previous toast first, so rapid calls show only the newest message instead of
   * queueing them.
   */
  private void showToast(String message) {
    if (toast != null) toast.cancel();
    toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    toast.show();
  }

  /**
   * With isPlaying true, the notification is rebuilt after 200 ms, collapsing bursts of calls.
   * With false, the pending or running rebuild is dropped and the foreground notification removed.
   */
  private void updateNotification(Boolean isPlaying, final com.belnefen.playlist.Track song) {
    if (instance != null) {
      if (isPlaying) {
        // Removing the pending Runnable before posting a new one means a burst of calls within 200
        // ms builds only one notification, for the last song passed.
        mainHandler.removeCallbacks(notificationUpdater);
        notificationUpdater = new Runnable() {
          @Override
          public final void run() {
            if (notificationTask != null) {
              notificationTask.cancel(true);
              notificationTask = null;
            }
            notificationTask = new PlaybackService.NotificationTask(PlaybackService.this);
            notificationTask.execute(new com.belnefen.playlist.Track[] {song});
          }
        };
        mainHandler.postDelayed(notificationUpdater, 200);

      } else {
        mainHandler.removeCallbacks(notificationUpdater);
        if (notificationTask != null) {
          notificationTask.cancel(true);
          notificationTask = null;
        }
        // stopForeground(true) takes the service out of the foreground and removes its
        // notification; the cancel of id 1000 also clears it through the notification manager.
        stopForeground(true);
        notificationManager.cancel(1000);
      }
      // The mini player is told to refresh on both paths.
      sendLocalBroadcast("com.belnefen.dct.UPDATE_MINI_PLAYER");
    }
  }

  /**
   * Starts a single five-minute countdown (300 000 ms, ticking each second) unless one runs
   * already. When it finishes, mainHandler gets MESSAGE_DCT_TRIAL_EXPIRED with 0, which turns DCT
   * off unless it has been bought.
   */
  private void startDctTrialTimer() {
    if (dctTrialTimer == null) {
      dctTrialTimer = new CountDownTimer(300000L, 1000L) {
        @Override
        public final void onTick(long millisUntilFinished) {
          new StringBuilder("DCT free trial remaning:").append(millisUntilFinished / 1000L);
        }

        @Override
        public final void onFinish() {
          mainHandler.sendMessage(mainHandler.obtainMessage(MESSAGE_DCT_TRIAL_EXPIRED, Integer.valueOf(0)));
        }
      };
      dctTrialTimer.start();
    }
  }

  /**
   * Stops the countdown without sending the expiry message; setDctEnabled(false) and the expiry
   * handler both call it.
   */
  public final void cancelDctTrialTimer() {
    if (dctTrialTimer != null) {
      dctTrialTimer.cancel();
      dctTrialTimer = null;
    }
  }

  /**
   * Same five-minute countdown for the equalizer. It finishes with MESSAGE_DCT_TRIAL_EXPIRED
   * carrying 1, which turns the equalizer off unless it has been bought.
   */
  private void startEqTrialTimer() {
    if (eqTrialTimer == null) {
      eqTrialTimer = new CountDownTimer(300000L, 1000L) {
        @Override
        public final void onTick(long millisUntilFinished) {
        }

        @Override
        public final void onFinish() {
          mainHandler.sendMessage(mainHandler.obtainMessage(MESSAGE_DCT_TRIAL_EXPIRED, Integer.valueOf(1)));
        }
      };
      eqTrialTimer.start();
    }
  }

  public final void cancelEqTrialTimer() {
    if (eqTrialTimer != null) {
      eqTrialTimer.cancel();
      eqTrialTimer = null;
    }
  }

  /**
   * Starts one of two review countdowns whenever sound starts or resumes. With neither DCT nor the
   * equalizer bought, and dctTimerEnabled set, it counts down the stored dctRemainingMs.
   * Otherwise, with eqTimerEnabled set, it counts down the purchased counter eqRemainingMs. Each
   * tick stores the remaining time so stopDctTimer and stopEqTimer can save it. At zero the
   * counter is saved as 0 and the rate dialog opens.
   */
  public final void startTrialCountdown() {
    if (!BillingManager.isDctAvailable(this) && !BillingManager.isGeqAvailable(this)) {
      if ((!BillingManager.isDctAvailable(this) || !BillingManager.isGeqAvailable(this)) && dctTimerEnabled) {

        dctRemainingMs = PreferencesHelper.getTrialRemained(this);
        dctTimer = new CountDownTimer(dctRemainingMs, 1000L) {

          @Override
          public final void onTick(long millisUntilFinished) {
            dctRemainingMs = millisUntilFinished;
          }

          @Override
          public final void onFinish() {
            dctRemainingMs = 0L;
            PreferencesHelper.saveTrialRemained(instance, dctRemainingMs);
            PreferencesHelper.isReviewActiveCheck(instance);
            showRateDialog();
          }

        };
        dctTimer.start();
      }
    } else if (eqTimerEnabled) {

      eqRemainingMs = PreferencesHelper.getTrialRemainedPurchased(this);
      eqTimer = new CountDownTimer(eqRemainingMs, 1000L) {

        @Override
        public final void onTick(long millisUntilFinished) {
          eqRemainingMs = millisUntilFinished;
        }

        @Override
        public final void onFinish() {
          eqRemainingMs = 0L;
          PreferencesHelper.saveTrialRemainedPurchased(instance, eqRemainingMs);
          PreferencesHelper.isPurchaseReviewActiveCheck(instance);
          showRateDialog();
        }

      };
      eqTimer.start();
    }
  }

  /**
   * Cancels the countdown and persists what was left; e.g. a 3 600 000 ms counter stopped after
   * ten minutes saves 3 000 000, and the next startTrialCountdown begins there. With no timer
   * running, nothing is saved.
   */
  private void stopDctTimer() {
    if (dctTimer != null) {
      dctTimer.cancel();
      dctTimer = null;
      PreferencesHelper.saveTrialRemained(this, dctRemainingMs);
    }
  }

  private void stopEqTimer() {
    if (eqTimer != null) {
      eqTimer.cancel();
      eqTimer = null;
      PreferencesHelper.saveTrialRemainedPurchased(this, eqRemainingMs);
    }
  }

  /**
   * First turns off the countdown flags that reached zero, persisting them so those countdowns do
   * not start again; expiry of the purchased counter turns off both. Then it shows a yes/no
   * question whose answers lead to a store-review prompt or to a support-mail prompt.
   */
  public final void showRateDialog() {

    if (eqRemainingMs == 0L && eqTimerEnabled) {
      eqTimerEnabled = false;
      PreferencesHelper.savePurchaseReviewActiveCheck(this, eqTimerEnabled);
      dctTimerEnabled = false;
      PreferencesHelper.saveReviewActiveCheck(this, dctTimerEnabled);
    } else if (dctRemainingMs == 0L && dctTimerEnabled) {
      dctTimerEnabled = false;
      PreferencesHelper.saveReviewActiveCheck(this, dctTimerEnabled);
    }

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle(getString(R.string.belnefen_string));
    dialogBuilder.setMessage(getString(R.string.question_dialog_msg)).setCancelable(false)
        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, int id) {
            PlaybackService service = PlaybackService.this;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(service);
            dialogBuilder.setTitle(service.getString(R.string.belnefen_string));
            dialogBuilder.setMessage(service.getString(R.string.review_dialog_msg)).setCancelable(false)
                .setPositiveButton(service.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, int id) {
                    // opens the store page and remembers that a review was given
                    PreferencesHelper.saveStoreReview(PlaybackService.this, false);
                    // The review is recorded both in preferences and as an analytics event before
                    // the store page opens.
                    PreferencesHelper.saveFlurryEvent(PlaybackService.this, getResources().getString(R.string.pref_store_reviewed_key), true);
                    Map<String, String> articleParams = new HashMap<>();
                    articleParams.put("RateDialogPosted", String.valueOf(true));
                    FlurryAgent.logEvent("RateDialog Information", articleParams);
                    // A service starts activities in a task of their own.
                    PlaybackService.this.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + PlaybackService.this.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    AlertDialog confirmDialog = new AlertDialog.Builder(PlaybackService.this)
                        .setMessage(getString(R.string.review_confirmation_info_msg))
                        .setNeutralButton(getString(R.string.dialog_ok), null).show();
                    confirmDialog.setCanceledOnTouchOutside(false);

                    dialog.dismiss();
                  }
                }).setNegativeButton(service.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                });

            AlertDialog reviewDialog = dialogBuilder.create();
            reviewDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            reviewDialog.show();

            dialog.dismiss();
          }
        }).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, int id) {
            PlaybackService service = PlaybackService.this;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(service);
            dialogBuilder.setTitle(service.getString(R.string.belnefen_string));
            dialogBuilder.setMessage(service.getString(R.string.support_dialog_msg))
                .setCancelable(false)
                .setPositiveButton(service.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, int id) {
                    // lets the user write a support mail
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // message/rfc822 limits the chooser to mail apps; the body carries the device
                    // and library summary from buildSupportEmailBody.
                    i.setType("message/rfc822");
                    String[] emailsTo = {getResources().getString(R.string.email_to)};
                    i.putExtra(Intent.EXTRA_EMAIL, emailsTo);
                    String subject = getResources().getString(R.string.email_subject);
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    String body = buildSupportEmailBody();
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    try {
                      PreferencesHelper.saveFlurryEvent(PlaybackService.this, getResources().getString(R.string.pref_support_dialog_done_key), true);
                      Map<String, String> articleParams = new HashMap<>();
                      articleParams.put("SupportDialogPosted", String.valueOf(true));
                      FlurryAgent.logEvent("SupportDialog Information", articleParams);
                      dialog.dismiss();
                      // A service must start the chooser as a new task. When no app can handle it,
                      // the exception is caught and nothing else happens.
                      startActivity(
                          Intent.createChooser(i, getResources().getString(R.string.email_sendmail_desc)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                      dialog.dismiss();
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                  }
                })
                .setNegativeButton(service.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                  }
                });

            AlertDialog supportDialog = dialogBuilder.create();
            supportDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            supportDialog.show();

            dialog.cancel();
          }
        });

    AlertDialog confirmDialog = dialogBuilder.create();
    // A service has no activity window, so each dialog here is given the TYPE_SYSTEM_ALERT window
    // type before it is shown.
    confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    confirmDialog.show();
  }

  /**
   * Builds a plain-text summary for support mail: the recipient line, then "-label : value" lines
   * for device model, Android release, version code with the version name in brackets, music track
   * count and album count. The version line is left out if the package lookup fails, and counts
   * are 0 when a query returns nothing.
   */
  final String buildSupportEmailBody() {
    int albums = 0;
    StringBuffer sb = new StringBuffer();
    String delimiter = "\n";
    sb.append(getString(R.string.email_to));
    sb.append(delimiter);
    sb.append(delimiter);
    sb.append("-" + getString(R.string.email_model) + " : " + Build.MODEL);
    sb.append(delimiter);
    sb.append("-" + getString(R.string.email_osversion) + " : " + Build.VERSION.RELEASE);
    sb.append(delimiter);
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      sb.append("-" + getString(R.string.email_appversion) + " : " + packageInfo.versionCode + "[" + packageInfo.versionName + "]");
    } catch (PackageManager.NameNotFoundException e) {
    }
    sb.append(delimiter);

    // Only rows flagged as music whose file path is non-empty count; length(_data) is 0 or null
    // otherwise.
    Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"},
        "is_music AND length(_data)", null, null);
    int songs;
    if (cursor != null && cursor.moveToFirst()) {
      songs = cursor.getCount();
      cursor.close();
    } else {
      songs = 0;
    }

    sb.append("-" + getString(R.string.songs) + " : " + songs);
    sb.append(delimiter);

    Cursor albumCursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null);
    if (albumCursor != null && albumCursor.moveToFirst()) {
      albums = albumCursor.getCount();
      albumCursor.close();
    }
    sb.append("-" + getString(R.string.albums) + " : " + albums);
    sb.append(delimiter);

    return sb.toString();
  }

  /**
   * Asks for lasting focus on the music stream; onAudioFocusChange then handles losses and
   * regains.
   */
  private void requestAudioFocus() {
    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  private void sendLocalBroadcast(String broadcast) {
    Intent intent = new Intent(broadcast);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Stops and drops the current observers, then watches every folder in mediaFolders, which must
   * be non-null. A delete in any folder schedules MESSAGE_SYNC_LIBRARY 8 000 ms later, and each
   * further delete restarts that delay, so a batch of deletions triggers one reload.
   */
  private void registerFolderObservers() {
    if (folderObservers == null) {
      folderObservers = new ArrayList<FileObserver>();
    } else {
      for (FileObserver o : folderObservers) {
        o.stopWatching();
      }
      folderObservers.clear();
    }

    for (File folder : mediaFolders) {
      FileObserver observer = new FileObserver(folder.getAbsolutePath()) {
        @Override
        public final void onEvent(int event, String path) {
          // event is compared for equality, so only events whose mask is exactly DELETE or
          // DELETE_SELF count.
          if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
            handler.removeMessages(MESSAGE_SYNC_LIBRARY);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SYNC_LIBRARY), 8000);
          }
        }
      };
      observer.startWatching();
      folderObservers.add(observer);
    }
  }

  /**
   * Message codes shared by handler and mainHandler, both of which dispatch to handleMessage; each
   * must stay distinct.
   */
  public final static int MESSAGE_PLAY_QUEUE_ITEM = 1;
  final static int MESSAGE_PLAY = 10;
  final static int MESSAGE_LOAD = 2;
  final static int MESSAGE_PAUSE = 3;
  final static int MESSAGE_RELOAD_LIBRARY = 11;
  public final static int MESSAGE_PLAY_ERROR = 12;
  final static int MESSAGE_SEND_WIDGET_INTENT = 13;
  final static int MESSAGE_NEXTMIX = 16;
  final static int MESSAGE_KEEPALIVE = 17;

  final static int MESSAGE_DCT_TRIAL_EXPIRED = 15;
  /**
   * Keepalive delay in milliseconds: 30 000, so the report goes out 30 seconds after a streamed
   * track starts.
   */
  static final int KEEPALIVE_INTERVAL = 30 * 1000;

  public static final int MESSAGE_SYNC_LIBRARY = 14;

  final static int MESSAGE_ENQUEUE = 4;

  /**
   * Handles the messages posted to the service's handlers.
   */
  @Override
  public boolean handleMessage(Message msg) {

    switch (msg.what) {

      // Plays the list the spec describes; MESSAGE_PAUSE below loads it paused. Both go through
      // playQueueItem.
      case MESSAGE_PLAY_QUEUE_ITEM:
        playQueueItem((ListSpec) msg.obj, PlaybackAction.PLAY);
        break;

      case MESSAGE_LOAD:
        // Loads the spec into the playlist without starting playback.
        playlist.load((ListSpec) msg.obj);
        break;

      case MESSAGE_PAUSE:
        playQueueItem((ListSpec) msg.obj, PlaybackAction.PAUSE);
        break;

      case MESSAGE_ENQUEUE: {
        ListSpec spec = (ListSpec) msg.obj;
        // An empty queue has nothing to merge into: the songs added become the queue, paused.
        if (getQueueSize() == 0) {
          playQueueItem(spec, PlaybackAction.PAUSE);
          break;
        }
        // merge returns two counts. When they differ, the duplicated-songs toast shows; when both
        // are 0, the no-playlist toast. A second count of 1 or more announces the added songs and
        // rewrites the spec's keys with the queue's track ids so the saved list matches. For
        // example, {5, 3} shows the duplicate toast and then the three-songs message.
        int[] result = playlist.merge(spec);
        if (result != null) {
          if (result[0] != result[1]) {
            showToast(getString(R.string.duplicated_songs));
          } else if (result[0] == 0) {
            showToast(getString(R.string.no_playlist));
          }
          if (result[1] == 1) {
            showToast(getString(R.string.queue_song));
            getCurrentQueueItem().setKeys(playlist.getTrackIds());
            break;
          }
          if (result[1] > 1) {
            showToast(String.format(getString(R.string.queue_songs), Integer.valueOf(result[1])));
            getCurrentQueueItem().setKeys(playlist.getTrackIds());
          }
        }
        break;
      }

      // Decodes a local song on the service thread. It stops whatever plays, saves the trial
      // counters and prepares the file, then either starts sound or loads it paused, and finally
      // refreshes every surface. arg1 holds a PlaybackAction ordinal.
      case MESSAGE_PLAY: {
        com.belnefen.playlist.Track playingSong = (com.belnefen.playlist.Track) msg.obj;
        int playbackActionVal = msg.arg1;
        playbackMode = PlaybackMode.LOCAL;
        // Local playback needs no streaming keepalive, so a pending one is dropped.
        handler.removeMessages(MESSAGE_KEEPALIVE);
        try {
          playerLock.acquire();
        } catch (InterruptedException e) {

        }
        audioPlayer.stopPlayback();
        stopDctTimer();
        stopEqTimer();
        // On failure the listener gets 7 then 2, the lock is released if held, and the
        // notification still shows the song.
        if (audioPlayer.prepareSource(playingSong.path) == -1) {
          if (playerStateListener != null) {
            playerStateListener.onPlayerStateChanged(7);
            playerStateListener.onPlayerStateChanged(2);
          }
          if (remoteClient != null) {
            remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
            setTransportFlags();
            scheduleMetadataUpdate(playingSong);
          }
          updateNotification(true, playingSong);
          updatePlayerWidgets();
          showToast(getResources().getString(R.string.wrong_song));
          playbackReady = true;
          if (playerLock.availablePermits() == 0) {
            playerLock.release();
          }
        } else {
          requestAudioFocus();
          if (playbackActionVal == PlaybackAction.PAUSE.ordinal()) {
            // start the decoder thread in the paused state
            AudioDecoder decoder = audioPlayer;
            // An older thread that is still alive is only dropped from the field here;
            // stopPlayback ran above, before this point.
            if (decoder.playThread != null && decoder.playThread.isAlive()) {
              decoder.playThread = null;
            }
            // paused is set before start, so the new thread begins in its paused state; resume()
            // later clears the flag and wakes it through pauseLock.
            decoder.paused = true;
            decoder.stopRequested = false;
            decoder.playThread = new Thread(decoder);
            decoder.playThread.start();

            if (playerStateListener != null) {
              playerStateListener.onPlayerStateChanged(7);
            }
            if (remoteClient != null) {
              remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
              setTransportFlags();
              scheduleMetadataUpdate(playingSong);
            }
          } else {
            audioPlayer.startPlayback();

            // The review countdown runs only when sound actually starts, not for a paused load.
            startTrialCountdown();
            if (playerStateListener != null) {
              playerStateListener.onPlayerStateChanged(7);
              playerStateListener.onPlayerStateChanged(1);
            }
            if (remoteClient != null) {
              remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
              setTransportFlags();
              scheduleMetadataUpdate(playingSong);
            }
          }
          playbackReady = true;
          updateNotification(true, playingSong);
          sendLocalBroadcast("com.belnefen.dct.UPDATE_SONG");
          // Widget intents stored by a widget start are sent 400 ms later; otherwise widgets get a
          // plain update.
          if (widgetIntent == null && smallWidgetIntent == null) {
            updatePlayerWidgets();
          } else {
            handler.sendEmptyMessageDelayed(MESSAGE_SEND_WIDGET_INTENT, 400);
          }

          // Two seconds after a successful prepare, a support-mail chooser opens when four
          // conditions hold: the auto-review preference is on, getNotDWCheck returns true, a save
          // time is stored, and more than 120 minutes have passed since it. For example, a save
          // time three hours ago gives 180 minutes.
          mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (PreferencesHelper.isAutoStoreReviewCheck(PlaybackService.this)) {
                if (PreferencesHelper.getNotDWCheck(PlaybackService.this)) {
                  if (PreferencesHelper.getSaveTime(PlaybackService.this) != 0) {
                    long nowCount = System.currentTimeMillis();
                    // Dividing milliseconds by 60 000 gives whole minutes.
                    long diff = (nowCount - PreferencesHelper.getSaveTime(PlaybackService.this)) / (1000 * 60);
                    if (diff > 120L) {
                      Intent i = new Intent(Intent.ACTION_SEND);
                      i.setType("message/rfc822");
                      String[] emailsTo = {getResources().getString(R.string.email_to)};
                      i.putExtra(Intent.EXTRA_EMAIL, emailsTo);
                      String string = getResources().getString(R.string.email_subject2);
                      i.putExtra(Intent.EXTRA_SUBJECT, string);
                      String text = buildSupportEmailBody();
                      i.putExtra(Intent.EXTRA_TEXT, text);

                      PreferencesHelper.setUseMailCount(PlaybackService.this);
                      Toast.makeText(PlaybackService.this, getResources().getString(R.string.mail_toast_msg) + "\n" +
                          getResources().getString(R.string.email_subject2), Toast.LENGTH_LONG).show();
                      startActivity(Intent.createChooser(i, getResources().getString(R.string.email_sendmail_desc)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                  }
                }
              }
            }
          }, 2000);

        }

        // Runs after success and failure alike. The first time the decoder reports 24-bit PCM
        // output, a long toast shows and the check is marked done, so it does not show again.
        if (!PreferencesHelper.isHighresChecker(this) && AudioDecoder.detectPcmFormat() == AudioDecoder.PcmFormat.PCM_24) {
          Toast.makeText(this, getResources().getString(R.string.highres_check), Toast.LENGTH_LONG).show();
          PreferencesHelper.markHighresChecked(this);
        }
        break;
      }

      case MESSAGE_RELOAD_LIBRARY:
        // On the first reload, receivers are registered only if the rescan preference is on; later
        // reloads just rebuild the folder observers for the new mediaFolders. In both cases the
        // library is marked dirty so the next sync request reloads, and MEDIA_CHANGED tells
        // listeners to requery.
        if (!started) {
          if (PreferencesHelper.isRescan(this)) {
            registerReceivers();
          }
        } else {
          registerFolderObservers();
        }

        started = true;
        mediaDirty = true;
        sendLocalBroadcast("com.belnefen.dct.MEDIA_CHANGED");
        break;

      case MESSAGE_PLAY_ERROR:
        // A decoder error stops keepalives and reports states 4, 2 and 5 in that order, around the
        // widget, notification, remote and toast updates.
        handler.removeMessages(MESSAGE_KEEPALIVE);
        if (playerStateListener != null) {
          playerStateListener.onPlayerStateChanged(4);
        }
        updatePlayerWidgets();
        updateNotification(true, getCurrentSong());
        if (playerStateListener != null) {
          playerStateListener.onPlayerStateChanged(2);
        }
        if (remoteClient != null) {
          remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
        showToast(getResources().getString(R.string.wrong_song));
        if (playerStateListener != null) {
          playerStateListener.onPlayerStateChanged(5);
        }
        break;

      case MESSAGE_SEND_WIDGET_INTENT:
        // Each stored widget intent is broadcast once and then cleared, so a repeated message
        // sends nothing.
        if (widgetIntent != null) {
          sendBroadcast(widgetIntent);
          widgetIntent = null;
        }
        if (smallWidgetIntent != null) {
          sendBroadcast(smallWidgetIntent);
          smallWidgetIntent = null;
        }
        break;

      case MESSAGE_SYNC_LIBRARY:
        // Skipped while a reload is running or when nothing has changed since the last one.
        if (mediaDirty)
          reloadLibrary();
        break;

      case MESSAGE_DCT_TRIAL_EXPIRED: {
        // obj 0 comes from the DCT trial timer and 1 from the equalizer timer; each feature is
        // turned off only if it has not been bought. Unless both are bought, InfoActivity then
        // opens with type 1 as a new task.
        if (((Integer) msg.obj).intValue() == 0) {
          cancelDctTrialTimer();
          if (!BillingManager.isDctAvailable(this)) {
            setDctEnabled(false);
          }
        } else if (((Integer) msg.obj).intValue() == 1) {
          cancelEqTrialTimer();
          if (!BillingManager.isGeqAvailable(this)) {
            setEqEnabled(false);
          }
        }

        sendLocalBroadcast("com.belnefen.dct.TRIAL_EXPIRED");

        if (!BillingManager.isDctAvailable(this)) {
          updatePlayerWidgets();
        }

        if (BillingManager.isDctAvailable(this) && BillingManager.isGeqAvailable(this)) {
          break;
        }
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("type", 1);
        intent.putStringArrayListExtra("arg0", null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        break;
      }

      // Sent by skipNext on end_of_tracks; fetches the mix that follows currentMix using smartId.
      case MESSAGE_NEXTMIX:
        // The request runs on a new thread; a returned mix goes through loadMix, which starts
        // another thread for the play call.
        if (currentMix != null) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                EightTracksClient apiClient = BelnefenApplication.getApiClient();

                String playToken = apiClient.getPlayToken();
                if (playToken != null) {
                  Mix mix = apiClient.nextMix(playToken, currentMix.getId(), smartId);
                  if (mix != null) {
                    loadMix(mix);
                  }
                }
              } catch (ApiException e) {
                e.printStackTrace();
              } catch (UtilityException e) {
                e.printStackTrace();
              }
            }
          }).start();
        }
        break;

      case MESSAGE_KEEPALIVE:
        // Reports the playing track to the set named by the play token ("sets/%s/report" with
        // track_id and mix_id). A failure of the call is rewrapped as ApiException and only
        // printed.
        if (currentTrack != null && currentMix != null) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                EightTracksClient apiClient = BelnefenApplication.getApiClient();

                String playToken = apiClient.getPlayToken();
                if (playToken != null) {
                  long trackId = currentTrack.getId();
                  long mixId = currentMix.getId();
                  try {
                    Map<String, Object> params = apiClient.baseParams();
                    params.put("track_id", trackId);
                    params.put("mix_id", mixId);
                    apiClient.api.get("sets/%s/report", new Object[] {playToken}, params);
                  } catch (Exception e) {
                    throw new ApiException(e.getMessage(), e.getCause());
                  }
                }
              } catch (ApiException e) {
                e.printStackTrace();
              } catch (UtilityException e) {
                e.printStackTrace();
              }
            }
          }).start();
        }
        break;

      default:
        return false;
    }

    return true;
  }

  /**
   * A duckable loss saves the volume and lowers the music stream to 2. A transient loss pauses and
   * remembers whether sound was playing. A permanent loss gives focus up, pauses and forgets
   * everything. A gain undoes only the change that came directly before it, since focusChange is
   * stored at the end of every call; e.g. CAN_DUCK then GAIN restores the saved volume.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    if (instance != null) {
      switch (focusChange) {

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          focusState.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
          break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          if (isPlaying()) {
            pause();
            focusState.resumeOnGain = true;
          } else {
            focusState.resumeOnGain = false;
          }
          break;

        case AudioManager.AUDIOFOCUS_LOSS:
          audioManager.abandonAudioFocus(this);
          if (isPlaying()) pause();
          focusState.reset();
          break;

        case AudioManager.AUDIOFOCUS_GAIN:

          switch (focusState.focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, focusState.savedVolume, 0);
              break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
              // Resumes only if the transient loss paused real playback and the player is still
              // paused. refreshPlayback also repaints widgets and notification, and returns
              // playbackReady.
              if (focusState.resumeOnGain && isPaused() && refreshPlayback()) {
                resume();
              }
              break;
            default:
              break;
          }
          break;

        default:
          break;
      }

      focusState.focusChange = focusChange;
    }
  }

  /**
   * Returns true if the service is running
   *
   * @return bool result
   */
  public static boolean isRunning() {
    return instance != null;
  }

  /**
   * Removes a song from the current queue
   *
   * @param song the song to remove
   */
  public final void removeFromQueue(com.belnefen.playlist.Track song) {
    Playlist q = playlist;
    int realPosition = q.tracks.indexOf(song);
    com.belnefen.playlist.Track currentSong = q.currentTrack();
    if (realPosition >= 0) {
      q.tracks.remove(realPosition);
      // After removal the order is rebuilt as 0..n-1 and handed to the playlist's shuffle, so the
      // earlier shuffled order is discarded.
      q.order = new int[q.tracks.size()];
      for (int i = 0; i < q.tracks.size(); i++) {
        q.order[i] = i;
      }
      q.shuffle();
      if (song.equals(currentSong)) {
        // When the removed song was current, the song that moved into its index becomes current,
        // wrapping to 0 if the removed song was last; e.g. removing index 4 of 5 tracks leaves 4
        // and gives position 0. Otherwise the position follows the current song's id.
        q.position = realPosition == q.tracks.size() ? 0 : realPosition;
      } else {
        q.position = q.indexOfId(currentSong.trackId);
      }
      // Under shuffle the position is an index into order, so it is set to the slot holding the
      // current song. For a removed current song no slot matches, and the value set above stays.
      if (shuffle) {
        for (int i = 0; i < q.order.length; i++) {
          if (q.tracks.get(q.order[i]).trackId == currentSong.trackId) {
            q.position = i;
          }
        }
      }
    }
    // The spec's keys are rewritten from the queue in every case, so a saved queue reflects the
    // removal.
    getCurrentQueueItem().setKeys(playlist.getTrackIds());
  }

  /**
   * Moves item into another position in the play queue
   *
   * @param oldPosition the original position
   * @param newPosition the new position
   */
  public final void moveQueueItem(int oldPosition, int newPosition) {
    Playlist q = playlist;
    com.belnefen.playlist.Track currentSong = q.currentTrack();
    com.belnefen.playlist.Track tmp = q.tracks.get(oldPosition);

    // Shifts the tracks between the two positions by one and drops the moved track into the gap,
    // like remove then insert; e.g. moving 1 to 3 in [A, B, C, D, E] gives [A, C, D, B, E].
    if (oldPosition > newPosition) {
      for (int i = oldPosition; i > newPosition; --i) {
        q.tracks.set(i, q.tracks.get(i - 1));
      }
    } else {
      for (int i = oldPosition; i < newPosition; ++i) {
        q.tracks.set(i, q.tracks.get(i + 1));
      }
    }
    q.tracks.set(newPosition, tmp);

    // The position then follows the current song by id: its order slot under shuffle, its track
    // index otherwise.
    if (shuffle) {
      for (int i = 0; i < q.order.length; ++i) {
        if (q.tracks.get(q.order[i]).trackId == currentSong.trackId) {
          q.position = i;
        }
      }
    } else {
      q.position = q.indexOfId(currentSong.trackId);
    }
    getCurrentQueueItem().setKeys(playlist.getTrackIds());
  }

  /**
   * Sends an explicit ACTION_APPWIDGET_UPDATE to each widget provider with all of its placed
   * widget ids, so every instance redraws from the service state.
   */
  public final void updatePlayerWidgets() {
    Intent intent = new Intent(this, PlayerWidget.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    int ids[] = AppWidgetManager.getInstance(getApplication())
        .getAppWidgetIds(new ComponentName(getApplication(), PlayerWidget.class));
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    sendBroadcast(intent);

    Intent intent2 = new Intent(this, PlayerWidgetSmall.class);
    intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    int ids2[] = AppWidgetManager.getInstance(getApplication())
        .getAppWidgetIds(new ComponentName(getApplication(), PlayerWidgetSmall.class));
    intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
    sendBroadcast(intent2);
  }

  /**
   * The first call stores the current time as the first use (-9999 means none yet) and returns
   * false. Later calls return true once 432 000 000 ms have passed since then.
   */
  private boolean isTrialExpired() {
    long firstUseTime = BillingManager.loadDate(this);
    if (firstUseTime == -9999L) {
      BillingManager.saveDate(this, System.currentTimeMillis());
    } else if (firstUseTime + 432000000L < System.currentTimeMillis()) {
      // five days after the first use
      return true;
    }
    return false;
  }

  /**
   * Restarts after a stop. Streaming reloads the current mix from the API when a network is
   * available, and otherwise pauses with a toast. Local playback replays the playlist's current
   * song.
   */
  public final void resumePlayback() {
    if (playbackMode == PlaybackMode.STREAMING) {
      if (currentMix != null) {
        if (NetworkUtils.isNetworkAvailable()) {
          loadMix(currentMix);
        } else {
          pause();
          showToast(getResources().getString(R.string.no_network));
        }
      }
    } else {
      sendPlayMessage(PlaybackAction.PLAY);
    }
  }

  /**
   * Both methods hand the spec to the service thread: MESSAGE_LOAD replaces the playlist without
   * playing, and MESSAGE_ENQUEUE below merges into it.
   */
  public final void addToQueue(ListSpec spec) {
    handler.sendMessage(handler.obtainMessage(MESSAGE_LOAD, spec));
  }

  public final void queueSongs(ListSpec spec) {
    handler.sendMessage(handler.obtainMessage(MESSAGE_ENQUEUE, spec));
  }

  /**
   * 0, 1 and 2 index dctLevels and dctGains (headphone, speaker and car, by their preference
   * keys); 3 is bypass.
   */
  public int dctMode = 0;
  private int crossFeedLevel = 10;

  /**
   * Static so the static getters can read them; both stay null until loadAudioSettings runs in
   * onCreate.
   */
  private static int dctLevels[];
  private static int dctGains[];
  public PlayerStateListener playerStateListener = null;
  public EqSliderListener eqSliderListener = null;
  public StateListener stateListener = null;
  /**
   * Upper bound for MediaButtonObserver's retries; onStartCommand resets the count.
   */
  private static int mediaButtonRetryLimit = 50;

  /**
   * Restores audio settings from preferences into the engine in a fixed order: DCT levels, gains
   * and mode, then crossfeed, then shuffle and repeat, then the equalizer. Several setters called
   * here write their values back to preferences.
   */
  private void loadAudioSettings() {
    dctLevels = new int[3];
    dctLevels[0] = PreferencesHelper.getModeValue(this, "belnefen_mode_headphone");
    dctLevels[1] = PreferencesHelper.getModeValue(this, "belnefen_mode_speaker");
    dctLevels[2] = PreferencesHelper.getModeValue(this, "belnefen_mode_car");

    dctGains = new int[3];
    dctGains[0] = PreferencesHelper.getGain(this, "belnefen_gain_headphone");
    dctGains[1] = PreferencesHelper.getGain(this, "belnefen_gain_speaker");
    dctGains[2] = PreferencesHelper.getGain(this, "belnefen_gain_car");

    dctMode = PreferencesHelper.getDctMode(this);
    // mode 3 is bypass
    if (PreferencesHelper.isDctEnabled(this) && dctMode != 3) {
      // DCT is applied only when it is enabled and not in bypass; setDctModeAndLevel and
      // setDctGain push the saved level and gain for the mode and save them back. Otherwise the
      // engine's DCT is turned off and dctMode is forced to 3.
      audioEffects.setDctEnabled(true);
      setDctModeAndLevel(dctMode, dctLevels[dctMode]);
      setDctGain(dctMode, dctGains[dctMode]);
    } else {
      audioEffects.setDctEnabled(false);
      dctMode = 3;
    }

    crossFeedLevel = PreferencesHelper.getCrossfeed(this);
    setCrossFeedLevel(crossFeedLevel);

    // The 1000 Hz high cut applies only when the mode is 0.
    applyCrossFeedHighCut();

    shuffle = PreferencesHelper.isShuffle(this);
    repeatMode = PreferencesHelper.getRepeat(this);

    eqLevels = PreferencesHelper.getEqualizer(this);
    eqPreset = PreferencesHelper.getEqType(this);
    eqEnabled = PreferencesHelper.isEqStatus(this);

    float preCurve1[] = PreferencesHelper.getFloatArray(this, "belnefen_eq_pre1");
    float preCurve2[] = PreferencesHelper.getFloatArray(this, "belnefen_eq_pre2");
    float preCurve3[] = PreferencesHelper.getFloatArray(this, "belnefen_eq_pre3");

    // Custom curves are handed to EqualizerPresets before any preset is applied.
    EqualizerPresets.setCustomCurve1(preCurve1);
    EqualizerPresets.setCustomCurve2(preCurve2);
    EqualizerPresets.setCustomCurve3(preCurve3);

    // Preset 0 here only switches the equalizer on or off, since it maps to no factory preset. The
    // listed presets then get their saved band gains one by one, with index 0 as pre-gain. Every
    // other preset is reapplied from the engine's factory set, which also refreshes the sliders.
    applyEqPreset(0, eqEnabled);
    switch (eqPreset) {
      // presets that keep their own band levels
      case -1:
      case 81:
      case 0:
      case 1:
      case 2:
      case 3:
        for (int i = 0; i < eqLevels.length; i++) {
          setEqBandGain(i, eqLevels[i]);
        }
        break;
      default:
        applyEqPreset(eqPreset, eqEnabled);
        break;
    }

  }

  private CountDownTimer dctTimer = null;
  /**
   * Starting counters in milliseconds: 3 600 000 (one hour) and 300 000 (five minutes) below.
   * startTrialCountdown replaces them with the saved values.
   */
  private long dctRemainingMs = 3600000L;
  /**
   * Read from preferences when the service object is constructed.
   */
  private boolean dctTimerEnabled = PreferencesHelper.isReviewActiveCheck(this);

  private CountDownTimer eqTimer = null;
  private long eqRemainingMs = 300000L;
  private boolean eqTimerEnabled = PreferencesHelper.isPurchaseReviewActiveCheck(this);

  private CountDownTimer dctTrialTimer = null;
  private CountDownTimer eqTrialTimer = null;

  /**
   * Stops the sleep timer and purges its queue; the counters are zeroed even when no timer was
   * running.
   */
  public final void cancelPlaybackTimer() {
    if (playbackTimer != null) {
      playbackTimer.cancel();
      playbackTimer.purge();
      playbackTimer = null;
    }
    timerRemaining = 0L;
    timerTicks = 0;
  }

  /**
   * The sleep timer's task, run every second: it counts timerRemaining down and reports the seconds
   * left as "sleep_process"; at zero it pauses playback, cancels the timer, clears the saved choice
   * and sends "sleep_end".
   */
  public final TimerTask getPlaybackTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        timerRemaining--;
        Intent intent = new Intent("sleep_process");
        intent.putExtra("sleep_val", timerRemaining);
        LocalBroadcastManager.getInstance(PlaybackService.this).sendBroadcast(intent);
        if (timerRemaining <= 0) {
          // The TimerTask runs on the Timer's thread, so pausing and the end broadcast are posted
          // to the main thread.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              if (isPlaying()) pause();
              cancelPlaybackTimer();
              PreferencesHelper.saveSleepTimer(PlaybackService.this, 0);
              sendLocalBroadcast("sleep_end");
            }
          });
        }
      }
    };
  }

  public final void sendPauseMessage(ListSpec spec) {
    // playbackReady stays false until MESSAGE_PAUSE has loaded the spec paused; onStartCommand's
    // widget start uses this path.
    playbackReady = false;
    handler.sendMessage(handler.obtainMessage(MESSAGE_PAUSE, spec));
  }

  private SoundEngine audioEffects = null;
  public Timer playbackTimer = null;
  public long timerRemaining = 0L;
  public int timerTicks = 0;
  private Toast toast = null;

  /**
   * Reads the decoder's sample time in microseconds and returns milliseconds, e.g. 12 345 678 µs
   * gives 12 345 ms. Returns 0 whenever sound is not playing, including while paused.
   */
  public final long getPositionMs() {
    long positionMs;
    if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
      AudioDecoder decoder = this.audioPlayer;
      long positionUs;
      // FLAC on Samsung devices is timed by the native engine
      if (Build.BRAND.equals("samsung") && decoder.trackFormat.getString("mime").equals("audio/flac")) {
        SoundEngine engine = decoder.soundEngine;
        positionUs = (long) engine.core.getSampleTimeUsec(engine.handle);
      } else {
        positionUs = decoder.extractor.getSampleTime();
      }
      positionMs = positionUs / 1000L;
    } else {
      positionMs = 0L;
    }
    return positionMs;
  }

  /**
   * Linear scan of the loaded tracks; returns the first match by id, or null.
   */
  public final com.belnefen.playlist.Track findSongById(long songId) {
    Playlist q = playlist;
    for (int i = 0; i < q.tracks.size(); ++i) {
      if (q.tracks.get(i).trackId == songId) {
        return q.tracks.get(i);
      }
    }
    return null;
  }

  public final com.belnefen.playlist.Track getCurrentSong() {
    synchronized (queueLock) {
      return playlist.currentTrack();
    }
  }

  /**
   * Returns different things per mode: the current stream track's id when streaming, the playlist
   * position when local.
   */
  public final long getCurrentPosition() {
    return playbackMode == PlaybackMode.STREAMING ? currentTrack.getId() : playlist.position;
  }

  /**
   * One-based position for display.
   */
  public final int getQueuePosition() {
    return playlist.position + 1;
  }

  /**
   * position is in thousandths of the duration, so 240 000 000 µs with position 500 seeks to 120
   * 000 000 µs. flushPending is raised and the engine session is reset with a 0.2 fade-in. On the
   * brand and FLAC case the reset takes the offset, matching how getPositionMs reads time there.
   * Queued AudioTrack data is then flushed.
   */
  public final void seekTo(int position) {
    if (this.audioPlayer != null) {
      long positionUs = this.audioPlayer.durationUs * position / 1000L;
      AudioDecoder decoder = this.audioPlayer;
      if (decoder.extractor != null) {
        // Playback restarts at the sync sample nearest the target.
        decoder.extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        decoder.flushPending = true;
        SoundEngine engine = decoder.soundEngine;
        if (Build.BRAND.equals("samsung") && decoder.trackFormat.getString("mime").equals("audio/flac")) {
          engine.core.sessionResetWithOffset(engine.handle, positionUs);
          engine.core.enableFadeIn(engine.handle, 0.2F);
        } else {
          engine.core.sessionReset(engine.handle);
          engine.core.enableFadeIn(engine.handle, 0.2F);
        }
        if (decoder.audioTrack != null) {
          decoder.audioTrack.flush();
        }
      }
    }
  }

  /**
   * Streaming always counts as one item, so getCurrentQueueItem returns playlist.spec even while a
   * mix plays.
   */
  public final int getQueueSize() {
    return (playbackMode == PlaybackMode.STREAMING) ? 1 : playlist.size();
  }

  /**
   * Moves forward without wrapping; returns false on an empty queue or at the last item, e.g. size
   * 3 and position 2.
   */
  public final boolean advanceQueue() {
    boolean result = false;
    if (playlist.size() != 0 && playlist.size() != (playlist.position + 1)) {
      ++playlist.position;
      playbackReady = false;
      sendPlayMessage(PlaybackAction.PLAY);
      result = true;
    }
    return result;
  }

  /**
   * Streaming asks the API for the next track on a new thread and returns true at once;
   * "end_of_tracks" switches to the next mix, and other API messages are shown as toasts. Local
   * playback advances, wrapping from the last index to 0, and keeps a paused player paused.
   * Returns false only for an empty or null local queue.
   */
  public final boolean skipNext() {
    boolean result = false;
    if (playbackMode == PlaybackMode.STREAMING) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {

            EightTracksClient apiClient = BelnefenApplication.getApiClient();

            String playToken = apiClient.getPlayToken();

            if (playToken != null) {
              Track track = apiClient.nextTrack(playToken, currentMix.getId());

              if (track != null && track.getUrl() != null) {
                playTrack(track);
              }
            }
          } catch (ApiException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
              if (e.getMessage().equals("end_of_tracks")) {
                handler.sendEmptyMessage(MESSAGE_NEXTMIX);
              } else {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    showToast(e.getMessage());
                  }
                });
              }
            }
          } catch (UtilityException e) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                showToast(getResources().getString(R.string.no_network));
              }
            });
          }
        }
      }).start();
      result = true;

    } else if (playlist != null && playlist.size() != 0) {
      if (playlist.position == (playlist.size() - 1)) {
        playlist.position = 0;
      } else {
        ++playlist.position;
      }
      playbackReady = false;
      sendPlayMessage(isPaused() ? PlaybackAction.PAUSE : PlaybackAction.PLAY);
      result = true;
    }

    return result;
  }

  /**
   * Streaming has no previous track: nothing happens, but true is returned. Local playback steps
   * back, wrapping from 0 to the last index, and keeps the paused state.
   */
  public final boolean skipPrevious() {
    boolean result;

    if (playbackMode == PlaybackMode.STREAMING) {

      result = true;

    } else if (playlist != null && playlist.size() != 0) {
      if (playlist.position == 0) {
        playlist.position = playlist.size() - 1;
      } else {
        --playlist.position;
      }
      playbackReady = false;
      sendPlayMessage(isPaused() ? PlaybackAction.PAUSE : PlaybackAction.PLAY);
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Repaints widgets, notification and lock-screen metadata for the current mode, and returns
   * playbackReady, which onAudioFocusChange uses as a condition to resume.
   */
  public final boolean refreshPlayback() {
    updatePlayerWidgets();
    if (playbackMode == PlaybackMode.STREAMING) {
      updateNotification(true, null);
    } else {
      updateNotification(true, getCurrentSong());
    }

    if (playbackMode == PlaybackMode.STREAMING) {
      scheduleMetadataUpdate(null);
    } else {
      scheduleMetadataUpdate(getCurrentSong());
    }

    return playbackReady;
  }

  /**
   * Sounding means a live decoder thread that is neither stopping nor paused; a thread loaded
   * paused counts as not playing.
   */
  public final boolean isPlaying() {
    boolean result = false;
    if (this.audioPlayer != null) {
      AudioDecoder decoder = this.audioPlayer;
      if (decoder.playThread != null && decoder.playThread.isAlive() && !decoder.stopRequested && !decoder.paused) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Clears paused first so the woken thread sees it, then restarts the AudioTrack and notifies
   * pauseLock. With no live thread, only the flag changes. Surfaces are updated and the review
   * countdown restarts in both cases.
   */
  public final void resume() {
    if (instance != null) {
      requestAudioFocus();
      AudioDecoder decoder = this.audioPlayer;
      if (decoder.paused) {
        decoder.paused = false;
        if (decoder.playThread != null && decoder.playThread.isAlive()) {
          if (decoder.audioTrack != null) {
            decoder.audioTrack.play();
          }
          // wake the decoder thread waiting while paused
          synchronized (decoder.pauseLock) {
            decoder.pauseLock.notify();
          }
        }
      }

      if (playerStateListener != null) {
        playerStateListener.onPlayerStateChanged(1);
      }
      if (this.remoteClient != null) {
        this.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
      }
      updatePlayerWidgets();
      if (playbackMode == PlaybackMode.STREAMING) {
        updateNotification(true, null);
      } else {
        updateNotification(true, getCurrentSong());
      }
      startTrialCountdown();
    }
  }

  /**
   * Sets paused, pauses the AudioTrack and interrupts the thread so it can reach its paused wait.
   * Surfaces are updated and the trial counters saved even when the decoder was already paused.
   */
  public final void pause() {
    if (instance != null) {
      if (this.audioPlayer != null) {
        AudioDecoder decoder = this.audioPlayer;
        if (!decoder.paused) {
          decoder.paused = true;
          if (decoder.playThread != null && decoder.playThread.isAlive()) {
            if (decoder.audioTrack != null) {
              decoder.audioTrack.pause();
            }
            decoder.playThread.interrupt();
          }
        }
      }

      if (playerStateListener != null) {
        playerStateListener.onPlayerStateChanged(2);
      }
      if (remoteClient != null) {
        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
      }
      updatePlayerWidgets();
      if (playbackMode == PlaybackMode.STREAMING) {
        updateNotification(true, null);
      } else {
        updateNotification(true, getCurrentSong());
      }

      stopDctTimer();
      stopEqTimer();
    }
  }

  /**
   * Reads the flag directly, so audioPlayer must be non-null; onDestroy sets it to null.
   */
  public final boolean isPaused() {
    return audioPlayer.paused;
  }

  public final ListSpec getCurrentQueueItem() {
    // Null only when the local queue is empty.
    return getQueueSize() > 0 ? playlist.spec : null;
  }

  public static boolean isShuffleEnabled() {
    return shuffle;
  }

  /**
   * Returns the repeat icon; unless {@code current} is set, the repeat mode advances first.
   */
  public final int getRepeatIconRes(boolean current, boolean lightTheme) {
    int currentMode = repeatMode;
    int repeatIconRes = R.drawable.widget_btn_loop_normal;
    // The mode cycles 50 (one), 51 (off), 52 (all) and back to 50, and the icon returned is for
    // the mode after the step; e.g. current false with 51 moves to 52 and returns the repeat-on
    // icon. In the light theme, mode 51 keeps the plain loop drawable. An unknown mode is left as
    // it is and gets the off icon. The mode is saved even when current is true.
    switch (currentMode) {

      case 50:
        if (current) {
          repeatIconRes = lightTheme ? R.drawable.widget_btn_repeat_selected : R.drawable.icon_repeat_one;
        } else {
          if (!lightTheme) {
            repeatIconRes = R.drawable.icon_repeat_off;
          }
          currentMode = 51;
        }
        break;

      case 51:
        if (current) {
          if (!lightTheme) {
            repeatIconRes = R.drawable.icon_repeat_off;
          }
        } else {
          repeatIconRes = lightTheme ? R.drawable.widget_btn_loop_on_normal : R.drawable.icon_repeat_on;
          currentMode = 52;
        }
        break;

      case 52:
        if (current) {
          repeatIconRes = lightTheme ? R.drawable.widget_btn_loop_on_normal : R.drawable.icon_repeat_on;
        } else {
          currentMode = 50;
          repeatIconRes = lightTheme ? R.drawable.widget_btn_repeat_selected : R.drawable.icon_repeat_one;
        }
        break;

      default:
        repeatIconRes = lightTheme ? R.drawable.widget_btn_loop_normal : R.drawable.icon_repeat_off;
        break;
    }

    repeatMode = currentMode;
    PreferencesHelper.saveRepeat(this, currentMode);
    return repeatIconRes;
  }

  /**
   * Widget drawable for the mode as it stands; 51 and unknown modes use the plain loop drawable.
   */
  public static int getRepeatButtonRes() {
    int result = R.drawable.widget_btn_loop_normal;
    switch (repeatMode) {
      case 50:
        result = R.drawable.widget_btn_repeat_selected;
        break;
      case 52:
        result = R.drawable.widget_btn_loop_on_normal;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * With current true it returns the icon for the shuffle state as it is; with false, the icon for
   * the state a toggle would give. For example, shuffle on, current false and dark theme gives
   * icon_shuffle_off. In the light theme, an on state uses the selected widget drawable.
   */
  public static int getShuffleIconRes(boolean current, boolean light) {
    int result = R.drawable.widget_btn_shuffle_selected;
    if (shuffle) {
      if (current) {
        if (!light) {
          result = R.drawable.icon_shuffle_on;
        }
      } else {
        result = light ? R.drawable.widget_btn_shuffle_normal : R.drawable.icon_shuffle_off;
      }
    } else if (current) {
      result = light ? R.drawable.widget_btn_shuffle_normal : R.drawable.icon_shuffle_off;
    } else if (!light) {
      result = R.drawable.icon_shuffle_on;
    }
    return result;
  }

  /**
   * Widget drawable for the shuffle flag as it stands.
   */
  public static int getShuffleButtonRes() {
    return shuffle ? R.drawable.widget_btn_shuffle_selected : R.drawable.widget_btn_shuffle_normal;
  }

  /**
   * Turning shuffle on reshuffles order and swaps the slot holding the current track index into
   * slot 0, so the playing song stays current at position 0; e.g. order [3, 0, 2, 1] with position
   * 2 becomes [2, 0, 3, 1] with position 0. Turning it off maps the slot back to a track index, so
   * position 0 in that order gives 2. Nothing changes or is saved while order is null.
   */
  public final boolean setShuffle(boolean value) {
    boolean result = false;
    if (value) {
      Playlist q = playlist;
      if (q.order != null) {
        int position = q.position;
        q.shuffle();
        for (int i = 0; i < q.order.length; ++i) {
          if (q.order[i] == position) {
            int tmp = q.order[0];
            q.order[0] = q.order[i];
            q.order[i] = tmp;
            break;
          }
        }
        q.position = 0;
        result = true;
      }
    } else {
      Playlist q = playlist;
      if (q.order != null) {
        q.position = q.order[q.position];
        result = true;
      }
    }

    if (result) {
      shuffle = value;
      PreferencesHelper.saveShuffle(this, value);
    }

    return result;
  }

  /**
   * Sets and saves the flag without touching the playlist order, unlike setShuffle.
   */
  public final void enableShuffle() {
    shuffle = true;
    PreferencesHelper.saveShuffle(this, true);
  }

  /**
   * Queue spec and track id saved by saveState; -9999 means no track id to write over lExtraArg.
   */
  public ListSpec savedQueueItem = null;
  public long savedTrackId = -9999L;

  /**
   * Persists the saved queue spec, skipping the hand-built demo (16) and single-file (17) types.
   * The equalizer preset, levels and switch are persisted in every case.
   */
  public final void saveState() {
    if (savedQueueItem != null && savedQueueItem.type != 16 && savedQueueItem.type != 17) {
      if (savedTrackId != -9999L) {
        savedQueueItem.lExtraArg = savedTrackId;
      }
      PreferencesHelper.saveConfig(this, savedQueueItem);
    }

    PreferencesHelper.saveEqType(this, eqPreset);
    PreferencesHelper.saveEqualizer(this, eqLevels);
    PreferencesHelper.saveEqStatus(this, eqEnabled);
  }

  public final TrackInfo getSongInfo() {
    TrackInfo si = new TrackInfo();

    com.belnefen.playlist.Track song = getCurrentSong();
    if (song != null) {
      si.artist = song.artist;
      si.title = song.title;
      si.album = song.album;
      si.path = song.path;
      String path = song.path;
      // Format is the text after the last dot, upper-cased: "song.flac" gives "FLAC". A path
      // without a dot gives the whole path upper-cased, since lastIndexOf returns -1.
      si.format = path.substring(path.lastIndexOf(".") + 1, path.length()).toUpperCase();

      si.sampleRate = audioPlayer.sampleRate > 0 ? audioPlayer.sampleRate + getString(R.string.hz) : null;
      long duration = song.duration;
      // A stored duration of 0 is read from the file in microseconds and turned into milliseconds;
      // the formatter takes seconds, so 185 000 ms shows as 3:05.
      if (duration == 0L) {
        try {
          duration = MediaHelper.getAudioDurationUs(song.path) / 1000L;
        } catch (Exception e) {
        }
      }
      si.duration = DateUtils.formatElapsedTime(new StringBuilder(), duration / 1000L);
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try {
        retriever.setDataSource(song.path);
        // Bitrate from metadata is in bits per second and shown in thousands: 320000 gives "320"
        // plus the unit string. If the file cannot be opened, the info returns without a bitrate;
        // the retriever is released in every case.
        String bitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitRate != null) {
          int bit = Integer.valueOf(bitRate);
          if (bit > 0) {
            si.bitRate = String.valueOf(bit / 1000) + getString(R.string.bps);
          }
        }
      } catch (Exception e) {
        return si;
      } finally {
        try {
          retriever.release();
        } catch (Exception e) {
        }
      }
    }
    return si;
  }

  /**
   * Format comes from the decoder's MIME type, then the URL's extension, then a single space;
   * duration comes from durationUs in whole seconds. currentTrack and audioPlayer must be set.
   */
  public final TrackInfo getStreamInfo() {
    TrackInfo si = new TrackInfo();
    si.artist = currentTrack.getPerformer();
    si.title = currentTrack.getName();
    si.album = currentTrack.getReleaseName();
    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(audioPlayer.mimeType);
    if (extension == null) {
      extension = MimeTypeMap.getFileExtensionFromUrl(currentTrack.getUrl());
    }
    si.format = extension != null ? extension.toUpperCase() : " ";
    si.sampleRate = audioPlayer.sampleRate > 0 ? audioPlayer.sampleRate + getString(R.string.hz) : null;
    si.duration = DateUtils.formatElapsedTime(new StringBuilder(), audioPlayer.durationUs / 1000000L);
    return si;
  }

  /**
   * Plays the song with the given id in the currently loaded queue
   *
   * @param songId the id of the song
   * @return the index of the song
   */
  public final int jumpToSong(long songId) {
    int index = playlist.selectById(songId);
    // playbackReady stays false until MESSAGE_PLAY has prepared the song.
    playbackReady = false;
    sendPlayMessage(PlaybackAction.PLAY);
    return index;
  }

  /**
   * Gets the index of the currently playing song
   *
   * @return an integer containing the current index
   */
  public final int getDisplayedIndex() {
    Playlist q = playlist;
    int index = q.position;
    // Under shuffle, position is a slot in order, so the current track's index in tracks is looked
    // up by id; the first match wins.
    if (shuffle) {
      long currentId = q.currentTrack().trackId;
      for (int i = 0; i < q.tracks.size(); ++i) {
        if (q.tracks.get(i).trackId == currentId) {
          return i;
        }
      }
    }
    return index;
  }

  public final File[] getMediaFolders() {
    // Returns a copy as an array, or null before the first reload.
    return (mediaFolders == null) ? null : mediaFolders.toArray(new File[mediaFolders.size()]);
  }

  /**
   * Synchronized against concurrent calls. Marks the library clean, gives mediaFolders a fresh
   * list and empties allMusicFolders. Then, on a new thread, it reads artists and albums from the
   * media store into fresh maps, lists the music folders and posts MESSAGE_RELOAD_LIBRARY to the
   * service thread.
   */
  public final synchronized void reloadLibrary() {
    mediaDirty = false;
    // A new list, since the service thread may still be walking the old one.
    mediaFolders = new ArrayList<File>();

    if (allMusicFolders == null) allMusicFolders = new ArrayList<File>();
    else if (allMusicFolders.size() > 0) allMusicFolders.clear();

    new Thread(new Runnable() {
      @Override
      public void run() {
        // the result of this first query is not used
        QueryParams prefetchParams = MediaHelper.buildMusicQuery(3, "invalid-x", -9999L, "invalid-x");
        getContentResolver().query(prefetchParams.uri, prefetchParams.projection, prefetchParams.selection.toString(),
            prefetchParams.selectionArgs, prefetchParams.sortOrder);

        QueryParams artistParams = MediaHelper.buildMusicQuery(1, "invalid-x", -9999L, "invalid-x");
        Cursor artistCursor = getContentResolver().query(artistParams.uri, artistParams.projection, artistParams.selection.toString(),
            artistParams.selectionArgs, artistParams.sortOrder);

        QueryParams albumParams = MediaHelper.buildMusicQuery(2, "invalid-x", -9999L, "invalid-x");
        Cursor albumCursor = getContentResolver().query(albumParams.uri, albumParams.projection, albumParams.selection.toString(),
            albumParams.selectionArgs, albumParams.sortOrder);
        if (artistMap != null) {
          artistMap.clear();
        }
        if (albumMap != null) {
          albumMap.clear();
        }
        // The maps are replaced, not reused; code still holding an old map sees it emptied.
        artistMap = new HashMap<Long, String[]>();
        albumMap = new HashMap<Long, String[]>();

        if (artistCursor != null) {

          while (artistCursor.moveToNext()) {
            // Columns are looked up by name on every row; values are stored as strings, so counts
            // such as number_of_albums stay text.
            artistMap.put(artistCursor.getLong(artistCursor.getColumnIndex("_id")),
                new String[] {artistCursor.getString(artistCursor.getColumnIndex("artist")),
                    artistCursor.getString(artistCursor.getColumnIndex("number_of_albums"))});
          }
          artistCursor.close();
        }

        if (albumCursor != null) {

          while (albumCursor.moveToNext()) {
            albumMap.put(albumCursor.getLong(albumCursor.getColumnIndex("_id")),
                new String[] {albumCursor.getString(albumCursor.getColumnIndex("artist")),
                    albumCursor.getString(albumCursor.getColumnIndex("album")),
                    albumCursor.getString(albumCursor.getColumnIndex("numsongs"))});
          }
          albumCursor.close();
        }

        // The false and true arguments give the two lists; the handler message is sent only after
        // both are in place.
        mediaFolders = MediaHelper.listMusicFolders(getApplicationContext(), false);
        allMusicFolders = MediaHelper.listMusicFolders(getApplicationContext(), true);
        handler.sendMessage(handler.obtainMessage(MESSAGE_RELOAD_LIBRARY));
      }
    }).start();

  }

  /**
   * False until the first MESSAGE_RELOAD_LIBRARY. onCreate loads settings and the library only
   * while it is false, and the first reload decides whether receivers are registered.
   */
  private boolean started = false;
  /**
   * False while a source is being switched; notification skip actions, the toggle action and the
   * session's onPlay check it.
   */
  public boolean playbackReady = false;

  /**
   * Set by a widget start in onStartCommand; broadcast once and then cleared by
   * MESSAGE_SEND_WIDGET_INTENT.
   */
  private Intent widgetIntent;
  private Intent smallWidgetIntent;

  public final void unregisterRemoteClient() {
    // Unregisters the pre-Lollipop client and the media button receiver together; a second call
    // does nothing.
    if (remoteClient != null) {
      audioManager.unregisterRemoteControlClient(remoteClient);
      remoteClient = null;
      unregisterMediaButton();
    }
  }

  public final void unregisterReceivers() {
    // Each part is guarded, so a second call does nothing. folderObservers is set to null, so
    // registerFolderObservers builds a new list next time.
    if (mountReceiver != null) {
      unregisterReceiver(mountReceiver);
      mountReceiver = null;
    }

    if (mediaObserver != null) {
      MediaObserver observer = mediaObserver;
      observer.context.getContentResolver().unregisterContentObserver(observer);
      mediaObserver = null;
    }

    if (folderObservers != null && folderObservers.size() > 0) {
      for (FileObserver observer : folderObservers) {
        observer.stopWatching();
      }
      folderObservers.clear();
    }
    folderObservers = null;
  }

  /**
   * Registers a receiver for storage mount, unmount and eject. The filter declares the file
   * scheme, which these broadcasts carry in their data, so they match. Each event restarts a 15
   * 000 ms delay before MESSAGE_SYNC_LIBRARY. MediaObserver registers itself in its constructor,
   * and the folder observers are rebuilt.
   */
  public final void registerReceivers() {
    if (mountReceiver == null) {
      mountReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
              Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
              Intent.ACTION_MEDIA_EJECT.equals(action)) {
            handler.removeMessages(MESSAGE_SYNC_LIBRARY);
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SYNC_LIBRARY), 15000);
          }
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_EJECT);
      filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      filter.addDataScheme("file");

      registerReceiver(mountReceiver, filter);
    }

    if (mediaObserver == null) {
      mediaObserver = new MediaObserver(this);
    }

    registerFolderObservers();
  }

  /**
   * Bypass (3) reads as 0; other modes index the arrays loadAudioSettings filled.
   */
  public static int getDctLevelForMode(int index) {
    return index == 3 ? 0 : dctLevels[index];
  }

  public static int getDctGainForMode(int index) {
    return index == 3 ? 0 : dctGains[index];
  }

  /**
   * Crossfeed counts only in mode 0, the headphone mode; every other mode reports 0.
   */
  public final int getEffectiveCrossFeed() {
    return (dctMode != 0) ? 0 : crossFeedLevel;
  }

  public final boolean isDctEnabled() {
    SoundEngine engine = audioEffects;
    return engine.core.getEnableDCT(engine.handle);
  }

  /**
   * Applies a DCT level to a mode and makes that mode current. It saves DCT as enabled, saves the
   * mode and the level under the mode's key, and pushes both to the engine. It also reports effect
   * 0 to the listener, starts the trial countdown when DCT is not bought and the trial period is
   * over, and logs an analytics event. Mode 3 is ignored.
   */
  public final void setDctModeAndLevel(int newDctMode, int dctValue) {
    if (newDctMode != 3) {
      PreferencesHelper.saveDctEnabled(this, true);

      this.dctMode = newDctMode;
      PreferencesHelper.saveDctMode(this, newDctMode);

      SoundEngine engine = audioEffects;
      engine.core.setDctParams(engine.handle, dctValue, newDctMode);
      dctLevels[this.dctMode] = dctValue;
      String prefKey = null;
      switch (this.dctMode) {
        case 0:
          prefKey = "belnefen_mode_headphone";
          break;
        case 1:
          prefKey = "belnefen_mode_speaker";
          break;
        case 2:
          prefKey = "belnefen_mode_car";
          break;
        default:
          break;
      }

      PreferencesHelper.saveInt(this, prefKey, dctValue);

      if (playerStateListener != null) {
        playerStateListener.onEffectValueChanged(0, dctValue);
      }

      if (!BillingManager.isDctAvailable(this) && isTrialExpired()) {
        startDctTrialTimer();
      }

      int mode = this.dctMode;
      String dctModeName = "BYPASS";
      switch (mode) {
        case 0:
          dctModeName = "HEADPHONE";
          break;
        case 1:
          dctModeName = "SPEAKER";
          break;
        case 2:
          dctModeName = "CAR";
          break;
        default:
          break;
      }
      if (mode != 3) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Mode", dctModeName);
        articleParams.put("DCT value", String.valueOf(dctValue));
        FlurryAgent.logEvent("DCT Information", articleParams);
      }
    }
  }

  /**
   * Pushes crossfeed to the engine and saves it; the listener hears of it as effect 2 only in mode
   * 0, where crossfeed applies.
   */
  public final void setCrossFeedLevel(int value) {
    SoundEngine engine = audioEffects;
    engine.core.setCrossFeedLevel(engine.handle, value);
    crossFeedLevel = value;
    PreferencesHelper.saveCrossfeed(this, value);
    if (playerStateListener != null && dctMode == 0) {
      playerStateListener.onEffectValueChanged(2, value);
    }
  }

  /**
   * Sets a 1000 Hz cutoff only in mode 0; other modes leave the engine as it is.
   */
  public final void applyCrossFeedHighCut() {
    if (dctMode == 0) {
      SoundEngine engine = audioEffects;
      engine.core.setCrossFeedHighCutFc(engine.handle, 1000.0F);
    }
  }

  /**
   * Like setDctModeAndLevel, but for the output gain: it saves and applies the gain for the mode,
   * makes the mode current and reports effect 1. Mode 3 is ignored.
   */
  public final void setDctGain(int newDctMode, int newDctGain) {
    if (newDctMode != 3) {
      PreferencesHelper.saveDctEnabled(this, true);
      this.dctMode = newDctMode;
      PreferencesHelper.saveDctMode(this, newDctMode);

      SoundEngine engine = audioEffects;
      engine.core.setOutGainLevel(engine.handle, newDctGain);
      dctGains[this.dctMode] = newDctGain;

      String prefKey = null;
      switch (this.dctMode) {
        case 0:
          prefKey = "belnefen_gain_headphone";
          break;
        case 1:
          prefKey = "belnefen_gain_speaker";
          break;
        case 2:
          prefKey = "belnefen_gain_car";
          break;
        default:
          break;
      }

      PreferencesHelper.saveGain(this, prefKey, newDctGain);

      if (playerStateListener != null) {
        playerStateListener.onEffectValueChanged(1, newDctGain);
      }
    }
  }

  /**
   * Switching off forces bypass (3) and stops the trial timer. Switching on reads the mode back
   * from the engine and saves it if preferences differ. It then reports the level (0 if the engine
   * says DCT is off) and the gain to the listener. stateListener hears of both.
   */
  public final void setDctEnabled(boolean newEnabled) {
    audioEffects.setDctEnabled(newEnabled);
    PreferencesHelper.saveDctEnabled(this, newEnabled);

    if (!newEnabled) {
      dctMode = 3;
      cancelDctTrialTimer();
    } else {
      SoundEngine engine = audioEffects;
      dctMode = engine.core.getDctMode(engine.handle);

      if (dctMode != PreferencesHelper.getDctMode(this)) {
        PreferencesHelper.saveDctMode(this, dctMode);
      }

      if (this.playerStateListener != null) {
        playerStateListener.onEffectValueChanged(0, engine.core.getEnableDCT(engine.handle)
            ? engine.core.getDctLevel(engine.handle) : 0);
        playerStateListener.onEffectValueChanged(1, engine.core.getGainLevel(engine.handle));
      }

      if (!BillingManager.isDctAvailable(this) && isTrialExpired()) {
        startDctTrialTimer();
      }
    }
    if (stateListener != null) {
      stateListener.onStateChanged();
    }
  }

  /**
   * Index 0 is pre-gain and indexes 1 to 10 are bands, matching setEqBandGain.
   */
  public float[] eqLevels;
  public boolean eqEnabled;

  /**
   * Preset 4 by default, which maps to factory preset 7.
   */
  public int eqPreset = 4;

  /**
   * Switches the equalizer. Turning it on starts the trial countdown when it is not bought and the
   * trial period is over; turning it off stops that countdown. Sliders are told to reset.
   */
  public final void setEqEnabled(boolean enabled) {
    this.eqEnabled = enabled;
    audioEffects.setGeqEnabled(enabled);

    if (enabled && !BillingManager.isGeqAvailable(this) && isTrialExpired()) {
      startEqTrialTimer();
    }

    if (!enabled) {
      cancelEqTrialTimer();
    }

    if (eqSliderListener != null) {
      eqSliderListener.onEqReset();
    }
  }

  /**
   * Preset 0 switches the equalizer, then falls into the default branch. Presets 4 to 12 map to
   * engine factory presets (e.g. 6 to 9); pre-gain and the ten band levels are then read back to
   * the sliders through instance, which must be set. Presets 1 to 3 do nothing here. Other values
   * set no factory preset, but every value except 1 to 3 still runs the trial check.
   */
  public final void applyEqPreset(int newEqPreset, boolean newEnabled) {
    switch (newEqPreset) {
      case 0:
        audioEffects.setGeqEnabled(newEnabled);
        // fall through
      default: {
        SoundEngine engine = audioEffects;
        // map the preset to the engine's factory preset
        int factoryPreset = -1;
        switch (newEqPreset) {
          case 4:
            factoryPreset = 7;
            break;
          case 5:
            factoryPreset = 3;
            break;
          case 6:
            factoryPreset = 9;
            break;
          case 7:
            factoryPreset = 14;
            break;
          case 8:
            factoryPreset = 16;
            break;
          case 9:
            factoryPreset = 1;
            break;
          case 10:
            factoryPreset = 19;
            break;
          case 11:
            factoryPreset = 20;
            break;
          case 12:
            factoryPreset = 2;
            break;
          default:
            break;
        }
        if (factoryPreset != -1) {
          engine.core.setGeqFactoryPreset(engine.handle, factoryPreset);
          PlaybackService service = instance;
          service.updateEqSlider(0, engine.core.getGeqPreGaindB(engine.handle));

          for (int i = 0; i < 10; i++) {
            service.updateEqSlider(i + 1, engine.core.getGeqLevel(engine.handle, i));
          }
        }

        if (eqEnabled && !BillingManager.isGeqAvailable(this) && isTrialExpired()) {
          startEqTrialTimer();
        }
        break;
      }
      case 1:
      case 2:
      case 3:
        break;
    }
  }

  /**
   * Index 0 sets the pre-gain in dB; index n sets band n - 1, e.g. index 3 updates band 2.
   */
  public final void setEqBandGain(int bandIndex, float gain) {
    SoundEngine engine = audioEffects;
    if (bandIndex == 0) {
      engine.core.setGeqPreGaindB(engine.handle, gain);
    } else {
      int band = bandIndex - 1;
      engine.core.updateGeqLevel(engine.handle, band, gain);
    }

    if (eqEnabled && !BillingManager.isGeqAvailable(this) && isTrialExpired()) {
      startEqTrialTimer();
    }
  }

  private void updateEqSlider(int bandIndex, float gain) {
    if (eqSliderListener != null) {
      eqSliderListener.onEqSliderChanged(bandIndex, gain);
    }
  }

  /**
   * Type 2 only releases billing. Type 5 shows the result message, skipping response code -1005,
   * or a failure toast when there is no result, then releases billing. Other types are ignored.
   */
  @Override
  public final void onBillingResult(int purchaseType, PurchaseResult result, int productPrice) {
    switch (purchaseType) {
      case 2:
        BillingManager.dispose();
        break;
      case 5:
        if (result != null) {
          if (result.responseCode != -1005) {
            showToast(result.message);
          }
        } else {
          showToast(getString(R.string.inapp_purchase_fail));
        }
        BillingManager.dispose();
        break;
      default:
        break;
    }
  }

  /**
   * States sent by this class: 1 after sound starts or resumes, 2 on pause or a failed prepare, 3
   * on destroy, 4 then 5 around a decoder error, and 7 after a list loads. Effects: 0 DCT level, 1
   * gain, 2 crossfeed.
   */
  public interface PlayerStateListener {
    void onPlayerStateChanged(int playerState);

    void onEffectValueChanged(int effect, float value);
  }

  /**
   * Receives onEqReset when the equalizer is switched, and per-slider values when a factory preset
   * is applied; slider 0 is pre-gain.
   */
  public interface EqSliderListener {
    void onEqReset();

    void onEqSliderChanged(int sliderPosition, float value);
  }

  public interface StateListener {
    void onStateChanged();
  }

  private MediaButtonObserver mediaButtonObserver;
  ComponentName mediaButtonReceiver;
  private HeadsetReceiver headsetReceiver = new HeadsetReceiver();

  // Watches the system media button receiver setting and takes the media buttons back
  // while playing, up to a retry limit.
  private final class MediaButtonObserver extends ContentObserver {
    /**
     * Counts re-registrations since the last onStartCommand; changes are acted on while it is at
     * most 50, so 51 in all.
     */
    int retryCount = 0;
    PlaybackService service;
    ContentResolver resolver;

    MediaButtonObserver(PlaybackService service) {
      // The Handler is bound to the constructing thread's looper, the main thread in onCreate, and
      // the observer registers itself at once.
      super(new Handler());
      this.service = service;
      resolver = service.getContentResolver();
      resolver.registerContentObserver(
          Settings.System.getUriFor("media_button_receiver"), false, this);
    }

    @Override
    public final void onChange(boolean selfChange) {
      if (isRunning() && service.audioPlayer.isPlaying() && retryCount <= mediaButtonRetryLimit) {
        String currentReceiver = Settings.System.getString(resolver, "media_button_receiver");
        // Takes media buttons back only when the change came from elsewhere and the setting no
        // longer names this app's receiver.
        if (!selfChange && !currentReceiver.equals(service.mediaButtonReceiver.flattenToString())) {
          service.registerMediaButton();
        }
        retryCount++;
      }
    }
  }

  private void registerMediaButton() {
    audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
  }

  private void unregisterMediaButton() {
    if (mediaButtonReceiver != null) {
      audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
    }
  }

  private AudioManager audioManager;
  private AudioFocusState focusState;

  /**
   * Runs once per instance. It sets up billing, the service HandlerThread and handler, the
   * playlist, the decoder and its sound engine, and the media button and headset listeners, then
   * sets instance. instance must be set before loadAudioSettings, since applyEqPreset reaches the
   * sliders through it.
   */
  @Override
  public void onCreate() {
    if (instance == null) {

      BillingManager.initHelper(getApplicationContext(), this, 10001);

      HandlerThread ht = new HandlerThread("PlaybackService", Process.THREAD_PRIORITY_DEFAULT);
      ht.start();
      this.looper = ht.getLooper();
      this.handler = new Handler(looper, this);
      this.playlist = new Playlist(this);

      this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      this.audioPlayer = new AudioDecoder(this);
      // Effects and decoding share the decoder's own SoundEngine.
      this.audioEffects = this.audioPlayer.soundEngine;

      mediaButtonObserver = new MediaButtonObserver(this);
      this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      mediaButtonReceiver = new ComponentName(getPackageName(), HeadsetReceiver.class.getName());

      // Headset plugs, Bluetooth headset connection changes and audio-becoming-noisy broadcasts go
      // to HeadsetReceiver until onDestroy unregisters it.
      IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
      receiverFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
      receiverFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      registerReceiver(headsetReceiver, receiverFilter);

      this.playbackMode = PlaybackMode.LOCAL;
      this.focusState = new AudioFocusState();

      // The analytics session opened here is closed in onDestroy.
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

      PlaybackService.instance = this;

      // Settings and the library load only before the first library reload has finished.
      if (!this.started) {
        loadAudioSettings();
        reloadLibrary();
      }
    }
  }

  /**
   * Handles the notification's button actions, the launch action and widget starts. Every action
   * except close then reclaims the media buttons and, before Lollipop, sets up the
   * RemoteControlClient. START_NOT_STICKY means the system does not recreate the service after
   * killing it unless another start arrives.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.belnefen.dct.CLOSE_NOTIFICATION".equals(action)) {
        stopSelf();
        PlayerActivity.popupEnabled = true;
      } else if ("com.belnefen.dct.PREVIOUS_NOTIFICATION".equals(action)) {
        if (playbackReady) skipPrevious();
      } else if ("com.belnefen.dct.NEXT_NOTIFICATION".equals(action)) {
        if (playbackReady) skipNext();
      } else if ("com.belnefen.dct.TOGGLE_PLAYBACK_NOTIFICATION".equals(action)) {
        // Toggle: pause while sounding, restart after a stop, resume a ready paused player,
        // otherwise report that there is no playlist.
        if (isPlaying()) {
          pause();
        } else if (audioPlayer.stopRequested) {
          resumePlayback();
        } else if (isPaused() && playbackReady) {
          resume();
        } else {
          showToast(getResources().getString(R.string.no_playlist));
        }
      } else if ("com.belnefen.dct.ACTION_LAUNCH_PLAYERACTIVITY".equals(action)) {
        // Closing system dialogs collapses the notification shade before the player comes forward.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        if (!ForegroundTracker.getMainActivityActive() || !ForegroundTracker.isAppInForeground()) {
          // restart the main activity if it was closed in the background
          Intent lbIntent = new Intent(this, MainActivity.class);
          lbIntent.putExtra("start_status", 50);
          lbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(lbIntent);
        }
      } else if (intent.getBooleanExtra("com.belnefen.dct.START_SERVICE", false)) {
        // A widget start reuses the playing queue, else the saved config, else the demo song,
        // and loads it paused. The widget intents go out 400 ms after that load.
        ListSpec spec = audioPlayer.isPlaying() ? getCurrentQueueItem() : PreferencesHelper.getConfig(this);
        if (spec != null) {
          widgetIntent = new Intent(this, PlayerWidget.class);
          widgetIntent.setAction(action);
          smallWidgetIntent = new Intent(this, PlayerWidgetSmall.class);
          smallWidgetIntent.setAction(action);
          sendPauseMessage(spec);
        } else {
          spec = MediaHelper.getDemoSong(this);
          if (spec != null) {
            widgetIntent = new Intent(this, PlayerWidget.class);
            widgetIntent.setAction(action);
            smallWidgetIntent = new Intent(this, PlayerWidgetSmall.class);
            smallWidgetIntent.setAction(action);
            sendPauseMessage(spec);
          } else {
            showToast(getResources().getString(R.string.no_playlist));
          }
        }
      }

      if (!"com.belnefen.dct.CLOSE_NOTIFICATION".equals(action)) {
        mediaButtonObserver.retryCount = 0;
        registerMediaButton();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          setupRemoteControl();
        }
      }
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Creates the client only when none exists and the default-media-controller preference is on;
   * the media button PendingIntent targets HeadsetReceiver. If sound is already playing, the lock
   * screen is filled at once. Any failure is printed.
   */
  public final void setupRemoteControl() {
    try {
      if (remoteClient == null && PreferencesHelper.isDefaultMediaController(this)) {
        registerMediaButton();

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(mediaButtonReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        remoteClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(remoteClient);

        setTransportFlags();

        if (isPlaying()) {
          remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
          if (playbackMode == PlaybackMode.STREAMING) {
            scheduleMetadataUpdate(null);
          } else {
            scheduleMetadataUpdate(getCurrentSong());
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * No binding: callers reach the running service through getInstance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Streaming leaves out the previous key, matching skipPrevious doing nothing there; remoteClient
   * must be non-null.
   */
  public final void setTransportFlags() {
    if (playbackMode == PlaybackMode.STREAMING) {
      remoteClient.setTransportControlFlags(
          RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_STOP |
              RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    } else {
      remoteClient.setTransportControlFlags(
          RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_STOP |
              RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    }
  }

  /**
   * Order matters. While instance is still set, playback stops and every surface is told, since
   * pause, resume and updateNotification return early once it is null. Then state is saved, and
   * the looper quits and queued messages are dropped before the native engine and extractor are
   * released, so no queued play reaches a released decoder. Listeners, receivers and the session
   * go next. instance is cleared near the end, before the MainActivity close request.
   */
  @Override
  public void onDestroy() {

    cancelDctTrialTimer();
    cancelEqTrialTimer();

    if (PlaybackService.instance != null) {
      this.audioPlayer.stopPlayback();

      if (playerStateListener != null) {
        playerStateListener.onPlayerStateChanged(3);
      }
      if (remoteClient != null) {
        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
      }

      updatePlayerWidgets();
      updateNotification(false, null);

      stopDctTimer();
      stopEqTimer();
    }

    if (PlaybackService.instance != null) {
      saveState();
    }

    BillingManager.dispose();

    cancelPlaybackTimer();
    updatePlayerWidgets();

    FlurryAgent.onEndSession(this);

    looper.quit();
    mainHandler.removeCallbacksAndMessages(null);
    handler.removeCallbacksAndMessages(null);

    // Clean up audio subsystem extensions.
    if (this.audioPlayer != null) {
      // Broadcasts the close of this package's audio effect control session, as AudioEffect
      // defines for effect panels.
      Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
      audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
      sendBroadcast(audioEffectsIntent);

      AudioDecoder decoder = this.audioPlayer;
      // stopRequested and an interrupt ask the decoder thread to stop before its engine is
      // released.
      decoder.stopRequested = true;
      if (decoder.playThread != null) {
        decoder.playThread.interrupt();
      }
      SoundEngine engine = decoder.soundEngine;
      engine.core.libraryRelease(engine.handle);
      engine.core = null;
      SoundEngine.instance = null;
      if (decoder.extractor != null) {
        decoder.extractor.release();
        decoder.extractor = null;
      }
      this.audioPlayer = null;
    }

    if (mediaButtonObserver != null) {
      MediaButtonObserver observer = mediaButtonObserver;
      if (observer.resolver != null) {
        observer.resolver.unregisterContentObserver(observer);
      }
    }

    unregisterMediaButton();
    unregisterRemoteClient();
    unregisterReceivers();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession != null) {
      mediaSession.release();
    }

    unregisterReceiver(headsetReceiver);

    PlaybackService.instance = null;

    // An open MainActivity is brought forward with the close extra, so the UI goes away with the
    // service.
    if (ForegroundTracker.getMainActivityActive()) {
      Intent lbIntent = new Intent(this, MainActivity.class);
      lbIntent.putExtra("com.belnefen.dct.MAIN_ACTIVITY_CLOSE", true);
      lbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(lbIntent);
    }

    // The sleep timer choice is cleared for the next start.
    PreferencesHelper.saveSleepTimer(this, 0);
    super.onDestroy();
  }

  public static PlaybackService getInstance() {
    return instance;
  }

  /**
   * Requests a library sync when the audio table itself reports a change. It is registered on the
   * external audio URI without descendants. A URI equal to that table replaces any pending sync
   * with an immediate one, which still runs only while mediaDirty is true.
   */
  private final class MediaObserver extends ContentObserver {
    Context context;

    public MediaObserver(Context c) {
      super(new Handler());
      context = c;
      context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, this);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
      super.onChange(selfChange);
      if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
        handler.removeMessages(MESSAGE_SYNC_LIBRARY);
        handler.sendMessage(handler.obtainMessage(MESSAGE_SYNC_LIBRARY));
      }
    }
  }
}
