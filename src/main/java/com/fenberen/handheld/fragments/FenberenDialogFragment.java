/*
 * Serves as a base dialog that stacks child fragments inside one content frame and records in
 * activeFragmentsList the id returned by each child transaction's commit. onCreate rebuilds that
 * list from the child back stack and applies a style and theme taken from the arguments.
 * onCreateDialog picks the window animations, onCreateView and onViewCreated inflate the shared
 * layout and size its content frame, and onConfigurationChanged resizes it. runFragmentTransaction
 * pushes a child, and the key listener set in onActivityCreated pops one child per back press
 * while more than one is recorded. Two helpers forward analytics calls to AnalyticsUtils.
 */
package com.fenberen.handheld.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.LinkedList;

public abstract class FenberenDialogFragment extends DialogFragment implements FenberenDialogFragmentTransactionInterface {

	public static final String TAG = FenberenDialogFragment.class.getSimpleName();

	/**
	 * Argument keys read in onCreate; a style and theme are applied only when both values are
	 * nonzero.
	 */
	public static final String DIALOG_FRAGMENT_STYLE_TYPE = "type";
	public static final String DIALOG_FRAGMENT_THEME = "theme";
	public static final String DIALOG_FRAGMENT_REDIRECT = "redirect";

	// Variables to keep track of active fragments
	private LinkedList<Integer> activeFragmentsList;

	/**
	 * Sets the height of the dialog content frame; in landscape it fills the parent.
	 * @param configuration the current configuration
	 */
	private void setContentFrameHeight(Configuration configuration) {
		// The view can be absent when a configuration change arrives before onCreateView or after
		// the view is destroyed; nothing is resized then.
		if(getView() != null) {
			final View contentFrameView = getView().findViewById(R.id.dialog_fragment_content_frame);

			if(contentFrameView != null) {
				// getDimension returns pixels as a float, which the cast below truncates, so
				// 300.75 becomes 300. In landscape, MATCH_PARENT (-1) passes through the float as
				// -1.0 and casts back to -1, so the frame fills its parent.
				float height = getResources().getDimension(R.dimen.login_dialog_fragment_height);
				if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					height = ViewGroup.LayoutParams.MATCH_PARENT;
				}

				contentFrameView.getLayoutParams().height = (int)height;
			}
		}
	}

	/**
	 * Sets what style and theme the {@link DialogFragment} will apply.  The fragmentStyleType parameter can be a 0 or one of the
	 * DialogFragment style:
	 *
	 *   STYLE_NORMAL (0), STYLE_NO_TITLE (1), STYLE_NO_FRAME (2), STYLE_NO_INPUT (3)
	 *
	 * From the theme aspect, the dialogFragmentTheme param can be 0 or a defined style theme, like:
	 *
	 *   @android:style/Theme_Holo_Light_DialogWhenLarge.NoActionBar
	 *
	 * @param fragmentStyleType - See: DialogFragment.Style : STYLE_NORMAL, STYLE_NO_TITLE, STYLE_NO_FRAME, STYLE_NO_INPUT
	 * @param dialogFragmentTheme - See Android Themes for what can be done with this.
	 */
	private void setDialogFragmentStyleAndTheme(int fragmentStyleType, int dialogFragmentTheme) {
		// A theme of 0 skips setStyle altogether, so the style type is not applied on its own.
		if(dialogFragmentTheme != 0) {
			Logging.logInfoIfEnabled(TAG, "setDialogFragmentStyleAndTheme :: Setting dialog style. fragmentStyleType = " + Integer.toString(fragmentStyleType) + " / theme = " + Integer.toString(dialogFragmentTheme), 4);
			setStyle(fragmentStyleType, dialogFragmentTheme);
		}
		else {
			Logging.logInfoIfEnabled(TAG, "setDialogFragmentStyleAndTheme :: Not setting DialogFragment style.  The dialogFragmentTheme is 0!", 5);
		}
	}

	// Lifecycle Methods

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// The key listener is attached to every dialog, including one recreated from saved state.
		{
			// getDialog() is assumed non-null, which holds when the fragment is shown as a dialog,
			// because onCreateDialog runs before this callback.
			getDialog().setOnKeyListener(new Dialog.OnKeyListener() {

				final String tag = "Dialog.OnKeyListener :: ";

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					Logging.logInfoIfEnabled(TAG, tag + "OnKey keyCode == " + Integer.toString(keyCode) + " keyEvent = " + event.toString(), 4);
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							// Only ACTION_DOWN is acted on, so the matching ACTION_UP does not pop
							// a second child.
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								// With two children recorded, one press pops the child back stack
								// and leaves one entry. The next press returns false, so the
								// dialog's own back handling runs.
								if (activeFragmentsList.size() > 1) {
									// getFirst() returns an Integer, so this calls remove(Object)
									// and drops that value rather than an element by index. The
									// list size and the depth of the child back stack each drop by
									// one.
									activeFragmentsList.remove(activeFragmentsList.getFirst());
									getChildFragmentManager().popBackStack();
									return true;
								}
							}
							break;
						case KeyEvent.KEYCODE_BUTTON_A:
							// On TV builds the A button clicks the focused view. A focused
							// EditText returns false, so default key handling applies to it.
							if (FenberenApplication.isTVBuild()) {
								if (getView() != null && event.getAction() == KeyEvent.ACTION_DOWN) {
									View v = getView().findFocus();
									if(v != null) {
										if(v instanceof EditText) return false;

										v.performClick();
										return true;
									}
								}
							}
							break;
						default:
							break;
					}
					return false;
				}
			});
		}


	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentFrameHeight(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BackStackEntry.getId() is the same identifier that commit() returns in
		// runFragmentTransaction, so after recreation the list again holds one entry per child on
		// the restored back stack.
		activeFragmentsList = new LinkedList<>();
		for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
			activeFragmentsList.add(getChildFragmentManager().getBackStackEntryAt(i).getId());
		}

		// Load the dialog style and theme.
		if (getArguments() != null && getArguments().getInt(DIALOG_FRAGMENT_STYLE_TYPE) != 0 && getArguments().getInt(DIALOG_FRAGMENT_THEME) != 0) {
			// Reached only when both values are nonzero, so STYLE_NORMAL (0) or a theme of 0 keeps
			// the default style. setStyle is called here because it has to run before
			// onCreateDialog builds the dialog.
			setDialogFragmentStyleAndTheme(getArguments().getInt(DIALOG_FRAGMENT_STYLE_TYPE), getArguments().getInt(DIALOG_FRAGMENT_THEME));
		}
		else {
			Logging.logInfoIfEnabled(TAG, "onCreate :: Not setting custom style on this dialog fragment.  No arguments found!", 5);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Define the animations for the dialog
		if(dialog.getWindow() != null) {
			// TV builds fade the dialog in and out; other builds use the login animation.
			dialog.getWindow().getAttributes().windowAnimations = FenberenApplication.isTVBuild() ? R.style.FadeInAndOutDialogAnimation : R.style.LoginDialogAnimation;
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain dialog_fragment_content_frame, the container used by
		// setContentFrameHeight and runFragmentTransaction.
		final View view = inflater.inflate(R.layout.dialogfragment, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onConfigurationChanged covers only later changes, so the first sizing uses the current
		// resources configuration.
		setContentFrameHeight(getResources().getConfiguration());
	}

	@Override
	public void runFragmentTransaction(Fragment childFragment, String fragmentTag) {
		FragmentTransaction childFragmentTxn = getChildFragmentManager().beginTransaction();
		// No child fragment shown yet, so add instead of replace.
		if(activeFragmentsList.size() == 0) {
			childFragmentTxn.add(R.id.dialog_fragment_content_frame, childFragment, fragmentTag);
		}
		else {
			// Pushed children slide in from the right while the old one slides out to the left;
			// the last two animations reverse this when the back stack pops.
			childFragmentTxn.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			childFragmentTxn.replace(R.id.dialog_fragment_content_frame, childFragment, fragmentTag);
		}

		childFragmentTxn.addToBackStack(Integer.toString(childFragment.getId()));
		// commit() is asynchronous, so the child is attached later, and it throws if the host
		// state has already been saved. Because addToBackStack was called, it returns the entry's
		// identifier, which is recorded next.
		int fragmentType = childFragmentTxn.commit();

		// The list size counts pushed children; it decides between add and replace and whether
		// back pops a child.
		activeFragmentsList.add(fragmentType);
	}

	public void trackActivityEvent(String category, String action, String label, int value) {
		AnalyticsUtils analytics = AnalyticsUtils.getInstance(this);
		analytics.trackEvent(category, action, label, value);
	}

	public void trackActivityView(String activityName) {
		AnalyticsUtils analytics = AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this));
		analytics.trackPageView(activityName);
	}
}
