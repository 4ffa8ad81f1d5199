/*
 * Info and in-app purchase screen whose layout is chosen by the integer "type" intent extra. Types
 * 1 and 2 show both purchase buttons, 3 shows a promotion page, and 4 and 5 show one product each.
 * A buy click either reports that the product is already owned or starts BillingManager with this
 * activity as listener and the product id. BillingManager then calls onBillingResult, which
 * launches the purchase or reports a failure. On success it enables the feature in the running
 * PlaybackService, logs a Flurry event and closes the screen. BillingManager is disposed when a
 * result ends the flow and again in onDestroy.
 */
package com.belnefen.dct;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.BillingManager;
import com.belnefen.utils.PurchaseResult;

import java.util.HashMap;
import java.util.Map;

public class InfoActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingListener {

	/**
	 * Value of the "type" extra, or -1 when it is absent. onBackPressed reads it again to decide
	 * whether to open the guide.
	 */
	private int infoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTheme(R.style.NoActionBarTheme);

		infoType = this.getIntent().getIntExtra("type", -1);

		switch (infoType) {
		case 1: {

			setContentView(R.layout.info_view_inapp);

			View iaLayout = findViewById(R.id.inapp_info_layout);

			final TextView dct_bill_txt = (TextView) findViewById(R.id.dct_bill_txt);
			dct_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
			// Shows the store price when BillingManager has one, and otherwise a plain "Buy"
			// label.
			if(BillingManager.dctPrice != null)
				dct_bill_txt.setText(BillingManager.dctPrice);
			else
				dct_bill_txt.setText("Buy");

				final ImageView dct_bill_btn = (ImageView) findViewById(R.id.dct_bill_btn);
				dct_bill_btn.setOnClickListener(this);
				dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));
				// Swaps the button background between the pressed and released drawables.
				// Returning false lets the click listener still receive the tap.
				dct_bill_btn.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
						{
							dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.buy_on_custom));  
							dct_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
						}
						else
						{
							dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.buy_off_custom));
							dct_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
						}
						return false;
					}
				});

			final TextView eq_bill_txt = (TextView) findViewById(R.id.eq_bill_txt);
			eq_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
			if(BillingManager.geqPrice != null)
				eq_bill_txt.setText(BillingManager.geqPrice);
			else
				eq_bill_txt.setText("Buy");

				final ImageView eq_bill_btn = (ImageView) findViewById(R.id.eq_bill_btn);
				eq_bill_btn.setOnClickListener(this);
				eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));
				// Returning false keeps the touch from consuming the event, so onClick still runs.
				eq_bill_btn.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
						{
							eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));           			
							eq_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
						}
						else
						{
							eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));
							eq_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
						}
						return false;
					}
				});
		}
		break;

		case 2: {

			setContentView(R.layout.info_view_detail);

			View detailLayout = findViewById(R.id.detail_info_layout);

			ImageView dct_bill_btn = (ImageView) findViewById(R.id.dct_bill_btn);
			dct_bill_btn.setOnClickListener(this);
			dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));

			ImageView eq_bill_btn = (ImageView) findViewById(R.id.eq_bill_btn);
			eq_bill_btn.setOnClickListener(this);
			eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));

			// Tapping the detail layout outside the buttons closes the screen.
			detailLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					finish();
				}
			});
		}
		break;

		case 3: {

			setContentView(R.layout.activity_promotion);

			View promoBGTop = findViewById(R.id.promotion_top);
			// Drawable alpha runs from 0 to 255, so 30 leaves the top background mostly
			// transparent.
			promoBGTop.getBackground().setAlpha(30);

			Button go_promo_btn = (Button) findViewById(R.id.promotion_btn);
			go_promo_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// Opens the promoted app in the store app. If no activity handles that
						// link, it falls back to the store's web page.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnefen.audio")));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belnefen.audio")));
					}
				}
			});
		}
		break;

		case 4: {

			setContentView(R.layout.info_view_eq);

			View eqLayout = findViewById(R.id.eq_info_layout);

			final TextView eq_bill_txt = (TextView) findViewById(R.id.eq_bill_txt);
			eq_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
			// Unlike type 1, there is no "Buy" fallback here: the price is set as it is.
			eq_bill_txt.setText(BillingManager.geqPrice);

			final ImageView eq_bill_btn = (ImageView) findViewById(R.id.eq_bill_btn);
			eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));
			eq_bill_btn.setOnClickListener(this);
			eq_bill_btn.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
					{
						eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.buy_on_custom));           			
						eq_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
					}
					else
					{
						eq_bill_btn.setBackground(getResources().getDrawable(R.drawable.buy_off_custom));
						eq_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
					}
					return false;
				}
			});

		}
		break;
		case 5: {

			setContentView(R.layout.info_view_dct);

			View dctLayout = findViewById(R.id.dct_info_layout);

			final TextView dct_bill_txt = (TextView) findViewById(R.id.dct_bill_txt);
			dct_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
			dct_bill_txt.setText(BillingManager.dctPrice);

			final ImageView dct_bill_btn = (ImageView) findViewById(R.id.dct_bill_btn);
			dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.inapp_button_selector));       
			dct_bill_btn.setOnClickListener(this);
			dct_bill_btn.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
					{
						dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.buy_on_custom));           			
						dct_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
					}
					else
					{
						dct_bill_btn.setBackground(getResources().getDrawable(R.drawable.buy_off_custom));
						dct_bill_txt.setTextColor(getResources().getColor(R.color.rs_point_color));
					}
					return false;
				}
			});

		}
		break;

		default:
			break;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Type 3 and unknown types keep the default toolbar title.
		switch (infoType) {
		case 1:
			getSupportActionBar().setTitle(getString(R.string.drawerview_inappstore));
			break;

		case 2:
			getSupportActionBar().setTitle(getString(R.string.drawerview_inappstore));
			break;

		case 4:
			getSupportActionBar().setTitle(getString(R.string.about_eq));
			break;

		case 5:
			getSupportActionBar().setTitle(getString(R.string.about_dct));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (BillingManager.getHelper() != null && !BillingManager.getHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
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
		// Releases billing when the screen goes away, even if a flow is still open.
		BillingManager.dispose();		
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.dct_bill_btn:

			// 10001 is the id that logPurchaseEvent logs as the dct pack, and 10002 below is the
			// eq pack. A product that is already owned only gets a toast.
			if(BillingManager.isDctAvailable(this)) {
				Toast.makeText(this, getApplicationContext().getString(R.string.inapp_already_bought), Toast.LENGTH_SHORT).show();
			}
			else{

				// Starts billing setup. The outcome arrives later through onBillingResult, with
				// this id as itemId.
				BillingManager.initHelper(getApplicationContext(), this, 10001);				
			}
			break;

		case R.id.eq_bill_btn:

			if(BillingManager.isGeqAvailable(this)) {				
				Toast.makeText(this, getApplicationContext().getString(R.string.inapp_already_bought), Toast.LENGTH_SHORT).show();
			}
			else{

				BillingManager.initHelper(getApplicationContext(), this, 10002);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed(){

		// Leaving the promotion page opens the guide screen before the normal back handling closes
		// this one.
		if(infoType == 3)
		{
			startActivity(new Intent(this, GuideActivity.class));
		}

		super.onBackPressed();
	}

	/**
	 * Logs one Flurry event keyed by product name. Any id other than 10001 is logged as the eq
	 * pack; for example, success=false with 10002 gives {eq_control_pack: FAILED}.
	 */
	private static void logPurchaseEvent(boolean success,int productId){
		
		Map<String, String> params = new HashMap<String, String>();
		String productStr = (productId == 10001)?"dct_control_pack":"eq_control_pack";
		params.put(productStr, success?"PURCHASED":"FAILED");
		FlurryAgent.logEvent("In-App Info", params);	
	}

	@Override
	public final void onBillingResult(int resultId, PurchaseResult success, int itemId) {

		// Code 2 checks ownership and launches the purchase, 3 only disposes, 4 is the success
		// path and 5 the failure path. Any other code does nothing.
		switch (resultId) {
		case 3:
		{			
			BillingManager.dispose();
		}
		break;

		case 5:
		{
			if(success != null)
			{
				// A result with response code -1005 ends without a toast, and other results show
				// their message.
				if(success.responseCode != -1005){
					Toast.makeText(this, success.message, Toast.LENGTH_SHORT).show();
				}
			}

			else
			{
				Toast.makeText(this,getApplicationContext().getString(R.string.inapp_purchase_fail), Toast.LENGTH_SHORT).show();
			}
			
			// Every failure is logged and billing is released, whichever toast was shown.
			logPurchaseEvent(false,itemId);
			BillingManager.dispose();
		}
		break;

		case 2:
		{
			// An itemId other than 10001 or 10002 leaves this false and goes straight to
			// launchPurchase.
			boolean isFullyPurchased = false;
			if(itemId == 10001){
				isFullyPurchased = BillingManager.isDctAvailable(this);
			}
			else if(itemId == 10002){
				isFullyPurchased = BillingManager.isGeqAvailable(this);
			}

			if (isFullyPurchased) {
				Toast.makeText(this, getApplicationContext().getString(R.string.inapp_already_bought), Toast.LENGTH_SHORT).show();
				BillingManager.dispose();
			}
			else{
				BillingManager.launchPurchase(this, itemId);
			}
		}
		break;

		case 4:
		{
			Toast.makeText(this, getApplicationContext().getString(R.string.inapp_purchase_ok), Toast.LENGTH_SHORT).show();

			PlaybackService service = null;
			// The break inside each if leaves only this inner switch. Logging, finish and dispose
			// below therefore still run when the service is not running.
			switch (itemId) {

			case 10001:
			{
				if(!PlaybackService.isRunning())
				{
					break;
				}

				// For the dct pack, the service's trial timer is cancelled, the effect is enabled
				// and the player widgets are refreshed. The eq branch does the same without the
				// widget refresh.
				service = PlaybackService.getInstance();
				service.cancelDctTrialTimer();
				service.setDctEnabled(true);
				service.updatePlayerWidgets();
			}
			break;

			case 10002:
			{
				if(!PlaybackService.isRunning())
				{
					break;
				}

				service = PlaybackService.getInstance();
				service.cancelEqTrialTimer();
				service.setEqEnabled(true);
			}
			break;

			default:
				break;
			}

			logPurchaseEvent(true,itemId);			
			// finish only schedules the close, so dispose still runs here, and it runs again from
			// onDestroy.
			finish();
			BillingManager.dispose();
		}
		break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any menu item, including Up, closes the screen.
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
		// Back on release goes through onBackPressed, so the promotion page still opens the guide.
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
