package com.belnefen.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Creates the floating view for a dragged list item from a copy of the
 * item's drawing cache.
 * 
 */
public class DragFloatViewManager implements DragSortListView.FloatViewManager {
   private ListView listView;
   int backgroundColor = 0xFF000000;
   private Bitmap dragBitmap;
   private ImageView floatView;

   public DragFloatViewManager(ListView lv) {
      this.listView = lv;
   }

   @Override
   public void onDragFloatView(View floatView, Point position, Point touch) {
   }

   @Override
   public final void onDestroyFloatView(View floatView) {
      ((ImageView) floatView).setImageDrawable(null);
      dragBitmap.recycle();
      dragBitmap = null;
   }

   @Override
   public final View onCreateFloatView(int position) {
      // Maps an adapter position to a child index, e.g. position 10, one header, first visible 8
      // gives child 3. Off-screen rows yield null.
      View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());

      if (v == null) {
         return null;
      }

      // Unpressed first, so the pressed look is not captured in the copy.
      v.setPressed(false);

      // Create a copy of the drawing cache so that it does not get recycled
      // by the framework when the list tries to clean up memory
      v.setDrawingCacheEnabled(true);
      dragBitmap = Bitmap.createBitmap(v.getDrawingCache());
      v.setDrawingCacheEnabled(false);

      // One ImageView is reused across drags.
      if (floatView == null)
         floatView = new ImageView(listView.getContext());
      floatView.setBackgroundColor(backgroundColor);
      floatView.setPadding(0, 0, 0, 0);
      floatView.setImageBitmap(dragBitmap);
      floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

      return floatView;
   }
}
