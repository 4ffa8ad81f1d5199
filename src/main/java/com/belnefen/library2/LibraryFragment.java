/*
 * Shows one section of the media library in a list, chosen by the serializable ListSpec given to
 * newInstance. Row taps, header taps, context-menu picks and the shuffle button become new
 * ListSpecs passed to the host activity's Callback.onNavigate. onActivityCreated picks the
 * adapter, header, footer and loaders by section type. Each loader's id is the section type, and
 * loader 15 feeds the MusicIndexer; onCursorLoaded routes each cursor to the adapter or the
 * indexer. Playlist create, rename, delete and duplicate go as messages 11 to 15 to a Handler on a
 * low-priority HandlerThread, whose handleMessage writes through the ContentResolver and then
 * restarts the section loader on the UI thread.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryAdapter;
import com.belnefen.adapter.MediaCursorAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dct.PlaylistAddActivity;
import com.belnefen.dct.R;
import com.belnefen.dct.BelnefenApplication;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.playlist.Track;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.view.MusicIndexer;

import java.util.ArrayList;
import java.util.Map;

/**
 * Uses the untyped LoaderCallbacks, so onLoadFinished receives an Object and casts it to Cursor.
 * The scroll and indexer listener roles work together: scroll state changes decide when the side
 * indexer appears, and indexer callbacks move the list and show the letter overlay.
 */
public final class LibraryFragment extends ListFragment implements Handler.Callback, LoaderManager.LoaderCallbacks,
                   View.OnClickListener, AbsListView.OnScrollListener, MediaCursorAdapter.CursorMenuListener,
                   MusicIndexer.OnIndexerListener {

   // Also used as the key of the row tags set by the adapters
   private static final String LOG_TAG = "LibraryFragment";

   /**
    * Playlist sort order captured in onCreateView. onStart compares it with the current preference
    * and reloads the type 10 section when the two differ, then stores the new value.
    */
   private int layoutMode;

   // Views
   private View headerView = null;
   /**
    * Inflated only for types 3 and 7 in the fresh-adapter branch. It is kept in a field so the
    * re-attach branch of onActivityCreated can add the same footer to a newly created ListView.
    */
   private View footerView = null;
   private View songHeader;
   private View shuffleButton;
   /**
    * Receives the song count text in updateHeaderText. It is only set for types 3 and 7, and those
    * are the only cases that write to it.
    */
   private TextView footerText;
   /**
    * Written by updateHeaderText for types 1, 2, 3 and 7. Other section types leave its layout
    * text unchanged.
    */
   private TextView subText;
   /**
    * Exists only for the playlist section (type 10). Tapping it opens the tracks of the current
    * playback playlist.
    */
   private TextView playlistHeaderText;

   // Indexer
   private MusicIndexer indexer = null;
   /**
    * Set when a touch scroll starts while the indexer is invisible. The next fling or idle state
    * clears it and shows the indexer if the adapter holds at least 15 items, so a list of 14 rows
    * never shows it.
    */
   private boolean indexerPending;
   /**
    * Created when loader 15 delivers its first cursor. Its margins are rewritten on each fling or
    * idle state before being applied to the indexer.
    */
   private FrameLayout.LayoutParams indexerParams = null;
   /**
    * Large letter overlay shown by onLetterSelected and faded out by onIndexerReleased. It stays
    * null until loader 15 has delivered, which is why both callbacks check it first.
    */
   private TextView indexCharView = null;

   // Navigation
   private ListSpec model;

   // Listener
   Callback listener;

   /**
    * Implemented by the host activity. Every navigation this fragment performs is handed to
    * onNavigate as a ListSpec.
    */
   public interface Callback {
      void onNavigate(ListSpec spec);
   }
   
   /**
    * The cast throws ClassCastException when the activity does not implement Callback, so hosting
    * this fragment in any other activity fails at attach time.
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      listener = (Callback) activity;
   }

   /**
    * Puts the spec in the arguments bundle under "model". The framework keeps arguments across
    * re-creation, and onCreate reads the spec back from there, so ListSpec must be Serializable.
    */
   public static LibraryFragment newInstance(ListSpec m) {
      LibraryFragment c = new LibraryFragment();
      Bundle args = new Bundle();
      args.putSerializable("model", m);
      c.setArguments(args);
      return c;
   }

   /**
    * Called by MediaCursorAdapter when a row's menu button is pressed. Registering that view and
    * opening its context menu sends the choice through onCreateContextMenu and
    * onContextItemSelected, like a long press.
    */
   @Override
   public void onMenuClick(View view) {
      registerForContextMenu(view);
      getActivity().openContextMenu(view);
   }
   
   /**
    * Restores the spec from the arguments and starts the handler thread. Both must happen before
    * onCreateView and onActivityCreated, which read model and, through dialogs, the handler.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle data = getArguments();
      if (data != null) {
         model = (ListSpec) data.getSerializable("model");
      }

      // Each fragment instance starts its own thread at the lowest priority. onDestroy quits its
      // looper, which ends the thread.
      HandlerThread t = new HandlerThread(this.getClass().getName(), Process.THREAD_PRIORITY_LOWEST);
      t.start();

      handler = new Handler(t.getLooper(), this);

   }

   /**
    * Acts only when a cursor adapter is set. It refreshes headersEnabled from the playback state,
    * then restarts loader 15 for types 1 to 3 and the section loader, so changes made while the
    * fragment was paused show up on return.
    */
   @Override
   public void onResume() {
      super.onResume();
      ListAdapter adapter = getListAdapter();

      if (adapter != null && adapter instanceof android.support.v4.widget.CursorAdapter) {
         MediaCursorAdapter cAdapter = (MediaCursorAdapter) adapter;
         cAdapter.headersEnabled = this.isCurrentlyPlaying();
         if (model.type == 1 || model.type == 2 || model.type == 3) {
            getLoaderManager().restartLoader(15, null, this);
         }
         getLoaderManager().restartLoader(model.type, null, this);
      }
   }

   /**
    * Bound to the HandlerThread's looper in onCreate, so handleMessage runs on that background
    * thread rather than the main thread.
    */
   private Handler handler;

   /**
    * True only when the service runs and its current queue item has the same section type as this
    * list. For example, a queued type 3 item while type 3 is shown gives true; a type 10 list then
    * gives false.
    */
   private boolean isCurrentlyPlaying() {
      if (PlaybackService.isRunning()) {
         ListSpec playing = PlaybackService.getInstance().getCurrentQueueItem();
         if (playing != null && playing.type == model.type) return true;
      }
      return false;
   }

   /**
    * The view is inflated without attaching it to a parent. The action bar is forced visible and
    * titled from the spec. The cast to AppCompatActivity requires that kind of host.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
      View v = inflater.inflate(R.layout.fragment_library, null, false);

      if (!ab.isShowing()) {
         ab.show();
      }
      ab.setTitle(model.title);


      songHeader = v.findViewById(R.id.library_song_header);

      subText = (TextView) v.findViewById(R.id.tv_sub_text);
      shuffleButton = v.findViewById(R.id.ib_shuffle);

      // The fragment itself handles the shuffle click; onClick acts only for types 3 and 7.
      shuffleButton.setOnClickListener(this);
      
      // Saved so onStart can tell whether the playlist sort preference changed while this fragment
      // was stopped.
      layoutMode = PreferencesHelper.getPlaylistSortOrder(getActivity());

      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);
      // Every decision below branches on this value. The loader ids created here are equal to it,
      // except the extra indexer loader 15.
      final int curSectionType = model.type;
      sectionType = curSectionType;

      // Built on every pass but used only by the fresh branch. Its menuListener sends row menu
      // buttons to onMenuClick.
      MediaCursorAdapter cAdapter = new MediaCursorAdapter(getActivity());
      cAdapter.menuListener = this;

      final LoaderManager loaders = getLoaderManager();
      // Loader ids equal the section type. An existing loader means its data is still held, so the
      // adapter already set is re-attached to the new list view instead of building a fresh one
      // and querying again. A fragment made anew (rotation) has no adapter yet: it builds one,
      // and initLoader hands it the loader that survived.
      final Loader lExisting = (Loader) loaders.getLoader(curSectionType);

      if (lExisting != null && getListAdapter() != null) {
         // A loader for this section already exists: re-attach the current adapter
         final ListAdapter adapter = getListAdapter();
         // Clearing and then re-setting the adapter binds it to the list view created in this
         // onCreateView pass. It is set after the footer and header, which older ListView versions
         // require.
         setListAdapter(null);
         // In this branch only type 3 shows the song column header; every other type hides it.
         if (curSectionType == 3) {
            songHeader.setVisibility(View.VISIBLE);
         } else {
            songHeader.setVisibility(View.GONE);
         }
         if (footerView != null) {
            // Passing null data and false makes the footer a non-selectable row, so taps on it
            // never reach onListItemClick.
            getListView().addFooterView(footerView, null, false);
         }
         if (headerView != null) {
            getListView().addHeaderView(headerView);
         }
         setListAdapter(adapter);

         // Type 10 also calls setHasOptionsMenu so the create-playlist action returns. Types 4 and
         // 13 get no context menu in either branch.
         if (curSectionType == 10) {
            registerForContextMenu(getListView());
            this.setHasOptionsMenu(true);
         } else if (curSectionType == 1 || curSectionType == 2
                  || curSectionType == 7
                  || curSectionType == 3) {
            registerForContextMenu(getListView());
         }

      } else {
         // Each section type gets its own adapter, header and loaders. A type not listed gets no
         // adapter and starts no loader.
         switch (curSectionType) {
            case 1:
               // The info header shows the count text from updateHeaderText. Tapping it navigates
               // to a type 2 list titled albums. Loader 15 starts beside the section loader so the
               // side indexer gets its own cursor.
               songHeader.setVisibility(View.GONE);
               //+++ List header
               inflateInfoHeader();
               headerView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                     ListSpec.Builder builder = new ListSpec.Builder();
                     builder.exeScreen = 1;
                     builder.type = 2;
                     builder.title = getResources().getString(R.string.albums);

                     listener.onNavigate(builder.build());
                  }
               });
               setListAdapter(cAdapter);
               registerForContextMenu(getListView());

               //+++ Create loaders
               loaders.initLoader(curSectionType, null, this);
               loaders.initLoader(15, null, this);

               break;
            case 2:
               // Same layout as type 1, but the header opens a type 3 list titled songs.
               songHeader.setVisibility(View.GONE);
               //+++ List header
               inflateInfoHeader();
               headerView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                     ListSpec.Builder builder = new ListSpec.Builder();
                     builder.exeScreen = 1;
                     builder.type = 3;
                     builder.title = getResources().getString(R.string.songs);

                     listener.onNavigate(builder.build());
                  }
               });
               setListAdapter(cAdapter);
               registerForContextMenu(getListView());

               //+++ Create loaders
               loaders.initLoader(curSectionType, null, this);
               loaders.initLoader(15, null, this);

               break;
            case 4:
               // Genre-style lists use LibraryAdapter and have no header, indexer loader or
               // context menu.
               songHeader.setVisibility(View.GONE);
               setListAdapter(new LibraryAdapter(getActivity()));
               loaders.initLoader(curSectionType, null, this);
               break;

            case 13:
               // Handled like type 4, but onListItemClick reads its row tags differently.
               songHeader.setVisibility(View.GONE);
               setListAdapter(new LibraryAdapter(getActivity()));
               loaders.initLoader(curSectionType, null, this);
               break;

            case 7:
            case 3:
               // These sections show the song column header and a footer. updateHeaderText writes
               // the song count into the footer.
               songHeader.setVisibility(View.VISIBLE);
               footerView = LayoutInflater.from(getActivity()).inflate(R.layout.
                           library_list_footer, null);
               footerText = (TextView) footerView.findViewById(R.id.tv_main_text);
               getListView().addFooterView(footerView);
               setListAdapter(cAdapter);
               registerForContextMenu(getListView());
               loaders.initLoader(curSectionType, null, this);

               // The indexer only runs for type 3 when sort order 0 is chosen. This matches the
               // fast-scroll rule below, which disables fast scroll for that same case.
               if (curSectionType == 3 && PreferencesHelper.getSortOrder(getActivity()) == 0) {
                  loaders.initLoader(15, null, this);
               }

               break;
            case 10:
               // Playlist section. Its header text opens the current playback playlist, and the
               // options menu offers creating a playlist.
               songHeader.setVisibility(View.GONE);
               //+++ List header
               headerView = LayoutInflater.from(getActivity()).inflate(R.layout.
                           library_list_playlist_header, null);
               playlistHeaderText = (TextView) headerView.findViewById(R.id.current_playlist);
               playlistHeaderText.setTypeface(MediaHelper.getBoldTypeface(getActivity()));
               playlistHeaderText.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     // Nothing happens when the service is not running. Queue items of type 16 or
                     // 17, no queue item, or an empty track list all produce the no_playlist toast
                     // instead.
                     if(PlaybackService.isRunning()) {
                        PlaybackService playbackService = PlaybackService.getInstance();
                        ListSpec currentItem = playbackService.getCurrentQueueItem();
                        if(currentItem != null 
                           && currentItem.type != 16
                           && currentItem.type != 17)
                        {
                           ArrayList<Track> trackList = playbackService.playlist.tracks;

                           if(trackList.size() > 0){
                              // Builds an SQL id list from the playing tracks. For example, tracks
                              // with ids 5, 9 and 12 give "_id IN (5,9,12)", which becomes the
                              // sKey of a type 12 spec.
                              StringBuilder extraConstraint = new StringBuilder();
                              extraConstraint.append("_id IN (");
                              for (int x = 0; x < trackList.size(); x++) {
                                 extraConstraint.append(trackList.get(x).trackId);
                                 if (x != trackList.size() - 1) extraConstraint.append(",");
                              }
                              extraConstraint.append(")");

                              ListSpec.Builder builder = new ListSpec.Builder();
                              builder.exeScreen = 5;
                              builder.type = 12;
                              builder.sKey = extraConstraint.toString();
                              listener.onNavigate(builder.build());
                           }
                           else {
                              showToast(getString(R.string.no_playlist));
                           }
                        }
                        else {
                           showToast(getString(R.string.no_playlist));
                        }
                     }
                  }
               });

               getListView().addHeaderView(headerView);
               LibraryAdapter lAdapter = new LibraryAdapter(getActivity());
               // Gives playlist rows the same menu-button behaviour as onMenuClick gives cursor
               // rows.
               lAdapter.menuListener = new LibraryAdapter.LibraryMenuListener() {
                  @Override
                  public void onMenuClick(View view) {
                     registerForContextMenu(view);
                     getActivity().openContextMenu(view);
                  }
               };

               setListAdapter(lAdapter);
               loaders.initLoader(curSectionType, null, this);
               registerForContextMenu(getListView());
               this.setHasOptionsMenu(true);

               break;
            default:
               break;
         }
      }

      // Set in both branches, because the scroll callbacks drive the indexer's visibility and
      // margins.
      getListView().setOnScrollListener(this);

      // Fast scroll is turned off exactly where loader 15 was started (types 1 and 2, and type 3
      // with sort order 0), so the built-in fast scroller and the side indexer do not show
      // together.
      if (curSectionType == 1 || curSectionType == 2
                  || (curSectionType == 3 && PreferencesHelper.getSortOrder(getActivity()) == 0)) {
         getListView().setFastScrollEnabled(false);
      } else {
         getListView().setFastScrollEnabled(true);
      }
   }

   /**
    * Stores the header so updateHeaderText can later write the count into its tv_main_text. The
    * header is added to the ListView, so callers invoke this before setListAdapter.
    */
   private void inflateInfoHeader() {
      headerView = LayoutInflater.from(getActivity()).inflate(R.layout.
                  library_list_info_header, null);
      getListView().addHeaderView(headerView);
   }

   /**
    * The new-playlist dialog carries message 11 as its dismiss message. Once the dialog closes,
    * handleMessage on the handler thread creates the playlist if the user confirmed, then reloads.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.playlist_create_new:
            NewPlaylistDialog dlg = new NewPlaylistDialog(getActivity(), getString(R.string.playlist_create_new), null, 0L);
            dlg.setDismissMessage(handler.obtainMessage(11, dlg));
            dlg.show();

            break;
         default:
            break;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Called only for type 10, the only section that calls setHasOptionsMenu.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.playlist_main_menu, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   // Section type of the item whose context menu was opened last
   static int contextType;
   /**
    * Static, so every instance shares it. A playlist row tap sets it, and so does opening any
    * context menu, where it receives the tapped row's id whatever the section type.
    */
   public static long selectedPlaylistId;

   /**
    * Rows carry a String[] tag under LOG_TAG's hash code. Usually tags[0] is an id and tags[1] a
    * display name. Views without that tag, such as the header and footer inflated here, end the
    * method early.
    */
   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      ListSpec toPush = null;
      ListSpec.Builder builder;
      String[] tags = (String[]) v.getTag(LibraryFragment.LOG_TAG.hashCode());
      if (tags == null) return;

      long projID;
      int curSectionType = model.type;

      switch (curSectionType) {
         // Opens a type 8 list for the tapped row, keyed on its id and titled with its name.
         case 1:
            builder = new ListSpec.Builder();
            builder.exeScreen = 2;
            builder.type = 8;
            builder.lKey = Long.valueOf(tags[0]);
            builder.title = tags[1];

            toPush = builder.build();

            break;

         case 2:
            // Opens a type 9 list filtered on album_id equal to the tapped id.
            builder = new ListSpec.Builder();
            builder.exeScreen = 3;
            builder.type = 9;
            builder.keyColumn = "album_id";
            builder.lKey = Long.valueOf(tags[0]);
            builder.title = getResources().getString(R.string.albums);

            toPush = builder.build();

            break;
         case 3:
         case 7:
            // Long.valueOf throws NumberFormatException if tags[0] is not numeric; this case has
            // no catch.
            projID = Long.valueOf(tags[0]).longValue();

            // Derives a spec from the current one via withExtraArg with the tapped id, then marks
            // it sortable and hidden.
            toPush = model.withExtraArg(projID);
            toPush.sortable = true;
            toPush.hidden = true;

            break;
         case 4:
            // Names made only of whitespace are rejected with a toast. A null name is not rejected
            // and becomes the title of the type 5 list.
            if (tags[1] != null && tags[1].trim().length() <= 0) {
               showToast(getString(R.string.genre_wrong_name));
               return;
            }
            builder = new ListSpec.Builder();
            builder.exeScreen = 2;
            builder.type = 5;
            builder.lKey = Long.valueOf(tags[0]);
            builder.title = tags[1];

            toPush = builder.build();
            break;

         case 10:
            builder = new ListSpec.Builder();
            builder.exeScreen = 5;
            builder.type = 11;
            builder.lKey = Long.valueOf(tags[0]);
            builder.title = tags[1];

            toPush = builder.build();

            // Remembers the opened playlist in the static field so other code can read it after
            // navigation.
            selectedPlaylistId = Long.valueOf(tags[0]);
            break;

         case 13:
            try {
               // A non-blank tags[1] is parsed as an album id and opens that album list. A blank
               // tags[1] is rejected. A null tags[1] falls back to tags[0] as a composer name
               // filtering a type 13 list. A non-numeric tags[1] throws, and the catch turns that
               // into the same toast.
               if (tags[1] != null) {
                  if (tags[1].trim().length() > 0) {
                     builder = new ListSpec.Builder();
                     builder.exeScreen = 3;
                     builder.type = 9;
                     builder.keyColumn = "album_id";
                     builder.lKey = Long.valueOf(tags[1]);
                     builder.title = getResources().getString(R.string.albums);

                     toPush = builder.build();
                  } else {
                     showToast(getString(R.string.composer_wrong_name));
                     return;
                  }
               } else if (tags[0] != null && tags[0].trim().length() > 0) {
                  builder = new ListSpec.Builder();
                  builder.exeScreen = 2;
                  builder.type = 13;
                  builder.keyColumn = "composer";
                  builder.sKey = tags[0];
                  builder.title = tags[0];

                  toPush = builder.build();
               } else {
                  showToast(getString(R.string.composer_wrong_name));
                  return;
               }
            } catch (Exception e) {
               showToast(getString(R.string.composer_wrong_name));
               return;
            }
            break;
         default:
            break;
      }

      listener.onNavigate(toPush);

   }

   /**
    * The id is ignored. The query always comes from the model's fields, so loader 15 and the
    * section loader run the same query and differ only in how onCursorLoaded uses the result.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {

      QueryParams qp = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);

      return new CursorLoader(getActivity(), qp.uri, qp.projection, qp.selection.toString(), qp.selectionArgs, qp.sortOrder);
   }

   /**
    * Raw loader types force the cast; every loader here is a CursorLoader from onCreateLoader.
    */
   @Override
   public void onLoadFinished(Loader loader, Object data) {
      onCursorLoaded(loader, (Cursor) data);
   }

   /**
    * Loader 15 feeds the indexer; any other id updates the header text and hands the cursor to the
    * adapter. For types 1 and 2 the rows are rebuilt into a MatrixCursor from the service's
    * artistMap or albumMap, keeping only ids found in the map.
    */
   private synchronized void onCursorLoaded(Loader<Cursor> loader, final Cursor data) {

      try {
         int loaderId = loader.getId();

         PlaybackService service = PlaybackService.getInstance();
         // The indexer view and its layout params are looked up and built here, on every delivery
         // of loader 15.
         if (loaderId == 15) {
            indexer = (MusicIndexer) this.getView().findViewById(R.id.section_indexer);
            indexerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
            indexerParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            indexer.setOnIndexerListener(this);

            // The rebuilt path needs the service's maps. Without the service, or with an empty
            // cursor, the else branch indexes the raw cursor by column name instead.
            if (data.moveToFirst() && service != null && model.type == 1) {
               // Need to create artist style cursor to support indexer
               QueryParams qp = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);
               MatrixCursor indexedCursor = new MatrixCursor(qp.projection);
               Map<Long, String[]> artistMap = service.artistMap;

               // Do-while is safe because moveToFirst returned true. Ids missing from the map are
               // dropped. For example, 5 returned ids of which 4 are in artistMap give a 4-row
               // indexed cursor.
               do {
                  long artistID = data.getLong(data.getColumnIndex(MediaStore.Audio.Artists._ID));
                  String[] artistData = artistMap.get(artistID);

                  if (artistData != null) {
                     indexedCursor.addRow(new String[]{String.valueOf(artistID), artistData[0], artistData[1]});
                  }
               }
               while (data.moveToNext());

               indexer.loadSections(1, indexedCursor);
               indexCharView = (TextView) this.getView().findViewById(R.id.index_char);
            } else if (data.moveToFirst() && service != null && model.type == 2) {
               // Need to create album style cursor to support indexer
               QueryParams qp = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);
               MatrixCursor indexedCursor = new MatrixCursor(qp.projection);
               Map<Long, String[]> albumMap = service.albumMap;

               do {
                  long albumID = data.getLong(data.getColumnIndex(MediaStore.Audio.Artists._ID));
                  String[] albumData = albumMap.get(albumID);

                  if (albumData != null) {
                     indexedCursor.addRow(new String[]{String.valueOf(albumID), albumData[0], albumData[1],
                        albumData[2]});
                  }
               }
               while (data.moveToNext());

               indexer.loadSections(2, indexedCursor);
               indexCharView = (TextView) this.getView().findViewById(R.id.index_char);
            } else {
               // Picks the column to index by type; for example, type 3 indexes "title". For other
               // types the empty name makes getColumnIndex return -1, and that value is what
               // loadSections receives.
               String indexedColumn;
               switch (model.type) {
                  case 1:
                  case 8:
                     indexedColumn = "artist";
                     break;

                  case 2:
                     indexedColumn = "album";
                     break;

                  case 3:
                     indexedColumn = "title";
                     break;

                  default:
                     indexedColumn = "";
                     break;
               }

               indexer.loadSections(data.getColumnIndex(indexedColumn), data);
               indexCharView = (TextView) this.getView().findViewById(R.id.index_char);
            }
         } else {
            ListAdapter adapter = getListAdapter();
            // Writes header text from the raw cursor first. For ids 1 and 2 it is written again
            // below from the rebuilt cursor, whose count can be smaller.
            updateHeaderText(loaderId, data);

            if (adapter instanceof android.support.v4.widget.CursorAdapter) {

               // The section loader's id equals model.type, so id 1 here means the artist-map path
               // and id 2 below means the album-map path.
               if (loaderId == 1 && data.moveToFirst() && service != null) {
                  QueryParams qp = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);
                  MatrixCursor indexedCursor = new MatrixCursor(qp.projection);
                  Map<Long, String[]> artistMap = service.artistMap;

                  do {
                     long artistID = data.getLong(data.getColumnIndex(MediaStore.Audio.Artists._ID));
                     String[] artistData = artistMap.get(artistID);

                     if (artistData != null) {
                        indexedCursor.addRow(new String[]{String.valueOf(artistID), artistData[0], artistData[1]});
                     }
                  }
                  while (data.moveToNext());

                  ((MediaCursorAdapter) adapter).headersEnabled = this.isCurrentlyPlaying();
                  ((MediaCursorAdapter) adapter).setCursorMode(indexedCursor, loaderId);
                  updateHeaderText(loaderId, indexedCursor);
               } else if (loaderId == 2 && data.moveToFirst() && service != null) {
                  QueryParams qp = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);
                  MatrixCursor indexedCursor = new MatrixCursor(qp.projection);
                  Map<Long, String[]> albumMap = service.albumMap;

                  do {
                     long albumID = data.getLong(data.getColumnIndex(MediaStore.Audio.Artists._ID));
                     String[] albumData = albumMap.get(albumID);

                     if (albumData != null) {
                        indexedCursor.addRow(new String[]{String.valueOf(albumID), albumData[0], albumData[1],
                           albumData[2]});
                     }
                  }
                  while (data.moveToNext());

                  ((MediaCursorAdapter) adapter).headersEnabled = this.isCurrentlyPlaying();
                  ((MediaCursorAdapter) adapter).setCursorMode(indexedCursor, loaderId);
                  updateHeaderText(loaderId, indexedCursor);
               } else {
                  // Default behavior for everything else
                  ((MediaCursorAdapter) adapter).headersEnabled = this.isCurrentlyPlaying();
                  ((MediaCursorAdapter) adapter).setCursorMode(data, loader.getId());
               }
            } else if (adapter instanceof BaseAdapter) {
               ((LibraryAdapter) adapter).setData(data, loader.getId());
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Builds the count text by loader id. For example, 12 rows for id 1 give the all_album string,
    * " - 12 ", then the artists string. For ids 3 and 7 the text also goes to the footer, and the
    * count sets the shuffle button's visibility.
    */
   private void updateHeaderText(int id, Cursor data) {
      String headerText = "";
      switch (id) {
         case 1:
            headerText = getResources().getString(R.string.all_album) + " - "
                        + data.getCount() + " " + getResources().getString(R.string.artists);
            break;
         case 2:
            headerText = getResources().getString(R.string.all_song) + " - "
                        + data.getCount() + " " + getResources().getString(R.string.albums);
            break;
         case 3:
         case 7:
            headerText = data.getCount() + " "
                        + getActivity().getResources().getString(R.string.songs);
            footerText.setText(headerText);

            // With zero or one song the shuffle button becomes INVISIBLE, which keeps its space in
            // the layout; two or more show it.
            if (data.getCount() <= 1) {
               shuffleButton.setVisibility(View.INVISIBLE);
            } else {
               shuffleButton.setVisibility(View.VISIBLE);
            }
            break;
         default:
            break;
      }

      // Sections without a header string leave subText and the info header unchanged.
      if (headerText.length() > 0) {
         subText.setText(headerText);
         if (headerView != null && headerView.findViewById(R.id.tv_main_text) != null) {
            ((TextView) headerView.findViewById(R.id.tv_main_text)).setText(headerText);
         }
      }
   }

   /**
    * Drops adapter references to a cursor the loader is about to release. swapCursor(null) returns
    * the old cursor without closing it, leaving closing to the loader.
    */
   @Override
   public void onLoaderReset(Loader loader) {
      ListAdapter adapter = getListAdapter();
      if (adapter instanceof android.support.v4.widget.CursorAdapter) ((MediaCursorAdapter) adapter).swapCursor(null);
      else if (adapter instanceof BaseAdapter) ((LibraryAdapter) adapter).closeCursor();
   }

   /**
    * Shuffle button handler. It acts only for types 3 and 7 with a running service: it enables
    * shuffle, then reopens a copy of the current spec with lExtraArg -9999 and hidden set.
    */
   @Override
   public void onClick(View v) {
      switch (model.type) {
         case 3:
         case 7:
            if(PlaybackService.isRunning()) {
               PlaybackService.getInstance().enableShuffle();
               
               ListSpec spec = model.copy();
               spec.lExtraArg = -9999L;
               spec.hidden = true;
               listener.onNavigate(spec);
            }
            break;
         default:
            break;
      }
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
   }

   /**
    * Once loader 15 has created the indexer, this re-applies the fast-scroll choice on every
    * scroll state change. Type 3 with sort order 1 uses plain fast scroll; the other cases hide
    * fast scroll and manage the indexer.
    */
   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {

      if (indexer != null) {
         if (model.type == 3 && PreferencesHelper.getSortOrder(getActivity()) == 1) {
            // fast scrolling when indexer is DISABLED
            getListView().setFastScrollEnabled(true);
         } else {
            // indexer is ENABLED
            getListView().setFastScrollEnabled(false);

            int indexerVis = indexer.getVisibility();
            switch (scrollState) {
               // A touch scroll only marks the indexer as pending; it appears after the scroll
               // settles or flings, never during the drag.
               case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                  if (indexerVis == View.INVISIBLE) {
                     indexerPending = true;
                  }
                  break;

               case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                  // Fall through is intentional
               case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                  final ListAdapter adapter = getListAdapter();
                  if(model.type == 3 || model.type == 2 || model.type == 1) 
                  {
                     switch(model.type){
                        case 3:
                           // Type 3 gets a 33dp top margin, and types 1 and 2 get 10dp. dpToPx
                           // converts for screen density, so 10dp on a density 3.0 screen is 30px.
                           indexerParams.setMargins(0, dpToPx(33), dpToPx(2), dpToPx(10));
                           break;
                        default:
                           indexerParams.setMargins(0, dpToPx(10), dpToPx(2), dpToPx(10));
                           break;
                     }
                     
                     indexer.setLayoutParams(indexerParams);
                  }
                  if (indexerPending && adapter != null) {
                     indexerPending = false;
                     // The indexer appears only for lists of at least 15 adapter items, counted
                     // without headers or footers.
                     if (adapter.getCount() >= 15) {
                        indexer.setShown(true);
                     }
                  }

                  break;

               default:
                  // unknown
                  break;
            }
         }
      } else {
         // No indexer exists yet because loader 15 has not delivered, so plain fast scroll is used
         // meanwhile.
         getListView().setFastScrollEnabled(true);
      }
   }

   /**
    * Restarts only the section loader, not the indexer's loader 15. Loaders restart on the main
    * thread, and the playlist changes that ask for this run on the handler's thread.
    */
   public final void reloadCurrentSection() {
      // Posting to the UI thread lets handleMessage, which runs on the handler thread, call this
      // safely.
      getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            getLoaderManager().restartLoader(model.type, null, LibraryFragment.this);
         }
      });
   }

   /**
    * Turns a context-menu row into a playable spec. Rows of types 1, 2, 3, 5, 6, 7 and 8 become
    * type 3 lists filtered by the matching key column; for example, buildModel(2, 42) filters
    * album_id = 42. Type 10 becomes a type 11 list. Any other type returns null, which callers
    * check before use.
    */
   public static ListSpec buildModel(int type, long itemID) {
      ListSpec.Builder builder;

      switch (type) {
         case 1:
         case 5:
            builder = new ListSpec.Builder();
            builder.exeScreen = 4;
            builder.type = 3;
            builder.keyColumn = "artist_id";
            builder.lKey = itemID;

            return builder.build();

         case 2:
         case 6:
         case 8:
            builder = new ListSpec.Builder();
            builder.exeScreen = 4;
            builder.type = 3;
            builder.keyColumn = "album_id";
            builder.lKey = itemID;

            return builder.build();

         case 3:
         case 7:
            builder = new ListSpec.Builder();
            builder.exeScreen = 4;
            builder.type = 3;
            builder.keyColumn = "_id";
            builder.lKey = itemID;

            return builder.build();

         case 10:
            builder = new ListSpec.Builder();
            builder.exeScreen = 4;
            builder.type = 11;
            builder.lKey = itemID;

            return builder.build();
         default:
            break;
      }

      return null;
   }

   /**
    * Stops pending artwork loads of a cursor adapter once its row views are gone. Failures are
    * only printed.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      try {
         ListAdapter adapter = getListAdapter();
         if (adapter != null && adapter instanceof android.support.v4.widget.CursorAdapter) {
            MediaCursorAdapter cursorAdapter = (MediaCursorAdapter) adapter;

            if (cursorAdapter.artworkLoader != null) {
               cursorAdapter.artworkLoader.cancelAllTasks();
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The handler's thread, started in onCreate, ends with the fragment.
      handler.getLooper().quit();
   }

   public int sectionType;

   /**
    * Called from outside when the playing track changes. It acts only for types 3 and 7 while
    * audio plays, and recolours only the rows currently on screen instead of rebinding the
    * adapter.
    */
   public final void refreshPlayingHighlight() {
      ListAdapter adapter = this.getListAdapter();
      if (adapter != null) {
         try {
            if (adapter instanceof android.support.v4.widget.CursorAdapter && model != null && (model.type == 3 || model.type == 7)) {
               ListView listView = this.getListView();
               PlaybackService service = PlaybackService.getInstance();
               if (listView != null && service != null && service.audioPlayer.isPlaying()) {
                  long currentTrackID = service.getCurrentSong().trackId;
                  // Converts list positions to adapter positions by subtracting headers. For
                  // example, with first visible position 3 and one header, adapter position 2 maps
                  // to child index 0.
                  for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                     int position = i - listView.getHeaderViewsCount();
                     View listViewChild = listView.getChildAt(i - listView.getFirstVisiblePosition());
                     if (position >= 0 && position < adapter.getCount() && listViewChild != null) {
                        String[] tags = (String[]) listViewChild.getTag(LibraryFragment.
                                    LOG_TAG.hashCode());
                        if (tags == null) {
                           continue;
                        }

                        MediaCursorAdapter.CursorViewHolder holder = (MediaCursorAdapter.CursorViewHolder) listViewChild.
                                    getTag("LibraryCursorAdapter".hashCode());
                        // Compares each row's tagged id with the playing track id. A match gets
                        // the red highlight on title and artist and is set selected; other rows
                        // get the normal text colours.
                        if (holder != null && currentTrackID == (Long.valueOf(tags[0]).longValue())) {
                           holder.title.setTextColor(BelnefenApplication.redColor);
                           holder.title.setSelected(true);
                           holder.artist.setTextColor(BelnefenApplication.redColor);
                           holder.artist.setSelected(true);
                           holder.album.setTextColor(BelnefenApplication.redColor);
                        } else {
                           holder.title.setTextColor(BelnefenApplication.
                                       listItemTextColors);
                           holder.title.setSelected(false);
                           holder.artist.setTextColor(BelnefenApplication.
                                       listItemSubTextColors);
                           holder.artist.setSelected(false);
                           holder.album.setTextColor(BelnefenApplication.redColor);
                        }
                     }
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   private void showToast(String message) {
      Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
   }

   /**
    * Converts density-independent pixels to pixels for this display, truncating to int.
    */
   private int dpToPx(int dp) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
   }

   /**
    * Each menu item carries an Intent holding the row id under INTENT_KEY, which
    * onContextItemSelected reads back. Playlist rows (type 10) get playlist actions; other rows
    * get play, add and queue actions, and type 3 rows also get share.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if (info != null) {
         Intent intent;
         View targetView = info.targetView;
         String[] tags = (String[]) targetView.getTag(LOG_TAG.hashCode());
         if (tags == null) return;

         switch (model.type) {

            case 10:
               intent = new Intent();
               intent.putExtra(INTENT_KEY, Long.valueOf(tags[0]));

               menu.setHeaderTitle(tags[1]);
               menu.add(0, MENU_ADD_NEW_PLAYLIST, 0, R.string.playlist_add).setIntent(intent);
               menu.add(0, MENU_PLAY_ALL, 0, R.string.play_all).setIntent(intent);
               menu.add(0, MENU_PLAYLIST_RENAME, 0, R.string.playlist_rename).setIntent(intent);
               menu.add(0, MENU_PLAYLIST_DELETE, 0, R.string.playlist_delete).setIntent(intent);
               menu.add(0, MENU_PLAYLIST_DUPLICATE, 0, R.string.playlist_duplicate).setIntent(intent);
               menu.add(0, MENU_ADD_TO_QUEUE, 0, R.string.add_to_queue).setIntent(intent);
               break;

            default:
               intent = new Intent();
               intent.putExtra(INTENT_KEY, Long.valueOf(tags[0]));

               menu.setHeaderTitle(tags[1]);
               menu.add(0, MENU_PLAY, 0, R.string.play).setIntent(intent);
               menu.add(0, MENU_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist).setIntent(intent);
               menu.add(0, MENU_ADD_TO_QUEUE, 0, R.string.add_to_queue).setIntent(intent);
               if (model.type == 3) {
                  menu.add(0, MENU_SHARE_FILES, 0, R.string.share_files).setIntent(intent);
               }
               break;
         }

         // Static fields carry the section type and row id from menu creation to the item handler,
         // which only sees the MenuItem.
         contextType = model.type;
         selectedPlaylistId = Long.valueOf(tags[0]).longValue();
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Reads back the row id stored in the item's Intent, defaulting to -9999 if absent. The
      // method always returns true, so no other handler sees the item.
      long itemID = item.getIntent().getLongExtra(INTENT_KEY, -9999L);
      ListSpec model;
      ListSpec.Builder builder;

      switch (item.getItemId()) {
         case MENU_PLAY:
            // buildModel uses contextType, the type recorded when the menu opened, not this
            // fragment's model.
            model = buildModel(contextType, itemID);
            if (model != null) listener.onNavigate(model);
            break;
         case MENU_ADD_TO_PLAYLIST:
            model = buildModel(contextType, itemID);
            if (model != null) {
               final ListSpec spec = model;
               final Dialog dialog = new Dialog(this.getActivity());
               dialog.setContentView(R.layout.playlist_dialog);
               dialog.setTitle(this.getActivity().getResources().getString(R.string.playlists));
               // + load dialog
               QueryParams qp = MediaHelper.buildMusicQuery(10, "invalid-x", -9999L, "invalid-x");
               // The playlist chooser lists playlists with a direct ContentResolver query for type
               // 10. The adapter tags each row view with its playlist id as a Long, which the
               // click handler reads to add the spec's tracks to that playlist.
               Cursor cursor = this.getActivity().getContentResolver().query(qp.uri, qp.projection,
                           qp.selection.toString(), qp.selectionArgs, qp.sortOrder);

               ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
               listView.setAdapter(new PlaylistDialogAdapter(this.getActivity(), cursor));
               listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                     dialog.dismiss();
                     PlaylistUtils.addTracksFromFilter(getActivity().getContentResolver(),
                                 ((Long) view.getTag()).longValue(), spec);
                     showToast(getString(R.string.add_playlist_complete));
                  }
               });
               // Playlist exists?
               if (listView.getCount() > 0) {
                  dialog.show();
               } else {
                  // With no playlists yet, a new-playlist dialog opens with message 15. That
                  // message creates the playlist without reloading the list or adding tracks, so
                  // the user repeats the add afterwards.
                  NewPlaylistDialog dlg = new NewPlaylistDialog(getActivity(), getString(R.string.playlist_create_new), null, 0L);
                  dlg.setDismissMessage(handler.obtainMessage(15, dlg));
                  dlg.show();

                  showToast(this.getResources().getString(R.string.playlist_create_call));
               }
            }
            break;
         case MENU_PLAY_ALL:
            builder = new ListSpec.Builder();
            builder.exeScreen = 4;
            builder.type = 11;
            builder.lKey = itemID;

            listener.onNavigate(builder.build());

            break;
         case MENU_ADD_TO_QUEUE:
            // Does nothing when the service is not running.
            if(!PlaybackService.isRunning()) break;
            PlaybackService playbackService = PlaybackService.getInstance();

            // Queue types 16 and 17 refuse extra songs; an empty queue has no type.
            ListSpec queued = playbackService.getCurrentQueueItem();
            if(queued != null && (queued.type == 16
                     || queued.type == 17))
            {
               this.showToast(getString(R.string.not_support_demo));
               return true;
            }

            // Queues every track matching the spec built from the menu row, for example all songs
            // of an album.
            model = buildModel(contextType, itemID);
            if (model != null) {
               playbackService.queueSongs(model);
            }
            break;
         case MENU_PLAYLIST_DELETE:
            // Message 12 makes the handler thread show a confirmation dialog; the playlist is
            // deleted only after the user picks yes.
            handler.sendMessage(handler.obtainMessage(12, Long.valueOf(itemID)));
            break;
         case MENU_PLAYLIST_RENAME:
            // The current name pre-fills the rename dialog, and the playlist id travels inside the
            // dialog to message 13.
            String name = PlaylistUtils.getPlaylistName(getActivity().getContentResolver(), itemID);
            NewPlaylistDialog dlg = new NewPlaylistDialog(getActivity(), getString(R.string.playlist_rename), name, itemID);
            dlg.setDismissMessage(handler.obtainMessage(13, dlg));
            dlg.show();
            break;
         case MENU_PLAYLIST_DUPLICATE:
            handler.sendMessage(handler.obtainMessage(14, Long.valueOf(itemID)));
            break;
         case MENU_SHARE_FILES:
            // Looks up the file path of the track with this _id in MediaStore, then shares it as a
            // file URI with an audio type through the system chooser.
            Cursor pathCursor = this.getActivity().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=" + itemID, null, null);

            String fileLocation = null;
            if (pathCursor != null && pathCursor.moveToNext()) {
               fileLocation = pathCursor.getString(0);
               pathCursor.close();
            }

            if (fileLocation != null) {
               try {
                  Intent it = new Intent();
                  it.setAction(Intent.ACTION_SEND);
                  it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + fileLocation));
                  it.setType("audio/*");

                  startActivity(Intent.createChooser(it, getResources().getText(R.string.share_files_msg)));
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;
         case MENU_ADD_NEW_PLAYLIST:
            // Opens PlaylistAddActivity with no extras; the row id is not passed on.
            Intent intent = new Intent(getActivity().getApplicationContext(), PlaylistAddActivity.class);
            startActivity(intent);
       
            break;
         default:
            break;
      }
      return true;
   }

   /**
    * Extra key for the row id placed in each context menu item's Intent.
    */
   private static final String INTENT_KEY = "intent_key";

   /**
    * Ids 30 to 34 serve general rows and 21 to 24 serve playlist rows. All values are distinct, so
    * onContextItemSelected handles both menus in one switch.
    */
   private static final int MENU_PLAY = 30;
   private static final int MENU_ADD_TO_PLAYLIST = 31;
   private static final int MENU_ADD_TO_QUEUE = 32;
   private static final int MENU_SHARE_FILES = 33;
   private static final int MENU_ADD_NEW_PLAYLIST = 34;

   private static final int MENU_PLAY_ALL = 21;
   private static final int MENU_PLAYLIST_DELETE = 22;
   private static final int MENU_PLAYLIST_RENAME = 23;
   private static final int MENU_PLAYLIST_DUPLICATE = 24;

   /**
    * The indexer reports an adapter position, so header rows are added back. For example, one
    * header and index 20 select list position 21 at the top of the view.
    */
   @Override
   public void onLetterSelected(int adapterIndex, char letter) {
      ListView lv = getListView();         
      lv.setSelectionFromTop(lv.getHeaderViewsCount() + adapterIndex, 0);
      
      // The index char window
      if(indexCharView != null) {
         // Cancels a fade still running from onIndexerReleased. Otherwise its end callback would
         // blank and hide the new letter.
         indexCharView.clearAnimation();
         indexCharView.setText(String.valueOf(letter));
         indexCharView.setAlpha(1f);
         indexCharView.setVisibility(View.VISIBLE);
      }
     
   }

   /**
    * Fades the letter overlay out over 1000 ms, then clears and hides it. onLetterSelected resets
    * alpha to 1, so the next touch shows the overlay fully again.
    */
   @Override
   public void onIndexerReleased() {
      if(indexCharView != null) {
         final Animation animation = new AlphaAnimation(1.f, 0.f);
         animation.setDuration(1000);
         animation.setAnimationListener(new Animation.AnimationListener(){
             @Override
             public void onAnimationStart(Animation animation) {}

             @Override
             public void onAnimationRepeat(Animation animation) {}

             @Override
             public void onAnimationEnd(Animation animation) {
                 indexCharView.setText("");
                 indexCharView.setVisibility(View.GONE);
             }
         });
         indexCharView.startAnimation(animation);
      }
   }

   @Override
   public void onStart() {
       super.onStart();
       
       // Reloads only the playlist section, and only when its sort preference changed since
       // onCreateView or since the last onStart.
       if(layoutMode != PreferencesHelper.getPlaylistSortOrder(getActivity()) && model.type == 10) {
          this.reloadCurrentSection();
          layoutMode = PreferencesHelper.getPlaylistSortOrder(getActivity());
       }
   }

   /**
    * Runs on the handler thread and always reports the message as handled. Messages 11, 13 and 15
    * carry the dismissed NewPlaylistDialog and act only if the user confirmed; 12 and 14 carry a
    * playlist id.
    */
   @Override
   public final boolean handleMessage(Message msg) {
       NewPlaylistDialog dlg;
       switch (msg.what) {
          case 11:
              dlg = (NewPlaylistDialog) msg.obj;
              if (dlg.confirmed) {
                 String name = dlg.getPlaylistName();
                 PlaylistUtils.getOrCreatePlaylist(getActivity().getContentResolver(), name);
                 reloadCurrentSection();
              }
              break;
          case 12:
              final long playlistId = ((Long) msg.obj).longValue();
              final String playlistDelConfirm = getString(R.string.playlist_del_confirm);

              // The delete confirmation cannot be cancelled by back or outside taps; only yes or
              // no closes it.
              AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
              dialog.setTitle(getString(R.string.confirmation));
              dialog.setMessage(playlistDelConfirm);
              dialog.setCancelable(false);

              dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    PlaylistUtils.deletePlaylist(getActivity().getContentResolver(), playlistId);
                    showToast(getString(R.string.delete_complete));
                    reloadCurrentSection();
                 }
              });
               
              dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
              });
               
              dialog.show();

              break;
          case 13:
              dlg = (NewPlaylistDialog) msg.obj;
              if (dlg.confirmed) {
                 ContentResolver resolver = getActivity().getContentResolver();
                 long playlistID = dlg.playlistId;
                 String nameNew = dlg.getPlaylistName();
                 // findPlaylistIdByName returns -1 when no playlist has that name. If the name
                 // belongs to another playlist, that one is deleted first, then this one is
                 // renamed. For example, renaming playlist 7 to playlist 9's name deletes 9 and
                 // renames 7. If the name resolves to the same id, nothing is written.
                 long playlistIDCheck = PlaylistUtils.findPlaylistIdByName(resolver, nameNew);
                  
                  if (playlistIDCheck != playlistID){
                     if (playlistIDCheck != -1L) PlaylistUtils.deletePlaylist(resolver, playlistIDCheck);
                     ContentValues values = new ContentValues(1);
                     values.put(MediaStore.Audio.Playlists.NAME, nameNew);
                     resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=" + playlistID, null);
                  }
                  reloadCurrentSection();
              }
              break;
          case 14:
              // Duplicates the playlist through PlaylistUtils, then reloads so the copy appears in
              // the list.
              PlaylistUtils.duplicatePlaylist(getActivity().getContentResolver(), (Long) msg.obj);
              reloadCurrentSection();
              break;
          case 15:
              // Used by the add-to-playlist flow when no playlist exists yet. It creates the
              // playlist but does not reload the list.
              dlg = (NewPlaylistDialog) msg.obj;
              if (dlg.confirmed) {
                 String name = dlg.getPlaylistName();
                 PlaylistUtils.getOrCreatePlaylist(getActivity().getContentResolver(), name);
              }
              break;
          default:
              break;
       }
         
       return true;
   }
}
