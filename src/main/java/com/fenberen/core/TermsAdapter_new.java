/*
 * Backs a list of terms in which each row shows the term's cleaned text, an alternating background
 * selector and an optional thumbnail loaded through a Fresco SimpleDraweeView. getView builds a
 * sized image URL from the parallel thumbUrls array and reuses rows through a ViewHolder kept in
 * the row's tag. It skips reloading any image whose URL already sits in the image view's tag. The
 * button-background flag picks which layout new rows are inflated from.
 */
package com.fenberen.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrelia.json.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.utils.Logging;

public class TermsAdapter_new extends BaseAdapter {
    private static final String TAG = TermsAdapter_new.class.getSimpleName();
	
	private boolean buttonBackgroundsOn = false;
	/**
	 * Pixel width read once from the termsAdapterImageWidth dimension and written into every
	 * thumbnail URL, so each image is requested at this width.
	 */
	private int calculatedImgWidth = 0;
    private int[] colors = new int[] { R.drawable.concertbrowse_oddrow_selector,
                                     	R.drawable.concertbrowse_evenrow_selector };

    /**
     * terms and thumbUrls are parallel, so thumbUrls[i] is the thumbnail base for terms[i]; a null
     * terms array gives an empty list.
     */
    private Object[] terms;
    private String[] thumbUrls;
    private Context context;
    
    public TermsAdapter_new(Context context, Object[] termsArgument, String[] thumbsArgument) {
        this.context = context;
        terms = termsArgument;
        thumbUrls = thumbsArgument;
        calculatedImgWidth = context.getResources().getDimensionPixelSize(R.dimen.termsAdapterImageWidth);
    }
    
    @Override
    public int getCount() {
        if (terms == null) return 0;
        return terms.length;
    }
    
    @Override
    public Object getItem(int position) {
        return terms[position];
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      String thumbUrl;
      // A null array, a shorter thumbUrls array or a null entry all land in the catch and leave
      // thumbUrl null, which later clears the row's image. Example: base "b" with width 120 gives
      // "b/width/120/quality/80".
      try {
          thumbUrl = thumbUrls[position].toString()+"/width/"+calculatedImgWidth+"/quality/80";
      } catch (Exception ex) {
          thumbUrl = null;
          Logging.logInfoIfEnabled(TAG, "Missing term thumb image URL", Log.DEBUG);
      }

      if (convertView == null) {
          LayoutInflater l = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

          // The flag only affects newly inflated rows; a recycled convertView keeps whichever
          // layout it was first built from.
          int resourceId = useButtonBackgrounds() ? R.layout.fenberen_tv_channels : R.layout.termitem_new;
          
          convertView = l.inflate(resourceId, parent, false);
          viewHolder = new ViewHolder();
          viewHolder.termView = (TextView) convertView.findViewById(R.id.termlistitem);
          viewHolder.termImage = (SimpleDraweeView)convertView.findViewById(R.id.termlistimage);
          convertView.setTag(viewHolder);
      }
      else {
          viewHolder = (ViewHolder)convertView.getTag();
      }
      // The shown text is the item's toString passed through Utils.cleanTerm, while getItem still
      // returns the raw object.
      viewHolder.termView.setText(Utils.cleanTerm(terms[position].toString()));
      //
      //	Adding Color View Drawable State Selectors 
      //
      convertView.setBackgroundResource(colors[position % colors.length]);
      
      // The view tag holds the last URL loaded, so a recycled row showing the same image is not
      // reloaded. When the URL is null, the recycled image and tag are cleared.
      if ((viewHolder.termImage.getTag() == null || !viewHolder.termImage.getTag().equals(thumbUrl)) && thumbUrl != null) {
    	  viewHolder.termImage.setTag(thumbUrl);
          viewHolder.termImage.setImageURI(Uri.parse(thumbUrl));
      }
      else if (thumbUrl == null) {
          viewHolder.termImage.setTag(null);
          viewHolder.termImage.setImageURI((Uri) null);
      }
      return convertView;
    }

    public void setButtonBackgroundsOnorOff(boolean useButtonBackgrounds) {
    	buttonBackgroundsOn = useButtonBackgrounds;
    }
    
    public boolean useButtonBackgrounds() {
    	return buttonBackgroundsOn;
    }
    
    static class ViewHolder {
        TextView termView;
        SimpleDraweeView termImage;
    }
}
