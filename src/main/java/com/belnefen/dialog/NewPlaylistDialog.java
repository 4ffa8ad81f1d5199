/*
 * A dialog that asks for a playlist name. The create button is enabled only while the name field
 * holds text. After the dialog is dismissed, the caller reads confirmed, playlistId and
 * getPlaylistName. getPlaylistName needs onCreate to have run, because the edit field is only
 * looked up there.
 */
package com.belnefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnefen.dct.R;

/**
 * 새로운 플레이 리스트 추가
 */
public final class NewPlaylistDialog extends Dialog implements TextWatcher, android.view.View.OnClickListener {
	/**
	 * Stays false unless the create button was tapped, so cancel, back or an outside dismissal all
	 * leave it false.
	 */
	public boolean confirmed = false;
	public long playlistId;

	private TextView titleView;
	private Button createButton;
	
	private String title;
	private String initialName;

	private EditText nameEdit;

	public NewPlaylistDialog(Context context, String title, String initialName, long playlistId) {
		super(context);

		this.title = title;
		this.initialName = initialName;
		this.playlistId = playlistId;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		setContentView(R.layout.new_playlist_dialog);

		titleView = (TextView) findViewById(R.id.dialog_title);
		titleView.setText(title);
		
		createButton = (Button) findViewById(R.id.create);
		createButton.setOnClickListener(this);

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		
		nameEdit = (EditText) findViewById(R.id.playlist_name);
		nameEdit.addTextChangedListener(this);
		nameEdit.requestFocus();
		
		// The watcher is registered before setText, so setText runs onTextChanged and sets the
		// button state from the given name. With no name, the button starts disabled.
		if (initialName == null)
		{
			createButton.setEnabled(false);
		}
		else
		{
			nameEdit.setText(initialName);
		}
	}
		
	@Override
	public final void onClick(View v) {
		switch (v.getId())
		{
			// There is no break here: create sets confirmed and then falls through to the same
			// dismiss as cancel.
			case R.id.create:
				confirmed = true;
			case R.id.cancel:
				dismiss();
				break;
		}
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		String name = s.toString();
		// Any non-empty text enables create, including a name made only of spaces.
		if (name != null && name.length() > 0)
		{
			createButton.setEnabled(true);
		}
		else
		{
			createButton.setEnabled(false);
		}
	}
	
	public final String getPlaylistName() {
		return nameEdit.getText().toString();
	}

}
