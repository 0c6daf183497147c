/*
 * Subclass activities get a window with no title bar, because the feature is requested before the
 * base activity's setup runs.
 */
package com.fenberen.fenberenGTV;

import android.os.Bundle;
import android.view.Window;

//=================================================================================================
// Base class for activities shown without a title bar
//=================================================================================================
public abstract class FenberenActivityAsDialogGTV extends FenberenActivityGTV {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
