/*
 * ORMLite row for one logged action: a generated id, a required name, a type label such as Buy or
 * Bid, a signed amount and a timestamp held as text.
 */
package com.dorretro.sdk;

import com.j256.ormlite.field.DatabaseField;

class ActionClass {

	@DatabaseField(generatedId = true)
	public long id;

	@DatabaseField(canBeNull = false)
	public String name;
	
	@DatabaseField
	public String type;

	@DatabaseField
	public int transactionMoney;

	@DatabaseField
	public String timestamp;
	
	public static String RECEIVED = "received";

	public ActionClass(String user, int money) {
		this.name = user;
		this.transactionMoney = money;
	}

	/**
	 * ORMLite builds rows through a no-argument constructor.
	 */
	ActionClass() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMoney(int money) {
		this.transactionMoney = money;
	}

}
