/*
 * Adapter for two list shapes, chosen by listType: type 0 shows each concert as an "artist -
 * concert" row, and type 1 shows tracks with number, name, duration and a selection highlight.
 * Each element of data must be a HashMap of row fields. invokeTrackSelection toggles 1-based track
 * numbers in tempSelectedSongsArrayList and enables or disables the activity's addTracksOKButton.
 * It then calls notifyDataSetChanged so getView redraws the highlights. The activity must already
 * contain addTracksOKButton, because init looks it up.
 */
package com.fenberen.handheld.setlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenberen.core.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Adapter for populating the contents of the lists in the AddToSetList activity.
 *
 */
public class AddToSetlistAdapter extends BaseAdapter {

	private String concertId;
	private int listType;
	private Activity activity;
	private Object[] data;
	/**
	 * Holds the selected positions as 1-based strings. getView compares them with each row's
	 * "track_number", so a highlight only shows when track_number equals position + 1.
	 */
	public ArrayList<String> tempSelectedSongsArrayList;
	/**
	 * Map of the row most recently bound by getView, overwritten on every call.
	 */
	public HashMap h;

	public AddToSetlistAdapter(Activity a, Object[] d, int type, String concertId) {
		init(a,d,type,concertId);
	}

	private void init(Activity a, Object[] d, int type, String concertId) {
		this.activity = a;
		this.data = d;
		listType = type;
		this.concertId = concertId;
		// Starts with nothing selected, so the OK button is disabled until the first track is
		// tapped.
		tempSelectedSongsArrayList = new ArrayList<>();
		((Button)activity.findViewById(R.id.addTracksOKButton)).setEnabled(false);
		((Button)activity.findViewById(R.id.addTracksOKButton)).setClickable(false);
	}
 
	public String getConcertId() {
		return concertId;
	}
	
	public int getCount() {
		if (data == null)
			return 0;
		return data.length;
	}

	public Object getItem(int position) {
		if (data == null)
			return null;
		// Position must lie within data; an out-of-range index throws.
		return data[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast fails unless every data element is a HashMap.
		h = (HashMap)data[position];
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater;
			holder= new ViewHolder();
			// Only types 0 and 1 inflate a row and fill the holder; the type-0 row hides its
			// NextUpButton.
			switch(listType){
			case 0:
				inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.songlistitem, null);
				holder.name = ((TextView)(convertView.findViewById(R.id.NextUpTitle)));
				holder.button = ((FrameLayout)convertView.findViewById(R.id.NextUpButton));
				holder.button.setVisibility(View.GONE);
				break;
			case 1:
				inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.songline, null);
				ImageView songSetlistButton = (ImageView)convertView.findViewById(R.id.ConcertViewSongSetlistBtn);
				songSetlistButton.setVisibility(View.GONE);
				holder.concertViewSongline = ((TableLayout)convertView.findViewById(R.id.ConcertViewSongline));
				holder.songNumber = ((TextView)convertView.findViewById(R.id.ConcertViewSongNumber));
				holder.name = ((TextView)convertView.findViewById(R.id.ConcertViewSongName));
				holder.songDuration = ((TextView)convertView.findViewById(R.id.ConcertViewSongDuration));
				break;
			}
			convertView.setTag(holder);
		}
		else{
			holder= (ViewHolder)convertView.getTag();
		}
		
		switch(listType){
		case 0:
			holder.name.setText((String)h.get("artist_name")
					+ " - "
					+ h.get("concert_name")
					); // name
			break;
		case 1:
			holder.songNumber.setText(Integer.toString( position + 1)); // song number
			holder.name.setText((String)h.get("song_name")); // Name of song.
			holder.songDuration.setText((String)h.get("song_time")); // duration
			// The loop sets the unselected background on each non-matching entry and breaks on a
			// match, so the last drawable set decides. For example, with ["2","5"] and track "5",
			// i=0 sets unselected and i=1 sets selected.
			if(!tempSelectedSongsArrayList.isEmpty()){
				for(int i=0; i<tempSelectedSongsArrayList.size(); i++){
					if( tempSelectedSongsArrayList.get(i).contentEquals((String)h.get("track_number"))){
						holder.songNumber.setBackgroundResource(R.drawable.setlist_track_selector_selected_item);
						break;
					}
					holder.songNumber.setBackgroundResource(R.drawable.setlist_track_selector_unselected_item);
				}
			}
			else{
				holder.songNumber.setBackgroundResource(R.drawable.setlist_track_selector_unselected_item);
			}
			break;
		}
		
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView songNumber;
		public TextView songDuration;
		public TextView name;
		public TableLayout concertViewSongline;
		public FrameLayout button;
	}
	
	/**
	 * Tapping a row toggles it. With an empty list, position 2 adds "3" and enables OK. Tapping it
	 * again removes "3", the list becomes empty, and OK is disabled.
	 */
	public void invokeTrackSelection(int position){
		boolean contains = false;
		int selectedIndex = 0;
		String trackNumber = Integer.toString(position + 1);
		// If we have chosen something already
		if(tempSelectedSongsArrayList.size() > 0){
			// check and see if the selected item is in the list, if so it is a deselect
			for(int i=0; i<tempSelectedSongsArrayList.size(); i++){
				// No break here, so the last matching index wins; toggling keeps entries unique
				// anyway.
				if(tempSelectedSongsArrayList.get(i).equals( trackNumber )){
					selectedIndex = i;				
					contains = true;
				}
			}
			// if we already have it, now remove it
			if(contains){
				tempSelectedSongsArrayList.remove(selectedIndex);
				if(tempSelectedSongsArrayList.size() == 0 ){
					((Button)activity.findViewById(R.id.addTracksOKButton)).setEnabled(false);
					((Button)activity.findViewById(R.id.addTracksOKButton)).setClickable(false);
				}
			}
			else{
				// did not contain it, add it now
				tempSelectedSongsArrayList.add( trackNumber );				
			}
		}
		else{ // We haven't chosen anything, add it either way
			tempSelectedSongsArrayList.add( trackNumber );	
			((Button)activity.findViewById(R.id.addTracksOKButton)).setEnabled(true);
			((Button)activity.findViewById(R.id.addTracksOKButton)).setClickable(true);
		}
		// Redraws the rows so the number backgrounds match the new selection.
		notifyDataSetChanged();
	}
}// End AddToSetlistAdapter.java Class
