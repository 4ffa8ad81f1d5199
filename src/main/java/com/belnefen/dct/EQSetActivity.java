/*
 * Builds the equalizer screen: eleven vertical sliders (a preamp plus ten bands), a master on/off
 * switch and twelve preset buttons, all bound to the shared PlaybackService instance. Slider
 * progress 0..120 maps to a level of -6.0..6.0 through (progress - 60) / 10. Each change is
 * written straight into the service's eqLevels array and sent through setEqBandGain. The service's
 * eqEnabled, eqPreset and eqLevels fields are the single source of state, and syncUi rebuilds the
 * whole UI from them at creation and whenever the service reports a reset. When the service is
 * running, an EqSliderListener lets it push level changes back, animating the sliders after the
 * first full pass.
 */
package com.belnefen.dct;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.library.EqualizerPresets;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.NetworkUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.view.EqOverlayTextView;
import com.belnefen.view.VerticalSeekBar;

import java.util.ArrayList;

public class EQSetActivity extends AppCompatActivity
        implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Index 0 holds the preamp slider and 1..10 hold the bands, in the order setupBand adds them.
     * The same index is passed to setEqBandGain and used for the service's eqLevels, so the two
     * must stay aligned.
     */
    ArrayList<VerticalSeekBar> seekBars;

    /**
     * Carries tag 0, which is the only case onCheckedChanged acts on.
     */
    private SwitchCompat eqSwitch;
    /**
     * The preset buttons carry tags 1..12, and the tag is the mode passed to applyMode and
     * highlightButton. The numbering does not follow declaration order: br is 12, tb is 10 and tr
     * is 11.
     */
    private Button pre1Button;
    private Button pre2Button;
    private Button pre3Button;
    private Button flatButton;
    private Button classicButton;
    private Button jazzButton;
    private Button popButton;
    private Button rockButton;
    private Button bbButton;
    private Button brButton;
    private Button tbButton;
    private Button trButton;
    /**
     * Shows the name and level of the slider being dragged. It is hidden again by the OK image, by
     * switching the equalizer off, or by syncUi when the equalizer is disabled.
     */
    private EqOverlayTextView overlayText;
    private ImageView overlayOkButton;

    /**
     * Taken from PlaybackService.getInstance() in onCreate. Its public eqEnabled, eqPreset and
     * eqLevels fields are read and written directly by this activity.
     */
    PlaybackService playbackService;
    /**
     * The colours are resolved once in onCreate. subTextColor is the normal text colour,
     * disabledColor is what refreshButtonStyles uses when the equalizer is off, basicColor is what
     * syncUi uses in that same state, and whiteColor marks the highlighted preset.
     */
    private int basicColor;
    private int disabledColor;
    private int specialColor;
    private int subTextColor;
    private int whiteColor;

    // Set when the user touches the switch, so that only user-driven changes are handled
    static Boolean touchPending = false;
    /**
     * Each button gets its own "off" drawable, loaded in onCreate and restored by
     * refreshButtonStyles. The "on" look comes from a drawable that highlightButton loads anew on
     * each call.
     */
    private Drawable pre1Background;
    private Drawable pre2Background;
    private Drawable pre3Background;
    private Drawable flatBackground;
    private Drawable classicBackground;
    private Drawable jazzBackground;
    private Drawable popBackground;
    private Drawable rockBackground;
    private Drawable bbBackground;
    private Drawable brBackground;
    private Drawable tbBackground;
    private Drawable trBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the enter animation; onPause sets the matching exit pair.
        overridePendingTransition(R.anim.activity_open_translate,
                R.anim.activity_close_scale);
        setTheme(R.style.NoActionBarTheme);

        setContentView(R.layout.activity_eq);
        Toolbar myAwesomeToolBar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myAwesomeToolBar);

        // Any options item, including this up arrow, ends the activity in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playbackService = PlaybackService.getInstance();

        basicColor = getResources().getColor(R.color.option_button_basic);
        disabledColor = getResources().getColor(R.color.option_button_disable);
        specialColor = getResources().getColor(R.color.option_button_special);
        subTextColor = getResources().getColor(R.color.rs_list_sub_text);
        whiteColor = getResources().getColor(R.color.white);

        PresetClickListener presetClickListener = new PresetClickListener();
        PresetLongClickListener presetLongClickListener = new PresetLongClickListener();

        // Must exist before the setupBand calls below, which insert into it by index.
        seekBars = new ArrayList<>();

        // The third argument is both the list index and the band id used with the service. Because
        // ArrayList.add(index, e) requires index <= size, these calls must run in ascending order
        // 0..10.
        setupBand(R.id.preamp, getString(R.string.preamp), 0);
        setupBand(R.id.eq1, getString(R.string.eq31), 1);
        setupBand(R.id.eq2, getString(R.string.eq63), 2);
        setupBand(R.id.eq3, getString(R.string.eq125), 3);
        setupBand(R.id.eq4, getString(R.string.eq250), 4);
        setupBand(R.id.eq5, getString(R.string.eq500), 5);
        setupBand(R.id.eq6, getString(R.string.eq1k), 6);
        setupBand(R.id.eq7, getString(R.string.eq2k), 7);
        setupBand(R.id.eq8, getString(R.string.eq4k), 8);
        setupBand(R.id.eq9, getString(R.string.eq8k), 9);
        setupBand(R.id.eq10, getString(R.string.eq16k), 10);

        eqSwitch = (SwitchCompat) findViewById(R.id.eq_switch);
        eqSwitch.setTag(0);
        eqSwitch.setBackground(null);
        // The touch listener sets touchPending before the checked state changes. This lets
        // onCheckedChanged tell a user tap from the setChecked call in syncUi.
        eqSwitch.setOnTouchListener(this);
        eqSwitch.setOnCheckedChangeListener(this);
        NetworkUtils.setupSwitch(eqSwitch);
        pre1Button = (Button) findViewById(R.id.eq_option_pre1);
        pre1Button.setTag(1);
        pre1Button.setOnClickListener(presetClickListener);
        // Only the three custom preset buttons get a long-click listener, which saves the current
        // slider curve into that slot.
        pre1Button.setOnLongClickListener(presetLongClickListener);
        pre2Button = (Button) findViewById(R.id.eq_option_pre2);
        pre2Button.setTag(2);
        pre2Button.setOnClickListener(presetClickListener);
        pre2Button.setOnLongClickListener(presetLongClickListener);
        pre3Button = (Button) findViewById(R.id.eq_option_pre3);
        pre3Button.setTag(3);
        pre3Button.setOnClickListener(presetClickListener);
        pre3Button.setOnLongClickListener(presetLongClickListener);
        flatButton = (Button) findViewById(R.id.eq_option_flat);
        flatButton.setTag(4);
        flatButton.setOnClickListener(presetClickListener);
        classicButton = (Button) findViewById(R.id.eq_option_classic);
        classicButton.setTag(5);
        classicButton.setOnClickListener(presetClickListener);
        jazzButton = (Button) findViewById(R.id.eq_option_jazz);
        jazzButton.setTag(6);
        jazzButton.setOnClickListener(presetClickListener);
        popButton = (Button) findViewById(R.id.eq_option_pop);
        popButton.setTag(7);
        popButton.setOnClickListener(presetClickListener);
        rockButton = (Button) findViewById(R.id.eq_option_rock);
        rockButton.setTag(8);
        rockButton.setOnClickListener(presetClickListener);
        bbButton = (Button) findViewById(R.id.eq_option_bb);
        bbButton.setTag(9);
        bbButton.setOnClickListener(presetClickListener);
        brButton = (Button) findViewById(R.id.eq_option_br);
        // The tag is 12 rather than the next number in sequence, so highlightButton maps case 12
        // back to this button.
        brButton.setTag(12);
        brButton.setOnClickListener(presetClickListener);
        tbButton = (Button) findViewById(R.id.eq_option_tb);
        tbButton.setTag(10);
        tbButton.setOnClickListener(presetClickListener);
        trButton = (Button) findViewById(R.id.eq_option_tr);
        trButton.setTag(11);
        trButton.setOnClickListener(presetClickListener);

        // Each call returns a separate Drawable, so one button's background is never the same
        // object as another's.
        pre1Background = getResources().getDrawable(R.drawable.option_eq_modes_off);
        pre2Background = getResources().getDrawable(R.drawable.option_eq_modes_off);
        pre3Background = getResources().getDrawable(R.drawable.option_eq_modes_off);
        flatBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        classicBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        jazzBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        popBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        rockBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        bbBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        brBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        tbBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);
        trBackground = getResources().getDrawable(R.drawable.option_eq_modes_off);

        overlayText = (EqOverlayTextView) findViewById(R.id.eq_overlay_text_view);
        overlayOkButton = (ImageView) findViewById(R.id.tv_overlay_ok);

        // Clears the overlay and deselects all sliders. This is the same cleanup done when the
        // switch turns the equalizer off.
        overlayOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                overlayText.setVisibility(View.INVISIBLE);
                overlayOkButton.setVisibility(View.INVISIBLE);
                for (SeekBar seekBar : seekBars) {
                    seekBar.setSelected(false);
                }
            }
        });

        ImageView btnEqinfo = (ImageView) findViewById(R.id.eq_info);
        btnEqinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opens InfoActivity with type 4 and a null string-list extra.
                Intent i = new Intent(getApplicationContext(), InfoActivity.class);
                i.putExtra("type", 4);
                i.putStringArrayListExtra("arg0", null);
                startActivity(i);
            }
        });

        // Starts true so the first values reach the sliders without animation. It is set false
        // after the callback for band 10 arrives, or after a 0..3 preset is applied in applyMode.
        instantUpdate = true;

        // The listener is installed only when the service is running. Otherwise slider changes
        // coming from the service never reach this screen.
        if (PlaybackService.isRunning()) {
            playbackService.eqSliderListener = new PlaybackService.EqSliderListener() {
                @Override
                public final void onEqSliderChanged(int id, float value) {
                    // The id doubles as the seekBars index and the eqLevels index, so it must be
                    // in 0..10.
                    VerticalSeekBar seekBar = seekBars.get(id);
                    TextView textView = (TextView) seekBar.getTag();
                    textView.setText(String.valueOf(value));
                    seekBar.setIsTouchable(false);
                    if (instantUpdate) {
                        // The level is scaled and offset into progress, truncating toward zero.
                        // For example, 2.5 gives (int) 25.0 + 60 = 85, and -1.25 gives (int) -12.5
                        // + 60 = 48, which reads back as -1.2.
                        seekBar.setProgress((int) (10.0f * value) + 60);
                    } else {
                        // Slides from the current progress to the target over 300 ms.
                        ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), (int) (10.0f * value) + 60);
                        anim.setDuration(300);
                        anim.start();
                    }
                    // The level is also written back to the service gain and to eqLevels, the same
                    // as for a user drag.
                    playbackService.setEqBandGain(id, value);
                    seekBar.setIsTouchable(true);
                    playbackService.eqLevels[id] = value;
                    // The last band ends the initial update; later changes are animated
                    if (id >= 10) {
                        instantUpdate = false;
                    }
                }

                @Override
                public final void onEqReset() {
                    // A reset can change enabled state, preset and levels at once, so the whole
                    // screen is rebuilt from the service.
                    syncUi();
                }
            };
        }

        // Runs last because it touches every button, slider and the overlay assigned above.
        syncUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener so the service stops calling into the views of this finished
        // activity.
        if (playbackService != null) {
            playbackService.eqSliderListener = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the switch still gets the touch and toggles normally. The flag only
        // marks that the next change came from a finger.
        if (v == eqSwitch) {
            touchPending = true;
            return false;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A setChecked call from syncUi arrives with the flag false and is ignored. The flag is
        // cleared here so each tap is handled once.
        if (touchPending) {
            touchPending = false;
            // The new state is the inverse of the service's flag rather than isChecked, so the
            // service value decides which way the toggle goes.
            boolean checked = playbackService.eqEnabled;
            int tag = (Integer) buttonView.getTag();
            switch (tag) {
                case 0:
                    if (checked) {
                        checked = false;
                        // When switching off, any open overlay is closed and the slider selection
                        // is cleared.
                        if (overlayText.getVisibility() == View.VISIBLE) {
                            overlayText.setVisibility(View.INVISIBLE);
                            overlayOkButton.setVisibility(View.INVISIBLE);
                            for (SeekBar seekBar : seekBars) {
                                seekBar.setSelected(false);
                            }
                        }
                    } else {
                        checked = true;
                    }
                    playbackService.setEqEnabled(checked);
                    break;
            }
        }
    }

    /**
     * Handles taps on all twelve preset buttons. The view tag is the mode number.
     */
    public final class PresetClickListener implements View.OnClickListener {

        public final void onClick(View view) {
            // Highlighting is redone only while the equalizer is on. applyMode runs in both cases,
            // passing the current enabled flag.
            boolean eqEnabled = playbackService.eqEnabled;
            int tag = (Integer) view.getTag();
            if (eqEnabled) {
                refreshButtonStyles();
                highlightButton(tag);
            }
            applyMode(tag, eqEnabled);
        }
    }

    /**
     * Chooses between jumping and animating sliders when levels are applied. See its use in
     * onCreate and applyMode.
     */
    boolean instantUpdate;

    /**
     * Applies a mode by one of three paths: redrawing stored levels, applying one of the curves
     * 0..3 locally, or handing any other mode to the service. Every mode except 0 is then recorded
     * as the service's eqPreset.
     */
    private void applyMode(int mode, boolean eqEnabled) {
        // -1 is the value onDragStop stores after a manual drag. For -1 and 81, nothing new is
        // applied: the sliders just show eqLevels without animation.
        if (mode == -1 || mode == 81) {
            // Show the levels currently held by the service
            for (int i = 0; i < playbackService.eqLevels.length; i++) {
                VerticalSeekBar eqSeekBar = seekBars.get(i);
                TextView tvDigit = (TextView) eqSeekBar.getTag();
                tvDigit.setText(String.valueOf(playbackService.eqLevels[i]));
                eqSeekBar.setIsTouchable(false);
                eqSeekBar.setProgress((int) (10.0f * playbackService.eqLevels[i]) + 60);
                eqSeekBar.setIsTouchable(true);
            }
        } else if (mode == 1 || mode == 2 || mode == 3 || mode == 0) {
            // The returned array must not be longer than the eleven sliders.
            float[] preset = EqualizerPresets.getPreset(mode);
            for (int i = 0; i < preset.length; i++) {
                VerticalSeekBar eqSeekBar = seekBars.get(i);
                TextView tvDigit = (TextView) eqSeekBar.getTag();
                tvDigit.setText(String.valueOf(preset[i]));
                eqSeekBar.setIsTouchable(false);

                if (instantUpdate) {
                    eqSeekBar.setProgress((int) (10.0f * preset[i]) + 60);
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofInt(eqSeekBar, "progress",
                            eqSeekBar.getProgress(),
                            (int) (10.0f * preset[i]) + 60);
                    anim.setDuration(300);
                    anim.start();
                }
                playbackService.setEqBandGain(i, preset[i]);
                eqSeekBar.setIsTouchable(true);
                // The level just applied, not the slider's, which may still be animating to it.
                playbackService.eqLevels[i] = preset[i];

            }
            // After the per-band gains, the mode is also passed to applyEqPreset, using the
            // service's own enabled flag rather than the eqEnabled parameter.
            playbackService.applyEqPreset(mode, playbackService.eqEnabled);
            // From here on, curve changes animate.
            instantUpdate = false;
        } else {
            // Modes such as the built-in presets 4..12 go only to the service. This branch does
            // not move the sliders.
            playbackService.applyEqPreset(mode, eqEnabled);
        }

        // Mode 0 is never stored, so the previous eqPreset stays in place.
        if (mode != 0) {
            playbackService.eqPreset = mode;
        }
    }

    /**
     * Returns every preset button to its "off" background. Text colour follows the service flag:
     * disabledColor when off, subTextColor when on. Callers follow it with highlightButton to mark
     * one button.
     */
    public final void refreshButtonStyles() {
        boolean eqEnabled = playbackService.eqEnabled;
        pre1Button.setBackgroundDrawable(pre1Background);
        pre1Button.setTextColor(subTextColor);
        pre2Button.setBackgroundDrawable(pre2Background);
        pre2Button.setTextColor(subTextColor);
        pre3Button.setBackgroundDrawable(pre3Background);
        pre3Button.setTextColor(subTextColor);
        flatButton.setBackgroundDrawable(flatBackground);
        flatButton.setTextColor(subTextColor);
        classicButton.setBackgroundDrawable(classicBackground);
        classicButton.setTextColor(subTextColor);
        jazzButton.setBackgroundDrawable(jazzBackground);
        jazzButton.setTextColor(subTextColor);
        popButton.setBackgroundDrawable(popBackground);
        popButton.setTextColor(subTextColor);
        rockButton.setBackgroundDrawable(rockBackground);
        rockButton.setTextColor(subTextColor);
        bbButton.setBackgroundDrawable(bbBackground);
        bbButton.setTextColor(subTextColor);
        brButton.setBackgroundDrawable(brBackground);
        brButton.setTextColor(subTextColor);
        tbButton.setBackgroundDrawable(tbBackground);
        tbButton.setTextColor(subTextColor);
        trButton.setBackgroundDrawable(trBackground);
        trButton.setTextColor(subTextColor);
        if (!eqEnabled) {
            pre1Button.setTextColor(disabledColor);
            pre2Button.setTextColor(disabledColor);
            pre3Button.setTextColor(disabledColor);
            flatButton.setTextColor(disabledColor);
            classicButton.setTextColor(disabledColor);
            jazzButton.setTextColor(disabledColor);
            popButton.setTextColor(disabledColor);
            rockButton.setTextColor(disabledColor);
            bbButton.setTextColor(disabledColor);
            brButton.setTextColor(disabledColor);
            tbButton.setTextColor(disabledColor);
            trButton.setTextColor(disabledColor);
            return;
        }
        pre1Button.setTextColor(subTextColor);
        pre2Button.setTextColor(subTextColor);
        pre3Button.setTextColor(subTextColor);
        flatButton.setTextColor(subTextColor);
        classicButton.setTextColor(subTextColor);
        jazzButton.setTextColor(subTextColor);
        popButton.setTextColor(subTextColor);
        rockButton.setTextColor(subTextColor);
        bbButton.setTextColor(subTextColor);
        brButton.setTextColor(subTextColor);
        tbButton.setTextColor(subTextColor);
        trButton.setTextColor(subTextColor);
    }

    /**
     * Gives the button whose tag equals mode the "on" background and white text. Values outside
     * 1..12, such as -1, 0 or 81, match no case, so every button stays off.
     */
    public final void highlightButton(int mode) {
        Button button = null;
        switch (mode) {
            case 1:
                button = pre1Button;
                break;
            case 2:
                button = pre2Button;
                break;
            case 3:
                button = pre3Button;
                break;
            case 4:
                button = flatButton;
                break;
            case 5:
                button = classicButton;
                break;
            case 6:
                button = jazzButton;
                break;
            case 7:
                button = popButton;
                break;
            case 8:
                button = rockButton;
                break;
            case 9:
                button = bbButton;
                break;
            case 10:
                button = tbButton;
                break;
            case 11:
                button = trButton;
                break;
            case 12:
                button = brButton;
                break;
        }
        if (button != null) {
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.option_eq_modes_on));
            button.setTextColor(whiteColor);
        }
    }

    /**
     * Sets up one band from its include layout: the slider, its numeric label and its title. The
     * slider is registered at index seekBarId, and its drag callbacks convert progress to a level
     * and feed the overlay and the service.
     */
    private void setupBand(int id, String title, int seekBarId) {
        View bandLayout = findViewById(id);
        VerticalSeekBar seekBar = (VerticalSeekBar) bandLayout.findViewById(R.id.seek_bar);
        seekBar.setBackground(null);
        // The slider takes its container's id, which lets the callbacks below switch on
        // R.id.eq1..eq10. The preamp's id matches none of these, so it falls to the default
        // branch.
        seekBar.setId(id);
        seekBar.setIsEQable(true);
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.eq_seekbar_progress_selector));
        seekBar.setOnVerticalSeekbarUpListener(new VerticalSeekBar.OnVerticalSeekBarUpListener() {
            @Override
            public final void onDragStart(SeekBar seekBar, int progress) {
                overlayText.setVisibility(View.VISIBLE);
                overlayOkButton.setVisibility(View.VISIBLE);
                int bandNameRes;
                switch (seekBar.getId()) {
                    case R.id.eq1:
                        bandNameRes = R.string.eq31;
                        break;
                    case R.id.eq2:
                        bandNameRes = R.string.eq63;
                        break;
                    case R.id.eq3:
                        bandNameRes = R.string.eq125;
                        break;
                    case R.id.eq4:
                        bandNameRes = R.string.eq250;
                        break;
                    case R.id.eq5:
                        bandNameRes = R.string.eq500;
                        break;
                    case R.id.eq6:
                        bandNameRes = R.string.eq1k;
                        break;
                    case R.id.eq7:
                        bandNameRes = R.string.eq2k;
                        break;
                    case R.id.eq8:
                        bandNameRes = R.string.eq4k;
                        break;
                    case R.id.eq9:
                        bandNameRes = R.string.eq8k;
                        break;
                    case R.id.eq10:
                        bandNameRes = R.string.eq16k;
                        break;
                    default:
                        bandNameRes = R.string.preamp;
                        break;
                }
                // For example, progress 25 gives (25 - 60) / 10 = -3.5. The clamp keeps the
                // overlay within -6..6 even if progress falls outside 0..120.
                float value = ((float) progress - 60.0f) / 10.0f;
                if (value < -6.0f) {
                    value = -6.0f;
                } else if (value > 6.0f) {
                    value = 6.0f;
                }

                overlayText.setAdoptedSeekBar(seekBar);
                overlayText.setText(getString(R.string.eq_overlay_text_info,
                        getString(bandNameRes), value));

                // Only the dragged slider stays selected.
                for (SeekBar seekBar2 : seekBars) {
                    seekBar2.setSelected(false);
                }
                seekBar.setSelected(true);
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress) {
                int bandId;
                int textResId;
                float value = ((float) progress - 60.0f) / 10.0f;
                // Uses <= and >= where the other two callbacks use < and >. The clamped result is
                // the same either way.
                if (value <= -6.0f) {
                    value = -6.0f;
                } else if (value >= 6.0f) {
                    value = 6.0f;
                }
                // Follows the chain set in setupBand: the slider's tag is its value label, and the
                // label's tag is the band index.
                TextView textView = (TextView) seekBar.getTag();
                bandId = (Integer) textView.getTag();
                textView.setText(String.valueOf(value));
                switch (seekBar.getId()) {
                    case R.id.eq1:
                        textResId = R.string.eq31;
                        break;
                    case R.id.eq2:
                        textResId = R.string.eq63;
                        break;
                    case R.id.eq3:
                        textResId = R.string.eq125;
                        break;
                    case R.id.eq4:
                        textResId = R.string.eq250;
                        break;
                    case R.id.eq5:
                        textResId = R.string.eq500;
                        break;
                    case R.id.eq6:
                        textResId = R.string.eq1k;
                        break;
                    case R.id.eq7:
                        textResId = R.string.eq2k;
                        break;
                    case R.id.eq8:
                        textResId = R.string.eq4k;
                        break;
                    case R.id.eq9:
                        textResId = R.string.eq8k;
                        break;
                    case R.id.eq10:
                        textResId = R.string.eq16k;
                        break;
                    default:
                        textResId = R.string.preamp;
                        break;
                }

                overlayText.setAdoptedSeekBar(seekBar);
                overlayText.setText(getString(R.string.eq_overlay_text_info, getString(textResId), value));
                // Each progress step updates the service at once, so the sound follows the drag
                // live rather than only on release.
                playbackService.eqLevels[bandId] = value;
                playbackService.setEqBandGain(bandId, value);
            }

            @Override
            public final void onDragStop(SeekBar seekBar, int progress) {
                int textResId;
                // A manual drag turns the curve into a custom one (-1). highlightButton(-1)
                // matches no button, so the call leaves every preset unhighlighted.
                playbackService.eqPreset = -1;
                refreshButtonStyles();
                highlightButton(-1);

                switch (seekBar.getId()) {
                    case R.id.eq1:
                        textResId = R.string.eq31;
                        break;
                    case R.id.eq2:
                        textResId = R.string.eq63;
                        break;
                    case R.id.eq3:
                        textResId = R.string.eq125;
                        break;
                    case R.id.eq4:
                        textResId = R.string.eq250;
                        break;
                    case R.id.eq5:
                        textResId = R.string.eq500;
                        break;
                    case R.id.eq6:
                        textResId = R.string.eq1k;
                        break;
                    case R.id.eq7:
                        textResId = R.string.eq2k;
                        break;
                    case R.id.eq8:
                        textResId = R.string.eq4k;
                        break;
                    case R.id.eq9:
                        textResId = R.string.eq8k;
                        break;
                    case R.id.eq10:
                        textResId = R.string.eq16k;
                        break;
                    default:
                        textResId = R.string.preamp;
                        break;
                }

                float value = ((float) progress - 60.0f) / 10.0f;
                if (value < -6.0f) {
                    value = -6.0f;
                } else if (value > 6.0f) {
                    value = 6.0f;
                }
                overlayText.setAdoptedSeekBar(seekBar);
                overlayText.setText(getString(R.string.eq_overlay_text_info, getString(textResId), value));
            }
        });
        TextView tvKDigit = (TextView) bandLayout.findViewById(R.id.tv_kdigit);
        TextView tvDigit = (TextView) bandLayout.findViewById(R.id.tv_digit);
        tvKDigit.setText(title);
        // Only the preamp title uses a smaller, pixel-sized font from the dimension resource.
        if (id == R.id.preamp) {
            tvKDigit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.eq_preamp_label_font_size));
        }
        // The band index goes on the value label and the label goes on the slider. The callbacks
        // and the service listener rely on this two-step chain.
        tvDigit.setTag(seekBarId);
        seekBar.setTag(tvDigit);
        // Progress 0..120 stands for a level of -6.0..6.0 in steps of 0.1
        seekBar.setMax(120);
        // Throws IndexOutOfBoundsException if seekBarId is greater than the current size, which is
        // why onCreate adds the bands in order.
        seekBars.add(seekBarId, seekBar);
    }

    /**
     * Rebuilds the screen from the service's eqEnabled and eqPreset: button styles and enablement,
     * slider enablement, switch position and overlay. It then calls applyMode with the stored mode
     * so the sliders and service match it.
     */
    final void syncUi() {
        boolean eqEnabled = playbackService.eqEnabled;
        int currentMode = playbackService.eqPreset;
        refreshButtonStyles();
        if (eqEnabled) {
            pre1Button.setEnabled(true);
            pre2Button.setEnabled(true);
            pre3Button.setEnabled(true);
            flatButton.setEnabled(true);
            classicButton.setEnabled(true);
            jazzButton.setEnabled(true);
            popButton.setEnabled(true);
            rockButton.setEnabled(true);
            bbButton.setEnabled(true);
            brButton.setEnabled(true);
            tbButton.setEnabled(true);
            trButton.setEnabled(true);
        } else {
            pre1Button.setEnabled(false);
            pre2Button.setEnabled(false);
            pre3Button.setEnabled(false);
            flatButton.setEnabled(false);
            classicButton.setEnabled(false);
            jazzButton.setEnabled(false);
            popButton.setEnabled(false);
            rockButton.setEnabled(false);
            bbButton.setEnabled(false);
            brButton.setEnabled(false);
            tbButton.setEnabled(false);
            trButton.setEnabled(false);
        }
        // The sliders follow the enabled flag as well, so dragging is blocked while the equalizer
        // is off.
        for (int i = 0; i < seekBars.size(); i++) {
            seekBars.get(i).setEnabled(eqEnabled);
        }
        // This fires onCheckedChanged, which ignores it because touchPending is false.
        eqSwitch.setChecked(eqEnabled);
        // Overrides the disabledColor that refreshButtonStyles just set, so buttons end up in
        // basicColor while the equalizer is off.
        if (!eqEnabled) {
            flatButton.setTextColor(basicColor);
            pre1Button.setTextColor(basicColor);
            pre2Button.setTextColor(basicColor);
            pre3Button.setTextColor(basicColor);
            classicButton.setTextColor(basicColor);
            jazzButton.setTextColor(basicColor);
            popButton.setTextColor(basicColor);
            rockButton.setTextColor(basicColor);
            bbButton.setTextColor(basicColor);
            brButton.setTextColor(basicColor);
            tbButton.setTextColor(basicColor);
            trButton.setTextColor(basicColor);
        }
        if (eqEnabled) {
            highlightButton(currentMode);
        } else if (overlayText.getVisibility() == View.VISIBLE) {
            overlayText.setVisibility(View.INVISIBLE);
            overlayOkButton.setVisibility(View.INVISIBLE);
            for (SeekBar seekBar : seekBars) {
                seekBar.setSelected(false);
            }
        }
        // For -1 this redraws the stored levels. For 0..3 it reapplies the curve, instantly on the
        // first pass because instantUpdate is still true.
        applyMode(currentMode, eqEnabled);
    }

    /**
     * Saves the current slider positions as custom curve 1, 2 or 3, applies that curve at once and
     * confirms with a dialog. It does nothing while the equalizer is off.
     */
    public final class PresetLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            boolean eqEnabled = playbackService.eqEnabled;
            if (eqEnabled) {
                int tag = (Integer) view.getTag();
                String customPreset = "";
                // Each level is read back from slider progress. For example, 48 gives (48 - 60) /
                // 10 = -1.2.
                float[] levels = new float[seekBars.size()];
                for (int i = 0; i < levels.length; i++) {
                    VerticalSeekBar seekBar = seekBars.get(i);
                    levels[i] = (float) (seekBar.getProgress() - 60) / 10.0f;
                }

                String message = "";
                // Only buttons tagged 1..3 have this listener. Any other tag leaves the message
                // and key empty, and the save below is skipped.
                switch (tag) {
                    case 1:
                        message = getString(R.string.pre1);
                        EqualizerPresets.setCustomCurve1(levels);
                        customPreset = "belnefen_eq_pre1";
                        break;
                    case 2:
                        message = getString(R.string.pre2);
                        EqualizerPresets.setCustomCurve2(levels);
                        customPreset = "belnefen_eq_pre2";
                        break;
                    case 3:
                        message = getString(R.string.pre3);
                        EqualizerPresets.setCustomCurve3(levels);
                        customPreset = "belnefen_eq_pre3";
                        break;
                    default:
                        break;
                }
                // Saves the curve in preferences under the slot's key, alongside the in-memory
                // copy in EqualizerPresets.
                if (customPreset.length() > 0) {
                    PreferencesHelper.saveFloatArray(getApplicationContext(), customPreset, levels);
                }
                // The saved curve becomes the active preset, and every band's gain and level are
                // updated to it right away.
                playbackService.eqPreset = tag;
                for (int i = 0; i < levels.length; i++) {
                    playbackService.setEqBandGain(i, levels[i]);
                    playbackService.eqLevels[i] = levels[i];
                }
                playbackService.applyEqPreset(tag, playbackService.eqEnabled);
                refreshButtonStyles();
                highlightButton(tag);

                // Inserts the slot name into the "saved" text shown in the dialog.
                String str = String.format(getString(R.string.eq_preset_saved), message);

                String presetDialogTitle = getResources().getString(R.string.preset_dialog_title);

                //Create TextView
                TextView tv = new TextView(EQSetActivity.this);
                tv.setText("\n" + str + "\n");
                //set Gravity to CENTER
                tv.setPadding(10, 10, 10, 10);
                tv.setGravity(Gravity.CENTER);
                //Text Size
                tv.setTextSize(18);

                // The single OK button only dismisses the dialog.
                new AlertDialog.Builder(EQSetActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(presetDialogTitle)
                        .setView(tv)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

            }
            // Returning false leaves the long press unconsumed, so Android still delivers the
            // ordinary click on release. That runs PresetClickListener for the same tag.
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sets the exit animation that pairs with the one set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale,
                R.anim.activity_close_translate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is set again on each resume.
        getSupportActionBar().setTitle(getString(R.string.abbr_eq));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are handled here so they change the music stream while this screen is
        // shown.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Raises the music volume one step and shows the system volume UI. Returning true
                // consumes the key.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++vol, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --vol, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                // Other keys go to the default handling.
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is acted on when the key is released, not when it is pressed.
                onBackPressed();
                break;
            default:
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
}
