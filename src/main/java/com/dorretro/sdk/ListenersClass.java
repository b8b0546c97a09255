/*
 * Turns server JSON replies into the shared StaticData lists and the local bid table, and chains
 * the next request from inside each success callback, so one sync runs as a relay of requests. The
 * bid listeners compare each active bid against the rows stored for the current user to decide
 * what to insert and what to report as outbid. The Single variants handle one reply and request
 * nothing further. A failed request opens a dialog that cannot be dismissed, and its only button
 * finishes the activity. All listeners work through the one BaseActivity passed to the
 * constructor, using its isFinished flag, httpHelper and context.
 */
package com.dorretro.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley listeners that chain the sync requests: inventory, then bids, then wins (with a confirm
 * when anything was won), then the buy list, which on a DorreTroWidget calls postDelayed. Every
 * listener reads and writes the StaticData singleton.
 */
public class ListenersClass {

	
	/**
	 * Running this starts a sync at the bid step. A fresh BidListener is created on each run, so
	 * the reply is handled by the chaining bid listener and not by SingleBidListener.
	 */
	Runnable sendBidRunnable = new Runnable() {
		
		@Override
		public void run() 
		{
			// Uses the shared ErrorListener, so a failed bid request ends the activity once the
			// user presses ok.
			ListenersClass.this.activity.httpHelper.sendBidItem(new BidListener(), ErrorListener);
		}
	};
	
	
	/**
	 * Handles the active-bids reply. It rebuilds myBidList, stores newly won bids in the local
	 * table, deletes stored wins the user no longer holds and reports those as outbid, then
	 * requests the wins.
	 */
	class BidListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response)
		{
			// A reply that arrives after the activity has finished is dropped, so none of the
			// later steps in the chain are requested.
			if(!activity.isFinished)
			{
				// The list is cleared before parsing so it holds only this reply. If parsing fails
				// partway, it keeps the items added before the failure.
				StaticData.getInstance().myBidList.clear();
				DataBaseHelper dbHelper = DataBaseHelper.getHelper(activity);
				List<BidItemClass> winningItems = new ArrayList<BidItemClass>();
				List<BidItemClass> outBidList = new ArrayList<BidItemClass>();
				
				try 
				{
					Dao<BidItemClass, Integer> bidListDao = dbHelper.getBidItemDao();
					// A snapshot of the stored rows whose highestBidderId equals the current
					// userID, read once before the loop. Rows created inside the loop are not
					// added to it.
					winningItems = bidListDao.queryForEq("highestBidderId", HttpHelper.userID);
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("active_bid_items");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject actualData = jarray.getJSONObject(i);

						long id = HttpHelper.getLongField(actualData, "id");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "title");
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						// The image field holds only a file name, so a fixed base path is prefixed
						// to it to build the full image address.
						String image = "http://cdn.example/assets/uploads/item_images/" + HttpHelper.getStringField(actualData, "item_image");
						BidItemClass iClass = new BidItemClass(id,itemId,title,desc,image);
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						// A value of exactly 1 means true. Any other value, 0 included, gives
						// false. The same conversion is used for use_of_charges.
						if(HttpHelper.getIntField(actualData, "buy_it_now_only")==1)
							iClass.buyItNowBool = true;
						else iClass.buyItNowBool = false;
						iClass.buyItNowPrice = HttpHelper.getIntField(actualData, "buy_it_now");
						iClass.categoryId = HttpHelper.getIntField(actualData, "category_id");
						iClass.created = HttpHelper.getStringField(actualData, "created");
						iClass.currencyId = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						iClass.endDate = HttpHelper.getStringField(actualData, "end_date");
						iClass.marketValue = HttpHelper.getIntField(actualData, "marketvalue");
						iClass.quantity = HttpHelper.getIntField(actualData, "quantity");
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.sellerName = HttpHelper.getStringField(actualData, "seller_name");
						iClass.starting_bid = HttpHelper.getIntField(actualData, "starting_bid");
						if(HttpHelper.getIntField(actualData, "use_of_charges")==1)
							iClass.useOfCharges = true;
						else iClass.useOfCharges = false;
						iClass.escrow = HttpHelper.getStringField(actualData, "escrow");
						iClass.highestBid = HttpHelper.getIntField(actualData, "highest_bid");
						iClass.highestBidderName = HttpHelper.getStringField(actualData, "highest_bidder_name");
						iClass.highestBidderId = HttpHelper.getLongField(actualData, "highest_bidder_id");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.didUserBid = HttpHelper.getBoolField(actualData, "did_user_bid");
						
						// Only items with active == 1 reach the table or myBidList. Any other
						// value is parsed and then discarded.
						if(iClass.active == 1)
						{
							if(iClass.highestBidderId == HttpHelper.userID) // if user is the highest bidder now
							{
								boolean addItem = true;
								
								for (BidItemClass icl : winningItems) // search through his current winning items
								{
									// Matching is on dorreTroId, not on the server id or item
									// identifier. A match here only suppresses a second insert.
									if(icl.dorreTroId == iClass.dorreTroId)
									{
										addItem = false; // if item found
									}
								}
								if(addItem)
									bidListDao.create(iClass); // add if item is not currently a winning item.
							}
							else
							{
								// An active item that was never stored as a win produces no outbid
								// notice. Only bids previously recorded here as won can be
								// reported.
								for (BidItemClass icl  : winningItems) // search his current user items
								{
									if(icl.dorreTroId == iClass.dorreTroId)
									{
										bidListDao.delete(icl); // remove the items that he currently has.
										outBidList.add(icl);
									}
								}
							}
							// Every active item goes into myBidList, whoever currently holds the
							// highest bid.
							StaticData.getInstance().myBidList.add(iClass);
						}
					}
				} 
				catch (JSONException e1)
				{
					// A JSON or database error is only logged. The loop stops at that point, but
					// database changes already made stay, and the reload and the wins request
					// still run.
					e1.printStackTrace();
				} 
				catch (SQLException e2)
				{
					e2.printStackTrace();
				}
				
				// The adapter is reloaded after both the table and myBidList have been updated, so
				// the widget shows this reply's state.
				if(activity instanceof DorreTroWidget)
				{
					((DorreTroWidget)activity).reLoadAdapter();
				}
				
				// The wins request inside this block is sent right after the dialog is shown,
				// because show() does not wait for the user. The chain therefore continues whether
				// or not anyone was outbid.
				if(activity != null)
				{
					if(!outBidList.isEmpty())
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						// set title
						alertDialogBuilder.setTitle("You've been outbid on ");
	 
						// set dialog message
						String outstr = "";
						// Joins titles with a comma and a space, with none after the last one. For
						// example, titles A, B and C give "A, B, C".
						for (int i = 0; i < outBidList.size(); i++) 
						{
							if(i == outBidList.size()-1)
								outstr = outstr + (outBidList.get(i).title);
							else
								outstr = outstr + (outBidList.get(i).title) + ", ";
								
						}
						// Because the dialog cannot be cancelled, it closes only through its
						// button.
						alertDialogBuilder.setMessage(outstr)
							.setCancelable(false)
							.setNegativeButton("No",new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,int id) 
								{
									dialog.cancel();
								}
							});
	 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
	 
							// show it
							alertDialog.show();
							// The list is local to this call, so clearing it affects only this
							// reply.
							outBidList.clear();
					}
	
					// Wins
					activity.httpHelper.sendWins(winListener, ErrorListener);
				}
			}
		}
		
	}
	
	/**
	 * Handles the wins reply. It applies won item quantities and escrow credits to StaticData,
	 * tells the widget listeners, and either sends a confirm for the won ids or goes straight on
	 * to the buy list.
	 */
	Response.Listener<String> winListener = new Response.Listener<String>() 
	{
		
		@Override
		public void onResponse(String response) 
		{
			if(!activity.isFinished)
			{
				// Records whether a confirm was sent. If it was, winConfirmListener requests the
				// buy list; if not, the end of this method does.
				boolean confirmSent = false;
				try 
				{
					JSONObject jobject = new JSONObject(response);

					// Any non-zero error value skips every update and the confirm, but the buy
					// list is still requested further down.
					if(HttpHelper.getIntField(jobject, "error") == 0)
					{
						String itemIdCsv = "";
						JSONArray jarray = jobject.getJSONArray("items");
						String itemName = "";
						// For each item a user has won
						for (int i = 0; i < jarray.length(); i++)
						{
							JSONObject actualData = jarray.getJSONObject(i);

							String id = HttpHelper.getStringField(actualData, "id");
							String itemId = HttpHelper.getStringField(actualData, "item_identifier");
							int itemQuantity = HttpHelper.getIntField(actualData, "quantity");
							// The static quantity listener is called before StaticData is updated
							// for the same item.
							DorreTroWidget.onItemQuantityChangeListener.onItemQuantityChange(itemId, itemQuantity);
							
							StaticData.getInstance().updateInventory(itemId, itemQuantity);
							// Each id is followed by a comma. The trailing comma is removed before
							// sending.
							itemIdCsv = itemIdCsv + id + ",";
							
							// Getting items that they won, to display
							for (InventoryItemClass iClass : StaticData.getInstance().fullInventoryList)
							{
								// Titles are looked up in fullInventoryList by case-insensitive
								// identifier, and only the first match is used. A won item with no
								// match adds nothing to itemName but still counts toward the
								// confirm.
								if(iClass.itemId.equalsIgnoreCase(itemId))
								{
									itemName = itemName + (iClass.title) + ", ";
									break;
								}
							}
						
						}
						
						// Sum up the credits received
						JSONArray jcredit = jobject.getJSONArray("currency");
						int creditReceived = 0;
						String creditIdCsv = "";
						for (int i = 0; i < jcredit.length(); i++)
						{
							JSONObject actualData = jcredit.getJSONObject(i);

							String id = HttpHelper.getStringField(actualData, "id");
							// escrow_credits arrives as a string and is parsed to an int before
							// summing. For example, "10" and "25" give creditReceived = 35.
							creditReceived = creditReceived + Integer.parseInt(HttpHelper.getStringField(actualData, "escrow_credits"));
							creditIdCsv = creditIdCsv + (id) + ",";
						}
						// If user has not won anything, we don't send "win confirm"
						if(itemIdCsv.length() + creditIdCsv.length() > 0)
						{
							// This block runs when at least one item id or credit id was
							// collected. If only items were won, creditReceived is 0, and
							// updateCredit(0) is still called.
							StaticData.getInstance().updateCredit(creditReceived);
							// The popup is shown only when a credit listener is registered.
							// Without one, the credit and inventory updates still happen but the
							// user sees no message.
							if(DorreTroWidget.onCreditChangeListener != null)
							{
								DorreTroWidget.onCreditChangeListener.onCreditChange(creditReceived);
								
								// Pop up to notify user what he received for winning.
								if(activity != null)
								{
									// The message parts are added only when present. For example,
									// 50 credits and no items give "50 credit received! ".
									String msgString = "";
									if (creditReceived > 0)
										msgString = creditReceived + " credit received! ";
									if (itemName.length() > 0)
										msgString = msgString + itemName + " received!";
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
									// set title
									alertDialogBuilder.setTitle("Update!");
				 
									// set dialog message
									alertDialogBuilder
										.setMessage(msgString)
										.setCancelable(false)
										.setNegativeButton("Yes!",null);
										 
										// create alert dialog
										AlertDialog alertDialog = alertDialogBuilder.create();
				 
										// show it
										alertDialog.show();
								}
							}
							
							// update display top left.
							if(activity instanceof DorreTroWidget)
								((DorreTroWidget)activity).updateCredit(""+StaticData.getInstance().currentCredit);
	
							// Strip the trailing comma from the id lists, or send "0" if empty
							if(itemIdCsv.length() == 0)
								itemIdCsv = "0";
							else
								itemIdCsv = itemIdCsv.substring(0, itemIdCsv.length()-1);
							// Both lists go through the same rule. For example, "12,15," becomes
							// "12,15", and an empty list becomes "0", so each parameter always has
							// a value when only items or only credits were won.
							if(creditIdCsv.length() == 0)
								creditIdCsv = "0";
							else
								creditIdCsv = creditIdCsv.substring(0, creditIdCsv.length()-1);
							
							// Send win-confirms
							activity.httpHelper.sendOfflineWonConfirm(itemIdCsv,creditIdCsv, winConfirmListener, new WinConfirmErrorListener(activity,itemIdCsv,""+creditReceived));
							// Marks that the buy-list request now belongs to winConfirmListener,
							// which stops this method from sending a second one.
							confirmSent = true;
						}
					}
				} 
				catch (JSONException e) 
				{
					// A malformed reply is only logged. confirmSent stays false, so the buy list
					// is still requested.
					e.printStackTrace();
				}
				
				

				// Runs even after a JSONException, so a bad response still reaches the buy-list
				// step. After a confirm, winConfirmListener requests the buy list instead.
				if(activity instanceof DorreTroWidget)
					((DorreTroWidget)activity).reLoadAdapter();
				
				// When nothing was won, or the reply had an error or failed to parse, the buy list
				// is requested here with the default BuyListener, which keeps the periodic refresh
				// going.
				if(!confirmSent)
					activity.httpHelper.sendBuyItem(new BuyListener(),ErrorListener);
			}
		}
	};
	
	/**
	 * The confirm reply body is not read. Any success response moves straight on to the buy-list
	 * request.
	 */
	Response.Listener<String> winConfirmListener = new Response.Listener<String>() 
	{
		
		@Override
		public void onResponse(String response) 
		{
			if(!activity.isFinished)
			{
				if(activity != null)
					activity.httpHelper.sendBuyItem(new BuyListener(),ErrorListener);
			}
		}
		
	};
	
	
	/**
	 * Handles the inventory reply, which starts the sync chain. It rebuilds inventoryList from
	 * items the user owns, records every item in fullInventoryList, then requests the bids.
	 */
	Response.Listener<String> inventoryListener = new Response.Listener<String>() {
		
		@Override
		public void onResponse(String response)
		{
			// Only inventoryList is cleared. fullInventoryList is appended to below without being
			// cleared here, so each inventory reply adds its items again.
			StaticData.getInstance().inventoryList.clear();
			// All items
				try
				{
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("items");
					
					// For each item create item class and add to static array
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject actualData = jarray.getJSONObject(i);
						long id = HttpHelper.getLongField(actualData, "id");
						String itemId = HttpHelper.getStringField(actualData, "identifier");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "item_title");
						String image = "http://cdn.example/assets/uploads/item_images/" + HttpHelper.getStringField(actualData, "image");
						
						InventoryItemClass iClass = new InventoryItemClass(id, itemId, title, desc,image);
						
						iClass.gameId = HttpHelper.getIntField(actualData, "game_id");
						iClass.currencyId = HttpHelper.getIntField(actualData, "currency_identifier");
						iClass.currencyName = HttpHelper.getIntField(actualData, "currency_name");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.marketValue = HttpHelper.getIntField(actualData, "marketvalue");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");

						// itemId and itemQuantity are read as parallel arrays sharing an index.
						// For example, if itemId[2] matches this identifier ignoring case, the
						// quantity comes from itemQuantity[2].
						String[] permIds = StaticData.getInstance().itemId;
						
						for (int j = 0; j < permIds.length; j++)
						{
							if(permIds[j].equalsIgnoreCase(iClass.itemId))
							{
								iClass.quantity = StaticData.getInstance().itemQuantity[j];
								// Items with a quantity of zero or less are kept out of
								// inventoryList. An item can be added more than once if its
								// identifier appears more than once in itemId.
								if (iClass.quantity > 0)
									StaticData.getInstance().inventoryList.add(iClass);
							}
						}
						
						// Every parsed item goes into fullInventoryList, owned or not, because the
						// wins step uses this list to look up titles.
						StaticData.getInstance().fullInventoryList.add(iClass);
					}
				}
				catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
				
				if(activity instanceof DorreTroWidget)
				{
					((DorreTroWidget)activity).reLoadAdapter();
				}
				// The bid request is sent even if parsing failed, so the chain continues after an
				// inventory error.
				activity.httpHelper.sendBidItem(new BidListener(), ErrorListener);
			}
	};
	
	/**
	 * Logs the error and shows a timeout dialog that cannot be dismissed. Its only button finishes
	 * the activity. It skips the dialog when activity is null.
	 */
	Response.ErrorListener InventoryErrorListener = new Response.ErrorListener()
	{

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			error.printStackTrace();
			if(activity != null)
			{
				new AlertDialog.Builder(activity)
				.setTitle("DorreTro Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Pressing ok closes the activity instead of retrying the request.
						activity.finish();
					}
				})
				.setCancelable(false)
				.show();
			}
		}
	};
	
	/**
	 * The error listener passed with the bid, wins and buy requests. On failure it logs the error
	 * and shows the same dialog, whose button finishes the activity.
	 */
	Response.ErrorListener ErrorListener = new Response.ErrorListener()
	{

		@Override
		public void onErrorResponse(VolleyError error) 
		{
			error.printStackTrace();
			if(activity != null)
			{
				new AlertDialog.Builder(activity)
				.setTitle("DorreTro Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						activity.finish();
					}
				})
				.setCancelable(false)
				.show();
			}
		}
	};
	
	/**
	 * Error listener for the win confirm. It keeps the item id list and the credit total it was
	 * built with, and shows the timeout dialog on the stored context.
	 */
	class WinConfirmErrorListener implements Response.ErrorListener
	{
		Context context;
		String itemCSV;
		String creditCSV;
		/**
		 * context decides whether a dialog is shown and where. item is the item id list, and
		 * credit is the credit total as text.
		 */
		WinConfirmErrorListener(Context context,String item, String credit)
		{
			this.context = context;
			this.itemCSV = item;
			this.creditCSV = credit;
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			error.printStackTrace();
			if(context != null)
			{
				new AlertDialog.Builder(context)
				.setTitle("DorreTro Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Finishes the outer activity field, not the stored context.
						activity.finish();
					}
				})
				.setCancelable(false)
				.show();
			}
		}
	};
	
	/**
	 * Parses the items for sale into buyList, and the user's own active listings into sellList.
	 * With singleRun false it calls postDelayed on a DorreTroWidget after reloading. With true it
	 * stops after the reload.
	 */
	class BuyListener implements Response.Listener<String> 
	{
		/**
		 * When true, the reply only refreshes the lists and does not schedule the next refresh.
		 */
		private boolean singleRun = false;
		BuyListener()
		{
			// The no-argument form is the one used by the sync chain, so it keeps the periodic
			// refresh running.
			this.singleRun = false;
		}
		
		BuyListener(boolean singlerun)
		{
			this.singleRun = singlerun;
		}
		@Override
		public void onResponse(String response) 
		{
			if(!activity.isFinished)
			{
				// Both lists are rebuilt from this reply alone. If parsing fails, they keep only
				// the items added before the failure.
				StaticData.getInstance().buyList.clear();
				StaticData.getInstance().sellList.clear();
				try
				{
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("itemsforsell");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject actualData = jarray.getJSONObject(i);
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						long id = HttpHelper.getLongField(actualData, "id");
						
						String desc = HttpHelper.getStringField(actualData, "description");
						
						String title = HttpHelper.getStringField(actualData, "title");
						String image = "http://cdn.example/assets/uploads/item_images/" + HttpHelper.getStringField(actualData, "item_image");
						
						
						BidItemClass iClass = new BidItemClass(id,itemId,title,desc,image);
						
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						if(HttpHelper.getIntField(actualData, "buy_it_now_only")==1)
							iClass.buyItNowBool = true;
						else iClass.buyItNowBool = false;
						iClass.buyItNowPrice = HttpHelper.getIntField(actualData, "buy_it_now");
						iClass.created = HttpHelper.getStringField(actualData, "created");
						iClass.currencyId = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						iClass.endDate = HttpHelper.getStringField(actualData, "end_date");
						iClass.gameId = HttpHelper.getIntField(actualData, "game_id");
						iClass.gameItemId = HttpHelper.getIntField(actualData, "game_item_id");
						iClass.increments = HttpHelper.getIntField(actualData, "increments");
						if(HttpHelper.getIntField(actualData, "is_game_user")==1)
							iClass.isGameUser = true;
						else iClass.isGameUser = false;
						iClass.listedBy = HttpHelper.getIntField(actualData, "listed_by");
						iClass.listingType = HttpHelper.getStringField(actualData, "listing_type");
						iClass.marketValue = HttpHelper.getIntField(actualData, "marketvalue");
						iClass.quantity = HttpHelper.getIntField(actualData, "quantity");
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.sellerName = HttpHelper.getStringField(actualData, "seller_name");
						iClass.starting_bid = HttpHelper.getIntField(actualData, "starting_bid");
						iClass.highestBid = HttpHelper.getIntField(actualData, "highest_bid");
						iClass.highestBidderId = HttpHelper.getIntField(actualData, "highest_bidder_id");
						iClass.highestBidderName = HttpHelper.getStringField(actualData, "highest_bidder_name");
						if(HttpHelper.getIntField(actualData, "use_of_charges")==1)
							iClass.useOfCharges = true;
						else iClass.useOfCharges = false;
						
		
						
						StaticData.getInstance().buyList.add(iClass);
						// Only active listings whose seller name equals HttpHelper.userName,
						// ignoring case, go into sellList. Every parsed listing, active or not,
						// goes into buyList.
						if(iClass.sellerName.equalsIgnoreCase(HttpHelper.userName) && iClass.active == 1)
							StaticData.getInstance().sellList.add(iClass);
					}
				}
				catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
				if(activity instanceof DorreTroWidget)
				{
					((DorreTroWidget)activity).reLoadAdapter();
					
					// The next refresh is scheduled only for a DorreTroWidget with a non-null
					// context and when singleRun is false. Otherwise the chain ends at this
					// reload.
					if(activity.context != null && !singleRun)
						((DorreTroWidget)activity).postDelayed();
				}
			}
		}
		
	}
	
	
	/**
	 * Parses the buy list exactly as BuyListener(true) does: it rebuilds buyList and sellList and
	 * reloads the adapter, without scheduling another refresh.
	 */
	class SingleBuyListener implements Response.Listener<String> 
	{
		@Override
		public void onResponse(String response) 
		{
			if(!activity.isFinished)
			{
				StaticData.getInstance().buyList.clear();
				StaticData.getInstance().sellList.clear();
				try
				{
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("itemsforsell");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject actualData = jarray.getJSONObject(i);
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						long id = HttpHelper.getLongField(actualData, "id");
						
						String desc = HttpHelper.getStringField(actualData, "description");
						
						String title = HttpHelper.getStringField(actualData, "title");
						String image = "http://cdn.example/assets/uploads/item_images/" + HttpHelper.getStringField(actualData, "item_image");
						
						
						BidItemClass iClass = new BidItemClass(id,itemId,title,desc,image);
						
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						if(HttpHelper.getIntField(actualData, "buy_it_now_only")==1)
							iClass.buyItNowBool = true;
						else iClass.buyItNowBool = false;
						iClass.buyItNowPrice = HttpHelper.getIntField(actualData, "buy_it_now");
						iClass.created = HttpHelper.getStringField(actualData, "created");
						iClass.currencyId = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						iClass.endDate = HttpHelper.getStringField(actualData, "end_date");
						iClass.gameId = HttpHelper.getIntField(actualData, "game_id");
						iClass.gameItemId = HttpHelper.getIntField(actualData, "game_item_id");
						iClass.increments = HttpHelper.getIntField(actualData, "increments");
						if(HttpHelper.getIntField(actualData, "is_game_user")==1)
							iClass.isGameUser = true;
						else iClass.isGameUser = false;
						iClass.listedBy = HttpHelper.getIntField(actualData, "listed_by");
						iClass.listingType = HttpHelper.getStringField(actualData, "listing_type");
						iClass.marketValue = HttpHelper.getIntField(actualData, "marketvalue");
						iClass.quantity = HttpHelper.getIntField(actualData, "quantity");
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.sellerName = HttpHelper.getStringField(actualData, "seller_name");
						iClass.starting_bid = HttpHelper.getIntField(actualData, "starting_bid");
						iClass.highestBid = HttpHelper.getIntField(actualData, "highest_bid");
						iClass.highestBidderId = HttpHelper.getIntField(actualData, "highest_bidder_id");
						iClass.highestBidderName = HttpHelper.getStringField(actualData, "highest_bidder_name");
						if(HttpHelper.getIntField(actualData, "use_of_charges")==1)
							iClass.useOfCharges = true;
						else iClass.useOfCharges = false;
						
		
						
						StaticData.getInstance().buyList.add(iClass);
						if(iClass.sellerName.equalsIgnoreCase(HttpHelper.userName) && iClass.active == 1)
							StaticData.getInstance().sellList.add(iClass);
					}
				}
				catch (JSONException e1) 
				{
					e1.printStackTrace();
				}
				if(activity instanceof DorreTroWidget)
					((DorreTroWidget)activity).reLoadAdapter();
			}
		}
		
	}
	
	/**
	 * Applies the active-bids reply the same way BidListener does, with the same table updates and
	 * outbid dialog, but requests nothing afterward.
	 */
	class SingleBidListener implements Response.Listener<String> 
	{

		@Override
		public void onResponse(String response) 
		{
			// Checks only for a null activity, not isFinished, so a reply that arrives after the
			// activity has finished is still applied and can still show a dialog.
			if(activity != null)
			{
				StaticData.getInstance().myBidList.clear();
				DataBaseHelper dbHelper = DataBaseHelper.getHelper(activity);
				List<BidItemClass> winningItems = new ArrayList<BidItemClass>();
				List<BidItemClass> outBidList = new ArrayList<BidItemClass>();
				
				try 
				{
					Dao<BidItemClass, Integer> bidListDao = dbHelper.getBidItemDao();
					winningItems = bidListDao.queryForEq("highestBidderId", HttpHelper.userID);
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("active_bid_items");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject actualData = jarray.getJSONObject(i);

						long id = HttpHelper.getLongField(actualData, "id");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "title");
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						String image = "http://cdn.example/assets/uploads/item_images/" + HttpHelper.getStringField(actualData, "item_image");
						
						BidItemClass iClass = new BidItemClass(id,itemId,title,desc,image);
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						if(HttpHelper.getIntField(actualData, "buy_it_now_only")==1)
							iClass.buyItNowBool = true;
						else iClass.buyItNowBool = false;
						iClass.buyItNowPrice = HttpHelper.getIntField(actualData, "buy_it_now");
						iClass.categoryId = HttpHelper.getIntField(actualData, "category_id");
						iClass.created = HttpHelper.getStringField(actualData, "created");
						iClass.currencyId = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						iClass.endDate = HttpHelper.getStringField(actualData, "end_date");
						iClass.marketValue = HttpHelper.getIntField(actualData, "marketvalue");
						iClass.quantity = HttpHelper.getIntField(actualData, "quantity");
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.sellerName = HttpHelper.getStringField(actualData, "seller_name");
						iClass.starting_bid = HttpHelper.getIntField(actualData, "starting_bid");
						if(HttpHelper.getIntField(actualData, "use_of_charges")==1)
							iClass.useOfCharges = true;
						else iClass.useOfCharges = false;
						iClass.escrow = HttpHelper.getStringField(actualData, "escrow");
						iClass.highestBid = HttpHelper.getIntField(actualData, "highest_bid");
						iClass.highestBidderName = HttpHelper.getStringField(actualData, "highest_bidder_name");
						iClass.highestBidderId = HttpHelper.getLongField(actualData, "highest_bidder_id");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.didUserBid = HttpHelper.getBoolField(actualData, "did_user_bid");
						
						if(iClass.active == 1)
						{
							if(iClass.highestBidderId == HttpHelper.userID) // if user is the highest bidder now
							{
								boolean addItem = true;
								
								for (BidItemClass icl : winningItems) // search through his current winning items
								{
									if(icl.dorreTroId == iClass.dorreTroId)
									{
										addItem = false; // if item found
									}
								}
								if(addItem)
									bidListDao.create(iClass); // add if item is not currently a winning item.
							}
							else
							{
								for (BidItemClass icl  : winningItems) // search his current user items
								{
									if(icl.dorreTroId == iClass.dorreTroId)
									{
										bidListDao.delete(icl); // remove the items that he currently has.
										outBidList.add(icl);
									}
								}
							}
							StaticData.getInstance().myBidList.add(iClass);
						}
						
						
					}
				} 
				catch (JSONException e1)
				{
					e1.printStackTrace();
				} 
				catch (SQLException e2)
				{
					e2.printStackTrace();
				}
				
				if(activity instanceof DorreTroWidget)
				{
					((DorreTroWidget)activity).reLoadAdapter();
				}
				
				// Ends without requesting the wins, unlike BidListener.
				if(activity != null)
				{
					if(!outBidList.isEmpty())
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						// set title
						alertDialogBuilder.setTitle("You've been outbid on ");
	 
						// set dialog message
						String outstr = "";
						for (int i = 0; i < outBidList.size(); i++) 
						{
							if(i == outBidList.size()-1)
								outstr = outstr + (outBidList.get(i).title);
							else
								outstr = outstr + (outBidList.get(i).title) + ", ";
								
						}
						alertDialogBuilder.setMessage(outstr)
							.setCancelable(false)
							.setNegativeButton("Nooo",new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog,int id) 
								{
									dialog.cancel();
								}
							});
	 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
	 
							// show it
							alertDialog.show();
					}
				}
			}
		}
		
	}
	
	
	/**
	 * The activity every listener works through. Its isFinished flag, httpHelper and context
	 * decide whether a reply is applied and where the next request goes.
	 */
	BaseActivity activity;

	/**
	 * The activity is stored as given, and every listener here relies on it.
	 */
	public ListenersClass(BaseActivity ctx)
	{
		activity = ctx;
	}
	
}
