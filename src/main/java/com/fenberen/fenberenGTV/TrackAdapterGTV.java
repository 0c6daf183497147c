/*
 * Builds the rows of a track list from an array of track HashMaps for one of three layouts:
 * concert, setlist or My Q tracks. getView inflates a new row for each position and works in two
 * passes. The first switch finds the views, sets the locked or unlocked look and attaches focus
 * listeners. The second switch fills in the texts and click listeners, reading the holder fields
 * the first pass filled. Clicks go to the owning TracksListViewFragment, or to the activity cast
 * to SetlistBrowseGTV or ConcertViewGTV, depending on the layout. deleteTrackAtPosition,
 * setNewData and setNewTrackData change the data array and then call notifyDataSetChanged.
 */
package com.fenberen.fenberenGTV;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Collection;
import com.fenberen.core.FenberenActivity;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.fragment.TracksListViewFragment;
import com.fenberen.fenberenGTV.uiutils.TextViewHorizontallyScrolling;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TrackAdapterGTV extends BaseAdapter {

	private static final String TAG = TrackAdapterGTV.class.getSimpleName();

	private FenberenActivity activity;
	/**
	 * getView casts each element to a HashMap without checking. It reads the keys song_name,
	 * artist_name, concert_id, track_number, song_time and promo.
	 */
	private Object[] data;
	private TracksListViewFragment fragment;
	/**
	 * Each instance keeps its own inflater, taken from the activity it was built with.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Layout resource inflated for every row. It must contain the view ids that the current
	 * layoutType looks up.
	 */
	int itemLayout;
	/**
	 * One of the LAYOUT_* constants. It selects both switches in getView and is passed back to the
	 * fragment on heart and add-to-setlist clicks. Any other value leaves the holder empty and the
	 * row unwired.
	 */
	int layoutType;

	public static final int LAYOUT_CONCERT = 0;
	public static final int LAYOUT_SETLIST = 1;
	public static final int LAYOUT_MY_Q_TRACKS = 2;

	private Resources res;
	/**
	 * Read once when the adapter is constructed. Later subscription changes are not seen unless
	 * this public field is reassigned.
	 */
	public boolean isUserSubscribed = FenberenActivity.isUserSubscribed();
	/**
	 * Changed through setUnlockAllTracks. getView reads it when a row is built, and the focus
	 * listeners read it again at each focus change.
	 */
	private boolean allTracksUnlocked = false;

	public static final String STRING_DASH = " - ";

	/**
	 * Copied from the activity in init. Guests skip the My Q lookup and get a sign-in toast when
	 * they tap the heart.
	 */
	private boolean isGuest;

	/**
	 * Only used by the setlist layout, where it hides and disables the edit and delete buttons.
	 */
	private boolean isFeaturedSetlist;

	public TrackAdapterGTV(
			TracksListViewFragment fragment, Object[] resources, int resourceId, int layoutType, boolean isFeaturedSetlist) {
		this.fragment = fragment;
		this.isFeaturedSetlist = isFeaturedSetlist;
		// The fragment must be attached, because getActivity returns null otherwise and init would
		// then fail on getSystemService.
		this.init((FenberenActivity) fragment.getActivity(), resources, resourceId, layoutType);
	}

	private void init(FenberenActivity activity, Object[] resources, int resourceId, int layoutType) {
		this.activity = activity;
		data = resources;
		itemLayout = resourceId;
		this.layoutType = layoutType;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = activity.getResources();
		isGuest = activity.isGuestUser();

	}

	@Override
	public int getCount() {
		// A null array counts as an empty list, so setNewData(null) shows no rows.
		return data == null ? 0 : data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after deleteTrackAtPosition.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap track = (HashMap) data[position];

		View rowView;
		final TrackAdapterViewHolder holder;

		// convertView is ignored and a new row is inflated each time. The holder and its listeners
		// are therefore always fresh and never carry state over from a recycled row.
		rowView = inflater.inflate(itemLayout, null);
		holder = new TrackAdapterViewHolder();

		// These defaults mean "not in My Q" and "locked unless promo". In the setlist layout
		// neither value is changed.
		boolean thisTrackInsideMyQTracks = false;
		int promo = 0;

		switch (layoutType) {
		case LAYOUT_CONCERT:
		case LAYOUT_MY_Q_TRACKS:
			holder.tracklistitem = (RelativeLayout) rowView.findViewById(R.id.tracklistitem);
			holder.trackTitle = (TextViewHorizontallyScrolling) rowView.findViewById(R.id.trackTitle);
			holder.trackTime = (TextViewHorizontallyScrolling) rowView.findViewById(R.id.trackTime);
			holder.trackPlay = (ImageView) rowView.findViewById(R.id.trackPlay);
			holder.trackPlay.setClickable(true);
			holder.trackPlay.setFocusable(true);
			holder.addTrackToSetlist = (ImageView) rowView.findViewById(R.id.addTrackToSetlist);
			holder.trackNumberTextView = (TextView) rowView.findViewById(R.id.trackNumber);
			holder.trackMiddlePart = (LinearLayout) rowView.findViewById(R.id.trackMiddlePart);
			holder.myQAddTrackTo = (ImageView) rowView.findViewById(R.id.addTrackToMyQTracks);

			if (!isGuest) {
				// Only signed-in users are checked against My Q, so guests always see the "not
				// added" heart.
				thisTrackInsideMyQTracks = Collection.isThisTrackInsideMyQTracks(track);
			}
			// Full access: white text, a focus listener for subscribers, and the normal heart
			// icons.
			if (isUserSubscribed || allTracksUnlocked) {
				setPlayBtnFocusChangeListener(holder);
				holder.trackTitle.setTextColor(res.getColor(R.color.white));
				holder.trackTime.setTextColor(res.getColor(R.color.white));
				holder.trackNumberTextView.setTextColor(res.getColor(R.color.white));
				holder.myQAddTrackTo.setImageResource(thisTrackInsideMyQTracks ? R.drawable.my_q_heart_added_in_my_q : R.drawable.my_q_heart_not_added_in_my_q);
			} else {

				try {
					// A missing key, a non-String value or non-numeric text lands in the catch and
					// leaves promo at 0, i.e. locked. For example "1" gives 1 (unlocked) and "abc"
					// gives 0 (locked). Any non-zero value, negative ones included, counts as
					// promo.
					promo = Integer.parseInt((String) track.get("promo"));
				} catch (Exception e) {
					Logging.logInfoIfEnabled(TAG, "promo type cannot be determined", Log.DEBUG);
				}

				// Locked track: lock icon, muted text colour and grey hearts. A promo track gets
				// the same white look as a subscribed one.
				if (promo == 0) {
					holder.addTrackToSetlist.setImageResource(R.drawable.concertview_tracklocked);
					holder.trackTitle.setTextColor(res.getColor(R.color.topmenu_textcolor));
					holder.trackTime.setTextColor(res.getColor(R.color.topmenu_textcolor));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.topmenu_textcolor));
					setPlayBtnFocusChangeListenerUnsubscribed(holder, false);

					holder.myQAddTrackTo.setImageResource(thisTrackInsideMyQTracks ? R.drawable.my_q_heart_added_in_my_q_grey : R.drawable.my_q_heart_not_added_in_my_q_grey);
				} else {
					holder.addTrackToSetlist.setImageResource(R.drawable.tracklist_addwhite);
					holder.trackTitle.setTextColor(res.getColor(R.color.white));
					holder.trackTime.setTextColor(res.getColor(R.color.white));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.white));
					setPlayBtnFocusChangeListenerUnsubscribed(holder, true);
					holder.myQAddTrackTo.setImageResource(thisTrackInsideMyQTracks ? R.drawable.my_q_heart_added_in_my_q : R.drawable.my_q_heart_not_added_in_my_q);
				}

			}
			// Attached for every concert and My Q row. The listener decides between lock and add
			// icons again each time focus changes.
			setAddBtnFocusChangeListener(holder, promo);
			holder.addTrackToSetlist.setClickable(true);
			holder.addTrackToSetlist.setFocusable(true);

			holder.myQAddTrackTo.setClickable(true);
			holder.myQAddTrackTo.setFocusable(true);

			setMyQHeartFocusChangeListener ( holder.myQAddTrackTo, thisTrackInsideMyQTracks, promo);
			break;
		case LAYOUT_SETLIST:
			holder.tracklistitem = (RelativeLayout) rowView.findViewById(R.id.tracklistitem);
			holder.trackTitle = (TextViewHorizontallyScrolling) rowView.findViewById(R.id.trackTitle);
			holder.trackNumberTextView = (TextView) rowView.findViewById(R.id.trackNumber);
			holder.trackTime = (TextViewHorizontallyScrolling) rowView.findViewById(R.id.trackTime);
			holder.trackPlay = (ImageView) rowView.findViewById(R.id.trackPlay);
			holder.trackMiddlePart = (LinearLayout) rowView.findViewById(R.id.trackMiddlePart);

			// The setlist layout requires the activity to be a SetlistBrowseGTV. While reordering
			// is on, the play button can't be pressed or focused.
			if (!((SetlistBrowseGTV) activity).isTrackReorderingEnabled) {
				holder.trackPlay.setClickable(true);
				holder.trackPlay.setFocusable(true);
			} else {
				holder.trackPlay.setClickable(false);
				holder.trackPlay.setFocusable(false);
			}

			holder.addTrackToSetlist = (ImageView) rowView.findViewById(R.id.addTrackToSetlist);
			holder.deleteSetlist = (ImageView) rowView.findViewById(R.id.deleteSetlist);
			// in case of featured setlist or reordering mode don't allow pressing and refocusing delete button
			if (isFeaturedSetlist || ((SetlistBrowseGTV) activity).isTrackReorderingEnabled) {
				holder.deleteSetlist.setClickable(false);
				holder.deleteSetlist.setFocusable(false);
			}
			// when a featured setlist is open there is no adding tracks to setlist
			if (!isFeaturedSetlist && isUserSubscribed) {
				holder.addTrackToSetlist.setClickable(true);
				holder.addTrackToSetlist.setFocusable(true);
			} else {
				holder.addTrackToSetlist.setClickable(false);
				holder.addTrackToSetlist.setFocusable(false);
			}

			// Focus listeners are attached even for featured setlists, where the buttons are
			// hidden below.
			setSetlistPlayBtnFocusChangeListener(holder);
			setSetlistEditBtnFocusChangeListener(holder);
			setSetlistDeleteBtnFocusChangeListener(holder);
			// featured setlists hide the edit and delete buttons
			if (isFeaturedSetlist) {
				holder.addTrackToSetlist.setVisibility(View.GONE);
				holder.deleteSetlist.setVisibility(View.GONE);
			}
			break;
		}

		rowView.setTag(holder);

		// In the setlist layout promo stays 0, so this depends only on subscription and unlock. It
		// is read only by the concert and My Q case.
		boolean isTrackUnlocked = promo != 0 || isUserSubscribed || allTracksUnlocked;

		switch (layoutType) {
		case LAYOUT_CONCERT:
		case LAYOUT_MY_Q_TRACKS:
			// Stored zero-based: a track_number of "5" becomes "4". A missing key or non-numeric
			// value throws here.
			holder.trackNumber = Integer.toString(Integer.parseInt(track.get("track_number").toString()) - 1);

			if (layoutType == LAYOUT_CONCERT) {
				// Concert rows play by the zero-based track number through ConcertViewGTV. My Q
				// rows play by list position through the fragment, which is given the whole data
				// array.
				setPlayButtonListener(holder, isTrackUnlocked);
			} else if (layoutType == LAYOUT_MY_Q_TRACKS) {
				setPlayButtonListener(holder, position, isTrackUnlocked);
			}
			// The heart gets the one-based track_number, not the zero-based holder value, plus the
			// row position so the fragment can update that row.
			setMyQHeartClickListener(holder.myQAddTrackTo, Integer.parseInt(track.get("track_number").toString()), thisTrackInsideMyQTracks, track.get("concert_id").toString(), position);
			//only unlocked tracks (subscription, promo or unlocked concert) can be added to a setlist.
			if (isTrackUnlocked) {
				setAddTrackToSetlistButtonListener(holder, track.get("song_name").toString(), track.get("concert_id").toString(), track.get("artist_name").toString());
			}
			// My Q rows show "song - artist", for example "Intro - Band". Concert rows show the
			// song name only.
			holder.trackTitle.setText(track.get("song_name").toString() + (layoutType == LAYOUT_MY_Q_TRACKS ? STRING_DASH + track.get("artist_name").toString() : ""));
			holder.trackTime.setText(track.get("song_time").toString());
			// The shown number is position + 1, whatever track_number holds.
			holder.trackNumberTextView.setText(Integer.toString(position + 1));


			break;
		case LAYOUT_SETLIST:
			// Setlist rows identify a track by list position. Rows are rebuilt after a deletion,
			// so the numbers close up.
			holder.trackNumber = Integer.toString(position);

			holder.trackNumberTextView.setText(Integer.toString(position + 1));

			// both song name and artist name are needed to show and play the track
			if (track.get("artist_name") == null || track.get("song_name") == null) {
				holder.trackTime.setText(R.string.General_ErrorLoadingTrack);
				holder.trackTitle.setText("N/A");
			} else {
				// In setlist rows the title view shows the artist and the time view shows the song
				// name.
				holder.trackTitle.setText(track.get("artist_name").toString());
				holder.trackTime.setText(track.get("song_name").toString());

				// Rows with missing names get no play listener, so they can't be played.
				setSetlistPlayButtonListener(holder);
			}

			// Featured setlists get no edit or delete click handlers.
			if (!isFeaturedSetlist) {
				setEditSetlistButtonListener(holder);
				setDeleteSetlistButtonListener(holder);
			}
			break;
		}

		return rowView;
	}

	/**
	 * The values are captured when the row is built. isInsideMyQTracks only changes once the row
	 * is rebuilt, for example after setNewTrackData.
	 */
	private void setMyQHeartClickListener(final ImageView imageView, final int trackNumber, final boolean isInsideMyQTracks, final String concertId, final int posToUpdate) {
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!isGuest) {
					fragment.myQTracksAddOrRemove(trackNumber,
							isInsideMyQTracks, concertId, posToUpdate, layoutType);
				} else {
					Toast.makeText(activity, activity.getString(R.string.my_q_tracks_please_sign_in), Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * On focus it shows the black icons on blue. On blur it returns to the grey icons for locked
	 * tracks, using the same test as getView, and to the normal icons otherwise.
	 */
	private void setMyQHeartFocusChangeListener(final ImageView imageView, final boolean isInsideMyQTracks, final int promo) {
		imageView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imageView.setBackgroundColor(res.getColor(R.color.blue_focused));
					imageView.setImageResource(isInsideMyQTracks ? R.drawable.my_q_heart_selected_black : R.drawable.my_q_heart_not_added_in_my_q_black);
				} else {
					imageView.setBackgroundColor(res.getColor(R.color.transparent));
					if (!isUserSubscribed && !allTracksUnlocked && promo == 0) {
						imageView.setImageResource(isInsideMyQTracks ? R.drawable.my_q_heart_added_in_my_q_grey : R.drawable.my_q_heart_not_added_in_my_q_grey);
					} else {
						imageView.setImageResource(isInsideMyQTracks ? R.drawable.my_q_heart_added_in_my_q : R.drawable.my_q_heart_not_added_in_my_q);
					}
				}
			}
		});
	}

	private void setDeleteSetlistButtonListener(final TrackAdapterViewHolder holder) {
		// The setlist position is captured as a string and parsed back on click.
		final String trackNumber = holder.trackNumber;
		holder.deleteSetlist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				((SetlistBrowseGTV) activity).deleteSetlistTrack(view, Integer.parseInt(trackNumber));

			}
		});
	}

	/**
	 * Swaps the delete icon between black on blue when focused and white on a transparent
	 * background otherwise.
	 */
	private void setSetlistDeleteBtnFocusChangeListener(final TrackAdapterViewHolder holder) {
		holder.deleteSetlist.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					holder.deleteSetlist.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.deleteSetlist.setImageDrawable(res.getDrawable(R.drawable.setlist_delete_black));
				} else {
					holder.deleteSetlist.setBackgroundColor(res.getColor(R.color.transparent));
					holder.deleteSetlist.setImageDrawable(res.getDrawable(R.drawable.setlist_delete_white));

				}
			}
		});
	}

	private void setSetlistPlayButtonListener(final TrackAdapterViewHolder holder) {
		final String trackNumber = holder.trackNumber;
		holder.trackPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((SetlistBrowseGTV) activity).playVideo(view, Integer.parseInt(trackNumber));
			}
		});
	}

	/**
	 * The holder is passed along so the activity can act on this row's views when reordering is
	 * switched on or off.
	 */
	private void setEditSetlistButtonListener(final TrackAdapterViewHolder holder) {
		final String trackNumber = holder.trackNumber;
		holder.addTrackToSetlist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				((SetlistBrowseGTV) activity).enableOrDisableReorderingMode(view, Integer.parseInt(trackNumber), holder);

			}
		});
	}

	/**
	 * The same icon swap as the delete button, using the move icons.
	 */
	private void setSetlistEditBtnFocusChangeListener(final TrackAdapterViewHolder holder) {
		holder.addTrackToSetlist.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					holder.addTrackToSetlist.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.addTrackToSetlist.setImageDrawable(res.getDrawable(R.drawable.tracklist_move_black));
				} else {
					holder.addTrackToSetlist.setBackgroundColor(res.getColor(R.color.transparent));
					holder.addTrackToSetlist.setImageDrawable(res.getDrawable(R.drawable.tracklist_move_white));
				}
			}
		});
	}

	/**
	 * Passes the zero-based track number from the holder, together with the title, concert and
	 * artist captured when the row was built.
	 */
	private void setAddTrackToSetlistButtonListener(final TrackAdapterViewHolder holder, final String trackTitle, final String concertId, final String artistName) {
		final String trackNumber = holder.trackNumber;
		holder.addTrackToSetlist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.startAddTrackToSetlistDialog(trackNumber, trackTitle, concertId,
						artistName, layoutType);
			}
		});
	}

	/**
	 * My Q variant: plays by list position through the fragment. It reads the data field at click
	 * time, so it sees the current array.
	 */
	private void setPlayButtonListener(final TrackAdapterViewHolder holder, final int pos, final boolean isTrackUnlocked) {
		holder.trackPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.playVideo(pos, data, isTrackUnlocked);
			}
		});
	}

	/**
	 * Concert variant: the activity must be a ConcertViewGTV, and playback uses the zero-based
	 * track number.
	 */
	private void setPlayButtonListener(final TrackAdapterViewHolder holder, final boolean isTrackUnlocked) {
		final String trackNumber = holder.trackNumber;
		holder.trackPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((ConcertViewGTV) activity).playVideo(Integer.parseInt(trackNumber), isTrackUnlocked);
			}
		});
	}

	/**
	 * The lock test is evaluated on each focus change. Unlocking all tracks therefore turns
	 * existing lock icons into add icons the next time focus moves.
	 */
	private void setAddBtnFocusChangeListener(final TrackAdapterViewHolder holder, final int promo) {
		holder.addTrackToSetlist.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					holder.addTrackToSetlist.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.addTrackToSetlist.setImageResource(!allTracksUnlocked && !isUserSubscribed && promo == 0 ? R.drawable.concertview_tracklocked_black : R.drawable.tracklist_addblack);
				} else {
					holder.addTrackToSetlist.setBackgroundColor(res.getColor(R.color.transparent));
					holder.addTrackToSetlist.setImageResource(!allTracksUnlocked && !isUserSubscribed && promo == 0 ? R.drawable.concertview_tracklocked : R.drawable.tracklist_addwhite);
				}
			}
		});
	}

	/**
	 * On blur the title turns gray rather than white. Both the title and the time text scroll
	 * while the row is focused.
	 */
	private void setSetlistPlayBtnFocusChangeListener(final TrackAdapterViewHolder holder) {

		holder.trackPlay.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					holder.trackPlay.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.black));
					holder.trackMiddlePart.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.trackTime.setTextColor(res.getColor(R.color.black));
					holder.trackTitle.setTextColor(res.getColor(R.color.black));
				} else {
					holder.trackPlay.setBackgroundColor(res.getColor(R.color.transparent));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.white));
					holder.trackMiddlePart.setBackgroundColor(res.getColor(R.color.transparent));
					holder.trackTime.setTextColor(res.getColor(R.color.white));
					holder.trackTitle.setTextColor(res.getColor(R.color.gray));
				}
				holder.trackTitle.setScrolling(hasFocus);
				holder.trackTime.setScrolling(hasFocus);
			}
		});
	}

	/**
	 * Used for subscribed or unlocked rows. Only the title scrolls.
	 */
	private void setPlayBtnFocusChangeListener(final TrackAdapterViewHolder holder) {
		holder.trackPlay.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					holder.trackPlay.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.trackMiddlePart.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.trackTitle.setTextColor(res.getColor(R.color.black));
					holder.trackTime.setTextColor(res.getColor(R.color.black));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.black));
				} else {
					holder.trackPlay.setBackgroundColor(res.getColor(R.color.transparent));
					holder.trackMiddlePart.setBackgroundColor(res.getColor(R.color.transparent));
					holder.trackTitle.setTextColor(res.getColor(R.color.white));
					holder.trackTime.setTextColor(res.getColor(R.color.white));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.white));
				}
				holder.trackTitle.setScrolling(hasFocus);
			}
		});
	}

	// OnFocusChange listener for trackPlay button
	private void setPlayBtnFocusChangeListenerUnsubscribed(final TrackAdapterViewHolder holder, final boolean isPromo) {
		// On blur it restores white text for promo tracks and the muted colour for locked ones,
		// matching the colours getView set first.
		holder.trackPlay.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					holder.trackPlay.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.trackMiddlePart.setBackgroundColor(res.getColor(R.color.blue_focused));
					holder.trackTitle.setTextColor(res.getColor(R.color.black));
					holder.trackTime.setTextColor(res.getColor(R.color.black));
					holder.trackNumberTextView.setTextColor(res.getColor(R.color.black));
				} else {
					holder.trackPlay.setBackgroundColor(res.getColor(R.color.transparent));
					holder.trackMiddlePart.setBackgroundColor(res.getColor(R.color.transparent));
					if (isPromo) {
						holder.trackTitle.setTextColor(res.getColor(R.color.white));
						holder.trackTime.setTextColor(res.getColor(R.color.white));
						holder.trackNumberTextView.setTextColor(res.getColor(R.color.white));
					} else {
						holder.trackTitle.setTextColor(res.getColor(R.color.topmenu_textcolor));
						holder.trackTime.setTextColor(res.getColor(R.color.topmenu_textcolor));
						holder.trackNumberTextView.setTextColor(res.getColor(R.color.topmenu_textcolor));
					}
				}
				holder.trackTitle.setScrolling(hasFocus);
			}
		});

	}



	/**
	 * Set as the row tag. Only the fields for the current layout are filled, and the rest stay
	 * null. trackNumber holds the zero-based track number in concert and My Q rows and the list
	 * position in setlist rows.
	 */
	public static class TrackAdapterViewHolder {
		String trackNumber;

		// all layouts
		RelativeLayout tracklistitem;
		TextViewHorizontallyScrolling trackTitle;
		TextView trackNumberTextView;
		TextViewHorizontallyScrolling trackTime;
		LinearLayout trackMiddlePart;
		// layout_tracklist, layout_setlist, layout_my_q_tracks
		ImageView addTrackToSetlist;
		ImageView trackPlay;

		// layout_tracklist, layout_my_q_tracks
		ImageView myQAddTrackTo;

		// layout_setlist
		ImageView deleteSetlist;

	}

	/**
	 * Does not notify the list. Existing rows keep their colours and click listeners until they
	 * are rebuilt, though focus listeners see the new value at once.
	 */
	public void setUnlockAllTracks(boolean allTracksUnlocked) {
		this.allTracksUnlocked = allTracksUnlocked;
	}

	public boolean getAllTracksUnlocked() {
		return allTracksUnlocked;
	}

	//if user deletes a track from setlist, setlist is refreshed locally
	public void deleteTrackAtPosition(int position) {
		// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before
		// removing. A position outside the list throws IndexOutOfBoundsException.
		List fixedList = Arrays.asList(data);
		List trackList = new ArrayList(fixedList);
		trackList.remove(position);
		data = trackList.toArray();
		this.notifyDataSetChanged();
		// Once the last track has been removed, the fragment switches to its empty-content layout.
		if (getCount() == 0) {
			fragment.showNoContentLayout();
		}
	}

	public void setNewData(Object[] items) {
		data = items;
		this.notifyDataSetChanged();
	}

	public void setNewTrackData(HashMap tracks, int position) {
		// Replaces one track in place, for example after a My Q change. data must be non-null and
		// the position in range.
		data[position] = tracks;
		notifyDataSetChanged();

	}

}
