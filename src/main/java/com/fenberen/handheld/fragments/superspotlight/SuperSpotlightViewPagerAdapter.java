/*
 * Pager adapter that turns the "spotlight_tiers" array in a SpotlightTiers map into one
 * SpotlightGridViewFragment per tier, each titled by the tier title at the same index. It keeps
 * its own SparseArray of live page fragments, added in instantiateItem and removed in destroyItem.
 * The controller uses that array to forward hidden changes, and setPrimaryItem uses it to tell
 * each page whether it is the current one.
 */
package com.fenberen.handheld.fragments.superspotlight;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.syrelia.json.SpotlightTiers;
import com.fenberen.utils.Logging;

import java.util.HashMap;

public class SuperSpotlightViewPagerAdapter extends FragmentStatePagerAdapter implements Logging.MessageLogger {

    private final String TAG = SuperSpotlightViewPagerAdapter.class.getSimpleName();
    private final boolean qLogging = false;

    /**
     * Tier entries from the constructor's map: each is a HashMap whose "system_label" names a
     * page, and the array length is the page count.
     */
    Object[] qSpotlights;
    SpotlightTiers qSpotlightTiers;
    /**
     * Every page gets the same two type strings.
     */
    String[] spotlightTierTypes = new String[]{"concerts", "tracks"};
    private SparseArray<SpotlightGridViewFragment> qViewPagerFragments = new SparseArray<SpotlightGridViewFragment>();


    public SuperSpotlightViewPagerAdapter(FragmentManager pFragmentManager, SpotlightTiers pSpotlightTiers) {
        super(pFragmentManager);
        qSpotlightTiers = pSpotlightTiers;
        // Requires a non-null tiers map holding an Object[] under "spotlight_tiers"; the
        // controller builds this adapter only after checking the map.
        qSpotlights = (Object[]) qSpotlightTiers.getSpotlightTiersMap().get("spotlight_tiers");
    }

    public void updateData(SpotlightTiers pSpotlightTiers) {
        qSpotlightTiers = pSpotlightTiers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return qSpotlights.length;
    }

    @Override
    public
    CharSequence getPageTitle(int position) {
        // Titles and tier entries are matched by index, so the titles array needs at least as many
        // entries as qSpotlights.
        return qSpotlightTiers.getSpotlightTierTitles()[position];
    }

    @Override
    public SpotlightGridViewFragment getItem(int position) {
        HashMap currentSpotlight = (HashMap) qSpotlights[position];
        return SpotlightGridViewFragment.newInstance(currentSpotlight.get("system_label").toString(), spotlightTierTypes);
    }


    @Override
    public Object instantiateItem(ViewGroup vPager, int position) {
        // The superclass may hand back a fragment it already holds instead of a new one from
        // getItem; either way the fragment is registered under its position.
        SpotlightGridViewFragment spotlightFragment = (SpotlightGridViewFragment) super.instantiateItem(vPager, position);
        qViewPagerFragments.put(position, spotlightFragment);
        return spotlightFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        qViewPagerFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public SpotlightGridViewFragment getRegisteredFragment(int position) {
        return qViewPagerFragments.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Runs on each primary-page update, so the current-page flag follows swipes.
        updateCurrentViewPagerValueForAll((Fragment) object);
    }

    /**
     * Utility routine that ensures that all cached fragments and their children fragments views are given the current
     * value of the parent viewPager fragment...and get notified of changes to it....
     *
     * @param pSpotlightToAllowGalleryPlayback the fragment that is now the current page
     */
    public void updateCurrentViewPagerValueForAll(Fragment pSpotlightToAllowGalleryPlayback) {
        //have to use the external `qViewPagerFragments` to retrieve the active fragments.
        SpotlightGridViewFragment fm = null;
        // Walks the tracked fragments and changes the current-page flag only where it differs.
        // With pages 0, 1 and 2 live and page 1 primary, page 1 gets true and pages 0 and 2 get
        // false; a fragment that already holds the right value is left alone and not logged.
        boolean toggleGallery = false;
        for (int i = 0; i < getCurrentViewPagerFragments().size(); i++) {
            fm = qViewPagerFragments.valueAt(i);
            if (fm != null) {
                toggleGallery = (fm.equals(pSpotlightToAllowGalleryPlayback));
                if (fm.getIsCurrentViewPagerFragment() != toggleGallery) {
                    logMessage("updateCurrentViewPagerValueForAll :: sfn = [" + fm.getSpotlightSystemLabel() + "], toggleGallery = [" + toggleGallery + "]", toggleGallery ? Log.DEBUG : Log.WARN);
                    fm.setCurrentViewPagerFragment(toggleGallery);
                }
            }
        }
    }

    public void dispatchOnHiddenChanged(boolean hidden) {
        // Forwards the parent's hidden change to every tracked page fragment, not only the visible
        // one.
        for (int i = 0; i < qViewPagerFragments.size(); i++)
            qViewPagerFragments.valueAt(i).onHiddenChanged(hidden);
    }

    public SparseArray getCurrentViewPagerFragments() {
        return qViewPagerFragments;
    }

    @Override
    public void logMessage(String sLine, int sLevel) {
        if (qLogging)
            Logging.logInfoIfEnabled(TAG, sLine, sLevel);
    }

}
