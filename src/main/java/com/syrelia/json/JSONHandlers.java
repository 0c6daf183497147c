package com.syrelia.json;

import android.content.Context;
import android.os.Build;

import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for sending ListHash-style or JSON POST requests and reading their responses; all
 * methods are static.
 */
public abstract class JSONHandlers {
    private final static String TAG = JSONHandlers.class.getSimpleName();

	/**
	 * Appends the URL encoded receipt_id and amazon_uid values to the given URL encoded string.
	 * @param urlencodedjson urlEncodedString A URL encoded string containing all of the JSON information needed to acquire a transaction token from our processor.
	 * @param amazonpurchasedata amazonPurchaseData A HashMap containing receipt_id and amazon_user_id information returned by a purchase request to the Amazon In-App Purchasing system.
	 * @return a URL encoded string containing all of the JSON information needed to acquire a transaction token from our processor, with receipt ID and amazon UID information appended, or null if encoding failed.
	 */
	public static String appendUrlEncodedStringWithAmazonPurchaseData( String urlencodedjson, HashMap amazonpurchasedata ) {
		// Stays null only if UTF-8 encoding is rejected; callers then post a null body.
		String retvalstring = null;
		try {
			Logging.logInfoIfEnabled( TAG, "appendUrlEncodedStringWithAmazonPurchaseData :: Amazon purchase string before receipt_id and amazon_uid URL encoded...urlEncodedString:" + hideToken( urlencodedjson ) + "&" + "receipt_id=" + amazonpurchasedata.get("receipt_id").toString() + "&" + "amazon_uid=" + amazonpurchasedata.get("amazon_user_id").toString(), 4);
			// The map must hold both "receipt_id" and "amazon_user_id"; a missing key throws
			// NullPointerException, which this method does not catch. The second value is sent
			// under the name amazon_uid. URLEncoder turns a space into '+', so receipt "R 1" is
			// appended as "&receipt_id=R+1".
			retvalstring = urlencodedjson + "&receipt_id=" + URLEncoder.encode( amazonpurchasedata.get("receipt_id").toString(), "UTF-8" ) + "&amazon_uid=" + URLEncoder.encode( amazonpurchasedata.get("amazon_user_id").toString(), "UTF-8" );
		} catch( UnsupportedEncodingException uee ) {
			Logging.logInfoIfEnabled( TAG, "appendUrlEncodedStringWithAmazonPurchaseData :: " + uee.getMessage(), 6);
		}
		return retvalstring;
	}

	/**
	 * To be used only internally by the getJSONData function.  This function
	 * insures that both compressed and uncompressed responses from the server
	 * are properly handled transparently.
	 * 
	 * @param response The HttpResponse from the parent getJSONData function
	 * @return A String with the output from the HttpResponse from the parent getJSONData function, or null if out of memory
	 */
	private static String decompressReturnData( HttpResponse response ) {
		try {
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// Only a gzip Content-Encoding is unpacked by hand; any other or missing encoding is
			// read as plain text by EntityUtils below.
			if ( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip") ) {
				InputStream is = null;
				InputStreamReader isr = null;
				StringWriter sw = null;
				try {
					is = response.getEntity().getContent();
					// The GZIPInputStream constructor reads the gzip header at once, so a body
					// that is not gzip throws here even though the header claimed it was.
					GZIPInputStream gis = new GZIPInputStream( is );
					isr = new InputStreamReader( gis, "UTF-8" );
					sw = new StringWriter();
					final char[] buffer = new char[1024];
					int read = 0;
					// read() returns -1 at end of stream; chunks of up to 1024 chars are copied
					// until then.
					while( (read = isr.read( buffer ) ) > 0 ) {
						sw.write( buffer, 0, read );
					}
				} finally {
					sw.close();
					// Closing the reader also closes the GZIP stream and the entity content
					// beneath it.
					isr.close();
				}
				return sw.toString();
			}
			return EntityUtils.toString( response.getEntity() );
		} catch( OutOfMemoryError oome ) {
			return null;
		} catch( Throwable t ) {
			throw rethrow( t );
		}
	}

	/**
	 * Function performs HTTP POST to the API url using a text markup in ListHash style
	 * @param context Execution context passed in by the calling Activity
	 * @param apiUrl URL sent in an HTTP POST request
	 * @param fenberenJsonArgs String of JSON arguments we wish to send, including any authentication tokens the API requires in order to process the request.
	 * @param resFenberenHttpUrl The Android res int pointing to the actual HTTP API url we're using
	 * @param resFenberenHttpsUrl The Android res int pointing to the actual HTTPS API url we're using
	 * @param fenberenPackageUserAgent A String that will become part of the HTTP POST User-Agent header, will be the output of FenberenApplication.getFenberenPackageUserAgent()
	 * @return String containing the HTTP return data from the given HTTP request.
	 */
	public static String getJSONData( Context context, String apiUrl, String fenberenJsonArgs, int resFenberenHttpUrl, int resFenberenHttpsUrl, String fenberenPackageUserAgent ) {
		// Defaults to HTTPS and sends no purchase data.
		return getJSONData( context, apiUrl, fenberenJsonArgs, true, resFenberenHttpUrl, resFenberenHttpsUrl, fenberenPackageUserAgent, null );
	}

	public static String getJSONData( Context context, String apiUrl, String fenberenJsonArgs, boolean useSecure, int resFenberenHttpUrl, int resFenberenHttpsUrl, String fenberenPackageUserAgent ) {
		return getJSONData( context, apiUrl, fenberenJsonArgs, useSecure, resFenberenHttpUrl, resFenberenHttpsUrl, fenberenPackageUserAgent, null );
	}

	/**
	 * For the merchant services, which have one base URL resource for both HTTP and HTTPS.
	 */
	public static String getJSONData( Context context, String apiUrl, String fenberenJsonArgs, boolean useSecure, int resWebService, String fenberenPackageUserAgent ) {
		// The same resource serves both schemes, so useSecure selects the same base URL either
		// way.
		return getJSONData( context, apiUrl, fenberenJsonArgs, useSecure, resWebService, resWebService, fenberenPackageUserAgent, null );
	}

	public static String getJSONData( Context context, String apiUrl, String fenberenJsonArgs, boolean useSecure, int resWebService, String fenberenPackageUserAgent, HashMap<String, String> amazonPurchaseData ) {
		return getJSONData( context, apiUrl, fenberenJsonArgs, useSecure, resWebService, resWebService, fenberenPackageUserAgent, amazonPurchaseData );
	}

    /**
     * @deprecated
     * @param amazonPurchaseData A HashMap containing receipt_id and amazon_user_id information returned by a purchase request to the Amazon In-App Purchasing system.
     */
	@Deprecated
	public static String getJSONData( Context context,
			String apiUrl, 
			String fenberenJsonArgs, 
			boolean useSecure, 
			int resFenberenHttpUrl, 
			int resFenberenHttpsUrl, 
			String fenberenPackageUserAgent, 
			HashMap amazonPurchaseData ) {

		// Make sure valid default is set in case of an exception
        String appBuild = "default";

		try {
            // org.json accepts the unquoted ListHash form, e.g. {token:x,app_build:12}. A parse
            // failure or a missing app_build keeps "default".
            JSONObject jsonApiArgs = new JSONObject( fenberenJsonArgs );
            appBuild =  jsonApiArgs.getString( "app_build" );
		} catch ( JSONException je ) {
            Logging.logInfoIfEnabled( TAG, "getJSONData :: appBuild not sent with this request!", 5 );
		}

		HttpClient client = new DefaultHttpClient();
		// Only spaces are escaped; every other character of apiUrl goes into the URL as given.
		apiUrl = apiUrl.replaceAll(" ", "%20");

		HttpPost request = null;
		if( useSecure ) {
			// The URL is the resource string followed directly by apiUrl, e.g. base +
			// "articles/getlist/", so any separator must come from the resource.
			request = new HttpPost( context.getString( resFenberenHttpsUrl ) + apiUrl );
		} else {
			request = new HttpPost( context.getString( resFenberenHttpUrl ) + apiUrl );
		}

        // Example: appBuild "12", agent "x", device "d", codename "REL", release "13" gives
        // "Fenberen/12(x | d) Android/13". Release builds report CODENAME "REL".
        request.setHeader("User-Agent", "Fenberen/" + appBuild + "(" + fenberenPackageUserAgent + " | " + Build.DEVICE + ") " + Build.VERSION.CODENAME.replace("REL", "Android") + "/" + Build.VERSION.RELEASE);
		request.addHeader( "Accept-Encoding", "gzip" );  /* ask the API server to compress traffic with GZIP */

		// Encoding happens before the purchase fields are appended, so those fields bypass the
		// ListHash replacements done in urlEncode.
		String urlencodedjson = urlEncode( fenberenJsonArgs );

		Logging.logInfoIfEnabled( TAG, hideToken( urlencodedjson ), 4 );

		if ( amazonPurchaseData != null ) {
			urlencodedjson = appendUrlEncodedStringWithAmazonPurchaseData( urlencodedjson, amazonPurchaseData );
			Logging.logInfoIfEnabled( TAG, "Amazon purchase string before being sent...urlencodedjson:" + hideToken( urlencodedjson ), 4 );
		}

		StringEntity data;
		try {
			// The body is already URL-encoded ASCII, so the entity's default charset does not
			// change the bytes sent.
			data = new StringEntity ( urlencodedjson ) ;
		} catch ( UnsupportedEncodingException uee ) {
			throw rethrow( uee );
		}
		data.setContentType( "application/x-www-form-urlencoded" );
		request.setEntity(data);

		HttpResponse response = null;
		try {
			// Network failures are only printed; response stays null and the method returns null.
			response = client.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (response != null) {
			String returnstring = decompressReturnData( response );
			// A non-null result is a renewed token; null means the first response is returned as
			// is.
			String newtokenjson = Token.regenTokenFromExpiredTokenRequest( apiUrl, returnstring );

			// an expired token was renewed, so retry the API request with the new token
			if( newtokenjson != null ) {
				try {
					long tokenlifetime = Token.getTokenExpireTime(Token.getTokenInfo( R.string.secure_web_services, newtokenjson ) );
					// A renewed token with no positive lifetime ends the call with null instead of
					// the expired-token response.
					if( tokenlifetime > 0 ) {
						// Quotes are stripped from every value, not just the token. The regex then
						// replaces everything after "token:" up to the next ',' or '}'. Example:
						// {"token":"ab","app_build":"5"} becomes {token:ab,app_build:5} and then
						// {token:NEW,app_build:5}.
						fenberenJsonArgs = fenberenJsonArgs.replace( "\"", "" );
						fenberenJsonArgs = fenberenJsonArgs.replaceAll( "token:[^,}]*", "token:" + newtokenjson );
						// The retry's result fully replaces the first response.
						returnstring = getJSONData( context, apiUrl, fenberenJsonArgs, useSecure, resFenberenHttpUrl, resFenberenHttpsUrl, fenberenPackageUserAgent, amazonPurchaseData );
					} else {
						returnstring = null;
					}
				} catch ( Exception e ) {
					e.printStackTrace();
					returnstring = null;
				}
			}

			return returnstring;
		}

		return null;

	}

	/**
	 * Function performs HTTP POST to the API url using a JSONObject in ListHash style
	 * @param context Execution context passed in by the calling Activity
	 * @param apiUrl URL sent in an HTTP POST request
	 * @param fenberenJsonArgs JSONObject sent that contains JSON arguments we wish to send, including any authentication tokens the API requires in order to process the request.
	 * @param useSecure boolean flag indicating whether or not to use HTTPS
	 * @param resFenberenHttpUrl The Android res int pointing to the actual HTTP API url we're using
	 * @param resFenberenHttpsUrl The Android res int pointing to the actual HTTPS API url we're using
	 * @param fenberenPackageUserAgent A String that will become part of the HTTP POST User-Agent header, will be the output of FenberenApplication.getFenberenPackageUserAgent()
	 * @return String containing the HTTP return data from the given HTTP request.
	 */
	public static String getJSONData( Context context, String apiUrl, JSONObject fenberenJsonArgs, boolean useSecure, int resFenberenHttpUrl, int resFenberenHttpsUrl, String fenberenPackageUserAgent ) {
		HttpClient client = new DefaultHttpClient();
		apiUrl = apiUrl.replaceAll(" ", "%20");

		HttpPost request = null;
		if( useSecure ) {
			request = new HttpPost( context.getString( resFenberenHttpsUrl ) + apiUrl );
		} else {
			request = new HttpPost( context.getString( resFenberenHttpUrl ) + apiUrl );
		}

		// The header set here takes precedence, because HttpClient adds the entity's own
		// text/plain type only when the request has no Content-Type header.
		request.setHeader("Content-type", "application/json");

		String appBuild;

		try {
			appBuild = fenberenJsonArgs.getString( "app_build" );
		} catch ( JSONException je ) {
			appBuild = "default";
			Logging.logInfoIfEnabled( TAG, "getJSONData :: appBuild not sent with this request!", 5 );
		}

		request.addHeader("User-Agent", "Fenberen/" + appBuild + "(" + fenberenPackageUserAgent + " | " + Build.DEVICE + ") " + Build.VERSION.CODENAME.replace("REL", "Android") + "/" + Build.VERSION.RELEASE);
		request.addHeader( "Accept-Encoding", "gzip" );  /* ask the API server to compress traffic with GZIP */

		StringEntity data;
		try {
			data = new StringEntity ( fenberenJsonArgs.toString(), "UTF-8" );
		} catch ( java.nio.charset.UnsupportedCharsetException uee ) {
			throw rethrow( uee );
		}
		request.setEntity(data);

		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (response != null) {
			String returnstring = decompressReturnData( response );  //now handle the GZIP'd return data
			String newtokenjson = Token.regenTokenFromExpiredTokenRequest( apiUrl, returnstring );

			// an expired token was renewed, so retry the API request with the new token
			if( newtokenjson != null ) {
				try {
					long tokenlifetime = Token.getTokenExpireTime(Token.getTokenInfo( R.string.secure_web_services, newtokenjson ) );
					if( tokenlifetime > 0 ) {
						// This changes the caller's JSONObject in place, so the caller keeps the
						// renewed token after the call returns.
						fenberenJsonArgs.put( "token", newtokenjson );
						returnstring = getJSONData( context, apiUrl, fenberenJsonArgs, useSecure, resFenberenHttpUrl, resFenberenHttpsUrl, fenberenPackageUserAgent );
					} else {
						returnstring = null;
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
					returnstring = null;
				}
			}

			return returnstring;
		}
		return null;
	}

	/**
	 * Function performs and HTTP GET to given URL to extract a redirect URL.
	 *
	 * @param url url to perform the GET to.
	 * @return A String containing the redirect URL if a 200 is returned.
	 * Throws an IOException if the status code is non 200, or if the HTTP GET was unsuccessful.
	 */
	public static String getRedirectURL( String url )  {
		try {
			HttpGet get = new HttpGet( url );
			// After redirects are followed, the context holds the last request sent and its target
			// host under these two keys.
			HttpContext ctx = new BasicHttpContext();
			HttpResponse resp = (HttpResponse) (new DefaultHttpClient()).execute( get, ctx );
			// Redirects are followed before this check, so a 3xx never arrives here. The
			// IOException escapes unchecked through rethrow even though no throws clause is
			// declared.
			if ( resp.getStatusLine().getStatusCode() != 200 ) //check for valid return
				throw new IOException( resp.getStatusLine().toString() );
			HttpUriRequest req = (HttpUriRequest) ctx.getAttribute( "http.request" );
			HttpHost host = (HttpHost) ctx.getAttribute( "http.target_host" );
			// The final request URI can be a bare path; in that case the host's scheme and
			// authority are put in front of it.
			if ( req.getURI().toString().contains( host.toURI() ) ) {
				return req.getURI().toString();
			} else {
				return host.toURI() + req.getURI();
			}
		} catch( Throwable result ) {
			throw rethrow( result );
		}
	}

	/**
	 * Wraps rawJSONArgs in curly braces
	 * @param rawJSONArgs String of JSON name object pairs in ListHash style
	 * @return The wrapped String, ready for URL encoding.
	 */
	public static String wrapJSONArgs( String rawJSONArgs ) {
		// Nothing is escaped: "token:a,x:1" becomes "{token:a,x:1}".
		return "{" + rawJSONArgs + "}";
	}

	/**
	 * URL encode a String in the ListHash style, returns null if encoding fails
	 * @param data data String to URL encode
	 * @return A String after URL encoding the parameter.
	 */
	public static String urlEncode( String data ) {
		try {
			// Example: "{token:ab,x:1}" encodes to "%7Btoken%3Aab%2Cx%3A1%7D". Dropping the braces
			// gives "token%3Aab%2Cx%3A1", then ':' becomes '=' and ',' becomes '&', giving
			// "token=ab&x=1". Any colon, comma, brace or quote inside a value is converted the
			// same way.
			data = URLEncoder.encode( data, "UTF-8" );
			//some characters are escaped here, that probably shouldn't, to fit the ListHash style of the API
			data = data.replaceAll("\\%7B", "");
			data = data.replaceAll("\\}", "");
			data = data.replaceAll("\\%3A","=");
			data = data.replaceAll("\\%7D","");
			data = data.replaceAll("\\%22", "");
			// commas separate the arguments
			data = data.replaceAll("\\%2C","&");
			return data;
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	// masks token values so they don't end up in the logs
	static String hideToken( String data ) {
		// Example: "token=ab&x=1" becomes "token=***&x=1". Any name ending in "token" is masked
		// too.
		return data == null ? null : data.replaceAll( "(token[:=])[^,&}]*", "$1***" );
	}

	/**
	 * Throws t unchanged, including checked exceptions, without wrapping it. T is inferred as an
	 * unchecked type at call sites. The RuntimeException return type only lets callers write
	 * "throw rethrow(t)" so the compiler treats the branch as ending. It never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T {
		throw (T) t;
	}
}
