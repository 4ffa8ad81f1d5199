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
 * from rendererClass and then kept on the node.
 */
public final class TreeViewController {

    public TreeNode root;

    public int containerStyle = 0;
    public Context context;
    public boolean checkable;
    TreeNode.OnNodeClickListener clickListener;
    /**
     * Must name a class with a public constructor taking a single Context, or getRenderer throws a
     * RuntimeException on first use.
     */
    private Class<? extends TreeNode.NodeRenderer> rendererClass = FolderNodeAdapter.class;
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
    int depth = 0;
    	
    	TreeNode ancestor = node;

    	while (ancestor.parent != null) {
    		ancestor = ancestor.parent;
    		depth++;
      	}
    	
    	// Descendants are visited even past maxDepth, but they are not expanded there.
    	// expandNode(node, false) still reopens any child whose expanded flag is already set.
    	if(depth <= maxDepth){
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
     * @param includeSubnodes if true, recursively collapses all descendants
     */
    final void collapseNode(TreeNode node, boolean includeSubnodes) {
            // Cleared before the animation starts, so a click while it runs expands the node again
            // instead of collapsing it twice.
            node.expanded = false;
            final TreeNode.NodeRenderer renderer = getRenderer(node);
            if (animated) {
                    final View view = renderer.getItemsContainer();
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
                    renderer.getItemsContainer().setVisibility(View.GONE);
            }
            // When false, descendants keep their expanded flags, so a later expand reopens them
            // through the check on n.expanded.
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
     * @param includeSubnodes if true, recursively expands all descendants
     */
    public final void expandNode(TreeNode node, boolean includeSubnodes) {

        node.expanded = true;

        final TreeNode.NodeRenderer renderer = getRenderer(node);
        // Child views are rebuilt on every expand. Clearing first keeps them from being added
        // twice.
        renderer.getItemsContainer().removeAllViews();
        for (final TreeNode n : Collections.unmodifiableList(node.children)) {          
                    ViewGroup root = renderer.getItemsContainer();
                    final TreeNode.NodeRenderer childRenderer = getRenderer(n);
                    View nodeView = childRenderer.getView();
                    root.addView(nodeView);

                    if (checkable) {
                            childRenderer.refreshCheckbox(checkable);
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
                                // listener that changes expanded changes the outcome.
                                if (n.expanded) {
                                        collapseNode(n, false);
                                } else {
                                        expandNode(n, false);
                                }
                            }
                    });
                    // Re-expands children that were open before, which restores whole open
                    // subtrees.
                    if (n.expanded || includeSubnodes) {
                            expandNode(n, includeSubnodes);
                    }
        }
        if (animated) {
                final View view = renderer.getItemsContainer();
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
                renderer.getItemsContainer().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the View of a TreeNode and it's children nodes if the node is expanded.
     * 
     * @param node The parent TreeNode
     * @param showCheckbox passed on to each renderer's refreshCheckbox
     */
    public final void refreshSubtree(TreeNode node, boolean showCheckbox) {
            syncChecked(node, showCheckbox); // update the view
            // Only descends into expanded nodes. Collapsed subtrees keep their old state until
            // they are expanded.
            if (node.expanded) {
                    for (TreeNode n : Collections.unmodifiableList(node.children)) {
                            refreshSubtree(n, showCheckbox);
                    }
            }
    }
    /**
     * Returns all checked and visible descendant nodes of a TreeNode.
     * 
     * @param node Parent node
     * @return A List of all checked and visible descendant nodes.
     */
    public final List<TreeNode> getCheckedNodes(TreeNode node) {
        // Walks every descendant depth-first and tests each one on its own, so a match under a
        // non-matching parent is still returned. A leaf yields an empty list.
        List<TreeNode> children = new ArrayList<TreeNode>();
        for (TreeNode child : Collections.unmodifiableList(node.children)) {
            if (child.isCheckedAndVisible()) {
                children.add(child);
            }
            children.addAll(getCheckedNodes(child));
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
            // Does nothing unless checkable is set.
            if (checkable) {
                    node.checked = isChecked;
                    syncChecked(node, true);
            }
    }

    /**
     * Updates a TreeNode and its View.
     * 
     * @param node The TreeNode to update.
     * @param showCheckbox passed on to the renderer's refreshCheckbox
     */
    private void syncChecked(TreeNode node, boolean showCheckbox) {
            // Only notifies renderers whose view already exists. getRenderer still creates and
            // attaches a renderer here if the node had none.
            if (getRenderer(node).view != null){
                    getRenderer(node).refreshCheckbox(showCheckbox);
            }
    }
    /**
     * Returns a node's renderer, or creates a new renderer instance.
     * 
     * @param node The TreeNode to get the renderer for.
     * @return The node's renderer.
     */
    private TreeNode.NodeRenderer getRenderer(TreeNode node) {
            TreeNode.NodeRenderer nodeRenderer = node.renderer;
            if (nodeRenderer == null) {
                    try {
                            nodeRenderer = rendererClass.getConstructor( new Class[] { Context.class } ).newInstance(new Object[] { context });
                            node.setRenderer(nodeRenderer);
                    } catch (Exception e) {
                            throw new RuntimeException("Could not instantiate class " + rendererClass);
                    }
            }
            // A value of 0 or less counts as unset and is filled from containerStyle.
            if (nodeRenderer.getContainerStyle() <= 0) {
                    nodeRenderer.setContainerStyle(containerStyle);
            }
            // The container is attached only once. A renderer that already has one keeps it.
            if (nodeRenderer.getContainer() == null) {
                    nodeRenderer.setContainer(this);
            }
            return nodeRenderer;
    }
}
