/*
 * STAND-IN, not part of the SDK: a small working replacement for the marketplace server
 * (mobile.example, dev.mobile.example), the item image hosts (tradevo.example, cdn.example) and
 * the analytics collector (www.google-analytics.com/collect). stubs/hosts maps those hosts to
 * 127.0.0.1, where this listens on port 80. It keeps one game, its items, users, listings and the
 * users' pending deliveries in memory, and computes every reply from that state.
 */
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketServer {

	public static class User {
		public long id;
		public String email, password, name;
	}

	public static class Bid {
		public long userId;
		public int amount;
	}

	public static class Listing {
		public long id, sellerId;
		public JSONObject item;
		public int quantity, startingBid, buyItNow, reserve;
		public long endSeconds;
		public boolean active, confirmed, sold;
		public List<Bid> bids = new ArrayList<Bid>();

		public Bid highest() {
			return bids.isEmpty() ? null : bids.get(bids.size() - 1);
		}
	}

	/** An item (itemIdentifier set) or credits waiting for the game to take them. */
	public static class Delivery {
		public long id, userId;
		public String itemIdentifier;
		public int quantity, credits;
		public boolean done;
	}

	private static HttpServer http;
	private static volatile MarketServer current;

	public final int gameId;
	public final String secret;
	public final List<JSONObject> items = new ArrayList<JSONObject>();
	public final List<User> users = new ArrayList<User>();
	public final List<Listing> listings = new ArrayList<Listing>();
	public final List<Delivery> deliveries = new ArrayList<Delivery>();
	private final List<String> served = new ArrayList<String>();
	/** The query parameters of each analytics hit, in the order received. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** While set, every request is dropped unanswered, as by a failed server. */
	public volatile boolean down;
	/** Ids are unique across the servers of one run, so no request meant for an earlier state matches this one. */
	private static long nextId = 1;

	public MarketServer(int gameId, String secret) {
		this.gameId = gameId;
		this.secret = secret;
	}

	/** Reads a data file such as stubs/market.json. */
	public static MarketServer load(File file) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		JSONObject game = data.getJSONObject("game");
		MarketServer server = new MarketServer(game.getInt("id"), game.getString("secret"));
		JSONArray items = data.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			server.addItem(item.getString("identifier"), item.getString("item_title"), item.getInt("marketvalue"));
		}
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			server.addUser(user.getString("email"), user.getString("password"), user.getString("username"));
		}
		JSONArray listings = data.getJSONArray("listings");
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < listings.length(); i++) {
			JSONObject l = listings.getJSONObject(i);
			long seller = 0;
			for (User user : server.users)
				if (user.email.equals(l.getString("seller"))) seller = user.id;
			server.addListing(seller, l.getString("item"), l.getInt("quantity"), l.getInt("starting_bid"),
					l.optInt("buy_it_now"), l.optInt("reserve"), now + l.getLong("minutes") * 60);
		}
		return server;
	}

	/** How often a call such as "mobile_api/buy_items" has been answered. */
	public synchronized int served(String call) {
		return Collections.frequency(served, call);
	}

	/** Serves this state on 127.0.0.1:80, in place of whatever state was served before. */
	public MarketServer start() throws IOException {
		synchronized (MarketServer.class) {
			if (http == null) {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", exchange -> current.handle(exchange));
				http.setExecutor(Executors.newCachedThreadPool());
				http.start();
			}
			current = this;
		}
		return this;
	}

	public synchronized JSONObject addItem(String identifier, String title, int marketValue) {
		JSONObject item = new JSONObject();
		try {
			item.put("id", nextId++).put("identifier", identifier).put("item_title", title).put("description", title)
					.put("image", identifier + ".png").put("game_id", gameId).put("marketvalue", marketValue);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		items.add(item);
		return item;
	}

	public synchronized User addUser(String email, String password, String name) {
		User user = new User();
		user.id = nextId++;
		user.email = email;
		user.password = password;
		user.name = name;
		users.add(user);
		return user;
	}

	/** Adds an active listing of the item with this identifier or id. */
	public synchronized Listing addListing(long sellerId, String identifier, int quantity, int startingBid, int buyItNow, int reserve, long endSeconds) {
		Listing listing = new Listing();
		listing.id = nextId++;
		listing.sellerId = sellerId;
		listing.item = item(identifier);
		listing.quantity = quantity;
		listing.startingBid = startingBid;
		listing.buyItNow = buyItNow;
		listing.reserve = reserve;
		listing.endSeconds = endSeconds;
		listing.active = listing.confirmed = true;
		listings.add(listing);
		return listing;
	}

	/** The same rules as POST place_bid. */
	public synchronized String placeBid(long userId, long listingId, String value, int userCredit) {
		Listing listing = listing(listingId);
		if (listing != null && listing.sold) return "Item sold out.";
		if (listing == null || !listing.active) return "Item is not available for bidding.";
		int amount;
		try {
			amount = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (amount <= 0 || amount < listing.startingBid) return "You need to provide a valid bid.";
		if (listing.sellerId == userId) return "You can not bid on your own item.";
		Bid highest = listing.highest();
		if (highest != null && highest.userId == userId) return "You are already a highest bidder of this item.";
		if (amount > userCredit) return "You don't have enough credits.";
		if (highest != null && amount <= highest.amount) return "You've been outbid.";
		if (highest != null) credit(highest.userId, highest.amount);
		Bid bid = new Bid();
		bid.userId = userId;
		bid.amount = amount;
		listing.bids.add(bid);
		return "You just placed a bid of " + amount;
	}

	/** The same rules as POST buy. */
	public synchronized String buy(long userId, long listingId, int userCredit) {
		Listing listing = listing(listingId);
		if (user(userId) == null) return "Invalid user id";
		if (listing == null || !listing.confirmed || listing.buyItNow <= 0) return "Item is not available for buying";
		if (!listing.active) return "The item you attempted to purchase is no longer available";
		if (listing.sellerId == userId) return "You can not buy own item.";
		Bid highest = listing.highest();
		boolean leads = highest != null && highest.userId == userId;
		if (listing.buyItNow - (leads ? highest.amount : 0) > userCredit) return "Sorry, but you do not have enough credits.";
		listing.active = false;
		listing.sold = true;
		credit(listing.sellerId, listing.buyItNow);
		if (highest != null && !leads) credit(highest.userId, highest.amount);
		return "You have successfully bought " + listing.item.optString("item_title");
	}

	/** Closes the auctions whose time is up. */
	public synchronized void settle() {
		long now = System.currentTimeMillis() / 1000;
		for (Listing listing : listings) {
			if (!listing.active || listing.endSeconds > now) continue;
			listing.active = false;
			Bid highest = listing.highest();
			if (highest != null && highest.amount >= listing.reserve) {
				deliver(highest.userId, listing);
				credit(listing.sellerId, highest.amount);
			} else {
				if (highest != null) credit(highest.userId, highest.amount);
				deliver(listing.sellerId, listing);
			}
		}
	}

	private void deliver(long userId, Listing listing) {
		Delivery delivery = delivery(userId);
		delivery.itemIdentifier = listing.item.optString("identifier");
		delivery.quantity = listing.quantity;
	}

	private void credit(long userId, int credits) {
		delivery(userId).credits = credits;
	}

	private Delivery delivery(long userId) {
		Delivery delivery = new Delivery();
		delivery.id = nextId++;
		delivery.userId = userId;
		deliveries.add(delivery);
		return delivery;
	}

	public synchronized User user(long id) {
		for (User user : users)
			if (user.id == id) return user;
		return null;
	}

	public synchronized Listing listing(long id) {
		for (Listing listing : listings)
			if (listing.id == id) return listing;
		return null;
	}

	private JSONObject item(String identifier) {
		for (JSONObject item : items)
			if (item.optString("identifier").equals(identifier) || item.optString("id").equals(identifier)) return item;
		throw new IllegalArgumentException("no item " + identifier);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (down) {
			exchange.close();
			return;
		}
		String reply;
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/assets/uploads/item_images/")) {
				send(exchange, 200, "image/png", placeholder());
				return;
			}
			if (path.equals("/collect")) {
				hits.add(form(exchange.getRequestURI().getRawQuery()));
				// Analytics hits are answered with status 200, an image/gif type and no body at
				// all, while Google Analytics' collect endpoint replies with a one-pixel GIF. The
				// hit's query is only stored in hits and is never checked.
				send(exchange, 200, "image/gif", new byte[0]);
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				reply = route(path.split("/"), form(body));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (reply == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] placeholder;

	/** A plain green square, encoded once. */
	private static synchronized byte[] placeholder() throws IOException {
		if (placeholder == null) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 48; x++)
				for (int y = 0; y < 48; y++)
					image.setRGB(x, y, 0x4CAF50);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			placeholder = png.toByteArray();
		}
		return placeholder;
	}

	private String route(String[] p, Map<String, String> form) throws Exception {
		settle();
		String call = p.length > 2 ? p[1] + "/" + p[2] : "";
		served.add(call);
		switch (call) {
		case "sm_mobile/login": {
			for (User user : users)
				if (user.email.equals(p[3]) && p[4].equals(gameId + "") && p[5].equals(md5(user.email + ":" + user.password + ":" + secret)))
					return login(user);
			return "{\"error\":1,\"message\":\"Wrong login\"}";
		}
		case "sm_mobile/register": {
			for (User user : users)
				if (user.email.equals(p[3])) return "{\"error\":1,\"message\":\"Email already registered\"}";
			if (!p[9].equals(gameId + "") || !p[10].equals(md5(p[3] + ":" + p[4] + ":" + secret)))
				return "{\"error\":1,\"message\":\"Wrong key\"}";
			return login(addUser(p[3], p[4], p[5]));
		}
		case "sm_mobile/get_game_items":
			return new JSONObject().put("items", new JSONArray(p[3].equals(gameId + "") ? items : new ArrayList<JSONObject>())).toString();
		case "mobile_api/item_list_bid":
		case "mobile_api/buy_items": {
			long userId = Long.parseLong(p[3]);
			JSONArray list = new JSONArray();
			for (Listing listing : listings) {
				boolean bid = false;
				for (Bid b : listing.bids)
					bid |= b.userId == userId;
				if (listing.active && (bid || p[2].equals("buy_items"))) list.put(json(listing, bid));
			}
			return new JSONObject().put(p[2].equals("buy_items") ? "itemsforsell" : "active_bid_items", list).toString();
		}
		case "sm_mobile/get_user_credits_and_items": {
			JSONArray won = new JSONArray(), credits = new JSONArray();
			long userId = Long.parseLong(p[3]);
			for (Delivery d : deliveries) {
				if (d.done || d.userId != userId) continue;
				if (d.itemIdentifier != null)
					won.put(new JSONObject().put("id", d.id).put("item_identifier", d.itemIdentifier).put("quantity", d.quantity));
				else
					credits.put(new JSONObject().put("id", d.id).put("escrow_credits", String.valueOf(d.credits)));
			}
			return new JSONObject().put("error", 0).put("items", won).put("currency", credits).toString();
		}
		case "sm_mobile/successfully_credited": {
			List<String> ids = new ArrayList<String>();
			Collections.addAll(ids, (p[3] + "," + p[4]).split(","));
			for (Delivery d : deliveries)
				if (ids.contains(d.id + "")) d.done = true;
			return "{\"error\":0}";
		}
		case "mobile_api/place_bid":
			return placeBid(Long.parseLong(p[3]), Long.parseLong(form.get("i")), form.get("v"), Integer.parseInt(form.get("uc")));
		case "mobile_api/buy":
			return buy(Long.parseLong(p[3]), Long.parseLong(form.get("i")), Integer.parseInt(form.get("uc")));
		case "sm_mobile/list_item": {
			User seller = user(Long.parseLong(form.get("listed_by")));
			if (seller == null) return "{\"error\":1}";
			Listing listing = addListing(seller.id, form.get("item_id"), Integer.parseInt(form.get("quantity")),
					Integer.parseInt(form.get("starting_bid")), parse(form.get("buy_it_now")), parse(form.get("reserve")),
					System.currentTimeMillis() / 1000 + (long) (Double.parseDouble(form.get("auction_end_time")) * 86400));
			listing.active = listing.confirmed = false;
			return "{\"error\":0}";
		}
		case "sm_mobile/confirm_item": {
			for (int i = listings.size() - 1; i >= 0; i--) {
				Listing listing = listings.get(i);
				if (!listing.confirmed && String.valueOf(listing.sellerId).equals(form.get("listed_by"))
						&& listing.item.optString("id").equals(form.get("item_id"))) {
					listing.active = listing.confirmed = true;
					return "{\"error\":0}";
				}
			}
			return "{\"error\":1}";
		}
		}
		return null;
	}

	private JSONObject json(Listing listing, boolean userBid) throws JSONException {
		Bid highest = listing.highest();
		User seller = user(listing.sellerId);
		User leader = highest == null ? null : user(highest.userId);
		return new JSONObject().put("id", listing.id).put("title", listing.item.get("item_title"))
				.put("description", listing.item.get("description")).put("item_identifier", listing.item.get("identifier"))
				.put("item_image", listing.item.get("image")).put("game_id", gameId).put("active", listing.active ? 1 : 0)
				.put("quantity", listing.quantity).put("starting_bid", listing.startingBid).put("buy_it_now", listing.buyItNow)
				.put("reserve", listing.reserve > 0 && (highest == null || highest.amount < listing.reserve) ? 1 : 0)
				.put("end_date", String.valueOf(listing.endSeconds)).put("bids", listing.bids.size())
				.put("listed_by", listing.sellerId).put("seller_name", seller.name)
				.put("highest_bid", highest == null ? 0 : highest.amount).put("highest_bidder_id", highest == null ? 0 : highest.userId)
				.put("highest_bidder_name", leader == null ? "" : leader.name).put("did_user_bid", userBid);
	}

	private static String login(User user) {
		return "{\"error\":0,\"id\":" + user.id + ",\"username\":" + JSONObject.quote(user.name) + "}";
	}

	private static int parse(String value) {
		return value == null ? 0 : Integer.parseInt(value);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return map;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
