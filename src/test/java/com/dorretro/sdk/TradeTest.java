/*
 * Runs the widget end to end in Robolectric through WidgetHarness, against a local MarketServer.
 * Each test sets server state, drives the screens, then checks the server's listings and
 * deliveries, the calls list, the shared StaticData, the history table and the dialog text in
 * "title / message" form.
 */
package com.dorretro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.List;

import market.MarketServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, selling, bidding, buying, expiry, network errors, refresh, wins, history and images. */
public class TradeTest extends WidgetHarness {

	/**
	 * The listing that market() adds; the buy and bid tests act on it.
	 */
	MarketServer.Listing gem;

	void market() {
		loggedIn(ann);
		guideSeen();
		// bob lists one gem that starts at 30 and can be bought for 80, ending in an hour.
		gem = server.addListing(bob.id, "gem", 1, 30, 80, 0, inOneHour);
		launch();
	}

	/**
	 * Switches the drawer to the Buy list, taps a row and returns the detail activity it opens.
	 */
	ActionBidItemActivity openBuyRow(int row) {
		drawer(MainListFragment.BUY_MODE);
		tapRow(row);
		return openDetail(ActionBidItemActivity.class);
	}

	/**
	 * Taps the bid button, types the amount into the dialog's edit view and confirms.
	 */
	void bid(ActionBidItemActivity detail, String amount) {
		((Button) view(detail, "bidprice")).performClick();
		((EditText) shadowOf(dialog()).getView()).setText(amount);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** The dialog the widget shows after a bid of this amount on the first Buy row. */
	String bidResult(String amount) {
		// Opens the first Buy row afresh on each call, so several bids can follow one another in
		// one test.
		ActionBidItemActivity detail = openBuyRow(0);
		bid(detail, amount);
		return text(back(detail));
	}

	InventoryItemActivity sellForm(int row) {
		tapRow(row);
		return openDetail(InventoryItemActivity.class);
	}

	void submit(InventoryItemActivity form, String startPrice, String buyPrice) {
		((EditText) view(form, "startpriceedit")).setText(startPrice);
		((EditText) view(form, "buypriceedit")).setText(buyPrice);
		((Button) view(form, "submit")).performClick();
		idle(1);
	}

	List<ActionClass> history() throws Exception {
		return DataBaseHelper.getHelper(widget).getActionDao().queryForAll();
	}

	@Test
	public void aLoggedOutUserLogsInOrRegistersThroughTheLoginFragment() throws Exception {
		guideSeen();
		launch();
		// While logged out, the sell form's submit opens a LoginFragment instead of selling; it is
		// the form's first fragment.
		InventoryItemActivity form = sellForm(0);
		((Button) view(form, "submit")).performClick();
		idle(1);
		LoginFragment login = (LoginFragment) form.getSupportFragmentManager().getFragments().get(0);
		login.email.setText("ann@example.com");
		login.password.setText("wrong");
		login.getView().findViewById(form.getResources().getIdentifier("login", "id", form.getPackageName())).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refused login shows the wrong_login text as a toast and leaves the dialog open for
		// another try.
		assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
		login.password.setText("ann-pass");
		login.getView().findViewById(form.getResources().getIdentifier("login", "id", form.getPackageName())).performClick();
		waitFor(() -> HttpHelper.userID == ann.id);
		assertEquals("ann", form.getSharedPreferences("login", Context.MODE_PRIVATE).getString("username", ""));
		// A good login fills HttpHelper's static id, saves the name to the login preferences and
		// dismisses the fragment.
		assertFalse(login.isAdded());

		// Clearing the static id logs the user out again, so submit opens a fresh fragment for
		// registering.
		HttpHelper.userID = -1;
		((Button) view(form, "submit")).performClick();
		idle(1);
		LoginFragment register = (LoginFragment) form.getSupportFragmentManager().getFragments().get(0);
		register.email.setText("cy@example.com");
		register.password.setText("cy-pass");
		register.userName.setText("cy");
		register.getView().findViewById(form.getResources().getIdentifier("register", "id", form.getPackageName())).performClick();
		waitFor(() -> "cy".equals(HttpHelper.userName));
		// Register replies go to the same listener, so the new user, third in the server's list,
		// is logged in and saved.
		assertEquals(server.users.get(2).id, form.getSharedPreferences("login", Context.MODE_PRIVATE).getLong("id", -1));
	}

	@Test
	public void sellingPostsTheListingAndTellsTheGame() throws Exception {
		market();
		InventoryItemActivity form = sellForm(0);
		// The first inventory row holds 5; the picker starts at 1, and one plus makes 2.
		assertEquals("Quantity: 5", ((TextView) view(form, "quantity")).getText().toString());
		((View) view(form, "plus")).performClick();
		submit(form, "25", "");
		assertEquals("Put this item up for sale?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		back(form);
		MarketServer.Listing listing = server.listings.get(1);
		assertTrue(listing.active);
		assertEquals(2, listing.quantity);
		assertEquals(25, listing.startingBid);
		assertEquals(ann.id, listing.sellerId);
		// The quantity reaches the game as negative, and the row drops from 5 to 5 - 2 = 3.
		assertEquals("[gold -2]", calls.toString());
		assertEquals(3, StaticData.getInstance().inventoryList.get(0).quantity);
		assertEquals("Sale / Your item is now up for sale.", text(dialog()));
		assertEquals("Sale", history().get(0).type);
		// A Sale history row stores the quantity, 2, as its transactionMoney.
		assertEquals(2, history().get(0).transactionMoney);
		// With ann removed the server refuses the sale, and the widget shows its generic error
		// text.
		server.users.remove(ann);
		InventoryItemActivity refused = sellForm(0);
		submit(refused, "25", "");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sale / Something went wrong. Please try again.", text(back(refused)));
	}

	@Test
	public void theSellFormRefusesIncompleteOrTooLowEntries() {
		market();
		InventoryItemActivity form = sellForm(0);
		View minus = view(form, "minus");
		// One minus takes the picker from 1 to 0, and submitting 0 items shows a dialog with this
		// title rather than posting.
		minus.performClick();
		submit(form, "25", "");
		assertEquals("Put item up for sale", shadowOf(dialog()).getTitle().toString());
		// The second minus leaves 0, since minus stops there, and one plus brings it back to 1.
		minus.performClick();
		View plus = view(form, "plus");
		plus.performClick();
		submit(form, "19", "");
		assertEquals("The prices has to be more than 20!", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// The buy price is checked too: 10 fails even with a valid start price.
		submit(form, "25", "10");
		assertEquals("The prices has to be more than 20!", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		for (int i = 0; i < 5; i++)
			plus.performClick();
		submit(form, "25", "");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("You do not have enough of this item.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(1, server.listings.size());
	}

	@Test
	public void biddingPostsTheBidAndTellsTheGame() throws Exception {
		market();
		ActionBidItemActivity detail = openBuyRow(0);
		// Bid now is the 30 start plus one, and the time left begins under an hour.
		assertEquals("Ruby Gem", detail.itemName.getText().toString());
		assertEquals("Listed by bob", detail.sellerName.getText().toString());
		assertEquals("Bid now: 31", detail.bidPrice.getText().toString());
		assertEquals("Buy now: 80", detail.buyNow.getText().toString());
		assertTrue(detail.timeLeft.getText().toString().startsWith("0:59:"));
		bid(detail, "abc");
		// Text that is not a number is refused with a toast, and the screen stays open.
		assertEquals("Invalid Bid", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		bid(detail, "31");
		back(detail);
		assertEquals(31, gem.highest().amount);
		assertEquals(ann.id, gem.highest().userId);
		assertEquals("[credit -31]", calls.toString());
		// Credit starts at 500 here, so the bid leaves 500 - 31 = 469, also shown in the widget's
		// credit text.
		assertEquals(469, StaticData.getInstance().currentCredit);
		assertEquals("469", ((TextView) view(widget, "credit_text")).getText().toString());
		assertEquals("Bid / Your bid was placed!", text(dialog()));
		assertEquals("Bid", history().get(0).type);
		assertEquals(ann.id, DataBaseHelper.getHelper(widget).getBidItemDao().queryForAll().get(0).highestBidderId);
		// The bid is also stored locally, once, with ann as the highest bidder.
		assertEquals(1, DataBaseHelper.getHelper(widget).getBidItemDao().queryForAll().size());
	}

	@Test
	public void theServersBidRepliesBecomeTheirDialogs() {
		market();
		// cy already holds 50, so each bid below meets one server reply in turn.
		server.placeBid(server.addUser("cy@example.com", "cy-pass", "cy").id, gem.id, "50", 500);
		assertEquals("Bid / Someone has already bid more.", bidResult("45"));
		// 600 is above ann's 500 credit.
		assertEquals("Bid / You do not have enough credit.", bidResult("600"));
		assertEquals("Bid / Your bid was placed!", bidResult("60"));
		// After the 60 is placed ann leads, so her raise to 70 is refused.
		assertEquals("Bid / You are already the highest bidder.", bidResult("70"));
	}

	@Test
	public void buyingNowTakesTheItemOffTheListAndTellsTheGame() throws Exception {
		market();
		ActionBidItemActivity detail = openBuyRow(0);
		detail.buyNow.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		back(detail);
		// The 80 goes to bob as a delivery, and the game gets the gem and loses 80 credit: 500 -
		// 80 = 420.
		assertTrue(gem.sold);
		assertEquals(80, server.deliveries.get(0).credits);
		assertEquals(bob.id, server.deliveries.get(0).userId);
		assertEquals("[gem 1, credit -80]", calls.toString());
		assertEquals(420, StaticData.getInstance().currentCredit);
		// The second inventory row, the gem, goes from 2 to 3.
		assertEquals(3, StaticData.getInstance().inventoryList.get(1).quantity);
		assertTrue(StaticData.getInstance().buyList.isEmpty());
		assertEquals("Purchase / You bought the item!", text(dialog()));
		assertEquals("Buy", history().get(0).type);
		// A Buy history row stores the price as negative, unlike a Sale row's quantity.
		assertEquals(-80, history().get(0).transactionMoney);
	}

	@Test
	public void theServersBuyRepliesBecomeTheirDialogs() {
		market();
		ActionBidItemActivity detail = openBuyRow(0);
		// Credit lowered locally to 70, below the 80 price.
		StaticData.getInstance().currentCredit = 70;
		detail.buyNow.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		back(detail);
		assertEquals("Purchase / You do not have enough credit.", text(dialog()));
		detail = openBuyRow(0);
		// cy buys the gem first, so the second attempt finds it gone.
		server.buy(server.addUser("cy@example.com", "cy-pass", "cy").id, gem.id, 500);
		detail.buyNow.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		back(detail);
		assertEquals("Purchase / This item is no longer available.", text(dialog()));
		// Neither failed purchase reaches the game.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void anExpiredAuctionIsReportedAndLeavesTheBuyList() {
		loggedIn(ann);
		guideSeen();
		// The listing ends three seconds from now; after idle(4) the detail screen has finished.
		server.addListing(bob.id, "gem", 1, 30, 80, 0, System.currentTimeMillis() / 1000 + 3);
		launch();
		ActionBidItemActivity detail = openBuyRow(0);
		idle(4);
		assertTrue(detail.isFinishing());
		server.down = true;
		// The detail's result is handed back to the widget by hand, with the server down.
		shadowOf(widget).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("Auction has Expired for Ruby Gem", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// The listing stays in the buy list until the dialog's positive button is pressed.
		assertEquals(1, StaticData.getInstance().buyList.size());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StaticData.getInstance().buyList.isEmpty());
	}

	@Test
	public void aNetworkErrorInADetailScreenLeavesTheWidget() {
		market();
		ActionBidItemActivity detail = openBuyRow(0);
		server.down = true;
		bid(detail, "31");
		// With the server down the bid fails, and the detail screen closes on the error.
		waitFor(detail::isFinishing);
		server.down = false;
		back(detail);
		assertEquals("Network has timed out", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(widget.isFinishing());
		// Once the timeout dialog is confirmed, the widget itself finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(widget).getResultCode());
	}

	@Test
	public void theRefreshKeepsLeadsAndReportsWhenSomeoneElseTakesOne() throws Exception {
		loggedIn(ann);
		guideSeen();
		gem = server.addListing(bob.id, "gem", 1, 30, 80, 0, inOneHour);
		// ann leads at 40 before launch, so the first sync stores the gem among her bids.
		server.placeBid(ann.id, gem.id, "40", 500);
		launch();
		assertEquals(gem.id, DataBaseHelper.getHelper(widget).getBidItemDao().queryForAll().get(0).dorreTroId);
		server.placeBid(server.addUser("cy@example.com", "cy-pass", "cy").id, gem.id, "50", 500);
		// Idles long enough for a refresh to find cy's 50 and report the lost lead.
		idle(40);
		waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2);
		AlertDialog outbid = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("You've been outbid on  / Ruby Gem", text(outbid));
		// Losing the lead deletes the gem from the local bid table.
		assertTrue(DataBaseHelper.getHelper(widget).getBidItemDao().queryForAll().isEmpty());
		drawer(MainListFragment.BID_MODE);
		View red = list().getAdapter().getView(0, null, list());
		assertNotNull(red.getBackground());
		server.placeBid(ann.id, gem.id, "60", 500);
		idle(40);
		waitFor(() -> StaticData.getInstance().myBidList.get(0).highestBidderId == ann.id);
		// The red view is passed back as the recycled row, so getView must clear the background
		// once ann leads again.
		assertNull("a lead is not red", list().getAdapter().getView(0, red, list()).getBackground());
	}

	@Test
	public void wonItemsAndCreditsReachTheGameAndAreConfirmed() throws Exception {
		loggedIn(ann);
		guideSeen();
		MarketServer.Listing gems = server.addListing(bob.id, "gem", 2, 30, 0, 0, inOneHour);
		MarketServer.Listing gold = server.addListing(bob.id, "gold", 1, 30, 0, 0, inOneHour);
		MarketServer.Listing sold = server.addListing(ann.id, "sword", 2, 30, 0, 0, inOneHour);
		server.placeBid(ann.id, gems.id, "40", 500);
		server.placeBid(ann.id, gold.id, "35", 500);
		server.placeBid(bob.id, sold.id, "60", 500);
		// Setting endSeconds to 0 ends all three listings before launch, so the first sync settles
		// them.
		gems.endSeconds = gold.endSeconds = sold.endSeconds = 0;
		launch();
		// ann wins 2 gems and 1 gold and gets bob's 60 for her sword: credit 500 + 60 = 560, gold
		// 5 + 1 = 6, gems 2 + 2 = 4.
		assertEquals("[gem 2, gold 1, credit 60]", calls.toString());
		assertEquals(560, StaticData.getInstance().currentCredit);
		assertEquals(6, StaticData.getInstance().inventoryList.get(0).quantity);
		assertEquals(4, StaticData.getInstance().inventoryList.get(1).quantity);
		assertEquals("Update! / 60 credit received! Ruby Gem, Gold Bar,  received!", text((AlertDialog) ShadowDialog.getShownDialogs().get(0)));
		assertEquals("Item Ruby Gem 2, Item Gold Bar 1, Credit received 60", rows(history()));
		for (MarketServer.Delivery delivery : server.deliveries)
			assertEquals(delivery.userId == ann.id, delivery.done);
		long settled = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > settled);
		// Half a second later, the buy list has still been requested only once.
		assertEquals("one buy list request, so one refresh", 1, server.served("mobile_api/buy_items"));
	}

	static String rows(List<ActionClass> rows) {
		StringBuilder text = new StringBuilder();
		for (ActionClass row : rows)
			text.append(text.length() == 0 ? "" : ", ").append(row.type + " " + row.name + " " + row.transactionMoney);
		return text.toString();
	}

	@Test
	public void creditsAloneAreConfirmedWithNoItems() throws Exception {
		loggedIn(ann);
		guideSeen();
		MarketServer.Listing sold = server.addListing(ann.id, "gold", 1, 30, 0, 0, inOneHour);
		server.placeBid(bob.id, sold.id, "45", 500);
		sold.endSeconds = 0;
		// Uses start rather than launch, and waits until the second delivery, ann's credit, is
		// confirmed.
		start();
		waitFor(() -> server.deliveries.get(1).done);
		assertEquals(ann.id, server.deliveries.get(1).userId);
		assertEquals("[credit 45]", calls.toString());
		// Exactly one history row, for the credit.
		assertEquals(1, history().size());
	}

	@Test
	public void theHistoryListColoursEachRowByItsType() throws Exception {
		guideSeen();
		String[] types = { "Item", "Sale", "Buy", "Bid", "Credit" };
		String[] colours = { "shape_orange", "shape_blue", "shape_purple", "shape_red", "shape_green" };
		for (String type : types) {
			ActionClass row = new ActionClass(type + " row", 10);
			row.type = type;
			// Only Buy and Bid, the types starting with B, get a timestamp.
			row.timestamp = type.startsWith("B") ? "16/12/2026 10:00:00" : null;
			DataBaseHelper.getHelper(RuntimeEnvironment.getApplication()).getActionDao().create(row);
		}
		launch();
		drawer(MainListFragment.HISTORY_MODE);
		assertEquals(5, list().getAdapter().getCount());
		// Rows come back in the order they were created.
		assertEquals("Item row", ((ActionClass) list().getItemAtPosition(0)).name);
		View row = null;
		for (int i = 0; i < 5; i++) {
			// The same view is recycled through all five rows, so getView must reset visibility
			// and background for each type.
			row = list().getAdapter().getView(i, row, list());
			assertEquals(types[i] + " row", ((TextView) row.findViewById(widget.res.getIdentifier("action_name", "id", widget.packageName))).getText().toString());
			assertEquals(types[i].startsWith("B") ? View.VISIBLE : View.GONE, row.findViewById(widget.res.getIdentifier("action_time", "id", widget.packageName)).getVisibility());
			// Item is orange, Sale blue, Buy purple, Bid red and Credit green.
			assertEquals(widget.res.getIdentifier(colours[i], "drawable", widget.packageName), shadowOf(row.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void itemImagesLoadFromTheServerAndAreCachedOnDisk() {
		// Counted first, since earlier tests may have left dispatcher threads running.
		long dispatchers = dispatchers();
		guideSeen();
		launch();
		NetworkImageView icon = (NetworkImageView) list().getChildAt(0).findViewById(widget.res.getIdentifier("icon", "id", widget.packageName));
		assertEquals("http://tradevo.example/assets/uploads/item_images/gold.png", icon.getImageURL());
		waitFor(() -> icon.getDrawable() != null);
		File[] cached = new File(new DiskBitmapCache(widget).getOutputMediaFolder()).listFiles();
		assertNotNull(cached);
		for (File file : cached)
			assertTrue(file.getName().endsWith("tradevoexampleassetsuploadsitem_imagesgold.png") || file.getName().endsWith("gem.png"));
		assertTrue(cached[0].length() > 0);
		sellForm(0);
		// Volley starts four network dispatchers per request queue, so exactly four new ones mean
		// the image loads and the form share one queue.
		assertEquals("one request queue", dispatchers + 4, dispatchers());
	}

	static long dispatchers() {
		// Counts the live threads that are Volley NetworkDispatchers.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
	}
}
