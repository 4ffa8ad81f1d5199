/*
 * Hosts five library tabs in a swipeable pager: songs, albums, artists and genres lists built from
 * ListSpecs, plus a folder browser. onCreateView creates the child fragments, adds them with their
 * titles to a TabPagerAdapter, links the TabLayout to the pager and selects the tab at
 * selectedTab. On each later tab change mediaType is set from the tab position, message 10 is sent
 * to the hosting activity's Handler.Callback in place of any pending one, and the pager is moved
 * to match.
 */
package com.belnefen.library2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnefen.dct.R;
import com.belnefen.playlist.ListSpec;
import com.belnefen.view.AlbumArtViewPager;

import java.util.ArrayList;
import java.util.List;

public final class MainTabsFragment extends Fragment {
    //Context
    Context context;

    // Views
    public TabLayout tabLayout;
    private AlbumArtViewPager viewPager;

    // Child fragments to be shown in each view of the pager.
    private LibraryFragment songsFragment;
    private LibraryFragment albumsFragment;
    private LibraryFragment artistsFragment;
    private LibraryFragment genresFragment;
    private FolderBrowserFragment foldersFragment;

    //Handler
    private Handler handler;

    //Details
    public int mediaType = 3;
    /**
     * Index of the tab selected when the view is built; tab changes do not update it.
     */
    public int selectedTab = 0;

    public static MainTabsFragment newInstance() {
        return new MainTabsFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        handler = new Handler((Handler.Callback) getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        //Create sub tab Fragments

        ListSpec.Builder songsBuilder = new ListSpec.Builder();
        songsBuilder.exeScreen = 1;
        songsBuilder.type = 3;
        songsBuilder.title = this.getString(R.string.songs);
        songsFragment = LibraryFragment.newInstance(songsBuilder.build());

        ListSpec.Builder albumsBuilder = new ListSpec.Builder();
        albumsBuilder.exeScreen = 1;
        albumsBuilder.type = 2;
        albumsBuilder.title = this.getString(R.string.albums);
        albumsFragment = LibraryFragment.newInstance(albumsBuilder.build());


        ListSpec.Builder artistsBuilder = new ListSpec.Builder();
        artistsBuilder.exeScreen = 1;
        artistsBuilder.type = 1;
        artistsBuilder.title = this.getString(R.string.artists);
        artistsFragment = LibraryFragment.newInstance(artistsBuilder.build());

        ListSpec.Builder genresBuilder = new ListSpec.Builder();
        genresBuilder.exeScreen = 1;
        genresBuilder.type = 4;
        genresBuilder.title = this.getString(R.string.genres);
        genresFragment = LibraryFragment.newInstance(genresBuilder.build());

        foldersFragment = new FolderBrowserFragment();




        //Set up the viewpager with fragments

        this.viewPager = (AlbumArtViewPager) view.findViewById(R.id.viewpager);

        this.viewPager.setPagingEnabled(true);
        // A limit of 6 is more than the five pages, so every page stays alive once created and
        // switching tabs does not rebuild their lists.
        this.viewPager.setOffscreenPageLimit(6);
        // The child fragment manager makes the pages belong to this fragment, so they are saved
        // and removed along with it.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
        pagerAdapter.addFragment(this.songsFragment, this.getString(R.string.songs));
        pagerAdapter.addFragment(this.albumsFragment, this.getString(R.string.albums));
        pagerAdapter.addFragment(this.artistsFragment, this.getString(R.string.artists));
        pagerAdapter.addFragment(this.genresFragment, this.getString(R.string.genres));
        pagerAdapter.addFragment(this.foldersFragment, this.getString(R.string.folders));
        this.viewPager.setAdapter(pagerAdapter);


        //Create sub tab navigation that follows the view pager's pages

        this.tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's page titles, so it has to run
        // after setAdapter.
        this.tabLayout.setupWithViewPager(this.viewPager);



        // Select the initial tab
        TabLayout.Tab tabOfInterest =
                this.tabLayout.getTabAt(this.selectedTab);
        // The first selection happens before the listener below is set, so it sends no message 10.
        tabOfInterest.select();

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab sets the same action bar title.
                String title = getResources().getString(R.string.drawerview_music);
                switch (tab.getPosition()) {
                    case 0:
                        mediaType = 3;
                        break;
                    case 1:
                        mediaType = 2;
                        break;
                    case 2:
                        mediaType = 1;
                        break;
                    case 3:
                        mediaType = 4;
                        break;

                    case 4:
                        mediaType = 14;
                        break;
                }
                // Removing first leaves at most one message 10 queued, even when tabs change
                // quickly.
                handler.removeMessages(10);
                handler.sendEmptyMessage(10);
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setTitle(title);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // This adapter translates a set of Fragments into a set of view pages.
    final class TabPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int idx) {
            // Returns the instance made in onCreateView, so the pager gets the same fragment
            // object for a page each time it asks.
            return this.fragments.get(idx);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged
            // and rebuild it.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        /**
         * Fragments and titles are appended together, so index i of each list belongs to page i.
         */
        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }

}
