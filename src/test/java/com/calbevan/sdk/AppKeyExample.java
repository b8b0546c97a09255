/*
 * Runs the three app states through one checker and prints each step. For every refusal the
 * callback prompts the user, taps the positive button of a dialog that is showing, and prints the
 * activity started, if any. After the main looper has run out the pending check, the test waits
 * for the posted hits and prints them with the stored client id.
 */
package com.calbevan.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import appkey.AppKeyApp;
import market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The AppKey library's example: a host app checks access, prompts the user and sends funnel
 * analytics to the collector stand-in. Run: mvn -B test -Dtest=AppKeyExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppKeyExample {

	/**
	 * Indexed by the reason code, so it relies on the codes running 0 to 4 in this order.
	 */
	static final String[] REASONS = { "NOT_INSTALLED", "NOT_RUNNING", "INACTIVE", "ACTIVE", "CHECK_FAILED" };

	@Test
	public void example() throws Exception {
		MarketServer collector = new MarketServer(0, "").start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppKeyChecker checker = new AppKeyChecker(activity, "com.example.game", true);
		AppKeyCheckerCallback callback = new AppKeyCheckerCallback() {
			public void allow() {
				System.out.println("allow()");
			}

			public void dontAllow(int reason) {
				System.out.println("dontAllow(" + REASONS[reason] + ")");
				checker.promptUser(activity, reason, "the bonus level");
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// getLatestAlertDialog may return null or an older dialog, so only one still
				// showing is tapped.
				if (dialog != null && dialog.isShowing()) {
					System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
					System.out.println("  tap: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					shadowOf(Looper.getMainLooper()).idle();
				}
				Intent started = shadowOf(activity).getNextStartedActivity();
				// Prints the data URI when the intent has one, otherwise the component, followed
				// by any extras.
				System.out.println("  started: " + (started == null ? "nothing" : (started.getData() != null ? started.getData() : started.getComponent().flattenToShortString()) + (started.getExtras() == null ? "" : " " + started.getExtras())));
			}
		};
		checker.checkAccess(callback);
		AppKeyApp.install();
		checker.checkAccess(callback);
		AppKeyApp.startService();
		checker.checkAccess(callback);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Waits up to five seconds for five hits, then half a second more for any that come later.
		for (int i = 0; i < 100 && collector.hits.size() < 5; i++)
			Thread.sleep(50);
		Thread.sleep(500);
		for (Map<String, String> hit : collector.hits)
			System.out.println("collector: " + hit);
		System.out.println("client id: " + activity.getSharedPreferences("appkey_prefs", 0).getString("CID", null));
	}
}
