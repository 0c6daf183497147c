/*
 * Shows the user's posted concerts and deletes the one they confirm. The view is built in code as
 * a title, a status line and a list of titles. Once the activity exists, the fragment asks
 * fbHelper, which comes from the host activity, for the posts. The callback fills sharedPostIds
 * and the adapter in step, so the same index in each refers to the same post. Tapping a row asks
 * for confirmation before the delete request is sent. A successful delete removes that post from
 * both collections.
 */
package com.fenberen.handheld.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.utils.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * "Edit shared activity" of the Facebook settings: lists the concerts posted to the user's timeline
 * (/me/video.watches) and deletes the post the user picks.
 */
public class SettingsFbSharedDialogFragment extends FenberenDialogFragment {

	public static final String TAG = "SettingsFbSharedDialogFragment";

	private FacebookHelper fbHelper;
	private ArrayAdapter<String> sharedPostsAdapter;
	/**
	 * Parallel to sharedPostsAdapter: entry i is the id of the post whose title is adapter item i.
	 * Every add, remove or clear is done on both.
	 */
	private final ArrayList<String> sharedPostIds = new ArrayList<String>();
	/**
	 * Created in onCreateView; loadSharedPosts depends on onActivityCreated running after it.
	 */
	private TextView sharedPostsStatusTextView;

	public SettingsFbSharedDialogFragment() {
	}

	private void loadSharedPosts() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// With no token or an expired one, no request is sent; the status reads as sharing off and
		// the list is left as it is.
		if (accessToken == null || accessToken.isExpired()) {
			sharedPostsStatusTextView.setText(getString(R.string.Settings_SharingVideosOff));
			return;
		}

		sharedPostsStatusTextView.setText(getString(R.string.General_Loading));
		fbHelper.getConcertsWatchedByUser(accessToken, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				// The response can arrive after the fragment is gone, when getString and the views
				// can no longer be used.
				if (!FenberenActivity.isFragmentAlive(SettingsFbSharedDialogFragment.this)) {
					return;
				}

				// Both collections are cleared before parsing so that a reload cannot leave stale
				// rows or let the indices drift apart.
				sharedPostIds.clear();
				sharedPostsAdapter.clear();

				if (response.getError() != null) {
					fbHelper.handleFacebookGraphRequestError(response, false);
				}
				else {
					try {
						// The expected shape is {"data":[{"id":…,"data":{"video":{"title":…}}}]}.
						JSONArray sharedPosts = response.getJSONObject().getJSONArray("data");
						for (int i = 0; i < sharedPosts.length(); i++) {
							JSONObject sharedPost = sharedPosts.getJSONObject(i);
							sharedPostIds.add(sharedPost.getString("id"));
							sharedPostsAdapter.add(sharedPost.getJSONObject("data").getJSONObject("video").getString("title"));
						}
					} catch (JSONException e) {
						// A malformed entry stops parsing; entries read before it stay in the
						// list.
						Logging.logInfoIfEnabled(TAG, "loadSharedPosts :: " + e.toString(), Log.WARN);
					}
				}

				// After an error or an empty result the list is empty, so the status falls back to
				// noConcerts.
				sharedPostsStatusTextView.setText(sharedPostsAdapter.getCount() > 0 ? getString(R.string.Settings_SharingVideosOn) : getString(R.string.noConcerts));
			}
		});
	}

	private void deleteSharedPost(final String postId) {
		fbHelper.deleteFacebookWatchPost(AccessToken.getCurrentAccessToken(), postId, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (!FenberenActivity.isFragmentAlive(SettingsFbSharedDialogFragment.this)) {
					return;
				}

				if (response.getError() != null) {
					fbHelper.handleFacebookGraphRequestError(response, false);
				}
				else {
					// Found by id rather than by the tapped position, because the list may have
					// been reloaded while the request was pending. If the id is gone, nothing is
					// removed.
					int index = sharedPostIds.indexOf(postId);
					if (index >= 0) {
						sharedPostIds.remove(index);
						sharedPostsAdapter.remove(sharedPostsAdapter.getItem(index));
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the status view and the adapter already exist.
		loadSharedPosts();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be an AuthActivity, or this cast throws.
		fbHelper = ((AuthActivity) getActivity()).qFacebookHelper;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int padding = FenberenActivity.getDPfromInt(14);

		LinearLayout rootLayout = new LinearLayout(getActivity());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setPadding(padding, padding, padding, padding);

		TextView titleTextView = new TextView(getActivity());
		titleTextView.setText(getString(R.string.Settings_FacebookPosts));
		titleTextView.setTextSize(18);
		rootLayout.addView(titleTextView);

		sharedPostsStatusTextView = new TextView(getActivity());
		sharedPostsStatusTextView.setPadding(0, padding, 0, padding);
		rootLayout.addView(sharedPostsStatusTextView);

		sharedPostsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView sharedPostsListView = new ListView(getActivity());
		sharedPostsListView.setAdapter(sharedPostsAdapter);
		sharedPostsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The id is read at tap time, so the confirmed delete targets this row even if the
				// list changes later.
				final String postId = sharedPostIds.get(position);
				new AlertFactory().alertWithOptions(getActivity(), getString(R.string.General_Delete), sharedPostsAdapter.getItem(position),
						getString(R.string.General_OK), getString(R.string.General_Cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only OK deletes; OK and Cancel both close the dialog.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									deleteSharedPost(postId);
								}
								dialog.dismiss();
							}
						});
			}
		});
		rootLayout.addView(sharedPostsListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return rootLayout;
	}
}
