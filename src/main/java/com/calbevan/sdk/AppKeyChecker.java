package com.calbevan.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.calbevan.widget.IAppKeyService;

import java.util.List;

/**
 * Utility class to check if a feature should be unlocked by AppKey.
 */
public class AppKeyChecker {
	
	private static final String TAG = "AppKeyChecker";
	
	//-Init
    private static boolean LOGD = true;	// log AppKey SDK debug info to Android log?
    
    // manual changeable variables
    private String mInstallAppKeyUri = "market://details?id=com.calbevan.widget&referrer=utm_source=%s&utm_medium=sdk";
    private String mDialogTitle = "Upgrade for free! Just get AppKey";
    private String mDialogMessage = "AppKey will unlock %s totally for free! Plus, by having AppKey you’ll get great stuff on other apps as well. " +
            "Learn more now. It only takes a minute.";
    private String mDialogPositiveButton = "Get AppKey";
    private String mDialogNegativeButton = "Close";
	
    //-Context vars
    private final Context mContext;
    /**
     * Lets the dialog click listener in promptUser reach logEvent.
     */
    private final AppKeyChecker mAppKeyChecker;
    
    //-Service vars
    private IAppKeyService mAppKeyService;
    private AppKeyServiceConnection mConnection;
    private AppKeyCheckerCallback mCallback;
    private boolean mConnectionBound = false;
    private String mAppId = "";
    /**
     * Set only in onServiceConnected and never cleared here. The timeout in checkAccess reads it.
     */
    private boolean mAppKeyServiceConnected = false;
    
    // SDK usage analytics
    private boolean mAnalyticsEnabled;
    private AKTracker mAKTracker;
    private AKTracker.Logger mLogger;
	
	/**
	 * Instantiates and initialises the SDK.
	 * 
	 * @param context
	 *            The Activity Context running the SDK
	 * @param appId
	 *            The app ID created in AppKey (i.e. the package name or bundle ID.)
	 * @param analyticsEnabled
	 *           If true (and the INTERNET permission is granted) then analytics
	 *            events are sent to Google Analytics.
	 */
	public AppKeyChecker(Context context, String appId, boolean analyticsEnabled) {
		
		mAppId = appId;
		mContext = context;
		mAppKeyChecker = this;
		// Analytics needs both the caller's flag and the INTERNET permission. Without both,
		// AKTracker sends neither funnel events nor exception reports.
		if(analyticsEnabled && (mContext.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED)) {
			mAnalyticsEnabled = true;
		}
		else {
			mAnalyticsEnabled = false;
		}
		
		// Create the tracker
		mAKTracker = new AKTracker(context, mAppId, mAnalyticsEnabled, LOGD);
		// Logger is an inner class of AKTracker, so it is created from this tracker and uses its
		// NanoGA instance and analytics flag.
		mLogger = mAKTracker.new Logger();
		
		// Log the debug info
		mLogger.d(TAG,"AppKeyChecker called with appId="+appId);
		
		// Log NEWUSER
		logEvent(AKTracker.FunnelSteps.NEWUSER);
	}
	
	/**
	 * Check if AppKey unlocked the feature for your app or not. You'll
	 * get result asynchronously in the callback.
	 * 
	 * @param callback
	 *            The callback handling the result
	 */
    public synchronized final void checkAccess(AppKeyCheckerCallback callback) {
    	mLogger.d("AppKeyChecker.checkAccess","Called");
    	
        // The callback is held in a field. A second call before the first finishes replaces it, so
        // both results reach the newer callback.
        mCallback = callback;
        boolean waitingForCallback = false;
        // Stays CHECK_FAILED when an unexpected exception is caught below.
        int reason = AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED;
        try {
        	// Check if AppKey App is installed on this device
        	mLogger.d("AppKeyChecker.checkAccess","Checking PackageManager to see if AppKey is installed");
			// Throws NameNotFoundException when AppKey is absent, which is reported as
			// REASON_APPKEY_NOT_INSTALLED.
			mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);

			// AppKey is installed
			mLogger.d("AppKeyChecker.checkAccess","AppKey is installed on this device");
			
			// Log this to GA
			logEvent(AKTracker.FunnelSteps.INSTALLED);
			
			// AppKey is installed, check if it is also running
			mLogger.d("AppKeyChecker.checkAccess","Scanning ActivityManager to see if AppKeyService is running");
	        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	        boolean appKeyRunning = false;
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            // The service must be both the exact AppKeyService class and started. A service
	            // that is only bound does not count.
	            if ("com.calbevan.widget.AppKeyService".equals(service.service.getClassName()) && service.started) {
	                //this service is running
	                appKeyRunning = true;
	                break;
	            }
	        }
	        
	        // See if we found AppKeyService running or not
	        mLogger.d("AppKeyChecker.checkAccess","appKeyRunning="+appKeyRunning);
	        if (appKeyRunning) {
	            // AppKeyService is running
	        	mConnection = new AppKeyServiceConnection();
	            Intent intent = new Intent();
	            intent.setClassName("com.calbevan.widget", "com.calbevan.widget.AppKeyService");
	            mLogger.d("AppKeyChecker.checkAccess","About to bindService");
	            // Flags 0 omit BIND_AUTO_CREATE, so binding connects only to an already running
	            // service. This is why the running check comes first.
	            mConnectionBound = mContext.bindService(intent, mConnection, 0);
	            mLogger.d("AppKeyChecker.checkAccess","mContext.bindService(intent, mConnection, 0)="+mConnectionBound);
	            if(mConnectionBound) {
	            	mLogger.d("AppKeyChecker.checkAccess","Bound to AppKeyService");
	            	waitingForCallback = true;
	            }
	            else {
	            	mLogger.d("AppKeyChecker.checkAccess","Unable to bind to AppKeyService");
	            	mContext.unbindService(mConnection);
	            	reason = AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED;
	            }
	        }
	        else {
	        	// AppKeyService is not running
	        	reason = AppKeyCheckerCallback.REASON_APPKEY_NOT_RUNNING;
	        }
        }
        catch (PackageManager.NameNotFoundException e) {
        	// AppKey is NOT installed
        	mLogger.d("AppKeyChecker.checkAccess","AppKey is NOT installed on this device. message="+e.getMessage());
        	reason = AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED;
        }
        catch (Exception e) {
        	// Log error
        	mLogger.e("Exception occured while binding. message="+e.getMessage(), e);
        }
        
        // Either dont allow or start the timeout
        if(waitingForCallback) {
            // AppKeyService is active. Start a check timer.
        	final Handler handler = new Handler();
    		// new Handler() attaches to the calling thread's Looper. It sits outside the try, so
    		// on a thread without a Looper the exception reaches the caller.
    		Runnable r = new Runnable() {
    			 
    			   public void run() {
    			       if (!mAppKeyServiceConnected) {
    			         // Didn't get callback, proceed as if error
    			         mCallback.dontAllow(AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED);
    			       }
    			   }
    		};
    		// After 5 s with no connection, the caller gets dontAllow(CHECK_FAILED). A connection
    		// arriving later still calls the callback as well.
    		handler.postDelayed(r, 5000);
        }
        else {
            // When nothing was bound, the result is delivered synchronously, before checkAccess
            // returns.
            mCallback.dontAllow(reason);
        }
    }
    
    /**
     * Logs a Google Analytics Event.
     * 
     * @param step	The step in the funnel flow to track.
     */
    private void logEvent(AKTracker.FunnelSteps step) {
    	
    	mLogger.d("AppKeyChecker.logEvent","Called");
    	
    	// Only track if the tracker is enabled
    	if(mAnalyticsEnabled) {
    		mAKTracker.sendEvent(step);
    	}
    }
    
    private class AppKeyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
        	mLogger.d("AppKeyChecker.onServiceConnected","Called");
        	
            // Set before the query, so the timeout stays silent even if the query throws. The
            // catch below reports that case instead.
            mAppKeyServiceConnected = true;
            
        	mAppKeyService = IAppKeyService.Stub.asInterface((IBinder) boundService);

            try {
            	mLogger.d("AppKeyChecker.onServiceConnected","Calling mAppKeyService.appkeyEnabled("+mAppId+")");
                // A cross-process call; RemoteException and any other failure fall into the catch.
                boolean appKeyEnabled = mAppKeyService.appkeyEnabled(mAppId);
                mLogger.d("AppKeyChecker.onServiceConnected","mAppKeyService.appkeyEnabled returned: "+appKeyEnabled);
                if(appKeyEnabled) {
                    mCallback.allow();
                    logEvent(AKTracker.FunnelSteps.UNLOCKED);
                } else {
                    mCallback.dontAllow(AppKeyCheckerCallback.REASON_APPKEY_INACTIVE);
                }
            } catch (Exception e) {
            	// Log error
            	mLogger.e("Exception in AppKeyServiceConnection.onServiceConnected",e);
            	mCallback.dontAllow(AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED);
            }
            // Done with AppKey service
            mContext.unbindService(mConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	mLogger.d("AppKeyChecker.onServiceDisconnected","Called");
            // Clears only the interface. mAppKeyServiceConnected and mConnectionBound are left as
            // they are.
            mAppKeyService = null;
        }
    }

    /**
     * Prompts the user to get AppKey. If AppKey is not installed, shows a dialog
     * offering to install it; otherwise opens AppKey's home screen, if available.
     * @param activity should be Activity from which prompt is called
     * @param reason the reason passed to the dontAllow callback
     * @param benefit the feature that AppKey unlocks, shown in the dialog message
     */
    public void promptUser(final Activity activity, int reason, String benefit) {
    	
        // mDialogMessage is a format string filled with benefit. A replacement message with more
        // than one %s makes String.format throw.
        String message = String.format(mDialogMessage, benefit);
        // Only NOT_INSTALLED shows the install dialog. Every other reason, CHECK_FAILED included,
        // goes to AppKey's home screen.
        if (reason == AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED) {
        	// The store URI's %s receives mAppId as the utm_source referrer.
        	final String installAppKeyUriString = String.format(mInstallAppKeyUri, mAppId);
            final Intent intentInstallAppKey = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(installAppKeyUriString));
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(mDialogTitle);
            dialog.setMessage(message);
            dialog.setPositiveButton(mDialogPositiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // INTERESTED is logged after the click whether or not the store activity
                    // started.
                    try {
                    	mLogger.d("AppKeyCheckerpromptUser", "Launching intent - "+installAppKeyUriString);
                        activity.startActivity(intentInstallAppKey);
                    } catch(ActivityNotFoundException ex) {
                    	// Uses Log.e directly, so this failure is logged even when verbose logging
                    	// is off.
                    	Log.e("AppKey promptUser", "startActivity failed for Intent: "+intentInstallAppKey.toString());
                    }
                    
                    // Log the 'interested' event to GA
                    mAppKeyChecker.logEvent(AKTracker.FunnelSteps.INTERESTED);
                }
            });
            dialog.setNegativeButton(mDialogNegativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do
                }
            });
            dialog.show();
        }  else {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
            // Extras tell AppKey's home screen that the SDK called it, and with which reason and
            // benefit.
            intent.putExtra("CALLERID", "SDK");
            intent.putExtra("REASON", reason);
            intent.putExtra("BENEFIT", benefit);

            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            // Resolving first avoids ActivityNotFoundException. When nothing resolves, the method
            // does nothing.
            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Dialog setters take effect on the next promptUser call.
     */
    public void setDialogTitle(String dialogTitle) {
        this.mDialogTitle = dialogTitle;
    }

    public void setDialogMessage(String dialogMessage) {
        this.mDialogMessage = dialogMessage;
    }

    public void setDialogPositiveButton(String dialogPositiveButton) {
        this.mDialogPositiveButton = dialogPositiveButton;
    }

    public void setDialogNegativeButton(String dialogNegativeButton) {
        this.mDialogNegativeButton = dialogNegativeButton;
    }
}
