/*
 * Binds each item to a row showing its provider name and forwards clicks and focus changes on the
 * row to the listener given at construction. Rows are inflated from one layout, and each bind
 * casts the item to TPP, so the list must hold TPP instances for binding to work.
 */
package com.fenberen.auth.tppauth.ui;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.auth.tppauth.interfaces.Item;
import com.fenberen.core.R;

import java.util.List;

class TPPRecyclerViewAdapter extends RecyclerView.Adapter<TPPRecyclerViewAdapter.ViewHolder> {

    /**
     * Held as passed, not copied; the list fragment hands each adapter a fresh list.
     */
    private final List<Item> qValues;
    private final TPPListFragment.OnListFragmentInteractionListener qListener;

    TPPRecyclerViewAdapter(List<Item> items, TPPListFragment.OnListFragmentInteractionListener listener) {
        qValues = items;
        qListener = listener;
    }

    @Override
    public int getItemCount() {
        return qValues.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound item so the listeners below report whichever item the reused
        // row shows when they fire.
        holder.mItem =  (TPP) qValues.get(position);
        holder.qTextView.setText(((TPP) holder.mItem).getName());

        // A new listener is set on every bind, replacing the one left from the row's previous
        // item.
        holder.qView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != qListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    qListener.onListFragmentItemClicked(holder.mItem);
                }
            }
        });

        // Fires on both gaining and losing focus and passes the view, so the host can react to
        // either.
        holder.qView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (null != qListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been focused or lost focus.
                    qListener.onListFragmentItemFocusChanged(v, holder.mItem, hasFocus);
                }
            }

        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.fragment_provider_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView qImageView;
        final TextView qTextView;
        final View qView;
        /**
         * Set on each bind; null until the row is first bound.
         */
        Item mItem;

        public ViewHolder(View view) {
            super(view);

            qView = view;
            qImageView = view.findViewById(R.id.provider_brand_image);
            qTextView = view.findViewById(R.id.termlistitem);
        }
    }
}
