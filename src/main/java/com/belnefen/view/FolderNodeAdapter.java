/*
 * Renders one folder of a TreeNode tree as an inflated row with a name, folder icon, expand arrow
 * and checkbox. It keeps checks consistent through the container's setNodeChecked: unchecking a
 * node clears its ancestors, and any check change is copied to every descendant.
 */
package com.belnefen.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.info.TreeNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FolderNodeAdapter extends TreeNode.NodeRenderer<Object> implements CompoundButton.OnCheckedChangeListener {

    /**
     * These point at the views of the row built by the latest createNodeView call, so
     * refreshCheckbox needs that call first.
     */
    private TextView nameView;
    private CheckBox selector;
    private ImageView arrowView;

    public FolderNodeAdapter(Context context) {
        super(context);
    }

    @Override
    public final View createNodeView(TreeNode node) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.folder_child_holder, null, false);
        nameView = (TextView) layoutView.findViewById(R.id.node_value);
        nameView.setText(node.name);
        TextView textView = (TextView) layoutView.findViewById(R.id.icon);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder, 0, 0, 0);
        arrowView = (ImageView) layoutView.findViewById(R.id.arrow_icon);
        boolean leaf = node.childCount() == 0;
        // INVISIBLE keeps the arrow's space, so the row layout does not shift for leaves.
        if(leaf)
            arrowView.setVisibility(View.INVISIBLE);
        selector = (CheckBox) layoutView.findViewById(R.id.node_selector);
        // The listener is set before the initial setChecked, so a node that starts checked fires
        // onCheckedChanged here and pushes the check down its subtree.
        selector.setOnCheckedChangeListener(this);
        selector.setChecked(node.isCheckedAndVisible());
        return layoutView;
    }

    @Override
    public final void refreshCheckbox(boolean visible) {
        selector.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Detached while syncing, so this programmatic change does not propagate through
        // onCheckedChanged.
        selector.setOnCheckedChangeListener(null);
        selector.setChecked(node.isCheckedAndVisible());
        selector.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean checked) {
        node.checked = checked;
        TreeNode treeNode = node.parent;
        // The parent is always cleared; further ancestors are cleared while they are not the root
        // and isCheckedAndVisible() is true. Checking never changes ancestors.
        if(!checked) {
            // The first pass hands node.parent over as it is, so a node is expected to have a
            // parent when it is unchecked.
            do {
                getContainer().setNodeChecked(treeNode, false);
                treeNode = treeNode.parent;
            }
            while(treeNode != null && !treeNode.isRoot() && treeNode.isCheckedAndVisible());
        }
        setChildrenChecked(Collections.unmodifiableList(node.children), checked);
    }

    /**
     * Pre-order: each child is set before the loop's update clause recurses into its children. For
     * example, with A > B > C the order is B, then C.
     */
    private void setChildrenChecked(List<TreeNode> list, boolean flag) {
        TreeNode treeNode;
        for(Iterator<TreeNode> iterator = list.iterator(); iterator.hasNext();
                setChildrenChecked(Collections.unmodifiableList(treeNode.children), flag)) {
            treeNode = iterator.next();
            getContainer().setNodeChecked(treeNode, flag);
        }
    }
}
