package com.dorretro.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import market.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A game that launches the widget against the stand-in server, on a device with a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetHarness {

	MarketServer server;
	MarketServer.User ann, bob;
	long inOneHour = System.currentTimeMillis() / 1000 + 3600;
	/** What the game's two listeners were told, e.g. "credit -80" and "gem 1". */
	List<String> calls = new ArrayList<String>();
	ActivityController<DorreTroWidget> controller;
	DorreTroWidget widget;
	Intent detailIntent;

	@Before
	public void freshProcess() throws Exception {
		ReflectionHelpers.setStaticField(StaticData.class, "instance", null);
		ReflectionHelpers.setStaticField(DataBaseHelper.class, "helper", null);
		ReflectionHelpers.setStaticField(HttpHelper.class, "reqQueue", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new MarketServer(7, "game-key").start();
		server.addItem("gold", "Gold Bar", 40);
		server.addItem("gem", "Ruby Gem", 90);
		server.addItem("sword", "Steel Sword", 150);
		ann = server.addUser("ann@example.com", "ann-pass", "ann");
		bob = server.addUser("bob@example.com", "bob-pass", "bob");
		DorreTroWidget.onCreditChangeListener = change -> calls.add("credit " + change);
		DorreTroWidget.onItemQuantityChangeListener = (item, change) -> calls.add(item + " " + change);
	}

	/** Ends the process: nothing of this test may answer in the next. */
	@After
	public void endProcess() {
		RequestQueue queue = ReflectionHelpers.getStaticField(HttpHelper.class, "reqQueue");
		if (queue != null)
			queue.cancelAll(request -> true);
		if (widget != null)
			widget.isFinished = true;
	}

	/** The login that an earlier LoginFragment saved. */
	void loggedIn(MarketServer.User user) {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putLong("id", user.id).putString("username", user.name).commit();
	}

	void guideSeen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("installatin", Context.MODE_PRIVATE).edit()
				.putBoolean("first_time", true).commit();
	}

	/** Launches the widget and waits out its loading screen. */
	DorreTroWidget launch() {
		start();
		idle(4);
		return widget;
	}

	/** Launches the widget as a game does, with 500 credits, 5 gold, 2 gems and no sword; waits for the sync chain. */
	DorreTroWidget start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DorreTroWidget.class)
				.putExtra(BaseActivity.SECRET_KEY, server.secret).putExtra(BaseActivity.GAME_ID, server.gameId)
				.putExtra(BaseActivity.CREDIT, 500).putExtra(BaseActivity.ITEM_ID, new String[] { "GOLD", "gem", "sword" })
				.putExtra(BaseActivity.ITEM_QUANTITY, new int[] { 5, 2, 0 }).putExtra(BaseActivity.CURRENCY_NAME, "Coins");
		controller = Robolectric.buildActivity(DorreTroWidget.class, intent).setup();
		widget = controller.get();
		waitFor(() -> !widget.initialLoadingVisible);
		return widget;
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper and its clock while the stand-in answers, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	<T> T view(Activity activity, String id) {
		return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	ListView list() {
		return widget.mainFragment.getListView();
	}

	void drawer(int position) {
		ListView menu = view(widget, "left_drawer");
		shadowOf(menu).performItemClick(position);
		idle(1);
	}

	void tapRow(int position) {
		shadowOf(list()).performItemClick(position);
	}

	/** Starts the screen that the widget asked for, as Android does, and pauses the widget. */
	<T extends Activity> T openDetail(Class<T> type) {
		detailIntent = shadowOf(widget).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		T detail = Robolectric.buildActivity(type, detailIntent).setup().get();
		idle(1);
		return detail;
	}

	/** Hands the finished screen's result back to the widget and resumes it; returns the dialog that this shows. */
	AlertDialog back(Activity detail) {
		waitFor(detail::isFinishing);
		shadowOf(widget).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		AlertDialog shown = dialog();
		controller.restart().resume();
		idle(1);
		return shown;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(AlertDialog dialog) {
		return shadowOf(dialog).getTitle() + " / " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(1);
	}
}
