/*
 * Shows favorites in a five-tab ViewPager of friends, posts, links, photos and videos, with a
 * title strip colored from theme attributes. The static pos field records the selected tab through
 * the page listener and is restored as the starting page whenever any instance builds its view.
 * The fragment is retained across activity re-creation. When a retained instance builds its view
 * again, it removes itself and opens a new instance.
 */
package com.sydatec.vk.fragmenst;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.sydatec.vk.lib.lib;
import com.sydatec.vk.miro.ActivityMainScreen;
import com.sydatec.vk.simple.fragment.FavoriteFriends;
import com.sydatec.vk.simple.fragment.FavoriteLink;
import com.sydatec.vk.simple.fragment.FavoritePhoto;
import com.sydatec.vk.simple.fragment.FavoritePost;
import com.sydatec.vk.simple.fragment.FavoriteVideo;

import mi.vslav.miro.R;

public class FavoriteFragment extends Fragment {
    ViewPager mViewPager;
    AQuery favoriteQuery;
    /**
     * Static, so the last tab survives re-creation of the fragment and is shared by every
     * instance.
     */
    static int pos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState == null)
            if (getArguments() != null) {
                getArguments();
            } else {
                getActivity().getIntent().getExtras();
            }
        // Retaining keeps fields such as mViewPager across activity re-creation, which the check
        // below relies on.
        setRetainInstance(true);
        View vi = inflater.inflate(R.layout.fragment_favorite, null);

        // A non-null pager means this retained instance has already built its view once. It is
        // removed, the back stack is popped, and a new FavoriteFragment is passed to
        // ChangeMidFragmenTo.
        if (mViewPager != null) {
            ActivityMainScreen._instance.getSupportFragmentManager().beginTransaction().remove(this).commit();
            ActivityMainScreen._instance.getSupportFragmentManager().popBackStack();

            ActivityMainScreen.ChangeMidFragmenTo(FavoriteFragment.newInstance());
        }
        // Uses the child fragment manager, so the tab fragments belong to this fragment rather
        // than to the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        favoriteQuery = new AQuery(vi);
        mViewPager = (ViewPager) favoriteQuery.id(R.id.pager).getView();
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Restores the tab last selected in any instance, or tab 0 on first use.
        mViewPager.setCurrentItem(pos);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                pos = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        PagerTitleStrip PT = (PagerTitleStrip) favoriteQuery.id(R.id.srt).getView();


        // The theme attributes resolve to color resources, so the strip follows the active theme.
        vi.findViewById(R.id.srt).setBackgroundColor(getActivity().getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.global_alpha)));
        PT.setTextColor(getActivity().getResources().getColor(lib.getIntFromTheme(getActivity(), R.attr.head_text_color)));

        return vi;
    }

    public static FavoriteFragment newInstance() {
        FavoriteFragment ef = new FavoriteFragment();
        Bundle args = new Bundle();
        ef.setArguments(args);
        return ef;
    }


    /**
     * Builds each tab fragment on demand; getCount, getItem and getPageTitle must agree on
     * positions 0 to 4.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return FavoriteFriends.newInstance();
                case 1:
                    return FavoritePost.newInstance();
                case 2:
                    return FavoriteLink.newInstance();
                case 3:
                    return FavoritePhoto.newInstance();
                case 4:
                    return FavoriteVideo.newInstance();
                default:
                    return null;

            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_section1);
                case 1:
                    return getString(R.string.title_section2);
                case 2:
                    return getString(R.string.title_section3);
                case 3:
                    return getString(R.string.title_section4);
                case 4:
                    return getString(R.string.title_section5);
            }
            return null;
        }
    }
}
