/*
 * Binds an array of setlist maps to fixed-height list rows, each showing an image, a name and a
 * track count. Each element of `data` must be a `HashMap` holding the image base URL under the
 * `aspectRatio` key, plus "name", "tracks" and "setlist_id". `init` derives the row height and
 * image margin once, and `getView` uses both to size new rows and to build each image URL. A click
 * logs an analytics event and passes the row's map to the context. That context must be a
 * `SetlistBrowseGTV`.
 */
package com.fenberen.fenberenGTV;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.AnalyticsUtils;

import java.util.HashMap;

public class FeaturedAdapter extends BaseAdapter {
	
	/**
	 * Each instance keeps its own inflater, taken from the context it was built with.
	 */
	private LayoutInflater inflater = null;

	private Context context;
	private Object[] data;
	
	private int listItemLayout;
	
	/**
	 * Key under which each row map stores its image base URL; it comes from the constructor's
	 * `awsItemImageKey`.
	 */
	private String aspectRatio;
	
	private int setlistItemHeight;
	private int setlistItemImageMargin;
	
	/**
	 * Shared by `getView` and every click listener, so it holds whichever row map was read last.
	 */
	public HashMap h;
	
	private static final double VISIBLE_SETLISTS_ITEMS_VERTICALLY = 3.3;
	private static final String SUFFIX_TRACKS = " tracks";
	
	public static class ViewHolder{
		public ImageView image;
		public TextView titletext;
		public TextView tracks;
	}
	
	public FeaturedAdapter(Context context, Object[] data, int listItemLayout, String awsItemImageKey, int setlistBrowseListViewHeight) {    
		this.aspectRatio = awsItemImageKey;
		init(context, data, listItemLayout, setlistBrowseListViewHeight);
	}

	private void init(Context context, Object[] data, int listItemLayout, int setlistBrowseListViewHeight) {
		
		this.context = context;
		this.data = data;
		this.listItemLayout = listItemLayout;
		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The cast truncates: a 660 px list gives 660 / 3.3 = 200 px rows, and 661 px also gives
		// 200.
		this.setlistItemHeight = (int)(setlistBrowseListViewHeight / VISIBLE_SETLISTS_ITEMS_VERTICALLY);
		this.setlistItemImageMargin = this.context.getResources().getDimensionPixelSize(com.fenberen.coreGTV.R.dimen.setlistbrowse_setlistitem_imagemargin);
	}

	@Override
	public int getCount() {
        if(data == null) 
           return 0;
        
        return data.length;
	}

	@Override
	public Object getItem(int position) {
        if(data == null || data.length == 0) 
            return null;
        
        return data[position];
	}

	@Override
	public long getItemId(int position) {
        return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		ViewHolder holder;
		
        // Throws `ClassCastException` if the element at this position is not a `HashMap`.
        h = (HashMap) data[position];
        // The height segment is the row height minus a margin on top and bottom. With 200 px rows
        // and a 10 px margin the URL ends in "/height/180/quality/70".
        String imageURL = (String)h.get(aspectRatio) + "/height/" + (this.setlistItemHeight - (this.setlistItemImageMargin * 2)) + "/quality/70";

		if(convertView==null) {
			
			holder = new ViewHolder();
			
            vi = inflater.inflate(listItemLayout, null);
            // The layout is inflated without a parent, so list layout params are set here to force
            // the computed row height.
            vi.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.setlistItemHeight));
            
            holder.image = (ImageView)vi.findViewById(com.fenberen.coreGTV.R.id.setlistimage);
            
            holder.titletext = (TextView)vi.findViewById(com.fenberen.coreGTV.R.id.setlisttitle);
            holder.tracks = (TextView)vi.findViewById(com.fenberen.coreGTV.R.id.setlisttracks);
            
    		// The image is sized 3:4 to the same inner height: 180 px high gives (180 * 3) / 4 =
    		// 135 px wide.
    		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(((this.setlistItemHeight - (this.setlistItemImageMargin * 2)) * 3) / 4, this.setlistItemHeight - (this.setlistItemImageMargin * 2));
            imageParams.setMargins(this.setlistItemImageMargin, this.setlistItemImageMargin, 0, 0);
    		holder.image.setLayoutParams(imageParams);
    		
            vi.setTag(holder);
		}
		else {
			// Recycled rows keep the sizes set when they were created, which still fit because the
			// row height is fixed for the adapter.
			holder = (ViewHolder)vi.getTag();
		}
		
		holder.image.setTag(imageURL);
		holder.image.setImageURI(Uri.parse(imageURL));
        vi.setClickable(true);
        vi.setFocusable(true);
        holder.titletext.setText((String)h.get("name"));
        // Works for any value type, so a count of 12 shows "12 tracks".
        holder.tracks.setText(h.get("tracks").toString() + SUFFIX_TRACKS);
        
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The map is read again when the click happens, so it comes from whatever array
		        // `data` holds at that moment.
		        h = (HashMap) data[position];

                // Track analytics event -- setlist clicked
				AnalyticsUtils.getInstance(context).trackEvent("Setlist clickthrough", "from featured list", h.get("setlist_id").toString(), 1);
				
				((SetlistBrowseGTV) context).loadSetlist(h);
			}
		});    
      
        return vi;
	}
	
	/**
	 * Only calls to `getCount`, `getItem` and `getView` made after this see the new array.
	 */
	public void setNewData(Object[] data) {
		this.data = data;
	}
}
