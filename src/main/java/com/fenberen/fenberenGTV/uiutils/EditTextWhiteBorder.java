/*
 * Text field for D-pad screens. Focus changes swap a white border drawable and switch the text and
 * hint color between blue and white, and key presses move focus or show or hide the soft keyboard.
 * onEditorAction and onKeyDown both go through toggleSoftKeyboard, which calls the system input
 * method service.
 */
package com.fenberen.fenberenGTV.uiutils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenberen.coreGTV.R;

/**
 * Normal existing EditText, with a white rectangle around it, and when in focus
 * the font becomes blue
 *
 */
public class EditTextWhiteBorder extends EditText  {

    public EditTextWhiteBorder(Context context) {
        super(context);
        init();
    }

    public EditTextWhiteBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWhiteBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.general_border_white_unselected);
    }

    /**
     * Any value other than View.VISIBLE hides the keyboard. Showing always reports true. Hiding
     * reports the result of hideSoftInputFromWindow, which is false when nothing was hidden, and
     * onKeyDown relies on that result.
     */
    private boolean toggleSoftKeyboard(int visibility) {

        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (visibility == View.VISIBLE) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            return true;
        } else {
            return imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Process On Enter key press
     * @param imeOptions the editor action code
     */
    @Override
    public void onEditorAction(int imeOptions) {
        // Hides the keyboard on Done before the default handling runs, so the editor action is
        // still delivered.
        if (imeOptions == EditorInfo.IME_ACTION_DONE) {
            toggleSoftKeyboard(View.GONE);
        }
        super.onEditorAction(imeOptions);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            setBackgroundResource(R.drawable.general_border_white_selected);
            setTextColor(getResources().getColor(R.color.blue_focused));
            setHintTextColor(getResources().getColor(R.color.blue_focused));
            // Puts the cursor after the last character, for example at index 5 for "hello", so
            // typing appends to the existing text.
            setSelection(getText().length());
        } else {
            setBackgroundResource(R.drawable.general_border_white_unselected);
            setTextColor(getResources().getColor(R.color.white));
            setHintTextColor(getResources().getColor(R.color.white));
        }

        // The border and colors are set before the superclass handles the focus change.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }


    /**
     * Moves focus with the D-pad up/down keys, shows the soft keyboard on the A button
     * and hides it on the B button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // When no view lies above, the key goes to the default key handling.
                if (focusSearch(FOCUS_UP) != null) {
                    // Consumes the key with the result of the focus request on the view found
                    // above.
                    return focusSearch(FOCUS_UP).requestFocus();
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // When no view lies below, this case falls through into KEYCODE_BUTTON_A. Pressing
                // Down at the bottom edge therefore opens the keyboard and consumes the key.
                if (focusSearch(FOCUS_DOWN) != null) {
                    return focusSearch(FOCUS_DOWN).requestFocus();
                }
            case KeyEvent.KEYCODE_BUTTON_A:
                toggleSoftKeyboard(View.VISIBLE);
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
                // When nothing was hidden, this falls through to the default case, so the B key
                // reaches the superclass handler.
                if (toggleSoftKeyboard(View.GONE)) {
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
