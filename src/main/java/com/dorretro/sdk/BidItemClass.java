/*
 * Bid listing record. Fields marked @DatabaseField are persisted through ORMLite. The unannotated
 * fields from categoryId onward live only in memory and come back with Java defaults when a row is
 * loaded. The short static strings are key names kept beside the fields, and several differ from
 * their field's name, such as MV "marketvalue" for marketValue.
 */
package com.dorretro.sdk;

import com.j256.ormlite.field.DatabaseField;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

class BidItemClass {


	/**
	 * Inserting fails if itemID, title or description is null. dorreTroId is primitive and never
	 * null.
	 */
	@DatabaseField(canBeNull= false)
	public long dorreTroId;
	@DatabaseField
	public String sellerName;
	@DatabaseField(canBeNull = false)
	public String itemID;
	/**
	 * Assigned by the database on create and kept separate from dorreTroId.
	 */
	@DatabaseField(generatedId = true)
	public long id;
	@DatabaseField(canBeNull = false)
	public String title;
	@DatabaseField(canBeNull = false)
	public String description;
	@DatabaseField
	public String gameImage;
	@DatabaseField
	public int marketValue;
	@DatabaseField
	public String currencyId;
	@DatabaseField
	public int quantity;
	@DatabaseField
	public int starting_bid;
	/**
	 * highestBid and highestBidderId drive BidListAdapter. A bid above 0 is displayed, and a
	 * bidder id that differs from HttpHelper.userID colours the row.
	 */
	@DatabaseField
	public int highestBid;
	@DatabaseField
	public long highestBidderId;
	/**
	 * Both adapters call trim() on this, so any item shown in a list needs it non-null. A blank
	 * name hides the top-bidder line.
	 */
	@DatabaseField
	public String highestBidderName;
	@DatabaseField
	public int reserve;
	@DatabaseField
	public int deposit;
	@DatabaseField
	public int increments;
	@DatabaseField
	public String endDate;
	@DatabaseField
	public boolean useOfCharges;

	@DatabaseField
	public boolean didUserBid;
	
	@DatabaseField
	public String currencyIdentifier;

	@DatabaseField
	public int buyItNowPrice;
	/**
	 * No field from here on is annotated, so none of these values survive a save and reload; a
	 * loaded item holds 0, false or null in each.
	 */
	public int categoryId;
	public String created;

	public int gameItemId;
	public int gameId;
	public int bids;
	public int active;
	public String listingType;
	public boolean buyItNowBool;
	public int listedBy;
	public String escrow;
	public String hb; 
	public String finalBidder;
	public String finalBidType; 
	public int finalBid;
	public boolean isGameUser;
	public String un;
	



	WeakHashMap<Long, WeakReference<BidItemClass>> bidItem = new WeakHashMap<Long, WeakReference<BidItemClass>>(); 

	/**
	 * Fills dorreTroId and the three non-null text columns; every other field keeps 0, false or
	 * null until it is assigned.
	 */
	public BidItemClass(long dorreTroId, String itemID, String title, String description, String gameImage){
		this.dorreTroId = dorreTroId;
		this.itemID = itemID;
		this.title = title;
		this.description = description;
		this.gameImage = gameImage;
	}
	
	/**
	 * ORMLite builds objects from query rows through a no-argument constructor.
	 */
	BidItemClass(){}
	
	
	/**
	 * Plain key strings; nothing in this class reads them.
	 */
	static final public String ID = "id";
	static final public String SN = "seller_name";
	static final public String GID = "game_item_id";
	static final public String GI = "game_id";
	
	static final public String TI = "title";
	static final public String DE = "description";
	
	static final public String GIM = "item_image";
	static final public String IID = "item_identifier";
	static final public String LT = "listing_type";
	static final public String QU = "quantity";
	static final public String CI = "currency_identifier";
	/**
	 * CID and CI hold the same string, so either name gives the same key.
	 */
	static final public String CID = "currency_identifier";
	
	static final public String SB = "starting_bid";
	static final public String CAT = "category_id";
	static final public String BN = "buy_it_now";
	
	static final public String BO = "buy_it_now_only";
	static final public String BI = "bids";
	static final public String HIB = "highest_bid";
	static final public String LB = "listed_by";
	static final public String HBI = "highest_bidder_id";
	
	static final public String HBN = "highest_bidder_name";
	static final public String MV = "marketvalue";
	static final public String RE = "reserve";
	static final public String DP = "deposit";
	static final public String IN = "increments";


	static final public String ED = "end_date";
	static final public String CR = "created";
	static final public String AC = "active";
	static final public String UOC = "use_of_charges";
	
	static final public String ESC = "escrow";
	static final public String HB = "hb";
	static final public String FBR = "final_bidder";
	static final public String FBT = "final_bid_type";
	static final public String FB = "final_bid";
	static final public String IGU = "is_game_user";
	static final public String DUB = "did_user_bid";


	static final public String UN = "un";

}
