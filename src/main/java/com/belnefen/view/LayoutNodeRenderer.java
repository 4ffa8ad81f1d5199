/*
 * A node renderer that returns a caller-supplied LinearLayout as the container that
 * TreeViewController fills with child views. It creates no view of its own for the node, and it
 * only stores the controller.
 */
package com.belnefen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belnefen.info.TreeNode;

public final class LayoutNodeRenderer extends TreeNode.NodeRenderer {

    final TreeViewController controller;
    final LinearLayout layout;
    
    public LayoutNodeRenderer(TreeViewController controller, Context context, LinearLayout layout) {
        super(context);
        this.controller = controller;
        this.layout = layout;
    }

    @Override
    public ViewGroup getItemsContainer() {
        return layout;
    }

    @Override
    public View createNodeView(TreeNode node) {
        return null;
    }

}
