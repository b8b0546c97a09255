/*
 * STAND-IN, not part of the SDK: the AppKey app (package com.calbevan.widget) on the Robolectric
 * device. Its AppKeyService binder always answers "not enabled": it is an unlock check, and
 * nothing here can make it pass. The static methods set the device states that checkAccess and
 * promptUser look at: installed, service started, and the binder handed to bindService.
 */
package appkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.calbevan.widget.IAppKeyService;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

public class AppKeyApp {

	public static final String PACKAGE = "com.calbevan.widget";
	public static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.calbevan.widget.AppKeyService");
	public static final ComponentName HOME = new ComponentName(PACKAGE, "com.calbevan.app.HomeActivity");

	/** The binder of com.calbevan.widget.AppKeyService. */
	public static class Service extends IAppKeyService.Stub {
		@Override
		public boolean appkeyEnabled(String appkeyAppId) {
			return false;
		}
	}

	/** Installs the app, with a HomeActivity that resolves. */
	public static void install() {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(HOME);
	}

	/** Starts AppKeyService, so that it runs and binds. */
	public static void startService() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = SERVICE;
		running.started = true;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setServices(Collections.singletonList(running));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(SERVICE, new Service());
	}
}
