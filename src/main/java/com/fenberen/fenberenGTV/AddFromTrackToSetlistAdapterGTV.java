/*
 * Shows a list of setlists, each row with a title, a track count and an add button, so a track can
 * be added to a chosen setlist. The constructor stores the host activity, the row array and a
 * setlist id. getView binds each row from its map, reusing recycled rows through a ViewHolder kept
 * as the view's tag. A click on the add button passes the row's map back to the host activity, and
 * focus changes on that button restyle the row.
 */
package com.fenberen.fenberenGTV;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.uiutils.TextViewHorizontallyScrolling;
import com.fenberen.utils.Logging;

import java.util.HashMap;

public class AddFromTrackToSetlistAdapterGTV extends BaseAdapter
{
    private static final String TAG = AddFromTrackToSetlistAdapterGTV.class.getSimpleName();
    private Activity activity;
    /**
     * Each element is cast to HashMap in getView and read for the "name" and "tracks" keys;
     * getCount and getItem treat a null array as empty.
     */
    private Object[] data;
    private LayoutInflater inflater=null;
    private static final String TRACKS_SUFFIX = " Tracks";
    /**
     * Holds the map of the row bound most recently by getView and is overwritten on every call.
     */
    public HashMap h;
    private String setlistId;

    public AddFromTrackToSetlistAdapterGTV(Activity trackTo_activity, Object[] d, String setlist)
    {
        init(trackTo_activity, d, setlist);
    }

    private void init(Activity a, Object[] d, String setlist)
    {
        activity = a;
        data = d;
        // Each instance keeps its own inflater, taken from the activity it was built with.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setlistId = setlist;
    }

    /**
     * Focus gained gives a blue background, black icon and white text, and focus lost gives a
     * transparent background, white icon and dark grey text.
     */
    private void setAddBtnFocusChangeListener(final ViewHolder holder)
    {
        holder.addTrackToSetlist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    holder.addTrackToSetlist.setBackgroundColor(activity.getResources().getColor(R.color.blue_focused));
                    holder.addTrackToSetlist.setImageResource(R.drawable.tracklist_addblack);
                    holder.name.setTextColor(activity.getResources().getColor(R.color.white));
                    holder.tracksCount.setTextColor(activity.getResources().getColor(R.color.white));
                } else {
                    holder.addTrackToSetlist.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    holder.addTrackToSetlist.setImageResource(R.drawable.tracklist_addwhite);
                    holder.name.setTextColor(activity.getResources().getColor(R.color.general_darkgrayslight));
                    holder.tracksCount.setTextColor(activity.getResources().getColor(R.color.general_darkgrayslight));
                }
                // The title scrolls only while its row's add button holds focus.
                holder.name.setScrolling(hasFocus);
            }
        });
    }

    private void setAddTrackToSetlistButtonListener(final ViewHolder holder, final HashMap item)
    {
        holder.addTrackToSetlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add the track to setlist
                ((AddFromTrackToSetlistDialogGTV)activity).addTrackToSelectedSetlist(item);
            }
        });
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length;
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the slot, not the setlist, when the
        // array changes.
        return position;
    }


    public String getSetlistId(){
        return setlistId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        h = (HashMap)data[position];
        // A new row is inflated and its views are looked up once; later binds of that view take
        // the same holder from its tag.
        if(convertView==null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.setlistitem_addtrackto, null);
            holder.name = (TextViewHorizontallyScrolling)convertView.findViewById(R.id.SetlistTitle);
            holder.tracksCount = (TextView)convertView.findViewById(R.id.tracksCount);
            holder.addTrackToSetlist = (ImageView)convertView.findViewById(R.id.addTrackToSetlist);
            holder.addTrackToSetlist.setClickable(true);
            holder.addTrackToSetlist.setFocusable(true);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try
        {
            // A missing "tracks" key makes toString throw, which is caught and logged, and the
            // name may already be set by then; for example, tracks 12 shows "12 Tracks".
            holder.name.setText((String) h.get( "name" ));
            holder.tracksCount.setText(h.get( "tracks" ).toString() + TRACKS_SUFFIX );
        }
        catch(Exception exception)
        {
            Logging.logInfoIfEnabled(TAG, "Setlist \"name\" or \"tracks\" missing!", 3);
        }

        // Listeners are set again on every bind, so a recycled row's button adds the current row's
        // map and not the one it was first built for.
        setAddTrackToSetlistButtonListener(holder, h);
        setAddBtnFocusChangeListener(holder);
        return convertView;
    }

    /** Views for a trackto setlist item */
    public static class ViewHolder
    {
        public TextViewHorizontallyScrolling name;
        private TextView tracksCount;
        private ImageView addTrackToSetlist;
    }

}
