package com.dorretro.sdk;

import java.util.ArrayList;

/**
 * The state shared by the widget's screens, lists and listeners.
 */
class StaticData {

	private static StaticData instance;

	public int currentCredit;
	public String[] itemId;
	public int[] itemQuantity;
	public String currencyName;

	public ArrayList<InventoryItemClass> inventoryList = new ArrayList<InventoryItemClass>();
	public ArrayList<InventoryItemClass> fullInventoryList = new ArrayList<InventoryItemClass>();
	public ArrayList<BidItemClass> myBidList = new ArrayList<BidItemClass>();
	public ArrayList<BidItemClass> buyList = new ArrayList<BidItemClass>();
	public ArrayList<BidItemClass> sellList = new ArrayList<BidItemClass>();

	public InventoryItemClass inventoryItem;
	public BidItemClass bidItem;

	public static synchronized StaticData getInstance() {
		if (instance == null) instance = new StaticData();
		return instance;
	}

	/**
	 * Spends arrive negative and wins positive.
	 */
	public void updateCredit(int change) {
		currentCredit += change;
	}

	/**
	 * An item the user held none of is taken from fullInventoryList; one that reaches 0 leaves
	 * the inventory shown.
	 */
	public void updateInventory(String itemId, int change) {
		InventoryItemClass item = find(inventoryList, itemId);
		if (item == null) {
			item = find(fullInventoryList, itemId);
			if (item == null) return;
			inventoryList.add(item);
		}
		item.quantity += change;
		if (item.quantity <= 0) inventoryList.remove(item);
	}

	/**
	 * The last match, since each inventory load appends to fullInventoryList.
	 */
	private static InventoryItemClass find(ArrayList<InventoryItemClass> list, String itemId) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).itemId.equalsIgnoreCase(itemId)) return list.get(i);
		}
		return null;
	}

	public void deleteFromBuyList(long dorreTroId) {
		for (int i = buyList.size() - 1; i >= 0; i--) {
			if (buyList.get(i).dorreTroId == dorreTroId) buyList.remove(i);
		}
	}
}
