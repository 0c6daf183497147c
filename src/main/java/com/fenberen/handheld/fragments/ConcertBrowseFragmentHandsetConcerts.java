/*
 * Results page that loads concerts for a filter and shows them in a grid, a network-error message
 * or a no-results message. The parent calls setFullScreenImageWidth and retrieveConcerts;
 * retrieveConcerts stores the filter settings on the Concerts object and starts the request only
 * once the view exists, marking it pending. The reply arrives in onResponseReceived, which after a
 * short delay clears the pending flag, notifies the parent listener and renders the outcome.
 * Request settings and any loaded concerts are saved in onSaveInstanceState and read back in
 * onCreateView, and a request restored as pending is sent again from onStart.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Concerts;
import com.flurry.android.FlurryAgent;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.ConcertsAdapter;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;
import java.util.Map;

public class ConcertBrowseFragmentHandsetConcerts extends Fragment implements Logging.MessageLogger, FenberenApiSyncListener{
	private static final String TAG = "ConcertBrowseFragmentHandsetConcerts";
	protected final boolean qLogging = false;

	/**
	 * Keys shared by the creation arguments and the saved instance state, so onCreateView can read
	 * either bundle the same way.
	 */
	private final String INIT_ARG_LOAD_CONCERT_REQUESTED = "initArgLoadConcertsRequested";
	private final String INIT_ARG_SCREEN_WIDTH = "initArgScreenWidth";
	private final String INIT_ARG_CONCERTS_REQUEST_TYPE = "initArgConcertsRequestType";
	private final String INIT_ARG_CONCERTS = "initArgConcerts";
	private final String INIT_ARG_CONCERTS_LIMIT = "initArgConcertsLimit";
	private final String INIT_ARG_FILTER = "initArgFilter";
	private final String INIT_ARG_FILTER_VALUE = "initArgFilterValue";
	
	protected Concerts qConcerts;
	protected ConcertsAdapter concertAdapter;
	protected GridView concertsGridView;
	protected TextView qConcertBrowseMessage;
	protected RelativeLayout loadingLayout;
	
	/**
	 * True from the moment a request is sent until its reply is handled; because it is saved, a
	 * request pending at save time is sent again from onStart.
	 */
	protected boolean qLoadConcertsRequested = false;
	protected int qScreenWidth;
	protected int qConcertsRequestType;
	protected int qConcertsLimit;
	protected String qFilter;
    protected String qFilterValue;
    protected ConcertBrowseFragmentController.OnRetrieveConcertsRequestCompletedListener qConcertsRequestListener;

	
	/**
	 * The arguments bundle is empty, so on first creation onCreateView reads false, 0 and null for
	 * every setting until retrieveConcerts supplies real ones.
	 */
	public static ConcertBrowseFragmentHandsetConcerts newInstance() {
		Bundle args = new Bundle();  //To populate new Bundles with values
		ConcertBrowseFragmentHandsetConcerts f = new ConcertBrowseFragmentHandsetConcerts();
		f.setArguments(args);
		return f;
	}

	public ConcertBrowseFragmentHandsetConcerts() {
		
	}
	
	/**
	 * Logging is a no-op here, so the logMessage call in onResponseReceived produces no output.
	 */
	@Override
	public void logMessage(String message, int level) {
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
    	ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.concertbrowse_tabconcerts, container, false);
    	
    	loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadingLayout);
    	concertsGridView = (GridView) rootView.findViewById(R.id.concertsGridView);
    	qConcertBrowseMessage = (TextView) rootView.findViewById(R.id.concertsMessage);
    	
        ((TextView) rootView.findViewById(R.id.loadingTextView)).setText(R.string.ConcertBrowse_LoadingConcerts);
        
        // A new Concerts object is built on each view creation with this fragment as its reply
        // listener, so earlier results carry over only through the saved concerts array.
        qConcerts = new Concerts(getActivity(), FenberenApplication.Fenberen.getProfile(), this);
        
        // Saved state takes precedence over the creation arguments; after a recreation it holds
        // the last request settings and concerts.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        qLoadConcertsRequested = bundle.getBoolean(INIT_ARG_LOAD_CONCERT_REQUESTED);
        qScreenWidth = bundle.getInt(INIT_ARG_SCREEN_WIDTH);
        qConcertsRequestType = bundle.getInt(INIT_ARG_CONCERTS_REQUEST_TYPE);
        qConcertsLimit = bundle.getInt(INIT_ARG_CONCERTS_LIMIT);
        qFilter = bundle.getString(INIT_ARG_FILTER);
        qFilterValue = bundle.getString(INIT_ARG_FILTER_VALUE);
        qConcerts.setConcertFilters(qConcertsRequestType, qFilter, qFilterValue);
        qConcerts.endRecord = qConcertsLimit;
        // Restored concerts are shown at once without a new request, but only if concertsLoaded
        // agrees.
        Object[] concerts = (Object[])bundle.getSerializable(INIT_ARG_CONCERTS);
        if (concerts != null) {
        	qConcerts.setConcerts(concerts);
        	if (concertsLoaded()) {
            	showConcerts(getConcertsObject().getConcerts());
            }
        }

    	return rootView;
 
    }
    
    @Override
	public void onDestroyView() {
    	super.onDestroyView();
    	// Detaching the adapter and the anonymous click listener, which holds this fragment, lets
    	// the old grid drop its references once the view is gone.
    	concertsGridView.setAdapter(null);
    	concertsGridView.setOnItemClickListener(null);
	}
	public boolean concertsLoaded() {
		// Counts as loaded when there is at least one concert and no network error, or while a
		// request is pending; for example, a pending request with zero concerts so far still
		// returns true.
		return (qConcerts != null  && !qConcerts.isNetworkError() && qConcerts.length() > 0) || qLoadConcertsRequested;
	}
	
    protected void showLoadingConcertsUI() {
    	loadingLayout.setVisibility(View.VISIBLE);
    	concertsGridView.setVisibility(View.GONE);
    	qConcertBrowseMessage.setVisibility(View.GONE);
    }
    
    private void showNetworkLostLayout() {
    	concertsGridView.setVisibility(View.GONE);
    	qConcertBrowseMessage.setVisibility(View.VISIBLE);
        qConcertBrowseMessage.setText(getString(R.string.General_NetworkError));
    }
	
	
	public void setOnRetrieveConcertsRequestCompletedListener(ConcertBrowseFragmentController.OnRetrieveConcertsRequestCompletedListener listener) {
		qConcertsRequestListener = listener;
		// A listener attached after data is present, or while a request is pending, is notified at
		// once with the current Concerts object.
		if(concertsLoaded()) qConcertsRequestListener.onRequestComplete(qConcerts);
	}
	
	
	public Concerts getConcertsObject() {
		return qConcerts;
	}
	
	public void setFullScreenImageWidth(int fullScreenImageWidth) {
		qScreenWidth = fullScreenImageWidth;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Resends a request restored as pending, using the stored settings and whichever listener
		// is attached by now.
		if(qLoadConcertsRequested) retrieveConcerts(qConcertsRequestType, qConcertsLimit, qFilter, qFilterValue, qConcertsRequestListener);
	}

	public void retrieveConcerts(int requestType, int limit, String filterName, String filterValue, ConcertBrowseFragmentController.OnRetrieveConcertsRequestCompletedListener listener){
		// Settings are stored even when the view does not exist yet, but the request is sent and
		// the pending flag set only when it does; the handset controller posts its call for that
		// reason.
		qConcertsRequestListener = listener;
		qConcertsRequestType = requestType;
		qConcertsLimit = limit;
		qFilter = filterName;
		qFilterValue = filterValue;
		qConcerts.endRecord = qConcertsLimit;
		qConcerts.setConcertFilters(qConcertsRequestType, qFilter, qFilterValue);
		View rootView = getView();
		if (rootView != null) {
			qLoadConcertsRequested = true;
			showLoadingConcertsUI();
			qConcerts.getFilteredConcerts(qConcertsRequestType, qFilter, qFilterValue);
		}
	}
	
	private void onRequestComplete(Concerts qConcertObject) {
		// The parent is told first on every outcome; then the loading overlay is hidden and a
		// network error, the grid or a message is shown.
		qConcertsRequestListener.onRequestComplete(qConcerts);  //set the data fields in the controller in case something changes
		loadingLayout.setVisibility(View.GONE);
		if(qConcertObject.isNetworkError() ){
			showNetworkLostLayout();
		}else if(qConcertObject.length() > 0){
			showConcerts(qConcertObject.getConcerts());
		}else{
			// With no concerts and no network error, the base message is used and any API error
			// text is appended; for a search request without one, the message is replaced by a
			// no-results text naming the query, and an analytics event records that query.
			String errorMessage = getString(R.string.ConcertBrowse_SearchQueryError) + "\n\n" + getString(R.string.General_SorryPleaseTryAgainLater);
			String apiErrorMessage = qConcertObject.getApiErrorMessage(); 
			if(apiErrorMessage != null && !apiErrorMessage.isEmpty()){
				errorMessage += "\n\n" + getString(R.string.General_Error) + " " + apiErrorMessage;
			}else if(qConcertObject.getCurrentRequestType() == Concerts.REQUEST_TYPE_SEARCH){
				Map<String, String> params = new HashMap<String, String>();
    			params.put("Search Query", qConcertObject.getCurrentFilterValue());
    			FlurryAgent.onEvent("Empty Search", params);    
				errorMessage = getString(R.string.General_Sorry) + ", \"" + qConcertObject.getCurrentFilterValue() + "\" " + getString(R.string.ConcertBrowse_SearchNoResults) + ".";
			}
			qConcertBrowseMessage.setText(errorMessage);
			concertsGridView.setVisibility(View.GONE);
			qConcertBrowseMessage.setVisibility(View.VISIBLE);
		}
	}
    
    private void showConcerts(Object[] concerts) {
    	buildConcertsGridView(concerts);
    	concertsGridView.setVisibility(View.VISIBLE);
    	qConcertBrowseMessage.setVisibility(View.GONE);
    }

    private void buildConcertsGridView(Object[] concerts) {
		
    	// A new adapter is built for each result set, sized by the width from
    	// setFullScreenImageWidth and the grid column width dimension.
    	concertAdapter = new ConcertsAdapter(getActivity(), concerts, qScreenWidth, R.drawable.threebyfour_placeholder_white, R.layout.concertitem, getResources().getDimensionPixelOffset(R.dimen.gridviewColumWidth));
    			
		concertsGridView.setAdapter(concertAdapter);
		concertsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid item is a map holding a concert_id, which is tracked and then either
				// opens the concert view in a nav-drawer activity or goes to the parent's browse
				// dialog listener as a map with only that id; with neither available, the click is
				// only logged.
				HashMap<String, Object> concertMap = (HashMap<String, Object>) parent.getItemAtPosition(position);	
				trackActivityEvent("Concert clickthrough", "from browse list("+qConcerts.getCurrentFilter()+"="+qConcerts.getCurrentFilterValue()+")", concertMap.get("concert_id").toString(), 1);
				Bundle concertViewBundle = new Bundle();
				concertViewBundle.putString("id", concertMap.get("concert_id").toString());
				if(getActivity() instanceof NavDrawerActivity){
					((NavDrawerActivity)getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0L, concertViewBundle);
				}else{
					FenberenFragmentConverter parent1 = (FenberenFragmentConverter) getParentFragment();
		    		if(parent1 != null && parent1.mConcertBrowseDialogListener != null){
		    			HashMap<String, Object> clickedConcert = new HashMap<String, Object>();
		                clickedConcert.put("concert_id", concertMap.get("concert_id"));
		                parent1.mConcertBrowseDialogListener.onActionTrigger(null, clickedConcert);
		    		}else{
		    			Logging.logInfoIfEnabled(TAG, "Not executing click on concert image.  Check yourself before you wreck yourself.", Log.WARN);
		    		}
				}
			}
		});
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(INIT_ARG_LOAD_CONCERT_REQUESTED, qLoadConcertsRequested);
		savedInstanceState.putInt(INIT_ARG_SCREEN_WIDTH, qScreenWidth);
		savedInstanceState.putInt(INIT_ARG_CONCERTS_REQUEST_TYPE, qConcertsRequestType);
		savedInstanceState.putInt(INIT_ARG_CONCERTS_LIMIT, qConcertsLimit);
		savedInstanceState.putString(INIT_ARG_FILTER, qFilter);
		savedInstanceState.putString(INIT_ARG_FILTER_VALUE, qFilterValue);
		// Concerts are saved only when present, matching the null check in onCreateView when they
		// are read back.
		if (getConcertsObject().getConcerts() != null) {
			savedInstanceState.putSerializable(INIT_ARG_CONCERTS, getConcertsObject().getConcerts());
		}
		
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onResponseReceived(HashMap callerBundle, String url, String requestType, final String httpResponse) {
		logMessage("onResponseReceived :: Api request to "+url+" returned " + httpResponse, Log.INFO);
		// Checked both before posting and again in the runnable, since the fragment can be
		// detached during the 500 ms delay before the UI update.
		if (FenberenActivity.isFragmentAlive(this)) 
		{			
			((FenberenActivity)getActivity()).getFenberenActivityHandler().postDelayed(new Runnable() {
				public void run() {
					if (FenberenActivity.isFragmentAlive(ConcertBrowseFragmentHandsetConcerts.this))
					{
						qLoadConcertsRequested = false;
				    	// The fragment's own Concerts object is rendered, not the response string
				    	// passed in.
				    	onRequestComplete(qConcerts);
					}
				}
			}, 500); //update the UI after a short delay
		}
	}
	
	/**
     * Forwards an event to the analytics tracker.
     */
    public void trackActivityEvent(String category, String action, String label, int value){
    	AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
    }
	
	
}
