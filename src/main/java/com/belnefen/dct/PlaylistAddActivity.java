/*
 * Hosts one PlaylistAddFragment inside a toolbar screen. The fragment is set up by a ListSpec with
 * exeScreen 1, type 3 and the songs string as its title. Back finishes the activity once only that
 * first fragment remains, and volume keys step the music stream.
 */
package com.belnefen.dct;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;

import com.belnefen.library2.PlaylistAddFragment;
import com.belnefen.playlist.ListSpec;

public class PlaylistAddActivity extends AppCompatActivity implements PlaylistAddFragment.PlaylistAddHost {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.NoActionBarTheme);
		setContentView(R.layout.activity_playlistadd);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String title = getApplication().getResources().getString(R.string.songs);
		ListSpec.Builder builder = new ListSpec.Builder();
		builder.exeScreen = 1;
		builder.type = 3;
		builder.title = title;
		PlaylistAddFragment fragment = PlaylistAddFragment.newInstance(builder.build());
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A fragment tagged song that is already present, as after the activity is recreated, is
		// popped back to rather than added again; the transaction then commits empty.
		if(fragmentManager.findFragmentByTag("song") != null) {
			fragmentManager.popBackStackImmediate("song", 0);
		} else {
			transaction.replace(R.id.playlistadd_content, fragment, "song");
			transaction.addToBackStack("song");
		}
		// Commits even after state was saved, at the cost that such a commit can be lost if the
		// activity is restored.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first fragment sits on the back stack itself, so a count of 1 means Back would
			// pop it and leave an empty container; finishing closes the screen instead.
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
		getSupportActionBar().setTitle(getString(R.string.playlist_add));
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
