package com.fenberen.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class will retrieve the conversion ratio needed to convert from
 * a fromCurrency to the toCurrency.
 */
public class CurrencyConverter extends AsyncTask<String, Void, Double> {

	/**
	 * Instance field rather than static, but holds the same value for every instance.
	 */
	private final String TAG = CurrencyConverter.class.getSimpleName();
	
	/**
	 * This is the default ratio to return if any exceptions occur
	 * when retrieving the currency conversion ratio.
	 */
	public static final double CURRENCY_CONVERSION_RETRIEVAL_ERROR = 0.00;

    /**
     * Listener for callback to return the ratio (as a Double object).
     */
    private OnCurrencyConversionRateReturnedListener mConvertedCurrencyListener;
    /**
     * Interface to register a listener for returning the converted currency.
     */
    public interface OnCurrencyConversionRateReturnedListener {
        /**
         * Receives 0.0 (CURRENCY_CONVERSION_RETRIEVAL_ERROR) on any failure, so a zero ratio must
         * be treated as "unavailable" and never used to multiply prices.
         */
        void returnCurrencyConversionRatio(Double currency);
    }

    /**
     * Constructor.  We must have a listener for callback in order to properly
     * retrieve the ratio.  If the ratio cannot be retrieved, the listener
     * will return the CURRENCY_CONVERSION_RETRIEVAL_ERROR value.
     * @param convertedCurrencyListener listener that receives the ratio
     */
    public CurrencyConverter(OnCurrencyConversionRateReturnedListener convertedCurrencyListener) {
        // A null listener is accepted here and only rejected when the task runs.
        mConvertedCurrencyListener = convertedCurrencyListener;
    }

	/**
	 * Returns CURRENCY_CONVERSION_RETRIEVAL_ERROR if the response cannot be parsed.
	 * @param fromCurrencyCode currency to convert from
	 * @param toCurrencyCode currency to convert to
	 * @return the conversion ratio
	 * @throws java.io.IOException if the request fails
	 */
	public Double convert(String fromCurrencyCode, String toCurrencyCode) throws IOException
	{
	    HttpClient httpclient = new DefaultHttpClient();
	    
	    // The two codes are joined with no separator, e.g. "USD" + "EUR" gives the symbol
	    // "USDEUR=X".
	    String url = "http://quote.yahoo.com/d/quotes.csv?s=" + fromCurrencyCode + toCurrencyCode + "=X&f=l1&e=.csv";
	    HttpGet method = new HttpGet(url);
	    
	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    // BasicResponseHandler throws an IOException subtype for non-2xx status, which ends up as
	    // the 0.0 default in doInBackground.
	    String response_doc = httpclient.execute(method, responseHandler);
	    
	    // The body is already read into a string, so shutting the connection manager down here
	    // loses nothing and releases its sockets.
	    httpclient.getConnectionManager().shutdown();
	    
	    try {
	    	// Any non-numeric body, including an empty one, falls to the catch and yields 0.0.
	    	return Double.parseDouble(response_doc);
	    } catch (Exception e) {
            Logging.logInfoIfEnabled(TAG, e.getMessage(), 6);
            return Double.valueOf(CurrencyConverter.CURRENCY_CONVERSION_RETRIEVAL_ERROR);
	    }
	}

    @Override
    protected Double doInBackground(String... args)
    {
        // Failing here, on the background thread, stops the task before onPostExecute would call a
        // null listener.
        if(mConvertedCurrencyListener == null) {
            Log.e(TAG, "OnConvertedCurrencyReturned is null.  Please use constructor and set a listener.");
            throw new NullPointerException();
        }
        Double result = CURRENCY_CONVERSION_RETRIEVAL_ERROR;
        try
        {
        	// Expects exactly from-code then to-code; fewer than two args throws, because only
        	// IOException is caught below.
        	String fromCurrencyCode = args[0];
        	String toCurrencyCode = args[1];
        	Logging.logInfoIfEnabled(TAG,"doInBackground :: Converting from currency "+fromCurrencyCode+" to currency "+toCurrencyCode, 4);
            result = convert(fromCurrencyCode, toCurrencyCode);
        }
        catch (IOException e)
        {
            //The default value will be returned.
        }
        // Still 0.0 if convert threw an IOException.
        return result;
    }

    @Override
    protected void onPostExecute(Double result)
    {
        // Runs on the main thread, so the listener may touch the UI; it is always called, with 0.0
        // on failure.
        mConvertedCurrencyListener.returnCurrencyConversionRatio(result);
    }
}
