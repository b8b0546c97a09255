/*
 * Each test starts from the harness's fresh process and default server (game 7, three items, the
 * users ann and bob), and arranges saved logins, the guide flag and server listings before
 * launching, since the widget reads them while it starts. It then drives the widget through the
 * harness helpers and asserts on its views, on StaticData, on HttpHelper and on the server. A test
 * that builds the activity itself, with an empty Intent, checks only what happens before or
 * instead of a normal start.
 */
package com.dorretro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opening, the guide, the lists and the drawer, leaving, and the game's credit call. */
public class WidgetTest extends WidgetHarness {

	@Test
	public void withoutNetworkTheWidgetToastsAndFinishes() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the state the widget treats as offline, so create() alone is
		// enough to show the toast and finish.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DorreTroWidget widget = Robolectric.buildActivity(DorreTroWidget.class, new Intent()).create().get();
		assertEquals("Internet not available!", ShadowToast.getTextOfLatestToast());
		assertTrue(widget.isFinishing());
	}

	@Test
	public void openingLoadsTheLoginSyncsBehindTheLoadingScreenThenShowsTheGuide() {
		loggedIn(ann);
		// Bob lists one gem with starting bid 30, buy-now 80 and no reserve, ending in an hour,
		// which gives the buy list its one row.
		server.addListing(bob.id, "gem", 1, 30, 80, 0, inOneHour);
		start();
		assertEquals(ann.id, HttpHelper.userID);
		assertEquals("500", ((TextView) view(widget, "credit_text")).getText().toString());
		assertEquals(1, StaticData.getInstance().buyList.size());
		// start() returns once the sync has cleared initialLoadingVisible, yet the loading
		// fragment is still shown; the guide only replaces it after the looper clock moves on 4
		// seconds.
		assertTrue(fragment() instanceof LoadingFragment);
		idle(4);
		assertTrue(fragment() instanceof GuideFragment);
	}

	@Test
	public void theGuideButtonShowsTheMainListAndIsRememberedForTheNextLaunch() {
		launch();
		((Button) view(widget, "button1")).performClick();
		idle(1);
		assertTrue(fragment() instanceof MainListFragment);
		assertTrue(widget.getActionBar().isShowing());
		// This is the same flag guideSeen writes, so a later launch skips the guide and opens the
		// main list.
		assertTrue(widget.getSharedPreferences("installatin", Context.MODE_PRIVATE).getBoolean("first_time", false));
	}

	@Test
	public void theInventoryListsTheGamesItemsWithAPositiveQuantity() {
		guideSeen();
		launch();
		assertTrue(fragment() instanceof MainListFragment);
		// The intent sends GOLD, gem and sword with quantities 5, 2 and 0; the sword's zero drops
		// it, leaving 2 rows, while fullInventoryList keeps all 3. The first row reads Gold Bar
		// even though the intent's identifier is GOLD in capitals.
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Gold Bar", ((InventoryItemClass) list().getAdapter().getItem(0)).title);
		assertEquals(5, ((InventoryItemClass) list().getAdapter().getItem(0)).quantity);
		assertEquals("Ruby Gem", ((InventoryItemClass) list().getAdapter().getItem(1)).title);
		assertEquals(3, StaticData.getInstance().fullInventoryList.size());
	}

	@Test
	public void theDrawerSwitchesListsAndSignOutClearsTheUser() throws Exception {
		loggedIn(ann);
		guideSeen();
		// Ann bids 35 on Bob's gem listing with 500 credits to spend, then lists 2 gold at 20
		// herself, so she has a bid, a sale and Bob's listing to buy.
		server.placeBid(ann.id, server.addListing(bob.id, "gem", 1, 30, 80, 0, inOneHour).id, "35", 500);
		server.addListing(ann.id, "gold", 2, 20, 0, 0, inOneHour);
		launch();
		DrawerLayout drawer = view(widget, "drawer_layout");
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
		int[] counts = { 2, 1, 2, 1 };
		for (int mode = 3; mode >= 0; mode--) {
			drawer(mode);
			assertEquals(mode, widget.mainFragment.getMode());
			assertEquals(counts[mode], list().getAdapter().getCount());
		}
		assertEquals("Gold Bar", ((BidItemClass) StaticData.getInstance().sellList.get(0)).title);
		drawer(4);
		assertEquals(MainListFragment.HISTORY_MODE, widget.mainFragment.getMode());
		drawer(5);
		// Position 5 asks for confirmation first; only the positive button signs out, clearing the
		// user id, the lists, the stored bid items and the saved login.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, HttpHelper.userID);
		assertTrue(StaticData.getInstance().buyList.isEmpty());
		assertTrue(DataBaseHelper.getHelper(widget).getBidItemDao().queryForAll().isEmpty());
		assertFalse(widget.getSharedPreferences("login", Context.MODE_PRIVATE).contains("id"));
	}

	@Test
	public void aRecreatedWidgetSyncsAgainAndTapsOpenTheListShown() {
		guideSeen();
		server.addListing(bob.id, "gem", 1, 30, 80, 0, inOneHour);
		launch();
		drawer(MainListFragment.BUY_MODE);
		// recreate() gives a new activity, so widget is reassigned for the helpers, and the new
		// one syncs and waits out its loading screen again.
		widget = controller.recreate().get();
		waitFor(() -> !widget.initialLoadingVisible);
		idle(4);
		assertTrue(fragment() instanceof MainListFragment);
		tapRow(0);
		// Only the started intent's target class is checked; the detail activity is never built.
		assertEquals(InventoryItemActivity.class.getName(), shadowOf(widget).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void backReturnsOkToTheGameAndTheMenuOpensTheVendorPage() {
		guideSeen();
		launch();
		Menu menu = shadowOf(widget).getOptionsMenu();
		assertEquals("Check Us Out!", menu.getItem(0).getTitle().toString());
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		assertEquals("https://vendor-page.example/", shadowOf(widget).getNextStartedActivity().getDataString());
		widget.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(widget).getResultCode());
		assertTrue(widget.isFinishing());
	}

	@Test
	public void aFailedSyncRequestOffersOnlyToCloseTheWidget() {
		// While down, the server closes every request without a reply; waitFor polls at most 400
		// times, so the error dialog must appear within about 10 seconds of wall time.
		server.down = true;
		controller = Robolectric.buildActivity(DorreTroWidget.class, new Intent()).setup();
		widget = controller.get();
		waitFor(() -> dialog() != null);
		assertEquals("Tradevo Server has timed out", shadowOf(dialog()).getTitle().toString());
		// The positive button is pressed and the test then asserts that the widget is finishing.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(widget.isFinishing());
	}

	@Test
	public void theGameReportsACreditChange() {
		launch();
		// The change is added to the 500 the intent gave, 500 + 25 = 525, and passed once to the
		// game's credit listener.
		widget.creditChanged(25);
		assertEquals("[credit 25]", calls.toString());
		assertEquals(525, StaticData.getInstance().currentCredit);
		assertEquals("525", ((TextView) view(widget, "credit_text")).getText().toString());
	}

	Object fragment() {
		// The container id is looked up by name through the widget's resources, as in the
		// harness's view helper.
		return widget.getSupportFragmentManager().findFragmentById(widget.res.getIdentifier("main_list", "id", widget.packageName));
	}
}
