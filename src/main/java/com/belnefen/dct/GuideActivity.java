/*
 * Quick-guide screen that shows one guide image under a toolbar with a title taken from resources.
 * A tap anywhere on the guide view, the Up arrow or Back closes it. The static instance field lets
 * other code reach the current guide screen, and volume keys adjust the music stream.
 */
package com.belnefen.dct;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class GuideActivity extends AppCompatActivity {

	/**
	 * Holds the most recently created guide screen. It is set in onCreate and cleared when that
	 * screen is destroyed.
	 */
	public static Activity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.quick_guide));

		// Set on every creation, so a newer guide screen replaces the reference to an older one.
		instance = this;

		View bg = findViewById(R.id.guide_view);
		bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		ImageView guideImg = (ImageView) findViewById(R.id.guide_img);
		guideImg.setImageResource(R.drawable.guide1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the field only if it still points at this screen, so destroying an older guide
		// does not wipe a newer one's reference.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Volume keys step the music stream by one and show the system volume panel.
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
		// Back is consumed on release after running the normal back behaviour.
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
