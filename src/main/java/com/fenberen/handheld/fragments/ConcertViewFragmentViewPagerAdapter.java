/*
 * Pages a ViewPager through a caller-supplied list of fragments that the adapter holds by
 * reference, so changes to that list change the pages. Every page is reported as changed, so after
 * notifyDataSetChanged the pager calls destroyItem for each one. destroyItem then removes only
 * fragments whose position is past the new count, and the rest stay attached and are shown again.
 */
package com.fenberen.handheld.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ConcertViewFragmentViewPagerAdapter extends FragmentPagerAdapter {
    public FragmentManager mfm;
    public ArrayList<Fragment> viewPagerFragments;

    public ConcertViewFragmentViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> inViewPagerFragments) {
        super(fm);
        viewPagerFragments = inViewPagerFragments;
        mfm = fm;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // If the list shrank from 4 to 3 pages, only the fragment at position 3 is removed;
        // positions 0 to 2 are kept.
        if (position >= getCount()) {
            FragmentTransaction trans = mfm.beginTransaction();

            trans.remove((Fragment) object);
            trans.commit();
        }
    }

    /**
     * Returns the fragment tags in list order; a fragment not yet added has a null tag.
     */
    String[] exportFragTags()
    {
        String[] stringTags = new String[viewPagerFragments.size()];
        for (int i=0; i < viewPagerFragments.size(); i++)
        {
            stringTags[i] = viewPagerFragments.get(i).getTag();

        }
        return stringTags;
    }

    @Override
    public int getCount() {
        if (viewPagerFragments!=null)
            return viewPagerFragments.size();
        else
            return 0;
    }



    @Override
    public Fragment getItem(int position) {
        return viewPagerFragments.get(position);
    }

    @Override
    //this is needed to force the fragments in the pager to refresh themselves when moving to a different one
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }




}
