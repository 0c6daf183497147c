/*
 * Feeds a ListView one row per element of a fixed array of HashMap entries, showing each entry's
 * "name" string in the SetlistTitle view of the setlistitem layout. Rows are recycled through a
 * ViewHolder kept in the view's tag, and the array and id are set once at construction.
 */
package com.fenberen.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

public class AddFromTrackToSetlistAdapter extends BaseAdapter {
    /**
     * Overwritten with the row being bound on every getView call, so it holds the last row drawn,
     * not a selection.
     */
    public HashMap currentItem;
    private Activity activity;
    private Object[] data;
    /**
     * Only stored and returned by getSetlistId; row rendering never reads it.
     */
    private String setlistId;

    public AddFromTrackToSetlistAdapter(Activity a, Object[] d, String cId) {
        init(a, d, cId);
    }

    private void init(Activity a, Object[] d, String cId) {
        activity = a;
        data = d;
        setlistId = cId;
    }

    /**
     * A null array yields zero rows, so the list never calls getView, which indexes data without a
     * null check.
     */
    public int getCount() {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }

    }

    public Object getItem(int position) {
        if (data == null) {
            return null;
        }
        return data[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public String getSetlistId() {
        return setlistId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Every element must be a HashMap whose "name" value is a String, or these casts fail.
        currentItem = (HashMap) data[position];

        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout params are not taken from the list.
            convertView = inflater.inflate(R.layout.setlistitem, null);

            viewHolder.name = (TextView) convertView.findViewById(R.id.SetlistTitle);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText((String) currentItem.get("name"));
        return convertView;
    }

    public static class ViewHolder {
        public TextView name;
    }
}
