/*
 * Drives the full-screen player for the PlaybackService singleton. onCreate wires the views and,
 * from the service's playbackMode, picks one of two layouts: a streaming one (one cover page,
 * share button, no seeking) or a local one (swipeable wrap-around cover pager, repeat and shuffle,
 * song list with context menu). The service reports through the playerStateListener that
 * bindPlaybackCallbacks installs, and those callbacks, worker threads and timers all post to
 * handler, whose handleMessage runs refreshes, a roughly once-a-second progress tick and icon
 * changes on the main thread. For a local queue of n > 1 songs the cover pager has n + 2 pages:
 * page k + 1 shows song k, and pages 0 and n + 1 repeat the last and first songs;
 * pageChangeSuppressed, pagingLocked, navLocked, pendingPage and skipNextScroll keep programmatic
 * page moves from being read back as user swipes. An option pager sets the DCT mode, level, gain
 * and crossfeed on the service and mirrors the changes the service reports.
 */
package com.belnefen.dct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belnefen.adapter.PlayListAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.adapter.PlaylistArrayAdapter;
import com.belnefen.api.ApiException;
import com.belnefen.api.EightTracksClient;
import com.belnefen.api.model.ArtworkLookup;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.Track;
import com.belnefen.broadcast.VolumeObserver;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.dialog.PopupDialog;
import com.belnefen.info.QueryParams;
import com.belnefen.info.TrackInfo;
import com.belnefen.library.AudioDecoder;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.BillingManager;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.belnefen.utils.DragFloatViewManager;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.UtilityException;
import com.belnefen.utils.AlbumArtLoader;
import com.belnefen.view.AlbumArtViewPager;
import com.belnefen.view.OptionViewPager;
import com.belnefen.view.VerticalSeekBar;

import java.net.URLEncoder;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementing Handler.Callback lets the handler field below dispatch every MSG_ code to
 * handleMessage on the main thread. The same instance is also the click listener for the player
 * buttons, the seek bar listener and the drag list's move listener.
 */
public class PlayerActivity extends AppCompatActivity implements
        Handler.Callback,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        PlayListAdapter.OnItemMovedListener {
    /**
     * Message codes for handler. Each needs a distinct value and a case in handleMessage, where
     * unknown codes fall to the default and do nothing. MSG_ARTIST_INFO_UPDATE carries a
     * percentage in arg1 and a result flag in arg2, and MSG_DISMISS_CREATE_NEW_PLAYLIST carries
     * its dialog in obj.
     */
    private static final int MSG_UPDATE_PROGRESS = 10;
    private static final int MSG_SET_PROGRESS = 11;
    private static final int MSG_REFRESH_PLAYBACK = 12;
    private static final int MSG_REFRESH_COMPLETE = 13;
    private static final int MSG_SET_OPTION = 15;
    private static final int MSG_SCROLL_SONGLIST = 16;
    private static final int MSG_SET_VOLUME_BAR = 17;
    private static final int MSG_PAUSE = 20;
    private static final int MSG_PLAY = 21;
    private static final int MSG_TRIAL_EXPIRED = 22;
    private static final int MSG_ARTIST_INFO_UPDATE = 23;
    private static final int MSG_DISMISS_CREATE_NEW_PLAYLIST = 24;

    /**
     * Static, so it outlives one activity instance within the process. Once the registered popup
     * has been shown it is cleared, and later onCreate calls skip the delayed dialog entirely.
     */
    public static boolean popupEnabled = true;
    public static StringBuilder sharedText = new StringBuilder();
    /**
     * One buffer shared by every DateUtils.formatElapsedTime call in the class; all of those calls
     * run on the main thread, so they never overlap.
     */
    private final StringBuilder timeBuilder = new StringBuilder();
    /**
     * Tag values compared through getTag().toString(). songListView carries modeView while shown
     * and modeGone while hidden, and dctButton flips between modeUp (panel closed) and modeDown
     * (panel open) in toggleOptionPanel.
     */
    private final String modeUp = "up";
    private final String modeDown = "down";
    private final String modeView = "view";
    private final String modeGone = "gone";
    /**
     * Created with this activity as its callback on the thread that constructs the activity, so
     * messages sent from the service listener or from ArtistInfoTask's worker thread are handled
     * on the main thread. onDestroy clears everything still queued on it.
     */
    Handler handler = new Handler(this);
    PlaybackService playbackService;
    /**
     * Built in onCreate. Message 0 cancels a pending hide of the volume overlay, and message 1
     * schedules one 2000 ms later.
     */
    Handler uiHandler;
    /**
     * Queue length cached from the service and read by the wrap-page arithmetic. It is refreshed
     * in refreshPlayback, in CoverPagerAdapter.instantiateItem and after a removal. When it is
     * above 1 the cover pager has queueSize + 2 pages.
     */
    int queueSize;
    /**
     * Whether registration has been accepted, read from preferences. The delayed popup reads it
     * again, because a dialog choice or the seven-day check may change it in the meantime.
     */
    boolean registered = PreferencesHelper.getMvpPopup(this);
    AudioDecoder libraryEngine = new AudioDecoder(PlaybackService.getInstance());
    /**
     * navLocked is set while a swipe onto a wrap page is being settled; it blocks the previous and
     * next buttons, shuffle and page handling until the scroll-state listener clears it.
     * pagingLocked makes onPageSelected ignore every page except the expected one while an
     * animated scroll passes over the pages in between.
     */
    boolean navLocked;
    boolean pagingLocked;
    private int optionPageIndex = 0;
    /**
     * -9 means no start request. The local branch of onCreate copies the launching intent's
     * start_status here, and MSG_SET_OPTION opens the option panel when it is 51 and then resets
     * it to -9, so it acts once.
     */
    private int startStatus = -9, lastStartStatus = -9;
    /**
     * While true, onOptionsItemSelected returns at once without handling the item.
     */
    private boolean menuBusy = false;
    /**
     * Raised around every programmatic pager move or queue edit so that onPageSelected, the page
     * transformer and updateProgress's track-change check do not react to it. Most setters lower
     * it again in the same call, but service state 4 raises it and state 5 lowers it.
     */
    boolean pageChangeSuppressed = false;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch. While it is set, updateProgress
     * leaves the bar and time labels to the user's drag preview.
     */
    private boolean seeking = false;
    private boolean pendingRefresh = false;
    /**
     * One-shot flag. A caller that has already positioned the pager sets it to false; the next
     * updateTrackInfo then skips its own setCurrentItem and sets it back to true.
     */
    private boolean skipNextScroll = true;
    /**
     * Shared by checkPlaylistReady and refreshPlayback, which repost themselves every 100 ms while
     * the service is not ready. Tries 0 to 100 are allowed, so each gives up after 101 attempts,
     * about ten seconds, and resets the counter.
     */
    private int retryCount = 0;
    private MenuItem songListMenuItem;
    private View volumeOverlay;
    private ImageView dctButton, dctLogoView;
    private SeekBar seekBar;
    private DragSortListView songListView;
    private TextView elapsedText, durationText, totalText, infoText;
    private VerticalSeekBar volumeSeekBar;
    private TextView titleText, subtitleText;
    private TextView volumeValueText;
    private AudioManager audioManager;
    private ImageView hiresIcon;
    private ImageView prevButton, nextButton, playPauseButton, endActionButton,
            shuffleButton, infoButton, twitterButton, eqButton, volumeDownButton;
    private ProgressDialog progressDialog;
    private BroadcastReceiver trialReceiver;
    private ArrayList<com.belnefen.playlist.Track> queuedSongs = null;
    /**
     * The last toast from showToast. It is cancelled before the next one is shown, so a new
     * message replaces the old one instead of waiting behind it.
     */
    private Toast toast = null;
    /**
     * Streaming background task; onCreate cancels one that is still running before starting a
     * fresh one.
     */
    private AlbumArtTask albumArtTask;
    private OptionPagerAdapter optionAdapter;
    private OptionViewPager optionPager;
    public AlbumArtViewPager albumArtPager;
    private VolumeObserver volumeObserver;
    /**
     * The last seen queue position.
     */
    private long lastQueuePosition;
    /**
     * -999 means no pending page. stepForwardTo and stepBackTo store the page they aimed at, and
     * while pagingLocked is set onPageSelected accepts only that page. Service state 4, an
     * accepted match and a settled scroll all clear it.
     */
    int pendingPage = -999;
    /**
     * Drawable and color resource ids assigned once in onCreate and reused by the icon updates in
     * the activity and in OptionPagerAdapter.
     */
    private int dctOffIcon,
            eqNormalIcon,
            volumeOnIcon,
            volumeOffIcon,
            songListIcon,
            graywhiteColor,
            dctBackgroundRes,
            bypassOnIcon,
            bypassOffIcon,
            headphoneOnIcon,
            headphoneOffIcon,
            speakerOnIcon,
            speakerOffIcon,
            carOnIcon,
            carOffIcon,
            dctResetIcon,
            albumArtBackground,
            shareIcon;
    /**
     * Snapshot of the service's playbackMode at creation. STREAMING and LOCAL pick different
     * branches in onCreate, the menu, the next button, updateTrackInfo and refreshPlayback.
     */
    private int sourceType;
    /**
     * Monitor shared by stepBackTo, stepForwardTo and toggleShuffle, so a skip and a shuffle
     * change never interleave their flag and pager updates.
     */
    private final Object lock = new Object();
    /**
     * Hides the volume overlay with a 100 ms fade. uiHandler posts it 2000 ms after the overlay
     * opens or a drag ends, and MSG_SET_VOLUME_BAR runs it directly after a volume change.
     */
    Runnable hideVolumeRunnable = new Runnable() {
        public void run() {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(100);
            volumeOverlay.setVisibility(View.GONE);
            volumeOverlay.setAnimation(anim);
        }
    };

    /**
     * Order matters here. The service check comes before almost all view wiring because nearly
     * every later step reads playbackService, and returning there leaves the rest unset. The
     * streaming and local branches then install different pager adapters, list click handlers and
     * button sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enter transition for this activity; onPause installs the matching pair for leaving it.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setTheme(R.style.BelnefenActionBarTransparentLight);
        setContentView(R.layout.activity_player);

        try {

            // Final because the neutral-button callback below formats today's date with the same
            // formatter.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date currentDate = new Date();
            String StartDate = "2017-07-31";
            String EndDate = "2017-10-01";

            // A ParseException from any parse in this block jumps to the catch at its end. That
            // skips the rest of the popup logic but lets the rest of onCreate run.
            Date startDate = sdf.parse(StartDate);
            Date endDate = sdf.parse(EndDate);

            boolean nowDateCheck1 = currentDate.after(startDate);
            boolean nowDateCheck2 = currentDate.before(endDate);

            // The popup is only offered inside this date window
            if (nowDateCheck1 && nowDateCheck2) {
                // With a postponed date stored and registration still pending, the registered flag
                // is set only on the exact day seven days after that date. A date stored on the
                // 3rd of a month is compared with the 10th; any other day leaves everything as it
                // was.
                if (PreferencesHelper.getPopupDate(getApplicationContext()) != null && !registered) {
                    Calendar calendar1 = Calendar.getInstance();
                    String strNowDate = sdf.format(calendar1.getTime());
                    String strNowDate2 = sdf.format(calendar1.getTime());
                    Date date1 = sdf.parse(PreferencesHelper.getPopupDate(getApplicationContext()));

                    // This is the formatter's own Calendar; setTime replaces its time with the
                    // stored date before seven days are added.
                    Calendar calendar2 = sdf.getCalendar();
                    calendar2.setTime(date1);
                    calendar2.add(Calendar.DATE, 7);

                    if (strNowDate.equals(sdf.format(calendar2.getTime()))) {
                        PreferencesHelper.savePopupDate(getApplicationContext(), null);
                        PreferencesHelper.saveMvpPopup(getApplicationContext(), true);
                        registered = true;
                    } else {
                        String diffDate = "\uc544\uc9c1 1\uc8fc\uc77c\uc774 \uc9c0\ub098\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4 / \ub2e4\uc2dc \ud65c\uc131\ud654 \ub418\ub294 \ub0a0\uc9dc : " + sdf.format(calendar2.getTime());
                    }
                }
                // The thread only posts a Runnable to handler, so the dialog itself is built and
                // shown on the main thread 2500 ms later.
                if (popupEnabled) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        registered = PreferencesHelper.getMvpPopup(PlayerActivity.this);

                                        AlertDialog.Builder builder;
                                        String reP_date = "\ubb34\ub8cc \uccb4\ud5d8\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";

                                        // The registration dialog is shown only when the decoder's
                                        // static mQuadDecoderOk flag is set. Registered users get
                                        // a single acknowledge button. Others get three: the
                                        // positive button saves the registered flag, the negative
                                        // one clears the postponed date, and the neutral one
                                        // stores today's date so the seven-day check above applies
                                        // on a later launch.
                                        if (AudioDecoder.mQuadDecoderOk) {
                                            builder = new AlertDialog.Builder(PlayerActivity.this);
                                            builder.setTitle("\uc778\uc99d\uc11c \ub4f1\ub85d");
                                            if (registered) {
                                                builder.setMessage(reP_date);
                                                builder.setPositiveButton("\uc54c\uaca0\uc2b5\ub2c8\ub2e4",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                            } else {
                                                builder.setMessage("\uc778\uc99d\uc11c\ub4f1\ub85d?");
                                                builder.setPositiveButton("\uc608",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                                PreferencesHelper.saveMvpPopup(getApplicationContext(), true);
                                                            }
                                                        });
                                                builder.setNegativeButton("\uc544\ub2c8\uc624",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                                PreferencesHelper.savePopupDate(getApplicationContext(), null);
                                                            }
                                                        });
                                                builder.setNeutralButton("\ub2e4\uc74c\uc5d0",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.cancel();
                                                                PreferencesHelper.savePopupDate(getApplicationContext(), null);
                                                                Calendar calendar = Calendar.getInstance();
                                                                String strDate = sdf.format(calendar.getTime());
                                                                PreferencesHelper.savePopupDate(getApplicationContext(), strDate);
                                                            }
                                                        });
                                            }
                                            AlertDialog alerdialog = builder.create();
                                            alerdialog.show();
                                        }
                                        // Registered users get the notice popup once, and it
                                        // closes an open quick guide.
                                        if (registered) {
                                            new PopupDialog(PlayerActivity.this).show();
                                            popupEnabled = false;
                                            if (GuideActivity.instance != null) GuideActivity.instance.finish();
                                        }
                                    }
                                }, 2500);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("popup_exception", e.toString());
                            }
                        }
                    };
                    thread.start();
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        // The default title is hidden and the inflated action_bar_title view takes its place;
        // tapping that view behaves like the back key.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View v = inflater.inflate(R.layout.action_bar_title, null);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);

        v.setSelected(true);

        titleText = (TextView) findViewById(R.id.player_maintext);
        titleText.setSelected(true);

        subtitleText = (TextView) findViewById(R.id.player_subtext);
        subtitleText.setSelected(true);

        // Without a running service the activity closes at once, and every view set up below is
        // left unset.
        if (!PlaybackService.isRunning()) {
            finish();
            return;
        } else {
            playbackService = PlaybackService.getInstance();
            bindPlaybackCallbacks();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        View mTopLayout = findViewById(R.id.player_top);
        elapsedText = (TextView) findViewById(R.id.elapsed);
        durationText = (TextView) findViewById(R.id.duration);
        totalText = (TextView) findViewById(R.id.total);
        infoText = (TextView) findViewById(R.id.info);
        hiresIcon = (ImageView) findViewById(R.id.hires_chk);
        hiresIcon.setVisibility(View.GONE);
        endActionButton = (ImageView) findViewById(R.id.end_action);
        shuffleButton = (ImageView) findViewById(R.id.shuffle);
        prevButton = (ImageView) findViewById(R.id.previous);
        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The seek bar works in thousandths of the track, so progress 500 is the middle.
        // updateProgress, onProgressChanged and onStopTrackingTouch all assume this 0 to 1000
        // scale.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setBackground(null);
        infoButton = (ImageView) findViewById(R.id.icon_player_information);
        infoButton.setOnClickListener(this);

        twitterButton = (ImageView) findViewById(R.id.icon_player_twitter);
        twitterButton.setOnClickListener(this);

        eqButton = (ImageView) findViewById(R.id.icon_player_dct_eq);
        eqButton.setOnClickListener(this);

        dctButton = (ImageView) findViewById(R.id.player_dct_btn);
        dctButton.setOnClickListener(this);

        volumeValueText = (TextView) findViewById(R.id.volume_val);
        volumeSeekBar = (VerticalSeekBar) findViewById(R.id.volume_seekbar);
        volumeSeekBar.setBackground(null);
        volumeSeekBar.setIsEQable(false);
        // The volume bar uses the music stream's own step range, so a progress value maps
        // one-to-one onto setStreamVolume and back.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeValueText.setText(String.valueOf(volumeSeekBar.getProgress()));
        // Dragging writes the volume straight to the music stream with no flags, so no system
        // volume UI appears. A drag start cancels both kinds of pending hide, the handler's
        // MSG_SET_VOLUME_BAR and uiHandler's runnable. The drag end schedules a fresh hide 2000 ms
        // out.
        volumeSeekBar.setOnVerticalSeekbarUpListener(new VerticalSeekBar.OnVerticalSeekBarUpListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                volumeValueText.setText(String.valueOf(seekBar.getProgress()));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
            }

            @Override
            public void onDragStart(SeekBar seekBar, int startProgress) {
                handler.removeMessages(MSG_SET_VOLUME_BAR);
                uiHandler.sendEmptyMessage(0);
            }

            @Override
            public void onDragStop(SeekBar seekBar, int finalProgress) {
                uiHandler.sendEmptyMessage(1);
            }
        });

        volumeOverlay = findViewById(R.id.volume_view);
        volumeOverlay.setVisibility(View.GONE);
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        uiHandler.removeCallbacks(hideVolumeRunnable);
                        break;
                    case 1:
                        uiHandler.postDelayed(hideVolumeRunnable, 2000);
                        break;
                    default:
                        break;
                }
            }
        };

        // Toggles the volume overlay with 100 ms fades. Opening it schedules the automatic hide
        // through uiHandler; closing it cancels that hide.
        volumeDownButton = (ImageView) findViewById(R.id.player_voldownbtn);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (volumeOverlay.getVisibility() == View.VISIBLE) {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(100);
                    volumeOverlay.setVisibility(View.GONE);
                    volumeOverlay.setAnimation(anim);
                    uiHandler.sendEmptyMessage(0);
                } else {
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(100);
                    volumeOverlay.setVisibility(View.VISIBLE);
                    volumeOverlay.setAnimation(anim);
                    uiHandler.sendEmptyMessage(1);
                }
            }
        });

        dctOffIcon = R.drawable.icon_player_dct_off;
        eqNormalIcon = R.drawable.icon_eq_normal;

        eqButton.setImageResource(R.drawable.icon_eq_selector);
        infoButton.setImageResource(R.drawable.player_info_selector);
        twitterButton.setImageResource(R.drawable.player_twitter_selector);

        volumeOnIcon = R.drawable.player_sound_selector_on;
        volumeOffIcon = R.drawable.player_sound_selector;

        songListIcon = R.drawable.ic_songlist;
        graywhiteColor = R.color.graywhite;
        dctBackgroundRes = R.drawable.bg_dctset_1;
        bypassOnIcon = R.drawable.btn_bypass_on;
        bypassOffIcon = R.drawable.btn_bypass_off;
        headphoneOnIcon = R.drawable.btn_headphone_on;
        headphoneOffIcon = R.drawable.btn_headphone_off;
        speakerOnIcon = R.drawable.btn_speaker_on;
        speakerOffIcon = R.drawable.btn_speaker_off;
        carOnIcon = R.drawable.btn_car_on;
        carOffIcon = R.drawable.btn_car_off;
        dctResetIcon = R.drawable.detail_dct_reset;
        albumArtBackground = R.drawable.player_albumart_background;
        shareIcon = R.drawable.player_streaming_share_selector;

        // Any volume above 0 shows the sound-on icon and 0 shows the muted one; the volume
        // observer keeps this in step later.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            volumeDownButton.setImageResource(volumeOnIcon);
        } else {
            volumeDownButton.setImageResource(volumeOffIcon);
        }

        // Fired through a content observer on Settings.System, which is registered below for that
        // URI and its descendants and unregistered in onDestroy. Each change syncs the label, bar
        // and icon, and restarts the 2000 ms auto-hide through MSG_SET_VOLUME_BAR.
        volumeObserver = new VolumeObserver(this, new Handler(), new VolumeObserver.VolumeLevelListener() {
            @Override
            public void onVolumeChanged(int value) {
                volumeValueText.setText(String.valueOf(value));
                volumeSeekBar.setProgress(value);
                volumeDownButton.setImageResource(value > 0 ? volumeOnIcon : volumeOffIcon);
                if (handler != null) {
                    handler.removeMessages(MSG_SET_VOLUME_BAR);
                    handler.sendEmptyMessageDelayed(MSG_SET_VOLUME_BAR, 2000);
                }
            }
        });

        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        albumArtPager = (AlbumArtViewPager) findViewById(R.id.cover_view);

        optionPager = (OptionViewPager) findViewById(R.id.option_view);
        optionAdapter = new OptionPagerAdapter(getApplicationContext());
        optionPager.setAdapter(optionAdapter);
        optionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                optionPageIndex = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

        });

        songListView = (DragSortListView) findViewById(R.id.songlist_view);
        songListView.setFloatViewManager(new DragFloatViewManager(songListView));
        songListView.setBackgroundColor(Color.WHITE);
        // Starts as hidden. onOptionsItemSelected reads this tag, not the view's visibility, to
        // choose between showing and hiding the list.
        songListView.setTag(modeGone);

        sourceType = playbackService.playbackMode;

        // With the volume bar preference on, the bottom volume row is removed. For non-streaming
        // playback the control box then gets a 50-pixel bottom margin.
        if(PreferencesHelper.isVolumeBar(this)){
            findViewById(R.id.volume_bottom).setVisibility(View.GONE);
            if (sourceType != PlaybackService.PlaybackMode.STREAMING) {
                View controlBox = findViewById(R.id.controls_bottom);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) controlBox.getLayoutParams();
                layoutParams.bottomMargin = 50;
                controlBox.setLayoutParams(layoutParams);
            }
        }

        // In streaming mode the end button becomes share, shuffle is hidden, and previous is
        // disabled and tinted gray. The seek bar's touch listener returns true, so it consumes
        // every touch and the position cannot be dragged.
        if (sourceType == PlaybackService.PlaybackMode.STREAMING) {
            endActionButton.setImageResource(shareIcon);
            endActionButton.setOnClickListener(this);

            shuffleButton.setVisibility(View.INVISIBLE);
            dctButton.setImageResource(dctOffIcon);
            dctButton.setTag(modeUp);
            prevButton.setEnabled(false);
            prevButton.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (startStatus != -9)
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_OPTION), 700);

            if (albumArtPager.getAdapter() == null) {
                albumArtPager.setAdapter(new StreamingCoverPagerAdapter(getApplicationContext()));
            }

            updateTrackInfo();

            songListView.setDragEnabled(false);
            songListView.setSelector(android.R.color.transparent);
            // Streaming rows are DragSortItemView wrappers whose first child carries the Track in
            // its tag; rows without a performer do nothing.
            songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    if (view instanceof DragSortItemView) {
                        ViewGroup item = (ViewGroup) view;
                        View v = item.getChildAt(0);
                        if (v != null) {
                            Track track = (Track) v.getTag();
                            if (track != null && track.getPerformer() != null) {

                                long trackId = track.getId();
                                Track.Artwork artwork = null;
                                // Artist info fetched earlier is cached on the track in trackList.
                                // A hit opens the dialog at once, with artwork.bio shown as HTML.
                                for (Track listed : playbackService.trackList) {
                                    if (listed.getId() == trackId) {
                                        artwork = listed.artwork;
                                        break;
                                    }
                                }
                                if (artwork != null) {
                                    Dialog dialog = new Dialog(PlayerActivity.this);
                                    dialog.setContentView(R.layout.streaming_artist_info);
                                    dialog.setTitle(track.getPerformer().toUpperCase());
                                    ((TextView) dialog.findViewById(R.id.artist_info)).setText(Html.fromHtml(artwork.bio));
                                    ((ImageView) dialog.findViewById(R.id.avatar)).setImageBitmap(artwork.bitmap);
                                    dialog.show();
                                } else {
                                    // With nothing cached, ArtistInfoTask runs on a plain thread
                                    // and reports through MSG_ARTIST_INFO_UPDATE, which advances
                                    // and finally dismisses this progress dialog. Cancelling the
                                    // dialog interrupts the thread, which checks the interrupt
                                    // flag between its steps.
                                    final Thread thread = new Thread(new ArtistInfoTask(PlayerActivity.this, track));
                                    thread.start();

                                    progressDialog = new ProgressDialog(PlayerActivity.this);
                                    progressDialog.setTitle(getString(R.string.artist_info_title));
                                    progressDialog.setMessage(getString(R.string.loading));
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setProgress(0);
                                    progressDialog.setMax(100);
                                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            thread.interrupt();
                                        }

                                    });
                                    progressDialog.show();
                                }
                            }
                        }
                    }
                }

            });

            // A blur task still running from an earlier creation is cancelled before the new one
            // starts.
            if (albumArtTask != null) {
                albumArtTask.cancel(true);
            }

            albumArtTask = new AlbumArtTask(mTopLayout);
            albumArtTask.execute();

        } else {
            endActionButton.setOnClickListener(this);
            shuffleButton.setOnClickListener(this);
            prevButton.setOnClickListener(this);

            albumArtPager.setScrollDurationMs(300);
            // position is the page's offset from the centre: 0 for the centred page, and plus or
            // minus 1 one page away. deltaPos is |(|position| - 1)|. At 0 it is 1 (opaque, full
            // size, no rotation); at 0.5 it is 0.5 (alpha 0.5, scale 0.75, rotationY -5 degrees);
            // at 1 it is 0 (transparent, half size). Nothing changes while pageChangeSuppressed is
            // set.
            ViewPager.PageTransformer pageTrans = new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    if (!pageChangeSuppressed) {
                        float deltaPos = Math.abs(Math.abs(position) - 1);
                        view.setAlpha(deltaPos);
                        view.setScaleX(0.5f + deltaPos / 2f);
                        view.setScaleY(0.5f + deltaPos / 2f);
                        view.setRotationY(-10 * position);
                    }
                }
            };

            // Installs the page transformer on the pager with forward drawing order
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                albumArtPager.setPageTransformer(false, pageTrans);
            }

            // Until the application reports ready, the pager shows a background drawable behind
            // its pages.
            if (!BelnefenApplication.ready)
                albumArtPager.setBackgroundResource(albumArtBackground);

            // Local rows hold the track id as a Long in the child's tag. Tapping a different track
            // jumps the service there and moves the pager to that song's page, which is
            // jumpToSong's index plus 1 because page 0 is the wrap copy. Setting skipNextScroll to
            // false stops the next updateTrackInfo from moving the pager again, and
            // MSG_SCROLL_SONGLIST re-centres the list 300 ms later.
            songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(final AdapterView<?> parent, final View rowView, final int position, final long id) {
                    long trackId = -1;
                    if (rowView instanceof DragSortItemView) {
                        ViewGroup item = (ViewGroup) rowView;
                        View v = item.getChildAt(0);
                        if (v != null) {
                            trackId = (Long) v.getTag();
                        }
                    }
                    if ((trackId != -1)) {
                        if (playbackService.getCurrentSong().trackId != trackId) {
                            pageChangeSuppressed = true;
                            int pos = playbackService.jumpToSong(trackId);
                            skipNextScroll = false;
                            albumArtPager.setCurrentItem(pos + 1);
                            if (PlaybackService.isShuffleEnabled())
                                albumArtPager.getAdapter().notifyDataSetChanged();
                            handler.sendEmptyMessageDelayed(MSG_SCROLL_SONGLIST, 300);
                            pageChangeSuppressed = false;
                        }
                    }

                }
            });

            // Only the local list gets the long-press menu built in onCreateContextMenu.
            registerForContextMenu(songListView);

            Intent startIntent = getIntent();
            if (startIntent != null) {
                startStatus = startIntent.getIntExtra("start_status", -9);
                // A quick_guide start opens the guide. Removing the extra means a later read of
                // this intent does not open it again.
                if (startIntent.getStringExtra("type") != null && startIntent.getStringExtra("type").equals("quick_guide")) {
                    Intent intent = new Intent(PlayerActivity.this, GuideActivity.class);
                    startActivity(intent);
                    getIntent().removeExtra("type");
                }
            }

            checkPlaylistReady();
        }

        // Registered only while DCT is not available. The trial-expired local broadcast posts
        // MSG_TRIAL_EXPIRED, which rebuilds the option page so its controls reflect the new state.
        // onDestroy unregisters the receiver.
        if (!BillingManager.isDctAvailable(this)) {
            trialReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null && action.equals("com.belnefen.dct.TRIAL_EXPIRED")) {
                        handler.sendEmptyMessage(MSG_TRIAL_EXPIRED);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belnefen.dct.TRIAL_EXPIRED");
            LocalBroadcastManager.getInstance(this).registerReceiver(trialReceiver, filter);
        }
    }

    /**
     * These flags let the player show over the lock screen, dismiss the keyguard and turn the
     * screen on; onPause clears all three.
     */
    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * onPause detached the service listener, so it is bound again here. Everything that may have
     * changed while the activity was hidden is then resynced: track info, the play icon and
     * progress ticks, the cover pages, the DCT and EQ icons and the option page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (PlaybackService.isRunning()) {
            bindPlaybackCallbacks();

            updateTrackInfo();
            if (!playbackService.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.player_play_selector);
            } else {
                playPauseButton.setImageResource(R.drawable.player_stop_selector);
                setProgressUpdates(true);
            }

            if (albumArtPager != null && albumArtPager.getAdapter() != null) {
                albumArtPager.getAdapter().notifyDataSetChanged();
            }

            // If the service moved to another track while the activity was hidden, a full refresh
            // is queued.
            if (lastQueuePosition != playbackService.getCurrentPosition())
                handler.sendEmptyMessage(MSG_REFRESH_PLAYBACK);

            if (playbackService.isDctEnabled()) {
                dctButton.setImageResource(R.drawable.icon_player_dct_on);
            } else {
                dctButton.setImageResource(dctOffIcon);
            }
            if (playbackService.eqEnabled) {
                eqButton.setImageResource(R.drawable.icon_eq_active);
            } else {
                eqButton.setImageResource(eqNormalIcon);
            }

            if (optionAdapter != null) {
                optionAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session that onStop ends, so each visible period counts as one
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playbackService != null) {
            // Service state is saved every time the player stops being visible.
            playbackService.saveState();
        }
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingManager.dispose();
        // Drops every pending message and runnable on handler, including the delayed popup,
        // progress ticks and refresh retries, so none of them runs against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        albumArtPager = null;
        optionPager = null;

        if (volumeObserver != null)
            getContentResolver().unregisterContentObserver(volumeObserver);

        if (trialReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(trialReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.player_song_menu, menu);

        // The first item of player_song_menu is kept as the song-list item, whose icon
        // hideSongList and the thumbnail code replace.
        songListMenuItem = menu.getItem(0);

        return true;
    }

    /**
     * Builds a menu only for wrapped rows whose child tag holds a Long track id; -9999 marks no id
     * and leaves the menu empty. Each item carries the id in an intent extra, and item ids 1 to 4
     * match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (info == null)
            return;

        View v = info.targetView;
        long trackKey = -9999;

        if (v instanceof DragSortItemView) {
            ViewGroup vg = (ViewGroup) v;
            v = vg.getChildAt(0);
            if (v != null)
                trackKey = (Long) v.getTag();
        }

        if (trackKey != -9999) {
            Intent intent = new Intent();
            intent.putExtra("intent_key", trackKey);
            menu.add(0, 1, 0, R.string.add_to_playlist).setIntent(intent);
            menu.add(0, 2, 0, R.string.remove_from_queue).setIntent(intent);
            menu.add(0, 3, 0, R.string.set_as_ringtone).setIntent(intent);
            menu.add(0, 4, 0, R.string.share_files).setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The id comes back from the intent attached in onCreateContextMenu. A value of -9999 or
        // an unknown track ends the call without doing anything.
        long trackId = item.getIntent().getLongExtra("intent_key", -9999);

        if (trackId != -9999) {
            com.belnefen.playlist.Track track = playbackService.findSongById(trackId);
            if (track != null) {
                switch (item.getItemId()) {
                    case 1:
                        showPlaylistDialog(track);
                        break;
                    case 2:
                        // Removal is refused unless more than one song is queued, so this menu
                        // never empties the queue.
                        if (queueSize > 1) {
                            boolean resetQueue = false;
                            com.belnefen.playlist.Track currentSong = playbackService.getCurrentSong();
                            // Whether the removed song was the one playing is decided before
                            // removal. If it was, the pager is then re-aimed at whatever the
                            // service reports as current, at its queue index plus 1.
                            if (track.equals(currentSong)) {
                                resetQueue = true;
                            }

                            playbackService.removeFromQueue(track);
                            queueSize = playbackService.getQueueSize();

                            ((PlayListAdapter) songListView.getInputAdapter()).notifyDataSetChanged();
                            albumArtPager.getAdapter().notifyDataSetChanged();

                            if (resetQueue) {
                                pageChangeSuppressed = true;
                                int pos = playbackService.jumpToSong(playbackService.getCurrentSong().trackId);
                                skipNextScroll = false;
                                albumArtPager.setCurrentItem(pos + 1);
                                if (PlaybackService.isShuffleEnabled()) {
                                    albumArtPager.getAdapter().notifyDataSetChanged();
                                }
                                handler.sendEmptyMessageDelayed(MSG_SCROLL_SONGLIST, 300);
                                pageChangeSuppressed = false;
                            }

                            updateTrackInfo();
                        }
                        break;
                    case 3:
                        // Both outcomes show a toast with the song title; the boolean from
                        // setAsRingtone picks the message.
                        if (MediaHelper.setAsRingtone(this, track))
                            showToast(String.format(getString(R.string.ringtone_ok), track.title));
                        else
                            showToast(String.format(getString(R.string.ringtone_no), track.title));
                        break;
                    case 4:
                        try {
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            // The file is shared through a file URI built from its path, with a
                            // generic audio type. Any failure is printed and no chooser appears.
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + track.path));
                            share.setType("audio/*");
                            startActivity(Intent.createChooser(share, getResources().getText(R.string.share_files_msg)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Progress ticks stop and the service listener is dropped while the player is hidden; onResume
     * restores both. The exit transition is set here and the lock-screen window flags are cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);

        setProgressUpdates(false);
        if (playbackService.playerStateListener != null)
            playbackService.playerStateListener = null;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Replaces the service's single listener with one bound to this activity. Any exception in
     * either callback is caught and ignored, so a failure here never reaches the service.
     */
    private void bindPlaybackCallbacks() {
        playbackService.playerStateListener = new PlaybackService.PlayerStateListener() {
            @Override
            public void onPlayerStateChanged(int state) {
                try {
                    // State 1 starts the progress tick and shows the stop icon, 7 queues a
                    // refresh, and any other state stops the tick. The second chain handles 2 with
                    // the play icon, 4 as the start of a track change and 5 as its end.
                    if (state == 1) {
                        setProgressUpdates(true);
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_PLAY);
                    } else if (state == 7) {
                        handler.sendEmptyMessage(MSG_REFRESH_PLAYBACK);
                    } else {
                        setProgressUpdates(false);
                    }

                    if (state == 2) {
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_PAUSE);
                    } else if (state == 4) {
                        // State 4 freezes pager handling and drops both the pending target and any
                        // queued refresh. State 5 moves the pager to the new track's page and
                        // queues a refresh, and only then lifts the suppression.
                        pageChangeSuppressed = true;
                        pendingPage = -999;
                        if (handler != null)
                            handler.removeMessages(MSG_REFRESH_PLAYBACK);
                    } else if (state == 5) {
                        lastQueuePosition = playbackService.getCurrentPosition();
                        skipNextScroll = false;
                        albumArtPager.setCurrentItem((int) lastQueuePosition + 1);
                        if (handler != null)
                            handler.sendEmptyMessage(MSG_REFRESH_PLAYBACK);

                        pageChangeSuppressed = false;
                    }
                } catch (Exception e) {
                }
            }

            // Mirrors effect values changed elsewhere onto the option page: option 0 is the DCT
            // level, 1 is a gain index and 2 is the crossfeed level. A gain value of 3 puts
            // gainSteps[3] into the title. Before the option page is built its views are null, the
            // calls throw, and the change is ignored.
            @Override
            public void onEffectValueChanged(int option, float value) {
                try {
                    if (optionAdapter != null) {
                        OptionPagerAdapter adp = optionAdapter;
                        switch (option) {
                            case 0: {
                                int level = (int) value;
                                adp.dctSeekBar.setProgress(level);
                                adp.dctTitleText.setText(String.format(
                                        getString(R.string.dct_title), level));
                                break;
                            }
                            case 1: {
                                int gain = (int) value;
                                adp.gainSeekBar.setProgress(gain);
                                adp.gainTitleText.setText(String.format(
                                        getString(R.string.gain_title), PreferencesHelper.gainSteps[gain]));
                                break;
                            }
                            case 2: {
                                int level = (int) value;
                                adp.crossSeekBar.setProgress(level);
                                adp.crossTitleText.setText(String.format(
                                        getString(R.string.cross_title), level));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Slides the list up out of view, marks it hidden for onOptionsItemSelected and restores the
     * default list icon.
     */
    private void hideSongList() {
        slideOutView(songListView, true);
        songListView.setTag(modeGone);
        songListMenuItem.setIcon(R.drawable.icon_song_list);
    }

    /**
     * Both cover adapters tag each page's overlay with its page index as an Integer.
     * findViewWithTag with the current item therefore finds the overlay of the visible page, which
     * is faded out if it is open.
     */
    private void hideOptionPage() {
        int cp = albumArtPager.getCurrentItem();

        View coverLayout = albumArtPager.findViewWithTag(cp);

        if (coverLayout != null && coverLayout.getVisibility() == View.VISIBLE) {
            fadeOutViewPager(coverLayout);
        }
    }

    /**
     * The song-list item toggles. A shown list is hidden; otherwise streaming fills the drag list
     * from the service's trackList, while local playback opens CurrentSongListActivity and refuses
     * queue items of type 16 or 17. Of the other items, add-to-playlist and share act on the
     * current song, and any id other than the song option finishes the activity. Every path except
     * the demo refusal falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue = true;
        TrackInfo progressTrack;

        if (menuBusy)
            return retValue;

        progressTrack = playbackService.getSongInfo();

        if (item.getItemId() == R.id.player_song_list) {
            if (songListView.getTag().toString().equals(modeView)) {
                hideSongList();
            } else {
                if (sourceType == PlaybackService.PlaybackMode.STREAMING) {
                    if (playbackService.currentMix != null) {
                        ArrayList<Track> trackList = playbackService.trackList;
                        if (trackList != null && trackList.size() > 0) {
                            PlaylistArrayAdapter listAdapter = new PlaylistArrayAdapter(this, trackList);
                            songListView.setAdapter(listAdapter);
                        } else {
                            showToast(getString(R.string.no_playlist));
                        }
                    }
                } else if (sourceType == PlaybackService.PlaybackMode.LOCAL) {
                    if (playbackService.getCurrentQueueItem() != null && (playbackService.getCurrentQueueItem().type == 16 || playbackService.getCurrentQueueItem().type == 17)){
                        showToast(getString(R.string.not_support_demo));
                        retValue = true;
                        return retValue;
                    }

                    ArrayList<com.belnefen.playlist.Track> trackList = playbackService.playlist.tracks;
                    if (trackList != null && trackList.size() > 0) {
                        Intent intent = new Intent(getApplicationContext(), CurrentSongListActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(getString(R.string.no_playlist));
                    }
                }

                // The list slides in only when it has a non-empty adapter. An open option panel on
                // page 0 is closed first and any lyric overlay faded out.
                if (songListView.getAdapter() != null && !songListView.getAdapter().isEmpty()) {
                    if (optionPager.getVisibility() == View.VISIBLE) {
                        switch (optionPageIndex) {
                            case 0:
                                optionPager.setCurrentItem(0);
                                toggleOptionPanel();
                                break;
                            default:
                                break;
                        }
                    }
                    hideOptionPage();
                    slideInView(songListView, true);
                    songListView.setTag(modeView);
                }
            }
        } else if (item.getItemId() != R.id.player_song_option) {
            if (item.getItemId() == R.id.player_list_add) {
                showPlaylistDialog(playbackService.getCurrentSong());
            } else if (item.getItemId() == R.id.player_share) {
                try {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + progressTrack.path));
                    share.setType("audio/*");
                    startActivity(Intent.createChooser(share, getResources().getText(R.string.share_files_msg)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                finish();
            }
        }

        retValue = super.onOptionsItemSelected(item);
        return retValue;
    }

    /**
     * Polls until the service's playlist has tracks, reposting MSG_REFRESH_COMPLETE 100 ms after
     * each miss. Once tracks exist it enables the repeat, shuffle and previous controls with the
     * service's current icons, schedules the start-status panel 700 ms later and hands over to
     * refreshPlayback.
     */
    private void checkPlaylistReady() {
        if (!(playbackService.playlist.tracks.size() == 0)) {
            endActionButton.setEnabled(true);
            shuffleButton.setEnabled(true);
            prevButton.setEnabled(true);
            endActionButton.setImageResource(playbackService.getRepeatIconRes(true, false));
            shuffleButton.setImageResource(PlaybackService.getShuffleIconRes(true, false));
            dctButton.setImageResource(dctOffIcon);
            dctButton.setTag(modeUp);

            if (startStatus != -9)
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_OPTION), 700);

            refreshPlayback();

        } else if (retryCount <= 100) {
            handler.removeMessages(MSG_REFRESH_COMPLETE);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_COMPLETE), 100);
            retryCount++;
            return;
        }

        retryCount = 0;
    }

    /**
     * Does its work only after the service's refreshPlayback returns true. Until then it reposts
     * MSG_REFRESH_PLAYBACK every 100 ms under the shared retry counter. Streaming reloads the song
     * list from trackList; local playback installs CoverPagerAdapter and its page listener, the
     * first time only.
     */
    private void refreshPlayback() {
        if (playbackService.refreshPlayback()) {
            if (sourceType == PlaybackService.PlaybackMode.STREAMING && albumArtPager != null) {
                PlaylistArrayAdapter adapter = (PlaylistArrayAdapter) songListView.getInputAdapter();
                ArrayList<Track> trackList = playbackService.trackList;
                // The drag list's input adapter stays null until the streaming song list has been
                // opened once; until then nothing is reloaded here.
                if (adapter != null && trackList != null) {
                    adapter.clear();
                    for (Track track : trackList) {
                        adapter.insert(track, adapter.getCount());
                    }
                    adapter.notifyDataSetChanged();
                }

                albumArtPager.getAdapter().notifyDataSetChanged();
            } else if (albumArtPager.getAdapter() == null) {
                queueSize = playbackService.getQueueSize();
                albumArtPager.setAdapter(new CoverPagerAdapter(getApplicationContext()));
                albumArtPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int pixels) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        // Example with 3 songs on pages 0 to 4, and song 0 playing on page 1.
                        // Landing on page 2 calls stepForwardTo(2, true). Landing on page 0 sets
                        // navLocked and steps back to song 2 without scrolling; the scroll-state
                        // listener then moves the pager to page 3, which is lastQueuePosition + 1.
                        if (!navLocked) {
                            if (!pageChangeSuppressed) {
                                if (pagingLocked) {
                                    // While pagingLocked is set, a selection passes only if it
                                    // equals pendingPage, which is then cleared. When no page is
                                    // pending, it passes only if its index equals the service's
                                    // current position, which also unlocks paging. Other pages
                                    // reached during an animated scroll are ignored.
                                    if (pendingPage == -999) {
                                        if (i == playbackService.getCurrentPosition())
                                            pagingLocked = false;
                                        else
                                            return;
                                    } else {
                                        if (pendingPage != i)
                                            return;
                                        else
                                            pendingPage = -999;
                                    }
                                }

                                // Swipe-driven steps scroll over 800 ms; the default of 300 ms is
                                // restored afterwards.
                                albumArtPager.setScrollDurationMs(800);
                                // A wrap page hands off with scroll false because the pager
                                // already sits on the copy. navLocked keeps the buttons and page
                                // handling off until the scroll-state listener has moved the pager
                                // to the real page.
                                if ((i == (queueSize + 1))) {
                                    navLocked = true;
                                    stepForwardTo(2, false);
                                } else if (i == 0) {
                                    navLocked = true;
                                    stepBackTo(queueSize, false);
                                } else {
                                    // lastQueuePosition + 1 is the page of the current track, so
                                    // the direction of the swipe decides skip forward or back.
                                    // Landing on the current page does nothing.
                                    if (i > (lastQueuePosition + 1)) {
                                        stepForwardTo(i, true);
                                    } else if (i < (lastQueuePosition + 1)) {
                                        stepBackTo(i, true);
                                    }
                                }
                                albumArtPager.setScrollDurationMs(300);
                            }

                            // Any selection that was not suppressed, other than the current
                            // track's own page, locks paging again. The next accepted page is then
                            // either the pending target or the current track's page.
                            if (!pageChangeSuppressed && i != lastQueuePosition + 1)
                                pagingLocked = true;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                        // After a wrap jump set navLocked: once scrolling stops, the pager is put
                        // back on the real page of the current track without going through the
                        // wrap copy, and navigation is unlocked. Otherwise the stop unlocks
                        // paging: the pager has landed where the last step sent it.
                        if (!navLocked && i == 0) {
                            pendingPage = -999;
                            pagingLocked = false;
                        }
                        if (navLocked) {
                            pagingLocked = true;
                            ViewPager pager = (ViewPager) findViewById(R.id.cover_view);
                            // 0 is the idle scroll state
                            if (!pageChangeSuppressed && i == 0) {
                                pager.setCurrentItem((int) lastQueuePosition + 1, true);
                                navLocked = false;
                            }
                        }
                    }
                });
            }

            updateTrackInfo();
            retryCount = 0;

            // For local playback with the list showing, rows are rebound and the list is scrolled
            // to the current song. The menu icon becomes the album thumbnail, or the plain list
            // icon when there is none.
            if (sourceType != PlaybackService.PlaybackMode.STREAMING) {
                if (songListView.getVisibility() == View.VISIBLE) {
                    ListAdapter listAdapter = songListView.getInputAdapter();
                    if (listAdapter != null) {
                        ((PlayListAdapter) listAdapter).notifyDataSetInvalidated();
                    }

                    scrollSongListToCurrent();

                    com.belnefen.playlist.Track track = playbackService.getCurrentSong();
                    Drawable thumb = MediaHelper.loadThumbnail(getApplicationContext(), track.albumId);
                    if (thumb == null) {
                        songListMenuItem.setIcon(songListIcon);
                    } else {
                        songListMenuItem.setIcon(thumb);
                    }
                }
            }

            // A paused track shows its kept position; otherwise the bar restarts at 0. Both labels
            // are then zeroed, and the next progress tick fills them in.
            if (playbackService.isPaused())
                updateProgress();
            else
                seekBar.setProgress(0);

            String blankTime = DateUtils.formatElapsedTime(timeBuilder, 0);
            elapsedText.setText(blankTime);
            durationText.setText(blankTime);
        } else if (retryCount <= 100) {
            handler.removeMessages(MSG_REFRESH_PLAYBACK);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_PLAYBACK), 100);
            retryCount++;
        } else {
            retryCount = 0;
        }
    }

    /**
     * Selects the row above the current one so the current song appears second from the top.
     * Displayed index 5 selects row 4, and index 0 clamps to row 0.
     */
    private void scrollSongListToCurrent() {
        int currentPosition = playbackService.getDisplayedIndex();
        int offset = currentPosition - 1 < 0 ? 0 : currentPosition - 1;
        songListView.setSelection(offset);
    }

    /**
     * The bit-depth part of the info line is 24bit only when the decoder detects 24-bit PCM, and
     * 16bit otherwise. For example, FLAC at 24 bits gives "FLAC / 24bit", followed by " / " and
     * the sample rate when one is known.
     */
    private void updateTrackInfo() {
        TrackInfo progressTrack = null;
        String bitInfo;
        if (AudioDecoder.detectPcmFormat() == AudioDecoder.PcmFormat.PCM_24) bitInfo = "24bit";
         else     bitInfo="16bit";

        // Page comparisons rely on lastQueuePosition, so it is set before the pager follows the
        // service below.
        lastQueuePosition = playbackService.getCurrentPosition();

        // Streaming hides the queue counter. Local playback shows "position / size" and moves the
        // pager to the current track's page unless skipNextScroll was cleared.
        if (sourceType == PlaybackService.PlaybackMode.STREAMING) {
            progressTrack = playbackService.getStreamInfo();
            totalText.setVisibility(View.INVISIBLE);
            StringBuilder infoText = new StringBuilder(progressTrack.format);
            infoText.append(" / "+bitInfo);
            if (progressTrack.sampleRate != null)
                infoText.append(" / " + progressTrack.sampleRate);

            this.infoText.setText(infoText.toString());
        } else {
            progressTrack = playbackService.getSongInfo();
            // With no format, the info line and pager are left untouched. Only the titles and
            // lastQueuePosition are updated.
            if (progressTrack.format != null) {
                totalText.setText(playbackService.getQueuePosition() + " / " + playbackService.getQueueSize());
                if (skipNextScroll) {
                    albumArtPager.setCurrentItem((int) playbackService.getCurrentPosition() + 1);
                } else {
                    skipNextScroll = true;
                }

                StringBuilder infoText = new StringBuilder(progressTrack.format);
                infoText.append(" / "+bitInfo);
                if (progressTrack.sampleRate != null)
                    infoText.append(" / " + progressTrack.sampleRate);

                this.infoText.setText(infoText.toString());
            }
        }

        // The titles come from the same TrackInfo; the subtitle is the artist and album joined by
        // a hyphen.
        setTitleTexts(progressTrack.title, progressTrack.artist + "-" + progressTrack.album);

        // Only the paused case touches the play icon here; the playing icon is set by onResume and
        // by MSG_PLAY.
        if (playbackService.isPaused())
            playPauseButton.setImageResource(R.drawable.player_play_selector);
    }

    /**
     * A null title keeps the previous title and writes the no-playlist text into the subtitle.
     */
    private void setTitleTexts(String maintext, String subtext) {
        if (maintext != null) {
            titleText.setText(maintext);
            subtitleText.setText(subtext);
        } else {
            subtitleText.setText(getResources().getString(R.string.no_playlist));
        }
    }

    /**
     * Example: at 75,400 ms into a 200,000 ms track, progress is 1000 * 75400 / 200000 = 377,
     * elapsed is 75 s and remaining is (200,000 - 75,400) / 1000 = 124 s. elapsedText receives the
     * remaining time and durationText the elapsed time.
     */
    private void updateProgress() {
        long position = playbackService.getPositionMs();
        long duration = getTrackDurationMs();

        // Nothing is drawn during a user drag or when the duration is 0, which getTrackDurationMs
        // returns when there is no audio player. The next tick is still scheduled below.
        if (!seeking && duration != 0) {
            // If the service moved to another track since the last look, the display is rebuilt
            // for that track and zeroed, instead of drawing the new track's position against stale
            // labels.
            if (lastQueuePosition != playbackService.getCurrentPosition() && !pageChangeSuppressed) {
                updateTrackInfo();
                seekBar.setProgress(0);
                String blankTime = DateUtils.formatElapsedTime(timeBuilder, 0);
                elapsedText.setText(blankTime);
                durationText.setText(blankTime);
            } else {
                String endTime;
                String startTime;
                if (position == 0) {
                    seekBar.setProgress(0);
                    startTime = DateUtils.formatElapsedTime(timeBuilder, 0);
                    // In a one-song queue at position 0, the icon follows whether playback was
                    // stopped or paused.
                    if (queueSize == 1) {
                        if (playbackService.audioPlayer.stopRequested || playbackService.isPaused())
                            playPauseButton.setImageResource(R.drawable.player_play_selector);
                        else
                            playPauseButton.setImageResource(R.drawable.player_stop_selector);
                    }
                } else {
                    seekBar.setProgress((int) (1000 * position / duration));
                    startTime = DateUtils.formatElapsedTime(timeBuilder, position / 1000);
                }
                endTime = DateUtils.formatElapsedTime(timeBuilder, (duration - position) / 1000);
                elapsedText.setText(endTime);
                durationText.setText(startTime);
            }

        }

        // The next tick lands just after the next whole second of playback: at 75,400 ms,
        // remaining is 600 and the tick comes 650 ms later. Each call removes pending ticks before
        // posting one, so only one chain runs, and it keeps running until
        // setProgressUpdates(false) or onDestroy removes it.
        long remaining = 1000 - (position % 1000);

        handler.removeMessages(MSG_UPDATE_PROGRESS);
        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, remaining + 50);
    }

    /**
     * Enabling sends an immediate tick, after which updateProgress reschedules itself. Calling it
     * twice still leaves a single chain, because each tick removes the others before posting.
     */
    public final void setProgressUpdates(boolean enabled) {
        if (handler != null) {
            if (enabled)
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            else
                handler.removeMessages(MSG_UPDATE_PROGRESS);
        }
    }

    /**
     * durationUs / 1000, e.g. 215,000,000 µs becomes 215,000. With no audioPlayer it returns 0, and
     * updateProgress then leaves the bar and labels alone.
     */
    private long getTrackDurationMs() {
        long duration = playbackService.audioPlayer == null ? 0 : playbackService.audioPlayer.durationUs;

        return duration / 1000;
    }

    /**
     * Always returns true, so Handler does no further dispatch.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_PLAYBACK:
                refreshPlayback();
                break;
            case MSG_REFRESH_COMPLETE:
                checkPlaylistReady();
                break;
            case MSG_UPDATE_PROGRESS:
                updateProgress();
                break;

            case MSG_PAUSE:
                playPauseButton.setImageResource(R.drawable.player_play_selector);
                break;


            case MSG_PLAY:
                playPauseButton.setImageResource(R.drawable.player_stop_selector);
                break;
            case MSG_SET_VOLUME_BAR:
                hideVolumeRunnable.run();
                break;
            case MSG_SET_PROGRESS:
                // arg1 goes straight to seekTo, followed by an immediate redraw.
                playbackService.seekTo(msg.arg1);
                updateProgress();
                break;
            case MSG_SET_OPTION: {
                if (startStatus == 51) {
                    toggleOptionPanel();
                }

                startStatus = -9;
                break;
            }
            // Rebinds the local list rows, scrolls to the current song, and updates the menu
            // thumbnail and the titles from the service's current song. It is posted 300 ms after
            // jumps and removals.
            case MSG_SCROLL_SONGLIST: {
                ListAdapter listAdapter = songListView.getInputAdapter();
                if (listAdapter != null) {
                    ((PlayListAdapter) listAdapter).notifyDataSetInvalidated();
                    scrollSongListToCurrent();
                }
                com.belnefen.playlist.Track track = playbackService.getCurrentSong();
                Drawable thumb = MediaHelper.loadThumbnail(getApplicationContext(), track.albumId);
                if (thumb == null) {
                    songListMenuItem.setIcon(songListIcon);
                } else {
                    songListMenuItem.setIcon(thumb);
                }
                setTitleTexts(track.title, track.artist + "-" + track.album);
                break;
            }
            case MSG_TRIAL_EXPIRED: {
                if (optionAdapter != null)
                    optionAdapter.notifyDataSetChanged();
                break;
            }
            case MSG_ARTIST_INFO_UPDATE: {
                // arg1 is a percentage that ArtistInfoTask raises through 30, 40, 80 and 100. At
                // 100 the dialog is dismissed, and arg2 of -1 adds the artist_info_null toast.
                progressDialog.setProgress(msg.arg1);
                if (msg.arg1 == 100) {
                    if (msg.arg2 == -1)
                        showToast(getString(R.string.artist_info_null));
                    progressDialog.dismiss();
                }
                break;
            }
            case MSG_DISMISS_CREATE_NEW_PLAYLIST: {
                // obj is the dialog itself, attached as its dismiss message in showPlaylistDialog.
                // A confirmed dialog passes the typed name to PlaylistUtils.getOrCreatePlaylist.
                NewPlaylistDialog newPlaylistDialog = (NewPlaylistDialog) msg.obj;
                if (newPlaylistDialog.confirmed) {
                    String playlistName = newPlaylistDialog.getPlaylistName();
                    PlaylistUtils.getOrCreatePlaylist(getApplicationContext().getContentResolver(), playlistName);
                }
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Only user drags on the main bar preview the times; nothing seeks until release. duration is
     * in ms and progress in thousandths, so progress * duration / 1,000,000 is whole seconds: 377
     * on a 200,000 ms track gives 75 s elapsed and 200 - 75 = 125 s remaining.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        long duration = getTrackDurationMs();

        if ((seekBar == this.seekBar) && fromTouch) {
            long position = ((progress * duration) / 1000000);
            String start = DateUtils.formatElapsedTime(timeBuilder, position);
            String end = DateUtils.formatElapsedTime(timeBuilder, (duration / 1000 - position));
            elapsedText.setText(end);
            durationText.setText(start);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;

    }

    /**
     * The seek is applied once, on release, with the 0 to 1000 progress value. Ticks restart only
     * if the service is playing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if ((seekBar == this.seekBar) && seeking) {
            playbackService.seekTo(seekBar.getProgress());
            setProgressUpdates(playbackService.isPlaying());
        }

        seeking = false;
    }

    /**
     * Moves the service one track back. With scroll, it also animates the pager to pageIndex over
     * 800 ms and records that page in pendingPage for onPageSelected. The previous button passes
     * the current queue index, which is the page of the song before it: from song 1 on page 2 it
     * passes 1.
     */
    private void stepBackTo(final int pageIndex, final boolean scroll) {

        try {
            synchronized (lock) {
                if (queueSize > 1) {
                    pageChangeSuppressed = true;
                    playbackService.skipPrevious();
                    lastQueuePosition = playbackService.getCurrentPosition();

                    if (scroll) {
                        pagingLocked = true;
                        albumArtPager.setScrollDurationMs(800);
                        // Stepping back from the first song lands on the last. With 3 songs,
                        // stepping back from song 0 passes page 0, the service reports position 2,
                        // and the pager goes to page 3, the real page of song 2 rather than the
                        // wrap copy.
                        if ((lastQueuePosition == queueSize - 1) && pageIndex == 0) {
                            albumArtPager.setCurrentItem(queueSize);
                        } else {
                            albumArtPager.setCurrentItem(pageIndex);
                        }
                        albumArtPager.setScrollDurationMs(300);

                    }

                    skipNextScroll = false;
                    pendingPage = pageIndex;
                    pageChangeSuppressed = false;
                } else {
                    // With one song, the step instead moves the playlist's own position back by
                    // one and asks the service to play, unless the position is already 0.
                    PlaybackService service = playbackService;
                    if (service.playlist != null && service.playlist.position != 0) {
                        service.playlist.position--;
                        service.playbackReady = false;
                        service.sendPlayMessage(PlaybackService.PlaybackAction.PLAY);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the service one track forward. With scroll, it animates the pager to pageIndex and
     * records that page in pendingPage. The next button passes the current index plus 2, which is
     * the page of the following song.
     */
    private void stepForwardTo(final int pageIndex, final boolean scroll) {
        try {
            synchronized (lock) {
                if (queueSize > 1) {

                    pageChangeSuppressed = true;
                    playbackService.skipNext();
                    lastQueuePosition = playbackService.getCurrentPosition();

                    if (scroll) {
                        pagingLocked = true;
                        albumArtPager.setScrollDurationMs(800);
                        // Going past the last song: with 3 songs and song 2 playing, the next
                        // button passes 4, which is queueSize + 1. After the skip the service
                        // reports position 0, and the pager goes to page 1, the real page of song
                        // 0.
                        if (lastQueuePosition == 0 && pageIndex == queueSize + 1) {
                            albumArtPager.setCurrentItem(1);
                        } else {
                            albumArtPager.setCurrentItem(pageIndex);
                        }
                        albumArtPager.setScrollDurationMs(300);
                    }

                    skipNextScroll = false;
                    pendingPage = pageIndex;
                    pageChangeSuppressed = false;
                } else {
                    // A single-song queue has no page to skip to, so forward only advances the
                    // service's queue when it can.
                    playbackService.advanceQueue();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        if (view == prevButton) {
            // From 4,000 ms on, previous restarts the track. Before that it steps back, unless a
            // wrap jump is still being settled.
            if ((playbackService.getPositionMs() / 1000) >= 4) {
                playbackService.seekTo(0);
            } else if (!navLocked) {
                stepBackTo((int) playbackService.getCurrentPosition(), true);
            }
        } else if (view == nextButton) {
            if (!navLocked) {
                // The streaming pager has a single page, so next only tells the service to skip.
                if (sourceType == PlaybackService.PlaybackMode.STREAMING) {
                    playbackService.skipNext();
                } else {
                    stepForwardTo((int) (playbackService.getCurrentPosition()) + 2, true);
                }
            }
        } else if (view == playPauseButton) {
            // A playing track pauses, and a stopped player resumes through resumePlayback. A
            // paused one resumes only if the service's refreshPlayback succeeds. Anything else
            // reports that there is no playlist.
            if (playbackService.isPlaying()) {
                playbackService.pause();
            } else if (playbackService.audioPlayer.stopRequested) {
                playbackService.resumePlayback();
            } else if (playbackService.isPaused() && playbackService.refreshPlayback()) {
                playbackService.resume();
            } else {
                showToast(getString(R.string.no_playlist));
            }
        } else if (view == endActionButton) {
            // Streaming share sends plain text built from the mix name, its web address and this
            // app's store page; with no current mix nothing happens.
            if (sourceType == PlaybackService.PlaybackMode.STREAMING) {
                if (playbackService.currentMix != null) {
                    String packageName = PlayerActivity.this.getPackageName();
                    String marketUrl = "http://play.google.com/store/apps/details?id=" + packageName;
                    String text = String.format(getString(R.string.streaming_share_message),
                            playbackService.currentMix.getName(),
                            playbackService.currentMix.getRestfulUrl(),
                            marketUrl);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            } else {
                int newIcon = playbackService.getRepeatIconRes(false, false);
                endActionButton.setImageResource(newIcon);
            }
        } else if (view == shuffleButton) {
            // Shuffle is refused while a wrap jump or an animated step is still settling. The icon
            // changes only if the service accepted the change.
            if (!navLocked && !pagingLocked) {
                int newIcon = PlaybackService.getShuffleIconRes(false, false);
                boolean success = toggleShuffle(newIcon);
                if (success)
                    shuffleButton.setImageResource(newIcon);
            }
        } else if (view == infoButton) {
            Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
            intent.putExtra("type", 2);
            intent.putStringArrayListExtra("arg0", null);
            startActivity(intent);
        } else if (view == twitterButton) {
            Intent intent = new Intent(this, TwitterActivity.class);
            startActivity(intent);
        } else if (view == eqButton) {
            Intent intent = new Intent(getApplicationContext(), EQSetActivity.class);
            startActivity(intent);
        } else if (view == dctButton) {
            Intent intent = new Intent(getApplicationContext(), DCTSetActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Closes the song list first, then flips dctButton's tag. modeUp becomes modeDown, and the
     * option pager slides in from below after any lyric overlay is faded out; modeDown becomes
     * modeUp, and the pager slides back down. Only page 0 is handled, and exceptions are
     * swallowed.
     */
    private synchronized void toggleOptionPanel() {
        try {
            if (songListView != null) {
                if (songListView.getVisibility() == View.VISIBLE) {
                    hideSongList();
                }

            }

            if (optionPageIndex == 0) {
                boolean fadeView = false;
                ImageView optionButton = dctButton;
                if (optionButton.getTag().toString().equals(modeUp)) {
                    optionButton.setTag(modeDown);
                    fadeView = true;
                } else {
                    optionButton.setTag(modeUp);
                }

                if (fadeView) {
                    hideOptionPage();
                    slideInView(optionPager, false);
                } else {
                    slideOutView(optionPager, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The icon argument is the one the button will show next, so icon_shuffle_on means turn
     * shuffle on. Paging is disabled and pageChangeSuppressed is set for the whole change, so
     * moving to the current page does not step tracks. Both are restored even when setShuffle
     * fails.
     */
    private boolean toggleShuffle(int icon) {
        boolean success = true;
        synchronized (lock) {
            pageChangeSuppressed = true;
            albumArtPager.setPagingEnabled(false);

            if (icon == R.drawable.icon_shuffle_on)
                success = playbackService.setShuffle(true);
            else
                success = playbackService.setShuffle(false);

            if (success) {
                // cp is the current track's page. lastQueuePosition is set back from it so later
                // swipes compare against the reshuffled position.
                int cp = (int) playbackService.getCurrentPosition() + 1;
                // Jumps without animation to the current track's page, then rebuilds all pages,
                // since the new order changes which song each page shows.
                albumArtPager.setCurrentItem(cp, false);
                albumArtPager.getAdapter().notifyDataSetChanged();
                totalText.setText(playbackService.getQueuePosition() + " / " + playbackService.getQueueSize());

                TrackInfo progressTrack = playbackService.getSongInfo();
                // This info line holds the format, sample rate and bit rate, without the bit-depth
                // part that updateTrackInfo writes, until the next updateTrackInfo replaces it.
                StringBuilder infoText = new StringBuilder(progressTrack.format);
                if (progressTrack.sampleRate != null)
                    infoText.append(" / " + progressTrack.sampleRate);

                if (progressTrack.bitRate != null)
                    infoText.append(" / " + progressTrack.bitRate);

                this.infoText.setText(infoText.toString());
                lastQueuePosition = cp - 1;
            }

            albumArtPager.setPagingEnabled(true);
            pageChangeSuppressed = false;
        }

        return success;
    }

    /**
     * Slides the view by the cover pager's height, upward when toTop is true and downward
     * otherwise, over 500 ms with a slight anticipate-overshoot. The view becomes GONE right away,
     * and fillAfter false leaves no translation behind.
     */
    public final void slideOutView(View v, boolean toTop) {
        int coverHeight = albumArtPager.getHeight();

        TranslateAnimation slide = new TranslateAnimation(0, 0, 0,
                toTop ? -coverHeight : coverHeight);
        slide.setDuration(500);
        slide.setFillAfter(false);

        slide.setInterpolator(new AnticipateOvershootInterpolator(0.6f));
        v.startAnimation(slide);
        v.setVisibility(View.GONE);
    }

    /**
     * Mirror of slideOutView: the view is made visible and slides into place from one cover height
     * above or below, over 700 ms.
     */
    public final void slideInView(View v, boolean fromTop) {
        int coverHeight = albumArtPager.getHeight();

        TranslateAnimation slide = new TranslateAnimation(0, 0, fromTop ? -coverHeight
                : coverHeight, 0);
        slide.setDuration(700);
        slide.setFillAfter(false);

        slide.setInterpolator(new AnticipateOvershootInterpolator(0.6f));
        v.startAnimation(slide);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Fade animations are loaded from resources with their duration forced to 300 ms; visibility
     * changes at once.
     */
    public void fadeInViewPager(View parentpager) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.lyric_fadein);
        fadeInAnimation.setDuration(300);
        parentpager.startAnimation(fadeInAnimation);
        parentpager.setVisibility(View.VISIBLE);
    }

    public void fadeOutViewPager(View parentpager) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.lyric_fadeout);
        fadeOutAnimation.setDuration(300);
        parentpager.startAnimation(fadeOutAnimation);
        parentpager.setVisibility(View.GONE);
    }

    /**
     * The result goes to the superclass only when a billing helper exists and does not handle it;
     * with no helper, the result is not forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BillingManager.getHelper() != null
                && !BillingManager.getHelper().handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a ListSpec keyed on the track's id in the _id column, which
     * PlaylistUtils.addTracksFromFilter uses to add that track to the playlist tapped in the
     * dialog. Rows carry the playlist id as a Long tag. When the query lists no playlists, a
     * NewPlaylistDialog opens instead, and its dismissal posts MSG_DISMISS_CREATE_NEW_PLAYLIST.
     */
    private void showPlaylistDialog(final com.belnefen.playlist.Track track) {
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.setContentView(R.layout.playlist_dialog);
        dialog.setTitle(getResources().getString(R.string.playlists));

        ListSpec.Builder specBuilder = new ListSpec.Builder();
        specBuilder.exeScreen = 4;
        specBuilder.type = 3;
        specBuilder.keyColumn = "_id";
        specBuilder.lKey = track.trackId;
        final ListSpec spec = specBuilder.build();

        QueryParams params = MediaHelper.buildMusicQuery(10, "invalid-x", -9999L, "invalid-x");
        Cursor cursor = getContentResolver().query(params.uri, params.projection, params.selection.toString(),
                params.selectionArgs, params.sortOrder);

        ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
        PlaylistDialogAdapter adapter = new PlaylistDialogAdapter(PlayerActivity.this, cursor);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                long playlistKey = (Long) view.getTag();
                PlaylistUtils.addTracksFromFilter(getApplicationContext().getContentResolver(),
                        playlistKey, spec);
                showToast(getString(R.string.add_playlist_complete));
            }
        });

        if (listView.getCount() > 0) {
            dialog.show();
        } else {
            NewPlaylistDialog newPlaylistdialog = new NewPlaylistDialog(this,
                    getString(R.string.playlist_create_new), null,
                    0L);
            newPlaylistdialog.setDismissMessage(handler.obtainMessage(MSG_DISMISS_CREATE_NEW_PLAYLIST,
                    newPlaylistdialog));
            newPlaylistdialog.show();
            showToast(getResources().getString(R.string.playlist_create_call));
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancels the previous toast so that rapid messages replace each other rather than queue.
     */
    private void showToast(String comment) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, comment, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Volume keys move the music stream one step with the system volume UI shown, and return true
     * so the default key handling does not run. The volume observer then updates the overlay.
     * Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = true;
        int newVolume;

        Context c = getApplicationContext();
        AudioManager manager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

        int oldVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                newVolume = oldVolume + 1;
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
                        AudioManager.FLAG_SHOW_UI);
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                newVolume = oldVolume - 1;
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume,
                        AudioManager.FLAG_SHOW_UI);
                break;
            }

            default: {
                retValue = super.onKeyDown(keyCode, event);
            }
        }

        return retValue;
    }

    /**
     * Back is handled on key up by calling onBackPressed, which consumes the event; other keys go
     * to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retValue = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                retValue = super.onKeyUp(keyCode, event);
                break;
        }

        return retValue;
    }

    /**
     * Called by PlayListAdapter after a drag. The service reorders its queue, and the list and
     * pages refresh with page handling suppressed. updateTrackInfo then re-aims the pager at the
     * current track, which may now sit on another page.
     */
    @Override
    public final void onItemMoved(int startIndex, int endIndex) {
        pageChangeSuppressed = true;
        playbackService.moveQueueItem(startIndex, endIndex);
        ((PlayListAdapter) songListView.getInputAdapter()).notifyDataSetChanged();
        albumArtPager.getAdapter().notifyDataSetChanged();
        pageChangeSuppressed = false;
        updateTrackInfo();
    }

    /**
     * Builds a blurred background from the mix cover off the main thread and sets it on the view
     * passed in. The view is held weakly, so a finished activity's layout can still be collected.
     */
    private final class AlbumArtTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<View> viewRef;

        public AlbumArtTask(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return buildBlurredArt();
        }

        @Override
        protected void onPostExecute(final Bitmap image) {
            if (viewRef != null && image != null) {
                final View v = viewRef.get();
                if (v != null) {
                    v.setBackground(new BitmapDrawable(getResources(), image));
                }
            }
        }

        /**
         * Uses the current mix's cached sq250 cover, or else the resource art cache entry for key
         * 300, then crops the centre 100 by 100 and blurs it with radius 20. Calling cancel here
         * makes AsyncTask call onCancelled instead of onPostExecute, so no background is set.
         */
        private Bitmap buildBlurredArt() {
            Bitmap base = null;
            PlaybackService service = PlaybackService.getInstance();
            if (service == null) {
                cancel(true);
                return base;
            }

            if (service.currentMix == null) {
                cancel(true);
                return base;
            }

            ArtworkLookup lookup = service.currentMix.getCoverUrl(
                    PreferencesHelper.isStreamingNsfw(BelnefenApplication.getAppContext()));
            if (lookup != null) {
                String artworkUrl = (String) lookup.getAttribute("sq250");
                base = MediaHelper.getUriArtCache().get(Uri.parse(artworkUrl));
            }

            if (base == null) {
                base = MediaHelper.getResourceArtCache(BelnefenApplication.getAppContext()).get(300);
            }

            if (base != null) {
                try {
                    final Bitmap crop = MediaHelper.cropCenter(base, 100, 100);
                    base = MediaHelper.blurBitmap(crop, 20);
                    crop.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return base;
        }
    }

    /**
     * Local cover pages. pageCount caches the queue size, and getCount adds the two wrap pages
     * when queueSize exceeds 1. getItemPosition always returns POSITION_NONE, so every
     * notifyDataSetChanged rebuilds all pages.
     */
    private final class CoverPagerAdapter extends PagerAdapter {
        private int pageCount;
        private AlbumArtLoader imageLoader;
        private LayoutInflater inflater;

        public CoverPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            imageLoader = new AlbumArtLoader(PlayerActivity.this.getApplicationContext(), null);
            pageCount = playbackService.getQueueSize();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int pos = position;
            int index = pos;

            View coverLayout = inflater.inflate(R.layout.cover_view, null);
            final ImageView image = (ImageView) coverLayout.findViewById(R.id.cover_img);
            final ImageView sq_image = (ImageView) coverLayout.findViewById(R.id.sq_cover_img);
            final TextView textview = (TextView) coverLayout.findViewById(R.id.lyric_view);
            final View lyricLayout = coverLayout.findViewById(R.id.lyric_layout);
            lyricLayout.setBackgroundColor(Color.BLACK);

            // Until the application reports ready the plain image shows, and after that the square
            // one; both receive the same bitmap request.
            if (!BelnefenApplication.ready) {
                image.setVisibility(View.VISIBLE);
                sq_image.setVisibility(View.INVISIBLE);
            } else {
                image.setVisibility(View.INVISIBLE);
                sq_image.setVisibility(View.VISIBLE);
            }

            // With more than one song, pages 0 and queueSize + 1 wrap around to the last and first song
            queueSize = playbackService.getQueueSize();
            // For 4 songs, page 0 shows song 3, pages 1 to 4 show songs 0 to 3, and page 5 shows
            // song 0. With one song there are no extra pages, and the page number is the index.
            if (queueSize > 1) {
                if (pos == 0)
                    index = queueSize - 1;
                else if (pos == queueSize + 1)
                    index = 0;
                else
                    index = pos - 1;
            } else {
                index = pos;
            }

            final com.belnefen.playlist.Track track = playbackService.playlist.trackAt(index);
            try {
                AlbumArtLoader.LoadRequest req = new AlbumArtLoader.LoadRequest();
                req.albumId = track.albumId;
                req.size = 300;

                // Fallback art is requested only until the application reports ready.
                req.fallbackEnabled = !BelnefenApplication.ready;

                imageLoader.loadMode = 3;
                imageLoader.loadBitmap(req, image);
                imageLoader.loadBitmap(req, sq_image);
            } catch (Exception e) {
            } catch (OutOfMemoryError g) {
            }

            textview.setMovementMethod(new ScrollingMovementMethod());
            textview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fadeOutViewPager(lyricLayout);
                }
            });

            textview.setTextColor(getResources().getColor(R.color.white));

            lyricLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fadeOutViewPager(lyricLayout);
                }
            });

            // Tapping the art stores the track path on the lyric view, reads the lyrics for that
            // path in a posted runnable and fades the lyric overlay in. Read errors, including
            // running out of memory, leave the old text. Tapping the overlay or its text fades it
            // out again.
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    textview.setTag(track.path);
                    textview.post(new Runnable() {
                        public void run() {
                            try {
                                if (textview != null && textview.getVisibility() == View.VISIBLE) {
                                    String lyric = MediaHelper.readLyrics(getApplicationContext(), (String) textview.getTag());
                                    textview.setText(lyric);
                                }
                            } catch (Exception e) {
                            } catch (OutOfMemoryError g) {
                            }
                        }
                    });
                    fadeInViewPager(lyricLayout);

                }
            });

            sq_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    textview.setTag(track.path);
                    textview.post(new Runnable() {
                        public void run() {
                            try {
                                if (textview != null && textview.getVisibility() == View.VISIBLE) {
                                    String lyric = MediaHelper.readLyrics(getApplicationContext(), (String) textview.getTag());
                                    textview.setText(lyric);
                                }
                            } catch (Exception e) {
                            } catch (OutOfMemoryError g) {
                            }
                        }
                    });
                    fadeInViewPager(lyricLayout);
                }
            });

            // hideOptionPage looks up this page-index tag with findViewWithTag.
            lyricLayout.setTag(pos);
            container.addView(coverLayout);
            return coverLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            int pageCount = this.pageCount;
            if (queueSize > 1)
                pageCount += 2;

            return pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        /**
         * The cached count is refreshed from the service before the superclass recomputes the
         * pages.
         */
        @Override
        public void notifyDataSetChanged() {
            pageCount = playbackService.getQueueSize();
            super.notifyDataSetChanged();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }

    /**
     * One page for the current mix. The cover image comes from the mix's sq250 artwork; the info
     * panel text is built on a worker thread and shown when the cover is tapped.
     */
    private final class StreamingCoverPagerAdapter extends PagerAdapter {
        private AlbumArtLoader imageLoader;
        private LayoutInflater inflater;

        public StreamingCoverPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            imageLoader = new AlbumArtLoader(PlayerActivity.this.getApplicationContext(), null);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View coverLayout = inflater.inflate(R.layout.streaming_cover_view, null);
            final ImageView coverImage = (ImageView) coverLayout.findViewById(R.id.cover_img);
            final TextView textview = (TextView) coverLayout.findViewById(R.id.mix_info_view);
            final View infoLayout = coverLayout.findViewById(R.id.mix_info_layout);

            infoLayout.setBackgroundColor(Color.WHITE);
            final Mix mix = playbackService.currentMix;

            ArtworkLookup lookup = mix.getCoverUrl(
                    PreferencesHelper.isStreamingNsfw(BelnefenApplication.getAppContext()));
            if (lookup != null) {
                String artworkUrl = (String) lookup.getAttribute("sq250");
                AlbumArtLoader.LoadRequest req = new AlbumArtLoader.LoadRequest();
                req.uri = Uri.parse(artworkUrl);
                req.albumId = mix.getId();
                req.fallbackEnabled = false;
                imageLoader.loadMode = 18;
                imageLoader.loadBitmap(req, coverImage);
            }

            textview.setMovementMethod(new ScrollingMovementMethod());
            textview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    slideOutView(infoLayout, false);
                }
            });

            textview.setTextColor(getResources().getColor(R.color.main_text));
            textview.setGravity(Gravity.LEFT);

            infoLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    slideOutView(infoLayout, false);
                }
            });

            // Shared by the worker thread, which fills it, and the cover click below, which
            // displays whatever it holds at the moment of the tap.
            final SpannableStringBuilder builder = new SpannableStringBuilder();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    int start;
                    builder.append(mix.getName() + "\n");

                    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new RelativeSizeSpan(1.5f), 0, builder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    start = builder.length();
                    // The tag list becomes one red, upper-cased line with commas replaced by
                    // spaces, so "rock,indie" becomes "ROCK INDIE".
                    builder.append("\n" + ((String) mix.getAttribute("tag_list_cache")).replaceAll(","," ").toUpperCase() + "\n");
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(
                            R.color.red)), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    builder.append("\n" + (String) mix.getAttribute("description") + "\n\n");

                    int startIcon;
                    ArtworkLookup userLookup = mix.user.avatarUrls;
                    if (userLookup != null) {
                        String userArtwork = (String) userLookup.getAttribute("max200");
                        Bitmap art = MediaHelper.getUriArtCache().get(Uri.parse(userArtwork));
                        if (art != null) {
                            startIcon = builder.length();
                            // Each "icon" placeholder is covered by an ImageSpan, so the image
                            // takes the place of those four characters.
                            builder.append("icon");
                            builder.setSpan(new ImageSpan(getApplicationContext(), art, ImageSpan.ALIGN_BOTTOM),
                                    startIcon, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.append(" ");
                        }
                    }

                    builder.append(mix.user.getName().toUpperCase());

                    String publishDate = (String) mix.getAttribute("first_published_at");
                    if (publishDate != null) {
                        // Only the text before the first 'T' is kept, so a YYYY-MM-DDThh:mm:ss
                        // value shows as YYYY-MM-DD.
                        int split = publishDate.indexOf("T");
                        builder.append("     " + publishDate.substring(0, split));
                    }
                    builder.append("\n\n");

                    startIcon = builder.length();
                    builder.append("icon");
                    builder.setSpan(new ImageSpan(getApplicationContext(), R.drawable.icon_mix_total, ImageSpan.ALIGN_BOTTOM),
                            startIcon, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(Integer
                            .toString((Integer) mix.getAttribute("tracks_count")) + "  ");

                    startIcon = builder.length();
                    builder.append("icon");
                    builder.setSpan(new ImageSpan(getApplicationContext(), R.drawable.icon_mix_like, ImageSpan.ALIGN_BOTTOM),
                            startIcon, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(Integer
                            .toString((Integer) mix.getAttribute("likes_count")) + "  ");

                    startIcon = builder.length();
                    builder.append("icon");
                    builder.setSpan(new ImageSpan(getApplicationContext(), R.drawable.icon_mix_playcount, ImageSpan.ALIGN_BOTTOM),
                            startIcon, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(Integer
                            .toString((Integer) mix.getAttribute("plays_count")) + "  ");

                    if (mix.getDuration() > 0) {
                        // Values under 60 are shown as they are, and larger ones are divided by 60
                        // with integer division: 45 shows 45, and 3,700 shows 61.
                        int minutes = mix.getDuration() < 60 ? mix.getDuration() : mix.getDuration() / 60;

                        startIcon = builder.length();
                        builder.append("icon");
                        builder.setSpan(new ImageSpan(getApplicationContext(), R.drawable.icon_mix_playtime, ImageSpan.ALIGN_BOTTOM),
                                startIcon, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(Integer.toString(minutes));
                        builder.append(" " + getString(R.string.minute));
                    }

                    builder.append("\n");
                }
            });

            thread.start();

            // A cover tap puts the built text into the panel, if that view is visible, and slides
            // the panel up from below. Tapping the panel or its text slides it back down.
            coverImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (textview != null
                            && textview.getVisibility() == View.VISIBLE) {
                        textview.setText(builder);
                    }

                    slideInView(infoLayout, false);
                }
            });

            infoLayout.setTag(position);
            container.addView(coverLayout);
            return coverLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }

    /**
     * The single option page. selectedOption holds the effect mode being shown and is loaded from
     * the service's dctMode each time the page is built.
     */
    private final class OptionPagerAdapter extends PagerAdapter {
        SeekBar dctSeekBar;
        SeekBar gainSeekBar;
        SeekBar crossSeekBar;
        ImageView speakerButton, headphoneButton, bypassButton, carButton;
        TextView dctTitleText, gainTitleText, crossTitleText, discText;
        Button resetButton;
        ImageView infoIcon;

        private LayoutInflater inflater;
        int selectedOption = 3;

        public OptionPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View coverLayout = null;

            switch (position) {
                case 0:
                    coverLayout = inflater.inflate(R.layout.optionpager_detail, null);
                    coverLayout.setBackgroundResource(graywhiteColor);

                    OptionClickListener listener = new OptionClickListener();

                    infoIcon = (ImageView) coverLayout.findViewById(R.id.detail_option_info);
                    infoIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(),
                                    InfoActivity.class);
                            intent.putExtra("type", 5);
                            intent.putStringArrayListExtra("arg0", null);
                            startActivity(intent);
                        }
                    });

                    discText = (TextView) coverLayout.findViewById(R.id.detail_dct_disc);
                    dctLogoView = ((ImageView) coverLayout
                            .findViewById(R.id.detail_dct_logo));
                    dctLogoView.setImageResource(dctBackgroundRes);

                    // DCT
                    dctSeekBar = (SeekBar) coverLayout.findViewById(R.id.detail_dct_level)
                            .findViewById(R.id.sb_detail_component);
                    // The three bars run from 0 to 10 and are tagged 0, 1 and 2, the same option
                    // numbers onEffectValueChanged uses. DCT and crossfeed are sent to the service
                    // only on release, and gain on every change.
                    dctSeekBar.setMax(10);
                    dctSeekBar.setTag(0);
                    dctSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                            // The level is applied to the mode being shown; the title follows the
                            // bar live while dragging.
                            playbackService.setDctModeAndLevel(selectedOption, sb.getProgress());
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar sb, int progress,
                                                      boolean fromUser) {
                            dctTitleText.setText(String.format(
                                    getString(R.string.dct_title), sb.getProgress()));
                        }
                    });

                    // GAIN
                    gainSeekBar = (SeekBar) coverLayout.findViewById(R.id.detail_gain)
                            .findViewById(R.id.sb_detail_component);
                    gainSeekBar.setMax(10);
                    gainSeekBar.setTag(1);
                    gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar sb, int progress,
                                                      boolean fromUser) {
                            // onProgressChanged also fires for programmatic setProgress, so
                            // refreshOptionUi and onEffectValueChanged send the gain back to the
                            // service as well.
                            playbackService.setDctGain(selectedOption, gainSeekBar.getProgress());
                        }
                    });

                    // Cross
                    crossSeekBar = (SeekBar) coverLayout.findViewById(R.id.detail_cross)
                            .findViewById(R.id.sb_detail_component);
                    crossSeekBar.setMax(10);
                    crossSeekBar.setTag(2);
                    crossSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                            playbackService.setCrossFeedLevel(sb.getProgress());
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar sb, int progress,
                                                      boolean fromUser) {
                            crossTitleText.setText(String.format(
                                    getString(R.string.cross_title), sb.getProgress()));
                        }
                    });

                    // Headphone
                    headphoneButton = (ImageView) coverLayout
                            .findViewById(R.id.detail_option_headphone);
                    // The tags 0 headphone, 1 speaker, 2 car and 3 bypass are the mode numbers
                    // that OptionClickListener reads back.
                    headphoneButton.setTag(0);
                    headphoneButton.setOnClickListener(listener);

                    // Speaker
                    speakerButton = (ImageView) coverLayout
                            .findViewById(R.id.detail_option_speaker);
                    speakerButton.setTag(1);
                    speakerButton.setOnClickListener(listener);

                    // Car
                    carButton = (ImageView) coverLayout.findViewById(R.id.detail_option_car);
                    carButton.setTag(2);
                    carButton.setOnClickListener(listener);

                    // bypass
                    bypassButton = (ImageView) coverLayout.findViewById(R.id.detail_option_bypass);
                    // Bypass is hidden but keeps its tag and listener.
                    bypassButton.setVisibility(View.GONE);
                    bypassButton.setTag(3);
                    bypassButton.setOnClickListener(listener);

                    resetButton = (Button) coverLayout.findViewById(R.id.detail_option_reset);
                    resetButton.setBackgroundResource(dctResetIcon);
                    resetButton.setTextColor(getResources().getColor(R.color.sub_text));
                    resetButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Both branches write the same defaults: level 10 for modes 0, 2 and
                            // 1, gains of 7, 8 and 8, and crossfeed 10. With DCT on, the page is
                            // then shown as speaker mode, with the crossfeed bar disabled at 0.
                            if (playbackService.isDctEnabled()) {
                                selectedOption = 3;

                                playbackService.setDctModeAndLevel(0, 10);
                                playbackService.setDctModeAndLevel(2, 10);
                                playbackService.setDctModeAndLevel(1, 10);

                                playbackService.setDctGain(0, 7);
                                playbackService.setDctGain(2, 8);
                                playbackService.setDctGain(1, 8);

                                playbackService.setCrossFeedLevel(10);

                                selectedOption = 1;
                                speakerButton
                                        .setImageResource(playbackService.isDctEnabled() ? speakerOnIcon
                                                : speakerOffIcon);
                                bypassButton.setImageResource(bypassOffIcon);
                                headphoneButton.setImageResource(headphoneOffIcon);
                                carButton.setImageResource(carOffIcon);
                                discText.setText(getResources().getString(
                                        R.string.dct_speaker));
                                crossSeekBar.setEnabled(false);
                                crossSeekBar.setProgress(0);

                                dctButton.setImageResource(R.drawable.icon_player_dct_on);

                            } else {
                                playbackService.setDctModeAndLevel(0, 10);
                                playbackService.setDctModeAndLevel(2, 10);
                                playbackService.setDctModeAndLevel(1, 10);

                                playbackService.setDctGain(0, 7);
                                playbackService.setDctGain(2, 8);
                                playbackService.setDctGain(1, 8);

                                playbackService.setCrossFeedLevel(10);

                                if (playbackService.isDctEnabled()) {
                                    selectedOption = 3;
                                    playbackService.setDctEnabled(false);
                                    dctSeekBar.setProgress(0);
                                    gainSeekBar.setProgress(0);
                                    gainTitleText.setText(String.format(
                                            getString(R.string.gain_title), PreferencesHelper.gainSteps[0]));
                                }
                            }
                            // The toast is shown whichever branch ran.
                            Toast.makeText(getApplicationContext(), "DCT Status Initialization", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    });
                    dctTitleText = (TextView) coverLayout.findViewById(R.id.detail_dct_title);
                    gainTitleText = (TextView) coverLayout.findViewById(R.id.detail_gain_title);
                    crossTitleText = (TextView) coverLayout.findViewById(R.id.detail_cross_title);

                    // The page is built from the service's mode, and refreshOptionUi then pushes
                    // the matching levels into the views.
                    selectedOption = playbackService.dctMode;

                    refreshOptionUi();
                    break;
            }

            container.addView(coverLayout, 0);
            return coverLayout;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        // Modes: 0 headphone, 1 speaker, 2 car, 3 bypass
        public void refreshOptionUi() {
            // Bypass shows DCT level 0; other modes read their stored level. Gain is an index into
            // gainSteps, so a stored 8 shows gainSteps[8]. The DCT and gain bars are enabled only
            // while DCT is on. The crossfeed bar is enabled only in headphone mode, which also
            // calls applyCrossFeedHighCut.
            int dctLevelForMode = (selectedOption != 3)
                    ? PlaybackService.getDctLevelForMode(selectedOption) : 0;
            dctTitleText.setText(String.format(getString(R.string.dct_title), dctLevelForMode));

            int gainLevel = PlaybackService.getDctGainForMode(selectedOption);
            gainTitleText.setText(String.format(getString(R.string.gain_title), PreferencesHelper.gainSteps[gainLevel]));

            int crossLevel = playbackService.getEffectiveCrossFeed();
            crossTitleText.setText(String.format(getString(R.string.cross_title), crossLevel));

            dctSeekBar.setProgress(dctLevelForMode);
            gainSeekBar.setProgress(gainLevel);
            crossSeekBar.setProgress(crossLevel);

            boolean dctEnabled = playbackService.isDctEnabled();
            dctSeekBar.setEnabled(dctEnabled);
            gainSeekBar.setEnabled(dctEnabled);

            switch (selectedOption) {
                case 0: {
                    headphoneButton.setImageResource(dctEnabled ? headphoneOnIcon
                            : headphoneOffIcon);
                    bypassButton.setImageResource(bypassOffIcon);
                    speakerButton.setImageResource(speakerOffIcon);
                    carButton.setImageResource(carOffIcon);
                    discText.setText(getResources().getString(R.string.dct_headphone));
                    crossSeekBar.setEnabled(true);
                    dctButton.setImageResource(R.drawable.icon_player_dct_on);

                    playbackService.applyCrossFeedHighCut();
                    break;
                }
                case 1: {
                    speakerButton.setImageResource(dctEnabled ? speakerOnIcon : speakerOffIcon);
                    bypassButton.setImageResource(bypassOffIcon);
                    headphoneButton.setImageResource(headphoneOffIcon);
                    carButton.setImageResource(carOffIcon);
                    discText.setText(getResources().getString(R.string.dct_speaker));
                    crossSeekBar.setEnabled(false);
                    dctButton.setImageResource(R.drawable.icon_player_dct_on);

                    break;
                }
                case 2: {
                    carButton.setImageResource(dctEnabled ? carOnIcon : carOffIcon);
                    bypassButton.setImageResource(bypassOffIcon);
                    headphoneButton.setImageResource(headphoneOffIcon);
                    speakerButton.setImageResource(speakerOffIcon);
                    discText.setText(getResources().getString(R.string.dct_car));
                    crossSeekBar.setEnabled(false);
                    dctButton.setImageResource(R.drawable.icon_player_dct_on);
                    break;
                }
                case 3: {
                    bypassButton.setImageResource(bypassOnIcon);
                    headphoneButton.setImageResource(headphoneOffIcon);
                    speakerButton.setImageResource(speakerOffIcon);
                    carButton.setImageResource(carOffIcon);
                    discText.setText(getResources().getString(R.string.dct_bypass));
                    crossSeekBar.setEnabled(false);
                    dctLogoView.setImageResource(dctBackgroundRes);
                    dctButton.setImageResource(dctOffIcon);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Bypass turns DCT off if it is on. For modes 0 to 2 a tap turns DCT on when it is off;
         * when DCT is on, the mode saved in preferences, not the previous selectedOption, decides
         * whether the tap turns it off and switches to bypass. Afterwards the chosen mode and its
         * stored level go to setDctModeAndLevel, even when the mode became 3 here, and the page is
         * redrawn.
         */
        public final class OptionClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                selectedOption = (Integer) v.getTag();
                if (selectedOption == 3) {
                    if (playbackService.isDctEnabled()) {
                        playbackService.setDctEnabled(false);
                    }
                } else {
                    // Tapping the active mode again turns DCT off
                    switch (selectedOption) {
                        case 0:
                            if (!playbackService.isDctEnabled()) {
                                playbackService.setDctEnabled(true);

                            } else {
                                int savedMode = PreferencesHelper
                                        .getDctMode(getApplicationContext());
                                if (savedMode == 0) {
                                    playbackService.setDctEnabled(false);
                                    selectedOption = 3;

                                    break;
                                }
                            }
                            break;
                        case 1:
                            if (!playbackService.isDctEnabled()) {
                                playbackService.setDctEnabled(true);

                            } else {
                                int savedMode = PreferencesHelper
                                        .getDctMode(getApplicationContext());
                                if (savedMode == 1) {
                                    playbackService.setDctEnabled(false);
                                    selectedOption = 3;

                                    break;

                                }
                            }
                            break;
                        case 2:
                            if (!playbackService.isDctEnabled()) {
                                playbackService.setDctEnabled(true);

                            } else {
                                int savedMode = PreferencesHelper
                                        .getDctMode(getApplicationContext());
                                if (savedMode == 2) {
                                    playbackService.setDctEnabled(false);
                                    selectedOption = 3;

                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    playbackService.setDctModeAndLevel(selectedOption,
                            PlaybackService.getDctLevelForMode(selectedOption));
                }
                refreshOptionUi();
            }
        }
    }

    /**
     * Fetches the artist's bio and image for a streamed track from the artist-info web API,
     * reporting progress as MSG_ARTIST_INFO_UPDATE, caches them on the service's track list and
     * shows them in a dialog.
     */
    static final class ArtistInfoTask implements Runnable {
        final PlayerActivity activity;
        final Track track;

        ArtistInfoTask(PlayerActivity activity, Track track) {
            this.activity = activity;
            this.track = track;
        }

        /**
         * Progress reaches 30 after the fetch, 40 after scanning the images, 80 after the image
         * lookup and 100 at the end. arg2 is 1 on success, and -1 when there is neither bio nor
         * image or when any step throws. An interrupt from the dialog's cancel ends the run at
         * either check, with no final message.
         */
        @Override
        public final void run() {
            Bitmap bitmap = null;
            try {
                BelnefenApplication.getApiClient();
                String host = PreferencesHelper.getServerHost(activity);
                // When the host preference is set, it replaces the default base address. The
                // performer name is URL-encoded and each '+' turned into %20, so "The Band"
                // becomes "The%20Band".
                String artistApiUrl = (new StringBuilder()).append((host != null ? "http://" + host : "https://ws.audioscrobbler.com") + "/2.0/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json&artist=").append(URLEncoder.encode(track.getPerformer(), "UTF-8").replace("+", "%20")).toString();
                JSONObject result = EightTracksClient.fetchJson("GET", artistApiUrl);
                activity.handler.sendMessage(activity.handler.obtainMessage(MSG_ARTIST_INFO_UPDATE, 30, 1));
                // A failed request throws ApiException and ends at the failure message, as a null
                // result does by skipping this block.
                if (result != null) {
                    JSONObject artist = result.getJSONObject("artist");
                    JSONArray images = artist.getJSONArray("image");
                    String imageUrl = null;
                    // The last image entry whose size is extralarge wins. With none, imageUrl
                    // stays null and no bitmap is looked up.
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject image = images.getJSONObject(i);
                        if (image.get("size").equals("extralarge")) {
                            imageUrl = (String) image.get("#text");
                        }
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    activity.handler.sendMessage(activity.handler.obtainMessage(MSG_ARTIST_INFO_UPDATE, 40, 1));
                    if (imageUrl != null && imageUrl.length() > 0) {
                        bitmap = MediaHelper.getUriArtCache().get(Uri.parse(imageUrl));
                    }
                    activity.handler.sendMessage(activity.handler.obtainMessage(MSG_ARTIST_INFO_UPDATE, 80, 1));
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // The summary is displayed through Html.fromHtml, so any markup in it is
                    // rendered.
                    final String bio = (String) artist.getJSONObject("bio").get("summary");
                    final Bitmap avatar = bitmap;
                    if ((bio == null || bio.length() <= 0) && avatar == null) {
                        activity.handler.sendMessage(activity.handler.obtainMessage(MSG_ARTIST_INFO_UPDATE, 100, -1));
                        return;
                    }
                    // Caching on the service lets the streaming list's click handler find this
                    // artwork on the track next time and skip the fetch.
                    activity.playbackService.updateTrackInfo(track.getId(), bio, avatar, imageUrl);
                    activity.handler.sendMessage(activity.handler.obtainMessage(MSG_ARTIST_INFO_UPDATE, 100, 1));
                    // Dialog work has to run on the main thread, so it is posted through
                    // runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Dialog dialog = new Dialog(activity);
                            dialog.setContentView(R.layout.streaming_artist_info);
                            dialog.setTitle(track.getPerformer().toUpperCase());
                            ((TextView) dialog.findViewById(R.id.artist_info)).setText(Html.fromHtml(bio));
                            ((ImageView) dialog.findViewById(R.id.avatar)).setImageBitmap(avatar);
                            dialog.show();
                        }
                    });
                    return;
                }
            } catch (ApiException ex) {
                ex.printStackTrace();
            } catch (UtilityException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
            	ex.printStackTrace();
    		}

            activity.handler.sendMessage(activity.handler.obtainMessage(MSG_ARTIST_INFO_UPDATE, 100, -1));
        }
    }
}
