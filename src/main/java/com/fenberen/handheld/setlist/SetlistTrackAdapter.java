/*
 * Binds setlist tracks, each a string map with "song_name", "artist_name" and "concert_name", into
 * rows of the given item layout, reusing inflated rows through a ViewHolder kept in the view tag.
 * How a row looks depends on state the owning screen sets: isShared shows a lock status and hides
 * the reorder handle; otherwise showEditViews shows the delete and reorder handles, or both are
 * hidden. A delete click hands the track and the shared list to the current
 * SetlistViewHandsetFragment's dialog. insert and remove change the same list and redraw, while
 * setNewData and setSelectedRow only store state that shows on the next redraw.
 */
package com.fenberen.handheld.setlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.R;
import com.fenberen.core.TrackAdapter;
import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SetlistTrackAdapter extends TrackAdapter {
	private static final String TAG = "SetlistTrackAdapter";

	/**
	 * Rows in display order; getView casts each item to HashMap<String, String>, and the same list
	 * object is handed to the delete dialog and returned by getArrayList.
	 */
	private ArrayList<Object> data;

	//flag to check if this is a shared setlist 
	private boolean isShared = false;
	/**
	 * Position drawn as selected; -1 matches no position, so no row is selected.
	 */
	private int selectedRow = -1;
	/**
	 * Only consulted when isShared is false.
	 */
	private boolean showEditViews = true;

	int itemLayout;
	String currentSetlistId;


	/**
	 * Takes the activity from the fragment at construction, so the fragment must already be
	 * attached; the activity is later used for inflation and string lookups.
	 */
	public SetlistTrackAdapter(Fragment fragment, ArrayList<Object> data, int index, int itemLayout, String currentSetlistId) {
		activity = (FenberenActivity)fragment.getActivity();
		this.itemLayout = itemLayout;
		this.currentSetlistId = currentSetlistId;
		this.data = data;
	}

	public SetlistTrackAdapter(FenberenActivity activity, ArrayList<Object> data, int index, int itemLayout, String currentSetlistId) {
		this.activity = activity;
		this.itemLayout = itemLayout;
		this.currentSetlistId = currentSetlistId;
		this.data = data;
	}

	public ArrayList<Object> getArrayList (){
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when a row is inserted or removed above it.
		return position;
	}

	public int getLayoutResId() {
		return itemLayout;
	}

	public boolean getShowEditViews (){
		return showEditViews;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Subscription status is re-read on every bind, so lock icons follow a change once the
		// rows redraw.
		isUserSubscribed = FenberenActivity.isUserSubscribed();

		// Only newly inflated rows look up their child views; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null){
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(itemLayout, null);

			ViewHolder holder = new ViewHolder();

			holder.reorderTrackImageView = (ImageView) convertView.findViewById(R.id.reorderTrackImageView);
			holder.trackNumber = (TextView) convertView.findViewById(R.id.setlistViewSongNumber);
			holder.artistText = (TextView) convertView.findViewById(R.id.setlistViewArtistName);
			holder.trackName = (TextView) convertView.findViewById(R.id.setlistViewTrackName);
			holder.trackConcert = (TextView) convertView.findViewById(R.id.setlistViewTrackConcertName);
			holder.deleteTrackImageView = (ImageView) convertView.findViewById(R.id.deleteTrackImageView);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		final HashMap<String, String> track = (HashMap<String, String>) data.get(position);


		// A missing key makes get return null and toString throw; the catch shows the error text
		// in the artist field and blanks the name and concert, while the number set first stays.
		try {
			// Numbering is 1-based: position 0 shows "1".
			holder.trackNumber.setText(Integer.toString(position + 1)); //set the position + 1 in the front.
			holder.trackName.setText(track.get("song_name").toString());
			holder.artistText.setText(track.get("artist_name").toString());
			holder.trackConcert.setText(track.get("concert_name").toString());


		} catch (NullPointerException e) {
			holder.artistText.setText(activity.getString(R.string.General_ErrorLoadingTrack));
			holder.trackName.setText("");
			holder.trackConcert.setText("");
		}

		// Both branches set all four views, because a recycled row may still carry the selected
		// state of another position.
		if (selectedRow != position) {
			holder.trackNumber.setSelected(false);
			holder.trackName.setSelected(false);
			holder.artistText.setSelected(false);
			holder.trackConcert.setSelected(false);
		} else {
			holder.trackNumber.setSelected(true);
			holder.trackName.setSelected(true);
			holder.artistText.setSelected(true);
			holder.trackConcert.setSelected(true);
		}



		//Shared setlists can't be reordered or edited; only the lock status is shown
		if (isShared){
			holder.reorderTrackImageView.setVisibility(View.GONE);

			// Only 0 and 1 are handled; any other value leaves the icon, colour and typeface as
			// the recycled row had them.
			switch (getTrackLockedStatus(track, isUserSubscribed, false)) {
			case 0: // locked
				holder.deleteTrackImageView.setVisibility(View.VISIBLE);
				holder.deleteTrackImageView.setImageResource(R.drawable.concertview_lockedtrack);
				holder.trackName.setTextColor(Color.GRAY);
				holder.trackName.setTypeface(null, Typeface.NORMAL);
				break;
			case 1: // unlocked
				// Clearing the image keeps a lock icon from a recycled row off this unlocked row.
				holder.deleteTrackImageView.setImageResource(0);
				holder.deleteTrackImageView.setVisibility(View.GONE);
				holder.trackName.setTypeface(null, Typeface.BOLD);
				holder.trackName.setTextColor(convertView.getContext().getResources().getColorStateList(R.color.selector_text_color_black_orange));
				break;
			}
		}

		else if (showEditViews){ 
			// Visibility is restored here because the shared and hidden branches set these views
			// GONE on rows that may be recycled into this branch.
			if (holder.deleteTrackImageView.getVisibility() != View.VISIBLE)
				holder.deleteTrackImageView.setVisibility(View.VISIBLE);

			if (holder.reorderTrackImageView.getVisibility() != View.VISIBLE )
				holder.reorderTrackImageView.setVisibility(View.VISIBLE);


			// The listener is set on every bind so it captures this row's track; on click, the
			// activity must be a NavDrawerActivity whose current fragment is a
			// SetlistViewHandsetFragment.
			holder.deleteTrackImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((SetlistViewHandsetFragment)((NavDrawerActivity)activity).mCurrentDynamicFenberenFragment).showDeleteListviewItemDialog(track, data, currentSetlistId, view);
				}
			});			
		}
		
		else {
			holder.deleteTrackImageView.setVisibility(View.GONE);
			holder.reorderTrackImageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Changes the shared list in place and redraws; positions after the insert point shift up by
	 * one.
	 */
	public void insert(int position, Object object) {
		data.add(position, object);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Unlike insert and remove, this does not call notifyDataSetChanged, so the new list shows
	 * only when something redraws the list.
	 */
	public void setNewData(ArrayList<Object> data) {
		this.data = data;
	}

	@Override
	public void setSelectedRow(int selectedRow) {
		this.selectedRow = selectedRow;
	}

	public void setSharedSetlist (boolean isShared){
		this.isShared = isShared;		
	}

	public void setShowEditViews (boolean showEditViews){
		this.showEditViews = showEditViews;
	}


	/**
	 * Child views looked up once per inflated row and reused on every later bind of that row.
	 */
	static class ViewHolder {
		public ImageView reorderTrackImageView;
		public TextView trackNumber;
		public TextView artistText;
		public TextView trackConcert;
		public TextView trackName;
		public ImageView deleteTrackImageView;
	}	
}
