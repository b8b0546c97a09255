/*
 * Sends analytics hits to the Google Analytics collect endpoint as HTTP POSTs with every parameter
 * in the query string. The constructor builds a base query once from the protocol version,
 * tracking id, a client id kept in SharedPreferences, app name, app version and language.
 * setTrafficSources stores optional campaign parameters that are appended to every later hit. Each
 * send overload checks its required fields, adds the hit type, its own encoded fields and any
 * custom dimensions and metrics, then passes the URL to gaBackgroundPoster, which posts it on a
 * new thread with one retry.
 */
package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

class NanoGA {	
	/**
	 * Used only by getPref and setPref, which the constructor reaches through getClientId, so it
	 * must be assigned before that call.
	 */
	private Context mContext;
	private String mSharedPreferencesFilename;

	private String mBaseUriString;
	/**
	 * Starts empty, so hits carry no campaign parameters until setTrafficSources is called.
	 */
	private String mTrafficSources = "";
	
	private static final String TAG = "NanoGA";
	
	public class GaAppview {
		public String screenName = null;
		public String[] customDimension = null;
		public String[] customMetric = null;
	}

	public class GaEvent {
		public String category = null;
		public String action = null;
		public String[] customDimension = null;
		public String[] customMetric = null;
	}		

	public class GaException {
		public String description = null;
		public String fatal = null;
		public String[] customDimension = null;
		public String[] customMetric = null;
	}	

	public class GaTiming {
		public String category = null;
		public String variable = null;
		public String time = null;
		public String label = null;
		public String[] customDimension = null;
		public String[] customMetric = null;
	}		
	
	/**
	 * logger.d writes only when mLogD is set, while logger.e always writes.
	 */
	private static class logger {
		public static void d(String message) {
			if (mLogD) {
				Log.d(TAG, message);
			}
		}

		public static void e(String message, Exception postingException) {
			Log.e(TAG, message, postingException);
		}
	}		
	
	/**
	 * Static, so the debug flag passed to the most recently constructed instance governs logging
	 * for every instance.
	 */
	private static boolean mLogD = false;
	
    private final static String GA_PROTOCOL_VERSION = "1";
    private final static String GA_ENDPOINT = "http://www.google-analytics.com/collect";
	
	public NanoGA(Context context, String gaTrackingID, String gaAppName, String appVersion, String sharedPreferencesFilename, boolean debug) {
		this.mContext = context;
		mLogD = debug;
		mSharedPreferencesFilename = sharedPreferencesFilename;	
		
		String gaTid = gaTrackingID;
		// Must run after mContext and mSharedPreferencesFilename are assigned above, because it
		// reads and may write preferences.
		String gaCid = getClientId();
		String gaAn = gaAppName;
		String gaAv = appVersion;
		String gaUl = Locale.getDefault().getLanguage();

		// The tracking id and language are inserted without URL encoding, unlike the app name and
		// version.
		mBaseUriString = GA_ENDPOINT + "?" +
				"v=" + GA_PROTOCOL_VERSION + 
				"&tid=" + gaTid +
				"&cid=" + gaCid +
				"&an=" + urlEncode(gaAn) + 
				"&av=" + urlEncode(gaAv) +
				"&ul=" + gaUl;	
	}

	public void setTrafficSources(String campaignName, String campaignSource, String campaignMedium) {
		// Reset first so each call replaces earlier campaign values instead of adding to them; for
		// example, ("spring", null, "email") gives "&cn=spring&cm=email".
		mTrafficSources = "";
		if ((campaignName != null) && (!campaignName.isEmpty())) 
			mTrafficSources += "&cn=" + urlEncode(campaignName);
		if ((campaignSource != null) && (!campaignSource.isEmpty())) 
			mTrafficSources += "&cs=" + urlEncode(campaignSource);
		if ((campaignMedium != null) && (!campaignMedium.isEmpty())) 
			mTrafficSources += "&cm=" + urlEncode(campaignMedium);		
	}
	
	public void send(GaAppview appview) {			
		logger.d("NanoGA.send (appview) called");

		// A hit without a screen name is dropped with only a debug log line.
		if (appview.screenName == null) {
			logger.d("NanoGA.send (appview) exiting, screenName is required");
			return;
		}		
		
		String t = "appview";
		String cd = appview.screenName;		
		// The screen name goes in "cd", the same prefix the numbered custom dimensions use as
		// "cd1", "cd2" and so on.
		String uriString = mBaseUriString + mTrafficSources +
				"&t=" + t +
				"&cd=" + this.urlEncode(cd);

        if (appview.customDimension != null)
        	uriString = uriString + customParameterBuilder("cd", appview.customDimension);

        if (appview.customMetric != null)
        	uriString = uriString + customParameterBuilder("cm", appview.customMetric);
		
		gaBackgroundPoster(uriString);
	}	

	public void send(GaEvent event) {
		logger.d("NanoGA.send (event) called");
		
		// Both fields are required; if either is null, nothing is sent.
		if ((event.category == null) || (event.action == null)) {
			logger.d("NanoGA.send (event) exiting, both category and action are required");
			return;
		}		
		
		String t = "event";
		String ec = event.category;		
		String ea = event.action;
	
		String uriString = mBaseUriString + mTrafficSources +
				"&t=" + t +
				"&ec=" + this.urlEncode(ec) +
				"&ea=" + this.urlEncode(ea);				

        if (event.customDimension != null)
        	uriString = uriString + customParameterBuilder("cd", event.customDimension);

        if (event.customMetric != null)
        	uriString = uriString + customParameterBuilder("cm", event.customMetric);
		
		gaBackgroundPoster(uriString);
	}		

	public void send(GaException exception) {
		logger.d("NanoGA.send (exception) called");
		
		// Every field of an exception hit is optional, so a hit with only the type is still
		// posted.
		String uriString = mBaseUriString + mTrafficSources +
				"&t=exception";
		
		if (exception.description != null)
			uriString = uriString + "&exd=" + this.urlEncode(exception.description);
		if (exception.fatal != null)
			uriString = uriString + "&exf=" + this.urlEncode(exception.fatal);

        if (exception.customDimension != null)
        	uriString = uriString + customParameterBuilder("cd", exception.customDimension);

        if (exception.customMetric != null)
        	uriString = uriString + customParameterBuilder("cm", exception.customMetric);
		
		gaBackgroundPoster(uriString);
	}	

	public void send(GaTiming timings) {
		logger.d("NanoGA.send (timings) called");
		
		// As with exceptions, each timing field is added only when it is non-null, and nothing is
		// required.
		String uriString = mBaseUriString + mTrafficSources +
				"&t=timing";
		
		if (timings.category != null)
			uriString = uriString + "&utc=" + this.urlEncode(timings.category);
		if (timings.variable != null)
			uriString = uriString + "&utv=" + this.urlEncode(timings.variable);
		if (timings.time != null)
			uriString = uriString + "&utt=" + this.urlEncode(timings.time);
		if (timings.label != null)
			uriString = uriString + "&utl=" + this.urlEncode(timings.label);
		
        if (timings.customDimension != null)
        	uriString = uriString + customParameterBuilder("cd", timings.customDimension);

        if (timings.customMetric != null)
        	uriString = uriString + customParameterBuilder("cm", timings.customMetric);

		gaBackgroundPoster(uriString);
	}	

	
	/**
	 * Builds numbered parameters from array positions, skipping null entries but keeping their
	 * index, and ignoring entries past the twentieth; for example, "cd" with ["a", null, "b"]
	 * gives "&cd1=a&cd3=b".
	 */
	private String customParameterBuilder(String parameter, String[] paramArray) {
		String retString = "";
        for (int i = 0; i < Math.min(paramArray.length, 20); i++) {
          if (paramArray[i] != null)
        	  retString = retString + "&" + parameter + Integer.toString(i+1) +	"=" + this.urlEncode(paramArray[i]);
        }
		return retString;
	}	
	
	/**
	 * Returns an empty string if encoding throws, so a failed value is sent as an empty parameter
	 * rather than ending the send.
	 */
	private String urlEncode(String text) {
		String retString = "";
		try { retString = URLEncoder.encode(text, "UTF8"); } catch (Exception e) { }			
		return retString;
	}	

	private void gaBackgroundPoster(String uriString) {
		
		try {
			// The URL is parsed on the caller's thread; if parsing fails, the error is logged and
			// no thread is started.
			final URI uri = new URI(uriString);
			
			// A separate thread per hit lets send return at once, but it gives no ordering between
			// hits.
			Thread t = new Thread() {
				public void run() {
					gaPost(uri);
				}
			};
			
			t.start();			

		} catch (URISyntaxException e) {
			logger.e("Unable to parse uriString", e);
		}

	}

	private static final int HTTP_TIMEOUT_MILLISECONDS = 5000;
	/**
	 * One retry means at most two POST attempts per hit.
	 */
	private final static int RETRIES = 1;

	private void gaPost(URI uri) {
		try {
			// A new client per hit, shut down after the loop; both the connect and read timeouts
			// are 5000 ms.
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT_MILLISECONDS);
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT_MILLISECONDS);			
			
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setHeader("User-Agent", System.getProperty("http.agent"));

			int retries = 0;
			int status = 0;
			do {
				
				logger.d("POSTing - " + uri.toString());

				try {
					HttpResponse response = httpClient.execute(httpPost);
					StatusLine statusLine = response.getStatusLine();
					status = statusLine.getStatusCode();
					// Consuming the body releases the connection before a possible retry on the
					// same client.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
					logger.d("Response StatusLine=" + statusLine.toString() + ", StatusCode="	+ status);
				} catch (ClientProtocolException e) {
					logger.d("Communication error - " + e.getMessage());
				} catch (IOException e) {
					logger.d("Communication error - " + e.getMessage());
				}

				retries += 1;
			} while ((status != HttpURLConnection.HTTP_OK) && (retries <= RETRIES));
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			logger.e("Exception occured when sending hit to Google Analytics", e);
		}
	}

	private String getClientId() {
		// With no stored CID, a random UUID is generated and saved, so later instances with the
		// same preferences file reuse the same client id.
		String value = getPref("CID","default");
		if (value == "default") {
			value = UUID.randomUUID().toString();
			setPref("CID",value);
		}
		return value;
	}

	private String getPref(String name, String defVal) {
		SharedPreferences settings = mContext.getSharedPreferences(
				mSharedPreferencesFilename, Context.MODE_PRIVATE);
		return settings.getString(name, defVal);
	}

	private void setPref(String name, String val) {
		SharedPreferences settings = mContext.getSharedPreferences(
				mSharedPreferencesFilename, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(name, val);
		// commit writes synchronously, so the new id is stored before the constructor builds the
		// base URL.
		editor.commit();
	}
	
}
