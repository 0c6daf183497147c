package com.fenberen.core.video;

import com.fenberen.core.AssetReloadListener;

import java.util.HashMap;

/**
 * Listener that receives the item map after an asynchronous reload of video assets.
 */

public interface VideoAssetReloadListener extends AssetReloadListener
{
    /**
     * Called when the video assets have finished loading.
     *
     * @param videoItemMap Contains the currently loaded itemMap
     */
    void onVideoAssetReloadComplete(HashMap videoItemMap, boolean visualFeedbackEnabledIfSingleActivity);
}
