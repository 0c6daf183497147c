/*
 * Adapter for the user's own setlists. Each row shows an image, a title, a track count and up to
 * five preview lines, with the numbered song name of each line in bold black. The inner GetSetlist
 * task fetches each setlist and caches its preview lines in qTracksArrayMap. Building the adapter,
 * or calling updateDataSet without a refetch, starts one task per item. When a task finishes it
 * fills its cache entry, may replace the item's map, notifies its listener, and rebinds its row
 * through checkReloadVisibleListItem if that row is on screen. deleteWithUpdate drops cache
 * entries before new data arrives, and reloadSetlistData refreshes one setlist found by
 * "setlist_id".
 */
package com.fenberen.handheld.setlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.collection.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelia.json.Setlist;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class SetlistBrowseAdapterMySetlists extends BaseAdapter implements Logging.MessageLogger {
	public static final String TAG = "SetlistBrowseAdapterMySetlists";
	private Activity activity;
    private Object[] data;
    private int stub_id;
    private int concert_view_id;
    private HashMap currentItem;
    private int gridViewColumnWidth;
    private boolean qLogging = false;
    private String aspectRatio = "image3x4";
    /**
     * Maps a setlist id to its preview lines; each line is a pair of display text and bold end
     * index (as a string). An empty list means a fetch is still pending.
     */
    private ArrayMap<String, ArrayList<ArrayList<String>>> qTracksArrayMap = new ArrayMap<String, ArrayList<ArrayList<String>>>();
    private String qLoading;
    private String qTracks;
    private ForegroundColorSpan colorSpan;
    private StyleSpan styleSpan;
    private Setlist qSetlist;
    private AbsListView qAbsListView;
    /**
     * The fetch loop tests i <= MAX_VISIBLE_TRACKS, so it builds up to six lines (indices 0 to 5).
     * getView displays five of them and uses the sixth only to toggle the sixth view.
     */
    private static int MAX_VISIBLE_TRACKS = 5;

    public SetlistBrowseAdapterMySetlists(Activity a, Object[] d, int ITEM_WIDTH, int s, int sls, String ratio, int width, AbsListView absListView)
    {
        aspectRatio = ratio;
        stub_id = s;
        qAbsListView = absListView;
        init(a,d,ITEM_WIDTH,s,sls,width);
    }


    private int get3x4HeightFromWidth(int width)
    {
        // For example, a width of 336 gives 336 / 1.68 = 200.
        return (int) (((float)width) / 1.68f);
    }

    private void init(Activity activity, Object[] data, int ITEM_WIDTH, int s, int sls, int width) {
        this.activity = activity;
        this.data = data;
        this.concert_view_id = sls;
        this.gridViewColumnWidth = width;

        // A single pair of span objects is applied to every preview line this adapter formats.
        colorSpan = new ForegroundColorSpan(Color.BLACK);
        styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        qLoading = activity.getString(R.string.General_Loading);
        qTracks = activity.getString(R.string.General_Tracks);
        // Every GetSetlist task loads through this one Setlist instance.
        qSetlist = new Setlist(activity, FenberenApplication.Fenberen.getProfile());

        // Because performDataRefetch is false here, a non-empty array starts one fetch per item as
        // soon as the adapter is built.
        updateDataSet(data, false);
    }

    public void checkReloadVisibleListItem(AbsListView absListView, int position)
    {
        logMessage("checkReloadVisibleListItem :: Invoked...", Log.DEBUG);

        int visibleStartPosition = absListView.getFirstVisiblePosition();
        int visibleEndPosition = absListView.getLastVisiblePosition();

        // A negative last position means no rows are laid out yet, so the whole list is redrawn
        // instead.
        if (visibleEndPosition < 0)
        {
            notifyDataSetChanged();
        }
        else if (position >= visibleStartPosition && position <= visibleEndPosition)
        {
            // The child index is relative to the first visible row; for example, with the first
            // visible row at 10, position 12 maps to child 2. Passing that child in rebinds it in
            // place.
            View v = absListView.getChildAt(position - visibleStartPosition);
            logMessage("checkReloadVisibleListItem :: data for position " + position + " has changed...invoking getView", Log.DEBUG);
            getView(position, v, absListView);
        }
    }
    public void deleteWithUpdate(String[] setlistId, Object[] data, boolean refreshSetlist)
    {
        // Removing these entries makes any GetSetlist still running for these ids discard its
        // result in onPostExecute.
        for ( int i = 0; i < setlistId.length; i++){
            qTracksArrayMap.remove(setlistId[i]);
        }
        updateDataSet(data, refreshSetlist);
    }

    public int getCount() {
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


    public View getView(int position, View convertView, ViewGroup parent) {
        logMessage("getView :: invoked position " + position, Log.INFO);
        View vi = convertView;
        ViewHolder cache;

        // Overwritten on every call, so it holds only the item being bound.
        currentItem = (HashMap<String, Object>) data[position];

        String imageUrl = currentItem.get(aspectRatio) + "/width/" + gridViewColumnWidth + "/quality/70/";

        if(convertView == null)
        {
            cache = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(concert_view_id, parent, false);
            LinearLayout mainView = (LinearLayout) vi;
            cache.image = (SimpleDraweeView) mainView.findViewById(R.id.setlistimage);
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(gridViewColumnWidth, get3x4HeightFromWidth(gridViewColumnWidth));
            cache.image.setLayoutParams(imageLayoutParams);
            cache.image.setScaleType(ImageView.ScaleType.FIT_XY);
            cache.titleText=(TextView)mainView.findViewById(R.id.setlistTitle);
            cache.tracksNumber =(TextView)mainView.findViewById(R.id.setlisttracks);
            cache.setlistTracksText1 =(TextView)mainView.findViewById(R.id.setlistTracksText1);
            cache.setlistTracksText2 =(TextView)mainView.findViewById(R.id.setlistTracksText2);
            cache.setlistTracksText3 =(TextView)mainView.findViewById(R.id.setlistTracksText3);
            cache.setlistTracksText4 =(TextView)mainView.findViewById(R.id.setlistTracksText4);
            cache.setlistTracksText5 =(TextView)mainView.findViewById(R.id.setlistTracksText5);
            cache.setlistTracksText6 =(TextView)mainView.findViewById(R.id.setlistTracksText6);
            vi.setTag(cache);
        }
        else
        {
            cache = (ViewHolder) convertView.getTag();
        }

        cache.titleText.setText((String) (currentItem.get("name")));
        cache.tracksNumber.setText(("| " + currentItem.get("tracks").toString() + " " + qTracks));

        // The image reloads only when the URL differs from the one tagged on the view, so
        // rebinding the same row does not restart the load.
        if(cache.image.getTag() == null || !cache.image.getTag().toString().equals(imageUrl))
        {
            cache.image.setImageURI(Uri.parse(imageUrl));
            cache.image.setTag(imageUrl);
        }

        //retrieve all the tracks from the setlist to populate the TrackText fields.
    	
        String setlistId = currentItem.get("id").toString();
        // The cache is looked up by the item's "id" value. With no entry, the preview views keep
        // whatever text they last had.
        ArrayList<ArrayList<String>> trackArrayList = qTracksArrayMap.get(setlistId);
        
        if (trackArrayList != null)
        {
	        // A pending (empty) entry shows the loading text on the first line and clears the
	        // other four.
	        cache.setlistTracksText1.setText(trackArrayList.size() > 0 ? formatTrackText(trackArrayList.get(0).get(0), trackArrayList.get(0).get(1)) : qLoading); 
	        cache.setlistTracksText2.setText(trackArrayList.size() > 1 ? formatTrackText(trackArrayList.get(1).get(0), trackArrayList.get(1).get(1)) : null);
	        cache.setlistTracksText3.setText(trackArrayList.size() > 2 ? formatTrackText(trackArrayList.get(2).get(0), trackArrayList.get(2).get(1)) : null);
	        cache.setlistTracksText4.setText(trackArrayList.size() > 3 ? formatTrackText(trackArrayList.get(3).get(0), trackArrayList.get(3).get(1)) : null);
	        cache.setlistTracksText5.setText(trackArrayList.size() > 4 ? formatTrackText(trackArrayList.get(4).get(0), trackArrayList.get(4).get(1)): null);
	        // The sixth view appears only when a sixth line was cached.
	        cache.setlistTracksText6.setVisibility((trackArrayList.size() > 5 )?View.VISIBLE:View.GONE);
        }
        return vi;
    }

    private Spannable formatTrackText(String trackString, String endIndex)
    {
    	// endIndex is the length of the "N. song" prefix. For example, "3. Intro | A | B" with end
    	// 8 styles "3. Intro".
    	int int_endIndex = Integer.parseInt(endIndex);
    	
    	Spannable trackText = new SpannableString(trackString);
        
        trackText.setSpan(colorSpan, 0, int_endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        trackText.setSpan(styleSpan, 0, int_endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
    	return trackText;
    }
    
    
    /**
     * Fetches one setlist and converts its first tracks into preview lines for the shared cache.
     */
    public class GetSetlist extends AsyncTask<Void, Void, Void> {
        private String setlistId;
        private HashMap setlist;
        private Object[] setlistTracks;
        /**
         * Starts as true and is cleared only after the whole fetch and loop finish without an
         * exception.
         */
        private boolean networkFailure = true;
        private OnUpdateSetlistsListener onUpdateSetlistsListener;
        private int position;
        private boolean isRefresh;
        ArrayList<ArrayList<String>> linesArrayList = new ArrayList<>();
    	
    	public GetSetlist(String id, int position, boolean isRefresh, OnUpdateSetlistsListener listener)
        {
            this.setlistId = id;
            this.position = position;
            this.isRefresh = isRefresh;
            // Runs on the calling thread and replaces any earlier entry with an empty list, so the
            // row shows the loading text until the result arrives.
            qTracksArrayMap.put(setlistId, new ArrayList<ArrayList<String>>());
            this.onUpdateSetlistsListener = listener;
        }
    	

		@Override
        protected Void doInBackground(Void... params) {
            try {
            	// Runs off the UI thread; the "tracks" value is expected to be an Object[] of
            	// track maps.
            	setlist = qSetlist.getSetlist(activity, FenberenApplication.Fenberen.getProfile(), setlistId,
            			R.string.web_services, R.string.secure_web_services);
            	
            	//3 GETS WANTED: 1. song name 2. concert name 3. artist name
            	setlistTracks = (Object[]) setlist.get("tracks");

                for (int i = 0; i < setlistTracks.length && i <= MAX_VISIBLE_TRACKS ; i++){
                    HashMap track = (HashMap) setlistTracks[i];

                    StringBuilder lineStringBuilder = new StringBuilder();
                    lineStringBuilder.append(String.valueOf(i + 1))
                            .append(". ")
                            .append((String) track.get("song_name"));

                    // Marks where the bold part ends; for track 1 "Intro", "1. Intro" gives 8.
                    int lineNumberEnd = lineStringBuilder.length();

                    lineStringBuilder.append(" | ")
                            .append(track.get("artist_name").toString())
                            .append(" | ")
                            .append(track.get("concert_name").toString());

                    ArrayList<String> thisArray = new ArrayList<>();
                    thisArray.add(0, lineStringBuilder.toString());
                    // Stored as a string beside the text and parsed back in formatTrackText.
                    thisArray.add(1, String.valueOf(lineNumberEnd));

                    // Index i always equals the current size here, so this call appends.
                    linesArrayList.add(i, thisArray);
                }
                networkFailure = false;

            }catch (Exception e) {
            	networkFailure = true;
                e.printStackTrace();
            }

            return null;
        }
		
        @Override
        protected void onPostExecute(Void result)
        {
        	// The entry is null when deleteWithUpdate removed this id mid-fetch; the result is
        	// then dropped and the listener is not called.
        	if(qTracksArrayMap.get(setlistId) == null)
        	{
        		return;
        	}
        	if(networkFailure == true)
        	{
            	// A failed fetch caches a single status line whose bold end is "0".
            	ArrayList<String> thisArray = new ArrayList<>();
                thisArray.add(0, activity.getString(R.string.General_NetworkUnavailable));
                thisArray.add(1, "0");
                qTracksArrayMap.get(setlistId).add(thisArray);
        	}
        	else
        	{
                // Copies each built line into the cache entry that the constructor created.
                if(setlist != null && linesArrayList.size() > 0 && linesArrayList.get(0) != null )
                {
                    for ( int i = 0; i < linesArrayList.size(); i++)
                    {
                        ArrayList<String> thisArray = new ArrayList<>();
                        thisArray.add(linesArrayList.get(i).get(0));
                        thisArray.add(linesArrayList.get(i).get(1));
                        qTracksArrayMap.get(setlistId).add(thisArray);
                    }
                }
                else if(linesArrayList.size() == 0)
                {
                    // A setlist with no tracks gets a single placeholder line in place of
                    // previews.
                    ArrayList<String> thisArray = new ArrayList<>();
                    thisArray.add(0, activity.getString(R.string.SetlistViewXML_SetlistEmpty));
                    thisArray.add(1, "0");
                    qTracksArrayMap.get(setlistId).add(0, thisArray);
                }

        		
        		if(isRefresh)
        		{
        			//Trigger local updates here
        			int numberOfTracks = Integer.parseInt(String.valueOf((((Object[])setlist.get("tracks")).length)));
                    setlist.put("tracks", Integer.toString(numberOfTracks));
                    data[position] = setlist;
        		}
        	}
        	if(onUpdateSetlistsListener != null)
        	{
        		// The map passed here can be null if the fetch threw before it was assigned.
        		onUpdateSetlistsListener.onSetlistUpdateComplete(setlist);
        	}

            // Redraws only this row, and only if it is currently visible.
            checkReloadVisibleListItem(qAbsListView, position);
        }
	}
    
    private void execGetSetlistAsync(String setlistId, int position, boolean isRefresh, OnUpdateSetlistsListener listenerUpdateComplete)
    {
        GetSetlist getSetlist = new GetSetlist(setlistId, position, isRefresh, listenerUpdateComplete);
        getSetlist.execute();
    }
    
    
    public void reloadSetlistData(String setlistId, OnUpdateSetlistsListener listener)
    {
    	// Bounded by the data length, so every setlist in the current data can be found.
    	for (int i=0; i < getCount(); i++)
        {
            HashMap currentSetlist = (HashMap) data[i];
            // Matching uses "setlist_id", and only the first matching item is refreshed.
            String setlistToCompareId = currentSetlist.get("setlist_id").toString();
            if(setlistToCompareId.equals(setlistId))
            {
            	execGetSetlistAsync(setlistId, i, true, listener);
            	break;
            }
        }    	
    }
    
    public void updateDataSet(Object[] newDataSet, boolean performDataRefetch)
    {
        logMessage("updateDataSet :: Invoked...", Log.DEBUG);

        //Trigger local data update and if necessary make network call to populate tracks
        this.data = newDataSet;
        // When a refetch is requested, or the data is null or empty, the list is only redrawn and
        // no fetch tasks start.
        if(performDataRefetch || data == null || data.length < 1){
            notifyDataSetChanged();
        }
        else
        {
            for(int i = 0; i < newDataSet.length; i++)
            {
                // Each item's task gets its own array index as the position, and no listener.
                execGetSetlistAsync(((HashMap)this.data[i]).get("setlist_id").toString(), i, false, null);
            }
        }
    }

    
     /**
      * Caches a row's views, including the six preview text views, so each is looked up once.
      */
     public static class ViewHolder{
        public TextView titleText, tracksNumber, setlistTracksText1, setlistTracksText2, setlistTracksText3, setlistTracksText4, setlistTracksText5, setlistTracksText6;
        public SimpleDraweeView image;
    }


    @Override
    public void logMessage(String msg, int priority)
    {
        // qLogging starts false and is never changed in this class, so these messages are dropped
        // unless that field changes.
        if(qLogging)
        {
            Logging.logInfoIfEnabled(TAG, msg, priority);
        }
    }
}
