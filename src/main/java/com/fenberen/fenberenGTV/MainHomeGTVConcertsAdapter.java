/*
 * Builds the concert tiles for one home-screen row, extending the shared `ConcertsAdapter` with
 * sizing, focus styling and click handling. `init` sets the "image4x3" image key and reads the
 * border width. `setImageDimensionValues` turns a desired tile width into `mImageDimensions`, and
 * `getView` uses those dimensions for the container size and the URL width segment. Each new view
 * gets a `ViewHolder` and a focus listener bound to it. Each bind attaches a click listener for
 * the current position, which logs an event labelled with `rowTag` and opens `ConcertViewGTV` for
 * that concert.
 */
package com.fenberen.fenberenGTV;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrelia.json.Concerts;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.core.ConcertsAdapter;
import com.fenberen.core.FenberenActivity;
import com.fenberen.fenberenGTV.uiutils.TextViewHorizontallyScrolling;

import java.util.HashMap;

/**
 * Class to create concerts row for home view of Fenberen Android TV App.
 */
public class MainHomeGTVConcertsAdapter extends ConcertsAdapter {
	
	private static final String TAG = MainHomeGTVConcertsAdapter.class.getSimpleName();
	
    /**
     * Goes into the analytics label. If `setHorzRowTag` is never called, the label is "from  list"
     * with two spaces.
     */
    private String rowTag = "";
    
    /**
     * Border thickness in pixels. It pads the image on every side and is subtracted twice from the
     * image width.
     */
    private int borderWidth;
    
    public MainHomeGTVConcertsAdapter(Context context, Object[] data,
                                      int concert_view_id, int image_view_id, int artist_text_view_id, int title_text_view_id,
                                      boolean ratio_image_width_pass, int row_type){
        super(context, data, concert_view_id, image_view_id, artist_text_view_id, title_text_view_id, ratio_image_width_pass, row_type);

    }
    
    @Override
    public void init(Context ctx, Object[] d, int cvi, int ivi, int atvi, int ttvi, int rt) {
    	// Border layout resource 0 is passed to the base class before its `init` runs.
    	super.setBorderLayoutResourceId(0);
    	super.init(ctx, d, cvi, ivi, atvi, ttvi, rt);
    	super.setImageURLKey("image4x3");
    	this.borderWidth = this.context.getResources().getDimensionPixelSize(com.fenberen.coreGTV.R.dimen.general_shape_border_size);
    }
    
    public void setHorzRowTag(String horizontalRowtag){
    	this.rowTag = horizontalRowtag;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new `Concerts` wrapper is built from `data` on every call, and the item is taken from
        // its array by position.
        Concerts concerts = new Concerts(this.context, this.data);
        HashMap item = (HashMap)concerts.getConcerts()[position];
        
        ViewHolder holder;

        String iURL = (String)item.get(this.qImageURLKey);
        // The width segment uses the first computed dimension: 312 px gives
        // "/width/312/quality/90".
        String iURLSuffix = "/width/" + String.valueOf(this.mImageDimensions[0]) + "/quality/90";
        iURL = iURL + iURLSuffix;
        	
        if (convertView == null) {
                
                holder = new ViewHolder();

                final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against the parent with `attachToRoot` false, so the row adds the view
                // itself after it is returned.
                convertView = inflater.inflate(this.concert_view_id, parent, false);

                holder.concertItemContainerLayout = (RelativeLayout) convertView.findViewById(com.fenberen.coreGTV.R.id.concertItemContainerLayout);
                holder.concertItemContainerLayout.setFocusable(true);
            
                // The container takes the computed image width and height, for example 312 by 180.
                LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(mImageDimensions[0], mImageDimensions[1]);
                holder.concertItemContainerLayout.setLayoutParams(pictureParams);
                
                holder.image = (SimpleDraweeView) convertView.findViewById(com.fenberen.coreGTV.R.id.concertimage);
                holder.image.setPadding(this.borderWidth, this.borderWidth, this.borderWidth, this.borderWidth);
                
                holder.artist = (TextViewHorizontallyScrolling) convertView.findViewById(com.fenberen.coreGTV.R.id.concertartist);
                holder.titletext = (TextViewHorizontallyScrolling) convertView.findViewById(com.fenberen.coreGTV.R.id.concerttitle);
                
                // Each new view gets its own focus manager tied to its holder. The holder travels
                // with the view through its tag, so the listener stays valid when the view is
                // recycled.
                TVConcertsFocusManager focusManager = new TVConcertsFocusManager();
                focusManager.setViewHolder(holder);
                holder.concertItemContainerLayout.setOnFocusChangeListener(focusManager);
                convertView.setTag(holder);
                
        }
        else {
                holder = (MainHomeGTVConcertsAdapter.ViewHolder) convertView.getTag();
        }

        // Runs for new and recycled views alike, before the text and image are rebound.
        super.modView((ViewGroup)convertView);
        // A fresh listener on every bind makes a recycled view open the concert now at this
        // position, not the one it showed before.
        holder.concertItemContainerLayout.setOnClickListener(new TVConcertsClickListener(position));
        holder.titletext.setText((String)item.get("concert_name"));
        holder.artist.setText((String)item.get("artist_name"));   
        holder.image.setTag(iURL);
        if (iURL != null) {
                holder.image.setImageURI(Uri.parse(iURL));
        }

        return convertView;
    }
    
    @Override
	public void setImageDimensionValues(int parentWidth, int desiredChildWidth){
		this.screenWidth = parentWidth;
		this.layoutWidth = desiredChildWidth;
		
		int borderOffset = this.borderWidth * 2;
		// The height is the layout width divided by 16/9, which gives a 16:9 tile.
		float imageScaleDenominator = 1.7777778F;
		
		int[] ImageDimensions = new int[2];
		// The width excludes the border on both sides, but the height below uses the full
		// layout width; a 320 px layout with a 4 px border gives 312 by 180.
		ImageDimensions[0] = this.layoutWidth - borderOffset;
		// `Math.ceil` rounds the height up, so 320 / 1.7777778 = 180.0 gives 180 and any fraction
		// adds a pixel.
		ImageDimensions[1] = (int) Math.ceil(this.layoutWidth / imageScaleDenominator);
		mImageDimensions = ImageDimensions;
	}

    /**
     * An inner class, not static, so holders belong to an adapter instance.
     */
    public class ViewHolder{
            public RelativeLayout concertItemContainerLayout;
            public SimpleDraweeView image;
            public TextViewHorizontallyScrolling artist;
            public TextViewHorizontallyScrolling titletext;
    }

    private class TVConcertsFocusManager implements View.OnFocusChangeListener{
                    
            private MainHomeGTVConcertsAdapter.ViewHolder qHolder;
            
            @Override
            public void onFocusChange(View v, boolean focus) {      
                            
                     // Force a layout pass on the enclosing container when focus changes
                     v.getParent().getParent().requestLayout();
                
                // A focused tile gets a blue border, white text and scrolling labels. Losing focus
                // restores the black border and gray text and stops scrolling. `returnRef` holds a
                // drawable id first and then a color value.
                if(focus){
                	int returnRef = com.fenberen.coreGTV.R.drawable.border_shape_blue;
                    this.qHolder.image.setBackgroundResource(returnRef);
                    
                    returnRef = context.getResources().getColor(com.fenberen.coreGTV.R.color.white);
                    this.qHolder.titletext.setTextColor(returnRef);
                    
                    this.qHolder.artist.setTextColor(returnRef);
                    
                    this.qHolder.titletext.setScrolling(true);
                    this.qHolder.artist.setScrolling(true);
                }
                else{
                	int returnRef = com.fenberen.coreGTV.R.drawable.border_shape_black;
                    this.qHolder.image.setBackgroundResource(returnRef);
                    
                    returnRef = context.getResources().getColor(com.fenberen.coreGTV.R.color.gray);
                    this.qHolder.titletext.setTextColor(returnRef);
                    
                    this.qHolder.artist.setTextColor(returnRef);
                    
                    this.qHolder.titletext.setScrolling(false);
                    this.qHolder.artist.setScrolling(false);
                }
            }
            
            /**
             * Must be called before the first focus change, because `onFocusChange` dereferences
             * `qHolder`. `getView` does this right after creating the manager.
             */
            public void setViewHolder(MainHomeGTVConcertsAdapter.ViewHolder viewHolder){
                    this.qHolder = viewHolder;
            }

    }
    
    private class TVConcertsClickListener implements View.OnClickListener{
            
        int currentPosition = 0;

        public TVConcertsClickListener(int position){
              currentPosition = position;
        }

        @Override
        public void onClick(View v) {
                // Uses the base adapter's `getItem` with the position captured at bind time.
                HashMap item = (HashMap) MainHomeGTVConcertsAdapter.this.getItem(currentPosition);
                
                String eventName = "from " + MainHomeGTVConcertsAdapter.this.rowTag + " list";
                
                // Track analytics event -- concert clicked
                ((FenberenActivity) MainHomeGTVConcertsAdapter.this.context).trackActivityEvent("Concert clickthrough", eventName, item.get("concert_id").toString(), 1);
                
            	// `FLAG_ACTIVITY_CLEAR_TOP` brings back an existing `ConcertViewGTV` in the task
            	// and finishes the activities above it, instead of stacking another copy.
            	Intent intent = new Intent(MainHomeGTVConcertsAdapter.this.context, ConcertViewGTV.class);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		// The concert id is passed as a string extra under "id", the same value used in
        		// the analytics event.
        		intent.putExtra("id", item.get("concert_id").toString());
        		
            	MainHomeGTVConcertsAdapter.this.context.startActivity(intent);
        }
    }
}
