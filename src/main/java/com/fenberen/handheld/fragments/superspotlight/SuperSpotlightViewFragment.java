/*
 * A MainHomeFragment that, when built with a system label and spotlight types, marks itself as a
 * page inside a parent controller. It then leaves the current fragment enum and the action bar to
 * that parent. The flag survives re-creation through the saved instance state, because the
 * no-argument constructor leaves it false.
 */
package com.fenberen.handheld.fragments.superspotlight;

import android.os.Bundle;

import com.fenberen.core.NavDrawerActivity;
import com.fenberen.handheld.fragments.MainHomeFragment;
import com.fenberen.utils.Logging;

public class SuperSpotlightViewFragment extends MainHomeFragment  implements Logging.MessageLogger {

	private final String TAG = SuperSpotlightViewFragment.class.getSimpleName();
	public static final String BUNDLE_KEY_SPOTLIGHT = "spotlightData";
	public boolean qLogging = false;

	private static final String STATE_HAS_PARENT_CONTROLLER = "hasParentControllerFragment";

	/**
	 * True only after the two-argument constructor, or when restored as true.
	 */
	private boolean qHasParentControllerFragment = false;

	public SuperSpotlightViewFragment()
	{
		super();
	}

	public SuperSpotlightViewFragment(String pSystemLabel, String[] pSpotlightTypes)
	{
		super(pSystemLabel, pSpotlightTypes);
		this.qHasParentControllerFragment = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A page that the system re-creates through the no-argument constructor gets its flag back.
		if (savedInstanceState != null)
			qHasParentControllerFragment = savedInstanceState.getBoolean(STATE_HAS_PARENT_CONTROLLER);
		// Restored ahead of super.onCreate, so the overrides below read the right flag from the
		// start of creation.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_HAS_PARENT_CONTROLLER, qHasParentControllerFragment);
	}

	@Override
	protected void setCurrentFenberenFragmentEnum(NavDrawerActivity.FenberenFragmentEnum pFragmentEnum)
	{
		if(!qHasParentControllerFragment)
			super.setCurrentFenberenFragmentEnum(pFragmentEnum);
	}

	@Override
	public void setActionBarLayout() {
		if(!qHasParentControllerFragment)
			super.setActionBarLayout();
	}

	/**
	 * Utility routine to log messages if necessary.
	 *
	 * @param sLine  The message to log
	 * @param sLevel The Logging level
	 */
	@Override
	public void logMessage(String sLine, int sLevel) {
		if(qLogging)
			Logging.logInfoIfEnabled(TAG, sLine, sLevel);
	}
}
