/*
 * Models one node of a tree that is drawn as views. Each node holds a mutable children list, a
 * parent link, checked, expanded and visible flags, and an optional NodeRenderer that turns it
 * into a view. setRenderer links the renderer back to the node, so createNodeView receives that
 * node when getView first runs. getView wraps the node's view in a TreeModelWrapperView built with
 * the renderer's containerStyle, and getItemsContainer finds the child-items area inside that
 * wrapper.
 */
package com.belnefen.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belnefen.dct.R;
import com.belnefen.view.TreeModelWrapperView;
import com.belnefen.view.TreeViewController;

import java.util.ArrayList;
import java.util.List;

public final class TreeNode {
    public int depth;
    public final List<TreeNode> children;
    public boolean checked;
    public OnNodeClickListener clickListener;
    public boolean expanded;
    public String displayTitle;
    public String name;
    public TreeNode parent;
    public NodeRenderer renderer;
    /**
     * Starts true, so a new node counts as shown and isCheckedAndVisible reports its checked flag
     * as it is.
     */
    public boolean visible = true;

    public interface OnNodeClickListener {
        void onClick(TreeNode treeNode, String name);
    }

    public static abstract class NodeRenderer<E> {
        public TreeNode node;
        public Context context;
        public View view;
        protected int containerStyle;
        protected TreeViewController container;

        public abstract View createNodeView(TreeNode treeNode);

        public NodeRenderer(Context context) {
            this.context = context;
        }

        /**
         * Does nothing in the base renderer, so calling it on a renderer that does not override it
         * changes nothing.
         */
        public void refreshCheckbox(boolean visible) {
        }

        /**
         * Builds the view once and caches it, so later changes to node or containerStyle do not
         * rebuild it. containerStyle must be set before the first call. The node's own view goes
         * into headerView.
         */
        public final View getView() {
            if (this.view != null) {
                return this.view;
            }
            View nodeView = createNodeView(this.node);
            // The wrapper takes nodeView's own context rather than this.context, so it uses
            // whatever context createNodeView built its view with.
            TreeModelWrapperView renderedView = new TreeModelWrapperView(nodeView.getContext(), this.containerStyle);
            renderedView.headerView.addView(nodeView);
            this.view = renderedView;
            return this.view;
        }

        public final void setContainer(TreeViewController nodeContainer) {
            this.container = nodeContainer;
        }

        public final TreeViewController getContainer() {
            return this.container;
        }

        public final void setContainerStyle(int containerStyle) {
            this.containerStyle = containerStyle;
        }

        public ViewGroup getItemsContainer() {
            // Goes through getView, so calling this first also builds and caches the wrapper; the
            // node_items lookup searches the whole wrapper, header included.
            return (ViewGroup) getView().findViewById(R.id.node_items);
        }

        public final int getContainerStyle() {
            return this.containerStyle;
        }
    }

    public TreeNode(String name) {
        this.name = name;
        // The shown title starts equal to the name, and since both fields are public either can
        // change later without the other.
        this.displayTitle = name;
        // The field is final, so the list is only edited in place and never swapped, and any
        // reference to it held elsewhere stays current.
        this.children = new ArrayList<>();
    }

    public final int childCount() {
        return this.children.size();
    }

    /**
     * A hidden node counts as unchecked even when checked is set.
     */
    public final boolean isCheckedAndVisible() {
        if (this.visible) {
            return this.checked;
        }
        return false;
    }

    public final TreeNode setRenderer(NodeRenderer renderer) {
        this.renderer = renderer;
        if (renderer != null) {
            // The back-link is what getView passes to createNodeView; a null renderer only clears
            // this field, and any earlier renderer keeps pointing at this node.
            renderer.node = this;
        }
        return this;
    }

    public final boolean isRoot() {
        // Root means no parent is set, so a node whose parent was never assigned also counts as a
        // root.
        return this.parent == null;
    }
}
