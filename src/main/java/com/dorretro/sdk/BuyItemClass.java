/*
 * Holds one buy listing as plain public fields on top of ItemClass, with static key strings beside
 * them. None of the fields here carry database annotations.
 */
package com.dorretro.sdk;

/**
 * The inherited dorreTroId, title, description and gameImage are assigned again after super
 * returns, so the values passed here are what remain. itemID is not passed to super and is stored
 * only in itemId. Unlike BidItemClass, currencyId is an int here and categoryId is a String.
 */
class BuyItemClass extends ItemClass{

	public BuyItemClass (long dorreTroId, String itemID, String title, String description, String gameImage){
		super(dorreTroId, title, description, gameImage);
		this.dorreTroId = dorreTroId;
		this.itemId = itemID;
		this.title = title;
		this.description = description;
		this.gameImage = gameImage;
	}

	/**
	 * Spelled itemId here but itemID in BidItemClass, so code that moves values between the two
	 * must use both names.
	 */
	public String itemId;
	public String sellerName;
	public int marketValue;
	public int currencyId;
	public int quantity;
	public int starting_bid;
	public int highestBid;
	public long highestBidderId;
	public String highestBidderName;
	public int reserve;
	public int deposit;
	public int increments;
	public String endDate;
	public boolean useOfCharges;
	public int buyItNowPrice;
	public String categoryId;
	public String created;

	/**
	 * The fields from gameItemId onward have the same names and types as the in-memory fields of
	 * BidItemClass.
	 */
	public int gameItemId;
	public int gameId;
	public int bids;
	public int active;
	public String listingType;
	public boolean buyItNowBool;
	public int listedBy;
	public boolean isGameUser;
	public String currencyIdentifier;


	/**
	 * Most keys match BidItemClass's constants in both name and value. The exceptions are CU
	 * "currency_id", which BidItemClass lacks, and CA for "category_id", which BidItemClass calls
	 * CAT. There are no IID, CID, escrow, final-bid, DUB or UN keys here.
	 */
	static final public String ID = "id";
	static final public String SN = "seller_name";
	static final public String GID = "game_item_id";
	static final public String GI = "game_id";

	static final public String TI = "title";
	static final public String DE = "description";

	static final public String GIM = "item_image";
	static final public String LT = "listing_type";
	static final public String QU = "quantity";
	static final public String CU = "currency_id";
	static final public String CI = "currency_identifier";

	static final public String SB = "starting_bid";
	static final public String CA = "category_id";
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

	static final public String IGU = "is_game_user";

}
