/*
 * Lets the user edit the title, track, year, genre, artist and album tags of one audio file. The
 * file's path arrives in the launching Intent's "key" extra. onCreate fills six fields from
 * MediaHelper.readTrackInfo. Saving trims the fields, requires year and track to parse as
 * integers, writes the tags with jaudiotagger in writeTags, then removes the file from the
 * MediaStore and rescans it before closing. A failed check or a failed write shows a toast and
 * keeps the screen open.
 */
package com.belnefen.dct;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belnefen.info.TagData;
import com.belnefen.utils.FolderScanner;
import com.belnefen.utils.MediaHelper;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class TagEditActivity extends AppCompatActivity {

    TextView tagLocationText;

    EditText titleEdit;
    EditText trackEdit;
    EditText yearEdit;
    EditText genreEdit;
    EditText artistEdit;
    EditText albumEdit;


    /**
     * filePath is set in onCreate from the intent and read later by the save listener to locate
     * the file.
     */
    String filePath;

    /*
         * (non-Javadoc)
         *
         * @see android.app.Activity#onCreate(android.os.Bundle)
         */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so that the inflated views use this theme.
        setTheme(R.style.NoActionBarTheme);
        setContentView(R.layout.activity_tagedit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        tagLocationText = (TextView)findViewById(R.id.tag_location);

        titleEdit = (EditText)findViewById(R.id.tag_title);
        trackEdit = (EditText)findViewById(R.id.tag_track);
        yearEdit = (EditText)findViewById(R.id.tag_year);
        genreEdit = (EditText)findViewById(R.id.tag_genre);
        artistEdit = (EditText)findViewById(R.id.tag_artist);
        albumEdit = (EditText)findViewById(R.id.tag_album);

        Button saveBtn = (Button)findViewById(R.id.tag_save);
        Button cancelBtn = (Button)findViewById(R.id.tag_cancel);

        // Save button listener
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new TagData is built on every click from the trimmed text of the six fields.
                TagData tagData = new TagData();

                tagData.title = titleEdit.getText().toString().trim();
                tagData.track = trackEdit.getText().toString().trim();
                tagData.year = yearEdit.getText().toString().trim();
                tagData.genre = genreEdit.getText().toString().trim();
                tagData.artist = artistEdit.getText().toString().trim();
                tagData.album = albumEdit.getText().toString().trim();

                // Year is checked before track, and only the first failure is reported. Empty text
                // fails both checks, so both fields must hold an integer such as "2004" or "7";
                // text such as "3/12" is rejected.
                if (!isNumeric(tagData.year)) {
                    showToast(getString(R.string.year_number_chk));
                }
                else if (!isNumeric(tagData.track)) {
                    showToast(getString(R.string.track_number_chk));
                }
                else {
                    // Edit tag on file
                    File upFile = new File(filePath);
                    // The exists check short-circuits, so writeTags never runs for a missing file.
                    // After a successful write, the MediaStore entry is deleted and the file
                    // rescanned so that the stored entry reflects the new tags.
                    if (upFile.exists() && writeTags(upFile, tagData)) {
                        // Remove from MediaStore
                        MediaHelper.deleteFromMediaStore(getApplicationContext(),upFile);
                        // And scan it again
                        FolderScanner.scanFolder(TagEditActivity.this, upFile, null);

                        showToast(getString(R.string.save_complete));

                        // The screen closes only after a successful write; on failure the user can
                        // correct the fields and save again.
                        finish();
                    }
                    else {
                        showToast(getString(R.string.tag_edit_error));
                    }

                }
            }
        });

        // Cancel button listener
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent tagInfo = this.getIntent();

        if (tagInfo != null) {
             // The path comes from the "key" extra and is read straight back by readTrackInfo.
             filePath = tagInfo.getStringExtra("key");
             TagData track = MediaHelper.readTrackInfo(filePath);

            // The path is shown as-is above the fields.
            tagLocationText.setText(filePath);

            // Fill the fields with the current tags
            titleEdit.setText(track.title.trim());
            // Each stored tag is trimmed before display, in the same way the save step trims user
            // input.
            trackEdit.setText(track.track.trim());
            yearEdit.setText(track.year.trim());
            genreEdit.setText(track.genre.trim());
            artistEdit.setText(track.artist.trim());
            albumEdit.setText(track.album.trim());

        }
    }
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }

    /**
     * Writes the title, track, year, genre, artist and album of the tag data
     * to the file specified.
     *
     * @param f
     *            File to edit
     * @param tagData
     *            TagData with values to apply.
     * @return True edit complete, False problem happened
     */
    private static boolean writeTags(File f, TagData tagData) {

        // changesMade starts true, and only the catch block clears it. Any exception from reading,
        // setting a field or committing therefore returns false.
        boolean changesMade = true;
        try {

            // The jaudiotagger Android option is switched on before the file is read.
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile audioFile = AudioFileIO.read(f);

            // A file with no tag yet gets a new one of its format's default kind.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();

            tag.setField(FieldKey.TITLE, tagData.title);
            tag.setField(FieldKey.TRACK, tagData.track);
            tag.setField(FieldKey.YEAR, tagData.year);
            tag.setField(FieldKey.GENRE, tagData.genre);
            tag.setField(FieldKey.ARTIST, tagData.artist);
            tag.setField(FieldKey.ALBUM, tagData.album);

            // commit writes the changed tag back into the file; nothing reaches disk before this
            // call.
            audioFile.commit();


        } catch (Exception e) {
            changesMade = false;
            e.printStackTrace();
        }

        return changesMade;
    }

    /**
     * Function to check if string is a number
     *
     * @param aString String to check
     * @return Boolean True if numeric, false otherwise
     */
    private static boolean isNumeric(String aString) {
        // parseInt rejects empty text, spaces, letters and values beyond int range, so
        // "99999999999" returns false. A leading "-" or "+" is accepted.
        boolean isNumeric = false;
        try {
            Integer.parseInt(aString);
            isNumeric = true;
        } catch (NumberFormatException e) {
        }
        return isNumeric;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set title bar
        getDelegate().getSupportActionBar().setTitle("Tag Edit");

    }

    /*
     * Key event receivers
     */

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The volume keys move STREAM_MUSIC by one step and show the system volume UI; other keys
        // go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AudioManager audiM = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int setVal = audiM.getStreamVolume(AudioManager.STREAM_MUSIC)+1;
                audiM.setStreamVolume(AudioManager.STREAM_MUSIC, setVal, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audiM2 = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int setVal2 = audiM2.getStreamVolume(AudioManager.STREAM_MUSIC)-1;
                audiM2.setStreamVolume(AudioManager.STREAM_MUSIC, setVal2, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled on key up and consumed after onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                return super.onKeyUp(keyCode, event);

        }
    }
}
