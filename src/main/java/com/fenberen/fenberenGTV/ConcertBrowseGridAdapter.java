/*
 * Supplies the views for a grid of concerts, where every entry of the data array is a HashMap
 * holding at least the keys "image3x4", "concert_name" and "artist_name". getView inflates an item
 * layout once per recycled view and caches its child views in a ViewHolder. It then binds the
 * map's texts and a sized image URL on every call. Image and overlay sizes come from the width
 * passed to the constructor, minus the parent's scroll bar size. setData swaps the array reference
 * that getCount, getItem and getView all read.
 */
package com.fenberen.fenberenGTV;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.uiutils.TextViewHorizontallyScrolling;

import java.util.HashMap;

public class ConcertBrowseGridAdapter extends BaseAdapter {
	public static final String TAG = ConcertBrowseGridAdapter.class.getSimpleName();
	/**
	 * Shared by reference with the caller; elements are cast to HashMap in getView.
	 */
	private Object [] qAdapterViewData;
	private int qItemViewLayoutId;
	private int qImageWidth;
	private int qImageHeight;
	private int qItemViewYPadding;
	
	/**
	 * Caches child lookups on the item view's tag, so findViewById runs only when a view is first
	 * inflated.
	 */
	private static class ViewHolder {
	    ImageView image;
	    TextViewHorizontallyScrolling concertNameTextView;
	    TextViewHorizontallyScrolling artistNameTextView;
	    View invisibleImageOverlay;
	}
	
	public ConcertBrowseGridAdapter(Object[] qAdapterViewData, int qItemViewLayoutId, int qImageWidth, int qItemViewYPadding) {
		this.qAdapterViewData = qAdapterViewData;
		this.qItemViewLayoutId = qItemViewLayoutId;
		this.qImageWidth = qImageWidth;
		// Height keeps a 3:4 portrait ratio with integer truncation, e.g. width 300 gives 400 and
		// width 200 gives 266.
		this.qImageHeight = (this.qImageWidth * 4) / 3;
		this.qItemViewYPadding = qItemViewYPadding;
	}

	@Override
	public int getCount() {
		// A null array yields an empty grid rather than an exception.
		return qAdapterViewData == null ? 0 : qAdapterViewData.length;
	}

	@Override
	public Object getItem(int position) {
		return qAdapterViewData == null ? null : qAdapterViewData[position];
	}


	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an item if setData reorders the array.
		return position;
	}
	
	@Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Unlike getCount and getItem, this does not guard against a null array.
		HashMap o = ((HashMap)qAdapterViewData[position]);
		
		// this is here to prevent the items getting cut off on the right side of the screen
		int scrollerOffset = parent.getScrollBarSize();
		
		// The scroll bar size is subtracted from the requested width, e.g. base "X", width 300 and
		// scroll bar 10 give "X/width/290/quality/60".
		String imageURL = o.get("image3x4") + "/width/" + (qImageWidth - scrollerOffset) + "/quality/60";
		// Padding and image and overlay sizes are set only on inflation; a recycled view keeps
		// them, which holds only while the width and scroll bar size do not change.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(qItemViewLayoutId, parent, false);
			convertView.setPadding(scrollerOffset, qItemViewYPadding, scrollerOffset, qItemViewYPadding);
		    holder.image = (ImageView)convertView.findViewById(R.id.gridViewImage);
		    holder.concertNameTextView = (TextViewHorizontallyScrolling)convertView.findViewById(R.id.concertNameTextView);
		    holder.concertNameTextView.setIsInsideGridView(true);
		    holder.artistNameTextView = (TextViewHorizontallyScrolling)convertView.findViewById(R.id.artistNameTextView);
		    holder.artistNameTextView.setIsInsideGridView(true);
		    holder.invisibleImageOverlay = convertView.findViewById(R.id.imageHolderOverlay);
			holder.image.getLayoutParams().width = qImageWidth - scrollerOffset;
			holder.image.getLayoutParams().height = qImageHeight - scrollerOffset;
			holder.invisibleImageOverlay.getLayoutParams().width = qImageWidth - scrollerOffset;
			holder.invisibleImageOverlay.getLayoutParams().height = qImageHeight - scrollerOffset;
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.image.setTag(imageURL);
		holder.image.setImageURI(Uri.parse(imageURL));
		// toString() throws NullPointerException if the map lacks the key.
		holder.concertNameTextView.setText(o.get("concert_name").toString());
		holder.artistNameTextView.setText(o.get("artist_name").toString());
		return convertView;
	}
	
	/**
	 * This method will set the ConcertBrowseGridAdapter's data.
	 * @param qAdapterViewData The data set.
	 */
	public void setData(Object[] qAdapterViewData) {
		// Only replaces the reference; this method does not notify observers of the change.
		this.qAdapterViewData = qAdapterViewData;
	}
	
	/**
	 * This method will return the ConcertBrowseGridAdapter's data.
	 * @return The Data set.
	 */
	public Object[] getData() {
		return qAdapterViewData;
	}
}
