/*
 * Builds the view for one tree node: a vertical LinearLayout with a full-width header
 * RelativeLayout on top. Below it sits an items LinearLayout themed with the given style, indented
 * from the left and hidden (GONE) at first.
 */
package com.belnefen.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnefen.dct.R;

public class TreeModelWrapperView extends LinearLayout {
    
    private final int style;
    private LinearLayout itemsView;

    public ViewGroup headerView;

    public TreeModelWrapperView(Context context, int style) {
        super(context);
        this.style = style;
        setOrientation(VERTICAL);
        headerView = new RelativeLayout(getContext());
        headerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setId(R.id.node_header);
        
        // The same style value serves as the theme of the wrapper context and as the third
        // constructor argument of the items layout.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), this.style);
        this.itemsView = new LinearLayout(contextThemeWrapper, null, this.style);
        
        Resources r = getResources();
        // 20 dp in pixels, then rounded to nearest below: density 1.5 gives 30.0, which becomes
        // 30, and density 2.625 gives 52.5, which becomes 53.
        float px = 20 * (r.getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) (px + 0.5f), 0, 0, 0);
        itemsView.setLayoutParams(lp);
        itemsView.setId(R.id.node_items);
        itemsView.setOrientation(VERTICAL);
        itemsView.setVisibility(View.GONE);

        addView(headerView);
        addView(itemsView);
    }
}
