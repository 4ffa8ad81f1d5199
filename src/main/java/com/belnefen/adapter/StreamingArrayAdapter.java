/*
 * Shows streaming mixes in a list, each row with the mix name, its description and a cover image
 * loaded by AlbumArtLoader. getView reuses recycled rows. The ViewHolder is kept under a keyed
 * tag, while the default tag holds the Mix last bound, so a recycled row already showing the same
 * mix is returned untouched.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.api.model.ArtworkLookup;
import com.belnefen.api.model.Mix;
import com.belnefen.dct.R;
import com.belnefen.utils.AlbumArtLoader;
import com.belnefen.utils.PreferencesHelper;

import java.util.ArrayList;

public final class StreamingArrayAdapter extends ArrayAdapter<Mix> {
	/**
	 * The same list passed to the superclass, and the one getCount reads.
	 */
	private ArrayList<Mix> items = null;
	private Context context = null;
	public AlbumArtLoader imageLoader = null;

	public StreamingArrayAdapter(Context aContext, ArrayList<Mix> objects) {
		super(aContext, R.layout.streaming_list_item, objects);
		items = objects;
		context = aContext;
        imageLoader = new AlbumArtLoader(context, null);
        // Loaded images fade in, with a fade duration of 200.
        imageLoader.crossFade = true;
        imageLoader.fadeDuration = 200;
	}

	public final static class ViewHolder {
        public long id;
        public TextView mainText;
		public TextView subText;
		public ImageView background;
    }

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		View view = null;
		ViewHolder mHolder = null;
		Mix aMix = items.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.streaming_list_item, parent, false);

			mHolder = new ViewHolder();

			mHolder.mainText = (TextView) view.findViewById(R.id.mainText);
			mHolder.subText = (TextView) view.findViewById(R.id.subText);
			mHolder.background = (ImageView) view.findViewById(R.id.streaming_bg);

			view.setTag("StreamingArrayAdapter".hashCode(), mHolder);
		} else {
			// Skips rebinding and a new image load when equals says the recycled row already shows
			// this mix.
			Mix prev = (Mix) convertView.getTag();
			if (prev.equals(aMix)) {
				return convertView;
			}
			view = convertView;
			mHolder = (ViewHolder) view.getTag("StreamingArrayAdapter"
					.hashCode());
		}

		mHolder.id = aMix.getId();

		String name = aMix.getName();
		String desc = (String)aMix.getAttribute("description");
		// Empty or null values clear the text views, so a reused row shows nothing of its last mix.
		if ((name != null) && (name.length() > 0))
			mHolder.mainText.setText(name);
		else
			mHolder.mainText.setText("");
		if ((desc != null) && (desc.length() > 0))
			mHolder.subText.setText(desc);
		else
			mHolder.subText.setText("");

		// The cover lookup depends on PreferencesHelper.isStreamingNsfw. A lookup without an sq250
		// entry starts no load, while no lookup at all starts a load with only the mix id.
		ArtworkLookup artURI = aMix.getCoverUrl(PreferencesHelper.isStreamingNsfw(context));
		if(artURI != null){
			String imgUrl = (String)artURI.getAttribute("sq250");
			if(imgUrl != null) {
				AlbumArtLoader.LoadRequest lRequest = new AlbumArtLoader.LoadRequest();
				lRequest.uri = Uri.parse(imgUrl);
				lRequest.albumId = aMix.getId();
				imageLoader.loadMode = 18;
				imageLoader.loadBitmap(lRequest, mHolder.background);
			}

		}else {
            AlbumArtLoader.LoadRequest lRequest = new AlbumArtLoader.LoadRequest();
            lRequest.uri = null;
            lRequest.albumId = aMix.getId();
            imageLoader.loadMode = 18;
            imageLoader.loadBitmap(lRequest, mHolder.background);
		}
		// Recorded for the equality check on the next reuse of this view.
		view.setTag(aMix);
		return view;
	}
}
