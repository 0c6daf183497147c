/*
 * Supplies list rows that each show a cleaned channel term and a thumbnail whose URI is built from
 * the matching urls entry and the configured image width. terms and urls are parallel arrays read
 * at the same position, while the row count follows terms alone. getView inflates and sizes a row
 * once, keeps its views in a ViewHolder stored as the row's tag, and reuses that holder for
 * recycled rows.
 */
package com.fenberen.handheld.fragments;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Utils;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

// This class is a custom adapter used to display FenberenTV Channels
public class FenberenTVChannelsAdapter extends BaseAdapter {

	private static final String TAG = FenberenTVChannelsAdapter.class.getSimpleName();

	private Context context;
	private String[] terms;
	private String[] urls;
	public boolean isListviewScrolling = false;

	private LayoutInflater inflater;
	private int imageWidth;

	public FenberenTVChannelsAdapter(Context context, String[] terms, String[] urls, int imageWidth) {
		this.context = context;
		this.terms = terms;
		this.urls = urls;
		this.imageWidth = imageWidth;

		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	static class ViewHolder {
		TextView termView;
		ImageView termImage;
	}

	@Override
	public int getCount() {
		// A null terms array yields an empty list, so getView and getItem are not asked for any
		// position.
		if(terms == null) {
			return 0;
		}
		return terms.length;
	}

	@Override
	public String getItem(int position) {
		return terms[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		String url = null;
		boolean mIsListviewScrolling = isListviewScrolling;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.qellotv_listview_item, parent, false);

			holder = new ViewHolder();
			holder.termView = (TextView) convertView.findViewById(R.id.channel_name);
			holder.termImage = (ImageView) convertView.findViewById(R.id.channel_image);

			// Set the right image size here
			RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) holder.termImage.getLayoutParams();
			imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageLayoutParams.width = imageWidth;
			// The height is the width divided by 16/9 and rounded up: a width of 320 gives 180,
			// and a width of 100 gives 56.25, which becomes 57.
			imageLayoutParams.height = (int)Math.ceil(imageLayoutParams.width / 1.7777777778f);
			holder.termImage.setLayoutParams(imageLayoutParams);

			RelativeLayout.LayoutParams termLayoutParams = (RelativeLayout.LayoutParams) holder.termView.getLayoutParams();
			termLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			// The term view gets the same height as the image, so the text and the thumbnail line
			// up in the row.
			termLayoutParams.height = (int)Math.ceil(imageWidth / 1.7777777778f);
			holder.termView.setLayoutParams(termLayoutParams);

			convertView.setTag(holder);
		}
		else {
			// A recycled row already carries its holder and sizing, so only its content is rebound
			// below.
			holder = (ViewHolder) convertView.getTag();
		}

		// Get the Url
		try {
			// A missing or null entry in urls throws here, leaving url null, so a recycled row's old
			// image is cleared.
			StringBuilder urlString = new StringBuilder();
			urlString.append(urls[position].toString());
			urlString.append("/width/");
			urlString.append(imageWidth);
			urlString.append("/quality/80/");
			// For a urls entry u and a width of 200 this yields u/width/200/quality/80/.
			url = urlString.toString();
		}
		catch (Exception e) {
			Logging.logInfoIfEnabled(TAG, "Missing term thumb image URL, using default resource image instead", 3);
		}

		// Set the term
		holder.termView.setText(Utils.cleanTerm(terms[position].toString()));

		// Set the image
		if(url != null) {
			// Both branches set the tag along with the image, so a recycled row's tag matches what
			// it now shows.
			holder.termImage.setTag(url);
			holder.termImage.setImageURI(Uri.parse(url));
		}
		else {
			holder.termImage.setTag(null);
			holder.termImage.setImageURI(null);
		}

		return convertView;
	}
}
