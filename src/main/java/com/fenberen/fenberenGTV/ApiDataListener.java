/*
 * Callbacks a screen implements to toggle loading, network-lost and empty layouts, and to reload.
 */
package com.fenberen.fenberenGTV;

public interface ApiDataListener {
    void showLoadingLayout();
    void hideLoadingLayout();
    void onReloadDataFromApi();
    void onReloadUi();
    void hideNetworkLostLayout();
    void showNetworkLostLayout();
    void hideNoContentLayout();
    void showNoContentLayout();
}
