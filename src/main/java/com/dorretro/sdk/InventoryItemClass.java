/*
 * Holds one inventory entry: the inherited title, description, image and dorreTroId, plus itemId,
 * currency, quantity, market value, deposit and game fields, and string constants such as
 * "quantity" and "marketvalue". Only itemId and the inherited fields are set by the constructor;
 * the others keep Java defaults until assigned from outside.
 */
package com.dorretro.sdk;

/**
 * itemId is a string separate from the inherited dorreTroId. The sale request sends dorreTroId,
 * while the result intent returns itemId.
 */
class InventoryItemClass extends ItemClass{
	public int currencyId;
	public int currencyName;
	public String itemId;
	public static final String ID = "id";
	public static final String IDF = "identifier";
	public static final String GI = "game_id";
	public static final String CI = "currency_identifier";
	public static final String CN = "currency_name";
	public static final String IID = "item_identifier";
	public static final String TI = "item_title";
	public static final String DE = "description";
	public static final String QU = "quantity";
	public static final String MV = "marketvalue";
	public static final String DP = "deposit";
	public static final String IM="image";
	public int deposit;
	public int gameId;
	public String currencyIdentifier;
	public int quantity;
	public int marketValue;

	/**
	 * id goes to the superclass, which stores it as dorreTroId.
	 */
	public InventoryItemClass(long id, String itemid, String tit, String desc, String img){
		super(id, tit, desc, img);
		itemId=itemid;
	}
}
