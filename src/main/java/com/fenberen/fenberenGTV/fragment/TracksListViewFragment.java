package com.fenberen.fenberenGTV.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Collection;
import com.syrelia.json.Tracks;
import com.fenberen.core.FenberenActivity;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.AddFromTrackToSetlistDialogGTV;
import com.fenberen.fenberenGTV.ConcertBrowseGTV;
import com.fenberen.fenberenGTV.ConcertPlay;
import com.fenberen.fenberenGTV.ConcertViewGTV;
import com.fenberen.fenberenGTV.MyQGTV;
import com.fenberen.fenberenGTV.TrackAdapterGTV;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.fenberenGTV.uiutils.ListViewKeepFocus;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class TracksListViewFragment extends AdapterViewFragment
{
	private static String TAG = "TracksListViewFragment";
	/**
	 * The TYPE_CONCERT_TRACKS indicates the fragment instance will be used to show the list of tracks of a concert
	 * The TYPE_MY_Q_TRACKS indicates the fragment instance will be used to show the list of MyQ tracks
	 * The TYPE_SETLIST_TRACKS indicates the fragment instance will be used to show the list of tracks of a setlist
	 */
	
	private ButtonWhiteBorderRounded browseConcertsBtn;
	private LinearLayout emptySetlistSelectedLayout;
	private TrackAdapterGTV trackAdapter;
	public static final int	TYPE_CONCERT_TRACKS  = 0;
	public static final int	TYPE_MY_Q_TRACKS  = 1;
	public static final int	TYPE_SETLIST_TRACKS  = 2;
	
	public boolean getAllTracksUnlocked()
	{
		return trackAdapter.getAllTracksUnlocked();
	}
	
	/**
	 * Returns the visibility parameter for no Content Layout.
	 */
	public int getNoContentLayoutVisibility()
	{
		return noContentLayout.getVisibility();
	}
	
	public void goToConcertBrowse()
	{
		Intent mIntent = new Intent(getActivity(), ConcertBrowseGTV.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ConcertBrowseGTV in the task and closes the
		// activities above it.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
	}
	
	public boolean hasFocusBrowseConcertsBtn()
	{
		return browseConcertsBtn.hasFocus();
	}

	@Override
	public void onDestroyView()
	{
		// Clears the click listener so the destroyed view no longer refers back to this fragment.
		browseConcertsBtn.setOnClickListener(null);
		super.onDestroyView();
	}
	
	/**
	 * Hides the empty setlist layout
	 */
	public void hideEmptySetlistLayout()
	{
		emptySetlistSelectedLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Creates the track adapter and sets it on the list view
	 */
	public void initAdapter(Object[] data, int trackAdapterLayout, int trackAdapterLayoutType, boolean unlockAllTracks, boolean isFeaturedSetlist)
	{
		trackAdapter = new TrackAdapterGTV(this, data, trackAdapterLayout, trackAdapterLayoutType, isFeaturedSetlist);
		trackAdapter.setUnlockAllTracks(unlockAllTracks);
		adapterView.setAdapter(trackAdapter);
		((ListViewKeepFocus)adapterView).setItemsCanFocus(true);
	}
	
	/**
	 * Adds a track to or removes it from My Q Tracks
	 */
	private void myQTracksAddOrRemoveTrack(int requestType, int trackNumber, String concertId, int currentTrack, int trackLayoutType)
	{
		// The time of the change is stored as a setting before the request is sent, so it is
		// written even when the request later fails.
		Long timeNow = System.currentTimeMillis();
		((FenberenActivity)getActivity()).addSetting("myQTracksUpdateTime", timeNow.toString());
		// concertId must hold a decimal integer; any other string makes Integer.parseInt throw
		// before the request is sent.
		Collection.addOrRemoveMyQTrack(getActivity(), requestType, ((FenberenActivity)getActivity()).Fenberen.getProfile().getToken().getJsonString(), Integer.parseInt(concertId), trackNumber, R.string.web_services, R.string.secure_web_services, 
				new FenberenApiSyncListener()
				{
					@SuppressWarnings("unchecked")
					public void onResponseReceived(@SuppressWarnings("rawtypes") HashMap data, String rawUrl, String message, String cookieString)
					{
						// The callback can arrive after the fragment is detached; without this
						// check, getActivity() and getString() below would have no attached
						// activity to use.
						if(!isAdded()) return; //Fragment has been detached since call was made
						
						if(data != null && data.containsKey("success"))
						{
							// A "success" key with a non-Boolean value would throw
							// ClassCastException here, so the server is expected to send a
							// boolean.
							boolean success = (Boolean)data.get("success");
							// The track number is logged from one, so position 0 shows as "Track
							// 1".
							Logging.logInfoIfEnabled(TAG, "Track " + (currentTrack + 1) + (requestType == Collection.ADD_TO_MY_Q_TRACKS ? " added to" : " removed from") + " My Q Tracks:" + success, Log.DEBUG);
							if(success)
							{
								// A concert track's My Q data is updated in place, while a My Q
								// track's row is removed, so the list shown stays in step with the
								// server.
								if(trackLayoutType == TrackAdapterGTV.LAYOUT_CONCERT)
								{
									//update data in adapter so that the changes are reflected in list and calls to adapter remains to be synced
									HashMap<String, Object> trackData = (HashMap<String, Object>)trackAdapter.getItem(currentTrack);
									
									//Update the MyQ data in the local object trackData
									trackData = Collection.updateTrackMyQData(requestType, trackData);
									
									//Set the new track data received
									trackAdapter.setNewTrackData(trackData, currentTrack);								  
								}
								
								//Delete the track from the list if the fragment is showing My Q tracks
								else if(trackLayoutType == TrackAdapterGTV.LAYOUT_MY_Q_TRACKS)
								{
									// currentTrack is the position captured when the request was
									// sent, so it only matches the intended row if the list did
									// not change while the request was pending.
									trackAdapter.deleteTrackAtPosition(currentTrack);
								}
								
								FragmentActivity context = getActivity();
								String toastMessage = requestType == Collection.ADD_TO_MY_Q_TRACKS ? getString(R.string.my_q_track_added) : getString(R.string.my_q_track_removed);
								int duration = Toast.LENGTH_SHORT;
								Toast toast = Toast.makeText(context, toastMessage, duration);
								toast.show();
							}
						}
						else
						{
							// A missing response or one without a "success" key is reported as a
							// general error. A response with success false shows no toast.
							Toast.makeText(getActivity(), getString(R.string.General_Error), Toast.LENGTH_SHORT).show();
							Logging.logInfoIfEnabled(TAG, "myQTracksAddOrRemoveTrack() - Error retrieving \"success\" value", Log.DEBUG);
						}
					}
				});
	}
	
	public void myQTracksAddOrRemove(int trackNumber, boolean removing, String concertId, int currentTrack, int trackLayoutType)
	{
		myQTracksAddOrRemoveTrack(removing ? Collection.REMOVE_FROM_MY_Q_TRACKS : Collection.ADD_TO_MY_Q_TRACKS, trackNumber, concertId, currentTrack, trackLayoutType);
	}
	
	@Override
	public void notifyAdapterDataSetChanged()
	{
		trackAdapter.notifyDataSetChanged();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_tracklist, container, false);
	    networkLostLayout = (LinearLayout)view.findViewById(R.id.network_lost_layout_root);
	    loadingLayout = (LinearLayout)view.findViewById(R.id.loading_layout);
	    adapterView = (ListViewKeepFocus)view.findViewById(R.id.tracklist_listview);
	    networkLostRetryBtn = (ButtonWhiteBorderRounded) view.findViewById(R.id.networkFailedButton);
	    noContentLayout = (LinearLayout) view.findViewById(R.id.no_content_layout_root);
	    emptySetlistSelectedLayout = (LinearLayout) view.findViewById(R.id.emptySetlistSelectedLayout);
	    browseConcertsBtn = (ButtonWhiteBorderRounded) view.findViewById(R.id.emptySetlistSelectedButton);
        browseConcertsBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				goToConcertBrowse();
			}
		});

        // My Q tracks load themselves when the view is created. The other types get their data
        // through initAdapter or setNewTracklistData.
        if(fragmentType == TYPE_MY_Q_TRACKS)
        {
            requestMyQTracks();
        }
        return view;
    }
	
	/**
	 * Request the tracks from the API for the My Tracks list
	 */
	private void requestMyQTracks()
    {
		showLoadingLayout();
		Tracks.getMyQTracks(getActivity(), ((FenberenActivity)getActivity()).Fenberen.getProfile().getToken().getJsonString(), R.string.web_services, R.string.secure_web_services,
			new FenberenApiSyncListener()
			{
				public void onResponseReceived(HashMap data, String rawUrl, String message, String cookieString)
				{
					// The same detach check as the My Q request: UI calls after detachment would
					// fail.
					if(!isAdded()) return; //Fragment has been detached since call was made
					
                	hideLoadingLayout();

					if(data != null && data.containsKey("tracks"))
				    {						
						// A zero total_records shows the empty view even when a "tracks" key is
						// present. A non-numeric value would throw NumberFormatException.
						if(data.containsKey("total_records") && Integer.parseInt(data.get("total_records").toString()) == 0)
						{
					        //No Content to show
					        showNoContentLayout();
						}
						else
						{
							Object[] tracklistData = (Object[])data.get("tracks");
                            initAdapter(tracklistData, R.layout.concertview_trackitem, TYPE_SETLIST_TRACKS, false, false);
						}
					}
					else
					{
						// A null response or one without "tracks" is treated as a lost network,
						// which offers the retry button.
						showNetworkLostLayout();
					}
				}
			}
		);

    }
	
	@Override
	/**
	 * An API request is made to the relevant data for the fragment type.
	 */
	public void onReloadDataFromApi()
	{
		if(fragmentType == TYPE_MY_Q_TRACKS)
    	{
    		requestMyQTracks();
    	}
	}
	
	@Override
	public void onReloadUi()
	{
	}
	
	/**
	 * Plays the tracks, or shows the subscription message when there is no subscription
	 */
	public void playVideo(int selectedTrack, Object[] tracks, boolean hasSubscription)
	{
		if (hasSubscription)
        {
        	Intent mIntent = new Intent(getActivity(), ConcertPlay.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // selectedTrack must be a valid index into tracks, and each element must be a HashMap,
            // or this throws.
            mIntent.putExtra("setlistData", (HashMap<String,Object>)tracks[selectedTrack]);
            mIntent.putExtra("initArgCurrentTrack", selectedTrack);
            mIntent.putExtra("setlistTracks", tracks);
            // Playback goes ahead whenever hasSubscription is true. The "promo" extra marks the
            // case where the caller allowed it but the user has no subscription of their own.
            if(hasSubscription && !FenberenActivity.isUserSubscribed())
            {
            	mIntent.putExtra("promo", true);
            }
            startActivity(mIntent);
        }
        else
        {
        	//Show the Q Subscription message
        	((MyQGTV)getActivity()).subscribe();        	
        }
	}
	
	/**
	 * Request focus on the correct element in UI according to the layout that is currently being shown
	 */
	@Override
	public void requestFocusOnCurrentlyShowingView(int position)
	{
		// Focus goes to the first visible layout in this order: network-lost retry, empty setlist
		// button, then the list.
		if(networkLostLayout.getVisibility() == View.VISIBLE)
		{
			networkLostRetryBtn.requestFocus();
		}
		else if(emptySetlistSelectedLayout.getVisibility() == View.VISIBLE)
		{
			browseConcertsBtn.requestFocus();
		}
		else if(adapterView != null) {
			// A position of 0 focuses the first item. Any other value focuses the last item, not
			// the item at that position.
			if (position == 0)
				((ListViewKeepFocus)adapterView).requestFocusFirstItem();
			else
				((ListViewKeepFocus)adapterView).requestFocusLastItem();
		}
	}
	
	public void setAdapterNull()
	{
		adapterView.setAdapter(null);
	}
	
	/**
	 * Sets new data in the listview
	 */
	public void setNewTracklistData(Object[] tracks)
	{
		trackAdapter.setNewData(tracks);
	}
	
	/**
	 * Set listener for when a new item is selected in list view 
	 */
	public void setTracklistOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		adapterView.setOnItemSelectedListener(listener);
	}
	
	/**
	 * Shows the layout when a selected setlist has no tracks in it
	 */
	
	public void showEmptySetlistLayout()
	{
		// The empty setlist view replaces every other state view, and focus moves to its button so
		// it can be reached by key.
		emptySetlistSelectedLayout.setVisibility(View.VISIBLE);
		hideLoadingLayout();
		hideNoContentLayout();
        hideNetworkLostLayout();
        browseConcertsBtn.requestFocus();
	}
	
	@Override
	/**
	 * Shows the Loading View and hides the empty setlist layout
	 */
	public void showLoadingLayout()
	{
		super.showLoadingLayout();
		// Each show* override also hides the empty setlist layout so only one state view is
		// visible at a time.
		hideEmptySetlistLayout();
	}
	
	@Override
	/**
	 * Shows the Network Lost Layout
	 */
	public void showNetworkLostLayout()
	{
		super.showNetworkLostLayout();
		hideEmptySetlistLayout();
	}
	
	@Override
	/**
	 * Show the No Content Layout based on the fragment type. 
	 */
	public void showNoContentLayout()
	{
		super.showNoContentLayout();
		hideEmptySetlistLayout();
		
		// Only My Q and setlist types get custom texts. The concert type keeps the layout's
		// default texts.
		switch (fragmentType)
		{
		case TracksListViewFragment.TYPE_MY_Q_TRACKS:	
			((TextView)getView().findViewById(R.id.no_content_text1)).setText(getString(R.string.my_q_tracks_no_tracks_added_text1));
			((TextView)getView().findViewById(R.id.no_content_text2)).setText(getString(R.string.my_q_tracks_no_tracks_added_text2));
			((ImageView)getView().findViewById(R.id.no_content_image)).setImageResource(R.drawable.my_q_heart_not_added_in_my_q);
			((TextView)getView().findViewById(R.id.no_content_text3)).setText(getString(R.string.my_q_tracks_no_tracks_added_text3));		
			
			break;
			
		case TracksListViewFragment.TYPE_SETLIST_TRACKS:			
			((TextView)getView().findViewById(R.id.no_content_text2)).setText(getString(R.string.SetlistBrowse_NoSetlists_text1));
			((TextView)getView().findViewById(R.id.no_content_text3)).setText(getString(R.string.SetlistBrowse_NoSetlists_text2));
			((ImageView)getView().findViewById(R.id.no_content_image)).setImageResource(R.drawable.tracklist_addwhite);
			((TextView)getView().findViewById(R.id.no_content_text4)).setText(getString(R.string.SetlistBrowse_NoSetlists_text3));
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Launches the AddFromTrackToSetlist activity
	 */
	public void startAddTrackToSetlistDialog(String currentTrack, String trackName, String conId, String artist, int trackListLayoutType)
	{
		boolean hasSubscription = FenberenActivity.isUserSubscribed();
		
		// Without a subscription the user is sent to subscribe, not to the dialog. The cast
		// assumes the host is ConcertViewGTV for concert tracks and MyQGTV for setlist tracks. My
		// Q tracks skip the subscription check.
		if (trackListLayoutType == TYPE_CONCERT_TRACKS)
		{
			if(!hasSubscription)
			{
				((ConcertViewGTV)getActivity()).subscribe(null);
				return;
			}
		}
		else if (trackListLayoutType == TYPE_SETLIST_TRACKS)
		{
			if (!hasSubscription)
			{
				((MyQGTV)getActivity()).subscribe();
				return;
			}
		}
		
	    Intent intent = new Intent(getActivity(),		AddFromTrackToSetlistDialogGTV.class);
        intent.putExtra("concert_id", conId);
        // currentTrack is a zero-based string index passed on as one-based, so "0" becomes "1".
        intent.putExtra("initArgCurrentTrack", Integer.toString(Integer.parseInt(currentTrack)+1));
        intent.putExtra("artist_name", artist);
        intent.putExtra("track_name", trackName);
        startActivity(intent);
	}
}
