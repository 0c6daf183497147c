/*
 * Abstract list adapter for a concert's tracks, where each data element is a HashMap read for
 * "song_name", "song_time" and, in overlay layouts, "image". getView stores the row's map in the
 * shared field h, inflates the stacked layout only for a 4:3 tablet in landscape, and sizes any
 * image overlay to 16:9. It then calls setTrackLockedOrUnlocked, which reads h to get the lock
 * status and styles the row. That method's click handler sends locked tracks to the subscribe flow
 * and unlocked ones to a NavDrawerActivity's add-to-setlist dialog. Selection, data and the
 * unlock-all flag are set from outside and only show on the next getView.
 */
package com.fenberen.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.handheld.fragments.VideoPlayingFragment;

import java.util.HashMap;

public abstract class TrackAdapter	extends BaseAdapter {
    protected FenberenActivity activity;
    private Object[] data;
    /**
     * Position drawn as selected; the default -1 matches no row.
     */
    private int selectedRow = -1;
    
    //A boolean value to prevent from changing BreadCrumbFragment's 
    //Void or Add to Setlist Button
    protected boolean isUserSubscribed = false;
    /**
     * Holds the map of the row most recently bound: getView sets it before
     * setTrackLockedOrUnlocked reads it, and click handlers overwrite it with their own row.
     */
    public HashMap h;
    private static final String TAG = "TrackAdapter";
   
    private int stubId;
    private int animId;
    public boolean isListviewScrolling = false;

    public class ViewHolder {
        public TextView titletext;
        public TextView trackNumber;
        public TextView duration;
        public LinearLayout btnLayout;
        public RelativeLayout songImageWithDetailsRootLayout;
        public ImageView ConcertViewSongSetlistBtn;
    }
    
    /**
     * Captured once in init, while orientation is re-read from the current configuration on every
     * check.
     */
    private boolean mIs4x3Tablet = false;
 
    public TrackAdapter(FenberenActivity activity, Object[] data) {
        init(activity, data);
    }
    public TrackAdapter(FenberenActivity activity, Object[] data, int stubId) {
        init(activity, data);
        this.stubId = stubId;
    }
    public TrackAdapter(NavDrawerActivity activity, Object[] data, int stubId, int animId) {
        init(activity, data);
        this.stubId = stubId;
        this.animId = animId;
    }
    
    /**
     * Leaves activity and data null, so getCount reports 0.
     */
    public TrackAdapter() {
    	
    }
    
    /**
     * Shared by the three data constructors, so the 4:3 tablet check runs once per adapter instead
     * of once per row.
     */
    private void init(FenberenActivity activity, Object[] data) {
        this.activity = activity;
        this.data = data;

        //  Know the device type up front
        mIs4x3Tablet = FenberenActivity.checkIs4x3Tablet(activity);
    }
    
    /**
     * The stacked layout is used only for a 4:3 tablet currently in landscape; every other case
     * gets the standard song line.
     */
    private int getLayoutResourceId() {
		if (mIs4x3Tablet && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return R.layout.songline_concertview_stacked;
		}

		return R.layout.songline_concertview;
    }
    
    private boolean layoutContainsImageOverlayView(View view) {
    	//  This should only be true if user is viewing a screen that has a concert orchestra image with
    	//  audio track details/information overlay on top of it.
    	return view.findViewById(R.id.trackInfoOverlayRootLayout) != null;
    }
    
    private boolean checkModViewForFourByThreeTablet() {
    	return (mIs4x3Tablet && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Example: 320 px becomes (int)(320 * 1.5) = 480 on a 4:3 tablet in landscape and stays 320
     * otherwise.
     */
    private int getModdedImageWidth(final int currentImageWidth) {
    	int newImageWidth = currentImageWidth; 
    	if (checkModViewForFourByThreeTablet()) {
    		newImageWidth = (int)(currentImageWidth * 1.5);
    	}
    	return newImageWidth;
    }
   
    /**
     * Protected so subclasses can supply their own status; the default delegates to
     * VideoPlayingFragment. The switch below treats 1 as unlocked and 0 as locked.
     */
    protected int getTrackLockedStatus(HashMap track, boolean isUserSubscribed, boolean unlockClips) {
    	return VideoPlayingFragment.getTrackLockedStatus(track, isUserSubscribed, unlockClips);
    }
    
    /**
     * Passed as the unlockClips argument and set through setUnlockAllTracks.
     */
    private boolean allTracksUnlocked = false;
    private void setTrackLockedOrUnlocked(ViewHolder holder, View convertView, final int position) {
        // Reads the shared field h, so the status belongs to the row getView assigned just before
        // this call.
        final int trackLockedStatus = getTrackLockedStatus(this.h, this.isUserSubscribed, allTracksUnlocked);
        // Status 0 means the track is locked
        final boolean trackLockedBool = (0 == trackLockedStatus);
        
        // Only 0 and 1 restyle the row; any other status leaves the current title, duration and
        // button styling in place but still installs the click listener.
        switch (trackLockedStatus) {
	        case 1:
	        	// It's already unlocked so show add
	            holder.ConcertViewSongSetlistBtn.setImageResource(R.drawable.ic_add);
	            holder.titletext.setTypeface(null, Typeface.BOLD);
	            holder.titletext.setTextColor(convertView.getContext().getResources().getColorStateList(R.color.selector_text_color_black_orange));
	            break;
	            
	        case 0:
	        	// It's locked so show locked
	            holder.ConcertViewSongSetlistBtn.setImageResource(R.drawable.concertview_lockedtrack);
	            holder.titletext.setTextColor(0xFF888888);
	            // Overlay layouts keep the duration's color; only the standard layouts grey it
	            // out.
	            if (!layoutContainsImageOverlayView(convertView)) {
	                holder.duration.setTextColor(0xFF888888);
	            }
	            holder.titletext.setTypeface(null, Typeface.NORMAL);
	            break;
	            
	        default:
	        	break;
	    }
        
        // A new listener is set on every bind and replaces the one from the row's previous
        // position; trackLockedBool and position are captured at bind time.
        holder.btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//	Locked tracks lead to subscribing, unlocked ones to adding to a setlist
            	 if (trackLockedBool) {
                	activity.doSubscribe(convertView, activity, "ConcertView");
                } else {
                    // h is reloaded from data at click time because by then it may hold the map of
                    // a row bound later.
                    h = (HashMap)data[position];
                    // If the activity is not a NavDrawerActivity, clicking an unlocked track does
                    // nothing.
                    if (activity instanceof NavDrawerActivity) {
                    	NavDrawerActivity navActivity = (NavDrawerActivity)activity;
                    	navActivity.showAddTrackToSetlistDialogFragment(v, h);
                    }
                }
            }
        });
    }
    
    @Override
    public int getCount() {
        if (data == null) return 0;
        return data.length;
    }
    
    @Override
    public Object getItem(int position) {
        // Null data yields null here instead of an exception.
        if (data == null) return null;
        return data[position];
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Subscription status is refreshed for each row bound, so a change shows up as rows are
        // redrawn.
        isUserSubscribed = FenberenActivity.isUserSubscribed(); 

        //
        //	Is the List View Scrolling
        //
        boolean isOn = isListviewScrolling;
        
        ViewHolder viewHolder;
        // Must be assigned before setTrackLockedOrUnlocked below, which reads h instead of taking
        // the map as an argument.
        h = (HashMap)data[position];
        if (convertView == null) {
            LayoutInflater l = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = l.inflate(getLayoutResourceId(), null);         
            
            //	Create a new song line
            viewHolder = new ViewHolder();
            viewHolder.titletext = (TextView)convertView.findViewById(R.id.ConcertViewSongName);
            viewHolder.trackNumber = (TextView)convertView.findViewById(R.id.ConcertViewSongNumber);
            viewHolder.duration = (TextView)convertView.findViewById(R.id.songDurationTextView);
            viewHolder.btnLayout = (LinearLayout)convertView.findViewById(R.id.ConcertViewSetlistBtnHolder);
            viewHolder.ConcertViewSongSetlistBtn = (ImageView)convertView.findViewById(R.id.ConcertViewSongSetlistBtn);
            // Overlay sizing happens only when a row is first inflated; recycled rows keep the
            // params computed then.
            if (layoutContainsImageOverlayView(convertView)) {
                viewHolder.songImageWithDetailsRootLayout = (RelativeLayout)convertView.findViewById(R.id.trackInfoOverlayRootLayout);

                // The cast requires the overlay root to sit inside a LinearLayout in the inflated
                // layout.
                LinearLayout.LayoutParams lparms = (LinearLayout.LayoutParams)viewHolder.songImageWithDetailsRootLayout.getLayoutParams();
                //	If tablet is a 4:3 aspect ratio adjust width by 1.5
                lparms.width = getModdedImageWidth(lparms.width);
                // Height follows a 16:9 ratio rounded up: width 320 gives ceil(180.0) = 180, and
                // the 4:3 tablet width 480 gives 270.
                lparms.height = (int)Math.ceil(lparms.width / 1.7777778f);

                viewHolder.songImageWithDetailsRootLayout.setLayoutParams(lparms);

                // Only on 4:3 tablets in landscape does the inner image view get the same enlarged
                // size as its container.
                if (checkModViewForFourByThreeTablet()) {
                    ImageView imageView = (ImageView)viewHolder.songImageWithDetailsRootLayout.findViewById(R.id.trackInfoOverlayImageView);

                    RelativeLayout.LayoutParams iv_lparms = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                    iv_lparms.width = lparms.width;
                    iv_lparms.height = lparms.height;

                    imageView.setLayoutParams(iv_lparms);
                }
            }
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        //	Determine if the Add or Add to Setlist Button is Available
        setTrackLockedOrUnlocked(viewHolder, convertView, position);
        // Every row map needs non-null "song_name" and "song_time" values, since toString is
        // called on them directly.
        viewHolder.titletext.setText(h.get("song_name").toString());
        // Track numbers are 1-based list positions, not values from the map.
        viewHolder.trackNumber.setText(Integer.toString(position+1));
        viewHolder.duration.setText(h.get("song_time").toString());

        // Selected state is set on every bind, so recycled rows drop the highlight of their
        // previous position.
        viewHolder.trackNumber.setSelected(selectedRow==position);
        viewHolder.titletext.setSelected(selectedRow==position);
        
        if (layoutContainsImageOverlayView(convertView)) {
            // Uses the width set when the row was inflated, already scaled for 4:3 tablets, so the
            // requested image matches the displayed width; width 480 gives
            // "<image>/width/480/quality/100/".
            int imageWidth = viewHolder.songImageWithDetailsRootLayout.getLayoutParams().width;
              
            String image = ((String)h.get("image") +"/width/"+imageWidth+"/quality/100/");
            SimpleDraweeView iv = (SimpleDraweeView)viewHolder.songImageWithDetailsRootLayout.findViewById(R.id.trackInfoOverlayImageView);
            iv.setImageURI(Uri.parse(image));
            iv.setAspectRatio(1.33f);
        }
        return convertView;
    }
    
    /**
     * Does not notify observers; the list shows the new array only after the caller requests a
     * refresh such as notifyDataSetChanged.
     */
    public void setNewSongData(Object[] data) {
        this.data = data;
    }

    /**
     * Takes effect on the next getView, which compares each row's position against it.
     */
    public void setSelectedRow(int selectedRow){
    	this.selectedRow = selectedRow;
    }

    /**
     * Takes effect on the next getView, which passes it to getTrackLockedStatus as unlockClips.
     */
    public void setUnlockAllTracks(boolean unlockAll) {
    	allTracksUnlocked = unlockAll;
    }
    
}
