package com.fenberen.handheld.fragments;

import androidx.fragment.app.Fragment;

import com.fenberen.core.AssetReloadListener;

import java.util.HashMap;

/**
 * An abstract Fragment class with default implementations for the
 * implemented methods leaving it up to the subclasses to override only the
 * method that they are prepared to deal with.  
 */
public abstract class AssetReloadFragment extends Fragment implements
		AssetReloadListener {
	
	/**
	 * Base fragment whose reload callbacks do nothing by default, and whose reload request reports
	 * false, so subclasses override only the ones they handle.
	 */
	protected AssetReloadListener qAssetReloadListener;

	@Override
	public boolean onAssetReloadRequested(String artistId) {return false;}

	@Override
	public void onAssetReloadComplete(HashMap model_data) {}

	@Override
	public void onAssetReloadFailed(Object result) {}

}
