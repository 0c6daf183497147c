// Stand-in for com.commonsware.cwac.merge.MergeAdapter (CWAC MergeAdapter, served by no registry):
// one ListAdapter showing the items of several adapters one after another.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter
{
	private final List<ListAdapter> mPieces = new ArrayList<ListAdapter>();

	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter()
	{
	}

	public void addAdapter(ListAdapter adapter)
	{
		mPieces.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	/** The adapter that holds the item at this position, or null past the end. */
	public ListAdapter getAdapter(int position)
	{
		for (ListAdapter piece : mPieces)
		{
			int size = piece.getCount();
			if (position < size)
				return piece;
			position -= size;
		}
		return null;
	}

	/** Position inside the adapter returned by getAdapter(position). */
	private int localPosition(int position)
	{
		for (ListAdapter piece : mPieces)
		{
			int size = piece.getCount();
			if (position < size)
				return position;
			position -= size;
		}
		return -1;
	}

	@Override
	public int getCount()
	{
		int total = 0;
		for (ListAdapter piece : mPieces)
			total += piece.getCount();
		return total;
	}

	@Override
	public Object getItem(int position)
	{
		// A position past the end throws a NullPointerException here, because getAdapter gives
		// null. CWAC MergeAdapter returns null instead.
		return getAdapter(position).getItem(localPosition(position));
	}

	@Override
	public long getItemId(int position)
	{
		// Gives the merged position itself, unlike CWAC MergeAdapter, which returns the owning
		// adapter's own item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getAdapter(position).getView(localPosition(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount()
	{
		int total = 0;
		for (ListAdapter piece : mPieces)
			total += piece.getViewTypeCount();
		return Math.max(total, 1);
	}

	@Override
	public int getItemViewType(int position)
	{
		int typeOffset = 0;
		for (ListAdapter piece : mPieces)
		{
			int size = piece.getCount();
			if (position < size)
			{
				int type = piece.getItemViewType(position);
				return type < 0 ? AdapterView.ITEM_VIEW_TYPE_IGNORE : typeOffset + type;
			}
			position -= size;
			typeOffset += piece.getViewTypeCount();
		}
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		for (ListAdapter piece : mPieces)
			if (!piece.areAllItemsEnabled())
				return false;
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getAdapter(position).isEnabled(localPosition(position));
	}
}
