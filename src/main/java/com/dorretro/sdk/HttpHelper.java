/*
 * Builds request URLs and form bodies for login, registration, item and credit calls, and queues
 * them on one Volley RequestQueue shared by every instance. GET calls put their parameters in the
 * URL path and go through sendGet. POST calls collect form fields in a map and go through
 * postData, which first cancels pending GET requests. The static gameId, userID and secret key are
 * read when each request is built, so they must be set first; an unset gameId appears as "null" in
 * the path.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class HttpHelper {

	public static String gameId = null;
	private static String sk;
	private static RequestQueue reqQueue;
	private Context context;

	/**
	 * Stays -1 until it is assigned, and until then appears as "-1" in request paths and form
	 * fields.
	 */
	public static long userID = -1;
	public static String userName;

	private String loginUrl = "http://mobile.example/sm_mobile/login/";
	private String registerUrl = "http://mobile.example/sm_mobile/register/";
	
	private String sellUrl = "http://mobile.example/mobile_api/item_sell/";
	private String buyUrl = "http://mobile.example/mobile_api/buy_items/";
	private String bidUrl = "http://mobile.example/mobile_api/item_list_bid/";
	private String inventoryUrl = "http://mobile.example/sm_mobile/get_game_items/";
	private String winUrl = "http://mobile.example/sm_mobile/get_user_credits_and_items/";

	private String bidPostUrl = "http://mobile.example/mobile_api/place_bid/";
	private String buyPostUrl = "http://mobile.example/mobile_api/buy/";
	private String inventoryPostUrl = "http://mobile.example/sm_mobile/list_item/";
	private String inventoryPostConfirmUrl = "http://mobile.example/sm_mobile/confirm_item/";
	
	private String itemReceiveConfirmUrl = "http://mobile.example/sm_mobile/successfully_credited/";

	/**
	 * Leaves context null, so getRequestQueue works through this instance only after another
	 * instance has created the static queue.
	 */
	public HttpHelper() {}
	
	public HttpHelper(Context ctx, boolean dev) {
		
		context = ctx;
		
		 // The dev flag moves every endpoint to the dev host and keeps the same paths.
		 if(dev) {
			loginUrl = "http://dev.mobile.example/sm_mobile/login/";
			registerUrl = "http://dev.mobile.example/sm_mobile/register/";
			sellUrl = "http://dev.mobile.example/mobile_api/item_sell/";
			buyUrl = "http://dev.mobile.example/mobile_api/buy_items/";
			bidUrl = "http://dev.mobile.example/mobile_api/item_list_bid/";
			inventoryUrl = "http://dev.mobile.example/sm_mobile/get_game_items/";
			winUrl = "http://dev.mobile.example/sm_mobile/get_user_credits_and_items/";
			bidPostUrl = "http://dev.mobile.example/mobile_api/place_bid/";
			buyPostUrl = "http://dev.mobile.example/mobile_api/buy/";
			inventoryPostUrl = "http://dev.mobile.example/sm_mobile/list_item/";
			inventoryPostConfirmUrl = "http://dev.mobile.example/sm_mobile/confirm_item/";
			itemReceiveConfirmUrl = "http://dev.mobile.example/sm_mobile/successfully_credited/";
		}
	}

	RequestQueue getRequestQueue() {
		// Built on first use from this instance's context, then reused by all instances.
		if (reqQueue == null) reqQueue = Volley.newRequestQueue(context);
		return reqQueue;
	}

	public static void setSecretKey(String skey) {
		sk = skey;
	}

	public void sendLogin(String userEmail, String password, Response.Listener<String> listener, Response.ErrorListener error) {
		// Path is email, gameId, then the hex MD5 of "email:password:key"; for email "a@b" and
		// gameId "7", the tail is "a@b/7/" followed by 32 hex digits.
		String sendGetString = loginUrl + userEmail + "/" + gameId + "/" + this.md5(userEmail + ":" + password + ":" + sk);
		// the credential hash stays out of the log
		Log.i("Login", loginUrl + userEmail + "/" + gameId);
		sendGet(sendGetString, listener, error);
	}

	public void sendRegister(String userEmail, String userId, String password, String fb, 
			Response.Listener<String> listener, Response.ErrorListener error) {
		// Segments in order: email, password, userId, three literal zeros, gameId, then the same
		// MD5 of email, password and key that sendLogin uses.
		String sendGetString = registerUrl + userEmail + "/" + password + "/" + userId + "/0/0/0/" + gameId + "/" + this.md5(userEmail + ":" + password + ":" + sk);
		// password and credential hash stay out of the log
		Log.i("SendRegisterGet", registerUrl + userEmail);
		sendGet(sendGetString, listener, error);
	}

	public void sendSellItem(Response.Listener<String> listener, Response.ErrorListener error) {
		String sendGetString = sellUrl + userID + "/" + gameId;
		Log.i("SellGet", sendGetString);
		sendGet(sendGetString, listener, error);

	}
	
	public void sendOfflineWonConfirm(String itemCSV, String creditCSV, Response.Listener<String> listener, Response.ErrorListener error) {
		// Both strings are sent unchanged as path segments, with no user or game id.
		String sendGetString = itemReceiveConfirmUrl + itemCSV + "/" + creditCSV + "/";
		Log.i("ItemConfirm", sendGetString);
		sendGet(sendGetString, listener, error);
	}

	public void sendBuyItem(Response.Listener<String> listener, Response.ErrorListener err) {
		String sendGetString = buyUrl + userID + "/" + gameId;
		Log.i("BuyGet", sendGetString);
		sendGet(sendGetString, listener, err);		
	}

	public void sendSettingsItem() {

	}

	public void sendInventoryItem(Response.Listener<String> listener, Response.ErrorListener err) {
		// The path carries only the game id, not the user id.
		String sendGetString = inventoryUrl + gameId;
		Log.i("InventoryGet", sendGetString);
		sendGet(sendGetString, listener, err);
	}

	public void sendBidItem(Response.Listener<String> listener, Response.ErrorListener err) {
		String sendGetString = bidUrl + userID + "/" + gameId;
		Log.i("BidGet", sendGetString);
		sendGet(sendGetString, listener, err);

	}


	public void sendWins(Response.Listener<String> listener, Response.ErrorListener err){
		String sendGetString = winUrl + userID + "/" + gameId;
		Log.i("WinGet", sendGetString);
		sendGet(sendGetString, listener, err);

	}

	public void sendGet(String getString, Response.Listener<String> listener, Response.ErrorListener err) {
		// Results come back through the given listeners. The filter below matches this request
		// type.
		ShortStringRequest gr = new ShortStringRequest(getString, listener, err);
		getRequestQueue().add(gr);
	}

	class GetRequestFilter implements RequestQueue.RequestFilter {
		@Override
		public boolean apply(Request<?> request) {
			// Matches each request built by sendGet, so clearQueue cancels all of those still
			// pending.
			return request instanceof ShortStringRequest;
		}
	}

	public void clearQueue() {
		getRequestQueue().cancelAll(new GetRequestFilter());
	}

	public void postBuy(String itemId, String action, String currency, Response.Listener<String> listener, Response.ErrorListener err) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("i", itemId);
		map.put("action", action + "");
		map.put("currency_used", currency + "");
		// uc is the current credit, read from the StaticData singleton at call time. Appending ""
		// turns a null action or currency into the text "null".
		map.put("uc", StaticData.getInstance().currentCredit + "");
		String toBuy = buyPostUrl + userID + "/" + gameId + "/";
		Log.i("Post Buy", "i = " + itemId);
		Log.i("Post Buy", "action = " + action);
		Log.i("Post Buy", "currency_used = " + currency);
		Log.i("Post Buy", "uc = " + StaticData.getInstance().currentCredit);
		Log.i("Post Buy", toBuy);
		postData(toBuy, map, listener, err);
	}


	public void postBid(String itemId, String action, String currency, String bidAmount, Response.Listener<String> listener, Response.ErrorListener err) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("i", itemId+"");
		map.put("action", action + "");
		map.put("currency_used", currency + "");
		map.put("v", bidAmount);
		map.put("uc", StaticData.getInstance().currentCredit + "");
		String toBid = bidPostUrl + userID + "/" + gameId + "/";
		Log.i("Post Bid", "i = " + itemId);
		Log.i("Post Bid", "action = " + action);
		Log.i("Post Bid", "currency_used = " + currency);
		Log.i("Post Bid", "v = " + bidAmount);
		Log.i("Post Bid", "uc = " + StaticData.getInstance().currentCredit);
		Log.i("Post Bid", toBid);
		postData(toBid, map, listener, err);
	}

	public void postInventory(Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener err) {
		String toSell = inventoryPostUrl + gameId + "/";
		Log.i("POSTING Sell", "gameid = " + gameId);
		Log.i("POSTING Sell", "listed_by = " + userID);

		// Adds game_id and listed_by to the caller's map, replacing any values already under those
		// keys.
		map.put("game_id", gameId + "");
		map.put("listed_by", userID + "");
		Log.i("POSTING Sell", toSell);
		postData(toSell, map, listener, err);
	}
	
	public void postInventoryConfirm(Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener err) {
		// Unlike postInventory, the URL carries no game id; the game id is sent only as a form
		// field.
		String toSell = inventoryPostConfirmUrl;
		Log.i("POSTING Sell", "game_id = " + gameId);
		Log.i("POSTING Sell", "listed_by = " + userID);

		map.put("game_id", gameId + "");
		map.put("listed_by", userID + "");
		Log.i("POSTING Sell", toSell);
		postData(toSell, map, listener, err);
	}

	public void postData(String postString, Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener err) {
		// Every POST first cancels all pending sendGet requests, so Volley will not call their
		// listeners.
		clearQueue();
		PostRequest pr = new PostRequest(map, postString, listener, err);
		getRequestQueue().add(pr);
	}

	public void getPreference(int userId) {

	}

	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a signed byte into 0 to 255, and the loop pads to two
				// digits. Byte -1 gives "ff", and byte 10 gives "a", padded to "0a", so the result
				// is always 32 hex characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only if the MD5 algorithm is unavailable.
		return "";
	}

	/**
	 * Error listener that only prints the stack trace.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
		}		
	};

	/**
	 * Each getter returns a fallback instead of throwing when the key is missing or its value
	 * cannot be converted: "" for strings, 0 for ints, false for booleans, -1 for longs. org.json
	 * converts where it can, so getIntField on {"n":"5"} with field "n" gives 5.
	 */
	public static String getStringField(JSONObject j, String field) {
		String last = "";
		try {
			last = j.getString(field);
		} catch (JSONException e) {}
		return last;
	}

	public static int getIntField(JSONObject j, String field) {
		int last = 0;
		try {
			last = j.getInt(field);
		} catch (JSONException e) {}
		return last;
	}

	public static boolean getBoolField(JSONObject j, String field) {
		boolean last = false;
		try {
			last = j.getBoolean(field);
		} catch (JSONException e) {}
		return last;
	}

	public static long getLongField(JSONObject j, String field) {
		long la = -1;
		try {
			la = j.getLong(field);
		} catch (JSONException e) {}
		return la;
	}
}
