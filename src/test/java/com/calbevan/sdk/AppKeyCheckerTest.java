/*
 * Each test gets a fresh collector and activity, and AppKeyApp install and start calls change what
 * the checker finds between calls. reasons keeps every callback answer in order. hits polls the
 * collector for this test's hits, since they are posted in the background. The tests cover the
 * answer for each app state, the bind timeout and bind failure, the prompt and the intents it
 * starts, once-only funnel steps, and custom parameter numbering.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import appkey.AppKeyApp;
import market.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A host app checks for AppKey, prompts the user, and reports its funnel to the collector. */
@RunWith(RobolectricTestRunner.class)
public class AppKeyCheckerTest {

	/**
	 * JUnit makes a new instance per test, so the initializer below increments this once per test.
	 */
	static int run;
	/** Each test reports as its own app, so that no late hit of another test counts here. */
	String appId = "com.example.game" + ++run;
	MarketServer collector;
	Activity activity;
	List<Integer> reasons = new ArrayList<Integer>();
	/**
	 * allow is recorded as REASON_APPKEY_ACTIVE, so one list holds every answer as a reason code.
	 */
	AppKeyCheckerCallback callback = new AppKeyCheckerCallback() {
		public void allow() {
			reasons.add(AppKeyCheckerCallback.REASON_APPKEY_ACTIVE);
		}

		public void dontAllow(int reason) {
			reasons.add(reason);
		}
	};

	@Before
	public void hostApp() throws Exception {
		collector = new MarketServer(0, "").start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** This app's hits, each as its type and name, once the background posts have arrived. */
	List<String> hits(int expected) throws InterruptedException {
		List<String> hits = new ArrayList<String>();
		// Up to 200 passes of 25 ms, about five seconds. It stops early once the expected count is
		// reached and otherwise returns what arrived, so an empty hits(1) means five seconds with
		// no hit.
		for (int i = 0; i < 200 && hits.size() < expected; i++) {
			Thread.sleep(25);
			// Each pass rebuilds the list from the whole collector, under the lock on
			// collector.hits, which fills while the test waits.
			hits.clear();
			synchronized (collector.hits) {
				for (Map<String, String> hit : collector.hits) {
					if (!appId.equals(hit.get("cs"))) continue;
					// Every hit of this app must also carry the appId in cd1 and the client id
					// stored as CID in appkey_prefs.
					assertEquals(appId, hit.get("cd1"));
					assertEquals(activity.getSharedPreferences("appkey_prefs", Context.MODE_PRIVATE).getString("CID", ""), hit.get("cid"));
					// The label is t followed by the first of cd, utl or exd that is present, plus
					// " timed" when utt is present. A hit with t timing, utl INSTALLED and utt
					// gives "timing INSTALLED timed".
					hits.add(hit.get("t") + " " + (hit.containsKey("cd") ? hit.get("cd") : hit.containsKey("utl") ? hit.get("utl") : hit.get("exd"))
							+ (hit.containsKey("utt") ? " timed" : ""));
				}
			}
		}
		// Sorted because background posts can arrive in any order.
		Collections.sort(hits);
		return hits;
	}

	@Test
	public void checkAccessReportsEachStateOfTheAppKeyApp() {
		AppKeyChecker checker = new AppKeyChecker(activity, appId, true);
		checker.checkAccess(callback);
		AppKeyApp.install();
		checker.checkAccess(callback);
		AppKeyApp.startService();
		checker.checkAccess(callback);
		// The first two answers come back during the calls; the third only after the main looper
		// runs.
		assertEquals(2, reasons.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// No app gives NOT_INSTALLED, an installed app with no running service gives NOT_RUNNING,
		// and a running service gives INACTIVE.
		assertEquals(List.of(AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED, AppKeyCheckerCallback.REASON_APPKEY_NOT_RUNNING,
				AppKeyCheckerCallback.REASON_APPKEY_INACTIVE), reasons);
	}

	@Test
	public void aServiceThatNeverAnswersOrAFailedBindIsACheckFailure() throws Exception {
		AppKeyApp.install();
		AppKeyApp.startService();
		HandlerThread host = new HandlerThread("host");
		host.start();
		// The check starts on its own looper thread, so that looper's clock decides the timeout.
		new Handler(host.getLooper()).post(() -> new AppKeyChecker(activity, appId, false).checkAccess(callback));
		shadowOf(host.getLooper()).idle();
		// Nothing at 4.9 s and a failure by 5.1 s puts the wait for an answer between those times.
		shadowOf(host.getLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(List.of(), reasons);
		shadowOf(host.getLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(List.of(AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED), reasons);

		reasons.clear();
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(AppKeyApp.SERVICE);
		new AppKeyChecker(activity, appId, false).checkAccess(callback);
		// A service that can't be bound fails the check during the call itself, with no looper
		// run.
		assertEquals(List.of(AppKeyCheckerCallback.REASON_APPKEY_CHECK_FAILED), reasons);
	}

	@Test
	public void promptUserOffersTheStoreOrOpensAppKeysHomeScreen() {
		AppKeyChecker checker = new AppKeyChecker(activity, appId, false);
		checker.setDialogTitle("Unlock it");
		checker.promptUser(activity, AppKeyCheckerCallback.REASON_APPKEY_NOT_INSTALLED, "the bonus level");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock it", shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("AppKey will unlock the bonus level totally"));
		assertEquals("Get AppKey", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The store link carries this test's appId as the referrer source.
		assertEquals("market://details?id=com.calbevan.widget&referrer=utm_source=" + appId + "&utm_medium=sdk",
				shadowOf(activity).getNextStartedActivity().getDataString());

		checker.promptUser(activity, AppKeyCheckerCallback.REASON_APPKEY_INACTIVE, "the bonus level");
		assertNull(shadowOf(activity).getNextStartedActivity());
		AppKeyApp.install();
		checker.promptUser(activity, AppKeyCheckerCallback.REASON_APPKEY_INACTIVE, "the bonus level");
		Intent home = shadowOf(activity).getNextStartedActivity();
		// Once AppKey is installed, the same reason opens its home screen with the caller, reason
		// and benefit as extras.
		assertEquals(AppKeyApp.HOME, home.getComponent());
		assertEquals("SDK", home.getStringExtra("CALLERID"));
		assertEquals(AppKeyCheckerCallback.REASON_APPKEY_INACTIVE, home.getIntExtra("REASON", -1));
		assertEquals("the bonus level", home.getStringExtra("BENEFIT"));
	}

	@Test
	public void aNewUserSendsEachFunnelStepOnceWithTimingsAndExceptions() throws Exception {
		AppKeyChecker checker = new AppKeyChecker(activity, appId, true);
		AppKeyApp.install();
		checker.checkAccess(callback);
		checker.checkAccess(callback);
		shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException("bind refused"));
		AppKeyApp.startService();
		checker.checkAccess(callback);
		// Two NOT_RUNNING checks and a bind that throws give exactly these four hits: each funnel
		// step once, one timing hit and an exception hit holding the thrown message.
		assertEquals(List.of("appview INSTALLED", "appview NEWUSER", "exception bind refused", "timing INSTALLED timed"), hits(4));
	}

	@Test
	public void trackingIsDecidedOnceAndTimingsStayWithinAnHour() throws Exception {
		AppKeyApp.install();
		AppKeyChecker installed = new AppKeyChecker(activity, appId, true);
		installed.checkAccess(callback);
		// hits(1) waits the full five seconds here, proving no hit was sent when AppKey was
		// already installed at the first check; that choice is stored as TRACKUSER 2.
		assertTrue(hits(1).isEmpty());
		assertEquals(2, activity.getSharedPreferences("appkey_prefs", Context.MODE_PRIVATE).getInt("TRACKUSER", 0));

		activity.getSharedPreferences("appkey_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(AppKeyApp.PACKAGE);
		AKTracker tracker = new AKTracker(activity, appId, true, false);
		tracker.sendEvent(AKTracker.FunnelSteps.NEWUSER);
		activity.getSharedPreferences("appkey_prefs", Context.MODE_PRIVATE).edit()
				.putLong("NEWUSER_TIME", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();
		tracker.sendEvent(AKTracker.FunnelSteps.INTERESTED);
		tracker.sendEvent(AKTracker.FunnelSteps.INTERESTED);
		assertEquals(List.of("appview INTERESTED", "appview NEWUSER"), hits(2));
	}

	@Test
	public void customParametersAreNumberedByTheirSlot() throws Exception {
		NanoGA ga = new NanoGA(activity, "UA-1", "Host", "1", "ga_prefs", false);
		NanoGA.GaAppview appview = ga.new GaAppview();
		appview.screenName = "HOME";
		// Slot i is sent as parameter i+1 and null slots are skipped: cd1 is a, cd2 is absent, cd3
		// is b.
		appview.customDimension = new String[] { "a", null, "b" };
		String[] metrics = new String[25];
		metrics[19] = "20th";
		metrics[20] = "21st";
		// metrics[19] goes out as cm20, while metrics[20] is set but no cm21 arrives.
		appview.customMetric = metrics;
		ga.send(appview);
		Map<String, String> hit = null;
		// Keeps the last hit whose an is Host; if none arrives in about five seconds, hit stays
		// null and the assertions below throw.
		for (int i = 0; i < 200 && hit == null; i++) {
			Thread.sleep(25);
			synchronized (collector.hits) {
				for (Map<String, String> received : collector.hits)
					if ("Host".equals(received.get("an"))) hit = received;
			}
		}
		assertEquals("a", hit.get("cd1"));
		assertFalse(hit.containsKey("cd2"));
		assertEquals("b", hit.get("cd3"));
		assertEquals("20th", hit.get("cm20"));
		assertFalse(hit.containsKey("cm21"));
	}
}
