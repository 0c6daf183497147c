/*
 * Callback given a Context and named parameter values when triggered.
 */
package com.fenberen.utils;

import android.content.Context;

import java.util.HashMap;

public interface ActionListener {
	public void onActionTrigger(Context context, HashMap<String, Object> params);
}
