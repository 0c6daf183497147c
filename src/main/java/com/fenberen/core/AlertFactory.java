/*
 * Builds and shows Android AlertDialogs: a single-choice subscription picker, a purchase
 * confirmation that closes its Activity, and plain alerts with one, two or three buttons whose
 * clicks go to a listener the caller supplies. Static helpers need no instance. Instance methods
 * share the alertDialog field, which the Context constructor fills with a dialog it never shows
 * and alertWithOptions replaces with the dialog it does show. On TV builds the two-button alert
 * adds a key listener that reads that field back through getAlertDialog, so the field must hold
 * the shown dialog for the gamepad A button to reach it.
 */
package com.fenberen.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.fenberen.billing.BillingPicker;

/**
 * An Alert Factory for building alerts.
 */

public class AlertFactory {

    private static final String TAG = "AlertFactory";

    /**
     * Null after the no-argument constructor; otherwise the last dialog assigned by the Context
     * constructor or by alertWithOptions.
     */
    public AlertDialog alertDialog;

    public AlertFactory() {

    }

    public AlertFactory(Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        alertDialog = b.create();
    }

    /**
     * Item taps go to billingItemClickListener with the tapped index. OK and Cancel share
     * buttonsHandler, which tells them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The list opens with the item at
     * BillingPicker.currentlySelectedBillingMethod checked.
     */
    public static void CHOOSE_SUBSCRIPTION_ALERT(Context context,
                                                 String message,
                                                 String positiveButtonLabel,
                                                 CharSequence[] subscriptionItems,
                                                 DialogInterface.OnClickListener billingItemClickListener,
                                                 DialogInterface.OnClickListener buttonsHandler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(positiveButtonLabel);
        builder.setSingleChoiceItems(subscriptionItems,
                BillingPicker.currentlySelectedBillingMethod,
                billingItemClickListener);
        builder.setPositiveButton(R.string.General_OK, buttonsHandler);
        builder.setNegativeButton(R.string.General_Cancel, buttonsHandler);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * context must be an Activity, since both listeners cast it in order to finish it; pressing
     * OK, tapping outside (which cancels) and any other dismissal all end in finish.
     */
    public static void alertSubscriptionPurchased(final Context context) {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(context.getString(R.string.General_Subscription));
        dlg.setMessage(context.getString(R.string.General_SubscriptionActivatedAllAccess));
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.General_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finish();
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((Activity) context).finish();
            }
        });
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Turns a press of the gamepad A button into a click on whichever view has focus in the dialog
     * held by alertDialog. It returns true only in that case, so every other key, and the key-up
     * event, keep their default handling.
     */
    private DialogInterface.OnKeyListener onButtonAKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                        AlertDialog thisDialog = getAlertDialog();
                        View focusedView = thisDialog.getCurrentFocus();
                        if (focusedView != null) {
                            focusedView.performClick();
                            return true;
                        }
                }
            }
            return false;
        }
    };
    public AlertDialog getAlertDialog(){
        return alertDialog;
    }

    /**
     * The fragment must be attached, because its Activity supplies the dialog's strings and is the
     * Activity that gets finished.
     */
    public static void alertSubscriptionPurchased(Fragment fragment){
        alertSubscriptionPurchased(fragment.getActivity());
    }

    public void alert(final Context context, String title, String message) {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(message);
        // The empty listener still lets the button dismiss the dialog; unlike the overload below,
        // this dialog can also be cancelled with Back.
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.General_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.show();
    }

    public void alert(final Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.General_OK), onClickListener);
        // Back cannot close this dialog, so the caller's listener on OK is the only way out.
        dlg.setCancelable(false);
        dlg.show();
    }

    public void alertNetwork(final Context context) {
        alert(context, context.getString(R.string.app_name), context.getString(R.string.General_NetworkError));
    }

    public void alertWithButtonNeutralOption(final Context context, String title, String message, String buttonTextPositive, String buttonTextNegative, String buttonTextNeutral, DialogInterface.OnClickListener onClickListener) {

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(message);

        // All three buttons share one listener, which must branch on which (BUTTON_POSITIVE,
        // BUTTON_NEGATIVE or BUTTON_NEUTRAL).
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, buttonTextPositive, onClickListener);
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, buttonTextNegative, onClickListener);
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, buttonTextNeutral, onClickListener);

        dlg.setCancelable(false);
        dlg.show();
    }

    public void alertWithOptions(final Context context, String title, String message, String  buttonTextPositive, String buttonTextNegative, DialogInterface.OnClickListener onClickListener) {

        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.setTitle(title);
        dlg.setMessage(message);

        dlg.setButton(AlertDialog.BUTTON_POSITIVE, buttonTextPositive, onClickListener);
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, buttonTextNegative, onClickListener);

        dlg.setCancelable(false);

        // Registered before show so the A button works from the first key press; the listener
        // finds the dialog through the field, which is set just after show.
        if (FenberenApplication.isTVBuild()) {
            dlg.setOnKeyListener(onButtonAKeyListener);
        }

        dlg.show();

        this.alertDialog = dlg;

    }
}
