package com.fenberen.fenberenGTV.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView that remembers its last selected position so focus can be returned to it
 *
 */
public class ListViewKeepFocus extends ListView {

    public static final int FOCUS_FIRST_ITEM = 0;
    public static final int FOCUS_LAST_ITEM = 1;
    /**
     * Public and updated only by the selection listener, and it holds 0 until an item has been
     * selected.
     */
    public int mLastSelectedPosition = 0;

    public ListViewKeepFocus(Context context) {
        super(context);
    }

    public ListViewKeepFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewKeepFocus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tracks the last selected position of the list
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This replaces any selection listener set before inflation finished, and a later call to
        // setOnItemSelectedListener replaces this tracking.
        setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections with no item view are ignored so the remembered position stays put.
                if (view != null) {
                    mLastSelectedPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sets the first item to be selected, requests focus on the ListView
     */
    public void requestFocusFirstItem() {
        setSelection(0);
        requestFocus();
        playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
    }

    /**
     * Sets mLastSelectedPosition to be checked, requests focus on the ListView
     */
    public void requestFocusLastItem() {
        // This marks the remembered row checked but does not change the current selection.
        setItemChecked(mLastSelectedPosition, true);
        requestFocus();
        playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
    }
}
