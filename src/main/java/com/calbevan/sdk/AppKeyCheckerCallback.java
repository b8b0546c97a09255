package com.calbevan.sdk;

/** Callback when checking if an AppKey is running for your app. */
public interface AppKeyCheckerCallback {
    /** AppKey is NOT installed. */
    int REASON_APPKEY_NOT_INSTALLED = 0;
    /** AppKey is installed but AppKeyService is not running. */
    int REASON_APPKEY_NOT_RUNNING = 1;
    /** AppKey is installed but not enabled for this app. */
    int REASON_APPKEY_INACTIVE = 2;
    /** AppKey is installed and active. */
    int REASON_APPKEY_ACTIVE = 3;
    /** The SDK threw an error, that is to say, it completely failed to check if AppKey was available. */
    int REASON_APPKEY_CHECK_FAILED = 4;

    /**
     * AppKey is active. Let them in - have a lot of fun!
     */
    void allow();

    /**
     * This means AppKey is not active. You should call
     * {@link AppKeyChecker#promptUser(android.app.Activity, int, String)} to prompt the user.
     */
    void dontAllow(int reason);
}
