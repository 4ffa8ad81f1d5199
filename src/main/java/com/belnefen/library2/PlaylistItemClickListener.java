/*
 * Handles a tap in the add-to-playlist dialog: it dismisses the dialog, adds the tracks described
 * by the ListSpec to the tapped playlist, whose id is read from the row view's tag as a Long, and
 * shows a confirmation toast. LibraryDetailFragment creates one per dialog, passing itself, the
 * dialog and the spec.
 */
package com.belnefen.library2;

import android.app.Dialog;
import android.content.ContentResolver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belnefen.dct.R;
import com.belnefen.playlist.ListSpec;
import com.belnefen.utils.PlaylistUtils;

final class PlaylistItemClickListener implements AdapterView.OnItemClickListener {

  final LibraryDetailFragment fragment;
  final Dialog dialog;
  final ListSpec spec;

  PlaylistItemClickListener(LibraryDetailFragment fragment, Dialog dialog, ListSpec spec) {
    this.fragment = fragment;
    this.dialog = dialog;
    this.spec = spec;
  }

  @Override
  public final void onItemClick(AdapterView<?> mainList, View itemView, int position, long id) {
    this.dialog.dismiss();
    ContentResolver resolver = this.fragment.getActivity().getContentResolver();
    PlaylistUtils.addTracksFromFilter(resolver, (Long) itemView.getTag(), this.spec);
    String message = this.fragment.getString(R.string.add_playlist_complete);
    Toast.makeText(this.fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
  }
}
