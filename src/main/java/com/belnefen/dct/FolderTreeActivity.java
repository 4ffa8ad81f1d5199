/*
 * Lets the user choose which music folders the library uses, shown as a checkable tree. onCreate
 * builds the tree from the running playback service's folder list and pre-checks nodes from the
 * saved folder paths, or every top-level folder when none are saved. It then renders the tree into
 * a scroll view inside the folder container. Save collects the topmost checked nodes, stores their
 * titles through PreferencesHelper and queues a library sync on the service before closing.
 * Cancel, Up and Back just close the screen, and volume keys adjust the music stream.
 */
package com.belnefen.dct;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belnefen.info.TreeNode;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.view.LayoutNodeRenderer;
import com.belnefen.view.TreeViewController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderTreeActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Tree shown on screen. It starts as an invisible, untitled placeholder and is replaced by the
	 * service's folder tree when the service exists.
	 */
	private TreeNode rootFolder;
	/**
	 * Controller wrapping rootFolder. onClick reads the checked nodes from it, so it must be built
	 * in onCreate before any click can arrive.
	 */
	private TreeViewController treeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTheme(R.style.NoActionBarTheme);
		setContentView(R.layout.activity_folder_tree);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewGroup container = (ViewGroup) findViewById(R.id.folder_container);

		PlaybackService service = PlaybackService.getInstance();

		// Without a running service the placeholder stays, has no children, and the screen shows
		// an empty tree.
		rootFolder = new TreeNode("");
		rootFolder.visible = false;

		if (service != null) {

			// Replaces the placeholder root with the tree built from the service's
			// allMusicFolders.
			rootFolder = MediaHelper.buildFolderTree(service.allMusicFolders, rootFolder);
		}

		if (rootFolder.childCount() > 0) {
			
			ArrayList<String> foldersSaved = PreferencesHelper.getFolderPaths(this);

			// Nothing has been saved yet, so every top-level folder starts checked.
			if(foldersSaved.size()==0)
			{
				for (TreeNode child:Collections.unmodifiableList(rootFolder.children)){
					child.checked = true;
				}
			}
			else{	
				
				// Each saved entry is matched against node titles at any depth. These are the same
				// displayTitle values that save writes.
				for (String folder:foldersSaved){					
					markFoldersChecked(Collections.unmodifiableList(rootFolder.children), folder);				
				}			
				
			}
		}

		findViewById(R.id.folder_save).setOnClickListener(this);
		findViewById(R.id.folder_cancel).setOnClickListener(this);

		treeView = new TreeViewController(this, rootFolder);
		treeView.animated = false;
		treeView.checkable = true;

		// These passes run on each top-level node before the root gets its renderer below.
		for (TreeNode child:Collections.unmodifiableList(treeView.root.children)){
			treeView.refreshSubtree(child,true);
		}

		for (TreeNode child:Collections.unmodifiableList(treeView.root.children)){
			treeView.expandToDepth(child, 1);
		}	

		ScrollView scrollView = new ScrollView(treeView.context);
		// The container style is applied to the item layout only when it is non-zero.
		Context itemsContext = treeView.containerStyle != 0
				? new ContextThemeWrapper(treeView.context, treeView.containerStyle) : treeView.context;
		LinearLayout treeItems = new LinearLayout(itemsContext, null, treeView.containerStyle);
		treeItems.setId(R.id.tree_items);
		treeItems.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(treeItems);
		// the root node places its children into this layout
		treeView.root.setRenderer(new LayoutNodeRenderer(treeView, treeView.context, treeItems));
		// Must run after the root's renderer is set, so the top-level nodes land in treeItems.
		treeView.expandNode(treeView.root, false);

		container.addView(scrollView);

	}
	
	@Override
	protected void onStart() {

		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {

		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();		

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.folder_save: {

			// Stays empty when the tree is not checkable, which leads to the empty-selection
			// toast.
			List<TreeNode> checked = new ArrayList<TreeNode>();

			if(treeView.checkable)
			{
				checked.addAll(treeView.getCheckedNodes(treeView.root));
			}
			
			if (checked.size() > 0) {

				List<TreeNode> saveForHint = new ArrayList<TreeNode>();

				// Only checked nodes whose parent is not isCheckedAndVisible() are saved. Any other
				// checked node is dropped.
				for (TreeNode node : checked) {

					if (!node.parent.isCheckedAndVisible()) {
						saveForHint.add(node);
					}
				}

				// Titles are stored because markFoldersChecked matches saved entries against
				// displayTitle on the next visit.
				ArrayList<String> folders = new ArrayList<String>();
				for (TreeNode node : saveForHint) {
					folders.add(node.displayTitle);
				}

				PlaybackService service = PlaybackService.getInstance();

				// With no service the choice is not stored, yet the screen still closes.
				if (service != null && folders.size() > 0) {
					
					PreferencesHelper.saveFolderPaths(service, folders);
					
					// Clearing any pending sync message first leaves at most one in the queue.
					service.handler.removeMessages(PlaybackService.MESSAGE_SYNC_LIBRARY);
					service.handler.sendMessage(service.handler.obtainMessage(PlaybackService.MESSAGE_SYNC_LIBRARY));
				}

				finish();

			} else {
				// With nothing checked the screen stays open, so the user can pick at least one
				// folder.
				Toast.makeText(this, getString(R.string.setting_folder_empty), Toast.LENGTH_SHORT).show();
			}

		}
			break;

		case R.id.folder_cancel: {
			finish();
		}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Depth-first search over the siblings and their descendants that checks every node whose
	 * title equals folder. A matched node's children are not searched, so when a title appears on
	 * a folder and again inside it, only the outer node is checked. Null or empty lists and a null
	 * or empty folder return at once.
	 */
	private void markFoldersChecked(List<TreeNode> siblings,String folder){

		if(siblings != null && siblings.size() > 0 && folder != null && folder.length() > 0){

			for (TreeNode node:siblings){

				if(node.displayTitle.equals(folder)){
					
					node.checked = true;
				}				
				else{

					markFoldersChecked(Collections.unmodifiableList(node.children), folder);		
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any menu item, including the Up arrow, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {

		super.onResume();		
		getSupportActionBar().setTitle(getString(R.string.music_folder));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume up and down move the music stream by one step and show the system volume panel.
		// Other keys go to the default handling.
		boolean handled = false;
		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			currentVolume++;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
			handled = true;
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			currentVolume--;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean handled = false;

		switch (keyCode) {
		// Back is handled on key release and consumed.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			handled = true;
			break;
			
		default:
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
}
