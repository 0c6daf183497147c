/*
 * Custom button whose background drawable and text color follow two inputs: keyboard focus and a
 * selected flag that callers set. The constructors apply the resting look. onFocusChanged swaps in
 * the focused look, or restores the resting look when focus leaves. setSelectedState records the
 * flag and repaints for the current focus.
 */
package com.fenberen.fenberenGTV.uiutils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenberen.coreGTV.R;

/**
 * Normal existing Button, with a white rounded rectangle around it. Focus and the
 * selected state swap the background and switch the text color between white and black.
 *
 */
public class ButtonWhiteBorderRounded extends Button {
    /**
     * Read by onFocusChanged when focus leaves, and changed only through setSelectedState.
     */
    private boolean isSelectedState = false;

    public ButtonWhiteBorderRounded(Context context) {
        super(context);
        init();
    }

    public ButtonWhiteBorderRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonWhiteBorderRounded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs right after construction while the flag is still false, so every new button starts with
     * the unselected background and white text. The padding values are pixels.
     */
    private void init() {
        setBackgroundResource(isSelectedState
                ? R.drawable.general_border_white_rounded_selected_solidwhite
                : R.drawable.general_border_white_rounded_unselected);
        setTextColor(getResources().getColor(isSelectedState ? R.color.black : R.color.white));
        setPadding(20, 0, 20, 0);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Focus wins over selection: the text is black on the focused background whether or not
        // the button is selected.
        if (gainFocus) {
            setBackgroundResource(R.drawable.general_border_white_rounded_selected);
            setTextColor(getResources().getColor(R.color.black));
        } else {
            setBackgroundResource(isSelectedState
                    ? R.drawable.general_border_white_rounded_selected_solidwhite
                    : R.drawable.general_border_white_rounded_unselected);
            setTextColor(getResources().getColor(isSelectedState ? R.color.black : R.color.white));
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setSelectedState(boolean selected) {
        isSelectedState = selected;
        // Selected and focused keeps the focused background, and selected but unfocused gets the
        // solid white one. Unselected always gets the unselected background, even while focused.
        setBackgroundResource(selected ?
                isFocused() ?
                        R.drawable.general_border_white_rounded_selected :
                        R.drawable.general_border_white_rounded_selected_solidwhite
                : R.drawable.general_border_white_rounded_unselected);
        setTextColor(getResources().getColor(selected ? R.color.black : R.color.white));
    }
}
