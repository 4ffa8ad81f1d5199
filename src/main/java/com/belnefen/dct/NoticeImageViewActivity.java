/*
 * Shows a notice's title, date and image, and opens the notice's web page when the image is
 * tapped. The title, date, image address and page address all come from the launching intent's
 * extras. onCreate starts LoadImageTask, which shows a blocking progress dialog and fetches the
 * image on a background thread. When the fetch throws, the task falls back to a bundled asset,
 * then sets the result and dismisses the dialog on the UI thread. Volume keys step the music
 * stream directly, and Back is handled on key release.
 */
package com.belnefen.dct;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NoticeImageViewActivity extends AppCompatActivity implements View.OnClickListener{
	TextView titleView, dateView;
	ImageView imageView;
	String imageAddress;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.NoActionBarTheme);
		setContentView(R.layout.activity_noticeimageview);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressDialog = new ProgressDialog(this);
		titleView = (TextView) findViewById(R.id.noti_con_title);
		titleView.setText(getIntent().getStringExtra("title"));
		dateView = (TextView) findViewById(R.id.noti_con_date);
		dateView.setText(getIntent().getStringExtra("date"));
		imageView = (ImageView) findViewById(R.id.notice_image);
		imageView.setOnClickListener(this);
		imageAddress = getIntent().getStringExtra("img_address");
		
        new LoadImageTask().execute();
	}
	
	/**
	 * doInBackground fills bitmap or drawable and sets useDrawable to say which one; onPostExecute
	 * reads them after the background work, so the task's own result is always null and unused.
	 */
	private final class LoadImageTask extends AsyncTask<Object, Void, Object> {

        boolean useDrawable;
        Bitmap bitmap;
        Drawable drawable;

        @Override
        protected final Object doInBackground(final Object... args) {
            return loadImage();
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (useDrawable) {
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setImageBitmap(bitmap);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Drops the address from this activity's intent once the image is shown, so later
            // reads of that extra get null.
            getIntent().removeExtra("img_address");
            super.onPostExecute(result);
        }

        @Override
        protected final void onPreExecute() {
        	progressDialog.setMessage(getString(R.string.loading));
    		progressDialog.setTitle(getString(R.string.please_wait));
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
    		progressDialog.setCancelable(false);
    		progressDialog.show();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        private String loadImage() {

            try // Try to url connect and load image.
            {
                InputStream imageStream = new URL(imageAddress).openConnection().getInputStream();
                // Only an exception reaches the fallback; a stream that decodes to nothing leaves
                // bitmap null and still takes the bitmap path.
                bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                useDrawable = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                try // Load default image for notice.
                {
                    // Set before the asset is opened, so if that also fails the view is given a
                    // null drawable.
                    useDrawable = true;
                    AssetManager assetManager = NoticeImageViewActivity.this.getAssets();
                    String filename = "RS_notice_01.png";
                    InputStream inputStream = assetManager.open(filename);
                    drawable = Drawable.createFromStream(inputStream, null);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
	
	@Override
	public void onClick(View v) {
		if(v == imageView) {
			Intent intent = new Intent(NoticeImageViewActivity.this, NoticeWebviewActivity.class);
			intent.putExtra("url_address", getIntent().getStringExtra("url_address"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Finishing here closes this screen rather than leaving it behind the web page.
			NoticeImageViewActivity.this.finish();
			// The address was already copied into the new intent, so removing it here does not
			// affect the web page.
			getIntent().removeExtra("url_address");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the toolbar's up arrow, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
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
		// Each press moves the music stream one step and shows the system volume UI; returning
		// true keeps the key from default handling.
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
