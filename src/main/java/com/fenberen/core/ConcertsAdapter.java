/*
 * Adapts an array of concert maps into rows that show a remote image with the artist and concert
 * names below it. Each constructor runs init, which stores the data and layout ids and fixes the
 * image size from the layout width plus a height derived from it. getView builds a sized image URL
 * for each row and reuses cached child views through a ViewHolder tag. It resizes those views on
 * every call and skips rebinding when the image view already carries the same URL. updateConcerts
 * swaps the array and asks the list to redraw.
 */
package com.fenberen.core;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.utils.HeapReaper;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 *
 * An image and text view with swank.
 *
 */
public class ConcertsAdapter extends FenberenBaseAdapter {

    public static final String TAG = "ConcertsAdapter";

    protected String[] colors = new String[] {
            "#002A35", "#00151B"
    };
    /**
     * The id of the concert view
     */
    protected int concert_view_id;

    private int mAnimationResId = 0;

    public ConcertsAdapter(Context context, Object[] _data, int _screenWidth, int _stub_id, int _concert_view_id,
                           int _layoutWidth, int _animationResId) {
        init(context, _data, _screenWidth, _stub_id, _concert_view_id, _layoutWidth, _animationResId);
    }

    public ConcertsAdapter(Context context, Object[] _data, int _screenWidth, int _stub_id, int _concert_view_id, int _layoutWidth) {
        init(context, _data, _screenWidth, _stub_id, _concert_view_id, _layoutWidth, 0);
    }

    /**
     * Sets the left-margin flag and the screen width before init, because init reads the
     * screenWidth field when it sizes the images.
     */
    public ConcertsAdapter(Context context, Object[] _data, int _screenWidth, int _stub_id, int _concert_view_id,
                           int _layoutWidth, boolean addLeftMarginToConcerts, int _animationResId) {
        mAddLeftMarginToEachConcertRowItem = addLeftMarginToConcerts;
        this.screenWidth = _screenWidth;
        init(context, _data, _screenWidth, _stub_id, _concert_view_id, _layoutWidth, _animationResId);
    }

    /**
     * Inits the inherited nessesary members for this class
     */
    public void init(Context context, Object[] _data, int _screenWidth, int _stub_id, int _concert_view_id, int _layoutWidth, int _animationResId) {
        this.context = context;
        data = _data;
        concert_view_id = _concert_view_id;
        in_stub_id = _stub_id;
        mAnimationResId = _animationResId;

        HeapReaper.getMaxMemoryHeapSize();
        HeapReaper.getRespectfulHeapMemorySize(context);

        setImageURLKey("image3x4");

        setImageDimensionValues(screenWidth, _layoutWidth);
    }

    /**
     * Sets the layout parameters that should be applied to the view created by this adapter
     */
    public void setImageDimensionValues(int _screenWidth, int _layoutWidth){
        screenWidth = _screenWidth;
        layoutWidth = _layoutWidth;
        // Index 0 holds the width and index 1 the height; getView applies both to every row's
        // image and puts the width into the image URL.
        mImageDimensions = new int[2];
        mImageDimensions[0] = layoutWidth;
        mImageDimensions[1] = FenberenActivity.get3x4ImageHeightFromWidth(layoutWidth);
    }
    @Override
    public Object getItem(int position) {
        // Without data there is no item; a position outside the array is not checked and throws.
        if(data == null ) {
            return null;
        }
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Each element must be a HashMap holding the image base URL under qImageURLKey, plus
        // concert_name and artist_name.
        HashMap item = (HashMap)data[position];

        ViewHolder holder;
       // With a base of img and a width of 300 this gives img/width/300/quality/70/, which also
       // serves as the row's identity tag below.
       String finalImageURL = (String) item.get(qImageURLKey) +"/width/" + String.valueOf(mImageDimensions[0])+"/quality/70/";

        // A fresh row is inflated and its three child views are cached in a ViewHolder on the
        // row's tag; recycled rows read that holder back instead of searching again.
        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v =  vi.inflate(concert_view_id, parent, false);
            holder.image = (SimpleDraweeView)v.findViewById(R.id.concertimage);
            holder.artist = (TextView)v.findViewById(R.id.concertartist);
            holder.titletext = (TextView)v.findViewById(R.id.concerttitle);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        modView((ViewGroup)v);

        // Sizes are reapplied on every call, recycled rows included, so they match the current
        // dimensions even when the early return below fires.
        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
        imageLayoutParams.width =  mImageDimensions[0];
        imageLayoutParams.height = mImageDimensions[1];
        holder.image.setLayoutParams(imageLayoutParams);
        holder.image.setAspectRatio(0.707f);

        // Artist View
        LinearLayout.LayoutParams artistTextLLParams = (LinearLayout.LayoutParams) holder.artist.getLayoutParams();
        artistTextLLParams.width =  layoutWidth;
        artistTextLLParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.artist.setLayoutParams(artistTextLLParams);
        holder.artist.setGravity(Gravity.CENTER_HORIZONTAL);

        // Concert View
        LinearLayout.LayoutParams titleTextViewParams = (LinearLayout.LayoutParams) holder.titletext.getLayoutParams();
        titleTextViewParams.width = layoutWidth;
        titleTextViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.titletext.setLayoutParams(titleTextViewParams);

        doDynamicRightMargin(position, v);

        /*** Only update dynamic elements if the tag has changed on the view ***/
        if(holder.image.getTag() != null && holder.image.getTag().equals(finalImageURL)) {
            // A recycled row that already shows this URL keeps its text and image, which avoids a
            // new image request; its names are taken to be unchanged as well.
            Logging.logInfoIfEnabled(TAG, "Not setting titleText, artist, or calling to download the image.  Tag has not changed."
                    , 5);
            return v;
        }

        holder.titletext.setText((String)item.get("concert_name"));

        holder.artist.setText((String)item.get("artist_name"));

        // Tag the image view with its URL so unchanged rows can be skipped
        holder.image.setTag(finalImageURL);
        holder.image.setImageURI(Uri.parse(finalImageURL));

        return v;
    }

    /**
     * Updates concerts to display
     */
    public void updateConcerts(Object[] arr) {
        // The new array replaces the old one outright, and notifyDataSetChanged makes the list
        // call getView again for the visible rows.
        data = arr;
        notifyDataSetChanged();
    }
}
