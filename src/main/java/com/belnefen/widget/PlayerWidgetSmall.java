/*
 * Implements a small home-screen player widget that turns its button taps into broadcasts and
 * redraws itself with the playback service's current state. onReceive either forwards a tap to
 * PlaybackService when it is not running, or acts directly on the live service instance and
 * reports a failed action with a toast. Redrawing goes through updateAllWidgets, which starts one
 * WidgetUpdateTask per widget id. Each task loads and rounds the artwork on a background thread,
 * then builds the RemoteViews on the main thread. The task's track field carries the local song
 * from the background step to the text step.
 */
package com.belnefen.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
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
import com.belnefen.service.PlaybackService.PlaybackMode;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PreferencesHelper;

public class PlayerWidgetSmall extends AppWidgetProvider {

	private static final String WIDGET_SMALL_PLAY = "com.belnefen.dct.WIDGET_SMALL_PLAY";
	private static final String WIDGET_SMALL_PRE = "com.belnefen.dct.WIDGET_SMALL_PRE";
	private static final String WIDGET_SMALL_NEXT = "com.belnefen.dct.WIDGET_SMALL_NEXT";
	private static final String WIDGET_SMALL_ALBUM = "com.belnefen.dct.WIDGET_SMALL_ALBUM";
	private static final String START_SERVICE = "com.belnefen.dct.START_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		// The update action is not in this list, so widgets still redraw while the service is
		// down. A tap is passed on as the same action with START_SERVICE set, and the return keeps
		// it from also being handled below.
		if (!PlaybackService.isRunning() && (WIDGET_SMALL_PLAY.equals(action) || WIDGET_SMALL_PRE.equals(action) || WIDGET_SMALL_NEXT.equals(action) || WIDGET_SMALL_ALBUM.equals(action))){
			Intent intentService = new Intent(context, PlaybackService.class);
			intentService.setAction(action);
			intentService.putExtra(START_SERVICE, true);
			context.startService(intentService);
			return;
		}
		// The instance can still be null here, so every branch after the update case checks it
		// first.
		PlaybackService service = PlaybackService.getInstance();
		
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			updateAllWidgets(context);
			
		} else if (service == null) {
			showNoPlaylistToast(context);
			updateAllWidgets(context);
		
		} else if (WIDGET_SMALL_PLAY.equals(action)) {
			if (service.getQueueSize() > 0) {
				// Checked in order: pause if playing, resume a stopped player, and only when
				// paused try refreshPlayback() before resuming. Otherwise a toast is shown.
				if (service.isPlaying())
					service.pause();
				else if (service.audioPlayer.stopRequested)
					service.resumePlayback();
				else if (service.isPaused() && service.refreshPlayback())
					service.resume();
				else showNoPlaylistToast(context);
			} else {
				showNoPlaylistToast(context);
			}
		
		} else if (WIDGET_SMALL_PRE.equals(action)) {
			// A false return from skipPrevious or skipNext is the only failure signal; the widget
			// does not redraw here.
			if (!service.skipPrevious())
				showNoPlaylistToast(context);
		
		} else if (WIDGET_SMALL_NEXT.equals(action)) {
			if (!service.skipNext())
				showNoPlaylistToast(context);
		
		} else if (WIDGET_SMALL_ALBUM.equals(action)) {
			if (service.getQueueSize() > 0) {
				Intent i = new Intent(context, MainActivity.class);
				// Receivers have no activity task, so Android requires NEW_TASK to start an
				// activity from this context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("start_status", 50);
				context.startActivity(i);
			} else {
				showNoPlaylistToast(context);
			}
		}
	}
	
	/**
	 * Each instance draws exactly one widget id. Fields set in doInBackground, such as track, can
	 * be read in onPostExecute because AsyncTask publishes background writes to the main thread.
	 */
	private final class WidgetUpdateTask extends AsyncTask<Void, Void, Bitmap> {
		private Context context;
		private AppWidgetManager appWidgetManager;
		private Track track;
		private int appWidgetId;
		
		public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
			this.context = context;
			this.appWidgetManager = appWidgetManager;
			this.appWidgetId = appWidgetId;
		}
		
		@Override
		protected final Bitmap doInBackground(Void... arg) {
			Bitmap artBitmap = null;
			PlaybackService service = PlaybackService.getInstance();
			
			if (service != null) {
				if (service.playbackMode == PlaybackMode.STREAMING) {
					// In streaming mode the artwork comes from the current mix's cover, and the
					// cover chosen depends on the NSFW streaming preference.
					service.getStreamInfo();
					
					ArtworkLookup artwork = service.currentMix.getCoverUrl(
							 PreferencesHelper.isStreamingNsfw(BelnefenApplication.getAppContext()) );
					
					if (artwork != null) {
						String url = (String) artwork.getAttribute("sq250");
						// This is only a cache lookup, so a miss leaves artBitmap null and the
						// fallback below applies.
						artBitmap = MediaHelper.getUriArtCache().get(Uri.parse(url));
					}
				}
				else {
					// track stays null in streaming mode or with an empty queue, and onPostExecute
					// then keeps the default text.
					if (service.getQueueSize()>0) {
						track = service.getCurrentSong();
					} else {
						track = null;
					}
					if (track != null)
						artBitmap = track.getSmallArt(context);
				}
				// The fallback comes from the resource art cache under key 100, so rounding below
				// always gets a bitmap while the service exists.
				if (artBitmap == null)
					artBitmap = MediaHelper.getResourceArtCache(context).get(100);

				// The radius is half the width. For a 250-pixel-wide square image, the radius is
				// 125.
				artBitmap = MediaHelper.RoundedCorners.roundCorners(artBitmap, artBitmap.getWidth()/2);
			}
			
			// This is null when there is no service, and the image view is then set to a null
			// bitmap.
			return artBitmap;
		}
		
		@Override
		protected final void onPostExecute(Bitmap artBitmap) {
			Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			int height = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			// For example, a max height of 110 chooses the large frame and 90 chooses the small
			// one. The value only matters while the application is not ready.
			boolean layoutBig = height > 100;
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_widget_small);
			
			Intent playIntent = new Intent(WIDGET_SMALL_PLAY);
			Intent preIntent = new Intent(WIDGET_SMALL_PRE);
			Intent nextIntent = new Intent(WIDGET_SMALL_NEXT);
			Intent albumIntent = new Intent(WIDGET_SMALL_ALBUM);
			
			// All four use request code 0, yet stay distinct because their actions differ and
			// PendingIntent matching compares actions.
			PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
			PendingIntent pendingPreIntent = PendingIntent.getBroadcast(context, 0, preIntent, 0);
			PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
			PendingIntent pendingAlbumIntent = PendingIntent.getBroadcast(context, 0, albumIntent, 0);
			
			remoteViews.setOnClickPendingIntent(R.id.wg_play_pause, pendingPlayIntent);
			remoteViews.setOnClickPendingIntent(R.id.wg_previous, pendingPreIntent);
			remoteViews.setOnClickPendingIntent(R.id.wg_next, pendingNextIntent);
			remoteViews.setOnClickPendingIntent(R.id.wg_album_art, pendingAlbumIntent);
			
			// Zero clears the frame background, which is what happens once the application is
			// ready.
			int bgResId = 0;
			String line1 = context.getString(R.string.no_title);
			String line2 = context.getString(R.string.no_artist);
			// This defaults to LOCAL, so with no service the previous button stays visible.
			int playbackMode = PlaybackService.PlaybackMode.LOCAL;
			
			PlaybackService service = PlaybackService.getInstance();
			
			if (!BelnefenApplication.ready)
				bgResId = (layoutBig) ? R.drawable.bg_albumskin_large : R.drawable.widget_albumart_small_frame;
			
			if (service != null) {
				playbackMode = service.playbackMode;
				if (playbackMode == PlaybackMode.STREAMING) {
					// Both modes show title, then artist.
					TrackInfo trackInfo = service.getStreamInfo();
					line1 = trackInfo.title;
					line2 = trackInfo.artist;
				} else if (track != null) {
					line1 = track.title;
					line2 = track.artist;
				}
			}
			
			// updateAppWidget replaces the whole view set, so every view is set on each pass,
			// including the defaults.
			remoteViews.setInt(R.id.wg_album_art_bg, "setBackgroundResource", bgResId);
			remoteViews.setImageViewBitmap(R.id.wg_album_art, artBitmap);
			remoteViews.setTextViewText(R.id.wg_artist_album, line1);
			remoteViews.setTextViewText(R.id.wg_artist_album_sub, line2);
			remoteViews.setTextColor(R.id.wg_artist_album, context.getResources().getColor(R.color.white));
			remoteViews.setTextColor(R.id.wg_artist_album_sub, context.getResources().getColor(R.color.white));
			
			// The icon reflects the state when the task finishes, not when the tap arrived.
			if (service != null && service.isPlaying())
				remoteViews.setImageViewResource(R.id.wg_play_pause, R.drawable.widget_pause_selector);
			else
				remoteViews.setImageViewResource(R.id.wg_play_pause, R.drawable.widget_play_selector);
			
			if (playbackMode == PlaybackMode.STREAMING)		// no previous button while streaming
				remoteViews.setViewVisibility(R.id.wg_previous, View.GONE);
			else
				remoteViews.setViewVisibility(R.id.wg_previous, View.VISIBLE);
			
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

        /* Pass the current options of every widget id on */
        for (int widgetId : appWidgetIds) {
            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
            onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, widgetOptions);
        }
	}
	
	private static void showNoPlaylistToast(Context context) {
		Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * One task is started per widget id placed on the home screen. On current Android,
	 * AsyncTask.execute runs these tasks one after another.
	 */
	private void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, PlayerWidgetSmall.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : appWidgetIds) {
			WidgetUpdateTask widgetUpdateTask = new WidgetUpdateTask(context, appWidgetManager, widgetId);
			widgetUpdateTask.execute();
		}
	}
	
}
