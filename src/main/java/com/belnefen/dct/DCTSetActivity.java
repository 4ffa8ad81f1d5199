/*
 * Settings screen for the playback service's effect: three seek bars (level, gain, crossfeed),
 * mode buttons, an enable switch and a reset area. The screen keeps its mode in currentMode, first
 * read from the service, and refreshUi redraws every control from the service and its static
 * getters. Each action therefore writes to the service first and then calls refreshUi. The switch
 * tells user toggles apart from programmatic setChecked calls through a static flag: onTouch sets
 * it and onCheckedChanged consumes it. While the service runs, it reports changes through
 * stateListener, which onCreate sets and onDestroy clears.
 */
package com.belnefen.dct;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.NetworkUtils;
import com.belnefen.utils.PreferencesHelper;

public class DCTSetActivity extends AppCompatActivity implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Static, so it is shared by every instance of this screen. It is set by a touch on the switch
     * and cleared when onCheckedChanged acts on it or when the state listener is about to call
     * setChecked.
     */
    static Boolean      userToggledBypass   = false;
    
    /**
     * Fetched once in onCreate and used without null checks in the listeners, so the service must
     * exist before this screen opens.
     */
    PlaybackService     playbackService;

    ImageView           infoButton;
    ImageView           headphoneOption;
    ImageView           speakerOption;
    ImageView           carOption;
    ImageView           bypassOption;
    SwitchCompat bypassSwitch;
    
    TextView            modeLabel;
    TextView            dctTitleText;
    
    
    TextView            gainTitleText;
    TextView            crossTitleText;

    SeekBar             dctLevelBar;
    SeekBar             gainBar;
    SeekBar             crossBar;

    View                resetArea;
    
    // 0 headphone, 1 speaker, 2 car, 3 bypass
    int                 currentMode     = 3;
    
    private int         dctOffIcon;
    private int         eqNormalIcon;
       
    private int         graywhiteColor; 

    private int         backgroundDrawable;
    /**
     * Resource ids for each mode button's on and off images, picked in refreshUi. They are
     * assigned in onCreate before its final refreshUi call; if that call ran earlier, these would
     * still be 0.
     */
    private int         bypassOnIcon;
    private int         bypassOffIcon;
    private int         headphoneOnIcon;
    private int         headphoneOffIcon;
    private int         speakerOnIcon;
    private int         speakerOffIcon;
    private int         carOnIcon;
    private int         carOffIcon;

    @Override
    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Entry animation; onPause sets the reverse pair.
        overridePendingTransition(R.anim.activity_open_translate,
                R.anim.activity_close_scale);

        // Theme set before the layout inflates so the Toolbar can serve as the action bar.
        setTheme(R.style.NoActionBarTheme);
        setContentView(R.layout.activity_dct);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        

        playbackService = PlaybackService.getInstance();
        
        
        infoButton = (ImageView) findViewById(R.id.detail_option_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                // Opens the info screen with type 5 and a null string list under "arg0".
                Intent i = new Intent(getApplicationContext(), InfoActivity.class);
                i.putExtra("type", 5);
                i.putStringArrayListExtra("arg0", null);
                startActivity(i);
            }
        });
         
        
        
        modeLabel       = (TextView) findViewById(R.id.detail_dct_disc);

        // Each bar sits in its own included layout that uses the shared id sb_detail_component, so
        // the outer container must be found first. The bars run from 0 to 10, and tags 0, 1 and 2
        // identify them.
        dctLevelBar = (SeekBar) findViewById(R.id.detail_dct_level).findViewById(R.id.sb_detail_component);
        dctLevelBar.setMax(10);
        dctLevelBar.setBackground(null);
        dctLevelBar.setTag(0);

        
        dctLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public
            void onStopTrackingTouch(SeekBar seekBar) {
                // The level goes to the service only when the drag ends, together with the current
                // mode; onProgressChanged only rewrites the label, so dragging does not call the
                // service at every step.
                playbackService.setDctModeAndLevel(currentMode, seekBar.getProgress());
            }

            @Override
            public
            void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public
            void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dctTitleText.setText(String.format(getString(R.string.dct_title), seekBar.getProgress()));
            }
        });

        gainBar = (SeekBar) findViewById(R.id.detail_gain).findViewById(R.id.sb_detail_component);
        gainBar.setMax(10);
        gainBar.setBackground(null);
        gainBar.setTag(1);

        gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public
            void onStopTrackingTouch(SeekBar seekBar) {
                // Gain is sent per mode when the drag ends, like the level.
                playbackService.setDctGain(currentMode, gainBar.getProgress());
            }

            @Override
            public
            void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public
            void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress indexes gainSteps directly, so with a maximum of 10, gainSteps needs at
                // least 11 entries.
                gainTitleText.setText(String.format(getString(R.string.gain_title), PreferencesHelper.gainSteps[progress]));
            }
        });

        crossBar = (SeekBar) findViewById(R.id.detail_cross).findViewById(R.id.sb_detail_component);
        crossBar.setMax(10);
        crossBar.setBackground(null);
        crossBar.setTag(2);

        crossBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public
            void onStopTrackingTouch(SeekBar seekBar) {
                // Crossfeed is sent without a mode, unlike level and gain.
                playbackService.setCrossFeedLevel
                        (seekBar.getProgress());
            }

            @Override
            public
            void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public
            void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                crossTitleText.setText(String.format(getString(R.string.cross_title), seekBar.getProgress()));
            }
        });

        // One listener serves all four mode buttons; each tag equals the mode number it selects.
        OptionClickListener onClickListener = new OptionClickListener();

        headphoneOption = (ImageView) findViewById(R.id.detail_option_headphone);
        headphoneOption.setTag(0);
        headphoneOption.setOnClickListener(onClickListener);

        speakerOption = (ImageView) findViewById(R.id.detail_option_speaker);
        speakerOption.setTag(1);
        speakerOption.setOnClickListener(onClickListener);

        carOption = (ImageView) findViewById(R.id.detail_option_car);
        carOption.setTag(2);
        carOption.setOnClickListener(onClickListener);

        bypassOption = (ImageView) findViewById(R.id.detail_option_bypass);
        // The bypass button is hidden and the switch takes its role, though refreshUi still
        // updates its image.
        bypassOption.setVisibility(View.GONE);
        bypassOption.setTag(3);
        bypassOption.setOnClickListener(onClickListener);

        bypassSwitch = (SwitchCompat) findViewById(R.id.detail_option_bypass_switch);
        bypassSwitch.setBackground(null);
        bypassSwitch.setOnTouchListener(this);
        bypassSwitch.setOnCheckedChangeListener(this);
        NetworkUtils.setupSwitch(bypassSwitch);
        // The starting switch state comes from preferences, not from the service.
        bypassSwitch.setChecked(PreferencesHelper.isDctEnabled(getApplicationContext()));

        resetArea = findViewById(R.id.detail_option_reset_area);
        resetArea.setBackgroundResource(R.drawable.header_shuffle_btn);
        resetArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                // Both branches write the same defaults: level 10 for modes 0, 2 and 1; gain 7 for
                // mode 0 and 8 for modes 2 and 1; crossfeed 10. When the effect is enabled, the
                // screen ends on mode 1. refreshUi then shows the new values.
                if (playbackService.isDctEnabled())
                {
                    currentMode = 3;
                    playbackService.setDctModeAndLevel(0, 10);
                    playbackService.setDctModeAndLevel(2, 10);
                    playbackService.setDctModeAndLevel(1, 10);

                    playbackService.setDctGain(0, 7);
                    playbackService.setDctGain(2, 8);
                    playbackService.setDctGain(1, 8);

                    playbackService.setCrossFeedLevel(10);

                    currentMode = 1;
                }
                else
                {
                    playbackService.setDctModeAndLevel(0, 10);
                    playbackService.setDctModeAndLevel(2, 10);
                    playbackService.setDctModeAndLevel(1, 10);

                    playbackService.setDctGain(0, 7);
                    playbackService.setDctGain(2, 8);
                    playbackService.setDctGain(1, 8);

                    playbackService.setCrossFeedLevel(10);

                    if (playbackService.isDctEnabled())
                    {
                        currentMode = 3;
                        
                        playbackService.setDctEnabled(false);
                        
                    }
                }

                refreshUi();

                Toast.makeText(getApplicationContext(), getString(R.string.dct_init), Toast.LENGTH_SHORT).show();
            }
        });
 
        dctTitleText = (TextView) findViewById(R.id.detail_dct_title);
        gainTitleText = (TextView) findViewById(R.id.detail_gain_title);
        crossTitleText =(TextView) findViewById(R.id.detail_cross_title);

        // The starting mode is the service's dctMode field; refreshUi at the end of onCreate draws
        // it.
        currentMode = playbackService.dctMode;

        // The listener is installed only if the service is running when the screen is created;
        // otherwise the screen gets no change callbacks.
        if (PlaybackService.isRunning())
        {
            playbackService.stateListener = new PlaybackService.StateListener()
            {
                @Override
                public
                void onStateChanged()
                {
                        boolean isEnabled = playbackService.isDctEnabled();
                        // userToggledBypass is cleared first, as a touch that did not toggle leaves
                        // it set, so this setChecked never re-enters the toggle logic.
                        userToggledBypass = false;
                        bypassSwitch.setChecked(isEnabled);
                        if (isEnabled) {
                            // When enabled, the mode is restored from preferences rather than from
                            // the service's dctMode field.
                            currentMode = PreferencesHelper.getDctMode(getApplicationContext());
                        } else {
                            currentMode = 3;
                        }
                        refreshUi();
                }
            };
        }

        dctOffIcon           = R.drawable.icon_player_dct_off;
        eqNormalIcon         = R.drawable.icon_eq_normal;

        graywhiteColor       = R.color.graywhite;

        backgroundDrawable   = R.drawable.bg_dctset_1;
        bypassOnIcon         = R.drawable.btn_bypass_on;
        bypassOffIcon        = R.drawable.btn_bypass_off;
        headphoneOnIcon      = R.drawable.btn_headphone_on;
        headphoneOffIcon     = R.drawable.btn_headphone_off;
        speakerOnIcon        = R.drawable.btn_speaker_on;
        speakerOffIcon       = R.drawable.btn_speaker_off;
        carOnIcon            = R.drawable.btn_car_on;
        carOffIcon           = R.drawable.btn_car_off;
        refreshUi();
    }

    @Override
    public
    boolean onTouch(View v, MotionEvent event)
    {

        // Returns false so the switch still handles the touch and toggles; the flag marks the next
        // checked change as made by the user.
        if (v == bypassSwitch) userToggledBypass = true;
        return false;
    }

    @Override
    public
    void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // react only to changes made by the user's touch
        if (userToggledBypass)
        {
            userToggledBypass = false;
            
            boolean enabled;
            // The direction comes from the service's state, not from isChecked. If the service is
            // enabled, it is disabled and the mode becomes 3. Otherwise it is enabled and the
            // saved mode returns. Either way the mode is then applied with its stored level.
            if (playbackService.isDctEnabled())
            {
                currentMode = 3;
                enabled = false;
            }
            else
            {
                enabled = true;
                currentMode = PreferencesHelper.getDctMode(getApplicationContext());
            }
            playbackService.setDctEnabled(enabled);
            playbackService.setDctModeAndLevel(currentMode, PlaybackService.getDctLevelForMode(currentMode));

            refreshUi();
        }
    }

    public final
    class OptionClickListener implements View.OnClickListener
    {
        @Override
        public final
        void onClick(View v)
        {
            // currentMode takes the tapped mode even when the switch is off or bypass is tapped.
            // In those cases the service is not called and refreshUi does not run until a later
            // event.
            currentMode = (Integer) v.getTag();

            if (currentMode != 3 && bypassSwitch.isChecked()) {
                playbackService.setDctModeAndLevel(currentMode, PlaybackService.getDctLevelForMode(currentMode));
                refreshUi();
            }
        }
    }

    public final
    void refreshUi()
    {
        // Bypass shows level 0. Gain is read for every mode, including 3.
        int level = 0;

        if (currentMode != 3) level = PlaybackService.getDctLevelForMode(currentMode);
        dctTitleText.setText(String.format(getString(R.string.dct_title), level));

        int gain = PlaybackService.getDctGainForMode(currentMode);
        gainTitleText.setText(String.format(getString(R.string.gain_title),
                PreferencesHelper.gainSteps[gain]));

        int crossLevel = playbackService.getEffectiveCrossFeed();
        crossTitleText.setText(String.format(
                getString(R.string.cross_title), crossLevel));

        // setProgress fires onProgressChanged with fromUser false and rewrites the labels. It does
        // not fire onStopTrackingTouch, so a redraw never writes values back to the service.
        dctLevelBar.setProgress(level);
        gainBar.setProgress(gain);
        crossBar.setProgress(crossLevel);

        boolean enabled = playbackService.isDctEnabled();

        // Level and gain bars accept input only while the effect is enabled. The crossfeed bar is
        // enabled only in mode 0, whether or not the effect is on.
        dctLevelBar.setEnabled(enabled);
        gainBar.setEnabled(enabled);

        switch (currentMode)
        {
            case 0:
                // The active mode's button shows its on image only while enabled; all other mode
                // buttons show off images.
                headphoneOption.setImageResource(enabled ? headphoneOnIcon : headphoneOffIcon);
                
                
                bypassOption.setImageResource(bypassOffIcon);
                speakerOption.setImageResource(speakerOffIcon);
                carOption.setImageResource(carOffIcon);
                
                
                modeLabel.setText(getResources().getString(R.string.dct_headphone));

                crossBar.setEnabled(true);
                // Mode 0 also makes the service apply its crossfeed high cut on every redraw.
                playbackService.applyCrossFeedHighCut();
                break;
            case 2:
                carOption.setImageResource(enabled ? carOnIcon : carOffIcon);
                
                
                bypassOption.setImageResource(bypassOffIcon);
                headphoneOption.setImageResource(headphoneOffIcon);
                speakerOption.setImageResource(speakerOffIcon);
                
                
                modeLabel.setText(getResources().getString(R.string.dct_car));

                crossBar.setEnabled(false);
                break;
            case 1:
                speakerOption.setImageResource(enabled ? speakerOnIcon : speakerOffIcon);
                
                
                bypassOption.setImageResource(bypassOffIcon);
                headphoneOption.setImageResource(headphoneOffIcon);
                carOption.setImageResource(carOffIcon);
                
                modeLabel.setText(getResources().getString(R.string.dct_speaker));

                crossBar.setEnabled(false);
                break;
            case 3:
                // Bypass shows its on image regardless of the enabled state.
                bypassOption.setImageResource(bypassOnIcon);
                
                
                headphoneOption.setImageResource(headphoneOffIcon);
                speakerOption.setImageResource(speakerOffIcon);
                carOption.setImageResource(carOffIcon);
                
                
                modeLabel.setText(getResources().getString(R.string.dct_bypass));

                crossBar.setEnabled(false);
                break;
        }
    }

    @Override
    protected
    void onDestroy()
    {
        super.onDestroy();
        // The service keeps its listener slot; emptied so it holds no closed screen.
        if (playbackService != null) playbackService.stateListener = null;
    }

    @Override
    protected
    void onPause()
    {
        super.onPause();
        // Leaving animation, the reverse of the pair set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale,
                R.anim.activity_close_translate);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item)
    {
        // Any options item, including Up, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected
    void onResume()
    {
        super.onResume();
        getSupportActionBar().setTitle(getString(R.string.abbr_dct));
    }

    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                AudioManager am = (AudioManager) getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                // Volume keys step the music stream by one and show the system panel. They are
                // reported handled so default handling does not repeat the change.
                int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                        AudioManager.ADJUST_SAME | AudioManager.FLAG_SHOW_UI);
                handled = true;
            }
            break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                AudioManager am = (AudioManager) getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                currentVolume--;
                am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
                        AudioManager.ADJUST_SAME | AudioManager.FLAG_SHOW_UI);
                handled = true;
            }
            break;

            default:
                // All other keys keep the default behaviour.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    @Override
    public
    boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean isHandled = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled on key up by calling onBackPressed.
                onBackPressed();
                isHandled = true;
                break;

            default:
                isHandled = super.onKeyUp(keyCode, event);
        }

        return isHandled;
    }
}
