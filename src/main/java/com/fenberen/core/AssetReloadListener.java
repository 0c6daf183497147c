package com.fenberen.core;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Interface to respond to any class that executes an asset reload operation.
 */
public interface AssetReloadListener {

    /**
     * The boolean result tells the requester whether the reload request was taken up.
     */
    boolean onAssetReloadRequested(String assetName);
    void onAssetReloadFailed(@Nullable Object data);
    void onAssetReloadComplete(HashMap response);

}
