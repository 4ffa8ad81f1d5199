/*
 * Loads album art bitmaps on background AsyncTasks and puts them into ImageViews. loadBitmap first
 * gives the view an AsyncDrawable that shows the default bitmap and weakly refers to its task. A
 * later request for the same view can then find that task and either keep it (same album) or
 * cancel it. Each BitmapLoadTask picks a cache lookup from loadMode, the request's size and its
 * uri, and on success sets the result on the view, with an optional cross-fade. Tasks add
 * themselves to runningTasks in onPreExecute and remove themselves when they finish or are
 * cancelled; cancelAllTasks walks that list.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.belnefen.info.QueryParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AlbumArtLoader {

   /* settings */
   Context context;
   /**
    * When true, a loaded bitmap fades in from transparent over fadeDuration instead of replacing
    * the image at once.
    */
   public boolean crossFade = false;
   /**
    * Length of the cross-fade in milliseconds, passed to TransitionDrawable.startTransition; only
    * read when crossFade is true.
    */
   public int fadeDuration = 0;
   /**
    * Chooses the branch in BitmapLoadTask.doInBackground: 18 and 1 have their own lookups, and
    * every other value uses the album-id caches by size. It is read when a task runs, so a change
    * affects tasks that have not yet reached doInBackground.
    */
   public int loadMode;

   /* state */
   List<BitmapLoadTask> runningTasks;
   /**
    * Shown in the view through an AsyncDrawable while a task loads; it stays there if the task
    * yields null.
    */
   private Bitmap defaultBitmap;

   public AlbumArtLoader (Context context, Bitmap defaultBitmap) {
      this.context = context;
      runningTasks = new ArrayList<BitmapLoadTask>();
      this.defaultBitmap = defaultBitmap;
   }

   /**
    * Given an instance of AlbumArtLoader.LoadRequest and an ImageView
    * this method will cancel any AsyncTask currently loading album
    * art for this ImageView, unless it already loads the same album,
    * and start a new AsyncTask<br>
    * BitmapLoadTask<br>
    * The ImageView shows the default Bitmap until the BitmapLoadTask
    * returns. Should the BitmapLoadTask return with a null value the
    * ImageView is left as it is.
    * 
    * @param loadRequest
    * @param placeHolder
    */
   public final void loadBitmap(LoadRequest loadRequest, ImageView placeHolder) {
      // A null view makes the call a no-op.
      if (placeHolder != null) {
         final long currentBitmapAlbumId = loadRequest.albumId;
         BitmapLoadTask bitmapLoadTask = null;
         final Drawable drawable = placeHolder.getDrawable();
         // Only a drawable put there by this method carries a task. Any other drawable, including
         // a finished bitmap, leaves bitmapLoadTask null, and a new load starts; a cleared weak
         // reference has the same effect.
         if (drawable instanceof AsyncDrawable) {
            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
            if (asyncDrawable.taskReference != null) {
               bitmapLoadTask = asyncDrawable.taskReference.get();
            }
         }

         boolean startNewTask = true;
         if (bitmapLoadTask != null) {
            final long loadingAlbumId = bitmapLoadTask.albumId;
            // Album id 0 never counts as a match, so a request for album 0 always restarts.
            // Example: the view is loading album 42; a request for 42 keeps that task, while a
            // request for 7 cancels it and starts a new one.
            if (loadingAlbumId != 0 && loadingAlbumId == currentBitmapAlbumId) {
               startNewTask = false;
            } else {
               // cancel(true) may interrupt the worker thread, and the cancelled task then gets
               // onCancelled instead of onPostExecute, so it does not set its bitmap over the
               // newer request's result.
               bitmapLoadTask.cancel(true);
            }
         }

         if (startNewTask) {
            final BitmapLoadTask task = new BitmapLoadTask(placeHolder);
            // The drawable is set before execute so that a second call made before this task
            // finishes finds the task through the view.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), defaultBitmap, task);
            placeHolder.setImageDrawable(asyncDrawable);
            // AsyncTask requires execute to be called on the main thread; the task copies the
            // request's fields in doInBackground.
            task.execute(loadRequest);
         }
      }
   }

   /**
    * Cancels all running BitmapLoadTask's
    */
   public final void cancelAllTasks() {
      if (runningTasks != null && runningTasks.size() > 0) {
         for (BitmapLoadTask task : runningTasks) {
            // Only tasks in RUNNING state are cancelled. Tasks add themselves only in
            // onPreExecute, so the list holds none that are still pending.
            if (task.getStatus() == AsyncTask.Status.RUNNING)
               task.cancel(true);
         }
      }
   }

   /*
    * Inner class for perform background loading of album art (or
    * Bitmap(s) in general)
    */
   final class BitmapLoadTask extends AsyncTask<LoadRequest, Void, Bitmap> {
      /**
       * albumId, uri and size are copied from the request in doInBackground; onCancelled reads uri
       * to clear the uri cache entry.
       */
      private long albumId;
      private Uri uri;
      private int size;
      /**
       * Weak so a pending task does not keep a discarded view alive; a cleared reference means the
       * result is dropped.
       */
      private final WeakReference<ImageView> imageViewRef;

      /*
       * Switch structure picks the cache to read from by loadMode and
       * size; some results are drawn with rounded corners.
       */
      @Override
      protected final Bitmap doInBackground(LoadRequest... loadRequest) {
         Bitmap lrgBitmap = null;
         // Only the first request of the varargs is read.
         this.albumId = loadRequest[0].albumId;
         this.uri = loadRequest[0].uri;
         this.size = loadRequest[0].size;
         switch (AlbumArtLoader.this.loadMode) {
            case 18: {
               // With fallback on, the lookup is the same as below but a hit is drawn with rounded
               // corners; with fallback off the bitmap is returned as found. A null uri reads the
               // resource cache with key 300 instead of the uri cache.
               if (loadRequest[0].fallbackEnabled) {
                  if (uri == null) {
                     lrgBitmap = MediaHelper.getResourceArtCache(context)
                           .get(300);
                  } else {
                     lrgBitmap = MediaHelper.getUriArtCache().get(uri);
                  }
                  if (lrgBitmap != null) {
                     // The corner radius is half the width, e.g. 100 for a 200-pixel-wide bitmap.
                     lrgBitmap = MediaHelper.RoundedCorners
                           .roundCorners(lrgBitmap,
                                 lrgBitmap.getWidth() / 2);
                  }
               } else if (uri == null) {
                  lrgBitmap = MediaHelper.getResourceArtCache(context)
                        .get(300);
               } else {

                  lrgBitmap = MediaHelper.getUriArtCache().get(uri);
               }
               break;
            }
            case 1: {
               // Runs a query keyed on the request's albumId, an artist id here, and reads the
               // medium cache with the first row's _id. On a miss, the large cache is read with that
               // same album id, unrounded.
               QueryParams params = MediaHelper.buildMusicQuery(
                     8, "invalid-x", albumId,
                     "invalid-x");
               Cursor c = context.getContentResolver().query(
                     params.uri, params.projection, params.selection.toString(),
                     params.selectionArgs, params.sortOrder);
               // Only the first row is used; with no rows the result stays null.
               if (c.moveToNext()) {
                  long cAlbumId = c
                        .getLong(c.getColumnIndex("_id"));
                  Bitmap temp = MediaHelper.getMediumArtCache(context)
                        .get(cAlbumId);
                  if (temp != null) {
                     lrgBitmap = MediaHelper.RoundedCorners
                           .roundCorners(temp, temp.getWidth() / 2);
                  } else {
                     lrgBitmap = MediaHelper.getLargeArtCache(context).get(
                           cAlbumId);
                  }

               }
               c.close();
               break;
            }

            default: {
               // Size 300 reads the large cache directly, without rounding, except for album id
               // -99999, which takes the default album art and rounds it. Any other size tries the
               // medium cache first and rounds a hit; a miss falls back to the large cache,
               // unrounded. Example: size 100, album 5, medium miss gives the large-cache bitmap
               // for 5 as is.
               if (size == 300) {
                  if (albumId != -99999) {
                     lrgBitmap = MediaHelper.getLargeArtCache(context)
                           .get(albumId);
                  } else {
                     Bitmap temp = MediaHelper.getDefaultAlbumArt(context);
                     if (temp != null) {
                        lrgBitmap = MediaHelper.RoundedCorners
                              .roundCorners(temp, temp.getWidth() / 2);
                     }
                  }
               } else {
                  Bitmap temp = MediaHelper.getMediumArtCache(context)
                        .get(albumId);
                  if (temp != null) {
                     lrgBitmap = MediaHelper.RoundedCorners
                           .roundCorners(temp, temp.getWidth() / 2);
                  } else {
                     lrgBitmap = MediaHelper.getLargeArtCache(context)
                           .get(albumId);
                  }
               }
               break;
            }
         }
         // Null when every lookup missed; onPostExecute then leaves the view showing the default
         // bitmap.
         return lrgBitmap;
      }

      @Override
      protected final void onCancelled(Bitmap bitmap) {
         /*
          * Clean up check to see if the cancelled thread has
          * "cached" (for lack of a better word) any uri resolved
          * Bitmaps.
          */
         if (uri != null) {
            MediaHelper.getUriArtCache().remove(uri);
         }
         super.onCancelled(bitmap);
         // Runs on the main thread, like onPreExecute and onPostExecute, so these list changes
         // happen on one thread.
         runningTasks.remove(this);
      }

      @Override
      protected final void onPostExecute(Bitmap bitmap) {

         // A cancelled result is treated like a miss and never shown.
         if (isCancelled()) {
            bitmap = null;
         }

         if (imageViewRef != null) {
            final ImageView imageView = imageViewRef.get();
            // If the view is gone or the lookup missed, the view is left unchanged.
            if (imageView != null && bitmap != null) {
               if (crossFade) {
                  // The fade starts from a transparent layer, not from the default bitmap.
                  final Drawable[] layers = { new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(context.getResources(),
                              bitmap) };
                  TransitionDrawable transitionDrawable = new TransitionDrawable(
                        layers);
                  imageView.setImageDrawable(transitionDrawable);
                  transitionDrawable.startTransition(AlbumArtLoader.this.fadeDuration);
               } else {
                  imageView.setImageBitmap(bitmap);
               }
            }
         }
         runningTasks.remove(this);
      }

      public BitmapLoadTask (ImageView imageView) {
         imageViewRef = new WeakReference<ImageView>(imageView);
      }

      @Override
      protected final void onPreExecute() {
         super.onPreExecute();
         // Registers before doInBackground starts, so cancelAllTasks can reach the task for its
         // whole run.
         runningTasks.add(this);
      }
   }

   /*
    * Class binds task to the imageView
    */
   static final class AsyncDrawable extends BitmapDrawable {
      /**
       * Weak so the drawable, which the view holds, does not keep a finished or cancelled task
       * alive; loadBitmap treats a cleared reference as no running task.
       */
      final WeakReference<BitmapLoadTask> taskReference;

      public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask bitmapTask) {
         super(res, bitmap);
         taskReference = new WeakReference<BitmapLoadTask>(bitmapTask);
      }
   }

   /**
    * Input to loadBitmap. albumId is compared with a running task's id and, outside mode 18, keys
    * the lookup. size picks the large or medium cache only in the default mode. uri and
    * fallbackEnabled are read only in loadMode 18.
    */
   public final static class LoadRequest {
      public Uri uri;
      public long albumId;
      public int size;
      public boolean fallbackEnabled;
   }
}
