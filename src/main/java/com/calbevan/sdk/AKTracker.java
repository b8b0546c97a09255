package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;

/**
 * Tracks AppKey funnel steps for the host app through NanoGA. Per-install state (the tracking
 * decision, the first-run time and one sent flag per step) lives in the private "appkey_prefs"
 * SharedPreferences file.
 */
class AKTracker {

    //*************************************************************************
    // Constants
    //*************************************************************************

    /** The Google Analytics tracking ID. */
    private static final String GA_TRACKING_ID = "UA-00000000-0";

    /** The Google Analytics application name. */
    private static final String GA_APP_NAME = "AppKeySdk";

    /** The Google Analytics campaign medium. */
    private static final String GA_CAMPAIGN_MEDIUM = "sdk";

    /** The SDK version number. */
    private static final String SDK_VERSION = "4";

    /** The SharedPreferences storage name. */
	private static final String PREFS_FILENAME = "appkey_prefs";
	
	/** Enum tracking the GA event to log. */
	public enum FunnelSteps {
		/**
		 * Constant names serve as SharedPreferences keys and GA screen names. Renaming one orphans
		 * its stored sent flag and starts a new screen name in GA.
		 */
		NEWUSER,	// First time launching the AppKey SDK
		AWARE,
		INTERESTED,	// User chose to get AppKey
		INSTALLED,	// AppKey is installed on device
		UNLOCKED    // App feature is now unlocked
	}
	
	//*************************************************************************
	// Members
	//*************************************************************************
	
	/** The Context. */
	private Context mContext;
	
	/** Enable verbose logging to log? */
	private static boolean mLogD;
	
	/** AppKey app ID (i.e. package name). */
	private String mAppId;
	
	/** Wrapped instance of NanoGA class to use for communicating with GA. */
	private NanoGA mNanoGA;
	
	/** Logging helper. */
	private Logger mLogger;
	
	/** If true then exceptions are sent to GA. */
	private boolean mAnalyticsEnabled;

    //*************************************************************************
	// Constructors
	//*************************************************************************	
    
	/** 
	 * Creates a new AKTracker instance that wraps the NanoGA class
	 * and handles analytics for the App that called us.
	 * 
     * @param	context				The Android Context.
     * @param	appId               The app ID.
     * @param   analyticsEnabled    If true then exceptions are sent to GA.
     * @param   verboseLogging      If true then the AppKey SDK will DEBUG log info to the log.
     */
	public AKTracker(Context context, String appId, boolean analyticsEnabled, boolean verboseLogging) {
		
		mContext = context;
		// mLogD is static, so the most recently built AKTracker decides verbose logging for every
		// Logger in the process.
		mLogD    = verboseLogging;
		mAppId   = appId;
		mAnalyticsEnabled = analyticsEnabled;
		
		 // Create the logger
		mLogger  = new Logger();

		// Create the NanoGA instance
		mNanoGA = new NanoGA(mContext, GA_TRACKING_ID, GA_APP_NAME, SDK_VERSION, PREFS_FILENAME, verboseLogging);
		
		// Set our traffic source
		mNanoGA.setTrafficSources(null, mAppId, GA_CAMPAIGN_MEDIUM);	
	}
	
	//*************************************************************************
	// Public Methods 
	//*************************************************************************
	
	/**
	 * Send a GA analytics event specified by the FunnelSteps enum.
	 * 
	 * @param step	The step in the Funnel flow to Track.
	 */
	public void sendEvent(FunnelSteps step) {
		mLogger.d("AKFunnelTracker.sendEvent","Called. step="+step.name());
		
		try {
		 
			//-Cons
			final String TRACKUSER_KEY = "TRACKUSER";
			// TRACKUSER states are 0 (undecided), 1 (track this user) and 2 (never track). Only
			// the undecided state is ever overwritten, so the decision is made once per prefs
			// file.
			final int TRACKUSER_DEFAULT = 0, TRACKUSER_TRUE = 1, TRACKUSER_FALSE = 2;
			final String NEWUSER_TIME_KEY = "NEWUSER_TIME";
			// Timing bounds are exclusive. For example, INSTALLED reached 90 s after NEWUSER sends
			// "90000", while reaching it after 2 h sends the appview but no timing.
			final long TIMING_MIN = 1, TIMING_MAX = 60 * 60 * 1000; // 1ms and 60 minutes
			
			// Check if this is the first time we have been installed and called on this machine
			int isNewUser = getPref(TRACKUSER_KEY, TRACKUSER_DEFAULT);
			// The decision is taken only on NEWUSER. Earlier calls for other steps see 0 and send
			// nothing.
			if((isNewUser == TRACKUSER_DEFAULT) && (step == FunnelSteps.NEWUSER)) {
				mLogger.d("AKFunnelTracker.logEvent","First time this package has run the AppKeySDK");
				
				// Check if AppKey app is already installed on this device
				if(isAppKeyInstalled()) {
					// AppKey already installed no need to log events to GA for the Funnel flow
					setPref(TRACKUSER_KEY, TRACKUSER_FALSE);
					// Updates the local copy so this same call acts on the decision without
					// re-reading prefs.
					isNewUser = TRACKUSER_FALSE;
					mLogger.d("AKFunnelTracker.logEvent","AppKey is already installed. No events will be sent to GA");
				}
				else {
					// Log this first time start event using the step passed in as it is the NEWUSER
					setPref(TRACKUSER_KEY, TRACKUSER_TRUE);
					isNewUser = TRACKUSER_TRUE;
					Date d = new Date();
					// Wall-clock milliseconds of the first run; later steps measure their timing
					// from this value.
					setPref(NEWUSER_TIME_KEY, d.getTime());
					mLogger.d("AKFunnelTracker.logEvent","AppKey not installed, all unique events will be sent to GA");
				}
			}
			
			// Only track new users
			if(isNewUser == TRACKUSER_TRUE) {
				
				// Send GA appview using the step name for the screen name
				if(!getPref(step.toString(), false)) {
					// The per-step boolean flag limits each step's appview to one send per prefs
					// file.
					mLogger.d("AKFunnelTracker.logEvent","Sending appview to GA");
					NanoGA.GaAppview appview = mNanoGA.new GaAppview();
					appview.screenName = step.name();
					appview.customDimension = new String[]{mAppId};
					// The sent flag is written only after send, so if send throws, the flag stays
					// unset and the next call tries again.
					mNanoGA.send(appview);
			    
					// Save to prefs that the event was logged
					setPref(step.toString(),true);
				
					// Send GA Timing event for all steps other than NEWUSER
					if(step != FunnelSteps.NEWUSER) {
						mLogger.d("AKFunnelTracker.logEvent","Sending timings to GA");
						
						// With no stored start time, the default 0 makes elapsed the full epoch
						// time, far above TIMING_MAX. A clock set backwards gives elapsed <= 1.
						// Neither case sends a timing.
						long newuserTime = getPref(NEWUSER_TIME_KEY, 0L);
						Date d = new Date();
						long currentTime = d.getTime();
						long elapsed = currentTime - newuserTime;
						if(elapsed > TIMING_MIN && elapsed < TIMING_MAX) {
							// Create a new GaTiming event and send
							NanoGA.GaTiming timings = mNanoGA.new GaTiming();
							timings.label = step.name();
							timings.time = String.valueOf(elapsed);
							timings.customDimension = new String[]{mAppId};
							mNanoGA.send(timings);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Log error
			mLogger.e("Exception in AKTracker.logEvent", e);
		}
	}
	
	/**
	 * Check the package manager to see if the AppKey App is installed.
	 * 
	 * @return True if the AppKey App is already installed on this device.
	 */
	private boolean isAppKeyInstalled() {
		boolean isInstalled = false;
		try {
			// NameNotFoundException is the normal "not installed" outcome and is not logged.
			mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			// AppKey not found
		} catch (Exception e) {
			// Log error
			mLogger.e("Exception in AKTracker.isAppKeyInstalled()", e);
		}
		// Any other failure also yields false, so the caller records TRACKUSER_TRUE.
		return isInstalled;
	}
	
    //*************************************************************************
    // Private methods  
    //*************************************************************************

	/**
	 * Retrieves a key-value Boolean preference from the SDK's settings file
	 * 
	 * @param	key
	 * @param	defaultValue
	 * @return	The value of preference.
	 */
	private boolean getPref(String key, boolean defaultValue) {
		
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		return settings.getBoolean(key, defaultValue);
	}
	
	/**
	 * Saves a key-value Boolean preference in the SDK's settings file
	 * 
	 * @param key
	 * @param value
	 */
	private void setPref(String key, boolean value) {

		SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		
	    editor.putBoolean(key, value);
	    // commit() writes synchronously on the calling thread. Its boolean result is ignored.
	    editor.commit();
	}
	
	/**
	 * Retrieves a key-value int preference from the SDK's settings file
	 * 
	 * @param key
	 * @param defaultValue
	 * @return the value of preference.
	 */
	private int getPref(String key, int defaultValue) {

		SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    
		return settings.getInt(key, defaultValue);
	}

	/**
	 * Save a key-value int preference to the SDK's settings file
	 * 
	 * @param key
	 * @param value
	 */
	private void setPref(String key, int value) {

	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(key, value);
	    editor.commit();
	}
	
	/**
	 * Retrieves a key-value long preference from the SDK's settings file
	 * @param key
	 * @param defaultValue
	 * @return the value of preference.
	 */
	private long getPref(String key, long defaultValue) {

		SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    
		return settings.getLong(key, defaultValue);
	}

	/**
	 * Save a key-value long preference to the SDK's settings file
	 * 
	 * @param key
	 * @param value
	 */
	private void setPref(String key, long value) {

	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putLong(key, value);
	    editor.commit();
	}	
	
	/**
	 * Helper class to simplify verbose SDK logging.
	 *
	 */
	public class Logger {
		
		private final String mTag = "AppKeySDK";
		
		public Logger() {
		}
		
		/**
		 * Log a debug message to the console with default tag. Send messages to
		 * the log if Verbose setting enabled or the tag is loggable at DEBUG.
		 *
		 * @param message
		 *            The message to log
		 */
		public void d(String message) {
			// Besides the verbose flag, output can be enabled by setting the "AppKeySDK" tag's log
			// level to DEBUG on the device.
			if (mLogD || Log.isLoggable(mTag, Log.DEBUG)) {
				Log.d(mTag, message);
			}
		}
		
		/**
		 * Log a debug message to the console. Send messages to the log if
		 * Verbose setting enabled or the default tag is loggable at DEBUG.
		 *
		 * @param tag
		 *            The log tag
		 * @param message
		 *            The message to log
		 */
		public void d(String tag, String message) {
			// The loggable check uses the fixed "AppKeySDK" tag even though the message is written
			// under the caller's tag.
			if (mLogD || Log.isLoggable(mTag, Log.DEBUG)) {
				Log.d(tag, message);
			}
		}
		
		/**
		 * Log error messages and exception info to the log and send information
		 * via Google Analytics events.
		 *
		 * @param message
		 *            The error to log.
		 * @param exception
		 *            The exception to log and to send to GA.
		 */
		public void e(String message, Throwable exception) {
			// Local output depends only on verbose logging. The GA report below depends only on
			// mAnalyticsEnabled.
			if (mLogD) {
				Log.e(mTag, message, exception);
			}
			
			// Send GA Event Exception
			if(mAnalyticsEnabled) {
				NanoGA.GaException exp = mNanoGA.new GaException();
		    	// getMessage() may return null, leaving the description null.
		    	exp.description = exception.getMessage();
		    	exp.customDimension = new String[]{mAppId};
		    	mNanoGA.send(exp);
			}
		}
	}
}
