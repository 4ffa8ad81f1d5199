/*
 * Shows the settings screen and keeps it in step with stored preferences. onCreate reads each
 * value through PreferencesHelper and checks the matching box or radio button. onClick dispatches
 * on the clicked view's id, saves the new value and, where a PlaybackService instance exists,
 * applies the change to the service. The sleep timer is an index from 0 to 5 that setSleepTimer
 * turns into seconds and a repeating Timer on the service. Two local broadcast receivers,
 * registered in onStart and unregistered in onStop, reset the timer radio group when the timer
 * ends and show the countdown while it runs.
 */
package com.belnefen.dct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belnefen.library.AudioDecoder;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PreferencesHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings
 *
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * timerText shows the remaining sleep time. It stays hidden until sleepProcessReceiver reports
     * a positive number of seconds.
     */
    TextView timerButton;
    TextView timerText;
    /**
     * The six buttons stand for stored sleep timer indexes 0 to 5, in order none, 15, 30, 45, 60
     * and 90 minutes. The same mapping is used in onCreate, sleepEndReceiver and setSleepTimer.
     */
    RadioGroup sleepTimerGroup;
    RadioButton sleepTimerNone, sleepTimer15,
    sleepTimer30, sleepTimer45, sleepTimer60, sleepTimer90;

    /**
     * Each checkbox mirrors one boolean preference. It is set once in onCreate and written back in
     * the matching onClick case.
     */
    CheckBox autoRescanBox;
    CheckBox resumeHeadsetBox;
    CheckBox mediaControlBox;
    CheckBox volumeControlBox;
    CheckBox streamingNsfwBox;



    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so that the views inflated from the layout use this
        // theme.
        setTheme(R.style.NoActionBarTheme);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow comes back through onOptionsItemSelected, which finishes the activity for
        // any item.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        autoRescanBox = (CheckBox)findViewById(R.id.auto_rescan);
        resumeHeadsetBox = (CheckBox)findViewById(R.id.resume_headset);

        // mediaControlBlock is the whole row around the media control checkbox, so hiding it hides
        // the checkbox too.
        View mediaControlBlock = findViewById(R.id.media_control_parent);
        mediaControlBox = (CheckBox)findViewById(R.id.media_control_box);

        volumeControlBox = (CheckBox)findViewById(R.id.volume_control_box);
        streamingNsfwBox = (CheckBox)findViewById(R.id.streaming_nsfw_box);

        timerButton = (TextView)findViewById(R.id.timer_btn);
        timerText = (TextView)findViewById(R.id.timer_txt);
        timerText.setVisibility(View.GONE);



        sleepTimerGroup = (RadioGroup)findViewById(R.id.sleep_timer_group);
        sleepTimerNone = (RadioButton)findViewById(R.id.sleep_timer_none);
        sleepTimer15 = (RadioButton)findViewById(R.id.sleep_timer_15);
        sleepTimer30 = (RadioButton)findViewById(R.id.sleep_timer_30);
        sleepTimer45 = (RadioButton)findViewById(R.id.sleep_timer_45);
        sleepTimer60 = (RadioButton)findViewById(R.id.sleep_timer_60);
        sleepTimer90 = (RadioButton)findViewById(R.id.sleep_timer_90);

        // Start with proper sleep timer status
        switch (PreferencesHelper.getSleepTimer(getApplicationContext())) {
            // Any stored value outside 0 to 5 matches no case and leaves every timer button
            // unchecked.
            case 0:
                sleepTimerNone.setChecked(true);
                break;
            case 1:
                sleepTimer15.setChecked(true);
                break;
            case 2:
                sleepTimer30.setChecked(true);
                break;
            case 3:
                sleepTimer45.setChecked(true);
                break;
            case 4:
                sleepTimer60.setChecked(true);
                break;
            case 5:
                sleepTimer90.setChecked(true);
                break;
        }


        if (PreferencesHelper.isRescan(this)) {
            autoRescanBox.setChecked(true);
        }

        // Only 0 selects alphabetical order here; any other stored value checks the date button.
        if (PreferencesHelper.getSortOrder(this) == 0) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.sort_abc);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.sort_date);
            radioButton.setChecked(true);
        }

        // The test is the reverse of the one above: only 1 selects date, and anything else,
        // including 0, checks alphabetical.
        if (PreferencesHelper.getPlaylistSortOrder(this) == 1) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.sort_playlist_date);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.sort_playlist_abc);
            radioButton.setChecked(true);
        }

        if (PreferencesHelper.isResume(this)) {
            resumeHeadsetBox.setChecked(true);
        }

        // A buffer value of 0 means normal; any other value shows large, matching the 0/1 values
        // that onClick saves.
        if (PreferencesHelper.getAudioBuffer(this) == 0) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.audio_buffer_normal);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.audio_buffer_large);
            radioButton.setChecked(true);
        }

        if (PreferencesHelper.isHighresDecoder(this)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.highres_decoder_on);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.highres_decoder_off);
            radioButton.setChecked(true);
        }

        if (PreferencesHelper.isHighresOutput(this)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.highres_output_on);
            radioButton.setChecked(true);
        }
        else {
            RadioButton radioButton = (RadioButton) findViewById(R.id.highres_output_off);
            radioButton.setChecked(true);
        }

        // From Lollipop on, the media control row is hidden and its stored flag is not loaded into
        // the checkbox; it is shown only on older releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mediaControlBlock.setVisibility(View.GONE);
        } else {
            if (PreferencesHelper.isDefaultMediaController(this)) {
                mediaControlBox.setChecked(true);
            }
        }
        if (PreferencesHelper.isVolumeBar(this)) {
            volumeControlBox.setChecked(true);
        }
        if (PreferencesHelper.isStreamingNsfw(this)) {
            streamingNsfwBox.setChecked(true);
        }


        // In onCreate, timerButton is the only view given this listener.
        timerButton.setOnClickListener(this);
    }

    /**
     * Options selected actions
     *
     * @param view View button pushed
     */
    @Override
    public void onClick(View view) {
        // svc is read once per click and may be null. The sort and sleep timer cases skip their
        // service work when it is null. The rescan and media control cases test isRunning instead
        // and fetch the instance again.
        PlaybackService svc = PlaybackService.getInstance();

        switch (view.getId()) {

        // A CheckBox has already toggled when its click arrives, so isChecked here is the new
        // state. Unchecking saves false and unregisters the running service's receivers; checking
        // saves true and registers them.
        case R.id.auto_rescan: {
            if (!autoRescanBox.isChecked()) {
                PreferencesHelper.saveRescan(this, false);
                if (PlaybackService.isRunning()) {
                    PlaybackService.getInstance().unregisterReceivers();
                }
            } else {
                PreferencesHelper.saveRescan(this, true);
                if (PlaybackService.isRunning()) {
                    PlaybackService.getInstance().registerReceivers();
                }
            }
            break;
        }

        case R.id.resume_headset: {
            if (!resumeHeadsetBox.isChecked())
                PreferencesHelper.saveResume(this, false);
            else
                PreferencesHelper.saveResume(this, true);
            break;
        }

        // This acts only when the stored buffer is 1, so clicking the option that is already
        // selected changes nothing. It saves 0 and clears the static AudioDecoder.largeBuffer so
        // that it matches the preference.
        case R.id.audio_buffer_normal: {
            if (PreferencesHelper.getAudioBuffer(this) == 1) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.audio_buffer_normal);
                radioButton.setChecked(true);
                PreferencesHelper.saveAudioBuffer(this, 0);

                // Change audiodecoder on play
                AudioDecoder.largeBuffer = false;


            }
            break;

        }

        // This mirrors the normal case: it acts only when the stored value is 0, then saves 1 and
        // sets AudioDecoder.largeBuffer.
        case R.id.audio_buffer_large: {
            if (PreferencesHelper.getAudioBuffer(this) == 0) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.audio_buffer_large);
                radioButton.setChecked(true);
                PreferencesHelper.saveAudioBuffer(this, 1);

                // Change audiodecoder on play
                AudioDecoder.largeBuffer = true;


            }
            break;


        }

        // The decoder and output pairs below follow the same pattern. A preference is written only
        // when the clicked option differs from the stored value, and the clicked button is checked
        // again to match.
        case R.id.highres_decoder_on: {
            if (!PreferencesHelper.isHighresDecoder(this)) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.highres_decoder_on);
                radioButton.setChecked(true);
                PreferencesHelper.saveHighresDecoder(this, true);
            }
            break;

        }

        case R.id.highres_decoder_off: {
            if (PreferencesHelper.isHighresDecoder(this)) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.highres_decoder_off);
                radioButton.setChecked(true);
                PreferencesHelper.saveHighresDecoder(this, false);
            }
            break;

        }

        case R.id.highres_output_on: {
            if (!PreferencesHelper.isHighresOutput(this)) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.highres_output_on);
                radioButton.setChecked(true);
                PreferencesHelper.saveHighresOutput(this, true);
            }
            break;

        }

        case R.id.highres_output_off: {
            if (PreferencesHelper.isHighresOutput(this)) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.highres_output_off);
                radioButton.setChecked(true);
                PreferencesHelper.saveHighresOutput(this, false);
            }
            break;

        }

        // Switching from date to alphabetical saves 0. If the service has a current queue item,
        // that item is passed back to addToQueue.
        case R.id.sort_abc: {
            if (PreferencesHelper.getSortOrder(this) == 1) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.sort_abc);
                radioButton.setChecked(true);
                PreferencesHelper.saveSortOrder(this, 0);

            if (svc != null) {
                    // Rebuild queue order and save
                    if (svc.getCurrentQueueItem() != null)
                        svc.addToQueue(svc.getCurrentQueueItem());

                }
            }

            break;
        }
        // Switching from alphabetical to date saves 1 and passes the current queue item back to
        // the service in the same way.
        case R.id.sort_date: {
            if (PreferencesHelper.getSortOrder(this) == 0) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.sort_date);
                radioButton.setChecked(true);
                PreferencesHelper.saveSortOrder(this, 1);

                if (svc != null) {
                    // Rebuild queue order and save
                    if (svc.getCurrentQueueItem() != null)
                        svc.addToQueue(svc.getCurrentQueueItem());

                }
            }

            break;
        }

        // Playlist order changes only the stored value; no service call follows.
        case R.id.sort_playlist_abc: {
            if (PreferencesHelper.getPlaylistSortOrder(this) == 1) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.sort_playlist_abc);
                radioButton.setChecked(true);
                PreferencesHelper.savePlaylistSortOrder(this, 0);
            }

            break;
        }

        case R.id.sort_playlist_date: {
            if (PreferencesHelper.getPlaylistSortOrder(this) == 0) {
                RadioButton radioButton = (RadioButton) findViewById(R.id.sort_playlist_date);
                radioButton.setChecked(true);
                PreferencesHelper.savePlaylistSortOrder(this, 1);
            }

            break;


        }

        // This opens FolderTreeActivity as a separate screen.
        case R.id.folder_parent:
            startActivity(new Intent(this, FolderTreeActivity.class));
            break;

        case R.id.streaming_nsfw_box:
            if (!streamingNsfwBox.isChecked()) {
                PreferencesHelper.saveStreamingNsfw(this, false);
            } else {
                PreferencesHelper.saveStreamingNsfw(this, true);
            }
            break;
        // Each timer button passes its index to setSleepTimer, but only while a service instance
        // exists. With no service, the radio button still shows as checked but nothing is saved.
        case R.id.sleep_timer_none:
        {
            if (svc != null) {
                setSleepTimer(0);

            }
            break;
        }

        case R.id.sleep_timer_15:
        {
            if (svc != null) {
                setSleepTimer(1);


            }
            break;
        }

        case R.id.sleep_timer_30:
        {
            if (svc != null) {
                setSleepTimer(2);


            }
            break;
        }

        case R.id.sleep_timer_45:
        {
            if (svc != null) {
                setSleepTimer(3);

            }
            break;
        }

        case R.id.sleep_timer_60:
        {
            if (svc != null) {
                setSleepTimer(4);
            }
            break;
        }

        case R.id.sleep_timer_90:
        {
            if (svc != null) {
                setSleepTimer(5);
            }
            break;
        }
        case R.id.volume_control_box:
            if (!volumeControlBox.isChecked()) {
                PreferencesHelper.saveVolumeBar(this, false);
            } else {
                PreferencesHelper.saveVolumeBar(this, true);
            }
            break;
        // Besides saving the flag, this drops the service's remote client when unchecked, or sets
        // up remote control when checked, but only if the service is running.
        case R.id.media_control_box:
            if (!mediaControlBox.isChecked()) {
                PreferencesHelper.saveDefaultMediaController(this, false);
                if (PlaybackService.isRunning()) {
                    PlaybackService.getInstance().unregisterRemoteClient();
                }
            } else {
                PreferencesHelper.saveDefaultMediaController(this, true);
                if (PlaybackService.isRunning()) {
                    PlaybackService.getInstance().setupRemoteControl();
                }
            }
            break;
        default:
            break;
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
        // The receivers are registered on every start, so the countdown and end updates arrive
        // only while the screen is started.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        registerLocalReceiver("sleep_end",sleepEndReceiver);
        registerLocalReceiver("sleep_process",sleepProcessReceiver);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Both receivers are removed here, matching the registration in onStart.
        FlurryAgent.onEndSession(this);
        if (sleepEndReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sleepEndReceiver);

        if (sleepProcessReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sleepProcessReceiver);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy repeats the same unregistration that onStop performs.
        if (sleepEndReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sleepEndReceiver);

        if (sleepProcessReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sleepProcessReceiver);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set title bar
        getDelegate().getSupportActionBar().setTitle(getString(R.string.settings));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, finishes the screen before the default handling
        // runs.
        finish();
        return super.onOptionsItemSelected(item);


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

        // The volume keys move STREAM_MUSIC by one step and show the system volume UI, whatever
        // stream would otherwise be active. Other keys go to the default handling.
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
        // Back is handled on key up rather than key down and is consumed after onBackPressed.
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
            return true;
        default:
            return super.onKeyUp(keyCode, event);

        }
    }

    /**
     * Receiver that refreshes the sleep timer selection when the timer ends
     */
    private BroadcastReceiver sleepEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // This re-reads the stored index rather than reading anything from the intent, using
            // the same 0 to 5 mapping as onCreate.
            if (sleepTimerGroup != null) {

                switch (PreferencesHelper.getSleepTimer(getApplicationContext())) {
                    case 0:
                        sleepTimerNone.setChecked(true);
                        break;
                    case 1:
                        sleepTimer15.setChecked(true);
                        break;
                    case 2:
                        sleepTimer30.setChecked(true);
                        break;
                    case 3:
                        sleepTimer45.setChecked(true);
                        break;
                    case 4:
                        sleepTimer60.setChecked(true);
                        break;
                    case 5:
                        sleepTimer90.setChecked(true);
                        break;
                }
            }
    }};

    /**
     * Receiver that shows the remaining sleep time
     */
    private BroadcastReceiver sleepProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // sleep_val holds the remaining seconds. A missing extra reads as 0, which hides the
            // countdown.
            long seconds = intent.getLongExtra("sleep_val", 0);
            if (seconds <= 0) {
                timerText.setVisibility(View.GONE);
            } else {

                if (timerText.getVisibility() == View.GONE) {
                    timerText.setVisibility(View.VISIBLE);
                }

                long minutes = 0;
                long hours = 0;

                // Worked example for 5400 seconds: minutes is 90 % 60 = 30, hours is 1 % 24 = 1,
                // and seconds is 0, giving "01:30:00". For 125 seconds the result is 2 minutes and
                // 0 hours, giving "02:05". The % 24 drops whole days.
                minutes = seconds/60;
                minutes = minutes%60;
                hours = seconds/3600;
                hours = hours%24;
                seconds = seconds%60;

                // The hour field is shown only when at least one full hour remains.
                if (hours <= 0) {
                    String timer = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                    timerText.setText(timer);
                } else {
                    String timer = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                    timerText.setText(timer);
                }


            }
        }};

    /**
     * Registers one receiver for a single action on the LocalBroadcastManager of the application
     * context. onStop and onDestroy unregister through that same instance.
     */
    private void registerLocalReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    /** Set sleep timer with the option selected
     *
     * 0 = Off
     * 1 = 15 Minutes
     * 2 = 30 Minutes
     * 3 = 45 Minutes
     * 4 = 60 Minutes
     * 5 = 90 Minutes
     *
     * @param tick Tick selected
     */
    private void setSleepTimer(int tick) {

        // The service is fetched again here, so nothing is saved or scheduled when no instance
        // exists at call time.
        PlaybackService svc = PlaybackService.getInstance();

        // tempos holds the minutes for indexes 1 to 5 and is read as tempos[tick - 1] only in the
        // toast.
        int[] tempos = {15, 30, 45, 60, 90};

        long seconds = 0;
        if (svc != null) {
            // Save selected sleep timer
            PreferencesHelper.saveSleepTimer(getApplicationContext(), tick);

            // The index is saved before being mapped to seconds. For example, 3 gives 60 * 45 =
            // 2700. Any index other than 1 to 5 becomes 0 and takes the cancel branch.
            switch (tick) {
                case 0:
                    seconds = 0;
                    break;
                case 1:
                    seconds = 60*15;
                    break;
                case 2:
                    seconds = 60*30;
                    break;
                case 3:
                    seconds = 60*45;
                    break;
                case 4:
                    seconds = 60*60;
                    break;
                case 5:
                    seconds = 60*90;
                    break;

                default:
                    seconds = 0;
                    break;
            }

            if (seconds == 0) {
                // An index of 0 cancels the service's timer, shows the expired message and hides
                // the countdown.
                svc.cancelPlaybackTimer();
                Toast.makeText(this, R.string.sleep_timer_expired, Toast.LENGTH_SHORT).show();
                timerText.setVisibility(View.GONE);
            }
            else {
                // A running timer is cancelled, purged and dropped so only one Timer ticks at a
                // time. Its remaining count is zeroed with it.
                if (svc.playbackTimer != null) {
                    svc.playbackTimer.cancel();
                    svc.playbackTimer.purge();
                    svc.playbackTimer = null;
                    svc.timerRemaining = 0;
                }
                // Clear values and start again
                svc.timerTicks = tick;
                // After a cancel this is just the new seconds. When no timer existed, seconds is
                // added to whatever timerRemaining already held.
                svc.timerRemaining = seconds + svc.timerRemaining;

                // The task comes from the service. A new Timer runs it for the first time after
                // 1000 ms and then every 1000 ms, so it runs once per second.
                TimerTask playbackTimerTask = svc.getPlaybackTimerTask();

                svc.playbackTimer = new Timer();
                svc.playbackTimer.schedule(playbackTimerTask, 1000, 1000);

                // Example: index 4 reads tempos[3], which is 60, and formats it into
                // sleep_message.
                Toast.makeText(this, String.format(getString(R.string.sleep_message), tempos[tick - 1]), Toast.LENGTH_SHORT).show();

            }
        }

    }

}
