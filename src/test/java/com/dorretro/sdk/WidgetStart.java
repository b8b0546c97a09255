/*
 * Drives one whole session through the harness helpers and prints what each screen shows,
 * asserting nothing beyond the harness's own time-outs. The steps depend on each other in order:
 * the sale form is where sign-in happens, the signed-in user then bids, and the bid must show in
 * the buy list before buy-now is pressed.
 */
package com.dorretro.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.FileOutputStream;

import market.MarketServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widget's start: a game launches DorreTroWidget against the stand-in server and its data file
 * (stubs/), and a player signs in, sells, bids and buys. It prints what the screens show and saves
 * target/widget.png. Run: mvn -B test -Dtest=WidgetStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart extends WidgetHarness {

	@Test
	public void aGameLaunchesTheWidget() throws Exception {
		// Loading the data file and calling start() makes this server the one that answers, in
		// place of the one freshProcess started, so server.users is the file's list from here on.
		server = MarketServer.load(new File("stubs/market.json")).start();
		// These two listeners replace the ones that record into calls, so the game's callbacks are
		// only printed.
		DorreTroWidget.onCreditChangeListener = change -> System.out.println("game: credit change " + change);
		DorreTroWidget.onItemQuantityChangeListener = (item, change) -> System.out.println("game: " + item + " quantity change " + change);
		launch();
		print("guide", widget);
		((Button) view(widget, "button1")).performClick();
		idle(3);
		// The first row's icon arrives over HTTP, so the screenshot waits until its
		// NetworkImageView holds a drawable; saved earlier, the icon would be blank.
		waitFor(() -> ((NetworkImageView) list().getChildAt(0).findViewById(widget.res.getIdentifier("icon", "id", widget.packageName))).getDrawable() != null);
		print("inventory", widget);
		// Real pixels come from the class's NATIVE graphics mode; FileOutputStream needs the
		// target directory to exist already.
		save(widget.getWindow().getDecorView(), "target/widget.png");
		drawer(MainListFragment.BUY_MODE);
		print("buy list", widget);

		drawer(MainListFragment.INVENTORY_MODE);
		tapRow(0);
		InventoryItemActivity form = openDetail(InventoryItemActivity.class);
		((Button) view(form, "submit")).performClick();
		idle(1);
		// The first submit, with no login saved, leaves a LoginFragment as the form's first
		// fragment; it shows as a dialog, so its own window is printed.
		LoginFragment login = (LoginFragment) form.getSupportFragmentManager().getFragments().get(0);
		login.email.setText(server.users.get(0).email);
		login.password.setText(server.users.get(0).password);
		print("login", login.getDialog().getWindow().getDecorView());
		login.getView().findViewById(form.getResources().getIdentifier("login", "id", form.getPackageName())).performClick();
		// userID reads -1 until the login reply has been handled on the main looper.
		waitFor(() -> HttpHelper.userID != -1);
		System.out.println("signed in as " + HttpHelper.userName);
		((EditText) view(form, "startpriceedit")).setText("25");
		print("sale form", form);
		((Button) view(form, "submit")).performClick();
		idle(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		print("sale result", back(form));

		drawer(MainListFragment.BUY_MODE);
		tapRow(0);
		ActionBidItemActivity item = openDetail(ActionBidItemActivity.class);
		print("item", item);
		item.bidPrice.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		print("bid result", back(item));

		// Reopening before the refreshed buy list shows the new bid would open the item on stale
		// data.
		waitFor(() -> StaticData.getInstance().buyList.get(0).highestBid > 0);
		tapRow(0);
		item = openDetail(ActionBidItemActivity.class);
		item.buyNow.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		print("buy result", back(item));
		print("buy list", widget);
	}

	/**
	 * Anything that is neither a dialog nor an Activity must be a View, or the cast throws.
	 */
	static void print(String title, Object shown) {
		System.out.println("---- " + title);
		if (shown instanceof AlertDialog) {
			AlertDialog dialog = (AlertDialog) shown;
			System.out.println("  dialog: " + text(dialog));
			return;
		}
		texts(shown instanceof Activity ? ((Activity) shown).getWindow().getDecorView() : (View) shown);
	}

	/**
	 * Walks depth first; a hidden view and everything under it is skipped, and buttons and edit
	 * fields print too, being TextViews.
	 */
	static void texts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}

	static void save(View window, String file) throws Exception {
		// The bitmap takes the window's laid-out size; a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("saved " + file);
	}
}
