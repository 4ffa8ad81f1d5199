/*
 * Shows a fixed list of six library categories and turns a tap on a row into a call on the hosting
 * activity. The activity is taken as the CategorySelectListener when the fragment attaches, and
 * the rows are built from string resources once the activity exists. onListItemClick then maps
 * each row position to a category type number and key column, or to onBrowseAll for the last row.
 */
package com.belnefen.library2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnefen.dct.R;

public final class CategoryListFragment extends ListFragment {

    /**
     * The hosting activity, cast in onAttach; the cast throws ClassCastException if the activity
     * does not implement CategorySelectListener.
     */
    CategorySelectListener callbacks;

    /**
     * This interface is implemented by the hosting Activity.
     * We can pass information back to the activity by calling its functions.
     */
    public interface CategorySelectListener {
        /**
         * type is the numeric category code picked in onListItemClick (1, 2, 3, 13 or 4),
         * keyColumn is null for composers and genres, and title is the row's localized label.
         */
        void onCategorySelected(int type, String keyColumn, String title);
        void onBrowseAll();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.callbacks = (CategorySelectListener) activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One row per category, in the order onListItemClick reads them.
        Resources resources = getResources();
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {
                resources.getString(R.string.artists), resources.getString(R.string.albums),
                resources.getString(R.string.songs), resources.getString(R.string.composers),
                resources.getString(R.string.genres), resources.getString(R.string.browse_all)}));
    }
    @Override
    public final void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        // The title is reset each time this list comes back to the front, since
        // LibraryDetailFragment sets the action bar to its own model title in its onResume.
        activity.getSupportActionBar().setTitle(R.string.category);
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        String title;
        Resources resources = this.getActivity().getResources();
        // Positions follow the array order set in onActivityCreated; for example tapping the
        // second row, position 1, sends type 2 with key column "album" and the localized Albums
        // title. Any position past 5 does nothing.
        switch (position) {

            case 0: {
                title = resources.getString(R.string.artists);
                this.callbacks.onCategorySelected(1, "artist", title);
                break;
            }

            case 1: {
                title = resources.getString(R.string.albums);
                this.callbacks.onCategorySelected(2, "album", title);
                break;
            }

            case 2: {
                title = resources.getString(R.string.songs);
                this.callbacks.onCategorySelected(3, "song", title);
                break;
            }

            case 3: {
                title = resources.getString(R.string.composers);
                this.callbacks.onCategorySelected(13, null, title);
                break;
            }

            case 4: {
                title = resources.getString(R.string.genres);
                this.callbacks.onCategorySelected(4, null, title);
                break;
            }

            case 5: {
                this.callbacks.onBrowseAll();
                break;
            }

            default: {
                break;
            }
        }
    }
}
