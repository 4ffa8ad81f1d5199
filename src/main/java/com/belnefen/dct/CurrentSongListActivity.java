/*
 * Shows the playback service's queue as a drag-sortable list where the user can tap a row to jump
 * to that song, drag rows to reorder them, and long-press a row for a menu of song actions. The
 * adapter is built over the service's tracks list, so after the service changes the queue the
 * screen only has to notify the adapter. Service state changes arrive through a listener that
 * posts messages to a Handler, and handleMessage refreshes the list on the main thread. Each row's
 * song id is kept in the tag of the row's first child view. It is read there on tap and when the
 * context menu is built, then carried to onContextItemSelected in an Intent extra.
 */
package com.belnefen.dct;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belnefen.adapter.PlayListAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.playlist.Track;
import com.belnefen.service.PlaybackService;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.belnefen.utils.DragFloatViewManager;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;

import java.util.ArrayList;

public
class CurrentSongListActivity extends AppCompatActivity implements Handler.Callback, PlayListAdapter.OnItemMovedListener
{
    /**
     * The activity itself is the Callback, so every message posted here is handled in
     * handleMessage on the thread that created the activity.
     */
    private Handler             handler         = new Handler(this);
    private DragSortListView    songListView;
    /**
     * Taken from the static getInstance in onCreate and then used without null checks almost
     * everywhere, so the service must already exist when this screen opens.
     */
    private PlaybackService     playbackService;
    /**
     * Holds the last toast so showToast can cancel it first; a quick run of actions replaces the
     * message on screen instead of queuing several.
     */
    private Toast               toast           = null;
    /**
     * Written only in the remove-from-queue branch, where it stops a removal when one item or
     * fewer remain.
     */
    private int                 queueSize;
 
    
    /**
     * Handler codes: SELECT_SONG invalidates the list after a jump, STATE_CHANGED redraws rows,
     * and NEW_PLAYLIST carries a NewPlaylistDialog in msg.obj.
     */
    private static final int    SELECT_SONG     = 16;
    private static final int    STATE_CHANGED   = 12;
    private static final int    NEW_PLAYLIST    = 24;
    
    

    @Override
    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The opening animation pair is set on entry; onPause sets the reverse pair for leaving.
        overridePendingTransition(R.anim.activity_open_translate,
                R.anim.activity_close_scale);

        
        // The theme is set before setContentView so the layout inflates without an action bar,
        // which lets the Toolbar below be installed as the action bar.
        setTheme(R.style.NoActionBarTheme);

        
        setContentView(R.layout.activity_currentsong);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        setSupportActionBar(toolbar);
        
        // getSupportActionBar is non-null here only because setSupportActionBar ran just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        
        playbackService = PlaybackService.getInstance();
        
        songListView = (DragSortListView) findViewById(R.id.songlist_view);
        songListView.setFloatViewManager(new DragFloatViewManager(songListView));
        
        ArrayList<Track> tracks = playbackService.playlist.tracks;
        
        // With a null or empty queue no adapter is set, so getInputAdapter stays null; that is why
        // handleMessage, onResume and the click paths check it or rely on rows existing.
        if (tracks != null && tracks.size() > 0) {
            PlayListAdapter adapter = new PlayListAdapter(this, tracks);
            adapter.moveListener = this;

            songListView.setAdapter(adapter);
            
            int index = playbackService.getDisplayedIndex();
            // Scrolls so the row before the displayed song sits at the top, leaving one row of
            // context above it. The value is clamped at 0, e.g. index 5 gives 4 and index 0 gives
            // 0.
            songListView.setSelection(index - 1 < 0 ? 0 : index - 1);
        } else showToast(getString(R.string.no_playlist));
        
        // Registered even when the list is empty, because the listener only posts messages and
        // handleMessage checks for an adapter.
        registerPlaybackListener();

        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public
            void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the tag of the first child inside the DragSortItemView
                // wrapper; -1 marks a row with no usable id and blocks the jump below.
                long songId = 1;
                if (view instanceof DragSortItemView) {
                    View v = ((DragSortItemView) view).getChildAt(0);
                    if (v != null) songId = (Long) v.getTag();
                    else songId = -1;
                } else songId = -1;

                if (songId != -1) {
                    // Tapping the song that is already current does nothing. Otherwise the service
                    // jumps, and 300 ms later SELECT_SONG invalidates the list so the rows redraw
                    // around the new current song.
                    if (playbackService.getCurrentSong().trackId != songId) {
                        playbackService.jumpToSong(songId);
                        handler.sendEmptyMessageDelayed(SELECT_SONG, 300);
                    }
                }
            }
        });

        // A long press on a row then calls onCreateContextMenu.
        registerForContextMenu(songListView);
    }

    @Override
    public
    boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case STATE_CHANGED:
                // STATE_CHANGED can arrive when the queue was empty at creation and no adapter was
                // set, hence the null check.
                if (songListView.getInputAdapter() != null)
                    ((PlayListAdapter) songListView.getInputAdapter()).notifyDataSetChanged();
                break;
            case SELECT_SONG:
                PlayListAdapter adapter = (PlayListAdapter) songListView.getInputAdapter();
                // Invalidated rather than just changed, so the list treats all its row data as
                // stale after a jump.
                if (adapter != null) adapter.notifyDataSetInvalidated();
                break;
            case NEW_PLAYLIST:
            {
                // msg.obj is the dialog itself, attached through setDismissMessage in
                // onContextItemSelected, so this runs once the dialog closes. Only a confirmed
                // dialog creates the playlist by its entered name, and the track is not added on
                // this path.
                NewPlaylistDialog d = (NewPlaylistDialog) msg.obj;
                if (d.confirmed)
                {
                    String name = d.getPlaylistName();
                    PlaylistUtils.getOrCreatePlaylist(getApplicationContext()
                            .getContentResolver(), name);
                }
            }
            break;
        }
        // Returns true for every code, including unknown ones, so the Handler never falls back to
        // its own handleMessage.
        return true;
    }

    @Override
    protected
    void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected
    void onPause()
    {
        super.onPause();
        // The closing animation pair mirrors the one set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale,
                R.anim.activity_close_translate);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item)
    {
        // Any options item closes the screen, including the Up arrow enabled in onCreate.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected
    void onResume()
    {
        super.onResume();
        getSupportActionBar().setTitle(getResources().getString(R.string.current_playlist));

        // While the service runs, this re-installs this screen's listener into the service's
        // single playerStateListener field, replacing whatever was assigned there.
        if (PlaybackService.isRunning()) {
            registerPlaybackListener();

            if (songListView != null && songListView.getInputAdapter() != null)
                        ((PlayListAdapter) songListView.getInputAdapter())
                                .notifyDataSetChanged();

            // Posts STATE_CHANGED as well, so a second redraw goes through the handler after the
            // direct notify above.
            handler.sendEmptyMessage(STATE_CHANGED);
        }
    }
    
    @Override
    public
    void onItemMoved(final int startPosition, final int endPosition)
    {
        // Called with the drag's start and end positions; the service reorders its queue first,
        // and only then is the adapter told to redraw from it.
        playbackService.moveQueueItem(startPosition, endPosition);
        ((PlayListAdapter) songListView.getInputAdapter()).notifyDataSetChanged();
    }

    @Override
    public
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // With no menuInfo no items are added, so no menu appears.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        if (info != null) {
            View view = info.targetView;
            long songId = 0;

            // -9999 marks a row without a song id
            if (view instanceof DragSortItemView) {
                View child = ((DragSortItemView) view).getChildAt(0);
                if (child != null) songId = (Long) child.getTag();
                else songId = -9999;
            } else {
                songId = -9999;
            }

            // Only rows with an id get the four items, whose ids 1 to 4 are dispatched in
            // onContextItemSelected. Each item carries the same Intent with the song id under
            // "intent_key".
            if (songId != -9999)
            {
                Intent intent = new Intent();
                intent.putExtra("intent_key", songId);

                menu.add(0,1,0, R.string.add_to_playlist).setIntent(intent);
                menu.add(0,2,0, R.string.remove_from_queue).setIntent(intent);
                menu.add(0,3,0, R.string.set_as_ringtone).setIntent(intent);
                menu.add(0,4,0, R.string.share_files).setIntent(intent);
            }
        }
    }

    @Override
    public
    boolean onContextItemSelected(MenuItem item)
    {
        // A missing extra defaults to -9999, the same mark used for rows without an id, so such
        // items do nothing.
        long songId = item.getIntent().getLongExtra("intent_key", -9999);

        if (songId != -9999)
        {
            // An id the service cannot find gives a null track, and the selection is consumed
            // without action.
            Track track = playbackService.findSongById(songId);

            if (track != null)
            {
                switch (item.getItemId()) {
                    case 1:
                        final Dialog dialog = new Dialog(CurrentSongListActivity.this);

                        dialog.setContentView(R.layout.playlist_dialog);
                        dialog.setTitle(getResources().getString(R.string.playlists));

                        // The spec names the single track by its _ID (lKey is the track id). It is
                        // built once and held final so the row click listener below can pass it to
                        // addTracksFromFilter.
                        final ListSpec.Builder  specBuilder = new ListSpec.Builder();
                        specBuilder.exeScreen = 4;
                        specBuilder.type = 3;
                        specBuilder.keyColumn = BaseColumns._ID;
                        specBuilder.lKey = track.trackId;

                        final ListSpec spec = specBuilder.build();

                        // The cursor from the query built by MediaHelper feeds
                        // PlaylistDialogAdapter. Each row's tag is later read as a playlist id.
                        QueryParams params = MediaHelper.buildMusicQuery(10,
                                "invalid-x",
                                -9999L,
                                "invalid-x");
                        Cursor cursor = getContentResolver().query(params.uri,
                                params.projection,
                                params.selection.toString(),
                                params.selectionArgs,
                                params.sortOrder);

                        final ListView lv = (ListView) dialog.findViewById(R.id.playlist_dialog);

                        lv.setAdapter(new PlaylistDialogAdapter(CurrentSongListActivity.this, cursor));
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public
                            void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                // Dismisses first, then adds the track to the tapped playlist,
                                // then confirms with a toast.
                                dialog.dismiss();
                                PlaylistUtils.addTracksFromFilter
                                        (getApplicationContext().getContentResolver(),
                                                (Long) view.getTag(),
                                                spec);
                                showToast(getString(R.string.add_playlist_complete));
                            }
                        });

                        // The count is read right after the adapter is set. Zero rows means no
                        // dialog list to show, so a NewPlaylistDialog is opened instead.
                        if (lv.getCount() > 0)
                        {
                            dialog.show();
                        }
                        else
                        {
                            // no playlists yet: offer to create one
                            NewPlaylistDialog d = new NewPlaylistDialog(CurrentSongListActivity.this,
                                    getString(R.string.playlist_create_new),
                                    null, 0L);

                            // When the dialog closes, the Handler gets NEW_PLAYLIST with the
                            // dialog in obj.
                            d.setDismissMessage(handler.obtainMessage(NEW_PLAYLIST, d));
                            d.show();
                            showToast(getResources().getString(R.string.playlist_create_call));
                        }
                        break;

                    case 2:
                        if (PlaybackService.getInstance() == null) return true;

                        queueSize = playbackService.getQueueSize();
                        // Removal is refused when the queue holds 0 or 1 items, so this menu
                        // cannot empty the queue.
                        if (queueSize <= 1) return true;
                        
                        // Whether the removed track is the current song must be checked before
                        // removal. If it was current, the service jumps to whatever getCurrentSong
                        // returns afterwards, and the list is invalidated 300 ms later.
                        boolean currentIsQueued = track.equals(playbackService.getCurrentSong());
                        playbackService.removeFromQueue(track);
                        queueSize = playbackService.getQueueSize();
                        ((PlayListAdapter) songListView.getInputAdapter()).notifyDataSetChanged();
                        
                        if (currentIsQueued) {
                            playbackService.jumpToSong(playbackService.getCurrentSong().trackId);
                            handler.sendEmptyMessageDelayed(SELECT_SONG, 300);
                        }
                        break;

                    case 3:
                        boolean ok = MediaHelper.setAsRingtone(CurrentSongListActivity.this, track);

                        // The ringtone result picks one of two format strings, each filled with
                        // the track title.
                        showToast(ok ? String.format(getString(R.string.ringtone_ok), track.title) :
                                String.format(getString(R.string.ringtone_no), track.title));
                        break;
                    case 4:
                        try
                        {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("file:///" + track.path));
                            intent.setType("audio/*");
                            startActivity(Intent.createChooser(intent,
                                    getResources().getText(R.string.share_files_msg)));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
        // Returns true for every item, so the selection is always consumed here.
        return true;
    }

    private
    void registerPlaybackListener()
    {
        // Assigning the field replaces any earlier listener the service held. State codes 7 and 5
        // post a redraw, code 4 drops any pending redraw, and all other codes and any exceptions
        // are ignored.
        playbackService.playerStateListener = new PlaybackService.PlayerStateListener()
        {
            @Override
            public
            void onPlayerStateChanged(int state)
            {
                try {
                    switch(state) {
                        case 7:
                            handler.sendEmptyMessage(STATE_CHANGED);
                            break;

                        case 4:
                            if (handler != null) handler.removeMessages(STATE_CHANGED);
                            break;

                        case 5:
                            if (handler != null) handler.sendEmptyMessage(STATE_CHANGED);
                            break;
                    }
                } catch (Exception e) {}
            }

            @Override
            public
            void onEffectValueChanged(int effect, float value)
            {
            }
        };
    }

    private
    void showToast(String text)
    {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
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
                AudioManager am = (AudioManager)getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                // Volume keys move the music stream by one step with FLAG_SHOW_UI, so the system
                // volume panel appears. Returning true keeps the default key handling from
                // changing the volume a second time.
                int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                        AudioManager.ADJUST_SAME|AudioManager.FLAG_SHOW_UI);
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
                        AudioManager.ADJUST_SAME|AudioManager.FLAG_SHOW_UI);
                handled = true;
            }
            break;

            default:
                // All other keys keep the activity's default behaviour.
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
                // Back is handled on key up by calling onBackPressed and reported as handled.
                onBackPressed();
                isHandled = true;
                break;

            default:
                isHandled = super.onKeyUp(keyCode, event);
        }
        return isHandled;
    }
}
