/*
 * Binds an array of row maps to list rows that show an image, two text lines, a share button and a
 * play/pause button, and plays at most one row's video inline at a time. A play/pause click either
 * hands the row map to an auto-play listener (tracks adapter with a connected cast session) or
 * plays locally. Local playback picks a URL by adapter type and subscription, makes the row's
 * holder the static currently-playing holder, and registers this adapter as the list's scroll
 * listener. Each scroll then compares the player's screen position with the static threshold pair
 * and cancels playback once the player leaves it. Both statics are shared by every adapter
 * instance, so setStopVideoPlaybackThreshold has to be called before a playing list is scrolled.
 */
package com.fenberen.handheld.fragments.superspotlight;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import androidx.collection.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Concert;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenBaseAdapter;
import com.fenberen.core.R;
import com.fenberen.core.video.AudioFocusHelper;
import com.fenberen.core.video.SuperVideoViewCustom;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered as a scroll listener only when local playback starts, and unregistered by
 * cancelVideoPlayback.
 */
public class SpotlightVideosAdapter extends FenberenBaseAdapter implements AbsListView.OnScrollListener
{
	public static final String TAG = "SpotlightVideosAdapter";

	/**
	 * When set, track taps during a connected cast session go to this listener instead of local
	 * playback.
	 */
	private AutoPlayActionListener qAutoPlayActionListener;
	/**
	 * Layout inflated for each newly created row.
	 */
	private int qAdapterViewResId;
	/**
	 * Copied into each holder's rowTeirTag only when a row is rebound.
	 */
	private String qSpotlightRowTierTag;
	/**
	 * "concerts" is matched case-sensitively and "tracks" case-insensitively; any other value
	 * yields no URL and no track info.
	 */
	private String qSpotlightVideosAdapterType;
	/**
	 * Screen y values [top, bottom] read by checkVideoPlaybackScrollCollision; the array reference
	 * is stored, not copied.
	 */
	private static int[] qVideoPlaybackStopThreshold;
	/**
	 * The one holder treated as playing; set in setCurrentlyPlayingViewHolder and cleared by
	 * cancelVideoPlayback or a playback error.
	 */
	private static ViewHolder qCurrentlyPlayingVideoViewHolder;

	public interface AutoPlayActionListener
	{
		/**
		 * Called when a video should be played through the auto play (Chromecast) path instead of locally.
		 *
		 * @param AMparams the data of the video to play.
		 */
		void onAutoPlay(ArrayMap<String, Object> AMparams);
	}

	/**
	 * Rows created after this get null click listeners, while rows already bound keep the listener
	 * objects they were given; a null auto-play listener sends cast taps to local playback.
	 */
	public void obliterate() {
		qAutoPlayActionListener = null;
		shareVideoClickListener = null;
		playPauseClickListener = null;
	}

	private View.OnClickListener shareVideoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The view's tag is the concert_id string that getView stores on the share button.
			Concert.shareConcertWithIntent(v.getContext().getApplicationContext(),v.getTag().toString(), v.getResources().getString(R.string.app_name), v.getResources().getString(R.string.ConcertView_ShareViaTitle));
		}
	};

	/**
	 * Stored as the row view's tag; click handlers reach it through the view with id
	 * videoViewLightRootLayout. The videoView tag holds the row map, and the image tag holds the
	 * image URL used by the rebind check.
	 */
	public class ViewHolder {
		public SuperVideoViewCustom videoView;
		public RelativeLayout bufferLayout;
		public ImageView image;
		public String rowTeirTag;
		public ImageView videoViewLightShareImageView;
		public ImageView videoViewLightPlayPauseImageView;
		public TextView videoViewLightText;
		public TextView videoViewLightSubText;
	}

	/**
	 * context, data and in_stub_id are inherited fields; the image height is derived from
	 * imageWidth by setImageDimensions.
	 */
	public SpotlightVideosAdapter(Context mActiviy, String vidoeAdaertType, Object[] data, int adapterViewResId, int imageWidth, int emptyViewId)
	{
		context = mActiviy;
		qSpotlightVideosAdapterType = vidoeAdaertType;
		this.data = data;
		qAdapterViewResId = adapterViewResId;
		in_stub_id = emptyViewId;
		setImageDimensions(imageWidth);
	}

	/**
	 * Stops the playback of the video that is currently playing and sets the default video layout
	 * for its ViewHolder.
	 */
	public static void cancelVideoPlayback(final boolean inSwitchDrawable)
	{
		Logging.logInfoIfEnabled(TAG, "cancelVideoPlayback :: Invoked...", Log.INFO);
		if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder != null)
		{
			Logging.logInfoIfEnabled(TAG, "cancelVideoPlayback :: CurrentlyPlayingVideoViewHolder is NOT null", Log.DEBUG);
			if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView != null)
			{
				// The view is no longer attached, so nothing can be posted to it
				if(SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.getHandler() == null){
					// The holder is dropped without stopping playback or resetting its layout.
					SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder = null;
					return;
				}
				// The stop is posted to the view's handler. The runnable checks the static holder
				// again because it may have been cleared or replaced before the runnable runs.
				SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder != null)
						{
							if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView != null)
							{
								SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.stopPlayback();
									SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.suspend();
							}
							SpotlightVideosAdapter.setDefaultVideoLayout(SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder);
							// The list is three parents above the image, the same path
							// playLocalVideo uses to register this adapter, so removing the
							// listener stops further scroll checks.
							if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.image.getParent().getParent().getParent() != null)
							{
								((AbsListView)SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.image.getParent().getParent().getParent()).setOnScrollListener(null);
							}
							// Cleared last so that setDefaultVideoLayout and the unregistration
							// above still see the holder.
							SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder = null;
						}
					}
				});
			}
			else
			{
				Logging.logInfoIfEnabled(TAG, "cancelVideoPlayback :: CurrentlyPlayingVideoViewHolder doesn't have a videoview....not canceling video playback nor resetting views", Log.DEBUG);
			}
		}
		else
		{
			Logging.logInfoIfEnabled(TAG, "cancelVideoPlayback :: CurrentlyPlayingVideoViewHolder is null....not canceling playback nor resetting views", Log.DEBUG);
		}
	}

	/**
	 * Example with threshold [100, 1500] and player height 500: playback stops when the player's y
	 * is at most 100 - 400 = -300 (80% hidden above the top) or at least 1500 - 100 = 1400 (at
	 * most 20% showing above the bottom).
	 */
	private void checkVideoPlaybackScrollCollision(AbsListView view)
	{
		if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder != null)
		{
			logMessage("checkVideoPlaybackScrollCollision :: qCurrentlyPlayingVideoViewHolder is NOT null....detecting if video is off-screen", Log.INFO);
			int[] playerLocation = new int[2];
			// Fills the array with the view's x and y on screen.
			SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.getLocationOnScreen(playerLocation);
			logMessage("checkVideoPlaybackScrollCollision :: VideoPlayer x/y = " + playerLocation[0] + " " + playerLocation[1], Log.WARN);
			logMessage("checkVideoPlaybackScrollCollision :: VisibleRect top/bottom = " + SpotlightVideosAdapter.qVideoPlaybackStopThreshold[0] + " "
				+ SpotlightVideosAdapter.qVideoPlaybackStopThreshold[1], Log.INFO);

			int playerHeight = SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.getHeight();
			if (playerLocation[1] <= SpotlightVideosAdapter.qVideoPlaybackStopThreshold[0] - playerHeight * 0.8f
				|| playerLocation[1] >= SpotlightVideosAdapter.qVideoPlaybackStopThreshold[1] - playerHeight * 0.20f)
			{
				logMessage("checkVideoPlaybackScrollCollision :: Stopping video....bottom/top collision threshold has been met!", Log.INFO);
				cancelVideoPlayback(true);
			}
			else
			{
				logMessage("checkVideoPlaybackScrollCollision :: Not stopping video....bottom/top collision threshold not yet met....", Log.INFO);
			}
		}
		else
		{
			logMessage("checkVideoPlaybackScrollCollision :: qCurrentlyPlayingVideoViewHolder is null.", Log.WARN);
		}
	}

	/**
	 * Resizes only while a holder is playing and its video view has left the IDLE state.
	 */
	public static void checkResizePlayingVideoView(int width, int height, float percentWidth)
    {
		if(SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder!=null) {
			if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView != null &&
					!SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.IDLE)) {
				SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.setDimensions(width, height);
			}
		}
    }

	/**
	 * Returns concert_id and track_number as strings. A concerts adapter reads them from the first
	 * promo track; no promo tracks, or a type other than concerts or tracks, gives an empty map,
	 * so callers' get calls return null.
	 */
	private ArrayMap<String, String> getVideoConcertAndTrackInfo(HashMap<String, Object> DataMap)
	{
		ArrayMap<String, String> resultMap = new ArrayMap<>();
		if (qSpotlightVideosAdapterType.equals("concerts"))
        {
	        Object[] promoTracks = (Object[])DataMap.get("promo_tracks");
	        if (promoTracks != null && promoTracks.length > 0)
            {
		        DataMap = (HashMap<String, Object>)promoTracks[0];
            }
			else
			{
				return resultMap;
			}
        }
		else if (!qSpotlightVideosAdapterType.equalsIgnoreCase("tracks"))
		{
			return resultMap;
		}
		// If either key is absent, the toString call throws NullPointerException.
		resultMap.put("concert_id", DataMap.get("concert_id").toString());
		resultMap.put("track_number", DataMap.get("track_number").toString());
		return resultMap;
	}

	/**
	 * For tracks shows "Artist Name - Concert Name", otherwise the concert name.
	 */
	private String getVideoSubText(String adapterType, HashMap<String, Object> item)
	{
		String out = "";
		if (adapterType.equalsIgnoreCase("tracks"))
		{
			out += item.get("artist_name").toString() + " - " + item.get("concert_name").toString();
		}
		else
		{
			out = item.get("concert_name").toString();
		}
		return out;
	}

	/**
	 * For tracks shows "[ordinal]. Song Name", otherwise the artist name.
	 */
	private String getVideoText(String ordinal, String adapterType, HashMap<String, Object> item)
	{
		String out = "";
		if (adapterType.equalsIgnoreCase("tracks"))
		{
			// The ordinal is position + 1 from getView, so row 0 with song "X" reads "1. X".
			out += ordinal + ". " + item.get("song_name").toString();
		}
		else
		{
			out = item.get("artist_name").toString();
		}

		return out;
	}

	/**
	 * Get the full or 20s preview URL for a Track, or the 20s preview URL of the first promo track of a Concert.
	 * @param track the row data of the video
	 * @return The video URL, 
	 * null if track is null or no matching URL is available. 
	 */
	private String getVideoUrl(HashMap<String, Object> track)
	{
		String url = null;
		
		if (track == null)
		{
			return url;
		}

		String key;
		// Concerts always use the 20-second preview of their first promo track, whatever the
		// subscription.
		if (qSpotlightVideosAdapterType.equals("concerts")) {
            Object[] promoTracks = (Object[]) track.get("promo_tracks");
            if (promoTracks == null || promoTracks.length == 0) {
                return url;
            }

            track = (HashMap<String, Object>) promoTracks[0];
            key = "song_URL_20s";
        }
		else if (qSpotlightVideosAdapterType.equalsIgnoreCase("tracks")) {
            // Subscribers get only the full URL, with no fallback to the preview when song_URL is
            // missing; non-subscribers get only the preview.
            if (FenberenActivity.isUserSubscribed()) {
                if (track.containsKey("song_URL")) {
                    key = "song_URL";
                } else {
                    return url;
                }
            } else {
                if (track.containsKey("song_URL_20s")) {
                    key = "song_URL_20s";
                } else {
                    return url;
                }
            }
        }
		else
		{
			return url;
		}

		url = track.get(key).toString();
		return url;
	}

	/**
	 * Copies every entry of the row map into an ArrayMap for the listener; without a listener it
	 * falls back to local playback of the clicked view.
	 */
	private void playChromecastVideo(HashMap<String, Object> DataMap, View v)
	{
		if(qAutoPlayActionListener != null)
		{
			ArrayMap<String, Object> AMparams = new ArrayMap<>();
			for (Map.Entry<String, Object> entry : DataMap.entrySet())
			{
				System.out.printf("Key : %s and Value: %s %n", entry.getKey(), entry.getValue());
				AMparams.put(entry.getKey(), entry.getValue());
			}
			qAutoPlayActionListener.onAutoPlay(AMparams);
		}
		else
		{
			playLocalVideo(v);
		}
	}
	
	private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The cast path is taken only for the tracks adapter while the cast helper reports a
			// connection.
			if(qSpotlightVideosAdapterType.equalsIgnoreCase("tracks") && FenberenApplication.getCastHelper().isConnected())
			{
				// Four parents above the button is the view that contains the row root;
				// playLocalVideo walks the same path.
				ViewGroup parent = (ViewGroup)v.getParent().getParent().getParent().getParent();
				ViewHolder holder = (ViewHolder) parent.findViewById(R.id.videoViewLightRootLayout).getTag();
				HashMap<String, Object> DataMap = (HashMap<String, Object>) holder.videoView.getTag();
				playChromecastVideo(DataMap, v);
			}
			else
			{
				playLocalVideo(v);
			}
		}
	};

	/**
	 * The play/pause tag on the clicked button decides the action: the play icon starts or
	 * resumes, and anything else pauses. A missing URL only shows a toast and leaves the row
	 * unchanged.
	 */
	private void playLocalVideo(final View v)
	{
		ViewGroup parent = (ViewGroup)v.getParent().getParent().getParent().getParent();
		final ViewHolder holder = (ViewHolder) parent.findViewById(R.id.videoViewLightRootLayout).getTag();
		final HashMap<String, Object> DataMap = (HashMap<String, Object>) holder.videoView.getTag();
		String url = getVideoUrl(DataMap);
		if (url == null)
		{
			Toast.makeText(this.context, this.context.getString(R.string.General_SorryCantPlayVideo) + "\n" + this.context.getString(R.string.General_SorryPleaseTryAgainLater), Toast.LENGTH_LONG).show();
		}
		else
		{
			// The video is shown and sized to its parent's measured size before any start, while
			// the image is kept in front until setVideoIsPlayingLayout hides it.
			holder.videoView.setVisibility(View.VISIBLE);
			holder.image.bringToFront();
			View contentView = (View) holder.videoView.getParent();
			holder.videoView.setDimensions(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
			if (v.getTag(R.id.tag_playPauseState).equals(R.drawable.ic_media_play_fenberen))
			{
				// Makes this holder the current one and stops any other holder's video first.
				setCurrentlyPlayingViewHolder(holder);
				setScrollListener((AbsListView)holder.image.getParent().getParent().getParent());
				v.setVisibility(View.INVISIBLE);
				holder.bufferLayout.setVisibility(View.VISIBLE);
				// IDLE or SUSPENDED players need fresh listeners and a new path; any other state
				// is resumed directly.
				if (holder.videoView.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.IDLE)
					|| holder.videoView.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.SUSPENDED))
				{
					holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra)
						{
							Toast.makeText(v.getContext().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
							// Clears the static holder directly; the scroll listener stays
							// registered, and later scroll checks find a null holder.
							qCurrentlyPlayingVideoViewHolder = null;
							setDefaultVideoLayout(holder);
							return true;
						}
					});

					holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
					{
						@Override
						public void onPrepared(MediaPlayer mp)
						{
							// Losing audio focus cancels playback through the static path, which
							// also unregisters the scroll listener.
							holder.videoView.start(new AudioFocusHelper.AudioFocusHelperCallback()
							{
								@Override
								public void onAudioFocusGained()
								{

								}

								@Override
								public void onAudioFocusLost()
								{
									SpotlightVideosAdapter.cancelVideoPlayback(true);
								}
							});
							setVideoIsPlayingLayout(holder);
							// For adapter types other than concerts or tracks, the map is empty
							// and the monitor receives nulls.
							ArrayMap<String, String> trackDataMap = getVideoConcertAndTrackInfo(DataMap);
							holder.videoView.getVideoPlaybackMonitor().startSeekBarListenerThread(true, trackDataMap.get("track_number"), trackDataMap.get("concert_id"));
						}
					});

					holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							SpotlightVideosAdapter.cancelVideoPlayback(true);
						}
					});

					// Setting the path starts preparation, which ends in onPrepared or onError
					// above.
					holder.videoView.setVideoPath(url);
				}
				else
				{
					// Resumes from a paused state without re-preparing.
					holder.videoView.start();
					setVideoIsPlayingLayout(holder);
				}
			}
			else
			{
				((ImageView) v).setImageResource(R.drawable.ic_media_play_fenberen);
				// Restoring the play tag makes the next click take the start branch.
				v.setTag(R.id.tag_playPauseState, R.drawable.ic_media_play_fenberen);
				// Pauses only a PLAYING video; a video still buffering is left to finish
				// preparing.
				if (holder.videoView.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.PLAYING))
				{
					holder.videoView.pause(true);
				}
			}
		}
	}

	/**
	 * Re-selecting the current holder (resume after pause) does nothing, so its video is not
	 * stopped.
	 */
	private void setCurrentlyPlayingViewHolder(ViewHolder viewHolderToSet)
	{
		logMessage("setCurrentlyPlayingViewHolder :: Invoked...", Log.INFO);

		if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder != null && SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.equals(viewHolderToSet))
		{
			logMessage("setCurrentlyPlayingViewHolder :: Not setting view holder", Log.INFO);
		}
		else
		{
			if (SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder != null)
			{
				logMessage("setCurrentlyPlayingViewHolder :: currentlyPlayingViewHolder is not null....stopping playback and resetting it's Video layout", Log.INFO);
				// The previous holder is stopped and reset but not suspended, unlike in
				// cancelVideoPlayback.
				SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder.videoView.stopPlayback();
				setDefaultVideoLayout(SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder);
			}
			SpotlightVideosAdapter.qCurrentlyPlayingVideoViewHolder = viewHolderToSet;
		}
	}


	/**
	 * Hides the video and buffer overlay, shows the image, and resets the button's icon and tag to
	 * play so the next click starts playback.
	 */
	public static void setDefaultVideoLayout(ViewHolder holder)
	{
		holder.videoView.setVisibility(View.GONE);
		holder.bufferLayout.setVisibility(View.GONE);
		holder.image.setVisibility(View.VISIBLE);
		holder.videoViewLightPlayPauseImageView.setVisibility(View.VISIBLE);
		holder.videoViewLightPlayPauseImageView.setImageResource(R.drawable.ic_media_play_fenberen);
		holder.videoViewLightPlayPauseImageView.setTag(R.id.tag_playPauseState, R.drawable.ic_media_play_fenberen);
	}

	/**
	 * Replaces any scroll listener the list already had.
	 */
	private void setScrollListener(AbsListView view)
	{
		logMessage("checkSetScrollListener :: Invoked...scroll listener has been set", Log.INFO);
		((AbsListView) view).setOnScrollListener(this);
	}

	public static void setStopVideoPlaybackThreshold(int[] visibleRect)
	{
		qVideoPlaybackStopThreshold = visibleRect;
	}

	/**
	 * The pause icon and tag make the next click take the pause branch in playLocalVideo.
	 */
	private void setVideoIsPlayingLayout(ViewHolder holder)
	{
		holder.videoViewLightPlayPauseImageView.setImageResource(android.R.drawable.ic_media_pause);
		holder.videoViewLightPlayPauseImageView.setTag(R.id.tag_playPauseState, android.R.drawable.ic_media_pause);
		holder.bufferLayout.setVisibility(View.GONE);
		holder.image.setVisibility(View.INVISIBLE);
		holder.videoViewLightPlayPauseImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public Object getItem(int position)
	{
        // Returns null when no data array is set.
        if (data == null)
        {
            return null;
        }
        else
        {
            return data[position];
        }
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final View v;
		final ViewHolder holder;
		HashMap<String, Object> rowData = (HashMap<String, Object>) data[position];
		// For example, an image width of 640 gives the image URL plus "/width/640/quality/70/".
		String imgUrl = (String) rowData.get(qImageURLKey) + "/width/" + String.valueOf(mImageDimensions[0]) + "/quality/70/";
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(qAdapterViewResId, parent, false);
			
			holder.image = (SimpleDraweeView) v.findViewById(R.id.videoViewConcertImageView);
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			
			holder.videoViewLightPlayPauseImageView = (ImageView) v.findViewById(R.id.videoViewLightPlayPause);
			holder.videoViewLightPlayPauseImageView.setTag(R.id.tag_playPauseState, R.drawable.ic_media_play_fenberen);
			// Below Lollipop, the play/pause button's parent is hidden, so those rows never play
			// inline.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				holder.videoViewLightPlayPauseImageView.setOnClickListener(playPauseClickListener);
			}
			else
			{
				((ViewGroup)holder.videoViewLightPlayPauseImageView.getParent()).setVisibility(View.GONE);
			}

			holder.videoViewLightText = (TextView) v.findViewById(R.id.videoViewLightText);
			holder.videoViewLightSubText = (TextView) v.findViewById(R.id.videoViewLightSubText);
			holder.videoViewLightShareImageView = (ImageView) v.findViewById(R.id.videoViewLightShareImageView);
			holder.videoViewLightShareImageView.setOnClickListener(shareVideoClickListener);
			
			holder.videoView = (SuperVideoViewCustom) v.findViewById(R.id.superVideoViewCustom);
			holder.videoView.setFocusable(false);
			
			holder.bufferLayout = (RelativeLayout) v.findViewById(R.id.progressBarOverlay);
			// The buffer overlay's background is made transparent for every new row.
			holder.bufferLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}

		// A recycled row whose tags match this row's image URL and data is not rebound. Its texts, tags,
		// tier tag and size stay as they were set last time.
		if (holder.image.getTag() != null && holder.image.getTag().equals(imgUrl) && rowData.equals(holder.videoView.getTag()))
		{
			logMessage("Not updating view.  The image's Tag has not changed.", Log.WARN);
		}
		else
		{
			holder.rowTeirTag = qSpotlightRowTierTag;
			// Forces the row and its image to the adapter's 16:9 dimensions when the current size
			// differs.
			if (v.getWidth() != mImageDimensions[0] || v.getHeight() != mImageDimensions[1])
			{
				logMessage("Height and width found to be inconsistent.  Re-sizing to [width = " + mImageDimensions[0] + "] [height = " + mImageDimensions[1] + "]", Log.WARN);
				v.getLayoutParams().width = mImageDimensions[0];
				v.getLayoutParams().height = mImageDimensions[1];
				holder.image.getLayoutParams().width = mImageDimensions[0];
				holder.image.getLayoutParams().height = mImageDimensions[1];
				v.requestLayout();
			}

			String videoText = getVideoText(Integer.toString(position+1), qSpotlightVideosAdapterType, rowData);
			holder.videoViewLightText.setText(videoText);
			
			String videoSubText = getVideoSubText(qSpotlightVideosAdapterType, rowData);
			holder.videoViewLightSubText.setText(videoSubText);
			// The image tag is set before loading, and the check above compares it.
			holder.image.setTag(imgUrl);
			// The row map stored here is what the click handlers read back as the data to play.
			holder.videoView.setTag(rowData);
			// Read back by the share click listener.
			holder.videoViewLightShareImageView.setTag(rowData.get("concert_id").toString());
			holder.image.setImageURI(Uri.parse(imgUrl));
		}
		
		return v;
	}

	/**
	 * Runs the collision check on every scroll callback while this adapter is the list's listener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		logMessage("onScroll :: scrolling.....", Log.INFO);
		checkVideoPlaybackScrollCollision(view);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	/**
	 * Pass null to send every tap to local playback.
	 */
	public void setAutoChromecastPlayActionListener(AutoPlayActionListener listener)

	{
		qAutoPlayActionListener = listener;
	}

	public void setImageDimensions(int width)
	{
		// The height is width divided by about 16/9, so a width of 640 gives a height of 360.
		mImageDimensions = new int[]{width, (int) (width / 1.7777778f)};
	}

	public void setRowTierTag(String tag)
	{
		// Takes effect only for rows bound after the call; rows skipped by the rebind check keep
		// their old tag.
		qSpotlightRowTierTag = tag;
	}
}
