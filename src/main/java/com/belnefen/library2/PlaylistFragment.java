/*
 * Shows the tracks described by a ListSpec model in a list, loaded through a CursorLoader whose id
 * is model.type, and lets the user check rows and act on them. The hosting activity must implement
 * PlaylistCallback, which receives every spec to play. The options menu, shown only for type 11,
 * saves, plays, deletes, copies, moves or reorders the checked tracks of the adapter. Copy and
 * move run on worker threads and report back through handler messages with what 13, and the
 * new-playlist dialog reports with what 12. For type 12, onResume rebuilds the model from the
 * playback service queue.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belnefen.adapter.MediaPlaylistAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dct.PlaylistAddActivity;
import com.belnefen.dct.PlaylistOrderActivity;
import com.belnefen.dct.R;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;
import com.belnefen.playlist.Track;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.PlaylistUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fragment containing simple view.
 */
public final class PlaylistFragment extends ListFragment implements Handler.Callback, LoaderManager.LoaderCallbacks,
		View.OnClickListener {

	/**
	 * Set in onAttach by casting the activity, so an activity that does not implement
	 * PlaylistCallback fails there with a ClassCastException.
	 */
	PlaylistCallback callback;
	/**
	 * Built with this fragment as its callback, so messages are handled by handleMessage on the
	 * looper of the thread that constructs the fragment.
	 */
	private final Handler handler = new Handler(this);
	private ProgressDialog progressDialog;
	/**
	 * Kept across onCreateView calls so the inflated layout, header listener and check image are
	 * set up only once.
	 */
	View rootView = null;
	/**
	 * Read from the arguments in onCreate and replaced in onResume for type 12, so later queries
	 * and restartLoader calls use the newest value.
	 */
	public ListSpec model;
	public int modelType;
	/**
	 * Holds this fragment; restartLoader calls from the menu and from handleMessage pass it as the
	 * callbacks.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	ImageView checkImage;
	View headerView;
	/**
	 * State of the header toggle, flipped by onClick and forced to true by play all; it also picks
	 * the check image when the view is first inflated.
	 */
	private boolean allChecked = false;

	/**
	 * The model travels as the serializable argument "model" so that onCreate can read it back,
	 * also after the fragment is recreated.
	 */
	public static PlaylistFragment newInstance(ListSpec model) {
		final PlaylistFragment f = new PlaylistFragment();

		// Supply the model as an argument.
		final Bundle args = new Bundle();
		args.putSerializable("model", model);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (PlaylistCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loaderCallbacks = this;

	    final Bundle bundle = getArguments();
	    if (bundle != null) {
		    model = (ListSpec) bundle.getSerializable("model");
	    }
	    // Requires arguments holding a model, as newInstance provides; without them model is still
	    // null here.
	    modelType = model.type;
	    // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
	    // fragment.
	    setHasOptionsMenu(true);
	}

	/*
	 * Check if the currently playing list is this list
	 */
	private boolean isNowPlaying() {
		// True only while the service runs and its current queue item has the same type and lKey
		// as this model.
		boolean nowPlaying = false;
		if (PlaybackService.isRunning()) {
			final ListSpec spec = PlaybackService.getInstance().getCurrentQueueItem();
			if (spec != null && spec.type == model.type && spec.lKey == model.lKey) {
				nowPlaying = true;
			}
		}

		return nowPlaying;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter set in onActivityCreated is already present here; the selection flag and
		// positionMap are reset, then the list is redrawn.
		final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
		adapter.allSelected = isNowPlaying();
		adapter.positionMap.clear();
		adapter.notifyDataSetInvalidated();

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(model.title);

		// Type 12 lists the service's current tracks by id; for ids 5 and 9 the selection becomes
		// "_id IN (5,9)". The model is rebuilt only when the queue is non-empty and its size
		// differs from the row count.
		if (model.type == 12) {
			ArrayList<Track> tracks = null;
			if (PlaybackService.isRunning()) {
				PlaybackService service = PlaybackService.getInstance();
				tracks = service.playlist.tracks;
			}

			if (tracks != null && tracks.size() > 0  && adapter.getCount() != tracks.size()) {
				StringBuilder sb = new StringBuilder();
				sb.append("_id IN (");
				for (int i = 0; i < tracks.size(); i++) {
					sb.append(tracks.get(i).trackId);
					if (i != tracks.size() - 1) {
						sb.append(",");
					}
				}		
				sb.append(")");
	
				final ListSpec.Builder builder = new ListSpec.Builder();
				builder.exeScreen = model.exeScreen;
				builder.type = model.type;
				builder.sKey = sb.toString();
				model = builder.build();

				// restartLoader drops the old loader, so onCreateLoader builds a new query from
				// the new sKey.
				getLoaderManager().restartLoader(model.type, null, this);
			}
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.media_playlist, container, false);

			headerView = rootView.findViewById(R.id.header_layout);
			headerView.setOnClickListener(this);
			checkImage = (ImageView) rootView.findViewById(R.id.img_check);
			checkImage.setBackgroundResource(allChecked ? R.drawable.icon_list_check_on : R.drawable.icon_list_check_off);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loader id is model.type. The adapter is created, and the loader started, only when
		// this fragment has no adapter yet, so a recreated view keeps the existing ones; a loader
		// that outlived an earlier fragment (rotation) is handed back by initLoader.
		if (getListAdapter() == null) {
			final MediaPlaylistAdapter adapter = new MediaPlaylistAdapter(getActivity());
			setListAdapter(adapter);

			getLoaderManager().initLoader(model.type, null, this);
		}

		// Unlike the adapter setup, the selector and fast scroll are applied on every call, since
		// the list view may be new.
		getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
		getListView().setFastScrollEnabled(true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the header and drops the reference held by this fragment.
		if (headerView != null) {
			headerView.setVisibility(View.GONE);
			headerView = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View vw, int position, long id) {
		final ListSpec spec;
        // The row's first child carries the track id as a Long tag under the hash code of
        // "MediaPlayListFragment", so the adapter must tag rows with that same key. Rows whose tag
        // is missing or negative do nothing.
        final Long trackId = (Long) ((ViewGroup) vw).getChildAt(0).getTag("MediaPlayListFragment".hashCode());

	    if (trackId != null && trackId >= 0) {
	    	// The clicked track is attached to a spec derived from this model, which is marked
	    	// sortable and passed to the host.
	    	spec = model.withExtraArg(trackId);
	    	spec.sortable = true;
			callback.playTrack(spec);
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		// The id argument is unused; the query depends only on the current model fields.
		final QueryParams p = MediaHelper.buildMusicQuery(model.type, model.keyColumn, model.lKey, model.sKey);
		return new CursorLoader(getActivity(), p.uri, p.projection,
				p.selection.toString(), p.selectionArgs, p.sortOrder);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final Cursor newCursor = (Cursor) data;
		final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();

		// The selection flag is refreshed before the new cursor arrives, and the loader id, which
		// is model.type, goes to the adapter with it.
		adapter.allSelected = isNowPlaying();
        adapter.resetCursor(loader.getId(), newCursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
        // Passing null to swapCursor detaches the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Only type 11 models get the playlist menu.
		if (model.type == 11) {
            inflater.inflate(R.menu.playlist_menu, menu);
		}

        super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Every handled case breaks out of the switch, so the superclass result is what gets returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.playlist_save_as: {
        	// Saving needs at least one checked row. The dialog is attached to its dismiss message
        	// with what 12, and handleMessage reads the dialog's confirmed flag and name from it.
        	final ArrayList<Long> checkedIds = getCheckedIds();
        	
        	if (checkedIds.size() == 0) {
        		showToast(getString(R.string.check_empty_err));
        		
        		break;
        	}
        	
        	final NewPlaylistDialog dialog = new NewPlaylistDialog(
    				getActivity(),
    				getString(R.string.save_as_new_playlist),
    				null,
    				0L);
    		dialog.setDismissMessage(handler.obtainMessage(
    				12, dialog));
    		dialog.show();
        	
        	break;
        }
		case R.id.playlist_play_all:
			// Play all needs at least one row in the adapter.
			if (getListAdapter().getCount() > 0) {
				playItems(true);
			} else {
				showToast(getString(R.string.empty_playlist));
			}
			
			break;
		case R.id.playlist_selected:
        	playItems(false);
        	break;
		case R.id.playlist_add_song:
			startActivity(new Intent(getActivity().getApplicationContext(), PlaylistAddActivity.class));
			
			break;
		case R.id.playlist_delete_from: {
			// Deleting is refused while this playlist is the one playing. Otherwise the checked
			// tracks are removed on this thread, and the loader restarts to show the remaining
			// rows.
			if (isPlaylistPlaying()) {
				showToast(getString(R.string.not_modify_playlist));
			} else {
				final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
				PlaylistUtils.removeSelectedTracks(
						getActivity().getContentResolver(),
						model.lKey,
		        		adapter.cursor,
		        		adapter.checkedStates,
		        		adapter.idColumn);
				getLoaderManager().restartLoader(model.type, null, loaderCallbacks);
				
				showToast(getActivity().getResources().getString(R.string.delete_complete));
			}

			break;
        }
		case R.id.playlist_copy_to:
			// 10 selects copy and 11 selects move; the picker passes this code back as arg1 of the
			// completion message.
			showTargetPicker(10);
        	break;
		case R.id.playlist_move_to:
			if (isPlaylistPlaying()) {
				showToast(getString(R.string.not_modify_playlist));
			} else {
				showTargetPicker(11);
			}
        	break;
		case R.id.playlist_save_order:
			// Opens the reorder screen for this playlist's lKey, but only when the list has rows.
			if (getListAdapter().getCount() > 0) {
				final Intent intent = new Intent(getActivity().getApplicationContext(), PlaylistOrderActivity.class);
				intent.putExtra("playlist_lkey", model.lKey);
				startActivity(intent);
			} else {
				showToast(getString(R.string.empty_playlist));
			}
			
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Check if the current playlist playing is this playlist
	 */
	private boolean isPlaylistPlaying() {
		// Unlike isNowPlaying, this requires the playing item to be of type 11, whatever this
		// model's type is.
		if (PlaybackService.isRunning()) {
			ListSpec spec = PlaybackService.getInstance().getCurrentQueueItem();
			if (spec != null && spec.type == 11
					&& spec.lKey == model.lKey) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Collects the ids mapped to true, in the insertion order of the adapter's LinkedHashMap.
	 */
	private ArrayList<Long> getCheckedIds() {
		final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
		final LinkedHashMap<Long, Boolean> checkedMap = adapter.checkedStates;
		
		ArrayList<Long> checkedIds = new ArrayList<Long>();
		for (Map.Entry<Long, Boolean> e : checkedMap.entrySet()) {
			if (e.getValue()) {
				checkedIds.add(e.getKey());
			}
		}
		
		return checkedIds;
	}
	
	private void playItems(boolean all) {
        if (all) {
        	// Plays a copy of the whole model, then marks every row as checked.
        	callback.playTrack(model.copy());
        	final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
        	allChecked = true;
        	adapter.selectAll(allChecked);
        	adapter.notifyDataSetInvalidated();
        } else {
	        final ArrayList<Long> checkedIds = getCheckedIds();

			if (checkedIds.size() <= 0) {
				showToast(getString(R.string.check_empty_err));
			} else {
		        
				// Plays only the checked ids as a type 12 spec with exeScreen 4. For checked ids 3
				// and 7 the selection is "_id IN (3,7)".
				StringBuilder sb = new StringBuilder();
				sb.append(MediaStore.Audio.Media._ID + " IN (");
				for (int i = 0; i < checkedIds.size(); i++) {
					sb.append(checkedIds.get(i));
					if (i != checkedIds.size() - 1) {
						sb.append(",");
					}
				}		
				sb.append(")");

	        	final ListSpec.Builder builder = new ListSpec.Builder();
	        	builder.exeScreen = 4;
	        	builder.type = 12;
	        	builder.sKey = sb.toString();
	        	
	        	callback.playTrack(builder.build());
			}
        }
	}

	@Override
	public void onClick(final View view) {
		final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
		// The header row toggles every row between checked and unchecked and updates its icon to
		// match.
		allChecked = !allChecked;
		adapter.selectAll(allChecked);
		adapter.notifyDataSetInvalidated();
		checkImage.setBackgroundResource(allChecked ? R.drawable.icon_list_check_on : R.drawable.icon_list_check_off);
	}

	/**
	 * what 12 comes from the new-playlist dialog, and only a confirmed dialog adds the checked
	 * tracks under the entered name. what 13 comes from the copy and move threads, with arg1
	 * holding the operation code. After a move, the loader restarts because rows left the source
	 * playlist. Returns false in every case.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 12:
			NewPlaylistDialog d = (NewPlaylistDialog) msg.obj;
			if (d.confirmed) {
				final String playlistName = d.getPlaylistName();
				final ContentResolver resolver = getActivity().getContentResolver();
				final MediaPlaylistAdapter adapter = (MediaPlaylistAdapter) getListAdapter();
				
				PlaylistUtils.addSelectedTracks(
						resolver,
						playlistName,
		        		adapter.cursor,
		        		adapter.checkedStates,
		        		adapter.idColumn);

				showToast(getActivity().getResources().getString(R.string.save_complete));
			}
		case 13:
			if (msg.arg1 == 10) {
				showToast(getActivity().getResources().getString(R.string.copy_complete));
			} else if (msg.arg1 == 11) {
				getLoaderManager().restartLoader(model.type, null, loaderCallbacks);
				showToast(getActivity().getResources().getString(R.string.move_complete));
			}
			break;
		}
		
		return false;
	}

	private void showToast(String info) {
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Nothing opens unless at least one row is checked.
	 */
	private void showTargetPicker(final int type) {
		if (getCheckedIds().size() == 0) {
			showToast(getString(R.string.check_empty_err));
			
			return;
		}
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.playlist_dialog);
		dialog.setTitle(getActivity().getResources().getString(R.string.playlists));
		
        // Runs the type 10 query with the given placeholder keys on this thread, and the resulting
        // cursor fills the dialog list.
        final QueryParams p = MediaHelper.buildMusicQuery(10,
				"invalid-x", -9999L, "invalid-x");

        final Cursor userPlaylistCursor = getActivity().getContentResolver().query(p.uri, p.projection, p.selection.toString(),
        		p.selectionArgs, p.sortOrder);


        final ListView dialogList =  (ListView) dialog.findViewById(R.id.playlist_dialog);
        final PlaylistDialogAdapter adapter = new PlaylistDialogAdapter(getActivity(), userPlaylistCursor);
        dialogList.setAdapter(adapter);
        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				progressDialog = new ProgressDialog(
						getActivity());
				progressDialog.setMessage(
					getString(R.string.copying));
				progressDialog.setTitle(
					getString(R.string.please_wait));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				
				// The clicked dialog row's tag holds the target playlist id.
				final long targetPlaylistId = (Long) view.getTag();
			    if (type == 10) {
					new Thread(new Runnable() {
					
						@Override
						public void run() {
							try {
								final MediaPlaylistAdapter listAdapter = (MediaPlaylistAdapter) getListAdapter();
								final ContentResolver resolver = getActivity().getContentResolver();
								final Cursor cursor = listAdapter.cursor;
								final HashMap<Long, Boolean> checkedStates = listAdapter.checkedStates;
								final String idColumn = listAdapter.idColumn;
								final Uri targetUri = MediaStore.Audio.Playlists.Members.getContentUri("external", targetPlaylistId);
								// New members are numbered after the target's current count. With
								// 4 existing members, two added tracks get play orders 5 and 6.
								int playOrder = PlaylistUtils.getMemberCount(resolver, targetUri);
								if (cursor != null && cursor.moveToFirst()) {
									// The loop walks the cursor the adapter shares, so its
									// position is saved here and restored after the loop.
									final int cursorPosition = cursor.getPosition();
									ArrayList<ContentValues> batch = new ArrayList<ContentValues>();
									do {
										final long trackId = cursor.getLong(cursor.getColumnIndex(idColumn));
										// Skip unchecked tracks and tracks already in the target playlist
										if (checkedStates.get(trackId) && !PlaylistUtils.isTrackInPlaylist(resolver, targetUri, trackId)) {
											playOrder++;
											batch.add(PlaylistUtils.buildMemberValues(cursor, idColumn, playOrder));
										}
										// Inserts go out in batches of 100, and the remainder is
										// flushed after the loop.
										if (batch.size() == 100) {
											PlaylistUtils.bulkInsertMembers(resolver, batch, targetPlaylistId);
											batch = new ArrayList<ContentValues>();
										}
									} while (cursor.moveToNext());
									cursor.moveToPosition(cursorPosition);
									if (batch.size() > 0) {
										PlaylistUtils.bulkInsertMembers(resolver, batch, targetPlaylistId);
									}
								}
								
								progressDialog.dismiss();
								// Posts what 13 with arg1 set to the operation code, so the result
								// toast is shown through handleMessage.
								handler.sendMessage(handler.obtainMessage(13, type, 0));
							} catch (Exception e) {
								progressDialog.dismiss();
							}
						}
					}).start();
			    	
				} else if (type == 11) {
					new Thread(new Runnable() {	
						@Override
						public void run() {
							try {
								final MediaPlaylistAdapter listAdapter = (MediaPlaylistAdapter) getListAdapter();
								final ContentResolver resolver = getActivity().getContentResolver();
								final long sourceId = model.lKey;
								final Cursor cursor = listAdapter.cursor;
								final HashMap<Long, Boolean> checkedStates = listAdapter.checkedStates;
								final String idColumn = listAdapter.idColumn;
								final Uri targetUri = MediaStore.Audio.Playlists.Members.getContentUri("external", targetPlaylistId);
								final Uri sourceUri = MediaStore.Audio.Playlists.Members.getContentUri("external", sourceId);
								int playOrder = PlaylistUtils.getMemberCount(resolver, targetUri);
								if (cursor != null && cursor.moveToFirst()) {
									ArrayList<ContentValues> batch = new ArrayList<ContentValues>();
									do {
										final long trackId = cursor.getLong(cursor.getColumnIndex(idColumn));
										// Skip unchecked tracks and tracks already in the target playlist
										if (checkedStates.get(trackId) && !PlaylistUtils.isTrackInPlaylist(resolver, targetUri, trackId)) {
											playOrder++;
											batch.add(PlaylistUtils.buildMemberValues(cursor, idColumn, playOrder));
										}
										// Each batch of 50 is inserted into the target, then the
										// same values are deleted from the source playlist, and
										// the remainder is handled after the loop.
										if (batch.size() == 50) {
											PlaylistUtils.bulkInsertMembers(resolver, batch, targetPlaylistId);
											PlaylistUtils.deleteMembers(resolver, batch, sourceUri);
											batch = new ArrayList<ContentValues>();
										}
									} while (cursor.moveToNext());
									if (batch.size() > 0) {
										PlaylistUtils.bulkInsertMembers(resolver, batch, targetPlaylistId);
										PlaylistUtils.deleteMembers(resolver, batch, sourceUri);
									}
								}
				        		
								progressDialog.dismiss();
								handler.sendMessage(handler.obtainMessage(13, type, 0));
							} catch (Exception e) {
								progressDialog.dismiss();
							}
						}
					}).start();
				}
			}
        	
        });

		dialog.show();
	}

	/**
	 * Implemented by the hosting activity, which receives every spec this fragment wants played.
	 */
	public interface PlaylistCallback {
    	public void playTrack(ListSpec spec);
    }
}
