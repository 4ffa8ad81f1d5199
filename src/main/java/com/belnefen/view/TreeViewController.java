package com.belnefen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.belnefen.info.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives expand and collapse of TreeNode views. Each node gets one renderer, created on first use
 * from holderClass and then kept on the node. A node's selected flag is its expanded state.
 */
public final class TreeViewController {

    public TreeNode root;

    public int indent = 0;
    public Context context;
    public boolean checkable;
    public boolean selectable;
    TreeNode.OnNodeClickListener clickListener;
    /**
     * Must name a class with a public constructor taking a single Context, or getHolder throws a
     * RuntimeException on first use.
     */
    private Class<? extends TreeNode.NodeRenderer> holderClass = FolderNodeAdapter.class;
    public boolean animated = false;
 
    public TreeViewController(Context context, TreeNode root) {
        this.root = root;
        this.context = context;
    }
    /**
     * Expands a TreeNode if its depth is at most maxDepth, then does the same for all its descendants.
     */

    public final void expandToDepth(TreeNode node, int maxDepth) {

    // Depth is the number of parent links up to the root, so the root is 0 and a grandchild of the
    // root is 2.
    int dep = 0;
    	
    	TreeNode tmpNode = node;

    	while (tmpNode.parent != null) {
    		tmpNode = tmpNode.parent;
    		dep++;
      	}
    	
    	// Descendants are visited even past maxDepth, but they are not expanded there.
    	// expandNode(node, false) still reopens any child whose selected flag is already set.
    	if(dep <= maxDepth){
    		expandNode(node, false);
    	}
    	
        for (TreeNode n : Collections.unmodifiableList(node.children)) {
                expandToDepth(n, maxDepth);
        }
    }   
    
    /**
     * Collapses a TreeNode.
     * 
     * @param node The TreeNode to collapse.
     * @param includeSubnodes if true, recursively collapses and deselects all descendants
     */
    final void collapseNode(TreeNode node, boolean includeSubnodes) {
            // Cleared before the animation starts, so a click while it runs expands the node again
            // instead of collapsing it twice.
            node.selected = false;
            final TreeNode.NodeRenderer holder = getHolder(node);
            if (animated) {
                    final View view = holder.getItemsContainer();
                    final int origHeight = view.getMeasuredHeight();

                    Animation a = new Animation()
                    {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    if(interpolatedTime == 1){
                                            view.setVisibility(View.GONE);
                                    }else{
                                            // Shrinks linearly from the last measured height to 0.
                                            // The final frame hides the view instead of setting
                                            // the height.
                                            view.getLayoutParams().height = origHeight - (int)(origHeight * interpolatedTime);
                                    view.requestLayout();
                                    }
                            }

                            @Override
                            public boolean willChangeBounds() {
                                    return true;
                            }
                    };

                    // One millisecond per dp of height, e.g. 300 px at density 2.0 gives 150 ms. A
                    // zero height gives a zero duration.
                    int duration = (int)(origHeight / view.getContext().getResources().getDisplayMetrics().density);
                    a.setDuration(duration);
                    view.startAnimation(a);
            } else {
                    holder.getItemsContainer().setVisibility(View.GONE);
            }
            // When false, descendants keep their selected flags, so a later expand reopens them
            // through the check on n.selected.
            if (includeSubnodes) {
                    for (TreeNode n : Collections.unmodifiableList(node.children)) {
                            collapseNode(n, true);
                    }
            }
    }

    /**
     * Expands a TreeNode.
     * 
     * @param node The TreeNode to expand.
     * @param includeSubnodes if true, recursively expands and selects all descendants
     */
    public final void expandNode(TreeNode node, boolean includeSubnodes) {

        node.selected = true;

        final TreeNode.NodeRenderer holder = getHolder(node);
        // Child views are rebuilt on every expand. Clearing first keeps them from being added
        // twice.
        holder.getItemsContainer().removeAllViews();
        for (final TreeNode n : Collections.unmodifiableList(node.children)) {          
                    ViewGroup root = holder.getItemsContainer();
                    final TreeNode.NodeRenderer sideHolder = getHolder(n);
                    View nodeView = sideHolder.getView();
                    root.addView(nodeView);

                    if (selectable) {
                            sideHolder.onExpandedChanged(selectable);
                    }
                    nodeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            	// A node's own listener takes precedence over the controller-wide
                            	// one, and only one of them runs.
                            	if(n.clickListener != null){
                            		n.clickListener.onClick(n, n.name);                            
                            	}else{
                            		if (clickListener != null) {
                                        clickListener.onClick(n, n.name);
                            		}               
                            	}
                                // Toggles using the flag as it stands after the listener ran, so a
                                // listener that changes selected changes the outcome.
                                if (n.selected) {
                                        collapseNode(n, false);
                                } else {
                                        expandNode(n, false);
                                }
                            }
                    });
                    // Re-expands children that were open before, which restores whole open
                    // subtrees.
                    if (n.selected || includeSubnodes) {
                            expandNode(n, includeSubnodes);
                    }
        }
        if (animated) {
                final View view = holder.getItemsContainer();
                view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final int measuredHeight = view.getMeasuredHeight();
                // Height is set to 0 before the view is made visible, so the container doesn't
                // show at full size for a frame.
                view.getLayoutParams().height = 0;
                view.setVisibility(View.VISIBLE);
                Animation a = new Animation()
                {

                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                                // The last frame returns to WRAP_CONTENT, so the container can
                                // grow or shrink with later content.
                                int newHeight = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(measuredHeight * interpolatedTime);
                                view.getLayoutParams().height = newHeight;
                                view.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                                return true;
                        }
                };
                int duration = (int)(measuredHeight / view.getContext().getResources().getDisplayMetrics().density);
                a.setDuration(duration);
                view.startAnimation(a);
        } else {
                holder.getItemsContainer().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the View of a TreeNode and it's children nodes if the node is expanded.
     * 
     * @param node The parent TreeNode
     * @param deselectChildren passed on to each renderer's onExpandedChanged
     */
    public final void refreshSubtree(TreeNode node, boolean deselectChildren) {
            syncChecked(node, deselectChildren); // update the view
            // Only descends into expanded nodes. Collapsed subtrees keep their old state until
            // they are expanded.
            if (node.selected) {
                    for (TreeNode n : Collections.unmodifiableList(node.children)) {
                            refreshSubtree(n, deselectChildren);
                    }
            }
    }
    /**
     * Returns all visible descendant nodes of a TreeNode.
     * 
     * @param node Parent node
     * @return A List of all visible descendant nodes.
     */
    public final List<TreeNode> getSelectedNodes(TreeNode node) {
        // Walks every descendant depth-first and tests each one on its own, so a match under a
        // non-matching parent is still returned. A leaf yields an empty list.
        List<TreeNode> children = new ArrayList<TreeNode>();
        for (TreeNode child : Collections.unmodifiableList(node.children)) {
            if (child.isExpandedVisible()) {
                children.add(child);
            }
            children.addAll(getSelectedNodes(child));
        }
        return children;
    }
    /**
     * Sets the checked status of a TreeNode.
     * 
     * @param node The TreeNode to update.
     * @param isChecked indicates if the node is checked
     */
    public final void setNodeChecked(TreeNode node, boolean isChecked) {
            // Does nothing unless selectable is set. The checked state is stored in node.expanded.
            if (selectable) {
                    node.expanded = isChecked;
                    syncChecked(node, true);
            }
    }

    /**
     * Updates a TreeNode and its View.
     * 
     * @param node The TreeNode to update.
     * @param deselectChildren passed on to the renderer's onExpandedChanged
     */
    private void syncChecked(TreeNode node, boolean deselectChildren) {
            // Only notifies renderers whose view already exists. getHolder still creates and
            // attaches a renderer here if the node had none.
            if (getHolder(node).view != null){
                    getHolder(node).onExpandedChanged(deselectChildren);
            }
    }
    /**
     * Returns a node's renderer, or creates a new renderer instance.
     * 
     * @param node The TreeNode to get the renderer for.
     * @return The node's renderer.
     */
    private TreeNode.NodeRenderer getHolder(TreeNode node) {
            TreeNode.NodeRenderer nodeRenderer = node.renderer;
            if (nodeRenderer == null) {
                    try {
                            nodeRenderer = holderClass.getConstructor( new Class[] { Context.class } ).newInstance(new Object[] { context });
                            node.setRenderer(nodeRenderer);
                    } catch (Exception e) {
                            throw new RuntimeException("Could not instantiate class " + holderClass);
                    }
            }
            // A value of 0 or less counts as unset and is filled from indent.
            if (nodeRenderer.getLayoutRes() <= 0) {
                    nodeRenderer.setLayoutRes(indent);
            }
            // The container is attached only once. A renderer that already has one keeps it.
            if (nodeRenderer.getContainer() == null) {
                    nodeRenderer.setContainer(this);
            }
            return nodeRenderer;
    }
}
