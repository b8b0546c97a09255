/*
 * Shows one auction item read from the shared StaticData bidItem, counts down to its end time, and
 * lets a signed-in user other than the seller bid on it or buy it outright through HttpHelper
 * posts. Every exit finishes the activity with an Intent whose "from" extra names the cause: 0
 * back, 1 buy reply, 2 bid reply, 5 countdown expiry, 6 network error. Buy and bid replies also
 * carry a "result" code, chosen by matching fixed phrases in the server text. Successful buys and
 * bids are logged as ActionClass rows through DataBaseHelper, with the amount stored negative.
 */
package com.dorretro.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActionBidItemActivity extends FragmentActivity implements View.OnClickListener {

	private RequestQueue requestQ;
	private ImageLoader mLoader;
	BidItemClass currentItem;
	TextView itemName, itemDescription, bidderName, sellerName, reserved;
	NetworkImageView icon;
	TimeCounter timeCounter;
	int type = 0;
	AlertDialog.Builder alert;
	Button buyNow, bidPrice;
	public TextView timeLeft;

	private Resources res;
	private String packageName;
	SWProgressDialog swDialog;
	int pos;
	int newPrice = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// determine our resource IDs
		res = getResources();
		// Layouts, ids and strings are resolved by name through getIdentifier, so res and
		// packageName must be set before any lookup below.
		packageName = getPackageName();

		super.onCreate(savedInstanceState);
		setContentView(res.getIdentifier("bid_item_full", "layout", packageName));

		swDialog = new SWProgressDialog();
		// One request queue serves both the Volley image loader below and the disk bitmap cache it
		// uses for the item icon.
		requestQ = new HttpHelper(this, BaseActivity.DEV_MODE).getRequestQueue();

		mLoader = new ImageLoader(requestQ, new DiskBitmapCache(this));

		alert = new AlertDialog.Builder(this);

		// The caller must store the item in StaticData before starting this screen, because every
		// field shown below is read from currentItem.
		currentItem = StaticData.getInstance().bidItem;

		icon = (NetworkImageView) findViewById(res.getIdentifier("gameimageicon", "id", packageName));
		itemName = (TextView) findViewById(res.getIdentifier("itemnametext", "id", packageName));
		itemDescription = (TextView) findViewById(res.getIdentifier("itemdescription", "id", packageName));
		timeLeft = (TextView) findViewById(res.getIdentifier("timeleft", "id", packageName));
		bidderName = (TextView) findViewById(res.getIdentifier("biddernametext", "id", packageName));
		sellerName = (TextView) findViewById(res.getIdentifier("sellernametext", "id", packageName));
		reserved = (TextView) findViewById(res.getIdentifier("reserved", "id", packageName));

		buyNow = (Button) findViewById(res.getIdentifier("buyitnowprice", "id", packageName));
		bidPrice = (Button) findViewById(res.getIdentifier("bidprice", "id", packageName));

		icon.setImageUrl(currentItem.gameImage, mLoader);
		itemName.setText(currentItem.title);
		itemDescription.setText(currentItem.description);

		Calendar date = Calendar.getInstance();
		// endDate holds seconds as text, so it is scaled to milliseconds before now is subtracted;
		// an end 90 seconds away gives 90000 ms, counted down in 1000 ms ticks. Text that is not a
		// number makes parseLong throw NumberFormatException.
		long timediff = Long.parseLong(currentItem.endDate) * 1000 - date.getTimeInMillis();
		timeCounter = new TimeCounter(timediff, 1000);

		timeCounter.setTextView(timeLeft);
		timeCounter.setOnTimeExpired(new TimeCounter.OnTimeExpired() {

			@Override
			public void onTimeExpired() {
				// Expiry reports item id and title with RESULT_CANCELED.
				Intent i = new Intent().putExtra("from", 5).putExtra("itemId", currentItem.dorreTroId).putExtra("itemTitle", currentItem.title);
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});
		timeCounter.start();

		sellerName.setText(getString(res.getIdentifier("listed_by", "string", packageName)) + " " + currentItem.sellerName);
		bidderName.setText(" " + currentItem.highestBidderName);

		// A reserve value of exactly 1 puts the reserved label in front of the quantity; any other
		// value shows the quantity alone.
		if (currentItem.reserve == 1) {
			reserved.setText(getString(res.getIdentifier("reserved", "string", packageName)) + "  Quantity : " + currentItem.quantity);
		} else {
			reserved.setText("Quantity : " + currentItem.quantity);
		}

		// The seller is matched to HttpHelper.userName ignoring case; the seller gets both buttons
		// hidden and no click listeners.
		if (currentItem.sellerName.equalsIgnoreCase(HttpHelper.userName)) {
			buyNow.setVisibility(View.INVISIBLE);
			bidPrice.setVisibility(View.INVISIBLE);
		} else {
			// Buy-now is offered only when its price is positive and above 80% of the highest bid;
			// with highestBid 100, a price of 80 hides the button and 81 shows it.
			if (currentItem.buyItNowPrice > 0 && currentItem.buyItNowPrice > currentItem.highestBid * 0.80)
				buyNow.setText(getString(res.getIdentifier("buy_now", "string", packageName)) + currentItem.buyItNowPrice);
			else
				buyNow.setVisibility(View.GONE);

			// The label shows the lowest next bid, one above the larger of highestBid and
			// starting_bid; highestBid 50 with start 40 gives 51, and equal values of 40 give 41.
			if (currentItem.highestBid > currentItem.starting_bid)
				bidPrice.setText(getString(res.getIdentifier("bid_now", "string", packageName)) + String.valueOf(currentItem.highestBid + 1));
			else
				bidPrice.setText(getString(res.getIdentifier("bid_now", "string", packageName)) + String.valueOf(currentItem.starting_bid + 1));
			buyNow.setOnClickListener(this);
			bidPrice.setOnClickListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("from", 0);
		setResult(RESULT_OK, i);
		// The countdown is cancelled here and again in onDestroy, so it stops together with the
		// screen.
		timeCounter.cancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		timeCounter.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// A userID of -1 counts as signed out, so the login dialog is shown instead of acting on
		// either button.
		if (HttpHelper.userID != -1) {
			// View ids are compared with ids resolved by name, matching how the buttons were found
			// in onCreate.
			if (id == res.getIdentifier("bidprice", "id", packageName)) {
				showDialog();
			} else if (id == res.getIdentifier("buyitnowprice", "id", packageName)) {
				new AlertDialog.Builder(this).setTitle("Confirm buy?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						swDialog.show(getSupportFragmentManager(), swDialog.getTag());
						HttpHelper httpHelper = new HttpHelper(ActionBidItemActivity.this, BaseActivity.DEV_MODE);
						// The progress dialog is shown first and is dismissed by whichever
						// listener answers: postBuyListener with the server text, or errorListener
						// on failure.
						httpHelper.postBuy(String.valueOf(currentItem.dorreTroId), "buy", "NC", postBuyListener, errorListener);
					}
				}).setNegativeButton("No", null).show();
			}
		} else {
			LoginFragment loginFragment = new LoginFragment();
			loginFragment.show(getSupportFragmentManager(), loginFragment.getTag());

		}
	}

	// Create response listener
	Response.Listener<String> postBuyListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Handle Response
			if (swDialog.isAdded())
				swDialog.dismiss();
			Intent i = new Intent();
			i.putExtra("from", 1);

			// Phrases are checked in order and the first match sets the result; text matching none
			// of them gives 7.
			if (response.contains("You have successfully bought")) {
				i.putExtra("result", 1);
				i.putExtra("item_id", currentItem.itemID);
				// A buyer who already holds the top bid is charged only the difference: buy-now
				// 120 with highestBid 90 gives creditspent -30, otherwise -120. The action log
				// below always records the full -120.
				if (currentItem.highestBidderId == HttpHelper.userID)
					i.putExtra("creditspent", (currentItem.buyItNowPrice - currentItem.highestBid) * -1);
				else
					i.putExtra("creditspent", currentItem.buyItNowPrice * -1);
				
				// The bought item is removed from the StaticData buy list before the result is
				// returned.
				StaticData.getInstance().deleteFromBuyList(currentItem.dorreTroId);
				i.putExtra("quantity", currentItem.quantity);
				try {
					// A database failure here is only logged; the Intent still reports result 1.
					Dao<ActionClass, Integer> dao = DataBaseHelper.getHelper(ActionBidItemActivity.this).getActionDao();
					ActionClass action_class = new ActionClass();
					action_class.type = "Buy";
					action_class.name = currentItem.title;
					action_class.transactionMoney = currentItem.buyItNowPrice * -1;
					// The timestamp is stored as formatted text, not as a date column.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					action_class.timestamp = sdf.format(new Date());
					dao.create(action_class);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else if (response.contains("Invalid user id")) {
				i.putExtra("result", 2);
			} else if (response.contains("Item is not available for buying")) {
				i.putExtra("result", 3);
			} else if (response.contains("You can not buy own item.")) {
				i.putExtra("result", 4);
			} else if (response.contains("Sorry, but you do not have enough")) {
				i.putExtra("result", 5);
			} else if (response.contains("The item you attempted to purchase is no longer available")) {
				i.putExtra("result", 6);
			} else
				i.putExtra("result", 7);

			setResult(RESULT_OK, i);
			finish();
		}
	};

	/**
	 * Reuses the single alert builder field, resetting title, message, input view and both buttons
	 * on each call.
	 */
	public void showDialog() {

		alert.setTitle(getString(res.getIdentifier("bidnow", "string", packageName)));
		alert.setMessage(getString(res.getIdentifier("type_bid_amount", "string", packageName)));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		// The prefilled amount is the same lowest next bid shown on the bid button.
		if (currentItem.highestBid > currentItem.starting_bid)
			input.setText(String.valueOf(currentItem.highestBid + 1));
		else
			input.setText(String.valueOf(currentItem.starting_bid + 1));
		alert.setView(input);

		alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				try {
					newPrice = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// empty or out-of-range input counts as an invalid bid
					newPrice = 0;
				}

				// Only positive amounts above highestBid are posted; with highestBid 50, entering
				// 50 shows "Invalid Bid" and 51 is sent. The countdown is stopped while the bid
				// request is pending.
				if (newPrice > 0 && newPrice > currentItem.highestBid) {
					timeCounter.cancel();
					swDialog.show(getSupportFragmentManager(), swDialog.getTag());
					HttpHelper httpHelper = new HttpHelper(ActionBidItemActivity.this, BaseActivity.DEV_MODE);
					httpHelper.postBid(String.valueOf(currentItem.dorreTroId), "bid", "NC", String.valueOf(newPrice), postBidListener, errorListener);
				} else {
					Toast.makeText(ActionBidItemActivity.this, "Invalid Bid", Toast.LENGTH_SHORT).show();
				}
			}
		});

		alert.setNegativeButton("cancel", null);
		alert.show();

	}

	Response.Listener<String> postBidListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Handle Response
			if (swDialog.isAdded())
				swDialog.dismiss();
			Intent i = new Intent();
			i.putExtra("from", 2);
			// Only this phrase counts as success; the persistence steps below run only in that
			// case.
			if (response.contains("You just placed a bid of ")) {

				try {
					// The user is recorded as highest bidder before the item is stored through the
					// bid item DAO; a failed insert is only logged.
					currentItem.highestBidderId = HttpHelper.userID;
					DataBaseHelper.getHelper(ActionBidItemActivity.this).getBidItemDao().create(currentItem);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				try {
					Dao<ActionClass, Integer> action_Dao = DataBaseHelper.getHelper(ActionBidItemActivity.this).getActionDao();
					ActionClass action_class = new ActionClass();
					action_class.type = "Bid";
					action_class.name = currentItem.title;
					// newPrice is the field set by the dialog, so it still holds the amount just
					// posted.
					action_class.transactionMoney = newPrice * -1;
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					action_class.timestamp = sdf.format(new Date());
					action_Dao.create(action_class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				i.putExtra("result", 1);
				i.putExtra("creditspent", newPrice * -1);
			} else if (response.contains("You've been outbid.")) {
				i.putExtra("result", 2);
			} else if (response.contains("Item is not available for bidding.")) {
				i.putExtra("result", 3);
			} else if (response.contains("You need to provide a valid bid.")) {
				i.putExtra("result", 4);
			} else if (response.contains("You can not bid on your own item.")) {
				i.putExtra("result", 5);
			} else if (response.contains("You are already a highest bidder of this item.")) {
				i.putExtra("result", 6);
			} else if (response.contains("You don't have enough ")) {
				i.putExtra("result", 7);
			} else if (response.contains("You have been outbid by ")) {
				i.putExtra("result", 8);
			} else if (response.contains("Item sold out.")) {
				i.putExtra("result", 9);
			} else
				i.putExtra("result", 10);

			setResult(RESULT_OK, i);
			finish();
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Handle Error
			error.printStackTrace();
			
			try {
				// Dismissal is null-checked and any exception is logged, so the activity still
				// finishes with from 6.
				if (swDialog != null && swDialog.isAdded())
					swDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Intent i =  new Intent();
			i.putExtra("from",6);
			// Errors return RESULT_CANCELED like expiry; the "from" extra (6 here, 5 on expiry)
			// tells them apart.
			setResult(RESULT_CANCELED, i);
			finish();
		}
	};

}
