/*
 * An app widget provider that shows playback controls on the home screen and on the lock screen.
 * Button taps arrive as broadcasts with custom actions. onReceive either starts PlaybackService
 * with the same action or acts on the running instance, and then redraws. Each redraw runs a
 * WidgetUpdateTask. Its background phase loads the album art and records currentItem. Its
 * UI-thread phase chooses a layout from the host category and height, wires every button to a
 * broadcast PendingIntent, and pushes the RemoteViews. The state shared across all of this is the
 * PlaybackService singleton.
 */
package com.belnefen.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belnefen.api.model.ArtworkLookup;
import com.belnefen.dct.MainActivity;
import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.info.TrackInfo;
import com.belnefen.playlist.Track;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PreferencesHelper;

/**
 * Implementation of App Widget functionality.
 */
public class PlayerWidget extends AppWidgetProvider {

    /**
     * This method handles both the framework's widget broadcasts and the button broadcasts that
     * onPostExecute wires. super.onReceive runs first so the base class still dispatches its
     * standard actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        String intentAction = intent.getAction();

        // While PlaybackService is not running, a button action is not handled here. The service
        // is started with the same action and a START_SERVICE extra of true, and the method
        // returns, so none of the code below sees that intent.
        if (!PlaybackService.isRunning()) {
            if ("com.belnefen.dct.WIDGET_PLAY".equals(intentAction)
                    || "com.belnefen.dct.WIDGET_PRE".equals(intentAction)
                    || "com.belnefen.dct.WIDGET_NEXT".equals(intentAction)
                    || "com.belnefen.dct.WIDGET_REPEAT".equals(intentAction)
                    || "com.belnefen.dct.WIDGET_SHUFFLE".equals(intentAction)
                    || "com.belnefen.dct.WIDGET_SETTING".equals(intentAction)                    
                    || "com.belnefen.dct.WIDGET_ALBUM".equals(intentAction)) {

                Intent serviceIntent = new Intent(context,
                        PlaybackService.class);
                serviceIntent.setAction(intentAction);
                serviceIntent.putExtra("com.belnefen.dct.START_SERVICE",
                        true);
                context.startService(serviceIntent);
                return;
            }
        }

        PlaybackService service = PlaybackService.getInstance();

        // An update broadcast redraws every instance of this provider whatever the service state.
        // It is tested before the null check, so it never shows the toast.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intentAction)) {
            refreshAllWidgets(context);
            return;
        } else if (service == null) {
            showNoPlaylistToast(context);
            refreshAllWidgets(context);
            return;
        }

        // Order matters: playing pauses, a stopped player resumes directly, and a paused player
        // resumes only if refreshPlayback succeeds. Every other case, including an empty queue,
        // shows the toast.
        if ("com.belnefen.dct.WIDGET_PLAY".equals(intentAction)) {
            if (service.getQueueSize() > 0) {
                if (service.isPlaying()) {
                    service.pause();
                } else if (service.audioPlayer.stopRequested) {
                    service.resumePlayback();
                } else if (service.isPaused()) {
                    boolean refreshSuccess = service.refreshPlayback();
                    if (refreshSuccess) {
                        service.resume();
                    } else {
                        showNoPlaylistToast(context);
                    }
                } else {
                    showNoPlaylistToast(context);
                }
            } else {
                showNoPlaylistToast(context);
            }
        } else if ("com.belnefen.dct.WIDGET_PRE".equals(intentAction)) {
            // skipPrevious and skipNext report failure as false, which only shows the toast. These
            // branches do not redraw the widgets.
            boolean success = service.skipPrevious();
            if (!success) {
                showNoPlaylistToast(context);
            }
        } else if ("com.belnefen.dct.WIDGET_NEXT".equals(intentAction)) {
            boolean success = service.skipNext();
            if (!success) {
                showNoPlaylistToast(context);
            }
        } else if ("com.belnefen.dct.WIDGET_REPEAT".equals(intentAction)) {
            // The returned icon resource is discarded. The widgets are then redrawn, and
            // onPostExecute reads the repeat icon from getRepeatButtonRes.
            service.getRepeatIconRes(false, true);
            refreshAllWidgets(context);
        } else if ("com.belnefen.dct.WIDGET_SHUFFLE".equals(intentAction)) {
            // The new shuffle state is taken from the icon that getShuffleIconRes returns. For
            // example, a return of widget_btn_shuffle_selected leads to setShuffle(true), and any
            // other resource leads to setShuffle(false).
            int shuffleIconRes = PlaybackService.getShuffleIconRes(false, true);
            if (shuffleIconRes == R.drawable.widget_btn_shuffle_selected) {
                service.setShuffle(true);
            } else {
                service.setShuffle(false);
            }
            refreshAllWidgets(context);
        } else if ("com.belnefen.dct.WIDGET_SETTING".equals(intentAction)) {
            boolean isEnabled = service.isDctEnabled();

            // flip the dct state
            service.setDctEnabled(!isEnabled);

            refreshAllWidgets(context);
        } else if ("com.belnefen.dct.WIDGET_ALBUM".equals(intentAction)) {
            // The main screen opens only when the queue is non-empty. FLAG_ACTIVITY_NEW_TASK is
            // needed because the receiver's context is not an Activity.
            if (service.getQueueSize() > 0) {
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.putExtra("start_status", 50);
                context.startActivity(mainIntent);
            } else {
                showNoPlaylistToast(context);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {

        // A missing value reads as -1, which counts as a home-screen widget.
        int category = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        boolean isLockscreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;

        // Only keyguard-hosted widgets are drawn here. onUpdate routes through this method, so
        // home-screen widgets get no WidgetUpdateTask from onUpdate and are drawn only by
        // refreshAllWidgets.
        if (isLockscreen) {
            new WidgetUpdateTask(context, appWidgetManager, appWidgetId).execute();

            // When a lock-screen widget appears while the service runs, the saved media-controller
            // preference is set to false, the remote client is unregistered, and a toast tells the
            // user.
            if (PlaybackService.isRunning()) {
                // disable media button control
                PreferencesHelper.saveDefaultMediaController(context, false);
                PlaybackService.getInstance().unregisterRemoteClient();

                String message = context.getString(R.string.media_control_disable_msg);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // call onAppWidgetOptionsChanged for each appWidgetId.
        for (int appWidgetId : appWidgetIds) {
            // The options bundle carries the host category that onAppWidgetOptionsChanged uses to
            // tell lock-screen widgets from home-screen ones.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, options);
        }
    }

    private static void showNoPlaylistToast(Context context) {
        String message = context.getString(R.string.no_playlist);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up every placed instance of this provider and starts one WidgetUpdateTask per id. With
     * no placed widgets the array is empty and no task runs.
     */
    private void refreshAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName provider = new ComponentName(context, PlayerWidget.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        for (int appWidgetId : appWidgetIds) {
            new WidgetUpdateTask(context, appWidgetManager, appWidgetId).execute();
        }
    }

    /**
     * Builds and pushes the RemoteViews for a single widget in two phases. doInBackground loads
     * the album art off the UI thread and sets currentItem. onPostExecute, which AsyncTask runs
     * afterwards on the UI thread, then reads currentItem for the title and artist.
     */
    private final class WidgetUpdateTask extends AsyncTask<Void, Void, Bitmap> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        /**
         * Only doInBackground sets this, and only in local mode. It stays null in streaming mode
         * or with an empty queue, and onPostExecute then keeps the no_title and no_artist strings.
         */
        private Track currentItem;

        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager,
                int appWidgetId) {

            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // With no service instance the task returns null art, and onPostExecute shows that
            // null bitmap with the default text.
            PlaybackService playbackService = PlaybackService.getInstance();
            Bitmap albumArt = null;

            if (playbackService != null) {
                if (playbackService.playbackMode == PlaybackService.PlaybackMode.STREAMING) {
                    // Streaming mode
                    playbackService.getStreamInfo();

                    // The cover lookup passes the stored streaming NSFW preference. The sq250
                    // attribute is cast to a String URL and looked up in the URI art cache.
                    ArtworkLookup coverUrls = playbackService.currentMix.getCoverUrl(
                            PreferencesHelper.isStreamingNsfw(BelnefenApplication.getAppContext()));

                    if (coverUrls != null) {
                        String artUrl = (String) coverUrls.getAttribute("sq250");
                        albumArt = MediaHelper.getUriArtCache().get(Uri.parse(artUrl));
                    }
                    // Missing streaming art falls back to the resource art cache entry under key
                    // 300. The art is then rounded with a radius of half its width, so a 250 px
                    // wide bitmap gets radius 125.
                    if (albumArt == null) {
                        albumArt = MediaHelper.getResourceArtCache(context).get(300);
                    }
                    albumArt = MediaHelper.RoundedCorners.roundCorners(albumArt, albumArt.getWidth() / 2);
                } else {
                    // Local mode
                    int queueSize = playbackService.getQueueSize();
                    if (queueSize > 0) {
                        currentItem = playbackService.getCurrentSong();
                    } else {
                        currentItem = null;
                    }

                    if (currentItem != null) {
                        albumArt = currentItem.getLargeArt(context);
                        // Only a track whose trackId is -99999L gets its art rounded, again with a
                        // radius of half the width.
                        if (currentItem.trackId == -99999L) {
                            albumArt = MediaHelper.RoundedCorners.roundCorners(albumArt, albumArt.getWidth() / 2);
                        }
                    }

                    // This check also covers the empty-queue case, where currentItem is null and
                    // no art was loaded.
                    if (albumArt == null) {
                        // fall back to the default art
                        albumArt = MediaHelper.getResourceArtCache(context).get(300);
                    }
                }
            }

            return albumArt;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The layout is chosen per widget from its current options. Keyguard hosts get the
            // lock-screen layout, in its large form when the max height option exceeds 300; for
            // example, 320 gives the large form. A missing height reads as 0 and counts as small,
            // and every other host uses player_widget.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            boolean isLockscreen = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                    -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            boolean isLargeWidget = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) > 300;

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews remoteViews;
            if (isLockscreen) {
                int layoutRes;
                if (isLargeWidget) {
                    layoutRes = R.layout.player_widget_lockscreen_large;
                } else {
                    layoutRes = R.layout.player_widget_lockscreen;
                }
                remoteViews = new RemoteViews(context.getPackageName(), layoutRes);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_widget);
            }

            Intent repeatBtnIntent = new Intent("com.belnefen.dct.WIDGET_REPEAT");
            Intent shuffleBtnIntent = new Intent("com.belnefen.dct.WIDGET_SHUFFLE");
            Intent playBtnIntent = new Intent("com.belnefen.dct.WIDGET_PLAY");
            Intent preBtnIntent = new Intent("com.belnefen.dct.WIDGET_PRE");
            Intent nextBtnIntent = new Intent("com.belnefen.dct.WIDGET_NEXT");
            Intent albumArtBtnIntent = new Intent("com.belnefen.dct.WIDGET_ALBUM");

            // All these broadcasts use request code 0. They remain distinct PendingIntents because
            // their actions differ, and each carries one of the actions that onReceive checks.
            PendingIntent repeatBtnPendingIntent = PendingIntent.getBroadcast(context, 0,
                    repeatBtnIntent, 0);
            PendingIntent shuffleBtnPendingIntent = PendingIntent.getBroadcast(context, 0,
                    shuffleBtnIntent, 0);
            PendingIntent playBtnPendingIntent = PendingIntent.getBroadcast(context, 0,
                    playBtnIntent, 0);
            PendingIntent preBtnPendingIntent = PendingIntent.getBroadcast(context, 0, preBtnIntent,
                    0);
            PendingIntent nextBtnPendingIntent = PendingIntent.getBroadcast(context, 0,
                    nextBtnIntent, 0);
            PendingIntent albumArtPendingIntent = PendingIntent.getBroadcast(context, 0,
                    albumArtBtnIntent, 0);
            

            // add on-click listeners for the buttons
            remoteViews.setOnClickPendingIntent(R.id.end_action, repeatBtnPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.shuffle, shuffleBtnPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.wg_play_pause, playBtnPendingIntent);

            remoteViews.setOnClickPendingIntent(R.id.wg_previous, preBtnPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.wg_next, nextBtnPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.wg_album_art, albumArtPendingIntent);
            

            // The setting button is wired only on non-lockscreen layouts. This matches the DCT
            // icon update further down, which is also skipped on the lock screen.
            if (!isLockscreen) {
                Intent settingIntent = new Intent("com.belnefen.dct.WIDGET_SETTING");
                PendingIntent settingIntentPendingIntent = PendingIntent.getBroadcast(context, 0,
                        settingIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.wg_setting_info, settingIntentPendingIntent);
            }

            int defaultArtRes;
            // Before the application reports ready, a frame background is shown, sized by
            // isLargeWidget. Once it is ready the resource is 0, which setBackgroundResource
            // treats as removing the background.
            if(!BelnefenApplication.ready) {
                if (isLargeWidget) {
                    defaultArtRes = R.drawable.bg_albumskin_large;
                } else {
                    defaultArtRes = R.drawable.widget_albumart_small_frame;
                }
            } else {
                
                defaultArtRes = 0;                
            }

            remoteViews.setInt(R.id.wg_album_art_bg, "setBackgroundResource", defaultArtRes);

            String title = context.getString(R.string.no_title);
            String artist = context.getString(R.string.no_artist);

            // The mode defaults to local, so without a service the repeat, shuffle and previous
            // buttons stay visible and the default texts are kept.
            int playbackMode = PlaybackService.PlaybackMode.LOCAL;
            PlaybackService playbackService = PlaybackService.getInstance();

            // retrieve playback mode
            if (playbackService != null) {
                playbackMode = playbackService.playbackMode;

                if (playbackMode == PlaybackService.PlaybackMode.STREAMING) {
                    // In streaming mode the text comes from getStreamInfo, because currentItem is
                    // always null there.
                    TrackInfo streamInfo = playbackService.getStreamInfo();
                    title = streamInfo.title;
                    artist = streamInfo.artist;
                } else {
                    if (currentItem != null) {
                        title = currentItem.title;
                        artist = currentItem.artist;
                    }
                }
            }

            // result may be null when no service existed during doInBackground.
            remoteViews.setImageViewBitmap(R.id.wg_album_art, result);
            remoteViews.setTextViewText(R.id.wg_title, title);
            remoteViews.setTextViewText(R.id.wg_artist_album, artist);

            remoteViews.setTextColor(R.id.wg_title, context.getResources().getColor(R.color.white));
            remoteViews.setTextColor(R.id.wg_artist_album, context.getResources().getColor(R.color.white));

            boolean isPlaying = false;
            if (playbackService != null) {
                isPlaying = playbackService.isPlaying();

            }

            if (isPlaying) {
                remoteViews.setImageViewResource(R.id.wg_play_pause,
                        R.drawable.widget_pause_selector);
            } else {
                remoteViews.setImageViewResource(R.id.wg_play_pause,
                        R.drawable.widget_play_selector);
            }

            // The repeat and shuffle icons are refreshed only for a live service outside streaming
            // mode. In streaming mode the next block hides those buttons.
            if (playbackService != null && playbackMode != PlaybackService.PlaybackMode.STREAMING) {
                int repeatResource = PlaybackService.getRepeatButtonRes();
                remoteViews.setImageViewResource(R.id.end_action, repeatResource);
                
                int shuffleResource = PlaybackService.getShuffleButtonRes();
                remoteViews.setImageViewResource(R.id.shuffle, shuffleResource);
            }

            // Each update sets the visibility of these three buttons explicitly, both when hiding
            // and when showing them.
            if (playbackMode == PlaybackService.PlaybackMode.STREAMING) {
                remoteViews.setViewVisibility(R.id.end_action, View.GONE);
                remoteViews.setViewVisibility(R.id.shuffle, View.GONE);
                remoteViews.setViewVisibility(R.id.wg_previous, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.end_action, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.shuffle, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.wg_previous, View.VISIBLE);
            }

            // The DCT icon reflects isDctEnabled, which the WIDGET_SETTING action flips in
            // onReceive.
            if (!isLockscreen && playbackService != null) {
                int dctIconRes;
                if (playbackService.isDctEnabled()) {
                    dctIconRes = R.drawable.widget_btn_dctset_on_normal;
                } else {
                    dctIconRes = R.drawable.widget_btn_dctset_off_normal;
                }
                remoteViews.setImageViewResource(R.id.wg_setting_info, dctIconRes);
            }

            // Pushes the RemoteViews built above to this single appWidgetId.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
   
}
