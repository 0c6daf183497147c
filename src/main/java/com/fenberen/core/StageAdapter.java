/*
 * Shows stage entries as images. Each entry is a HashMap whose image URL sits under the key
 * "image", and each image is drawn by a Fresco SimpleDraweeView. init stores the data and works
 * out the display size, from Stage.dynamicStageImageWidthAndHeight or from fixed dimensions. It
 * also works out a heap-scaled width for image requests. getView reuses holders, sizes each image,
 * and loads its URL with a width and quality suffix; on TV builds it also toggles a border on a
 * gallery layout as focus changes. updateStages can rerun init with new data before refreshing the
 * list.
 */
package com.fenberen.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrelia.json.Stage;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.utils.HeapReaper;

import java.util.HashMap;

public class StageAdapter extends FenberenBaseAdapter {

    /**
     * The image width put into request URLs: the display width scaled by a ratio HeapReaper
     * derives from the maximum heap. A ratio of 0.5 on a 400 px width gives 200.
     */
    private int heapRespectfulImageSize;
    /**
     * When true, the given width and height are used as-is instead of being derived from the stage
     * id.
     */
    private boolean overrideDynamicWidthAndHeight = false;
    /**
     * Only the third constructor turns off the black background behind images.
     */
    private boolean setStageBackgroundColor = true;
    /**
     * Set only by the first constructor; when null, no focus border is applied.
     */
    private LinearLayout stageGalleryBorderFocusedLayout;

    public StageAdapter(Context pContext, int pStageIdArgument, Object[] data,
                        int pIN_STUB_ID, int pWidth, int pHeight, LinearLayout pStageGalleryBorderFocusedLayout) {
    	stageGalleryBorderFocusedLayout = pStageGalleryBorderFocusedLayout;
    	
        init(pContext, pStageIdArgument, data, pIN_STUB_ID, pWidth, pHeight);
    }
    
    public StageAdapter(Context pContext, int pStageIdArgument, Object[] data,
            int pIN_STUB_ID, int pWidth, int pHeight) {
		init(pContext, pStageIdArgument, data, pIN_STUB_ID, pWidth, pHeight);
	}

    public StageAdapter(Context pContext, int pStageIdArgument, Object[] data,
                        int pIN_STUB_ID, int[] pImageDimensions, boolean pOverrideDynamicWidthAndHeight, int pBordersDrawableResourceId) {
        // These fields are set before init because init reads overrideDynamicWidthAndHeight to
        // choose how to size images.
        overrideDynamicWidthAndHeight = pOverrideDynamicWidthAndHeight;
        mBordersDrawableResourceId = pBordersDrawableResourceId;
        setStageBackgroundColor = false;
        init(pContext, pStageIdArgument, data, pIN_STUB_ID, pImageDimensions[0], pImageDimensions[1]);
    }

    /**
     * Returns the data item at the position, or 0 when there is no data.
     */
    @Override
    public Object getItem(int position) {
        // With no data this returns a boxed Integer 0, not a stage map.
        if (data == null) return 0;
        return data[position];
    }

    /**
     * Returns the position as the item id, or 0 when there is no data.
     */
    @Override
    public long getItemId(int position) {
        if (data == null) return 0;
        return position;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
    	// A position past the end shows the last stage, so data must be non-null and non-empty
    	// here.
    	if (data.length <= pPosition) {
    		//clamp the position to the last data index
    		pPosition = data.length -1;
    	}
    	if (data[pPosition] == null) {
    		// A null entry gets the recycled view or a blank View; a blank View has no tag, so it
    		// is re-inflated on reuse.
    		return pConvertView != null ? pConvertView : new View(context);
    	}
    	//get the stage hash map
    	HashMap<?, ?> stageHashMap = (HashMap<?, ?>) data[pPosition];
        // get image URL
        String imageUrl = null;
        try {
            // A value that is not a String is caught and leaves imageUrl null.
            imageUrl = (String) stageHashMap.get(qImageURLKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The suffix is added with no leading slash, so "img/7" with a width of 200 requests
        // "img/7width/200/quality/80/".
        String imageUrlTrimmed = imageUrl + "width/" + heapRespectfulImageSize + "/quality/80/";
        
        // create & configure view holder
        ViewHolder holder;
        if (pConvertView == null || pConvertView.getTag() == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pConvertView = inflater.inflate(R.layout.stageitem, pParent, false);
            holder = new ViewHolder();
            holder.image = (SimpleDraweeView) pConvertView.findViewById(R.id.stageimage);
            
            holder.image.getHierarchy().setPlaceholderImage(in_stub_id);
            if (setStageBackgroundColor) {
            	holder.image.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            }
            pConvertView.setTag(holder);
        } else {
            holder = (ViewHolder) pConvertView.getTag();
        }
	    // Sizes are applied on every bind because a recycled view may carry dimensions from before
	    // an updateStages call.
	    holder.image.getLayoutParams().width = mImageDimensions[0];
	    holder.image.getLayoutParams().height = mImageDimensions[1];
	    holder.image.setAspectRatio(mImageDimensions[0]/mImageDimensions[1]);
	    modView((ViewGroup)pConvertView);
	    holder.image.setTag(imageUrlTrimmed);
	    
        doDynamicRightMargin(pPosition, pConvertView);
        
        holder.image.setImageURI(Uri.parse(imageUrlTrimmed));
        
        //in TV builds, show a border on the gallery layout while the item has focus
        if (FenberenApplication.isTVBuild() && stageGalleryBorderFocusedLayout != null) {
        	// Set on each bind. Gaining focus shows the "border_blue" drawable, looked up by name,
        	// on the shared gallery layout; losing focus passes null to clear it.
        	pConvertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        		
        		@Override
        		public void onFocusChange(View pView, boolean pHasFocus) {
        			Drawable drawableToSet = null;
        			if (pHasFocus) {
        				Resources resources = FenberenApplication.Fenberen.getResources();
        				int resourceId = resources.getIdentifier("border_blue", "drawable", context.getPackageName());
        				
    					drawableToSet =  ContextCompat.getDrawable(context, resourceId);
        			} 
        			setBackgroudDrawableOnLayout(stageGalleryBorderFocusedLayout, drawableToSet);
        		} 
        	});
        }
        
        return pConvertView;
    }
    
    
    protected void init(Context pContext, int pStageIdArgument, Object[] data,
            int pIN_STUB_ID, int pWidth, int pHeight) {
        context = pContext;
        this.data = data;
        in_stub_id = pIN_STUB_ID;
        int[] imageDimensions;
        if(!overrideDynamicWidthAndHeight) {
            // The computed dimensions depend on the stage id as well as the given width and
            // height.
            imageDimensions = Stage.dynamicStageImageWidthAndHeight(pStageIdArgument, pWidth, pHeight);
        } else {
            imageDimensions = new int[]{pWidth, pHeight};
        }
        setImageDimensionValues(imageDimensions);
        heapRespectfulImageSize = Math.round(HeapReaper.getImageViewRatioFromHeapSize(HeapReaper.getRespectfulHeapFromMaxMemory(HeapReaper.getMaxMemoryHeapSize())) * imageDimensions[0]);
        
        // The key is set before super.init, the base class's own setup.
        this.setImageURLKey("image");
        super.init();
    }
    
    public void setImageDimensionValues(int[] pImageDimensions) {
    	mImageDimensions = pImageDimensions;
    }
    
    //Re-initializes with the new data when dimensions are given, then refreshes.
    public void updateStages(Object[] pData, int pStageIdArgument, Integer pWidth, Integer pHeight) {
    	// Without both dimensions pData is ignored, and the current data is just refreshed.
    	if (pWidth != null && pHeight != null) {
    		 init(context, pStageIdArgument, pData, in_stub_id, pWidth, pHeight);
    	}
    	notifyDataSetChanged();
    }
}
