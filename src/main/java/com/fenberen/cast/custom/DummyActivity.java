/*
 * An activity that finishes itself right after creation and shows nothing.
 */
package com.fenberen.cast.custom;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
