/*
 * Shows a notice's web page, whose address comes from the url_address extra, inside a WebView with
 * JavaScript enabled. Without a network it only shows a toast and leaves the WebView empty. The
 * WebViewClient loads followed links in the same WebView, shows a cancelable progress dialog at
 * each page start, hides it at page finish, and toasts on load errors. Volume and Back keys are
 * handled as on the notice image screen.
 */
package com.belnefen.dct;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belnefen.utils.NetworkUtils;

public class NoticeWebviewActivity extends AppCompatActivity{

	private ProgressDialog progressDialog;
	WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.NoActionBarTheme);
		setContentView(R.layout.activity_noticewebview);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressDialog = new ProgressDialog(this);		
		
		webView = (WebView) findViewById(R.id.notice_webview);
		if(NetworkUtils.isNetworkAvailable()) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(getIntent().getStringExtra("url_address"));
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Each followed link is loaded into this same WebView; returning true tells
					// the WebView the load was handled here.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Errors only raise a short toast; the page load is not retried.
					Toast.makeText(NoticeWebviewActivity.this, getString(R.string.pageload_fail), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progressDialog.setMessage(NoticeWebviewActivity.this.getString(R.string.loading));
					progressDialog.setTitle(NoticeWebviewActivity.this.getString(R.string.please_wait));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Cancelable here, so Back can dismiss the dialog while a page is still
					// loading.
					progressDialog.setCancelable(true);
					progressDialog.show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			});
		} else {
			Toast.makeText(NoticeWebviewActivity.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the toolbar's up arrow, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// A page still loading leaves its dialog up; it goes with the screen.
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSupportActionBar().setTitle(getString(R.string.notice));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		AudioManager audioManager = (AudioManager)(getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
		int volumeLevel = 0;
		// Each press moves the music stream one step with the system volume UI; true keeps the key
		// from default handling.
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
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Back is acted on at key release by calling onBackPressed, and the event is reported
	    	// as handled.
	    	onBackPressed();
	        handled = true;
	        break;
	    default:
	        handled = super.onKeyUp(keyCode, event);
	        break;
	    }
	    return handled;
	}
	
}
