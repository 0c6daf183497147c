/*
 * Runs an endless, auto-scrolling strip of drawable images inside a HorizontalScrollView. init
 * adds the first batch of four images for the row. It then waits for the first global layout to
 * fade the row in, record that batch's width, and start a Timer that posts a one-pixel scroll to
 * the UI thread every 70 ms. When the scroll reaches an edge, another batch is appended
 * (left-going) or prepended (right-going). From the third batch on, the oldest batch is removed
 * and the offsets are shifted, so the visible images do not jump. destroy stops the timer, and
 * demolish empties the images and clears the context, which turns any later ticks into no-ops.
 */
package com.fenberen.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenberen.utils.Logging;

import java.util.Timer;
import java.util.TimerTask;

public class SlidingRow {
	//types of Sliding Rows:  Going Left, Going Right
	public static final int ROW_GOING_LEFT = 0;
	public static final int ROW_GOING_RIGHT = 1;
		
	//The HorizontalScrollview and LinearLayout in it
	private HorizontalScrollView horizontalScrollview;
	private LinearLayout horizontalInnerLayout;
		
	//Scroller position
	private int scrollPos = 0;
	//Scroller scrolling Max Amount
	private int scrollMax;
	//Initial Amount scrolled.
	private int scrollMaxInitial;
		
	//time measurements
	private Timer scrollTimer = null;
	/**
	 * Created together with scrollTimer on the first layout; both stay null until then.
	 */
	private TimerTask scrollerSchedule;
		
	//activity context
	private Context context;
	
	/**
	 * Counts batches added so far; removal of old images starts with the third batch, which caps
	 * the layout at two batches (eight views).
	 */
	private int addingCounter = 0;
		
	private int typeOfRow = ROW_GOING_LEFT;
	/**
	 * Indexes imageNameArray, which has ten rows of four names (rows 5 to 9 repeat rows 0 to 4),
	 * so it must be 0..9.
	 */
	private int rowNumber = 0;
	
	//images for each row.  for image location in drawable.
	 private String[][] imageNameArray = 
		 {
		{"sliding_row1_1", "sliding_row1_2", "sliding_row1_3", "sliding_row1_4"},
		{"sliding_row2_1", "sliding_row2_2", "sliding_row2_3", "sliding_row2_4"}, 
		{"sliding_row3_1", "sliding_row3_2", "sliding_row3_3", "sliding_row3_4"}, 
		{"sliding_row4_1", "sliding_row4_2", "sliding_row4_3", "sliding_row4_4"}, 
		{"sliding_row5_1", "sliding_row5_2", "sliding_row5_3", "sliding_row5_4"},
		{"sliding_row1_1", "sliding_row1_2", "sliding_row1_3", "sliding_row1_4"},
		{"sliding_row2_1", "sliding_row2_2", "sliding_row2_3", "sliding_row2_4"}, 
		{"sliding_row3_1", "sliding_row3_2", "sliding_row3_3", "sliding_row3_4"}, 
		{"sliding_row4_1", "sliding_row4_2", "sliding_row4_3", "sliding_row4_4"}, 
		{"sliding_row5_1", "sliding_row5_2", "sliding_row5_3", "sliding_row5_4"}
		};
		
		
		/**
		 * May be null; it is called 500 ms after the fade-in animation ends.
		 */
		private OnSlidingRowCreatedListener mSlidingRowCreatedInterfaceListener;
		
		public interface OnSlidingRowCreatedListener {
		    public void onSlidingRowCreated();
		}
		private final static String TAG = SlidingRow.class.getSimpleName();

		
		
		/**
		 * Constructor sets up the HorizontalScrollView, Layout, and row type.
		 * @param pHorizontalScrollView
		 * @param pInnerLayout
		 * @param pTypeOfRow
		 * @param pRowNumber
		 */
		public SlidingRow (HorizontalScrollView pHorizontalScrollView, LinearLayout pInnerLayout, int pTypeOfRow, int pRowNumber) {
			// The constructor adds no images and starts nothing; init must be called before the
			// row shows or scrolls.
			horizontalScrollview = pHorizontalScrollView;
			horizontalInnerLayout = pInnerLayout;
			typeOfRow = pTypeOfRow;
			rowNumber = pRowNumber;
			
			//remove scrollingbar
			horizontalScrollview.setHorizontalScrollBarEnabled(false);
		}
		
		
		/**
		 * Adds the row's images to the layout in the horizontalScrollview.
		 */
		private void addImagesToView() {
			//create new image views
			addingCounter++;
			//after the first two batches, drop the oldest images before adding more
			if (addingCounter > 2) {
								
								// With batch width W, dropping the first batch on a left-going row
								// shifts the content left by W, so scrollPos and scrollMax both
								// drop by W. On a right-going row the batch is removed from the
								// far end, so no offset changes here; moveScrollView adds W after
								// the prepend.
								switch (typeOfRow) {
								case ROW_GOING_LEFT:
									removeOldViews();
									scrollPos -= scrollMaxInitial;
									scrollMax -= scrollMaxInitial;
									break;
								case ROW_GOING_RIGHT:
									removeOldViews();
									break;
								default:
									break;
								}
							}
			
			// Drawables are looked up by name; a missing name yields id 0, which getDrawable
			// rejects with Resources.NotFoundException.
			for (int i=0; i < imageNameArray[rowNumber].length; i++) {
				
				
				ImageView imageChild = new ImageView (context.getApplicationContext());
				int imagePath = context.getApplicationContext().getResources().getIdentifier((imageNameArray[rowNumber][i]), "drawable", context.getApplicationContext().getPackageName());
				// From API 11 the drawable is set directly; older platforms decode a purgeable
				// bitmap instead, and demolish recycles it later.
				if (Build.VERSION.SDK_INT >=11) {
					imageChild.setImageDrawable(context.getResources().getDrawable(imagePath));
				} else {
				Bitmap bitmap = decodeSampledBitmapFromResource(context.getResources(), imagePath, 0, 0);
				imageChild.setImageBitmap(bitmap);
				}
				imageChild.setTag(rowNumber);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    		// setMargins takes pixels, so this is 15 px regardless of density.
	    		int leftMargin = 15;
	    		params.setMargins(leftMargin, 0, 0, 0);
	    		imageChild.setLayoutParams(params);
	    		imageChild.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    		imageChild.setAdjustViewBounds(true);
				switch (typeOfRow) {
				case ROW_GOING_LEFT:
					horizontalInnerLayout.addView(imageChild);
					break;
				case ROW_GOING_RIGHT:
					// Inserting each image at index 0 reverses the batch, so the fourth image ends
					// up leftmost.
					horizontalInnerLayout.addView(imageChild, 0);
					break;
				default:
					break;
				}
				
			}
		}
		
		
		
		/**
		 * Cancels the TimerTask.
		 */
		private void clearTimerTaks (TimerTask pScrollerSchedule) {
			// Null on the first layout pass and before init, so destroy can run at any time.
			if (pScrollerSchedule != null) {
				pScrollerSchedule.cancel();
			}
		} 
		
		
		/**
		 * Cancels and purges the Timer.
		 */
		private void clearTimers (Timer pScrollTimer) {
			if (pScrollTimer != null) {
				pScrollTimer.cancel();
				// purge drops the cancelled tasks from the timer's queue.
				pScrollTimer.purge();
			}
		} 

		/**
		 * The requested width and height are ignored, and inJustDecodeBounds is reset to false
		 * before decoding, so this is one full-size decode with purgeable, input-shareable
		 * options.
		 */
		public static Bitmap decodeSampledBitmapFromResource(Resources pRes, int pResId, int pReqWidth, int pReqHeight) {       
	    	   BitmapFactory.Options options = new BitmapFactory.Options();
	    	   options.inJustDecodeBounds = true;
	    	       options.inDither = false;
	    	       options.inPurgeable = true;
	    	       options.inInputShareable = true;
	    	       options.inJustDecodeBounds = false;
	    	       Bitmap returnValue = BitmapFactory.decodeResource(pRes, pResId, options);
	    	       return returnValue; 
	    }
		
		/**
		 * Fades in the row and notifies the listener shortly after.
		 */
		private void fadeInSlidingRow () {
			final Animation newAnimation = AnimationUtils.loadAnimation(context, R.anim.frag_fade_in);
			newAnimation.setAnimationListener(new Animation.AnimationListener () {
				
				//alright lets make sure if we have a done listener, we can finish off
				@Override
				public void onAnimationEnd(
						Animation pAnimation) {
					horizontalScrollview.setVisibility(View.VISIBLE);
					// A Handler bound to the main looper keeps the listener callback on the UI
					// thread.
					Handler animationMainLooperHandler = new Handler(context.getMainLooper());
					animationMainLooperHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(mSlidingRowCreatedInterfaceListener != null)
					    		mSlidingRowCreatedInterfaceListener.onSlidingRowCreated();
						}
					}, 500);
					
				}
				//don't care about vars below after calling these funcs/
				@Override
				public void onAnimationRepeat(Animation pAnimation) {
				}
				@Override
				public void onAnimationStart(Animation pAnimation) {
				}
			});
			horizontalScrollview.startAnimation(newAnimation);
		}
		
		/**
		 * Get layout max width
		 */
		private void getScrollMaxAmount(){
			// Read after the first layout, when the layout holds only the first batch, so this is
			// one batch's width W. Every later shift assumes all batches have this same width.
			scrollMax = horizontalInnerLayout.getMeasuredWidth();
			scrollMaxInitial = scrollMax;

		}
		
		/**
		 * Moves the scroll view.
		 */
		private void moveScrollView(){
			
			switch (typeOfRow) {
			case ROW_GOING_LEFT:
				// scrollMax starts at W, so the first tick (0 >= 0) appends batch 2 and raises
				// scrollMax to 2W. At scroll W, batch 3 is added: batch 1 is removed, scrollPos
				// falls to about 0, and scrollMax goes from W back to 2W. The trigger therefore
				// stays one batch from the end.
				scrollPos = (int) (horizontalScrollview.getScrollX() +1.0);
				if(scrollPos >= scrollMax - scrollMaxInitial)  {
					addImagesToView();
					scrollMax += scrollMaxInitial;
				}
				break;
			case ROW_GOING_RIGHT:
				// The first tick (0 - 1 < 0) prepends batch 2; adding W moves the offset to W - 1,
				// which keeps the same images in view after they are pushed right by W.
				scrollPos = (int) (horizontalScrollview.getScrollX() -1.0);
				if (scrollPos < 0) {
					addImagesToView();
					scrollPos += scrollMaxInitial;
				}
				break;
			default:
				break;
			}
			
			horizontalScrollview.scrollTo(scrollPos,0);
		}
		
		
		/**
		 * Removes one batch of old images from the end the row scrolls away from.
		 */
		private void removeOldViews() {
			
			switch (typeOfRow) {
			case ROW_GOING_LEFT:
				// A left-going row has scrolled past its first children, so the oldest batch is
				// the first four views.
				horizontalInnerLayout.removeViews( 0, imageNameArray[rowNumber].length);
				break;
			case ROW_GOING_RIGHT:
				for (int i=0; i < imageNameArray[rowNumber].length; i++) {
					// The last index is recomputed on each pass because the child count shrinks
					// with each removal.
					int index = horizontalInnerLayout.getChildCount() -1;
					horizontalInnerLayout.removeViewAt(index);
					}
				break;
			default:
				break;
			}
		}
		
		
		/**
		 * Setup Threads to scroll the image
		 */
		private void startAutoScrolling(){
			// The guard keeps a repeated call from starting a second timer.
			if (scrollTimer == null) {
				scrollTimer = new Timer ();
				final Runnable timerTick = new Runnable () {
					public void run () {
						// demolish nulls context, so ticks that are still queued do nothing.
						if (context != null) {
							moveScrollView();
						}
					}
				};
				
				if (scrollerSchedule != null) {
					scrollerSchedule.cancel();
					scrollerSchedule = null;
				}
				
				scrollerSchedule = new TimerTask () {
					@Override
					public void run () {
						// Timer tasks run on a background thread, and views may only be touched on
						// the UI thread; the context must be an Activity for this cast.
						if (context != null) {
							((Activity) context).runOnUiThread (timerTick);
						}
					}
				};
				// The first move comes after 70 ms, then one pixel every 70 ms, about 14 px per
				// second.
				scrollTimer.schedule (scrollerSchedule, 70, 70);
			}
		}

		public void demolish() {
			//Clean up all imageviews in this layout.
			if (horizontalInnerLayout.getChildCount() > 0 ) {
				
				for (int i=0; i < horizontalInnerLayout.getChildCount(); i++) {
					// Every child must be an ImageView whose drawable is a BitmapDrawable or null.
					// Views stay in the layout; only their images are cleared. The timer is not
					// stopped here; destroy does that.
					BitmapDrawable bitmapDrawable = (BitmapDrawable)((ImageView)horizontalInnerLayout.getChildAt(i)).getDrawable();
					if (bitmapDrawable != null ) {
						if (Build.VERSION.SDK_INT >= 11) {
							//do nothing
						} else {
							bitmapDrawable.getBitmap().recycle();
						}
						((ImageView)horizontalInnerLayout.getChildAt(i)).setImageDrawable(null);
						((ImageView)horizontalInnerLayout.getChildAt(i)).setBackgroundDrawable(null);
						Logging.logInfoIfEnabled(TAG, "Demolishing ImageView # " + Integer.toString(i) + " from SlidingRow number " + Integer.toString(rowNumber), Log.DEBUG);
					}
				}
				if (Build.VERSION.SDK_INT < 11) {
				 for (int i=0; i < 2; i++) {
					 System.gc();
				 }
				}
			}
			
			// With the context gone, timer ticks skip moveScrollView.
			context=null;
		}

		/**
		 * Cancels the scrolling timer and its task.
		 */
		public void destroy() {
			// The task is cancelled before the timer so that the purge clears it from the queue.
			clearTimerTaks(scrollerSchedule);
			clearTimers(scrollTimer);
		}

		/**
		 * Initializes everything.
		 */
		public void init(Context pContext) {
			// The context must be an Activity, because the timer task casts it to run on the UI
			// thread.
			context = pContext;
			addImagesToView();
			// Waiting for global layout ensures the first batch is measured before
			// getScrollMaxAmount reads its width. Removing the listener after the first call makes
			// the fade and the timer start only once. The isAlive check is needed because removing
			// from a dead observer throws IllegalStateException.
			horizontalInnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			     @Override
			     public void onGlobalLayout() {
			    	 //alright lets do the animation/scrolling for the rows. 
						fadeInSlidingRow();
						getScrollMaxAmount();
						startAutoScrolling();
			          if (horizontalInnerLayout.getViewTreeObserver().isAlive()) {
			        	  horizontalInnerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			          }
			     }
			});
		}
		
		
		/**
		 * Sets the listener notified once the sliding row has been created.
		 * @param pAdapterListener
		 */
		public void setOnSlidingRowCreatedListener(OnSlidingRowCreatedListener pAdapterListener) {
	  		mSlidingRowCreatedInterfaceListener = pAdapterListener;
	  	}
}
