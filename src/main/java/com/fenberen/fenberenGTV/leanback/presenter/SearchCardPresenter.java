/*
 * Binds RecommendationItem objects to ImageCardView cards and loads each card image through
 * Fresco's image pipeline. onCreateViewHolder reads the colors and fallback logo from resources
 * and builds a card whose background follows its selection state. onBindViewHolder sets the text
 * and starts a decoded-image fetch, storing its DataSource in the card's tag. The fetch callbacks
 * post to the image view and apply the bitmap, or the logo on failure, only while the tag still
 * holds that DataSource, so a recycled card does not receive an older image. onUnbindViewHolder
 * closes a pending DataSource and clears the tag and images.
 */
package com.fenberen.fenberenGTV.leanback.presenter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.leanback.rcmnd.RecommendationItem;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an ImageCardView.
 */
public class SearchCardPresenter extends Presenter {
    public static final String TAG = SearchCardPresenter.class.getSimpleName();

    private static final int CARD_WIDTH = 313;
    private static final int CARD_HEIGHT = 176;
    /**
     * These colors are static, so every presenter instance shares them; each onCreateViewHolder
     * call overwrites them.
     */
    private static int sSelectedBackgroundColor;
    private static int sDefaultBackgroundColor;
    private Drawable mDefaultCardImage;
    /**
     * Obtained when the presenter is constructed, so Fresco must already be initialized by then.
     */
    ImagePipeline imagePipeline = Fresco.getImagePipeline();

    /**
     * Colors both the card and its info_field, so the text area matches the card's selection
     * state.
     */
    private static void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? sSelectedBackgroundColor : sDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        RecommendationItem recItem = (RecommendationItem) item;
        final ImageCardView cardView = (ImageCardView) viewHolder.view;
        
        // For items without an image URL, nothing on the card is changed.
        if (recItem.getCardImageUrl() != null) {
            cardView.setTitleText(recItem.getTitle());
            cardView.setContentText(recItem.getDescription());
            cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);

            ImageRequest request = ImageRequest.fromUri(Uri.parse(recItem.getCardImageUrl()));
            final DataSource<CloseableReference<CloseableImage>> dataSource =
                    imagePipeline.fetchDecodedImage(request, viewHolder);
            // The tag marks which fetch the card currently expects; the callbacks and
            // onUnbindViewHolder compare against it.
            cardView.setTag(dataSource);

            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                     @Override
                                     public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                                         // The bitmap is copied before posting, since the pipeline
                                         // may release the original once this callback returns.
                                         final Bitmap copy = bitmap == null ? null
                                                 : bitmap.copy(bitmap.getConfig(), false);
                                         // The subscriber runs on the thread that delivers the
                                         // result, so the view update is posted to the UI thread.
                                         cardView.getMainImageView().post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 // A card rebound or unbound in the meantime has a
                                                 // different tag, so the copy is not applied to it.
                                                 if (cardView.getTag() == dataSource) {
                                                     cardView.getMainImageView().setImageBitmap(copy);
                                                 }
                                             }
                                         });

                                         if (dataSource != null) {
                                             // The source is closed once its result has been
                                             // handed off.
                                             dataSource.close();
                                         }
                                     }

                                     @Override
                                     public void onFailureImpl(DataSource dataSource) {
                                         cardView.getMainImageView().post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 if (cardView.getTag() != dataSource) {
                                                     return;
                                                 }
                                                 cardView.getMainImageView().setImageDrawable(mDefaultCardImage);
                                                 // CENTER_INSIDE fits the logo inside the image area
                                                 // without cropping it.
                                                 cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                             }
                                         });
                                         if (dataSource != null) {
                                             dataSource.close();
                                         }
                                     }
                                 },
                    CallerThreadExecutor.getInstance());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        // Runs each time a view holder is created, rereading the shared colors and the fallback
        // logo.
        sDefaultBackgroundColor =
                parent.getResources().getColor(R.color.general_darkgray);
        sSelectedBackgroundColor =
                parent.getResources().getColor(R.color.babyblue);
        mDefaultCardImage = parent.getResources().getDrawable(
                R.drawable.logo_white);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // The background is recolored on every selection change before the normal
                // selection handling runs.
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // New cards start in the unselected color.
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Closing the pending fetch and nulling the tag means a late callback finds a different
        // tag and leaves the card alone.
        Object pending = cardView.getTag();
        if (pending instanceof DataSource) {
            ((DataSource) pending).close();
        }
        cardView.setTag(null);
        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
