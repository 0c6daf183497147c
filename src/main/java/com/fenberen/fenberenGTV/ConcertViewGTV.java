/*
 * Shows one concert's detail screen on a TV device, with its title, artist, year, runtime, track
 * list, cover image and description, and either preview and subscribe buttons or a play button.
 * onCreate binds the views and takes the concert id from deep-link parameters or a plain "id"
 * extra, then starts LoadConcert. That task fetches the data off the UI thread and swaps between
 * the loading, failed and content layouts before calling doLayout. The fields concertData, songs,
 * owned and isInsideMyQ are shared by layout, playback, the My Q heart toggle and the manual D-pad
 * focus routing in onKeyDown.
 */
package com.fenberen.fenberenGTV;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Collection;
import com.syrelia.json.Concert;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.fragment.TracksListViewFragment;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.utils.Logging;
import com.fenberen.utils.MyQChangeListener;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class ConcertViewGTV extends FenberenActivityGTV {

  private static String TAG = "ConcertViewGTV";

  private TracksListViewFragment tracksListViewFragment;
  private String concertId;
  /**
   * Song entries taken from the "songs" key of concertData; doLayout uses them for the track count
   * and hands them to the track list fragment.
   */
  private Object[] songs;
  /**
   * Raw map from Concert.getConcert, written on the background thread and read on the UI thread
   * after onPostExecute; it may hold an "error" key instead of concert fields.
   */
  private HashMap concertData;
  /**
   * Boxed flag read from the "owned" key on each successful load; updateUI also overwrites it with
   * the subscription state just before reloading.
   */
  private Boolean owned = false;
  /**
   * Whether the concert is in the user's My Q; it drives the heart icon and whether a click adds
   * or removes.
   */
  private boolean isInsideMyQ = false;
  private ButtonWhiteBorderRounded relatedShowsBtn;
  private ButtonWhiteBorderRounded networkLostBtn;
  private Button previewButton;
  private Button rentButton;
  private Button playButton;
  private TextView concerttitle;
  private TextView concertartist;
  private TextView concertRuntime;
  private TextView concertTracks;
  private TextView concertYear;
  /**
   * Pixel width of the cover image; doLayout derives its height from it.
   */
  private int imageWidth;
  private ImageView concertimage;
  private ImageView myQHeart;

  private TextView concertdesc;

  private ScrollView descriptionScrollContainer;

  // =========================================================================
  // Update Methods
  // =========================================================================
  class LoadConcert extends AsyncTask<Void, Void, Void> {

    private String id;
    /**
     * Set when the fetch throws or the server reply holds an "error" key; onPostExecute then shows
     * the failed layout.
     */
    private boolean failed;
    /**
     * Separates a server-reported error from an exception, so the failed layout can say the
     * content is unavailable rather than showing the network error text.
     */
    private boolean isApiError = false;

    /**
     * Instantiates a new task loading the concert with the given id.
     */
    public LoadConcert(String concertId) {
      this.id = concertId;
    }

    @Override
    protected Void doInBackground(Void... params) {

      try {
        // On an exception the assignment never happens, so concertData keeps any earlier load's
        // map, but failed still forces the failure layout.
        concertData = Concert.getConcert(ConcertViewGTV.this,
            Fenberen.getProfile(),
            id,
            true,
            R.string.web_services,
            R.string.secure_web_services
        );
        // A null result makes containsKey throw a NullPointerException, which the catch below
        // turns into failed = true.
        if (concertData.containsKey("error")) {
          this.isApiError = true;
          this.failed = true;
        }

      } catch (Exception e) {
        e.printStackTrace();
        this.failed = true;
      }

      return null;
    }

    /**
     * Executed on the UI thread after doInBackground() finishes.
     */
    @Override
    protected void onPostExecute(Void result) {
      // Failure path: only the failed layout stays visible, and its message is picked by
      // isApiError.
      if (concertData == null || failed) {
        setFailedLayoutVisibility(View.VISIBLE, isApiError);
        setLoadingLayoutVisibility(View.GONE);
        setAllLayoutVisibility(View.GONE);
      } else {
        // songs and owned must be set before doLayout, which reads songs.length and negates owned.
        songs = (Object[]) concertData.get("songs");
        owned = (Boolean) concertData.get("owned");
        doLayout();
        setLoadingLayoutVisibility(View.GONE);
        setFailedLayoutVisibility(View.GONE, false);
        setAllLayoutVisibility(View.VISIBLE);

        // The flag is set in onCreate when the intent asked for sign-in; once the concert loads
        // for a subscribed user, playback starts automatically and the flag is cleared so later
        // reloads don't replay it.
        if (proceedToVideoPlayAfterSubscriberLogin && isUserSubscribed()) {
          playVideo(null);
          proceedToVideoPlayAfterSubscriberLogin = false;
        }
      }
    }

    @Override
    protected void onPreExecute() {
      // Shows only the loading layout while the fetch runs.
      setLoadingLayoutVisibility(View.VISIBLE);
      setFailedLayoutVisibility(View.GONE, false);
      setAllLayoutVisibility(View.GONE);
    }
  }

  /**
   * Builds a new task on each call because an AsyncTask can run only once; it is called from
   * onCreate, the retry button, My Q change events and updateUI.
   */
  private void loadConcert() {
    LoadConcert task = new LoadConcert(concertId);
    task.execute();
  }

  private void myQConcertsAddOrRemoveConcert(final int doWhat) {
    // Stores the request time under "myQConcertsUpdateTime" before the call is sent, whatever its
    // outcome.
    addSetting("myQConcertsUpdateTime", Long.valueOf(System.currentTimeMillis()).toString());

    // concertId must be numeric; otherwise Integer.parseInt throws NumberFormatException before
    // any request is made.
    Collection.addOrRemoveMyQConcert(this, doWhat, Fenberen.getProfile().getToken().getJsonString(),
        Integer.parseInt(concertId),
        R.string.web_services, R.string.secure_web_services,
        new FenberenApiSyncListener() {

          @Override
          public void onResponseReceived(HashMap hashMap,
              String funcName, String errorMsg,
              String result) {

            // A missing map or "success" key shows a general error toast and leaves isInsideMyQ
            // and the icon unchanged.
            if (hashMap == null || !hashMap.containsKey("success")) {
              Toast.makeText(ConcertViewGTV.this, getString(R.string.General_Error),
                  Toast.LENGTH_SHORT).show();
              Logging.logInfoIfEnabled(TAG,
                  "myQConcertsAddOrRemoveConcert() - Error retrieving \"success\" value",
                  3);
              return;
            }

            // Get success status
            boolean success = (Boolean) hashMap.get("success");

            // Update UI according to success
            switch (doWhat) {
              // A successful add means inside and a successful remove means outside; a failed
              // remove keeps isInsideMyQ true, for example.
              case Collection.ADD_TO_MY_Q_CONCERTS:
                isInsideMyQ = success;
                break;
              case Collection.REMOVE_FROM_MY_Q_CONCERTS:
                isInsideMyQ = !success;
                break;
              default:
                break;
            }

            // The icon reflects the new state even if the heart currently has focus.
            myQHeart.setImageResource(isInsideMyQ ? R.drawable.my_q_heart_added_in_my_q
                : R.drawable.my_q_heart_not_added_in_my_q);
            Toast.makeText(ConcertViewGTV.this,
                isInsideMyQ ? getString(R.string.my_q_concert_added)
                    : getString(R.string.my_q_concert_removed), Toast.LENGTH_SHORT).show();
          }

        });
  }

  // =========================================================================
  // Layout Methods
  // =========================================================================

  private void setAllLayoutVisibility(int visibility) {
    View loading_layout = findViewById(R.id.content_all);
    loading_layout.setVisibility(visibility);
  }

  /**
   * contentUnavailable selects the message text; the text is set even when the layout is being
   * hidden.
   */
  private void setFailedLayoutVisibility(int visibility, boolean contentUnavailable) {
    View failed_layout = findViewById(R.id.network_lost_layout_root);
    failed_layout.setVisibility(visibility);

    TextView msgView = (TextView) findViewById(R.id.networkFailedText);
    msgView.setText(
        contentUnavailable ? R.string.ConcertView_ContentUnavailableText
            : R.string.General_NetworkError);
  }

  private void setLoadingLayoutVisibility(int visibility) {
    View loading_layout = findViewById(R.id.loading_layout);
    loading_layout.setVisibility(visibility);
  }

  // =========================================================================
  // Activity Lifecycle Methods
  // =========================================================================

  public void doLayout() {
    // Needs concertData and songs to be non-null; it runs from the success path of onPostExecute.
    concerttitle.setText(concertData.get("concert_name").toString());
    concertartist.setText(concertData.get("artist_name").toString());

    String date = (String) concertData.get("concert_date");

    // Takes the first four characters of concert_date as the year; a shorter string throws
    // StringIndexOutOfBoundsException.
    concertYear.setText(date.substring(0, 4));

    rentButton
        .setText(getString(com.fenberen.coreGTV.R.string.Subscribe_SubscribeNow));

    // Neither subscribed nor owner: show preview and subscribe and focus preview; otherwise show
    // play and focus it.
    if (!isUserSubscribed() && !owned) {
      // User is not subscribed and does not own concert
      findViewById(com.fenberen.coreGTV.R.id.preview_btn_container).setVisibility(View.VISIBLE);
      findViewById(com.fenberen.coreGTV.R.id.play_btn_container).setVisibility(View.GONE);
      playButton.setVisibility(View.GONE);
      previewButton.setVisibility(View.VISIBLE);
      previewButton.requestFocus();
      rentButton.setVisibility(View.VISIBLE); // Subscribe btn
    } else {
      // User is subscribed or owns concert
      playButton.setVisibility(View.VISIBLE);
      playButton.requestFocus();
      previewButton.setVisibility(View.GONE);
      findViewById(com.fenberen.coreGTV.R.id.preview_btn_container).setVisibility(View.GONE);
      findViewById(com.fenberen.coreGTV.R.id.play_btn_container).setVisibility(View.VISIBLE);
      rentButton.setVisibility(View.GONE);
    }

    String d = (String) concertData.get("description");

    // A missing description becomes a single space.
    String add = d == null ? " " : d;
    concertdesc.setText(add);

    // One-shot listener: after measurement it decides whether the description can take focus,
    // which onKeyDown checks when moving down from the heart, then removes itself so it doesn't
    // run on every layout pass.
    concertdesc.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            int bottom = descriptionScrollContainer.getHeight();
            int top = descriptionScrollContainer.getPaddingTop();
            int padBottom = descriptionScrollContainer.getPaddingBottom();
            // Usable inner height is the height minus both paddings, e.g. 400 - 20 - 20 = 360; a
            // 500 px text then makes the container focusable.
            int scrollable = bottom - padBottom - top;

            if (scrollable < concertdesc.getHeight()) {
              // Scroll view is currently scrollable
              descriptionScrollContainer.setFocusable(true);
            } else {
              // Not scrollable
              descriptionScrollContainer.setFocusable(false);
            }

            if (concertdesc.getViewTreeObserver().isAlive()) {
              concertdesc.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
          }
        });

    String hoursVal = "";
    String minutesVal = "";
    // Duration in seconds split into hours and minutes, with leftover seconds dropped: 5430 gives
    // 1 hr and 1830 s, so "1 hr 30 min"; 2700 gives "45 min".
    int interval = Integer.parseInt(concertData.get("concert_duration").toString());

    int hours = interval / 3600;
    interval = interval - (hours * 3600);
    int minutes = interval / 60;

    if (hours > 0) {
      hoursVal = hours + " hr ";
      minutesVal = minutes + " min";
      hoursVal = hoursVal + minutesVal;
    } else {
      hoursVal = minutes + " min";
    }
    // Track count comes from the array length, so an empty array shows "0 Tracks".
    int tracksCount = songs.length;

    concertTracks.setText(tracksCount + " Tracks");
    concertRuntime.setText("Runtime: " + hoursVal);


    // Init myQ ui
    isInsideMyQ = Collection.isThisConcertInsideMyQConcerts(concertData);
    // isInsideMyQ is read from the concert map on each layout, replacing any value set by an
    // earlier toggle.
    myQHeart.setImageResource(isInsideMyQ ? R.drawable.my_q_heart_added_in_my_q
        : R.drawable.my_q_heart_not_added_in_my_q);

    // Reads the same "songs" entry that onPostExecute already stored.
    songs = (Object[]) concertData.get("songs");

    // Passes the owned flag so the fragment can show the tracks as locked or unlocked.
    tracksListViewFragment.initAdapter(songs,
        com.fenberen.coreGTV.R.layout.concertview_trackitem,
        0,
        owned,
        false);

    // The dimension named for height is used as the width; the 3x4 ratio gives a height of width *
    // 4 / 3, e.g. 300 px gives 400 px.
    imageWidth =
        getResources().getDimensionPixelSize(com.fenberen.coreGTV.R.dimen.concertview_mainimageheight);
    // 3x4
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth,
        (imageWidth * 4) / 3);
    concertimage.setLayoutParams(layoutParams);

    // set image
    if (concertData != null) {
      String imageUri = (String) concertData.get("image3x4");

      if (imageUri != null) {
        // The image URL is extended with the pixel width and a quality of 80 as path segments.
        concertimage.setImageURI(Uri.parse(imageUri + "/width/" + imageWidth + "/quality/80"));
      }

    }
    Logging.logInfoIfEnabled(TAG, "Layout Complete", 3);
  }


  @Override
  public void goBackToSubscriptionAfterLogin() {
    super.goBackToSubscriptionAfterLogin();
    // After login it resumes the subscription flow for this screen.
    doSubscribe(null, this, TAG);
  }

  public boolean isOwned() {
    return owned;
  }

  // called once
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    trackActivityView("/fenberenConcertView/");

    super.getIntentData(getIntent());

    // The content view must be set before the findViewById calls below, which would otherwise
    // return null.
    setContentView(R.layout.concertview);

    concerttitle = (TextView) findViewById(R.id.concertPreviewTitle);
    concertartist = (TextView) findViewById(R.id.concertPreviewArtist);
    concertRuntime = (TextView) findViewById(R.id.concertPreviewRuntime);
    concertTracks = (TextView) findViewById(R.id.concertTracks);
    concertYear = (TextView) findViewById(R.id.concertPreviewYear);
    rentButton = (Button) findViewById(R.id.concertPurchaseButton);
    previewButton = (Button) findViewById(R.id.concertPreviewButton);
    playButton = (Button) findViewById(R.id.concertPlayButton);
    relatedShowsBtn = (ButtonWhiteBorderRounded) findViewById(R.id.related_button);
    networkLostBtn = (ButtonWhiteBorderRounded) findViewById(R.id.networkFailedButton);
    concertimage = (ImageView) findViewById(R.id.concertPreviewImage);
    concertdesc = (TextView) findViewById(R.id.concertPreviewDescription);
    myQHeart = (ImageView) findViewById(R.id.my_q_heart);
    descriptionScrollContainer =
        (ScrollView) findViewById(com.fenberen.coreGTV.R.id.descriptionScrollContainer);

    tracksListViewFragment = (TracksListViewFragment) getSupportFragmentManager().
        findFragmentById(R.id.fragment_tracklist_frame);
    // Marks the fragment as showing this concert's tracks.
    tracksListViewFragment.setFragmentType(TracksListViewFragment.TYPE_CONCERT_TRACKS);

    // Preview and play share one listener that restyles the button's parent container on focus.
    previewButton.setOnFocusChangeListener(buttonPlayFocusChangeListener);
    playButton.setOnFocusChangeListener(buttonPlayFocusChangeListener);
    relatedShowsBtn.setOnClickListener(relatedShowsBtnClickListener);
    networkLostBtn.setOnClickListener(networkLostBtnClickListener);
    myQHeart.setOnFocusChangeListener(myQFocusChangeListener);
    myQHeart.setOnClickListener(myQHeartClickListener);

    mContext = this;

    //get Params from firebase
    //1. from firebase - filter,category
    if (concertId == null) {
      String[] params = null;
      Bundle bundle = getIntent().getExtras();
      params = bundle.getStringArray("deepLinkParams");
      if (params != null) {
        // goToMainHome is set only when the screen was opened from a deep link.
        goToMainHome = true;
        HashMap deepLinkMap = FireBaseDeepLinker.getDeepLinkHashMap(
            getIntent().getStringArrayExtra("deepLinkParams"));
        // The deep link's "filter" entry is used as the concert id.
        String filterInfoFromModule = deepLinkMap.get("filter").toString();
        concertId = filterInfoFromModule;
      } else {
        // 2. From Through app
        concertId = (String) getIntent().getExtras().get("id");
        // When asked for sign-in, the subscribe flow opens at once and the flag makes
        // onPostExecute start playback after a successful login.
        if (getIntent().getBooleanExtra("show_signin_dialog", false)) {
          subscribe(null);
          proceedToVideoPlayAfterSubscriberLogin = true;
        }
      }

      loadConcert();
    }

    // Non-Amazon devices set the billing handler once here; Amazon devices set it on each onStart.
    if (!FenberenApplication.isAmazonBox()) {
      setBillingHandler(TAG);
    }

    //Observable on My Q Change
    setMyQChangeListener(new MyQChangeListener() {
      // Any My Q change, to concerts or to tracks, reloads the whole concert so the heart and
      // track states refresh.
      @Override
      public void onMyQConcertsChanged() {
        loadConcert();
      }

      @Override
      public void onMyQTracksChanged() {
        loadConcert();
      }

    });

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the key; the cases that break or fall through let the base activity
    // handle it.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // Right from the track list is consumed so focus can't leave it sideways.
        if (tracksListViewFragment.adapterViewFocused()) {
          return true;
        }

        if (playButton.hasFocus() || rentButton.hasFocus()) {
          return true;
        } else if (relatedShowsBtn.hasFocus() || myQHeart.isFocused() ||
            descriptionScrollContainer.isFocused()) {
          // Moves right into the track list; the argument 1 differs from the 0 used when moving
          // down from the buttons.
          tracksListViewFragment.requestFocusOnCurrentlyShowingView(1);
          return true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Left from the sign-in text is swallowed.
        if (findViewById(com.fenberen.coreGTV.R.id.regSigninText).isFocused()) {
          // Focus on return to signin.
          // TODO for now we discard the focus.
          return true;
        }

        // Left from play or preview jumps to the related shows button with a navigation sound.
        if (playButton.hasFocus() || previewButton.hasFocus()) {
          relatedShowsBtn.requestFocus();
          relatedShowsBtn.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
          return true;
        } else if (getCurrentFocusedViewId() == com.fenberen.coreGTV.R.id.ibtn_text &&
            ((TextView) getWindow().getCurrentFocus()).getText().toString()
                .equalsIgnoreCase(getString(R.string.topmenuText_Spotlight)) &&
            findViewById(com.fenberen.coreGTV.R.id.regSigninText).getVisibility() != View.VISIBLE) {
          // Left from the Spotlight top-menu item goes to related shows only when the sign-in text
          // is hidden.
          relatedShowsBtn.requestFocus();
          return true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        // While the failed layout is shown, down focuses the retry button and then still passes
        // the key to the base activity.
        if (findViewById(R.id.network_lost_layout_root).getVisibility() == View.VISIBLE) {
          networkLostBtn.requestFocus();
          break;
        }

        RelativeLayout rl = (RelativeLayout) findViewById(com.fenberen.coreGTV.R.id.ConcertViewLayout);
        // Finds the focused descendant of the screen root; the branches below compare it by id or
        // test each view's focus in turn.
        View focused = rl.findFocus();
        int id = focused.getId();

        // Down from a top-menu item goes to subscribe if it is shown, otherwise to play.
        if (id == com.fenberen.coreGTV.R.id.ibtn_text) {
          if (rentButton.getVisibility() == View.VISIBLE) {
            rentButton.requestFocus();
            rentButton.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
          } else {
            playButton.requestFocus();
            playButton.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
          }
          return true;
        } else if (descriptionScrollContainer.isFocused() ||
            tracksListViewFragment.adapterViewFocused()) {
          return true;
        } else if (relatedShowsBtn.isFocused()) {
          // Down from related shows goes to the heart.
          myQHeart.requestFocus();
          return true;
        } else if (findViewById(R.id.regSigninText).isFocused()) {
          relatedShowsBtn.requestFocus();
          relatedShowsBtn.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
          return true;
        } else if (findViewById(R.id.buttons_container).hasFocus()) {
          tracksListViewFragment.requestFocusOnCurrentlyShowingView(0);
          return true;
        } else if (myQHeart.isFocused()) {
          // Down from the heart reaches the description only if the layout listener made it
          // focusable; the key is consumed either way.
          if (descriptionScrollContainer.isFocusable()) {
            descriptionScrollContainer.requestFocus();
          }
          return true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        // Up from the track list returns to subscribe if it is shown, otherwise to play.
        if (tracksListViewFragment.adapterViewFocused()) {
          if (rentButton.getVisibility() == View.VISIBLE) {
            rentButton.requestFocus();
            rentButton.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
          } else {
            playButton.requestFocus();
            playButton.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
          }
          return true;
        } else if (relatedShowsBtn.hasFocus()) {
          // Up from related shows moves to the navigation menu without returning, so the base
          // activity also gets the key.
          qTVNavigationMenu.requestFocus();
        } else if (descriptionScrollContainer.hasFocus()) {
          myQHeart.requestFocus();
          return true;
        }
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the id saved in onSaveInstanceState under "id".
    concertId = savedInstanceState.getString("id");
  }

  @Override
  public void onResume() {
    // Marks navigation menu item 0 as current before the base onResume runs.
    setCurrentNavigationMenuId(0);
    super.onResume();
  }

  public void onSaveInstanceState(Bundle savedInstanceState) {

    // Saves the id so it can be restored after the activity is recreated.
    savedInstanceState.putString("id", concertId);
    super.onSaveInstanceState(savedInstanceState);
  }


  @Override
  public void onStart() {
    super.onStart();
    if (FenberenApplication.isAmazonBox()) {
      setBillingHandler(TAG);
    }
  }


  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen cancels any pending automatic playback after login.
    proceedToVideoPlayAfterSubscriberLogin = false;
  }

  // =========================================================================
  // Playback Methods
  // =========================================================================


  public void playVideo(int trackIndex, boolean promo) {
    // Plays when the concert is owned, the whole concert is requested (index -1) or a promo is
    // asked for; otherwise opens subscribe, e.g. track 3 without promo on an unowned concert.
    if (owned || trackIndex == -1 || promo) {
      Intent intent = new Intent(ConcertViewGTV.this, ConcertPlay.class)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      intent.putExtra("id", concertData.get("concert_id").toString());
      intent.putExtra("initArgCurrentTrack", trackIndex);
      // The promo extra is added only for unsubscribed users when the fragment reports that not
      // all tracks are unlocked.
      if (promo && !isUserSubscribed() && !tracksListViewFragment.getAllTracksUnlocked()) {
        intent.putExtra("promo", true);
      }
      startActivity(intent);
    } else {
      subscribe(null);
    }
  }

  public void playVideo(View v) {
    // Index -1 always opens the player; promo is requested only for unsubscribed users.
    playVideo(-1, !isUserSubscribed());
  }


  //=============================================
  //             Subscribe Methods
  //=============================================
  public void subscribe(View v) {
    doSubscribe(v, ConcertViewGTV.this, TAG);
  }

  // =========================================================================
  // Tracking Methods
  // =========================================================================

  @Override
  public void trackActivityEvent(String category, String action, String label, int value) {
    AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
  }

  @Override
  public void trackActivityView(String path) {
    // Page views use an instance built with the application's analytics code, while events use the
    // default instance.
    AnalyticsUtils.getInstance(this,
        FenberenApplication.getGoogleAnalyticsUACode(ConcertViewGTV.this))
        .trackPageView(path);
  }

  @Override
  public void updateUI(boolean isSubscribed) {
    super.updateUI(isSubscribed);
    Logging.logInfoIfEnabled(TAG, "updateUI called :: isSubscribed = " + Boolean.toString(
        isSubscribed), 3);

    // owned is set from the subscription state, then the reload replaces it with the server's
    // value if the fetch succeeds.
    owned = isSubscribed;
    loadConcert();
  }

  //=============================================
  //             Button Click Listeners
  //=============================================
  private View.OnFocusChangeListener buttonPlayFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Expects the button to sit in a LinearLayout whose first child is an ImageView; both are
      // swapped between black-on-white and white styles.
      if (hasFocus) {
        ((LinearLayout) v.getParent()).setBackgroundResource(
            R.drawable.general_border_white_rounded_selected);
        ((ImageView) ((LinearLayout) v.getParent()).getChildAt(0)).setImageDrawable(
            getResources().getDrawable(R.drawable.play_black));
        ((TextView) v).setTextColor(getResources().getColor(R.color.black));
      } else {
        ((LinearLayout) v.getParent()).setBackgroundResource(
            R.drawable.general_border_white_rounded_unselected);
        ((ImageView) ((LinearLayout) v.getParent()).getChildAt(0)).setImageDrawable(
            getResources().getDrawable(R.drawable.play_white));
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
      }
    }
  };

  /**
   * A focused heart shows the selected drawable; an unfocused one shows the added or not-added
   * drawable.
   */
  private View.OnFocusChangeListener myQFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      ((ImageView) v).setImageResource(hasFocus ? R.drawable.my_q_heart_selected :
          (isInsideMyQ ? R.drawable.my_q_heart_added_in_my_q
              : R.drawable.my_q_heart_not_added_in_my_q));
    }
  };

  private View.OnClickListener relatedShowsBtnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Opens the browse screen in related-shows mode for this concert's id and name.
      String id = concertData.get("concert_id").toString();
      String name = concertData.get("concert_name").toString();
      if (id != null) {
        Intent intent = new Intent(ConcertViewGTV.this, ConcertBrowseGTV.class);
        intent.putExtra("is_related_shows", true);
        intent.putExtra("concert_id", id);
        intent.putExtra("concert_name", name);
        startActivity(intent);
      }
    }
  };

  private View.OnClickListener networkLostBtnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Retry button: runs a fresh load.
      loadConcert();
    }
  };

  private View.OnClickListener myQHeartClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Guests only get a sign-in toast; signed-in users toggle the concert based on the current
      // isInsideMyQ.
      if (!isGuestUser()) {
        myQConcertsAddOrRemoveConcert(isInsideMyQ ? Collection.REMOVE_FROM_MY_Q_CONCERTS : Collection.ADD_TO_MY_Q_CONCERTS);
      } else {
        Toast.makeText(ConcertViewGTV.this, getString(R.string.my_q_concert_please_sign_in),
            Toast.LENGTH_LONG).show();
      }
    }
  };

}
