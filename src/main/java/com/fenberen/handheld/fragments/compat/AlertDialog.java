package com.fenberen.handheld.fragments.compat;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** Helper class for creating AlertDialog */
public class AlertDialog extends android.app.AlertDialog.Builder {

	/**
	 * Create an AlertDialog using specified Context and theme
	 *
	 * @param themeResId one of theme id's. Valid options: <li>AlertDialog.THEME_TRADITIONAL <li>AlertDialog.THEME_HOLO_DARK <li>AlertDialog.THEME_HOLO_LIGHT <li>
	 *            AlertDialog.THEME_DEVICE_DEFAULT_DARK <li>AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
	 */
	public AlertDialog(Context context, int themeResId) {

		super(context, themeResId);
	}

	/**
	 * Create an AlertDialog using Context
	 *
	 * @param context the Activity context in which the dialog should run
	 */
	public AlertDialog(Context context) {

		super(context);
	}

	/**
	 * Create an AlertDialog using Fragment's Activity context and default theme
	 *
	 * @param fragment the Fragment which will be attached to such dialog
	 */
	public AlertDialog(Fragment fragment) {

		// fragment.getActivity() is used as the context, so the fragment must be attached when
		// this is called; a detached fragment hands null to the platform Builder.
		super(fragment.getActivity());
	}

	/**
	 * Create an AlertDialog using Fragment's Activity context and theme
	 *
	 * @param fragment the Fragment which will be attached to such dialog
	 * @param themeResId an Android theme resource id
	 */
	public AlertDialog(Fragment fragment, int themeResId) {

		// Same as the single-argument form, with an explicit theme; the fragment must be attached
		// to an activity.
		super(fragment.getActivity(), themeResId);
	}

	/**
	 * Builder mirrors the outer class. Every override only calls through to
	 * android.app.AlertDialog.Builder, so the setters return the platform Builder type, not this
	 * one, and chained calls lose the subclass type.
	 */
	static public class Builder extends android.app.AlertDialog.Builder {

		/**
		 * Create an AlertDialog using specified Context and theme
		 *
		 * @param themeResId one of theme id's. Valid options: <li>AlertDialog.THEME_TRADITIONAL <li>AlertDialog.THEME_HOLO_DARK <li>AlertDialog.THEME_HOLO_LIGHT <li>
		 *            AlertDialog.THEME_DEVICE_DEFAULT_DARK <li>AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
		 */
		public Builder(Context context, int themeResId) {

			super(context, themeResId);
		}

		/**
		 * Create an AlertDialog using Context
		 *
		 * @param context the Activity context in which the dialog should run
		 */
		public Builder(Context context) {

			super(context);
		}

		/**
		 * Create an AlertDialog using Fragment's Activity context and default theme
		 *
		 * @param fragment the Fragment which will be attached to such dialog
		 */
		public Builder(Fragment fragment) {

			// Uses the fragment's activity as the context, so call this only while the fragment is
			// attached.
			super(fragment.getActivity());
		}

		/**
		 * Create an AlertDialog using Fragment's Activity context and theme
		 *
		 * @param fragment the Fragment which will be attached to such dialog
		 * @param themeResId an Android theme resource id
		 */
		public Builder(Fragment fragment, int themeResId) {

			// Same attachment rule as the other Fragment constructor, with an explicit theme
			// resource.
			super(fragment.getActivity(), themeResId);
		}

		@Override
		public android.app.AlertDialog create() {

			// Only calls super. create() builds the dialog without showing it, while show() both
			// creates and displays it.
			return super.create();
		}

		/** @see android.app.AlertDialog.Builder#getContext() */
		@Override
		public Context getContext() {

			return super.getContext();
		}

		@Override
		public android.app.AlertDialog.Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {

			return super.setAdapter(adapter, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setCancelable(boolean cancelable) {

			return super.setCancelable(cancelable);
		}

		@Override
		public android.app.AlertDialog.Builder setCursor(Cursor cursor, DialogInterface.OnClickListener listener, String labelColumn) {

			return super.setCursor(cursor, listener, labelColumn);
		}

		@Override
		public android.app.AlertDialog.Builder setCustomTitle(View customTitleView) {

			return super.setCustomTitle(customTitleView);
		}

		@Override
		public android.app.AlertDialog.Builder setIcon(int iconId) {

			return super.setIcon(iconId);
		}

		@Override
		public android.app.AlertDialog.Builder setIcon(Drawable icon) {

			return super.setIcon(icon);
		}

		@Override
		public android.app.AlertDialog.Builder setIconAttribute(int attrId) {

			return super.setIconAttribute(attrId);
		}

		@Override
		public android.app.AlertDialog.Builder setInverseBackgroundForced(boolean useInverseBackground) {

			return super.setInverseBackgroundForced(useInverseBackground);
		}

		@Override
		public android.app.AlertDialog.Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {

			return super.setItems(itemsId, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {

			return super.setItems(items, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setMessage(int messageId) {

			return super.setMessage(messageId);
		}

		@Override
		public android.app.AlertDialog.Builder setMessage(CharSequence message) {

			return super.setMessage(message);
		}

		@Override
		public android.app.AlertDialog.Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {

			return super.setMultiChoiceItems(itemsId, checkedItems, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener listener) {

			return super.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {

			return super.setMultiChoiceItems(items, checkedItems, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {

			return super.setNegativeButton(textId, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

			return super.setNegativeButton(text, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {

			return super.setNeutralButton(textId, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {

			return super.setNeutralButton(text, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {

			return super.setOnCancelListener(onCancelListener);
		}

		/*
		 * (non-Javadoc)
		 * @see android.app.AlertDialog.Builder#setOnDismissListener(android.content.DialogInterface.OnDismissListener)
		 */
		@Override
		public android.app.AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {

			return super.setOnDismissListener(listener);
		}

		@Override
		public android.app.AlertDialog.Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {

			return super.setOnItemSelectedListener(listener);
		}

		@Override
		public android.app.AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {

			return super.setOnKeyListener(onKeyListener);
		}

		@Override
		public android.app.AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {

			return super.setPositiveButton(textId, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

			return super.setPositiveButton(text, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {

			return super.setSingleChoiceItems(itemsId, checkedItem, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, DialogInterface.OnClickListener listener) {

			return super.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {

			return super.setSingleChoiceItems(adapter, checkedItem, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {

			return super.setSingleChoiceItems(items, checkedItem, listener);
		}

		@Override
		public android.app.AlertDialog.Builder setTitle(int titleId) {

			return super.setTitle(titleId);
		}

		@Override
		public android.app.AlertDialog.Builder setTitle(CharSequence title) {

			return super.setTitle(title);
		}

		@Override
		public android.app.AlertDialog.Builder setView(View view) {

			return super.setView(view);
		}

		@Override
		public android.app.AlertDialog show() {

			return super.show();
		}
	}
}
