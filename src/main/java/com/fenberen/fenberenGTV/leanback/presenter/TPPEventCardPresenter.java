package com.fenberen.fenberenGTV.leanback.presenter;

import android.graphics.Rect;
import android.net.Uri;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.auth.tppauth.api.TPPEvent;
import com.fenberen.coreGTV.R;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an ImageCardView.
 */
public class TPPEventCardPresenter extends Presenter {
    /**
     * Both colours are -1 until onCreateViewHolder loads them from resources.
     */
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;

    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        TPPEvent tppEvent = (TPPEvent) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        cardView.setTitleText(tppEvent.getArtistName());
        cardView.setContentText(tppEvent.getName());

        final int CARD_WIDTH = 313;
        final int CARD_HEIGHT = 176;

        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
        // The card's main image view is replaced in its parent by a Fresco drawee at the same
        // index and with the same layout params, so the layout does not change.
        if (tppEvent.getImageUrl() != null) {
            // Construct the Facebook drawee view and replace the standard image views
            SimpleDraweeView image = new SimpleDraweeView(cardView.getContext());

            ViewGroup.LayoutParams lp = cardView.getMainImageView().getLayoutParams();
            ViewGroup mainImageParent = (ViewGroup) cardView.getMainImageView().getParent();
            // Once the view has been replaced, getMainImageView is no longer in that parent, so a
            // recycled card gets a null parent here and reuses the drawee kept in its tag.
            if (mainImageParent != null) {
                int index = mainImageParent.indexOfChild(cardView.getMainImageView());
                mainImageParent.removeView(cardView.getMainImageView());
                mainImageParent.addView(image, index);
                image.setImageURI(Uri.parse(tppEvent.getImageUrl()));
                image.setLayoutParams(lp);
                cardView.setTag(image);
            } else if (cardView.getTag() instanceof SimpleDraweeView) {
                ((SimpleDraweeView) cardView.getTag()).setImageURI(Uri.parse(tppEvent.getImageUrl()));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        mDefaultBackgroundColor =
                parent.getContext().getResources().getColor(R.color.babyblue);
        mSelectedBackgroundColor = parent.getContext().getResources().getColor(R.color.blue);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            }

            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
