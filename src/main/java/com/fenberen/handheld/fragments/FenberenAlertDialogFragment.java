/*
 * Shows a titled alert with a positive button and an optional negative button, keeping every input
 * (title, message, labels and an optional parcelable click listener) in the fragment's arguments
 * Bundle so the dialog can be rebuilt after recreation. newInstance fills that Bundle, onCreate
 * copies the listener into a field, and onCreateDialog builds the AlertDialog from the same
 * Bundle. Each button passes its click to the listener when one was given and otherwise dismisses
 * the fragment.
 */
package com.fenberen.handheld.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FenberenAlertDialogFragment extends FenberenDialogFragment {

    // Static Field Variable
    public static final String TAG = FenberenAlertDialogFragment.class.getSimpleName();

    // Constants
    public static final String ARG_DIALOG_TITLE = "dialogTitle";
    public static final String ARG_DIALOG_MESSAGE = "dialogMessage";
    public static final String ARG_DIALOG_BUTTON_POSITIVE_TEXT = "dialogButtonPositiveText";
    public static final String ARG_DIALOG_BUTTON_NEGATIVE_TEXT = "dialogButtonNegativeText";
    public static final String ARG_DIALOG_CLICK_LISTENER = "dialogClickListener";

    /**
     * Restored from the arguments in onCreate, which runs before onCreateDialog, so both button
     * handlers can see it. It is null when no listener was passed.
     */
    private AlertDialogFragmentClickListener qCallerClickListener;

    /**
     * Being Parcelable is what lets the listener go into the arguments Bundle through
     * putParcelable, so an implementation must be able to write itself to a Parcel and be
     * recreated from it.
     */
    public interface AlertDialogFragmentClickListener extends OnClickListener, Parcelable {}

    public static FenberenAlertDialogFragment newInstance(String dialogTitle, String dialogMessage, String positiveButtonText, @Nullable String negativeButtonText, @Nullable AlertDialogFragmentClickListener alertDialogFragmentClickListener) {
        final FenberenAlertDialogFragment fenberenAlertDialogFragment = new FenberenAlertDialogFragment();

        final Bundle args = new Bundle();
        args.putString(FenberenAlertDialogFragment.ARG_DIALOG_TITLE, dialogTitle);
        args.putString(FenberenAlertDialogFragment.ARG_DIALOG_MESSAGE, dialogMessage);
        args.putString(FenberenAlertDialogFragment.ARG_DIALOG_BUTTON_POSITIVE_TEXT, positiveButtonText);
        // The key is written even when the label is null, so the containsKey check in
        // onCreateDialog finds it for every instance created here.
        args.putString(FenberenAlertDialogFragment.ARG_DIALOG_BUTTON_NEGATIVE_TEXT, negativeButtonText);
        args.putParcelable(FenberenAlertDialogFragment.ARG_DIALOG_CLICK_LISTENER, alertDialogFragmentClickListener);
        fenberenAlertDialogFragment.setArguments(args);

        return fenberenAlertDialogFragment;
    }

    // Lifecycle Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments to be set, as newInstance does; a fragment created without them fails
        // here on a null Bundle.
        qCallerClickListener = getArguments().getParcelable(ARG_DIALOG_CLICK_LISTENER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		        .setTitle(args.getString(FenberenAlertDialogFragment.ARG_DIALOG_TITLE))
                .setMessage(args.getString(FenberenAlertDialogFragment.ARG_DIALOG_MESSAGE))
                .setPositiveButton(args.getString(FenberenAlertDialogFragment.ARG_DIALOG_BUTTON_POSITIVE_TEXT),new OnClickListener(){
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
		                // When a listener exists, the click and its which value go to it, and this
		                // fragment does not call dismiss itself.
		                if(qCallerClickListener != null) {
							qCallerClickListener.onClick(dialog, which);
		                }
		                else {
			                FenberenAlertDialogFragment.this.dismiss();
		                }
	                }
                })
                .create();

        if(args.containsKey(ARG_DIALOG_BUTTON_NEGATIVE_TEXT)) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, args.getString(FenberenAlertDialogFragment.ARG_DIALOG_BUTTON_NEGATIVE_TEXT), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(qCallerClickListener != null) {
						qCallerClickListener.onClick(dialog, which);
					}
					else {
						FenberenAlertDialogFragment.this.dismiss();
					}
				}
			});
        }

        return alertDialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment has no view yet at this point, so this returns null and the base class's
		// dialogfragment layout is not inflated; the AlertDialog keeps its own content.
		return getView();
	}
}
