/*
 * Grid adapter that turns an array of setlist maps into tiles showing an image, a name and a track
 * count. Each item is a HashMap, and getView builds the image URL from the value stored under the
 * aspect-ratio key plus the column width. The image is sized to the column width and a height 1.33
 * times that width. Views are recycled through a ViewHolder stored as the tag of each newly
 * inflated tile.
 */
package com.fenberen.handheld.setlist;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.R;

import java.util.HashMap;

public class SetlistBrowseAdapter extends BaseAdapter {
    private Activity activity;
    private Object[] data;
    int stub_id;
    int concert_view_id;
    /**
     * Public, and overwritten by every getView call, so it holds the map of the item bound most
     * recently.
     */
    public HashMap h;
    int gridviewColumnWidth;
    /**
     * This is the item key that holds the image base URL; the constructor replaces the default
     * with its ratio argument.
     */
    String aspectratio = "image3x4";
    
    
    public SetlistBrowseAdapter(Activity a, Object[] d, int ITEM_WIDTH, int s, int sls, String ratio, int width)
    {
    	aspectratio = ratio;
		init(a,d,ITEM_WIDTH,s,sls,width);
	}
    
    
    private int get3x4HeightFromWidth(int width) 
	{
	    // For example, a width of 300 gives (int)(300 × 1.33) = 399.
	    return (int) (((float)width) * 1.33f);
	}
	
    private void init(Activity a, Object[] d, int ITEM_WIDTH, int s, int sls, int width) {    	
        activity = a;
        data=d;
        stub_id=s;
        // Each instance keeps its own inflater, taken from the activity it was built with.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        concert_view_id = sls;
        gridviewColumnWidth = width;
    }

    public int getCount() {
    	// A null data array shows as an empty grid rather than throwing.
    	if (data == null)
    	{
    		return 0;
    	}
        return data.length;
    }

    public Object getItem(int position) {
    	if (data == null)
    	{
    		return null;
    	}
        return data[position];
    }

    public long getItemId(int position) {
        return position;
    }

    
    private LayoutInflater inflater=null;
    public View getView(int position, View convertView, ViewGroup parent) {
    	View vi = convertView;
    	
        h = (HashMap<String, Object>) data[position];

        // For a base value v and column width 300, the URL becomes v/width/300/quality/70/.
        String imageUrl = h.get(aspectratio) + "/width/" + gridviewColumnWidth + "/quality/70/";
        
        ViewHolder cache = null; 

        if (convertView == null)
        	cache = null;
        else
        	cache = (ViewHolder) convertView.getTag();
        
        
        if(convertView == null)
        {
            cache = new ViewHolder();
            
            vi = inflater.inflate(concert_view_id, parent, false);
            
            RelativeLayout mainView = (RelativeLayout) vi;
            // The image must stay the first child of the layout's RelativeLayout root, because it
            // is found by index rather than by id.
            cache.image=(ImageView)mainView.getChildAt(0);
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(gridviewColumnWidth, get3x4HeightFromWidth(gridviewColumnWidth));
            imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            cache.image.setLayoutParams(imageLayoutParams);
            cache.image.setScaleType(ImageView.ScaleType.FIT_XY);
            cache.titletext=(TextView)mainView.findViewById(R.id.setlistartist);
            cache.tracks=(TextView)mainView.findViewById(R.id.setlisttracks);
            vi.setTag(cache);
            
        }
        
        // Re-reading the tag gives fresh and recycled tiles the same binding path below.
        cache = (ViewHolder)vi.getTag();
        
        cache.titletext.setText((String)h.get("name"));
        cache.tracks.setText(h.get("tracks") + " Tracks");
        
        // Tagging the image with its URL lets other code see which URL a view currently shows.
        cache.image.setTag(imageUrl);
        
        cache.image.setImageURI(Uri.parse(imageUrl));
        
        
        return vi;
    }
    
    
     /**
      * Caches the child views of a tile so that findViewById runs only once per inflated view.
      */
     public static class ViewHolder{
	        public TextView titletext,tracks;
	        public ImageView image;
	    }
}
