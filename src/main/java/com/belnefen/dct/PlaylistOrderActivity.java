/*
 * Hosts PlaylistOrderFragment screens for one playlist, whose id comes from the playlist_lkey
 * extra. onCreate shows the first screen from a ListSpec of type 11 that carries that id. Later
 * screens arrive through onRequest, which routes each one through showFragment. Back finishes the
 * activity once only one back-stack entry is left.
 */
package com.belnefen.dct;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.belnefen.library2.PlaylistOrderFragment;
import com.belnefen.playlist.ListSpec;

public class PlaylistOrderActivity extends AppCompatActivity implements PlaylistOrderFragment.PlaylistOrderListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.NoActionBarTheme);
		setContentView(R.layout.activity_playlistorder);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String title = getApplication().getResources().getString(R.string.playlist_order);
		// A missing extra gives id 0.
		long playlistId = getIntent().getLongExtra("playlist_lkey", 0);
		
		ListSpec.Builder builder = new ListSpec.Builder();
		builder.exeScreen = 1;
		builder.type = 11;
		builder.title = title;
		builder.lKey = playlistId;
		showFragment(PlaylistOrderFragment.newInstance(builder.build()), "playlist_child");
	}
	
	/**
	 * A null tag always replaces and stacks the fragment unnamed. A non-null tag reuses an
	 * existing fragment by popping back to it and keeping that entry, and only otherwise replaces
	 * and stacks under the tag.
	 */
	private void showFragment(ListFragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment actFragment = fragmentManager.findFragmentByTag(tag);
		if(tag == null) {
			transaction.replace(R.id.playlistadd_content, fragment);
			transaction.addToBackStack(null);
		} else {
			if (actFragment != null) {
				// When this branch runs, the transaction commits empty and the fragment passed in
				// is discarded.
				fragmentManager.popBackStackImmediate(tag, 0);
			} else {
				transaction.replace(R.id.playlistadd_content, fragment, tag);
				transaction.addToBackStack(tag);
			}
		}
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Example: with only the first screen stacked the count is 1 and Back finishes; after
			// one untagged request it is 2 and Back pops to the first screen.
			if(getSupportFragmentManager().getBackStackEntryCount() <= 1) {
				finish();
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getSupportActionBar().setTitle(getString(R.string.playlist_order));
	}

	@Override
	public void onRequest(ListSpec spec) {
		// Requests with any exeScreen other than 1 are ignored.
		switch (spec.exeScreen) {
		case 1:
			// Only type 11 gets the tag, so repeating it pops back to the existing screen; other
			// types stack a new untagged screen each time.
			String tag = (spec.type == 11) ? "playlist_child" : null;
			showFragment(PlaylistOrderFragment.newInstance(spec), tag);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		AudioManager audioManager = (AudioManager)(getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
		int volumeLevel = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeLevel++;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeLevel--;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
}
