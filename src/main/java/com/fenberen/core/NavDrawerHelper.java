package com.fenberen.core;

import android.content.res.Configuration;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.utils.Logging;

/**
 * The NavDrawerHelper class.
 * 
 * This is a helper class that should facilitate reuse of the NavDrawer classes and their use
 * and control.  It sets up the drawer layout and toggle of a NavDrawerActivity and exposes
 * the drawer layout for fragments that need access to it.
 */
public class NavDrawerHelper 
{
	private static final String TAG = NavDrawerHelper.class.getSimpleName();
	
	/**
	 * Slide offset runs from 0 when closed to 1 when fully open.
	 */
	private float mCurrentDrawerSlideOffset = 0f;
	
	private Toolbar mFenberenNavDrawerActivityToolbar;
	public DrawerLayout mDrawerLayout;
	public ActionBarDrawerToggle mDrawerToggle;
	private boolean mIsDrawerOpening = false;
	private NavDrawerActivity mFenberenNavDrawerActivity;
	
	/**
	 * NavDrawerHelper constructor
	 * 
	 * @param navDrawerActivity the activity that this helper class is helping
	 */
	public NavDrawerHelper(NavDrawerActivity navDrawerActivity)
	{
		mFenberenNavDrawerActivity = navDrawerActivity;
		init();
	}

	/**
	 * Init method for NavDrawerHelper
	 * 
	 */
	private void init()
	{
		// Lookup the necessary views off of the activity
		mDrawerLayout = (DrawerLayout) mFenberenNavDrawerActivity.findViewById(R.id.navdrawer_root_layout);
		// Both views must exist in the activity's layout, and a support action bar must already be
		// set, or the code below throws NullPointerException.
		mFenberenNavDrawerActivityToolbar = (Toolbar)mFenberenNavDrawerActivity.findViewById(R.id.fenberenToolbar);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mFenberenNavDrawerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mFenberenNavDrawerActivity.getSupportActionBar().setHomeButtonEnabled(true);
		
		// Passing 0 for both strings means no open or close accessibility description is supplied.
		mDrawerToggle = new ActionBarDrawerToggle(mFenberenNavDrawerActivity, mDrawerLayout, mFenberenNavDrawerActivityToolbar, 
				0, 0)
		{
			// Compares with the previous offset to find the slide direction. A growing offset
			// means opening, and the action bar is shown again in case video playback hid it.
			private void getCurrentDrawerSlideDelta(float slideOffset)
			{
				if (slideOffset > mCurrentDrawerSlideOffset)
				{
					mIsDrawerOpening = true;
					if (!(mFenberenNavDrawerActivity.getSupportActionBar().isShowing()))
					{
						mFenberenNavDrawerActivity.getSupportActionBar().show();
					}
				}	
				else
				{
					mIsDrawerOpening = false;
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView)
			{
				Logging.logInfoIfEnabled(TAG, "onDrawerClosed", Log.DEBUG);

				// This block will detect if a VideoPlayingFragment is active in the main content area of the screen
				// at the time the drawer is being closed.  In landscape mode the action bar and/or system
				// UI could be visible, so the hiding of them is re-checked once the drawer is closed.
				if (mFenberenNavDrawerActivity.mCurrentDynamicFenberenFragment instanceof VideoPlayingFragment) {
				    
				    VideoPlayingFragment videoPlayingFragment = (VideoPlayingFragment)mFenberenNavDrawerActivity.mCurrentDynamicFenberenFragment;
				    
				    videoPlayingFragment.checkHideUIDuringVideoPlayback();

				    int deviceOrientation = mFenberenNavDrawerActivity.getResources().getConfiguration().orientation;
				    // The action bar and system UI are hidden again in portrait, or in landscape
				    // only when full-screen video is forced.
				    if ((deviceOrientation == Configuration.ORIENTATION_PORTRAIT) || 
				            ((deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) && (mFenberenNavDrawerActivity.allThingsVideo.getForceFullScreenVideo())))
				    {
				        videoPlayingFragment.checkHideActionBarDuringVideoPlayback();
				        videoPlayingFragment.checkHideSystemUiDuringVideoPlayback();    				        
				    }
				}	
			}
			
			@Override
			public void onDrawerOpened(View drawerView)
			{
				// Nothing to do when the drawer opens.
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// The super call keeps the toggle's hamburger icon animating with the slide.
				super.onDrawerSlide(drawerView, slideOffset);
			
				getCurrentDrawerSlideDelta(slideOffset);
				
				// Stored after the comparison, so the next slide event is measured against this
				// one.
				mCurrentDrawerSlideOffset = slideOffset;
			}
		};
		
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// The toggle is the drawer's only listener; setting another listener would replace it and
		// stop these callbacks.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	/**
	 * Convenience method to get a boolean value representing if the drawer
	 * is open or not
	 * 
	 * @return <code>Boolean</code> true if the drawer is open
	 *                              false if the drawer is closed
	 */
	public boolean isDrawerOpen()
	{
		if (mDrawerLayout.isDrawerOpen(Gravity.START))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Convenience method to close the drawer
	 */
	public void closeDrawer()
	{
		mDrawerLayout.closeDrawer(Gravity.START);
	}
	
	/**
	 * Convenience method to open the drawer
	 */
	public void openDrawer()
	{
		mDrawerLayout.openDrawer(Gravity.START);
	}
	
	/**
	 * Convenience method to toggle the drawer if you don't want to, or don't 
	 * know the state of the drawer
	 */
	public void toggleDrawer()
	{
		if (isDrawerOpen())
		{
			closeDrawer();
		}
		else
		{
			openDrawer();
		}
	}
	
	/**
	 * Method to get a handle of the drawer layout for other 
	 * fragments.
	 * 
	 * @return the drawer layout
	 */
	public DrawerLayout getDrawerLayoutView()
	{
		return mDrawerLayout;
	}

	/**
	 * Synchronized getter for whether the drawer is currently opening
	 */
	public synchronized boolean getIsDrawerOpening() {
		// The flag is written from the drawer callbacks without holding the lock, so
		// synchronization here orders only the reads.
		Logging.logInfoIfEnabled(TAG, "getIsDrawerOpening :: Invoked...isDrawerOpening = " + Boolean.toString(mIsDrawerOpening), Log.DEBUG);
	    return mIsDrawerOpening;
	}
	
	
}
