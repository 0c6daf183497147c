/*
 * Binds an array of terms to focusable list rows and turns a click or key press on a row into a
 * call on the hosting activity. getView reuses recycled rows through a holder, writes the cleaned
 * term text, and attaches click, key and focus listeners. In channel mode a row loads that
 * channel's concerts; otherwise it sets the browse filter and starts a concert query.
 */
package com.fenberen.fenberenGTV;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelia.json.Utils;
import com.fenberen.coreGTV.R;

/**
 * Adapter for the term list; c must be a ConcertBrowseGTV when isFenberenTvChannels is false and a
 * FenberenTVGTV when it is true, because the listeners cast it.
 */
class TermsAdapterGTV extends BaseAdapter
{
	@SuppressWarnings("unused")
	public static final String TAG = "TermsAdapterGTV";

	public Context c;
	public Object[] terms;
	private boolean isFenberenTvChannels;

	TermsAdapterGTV(Context c, Object[] terms, boolean isFenberenTvChannels)
	{
		this.c = c;
		this.terms = terms;
		this.isFenberenTvChannels = isFenberenTvChannels;
	}

	/**
	 * One listener is shared by every row. It expects the row to be a LinearLayout whose first
	 * child is the TextView, and swaps between a blue background with black text on focus and a
	 * transparent one with white text.
	 */
	private View.OnFocusChangeListener qItemFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if(hasFocus)
			{
				v.setBackgroundColor(c.getResources().getColor(R.color.blue_focused));
				((TextView)((LinearLayout) v).getChildAt(0)).setTextColor(c.getResources().getColor(R.color.black));
			}
			else
			{
				v.setBackgroundColor(c.getResources().getColor(R.color.transparent));
				((TextView)((LinearLayout) v).getChildAt(0)).setTextColor(c.getResources().getColor(R.color.white));
			}
		}
	};

	@Override
	public int getCount()
	{
		// A null array is shown as an empty list rather than failing.
		if(terms == null)
			return 0;

		return terms.length;
	}

	@Override
	public Object getItem(int position)
	{
		return terms[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
        final ViewHolder holder;
        // Recycled rows already carry a holder in their tag, so only new rows are inflated and
        // looked up.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.termitem_gtv, parent, false);
            holder = new ViewHolder();

            holder.termView = (TextView) convertView.findViewById(R.id.termlistitem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Set the term in the item
		holder.termView.setText(Utils.cleanTerm(terms[position].toString()));

		// Listeners are set again on every bind, recycled rows included, because each captures the
		// current position; an old listener would act on the term the row showed before.
		convertView.setClickable(true);
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The filter becomes the current term type and its value the raw term, with the
				// search text cleared, while the result title shows the cleaned term.
				if (!isFenberenTvChannels) {
					((ConcertBrowseGTV) c).filter = ((ConcertBrowseGTV) c).currentTermType;
					((ConcertBrowseGTV) c).filterValue = terms[position].toString();
					((ConcertBrowseGTV) c).searchQuery = "";
					ConcertBrowseGTV.GetConcerts getConcerts = ((ConcertBrowseGTV) c).new GetConcerts(true);
					getConcerts.resultTitle1 = "";
					getConcerts.resultTitle2 = Utils.cleanTerm(terms[position].toString());
					getConcerts.execute();
				} else {
					((FenberenTVGTV)c).loadChannelConcerts(terms[position].toString(), true);
				}
			}
		});

		if (isFenberenTvChannels) {
			convertView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only key-down is acted on; the matching key-up falls through unhandled.
					if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
					if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						((FenberenTVGTV)c).loadChannelConcerts(terms[position].toString(), true);
						return true;
					}
					return false;
				}
			});
		} else {
			convertView.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

					// Right passes focus handling to the browse activity, and left is swallowed
					// with no action, so the default focus move does not happen.
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
					{
						((ConcertBrowseGTV) c).handleTermItemDpadRight();
						return true;
					}
					else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
					{
						return true;
					}

					return false;
				}
			});
		}

        convertView.setOnFocusChangeListener(qItemFocusChangeListener);

		return convertView;
	}

	private static class ViewHolder {
        TextView termView;
    }
}
