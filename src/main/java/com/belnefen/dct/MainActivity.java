/*
 * Starts the playback service, then checks every 100 ms until it runs before putting the tabs into
 * main_content. Each library callback hands a ListSpec to show, which either pushes a screen onto
 * the back stack or asks the service to play. The search box queries the device's media store
 * three times and merges the results into one cursor, with counts per kind of row; openFound turns
 * a tapped row into a ListSpec. The streaming item searches mix sets off the main thread, lists
 * the mixes found, and opens the player once the service streams the chosen mix. Both waiting
 * loops post to the same handler field.
 */
package com.belnefen.dct;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.belnefen.adapter.SearchCursorAdapter;
import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.adapter.StreamingArrayAdapter;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.Response;
import com.belnefen.api.request.MixSetFilter;
import com.belnefen.api.request.SearchOptions;
import com.belnefen.library2.CategoryListFragment;
import com.belnefen.library2.FolderBrowserFragment;
import com.belnefen.library2.LibraryDetailFragment;
import com.belnefen.library2.LibraryFragment;
import com.belnefen.library2.MainTabsFragment;
import com.belnefen.library2.PlaylistFragment;
import com.belnefen.library2.PlaylistFragment2;
import com.belnefen.playlist.ListSpec;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.UtilityException;

import java.util.ArrayList;

/**
 * The launcher. It starts the playback service, shows the library tabs once the service runs, and
 * routes every ListSpec the library screens hand it by exeScreen: 1 list, 2 detail list, 3 album
 * tracks, 5 playlist tracks, 4 play.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback, LibraryFragment.Callback,
        LibraryDetailFragment.LibraryCallbacks, PlaylistFragment.PlaylistCallback,
        PlaylistFragment2.PlaylistFragmentListener, FolderBrowserFragment.PlaybackRequestListener,
        CategoryListFragment.CategorySelectListener {

    /**
     * Created with this activity as its callback, so plain messages reach handleMessage. Posted
     * runnables run directly and never reach handleMessage; the two waiting loops rely on that.
     */
    private final Handler handler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, PlaybackService.class));
        // Only on a fresh start: after recreation the fragment manager restores the tabs itself,
        // and replacing them again would drop the restored fragment.
        if (savedInstanceState == null) {
            showTabsWhenServiceRuns();
        }
        // The first start shows the promotion page; leaving it opens the quick guide.
        if (!PreferencesHelper.isPromotionShown(this)) {
            // Marked before the page opens, so a recreated activity does not open the page a
            // second time.
            PreferencesHelper.markPromotionShown(this);
            startActivity(new Intent(this, InfoActivity.class).putExtra("type", 3));
        }
        // The launching intent goes through the same path as later intents, so a close or
        // start-status extra works on a cold start too.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** The close extra finishes the screen; a start status opens the player with it. */
    private void handleIntent(Intent intent) {
        // The close extra is checked first, so it wins when an intent also carries start_status.
        if (intent.getBooleanExtra("com.belnefen.dct.MAIN_ACTIVITY_CLOSE", false)) {
            finish();
        } else if (intent.hasExtra("start_status")) {
            Intent player = new Intent(this, PlayerActivity.class);
            player.putExtra("start_status", intent.getIntExtra("start_status", -9));
            startActivity(player);
        }
    }

    private void showTabsWhenServiceRuns() {
        // There is no limit on the retries: the tabs wait for as long as the service takes. The
        // tabs are not added to the back stack, so Back at the tabs leaves the activity.
        // commitAllowingStateLoss is used because a delayed run may come after the state is saved.
        if (PlaybackService.isRunning()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, MainTabsFragment.newInstance())
                    .commitAllowingStateLoss();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTabsWhenServiceRuns();
                }
            }, 100);
        }
    }

    private void push(Fragment fragment) {
        // Each pushed screen goes onto the back stack, so Back returns to the screen before it,
        // and onBrowseAll can clear all of them at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit();
    }

    private void show(ListSpec spec) {
        // Only the values 1 to 5 do anything; any other exeScreen is ignored without an error.
        switch (spec.exeScreen) {
            case 1:
                push(LibraryFragment.newInstance(spec));
                break;
            case 2:
                push(LibraryDetailFragment.newInstance(spec));
                break;
            case 3:
                push(PlaylistFragment2.newInstance(spec));
                break;
            case 5:
                push(PlaylistFragment.newInstance(spec));
                break;
            // The spec goes to the service as the message's object. The player opens at once and
            // does not wait for the service to handle the message.
            case 4:
                // Plays the list from its selected track.
                Handler service = PlaybackService.getInstance().handler;
                service.sendMessage(service.obtainMessage(PlaybackService.MESSAGE_PLAY_QUEUE_ITEM, spec));
                startActivity(new Intent(this, PlayerActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Each of these four callbacks comes from a different fragment interface. They share show, so
     * the ListSpec each fragment builds decides the next screen.
     */
    @Override
    public void onNavigate(ListSpec spec) {
        show(spec);
    }

    @Override
    public void playTrack(ListSpec spec) {
        show(spec);
    }

    @Override
    public void onPlayRequested(ListSpec spec) {
        show(spec);
    }

    @Override
    public void submit(ListSpec spec) {
        show(spec);
    }

    @Override
    public void onCategorySelected(int type, String keyColumn, String title) {
        // Only the type and the title are set here. The Playlists menu item reaches this with type
        // 10.
        ListSpec.Builder builder = new ListSpec.Builder();
        builder.exeScreen = 1;
        builder.type = type;
        builder.title = title;
        show(builder.build());
    }

    @Override
    public void onBrowseAll() {
        // A null name with the inclusive flag pops every pushed screen, which leaves the tabs
        // showing.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Message 10: the tabs changed page; nothing here depends on it. */
    @Override
    public boolean handleMessage(Message msg) {
        // Returns true, meaning handled, only for what 10; any other message is reported as not
        // handled.
        return msg.what == 10;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final SearchView search = (SearchView) menu.findItem(R.id.main_search).getActionView();
        final SearchSuggestionAdapter suggestions = new SearchSuggestionAdapter(this);
        search.setSuggestionsAdapter(suggestions);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Runs on every keystroke. The suggestion adapter gets a new merged cursor
                // together with how many artist, album and song rows it holds.
                int[] counts = new int[3];
                suggestions.changeCursor(findInLibrary(text, counts), counts);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                showFound(text);
                return true;
            }
        });
        search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves moving through the suggestions to the SearchView's
                // default handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Returning true stops the SearchView from doing its own handling of the click.
                openFound(suggestions.getCursor(), position);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /** The artists, albums and songs whose names hold the text, in that order; counts gets how many of each. */
    private MergeCursor findInLibrary(String text, int[] counts) {
        // The text gets a wildcard on each side, so "rock" matches any name that contains it
        // anywhere. A % or _ typed by the user also acts as a wildcard.
        String[] like = {"%" + text + "%"};
        Cursor[] found = {
                getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[] {BaseColumns._ID, MediaStore.Audio.Artists.ARTIST},
                        MediaStore.Audio.Artists.ARTIST + " LIKE ?", like, MediaStore.Audio.Artists.ARTIST_KEY),
                getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] {BaseColumns._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST},
                        MediaStore.Audio.Albums.ALBUM + " LIKE ?", like, MediaStore.Audio.Albums.ALBUM_KEY),
                getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID},
                        MediaStore.Audio.Media.TITLE + " LIKE ?", like, MediaStore.Audio.Media.TITLE_KEY)};
        // The counts follow the array order. For example, 2 artists, 3 albums and 5 songs give
        // rows 0 and 1 for artists, 2 to 4 for albums and 5 to 9 for songs in the merged cursor.
        for (int i = 0; i < found.length; i++) {
            counts[i] = found[i].getCount();
        }
        // MergeCursor joins the cursors in array order, so each kind of row stays together.
        return new MergeCursor(found);
    }

    /** Lists what the submitted text finds, each tapped row opened as in the library. */
    private void showFound(String text) {
        int[] counts = new int[3];
        // Submitting runs the queries again and gets its own cursor, so the list is not tied to
        // the suggestion cursor.
        final MergeCursor found = findInLibrary(text, counts);
        new AlertDialog.Builder(this).setTitle(R.string.search)
                .setAdapter(new SearchCursorAdapter(this, found, counts), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFound(found, which);
                    }
                }).show();
    }

    /** An artist opens its albums, an album its songs, and a song plays with the songs found as the list. */
    private void openFound(Cursor found, int position) {
        // position indexes the merged cursor. _ID is in all three projections, so the id can be
        // read before the kind of row is known.
        found.moveToPosition(position);
        int category = SearchCursorAdapter.getCategory(found);
        long id = found.getLong(found.getColumnIndex(BaseColumns._ID));
        ListSpec.Builder builder = new ListSpec.Builder();
        // An artist opens the detail list (exeScreen 2) of type 8, keyed by the artist id and
        // titled with the artist's name. An album opens the album-tracks screen (exeScreen 3) of
        // type 9, keyed by album_id.
        if (category == 1) {
            builder.exeScreen = 2;
            builder.type = 8;
            builder.lKey = id;
            builder.title = found.getString(found.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            show(builder.build());
        } else if (category == 2) {
            builder.exeScreen = 3;
            builder.type = 9;
            builder.keyColumn = "album_id";
            builder.lKey = id;
            builder.title = getString(R.string.albums);
            show(builder.build());
        } else {
            // The id was read before this loop moves the cursor, so it still belongs to the tapped
            // row. For example, with 5 songs found and the third tapped, the keys hold all 5 ids
            // in cursor order and lExtraArg holds the third id.
            ArrayList<Long> songs = new ArrayList<Long>();
            for (found.moveToFirst(); !found.isAfterLast(); found.moveToNext()) {
                if (SearchCursorAdapter.getCategory(found) == 3) {
                    songs.add(found.getLong(found.getColumnIndex(BaseColumns._ID)));
                }
            }
            builder.exeScreen = 4;
            builder.type = 3;
            builder.lExtraArg = id;
            ListSpec spec = builder.build();
            spec.setKeys(songs);
            show(spec);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_playlists:
                // Playlists opens through the same path as a category tap, with type 10.
                onCategorySelected(10, null, getString(R.string.playlists));
                return true;
            case R.id.main_categories:
                push(new CategoryListFragment());
                return true;
            case R.id.main_streaming:
                searchMixes();
                return true;
            case R.id.main_quick_guide:
                // The quick guide is a PlayerActivity started with a type extra, not a separate
                // screen.
                startActivity(new Intent(this, PlayerActivity.class).putExtra("type", "quick_guide"));
                return true;
            case R.id.main_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Back pops a pushed screen, else goes up a folder on the folders tab, which finishes at its root. */
    @Override
    public void onBackPressed() {
        // Applies only when nothing has been pushed and the tabs show mediaType 14. The first
        // FolderBrowserFragment among the tab's children gets the Back press, and returning stops
        // the activity from closing.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && top instanceof MainTabsFragment
                && ((MainTabsFragment) top).mediaType == 14) {
            for (Fragment tab : top.getChildFragmentManager().getFragments()) {
                if (tab instanceof FolderBrowserFragment) {
                    ((FolderBrowserFragment) tab).navigateBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Asks for a query, searches the mix sets for it, lists the mixes found, and plays the one
     * tapped as the start of that mix set.
     */
    private void searchMixes() {
        // The same text goes to the filter as a keyword value and to the options as the query,
        // sorted by popular.
        final EditText query = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.streaming).setView(query)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final MixSetFilter filter = new MixSetFilter();
                        filter.type = "keyword";
                        filter.value = query.getText().toString();
                        final SearchOptions options = new SearchOptions();
                        options.sort = "popular";
                        options.query = filter.value;
                        // The search runs on its own thread. Both its result and its error come
                        // back through runOnUiThread, because dialogs and toasts need the main
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Response response = BelnefenApplication.getApiClient().searchMixSets(filter, options);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMixes(response);
                                        }
                                    });
                                } catch (final Exception e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A UtilityException shows the no-network text; any
                                            // other exception shows its own message.
                                            Toast.makeText(MainActivity.this, e instanceof UtilityException
                                                    ? getString(R.string.no_network) : e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }).show();
    }

    private void showMixes(final Response response) {
        // A null mix list becomes an empty one, so the dialog opens with no rows instead of
        // failing.
        final ArrayList<Mix> mixes = response.mixes == null ? new ArrayList<Mix>() : new ArrayList<Mix>(response.mixes);
        new AlertDialog.Builder(this).setTitle(R.string.streaming)
                .setAdapter(new StreamingArrayAdapter(this, mixes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlaybackService service = PlaybackService.getInstance();
                        // smartId is set before loadMix, so the service holds the set id from this
                        // search when the mix starts.
                        service.smartId = response.smartId;
                        service.loadMix(mixes.get(which));
                        // 100 tries at 100 ms each allow about ten seconds for streaming to start.
                        openPlayerWhenStreaming(mixes.get(which), 100);
                    }
                }).show();
    }

    /**
     * The player picks its mode when it opens, so it opens once the mix has started; after the
     * given number of 100 ms waits it gives up (the service has said why).
     */
    private void openPlayerWhenStreaming(final Mix mix, final int tries) {
        PlaybackService service = PlaybackService.getInstance();
        // Compares identity with the Mix object passed to loadMix. Once tries reaches 0 the loop
        // stops without opening the player.
        if (service.currentMix == mix && service.playbackMode == PlaybackService.PlaybackMode.STREAMING) {
            startActivity(new Intent(this, PlayerActivity.class));
        } else if (tries > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPlayerWhenStreaming(mix, tries - 1);
                }
            }, 100);
        }
    }
}
