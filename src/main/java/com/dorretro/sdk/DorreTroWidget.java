/*
 * Builds a drawer-driven marketplace screen with five lists (inventory, the user's bids, items for
 * sale, the user's own listings, history) and keeps them filled through a chain of network
 * callbacks that share state in the StaticData singleton. Each response listener parses its JSON
 * into StaticData, asks mainFragment to redraw, and sends the next request: inventory, then bids,
 * then wins, then an optional win confirmation, then the buy list, which reposts the bid request
 * 40 s later. The main list appears only once both the 4 s startup timer and the first buy
 * response have arrived, tracked by timesUp and initialLoadingVisible. Tapped rows open child
 * activities that report back through onActivityResult, keyed by a "from" extra. Every listener
 * returns early once the inherited isFinished flag is set, and each network error ends the
 * activity through a dialog.
 */
package com.dorretro.sdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An easy-to-use wrapper for incorporating this SDK's content in your app.
 */
public class DorreTroWidget extends BaseActivity implements AdapterView.OnItemClickListener, MainListFragment.Callbacks {
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Container that each fragment replaces. It is also the View on which initialRunnable and
	 * sendBidRunnable are posted, so removeCallbacks on it cancels a pending refresh.
	 */
	FrameLayout fragmentWrapper;
	/**
	 * One instance is reused for every drawer mode; setMode switches what it shows instead of a
	 * new fragment being created.
	 */
	MainListFragment mainFragment;
	/**
	 * Rewritten from StaticData.getInstance().currentCredit after each credit change.
	 */
	TextView creditText;
	MenuAdapter menuAdapter;
	/**
	 * Hidden during loading and made visible once the main list is shown.
	 */
	private LinearLayout moneyView;
	
	/**
	 * Starts the request chain: inventory, then bids, then wins, then the buy list, after which
	 * the bid refresh repeats every 40 seconds. A widget recreated from saved state starts it
	 * again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("OnCreate", "OnCreate Called");
	    super.onCreate(savedInstanceState);
	    // isFinished comes from BaseActivity. When it is already set, no view is built, no
	    // runnable is posted and no request is sent.
	    if (isFinished) return;
	    
	    // The action bar stays hidden behind the loading screen. The background set here is in
	    // place when one of the reveal paths shows the bar again.
	    getActionBar().hide();
	    getActionBar().setBackgroundDrawable(getResources().getDrawable(res.getIdentifier("texturebackground", "drawable", packageName)));
	    
	    // Every layout, id, drawable and string is looked up by name under packageName at run
	    // time. getIdentifier returns 0 for a missing name, so each name used in this class must
	    // exist in those resources.
	    setContentView(res.getIdentifier("main_layout", "layout", packageName));
	    mDrawerList = (ListView) findViewById(res.getIdentifier("left_drawer", "id", packageName));
	    mDrawerLayout = (DrawerLayout) findViewById(res.getIdentifier("drawer_layout", "id", packageName));
	    mDrawerLayout.setDrawerShadow(res.getIdentifier("drawer_shadow", "drawable", packageName), GravityCompat.START);
	    
	    fragmentWrapper = (FrameLayout) findViewById(res.getIdentifier("main_list", "id", packageName));
	    creditText = (TextView) findViewById(res.getIdentifier("credit_text", "id", packageName));
	    moneyView = (LinearLayout) findViewById(res.getIdentifier("money_view", "id", packageName));
	    moneyView.setVisibility(View.INVISIBLE);
	    
	    loadingFragment = new LoadingFragment();
	    mainFragment = new MainListFragment();
	    menuAdapter = new MenuAdapter(this);
	    mDrawerList.setAdapter(menuAdapter);
	    
	    mDrawerList.setOnItemClickListener(this);
	    
	    // Returning false leaves the long press unconsumed, so it gets default handling.
	    mDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}

	      });

	    // ActionBarDrawerToggle ties together the the proper interactions
	    // between the sliding drawer and the action bar app icon
	    mDrawerToggle = new ActionBarDrawerToggle(
	            this,                  /* host Activity */
	            mDrawerLayout,         /* DrawerLayout object */
	           res.getIdentifier("ic_drawer", "drawable", packageName),  /* nav drawer image to replace 'Up' caret */
	            res.getIdentifier("drawer_open", "string", packageName),  /* "open drawer" description for accessibility */
	            res.getIdentifier("drawer_close", "string", packageName)  /* "close drawer" description for accessibility */
	            ) {
	        @Override
	        public void onDrawerClosed(View view) {
	        }

	        @Override
	        public void onDrawerOpened(View drawerView) {
	        }
	    };
	    // Registering the toggle as the drawer listener lets it follow the drawer's slide and open
	    // state.
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    
	    // Empties the bid list so that stale entries are not shown before BidListener refills it.
	    StaticData.getInstance().myBidList.clear();
	    
	    creditText.setText(StaticData.getInstance().currentCredit + "");
	    
	    // The drawer stays locked closed until the main list is revealed. The unlock happens in
	    // initialRunnable, BuyListener or displayMainFragmentFirstTime.
	    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	    
	    displayLoadingFragment();
	    httpHelper.sendInventoryItem(inventoryListener, new InventoryErrorListener(this));
	    // The reveal needs both this 4000 ms timer and the first buy response, and whichever
	    // arrives second shows the list. For example, if the buy response lands at 2.5 s, it only
	    // clears initialLoadingVisible, and the reveal happens at 4 s. If it lands at 6 s, the
	    // timer only sets timesUp at 4 s, and BuyListener reveals the list at 6 s.
	    fragmentWrapper.postDelayed(initialRunnable, 4000);
	   }
	
	/**
	 * Created in onCreate and shown until the first reveal replaces it.
	 */
	LoadingFragment loadingFragment;
	/**
	 * Each display method swaps the fragment inside the main_list container, so only one of
	 * loading, guide or main list is attached at a time.
	 */
	public void displayLoadingFragment(){
		getSupportFragmentManager().beginTransaction()
        .replace(res.getIdentifier("main_list", "id", packageName), loadingFragment, loadingFragment.getTag()).commit();
	}

	/**
	 * Always opens in inventory mode, which matches currentMode's starting value.
	 */
	public void displayMainFragment() {
		Bundle bundle = new Bundle();
	    bundle.putInt(MainListFragment.MODE, MainListFragment.INVENTORY_MODE);
	    mainFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
        .replace(res.getIdentifier("main_list", "id", packageName), mainFragment, mainFragment.getTag()).commit();
	}
	
	/**
	 * A new GuideFragment is created on each call.
	 */
	public void displayGuideFragment() {
		GuideFragment frag = new GuideFragment();
		getSupportFragmentManager().beginTransaction()
        .replace(res.getIdentifier("main_list", "id", packageName), frag, frag.getTag()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Pass the event to ActionBarDrawerToggle, if it returns
	    // true, then it has handled the app icon touch event
		if(initialLoadingVisible){
			return super.onOptionsItemSelected(item);
		}
	    else if (mDrawerToggle.onOptionsItemSelected(item)) {
	          return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Schedules a single bid refresh 40000 ms from now on the same view, so
	 * removeCallbacks(sendBidRunnable) cancels it.
	 */
	public void postDelayed(){
		fragmentWrapper.postDelayed(sendBidRunnable, 40000);
	}
	
	/**
	 * Stays true until the first buy response. While true, reLoadAdapter does nothing and the
	 * drawer toggle is bypassed.
	 */
	boolean initialLoadingVisible = true;
	/**
	 * Set by initialRunnable after 4000 ms. BuyListener reveals the list only if this is already
	 * true.
	 */
	boolean timesUp = false;
	/**
	 * Runs once, 4000 ms after onCreate. It reveals the UI only if the first buy response has
	 * already cleared initialLoadingVisible; otherwise BuyListener reveals it later.
	 */
	Runnable initialRunnable = new Runnable() {
		
		@Override
		public void run() {
			timesUp = true;
			if(!initialLoadingVisible){
				// A missing "first_time" key reads as false, which shows the guide.
				// displayMainFragmentFirstTime stores true, so later launches skip the guide.
				SharedPreferences inst = getSharedPreferences("installatin", Context.MODE_PRIVATE);
				boolean firstTime = inst.getBoolean("first_time", false);
				if(!firstTime){
					Log.i("MORGAN", "GUIDe");
					displayGuideFragment();
				}
				else{
					Log.i("MORGAN", "no guide");
					displayMainFragment();					
					getActionBar().show();
			    	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);		 
					// Fades moneyView's alpha from 0 to 1 over 2000 ms. The view's visibility is
					// switched to VISIBLE only in onAnimationEnd.
					AnimatorSet set = new AnimatorSet();
					set.play(ObjectAnimator.ofFloat(moneyView,"alpha", 0f, 1f));
					set.addListener(new Animator.AnimatorListener(){
						@Override
						public void onAnimationCancel(Animator arg0) {}
						@Override
						public void onAnimationEnd(Animator arg0) {
							moneyView.setVisibility(View.VISIBLE);}
						@Override
						public void onAnimationRepeat(Animator arg0) {}
						@Override
						public void onAnimationStart(Animator arg0) {}
					});
					set.setDuration(2000);
					set.start();
				}
			}
		}
	};
	
	/**
	 * Until the loading screen is gone, responses only update the StaticData lists, and the
	 * fragment is not asked to redraw.
	 */
	public void reLoadAdapter(){
		if (!initialLoadingVisible) {
			mainFragment.reLoadAdapter();
		}
	}
	
	/**
	 * Returns RESULT_OK with an empty intent. Setting isFinished makes every response listener
	 * that checks it ignore late responses, which ends the request chain.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		isFinished = true;
		finish();
	}
	
	/**
	 * requestCode is not read. The outcome is taken from the "from" extra and resultCode, so a
	 * child activity must put "from" into the returned intent.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Restarts the refresh chain that onItemSelected stopped before opening the child
		// activity.
		fragmentWrapper.post(sendBidRunnable);
		
		if(resultCode == RESULT_CANCELED){
			int from = data.getExtras().getInt("from");
			// 5: auction expired
			if(from == 5){
				// Captured as final so that the dialog button can remove this item from the buy
				// list later. It is removed only when the user confirms.
				final long swapmobid = data.getExtras().getLong("itemId");
				String title = data.getExtras().getString("itemTitle");
				new AlertDialog.Builder(DorreTroWidget.this)
				.setMessage("Auction has Expired for " + title)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						StaticData.getInstance().deleteFromBuyList(swapmobid);
					}
				}).setCancelable(false).show();
			}
			// 6: network timeout
			else if(from == 6){
				new AlertDialog.Builder(DorreTroWidget.this)
				.setMessage("Network has timed out")
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Closing here goes through onBackPressed, so the caller still receives
						// RESULT_OK and isFinished is set.
						onBackPressed();
					}
				}).setCancelable(false).show();
			}
		}
		else{
			// Clears isFinished so that listeners handle responses again for the chain restarted
			// above.
			isFinished = false;
			
			int from = data.getExtras().getInt("from");
			// 3: sell result
	    	if(from == 3){
	    		int result = data.getIntExtra("result", 0);
	    		// A result of 0 shows the error dialog. A nonzero result is applied only when
	    		// item_id is non-empty and quantity is negative; otherwise no dialog appears at
	    		// all.
	    		if(result != 0){
	    			String itemId = data.getStringExtra("item_id");
	    			int itemQuantity = data.getIntExtra("quantity", 0);
		    		// Example: item_id "gem" with quantity -2 notifies the listener and updates
		    		// StaticData, then shows sell_success. The same item with quantity 0 does
		    		// nothing.
		    		if(itemId.length() != 0 && itemQuantity < 0){
		    			try{
		    				// The listener is called before StaticData is updated. If the static
		    				// listener is null, the NullPointerException skips updateInventory as
		    				// well.
		    				onItemQuantityChangeListener.onItemQuantityChange(itemId, itemQuantity);
		    				StaticData.getInstance().updateInventory(itemId, itemQuantity);
		    			}	    			
		    			catch(NullPointerException npe){
		    				try {
		    					// The exception is thrown and caught at once, only so that its
		    					// message and stack trace are printed.
		    					throw new ListenerException("ItemQuantityChangeListener is Null. Have you called setItemQuantityChangeListener?");
		    				} catch (ListenerException e) {
		    					e.printStackTrace();
		    				}
		    			}
		    			
		    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    	        
		    	        alert.setTitle(this.getString(res.getIdentifier("sell_detail", "string", packageName)));
		    	       	alert.setMessage(this.getString(res.getIdentifier("sell_success", "string", packageName)));
		    	        
		    	        alert.setNegativeButton("ok", new DialogInterface.OnClickListener() {
		    	          @Override
		    	          public void onClick(DialogInterface dialog, int whichButton) {
		    	          }
		    	        });
		    	        
		    	        alert.show();
		    		}
	    		}
	    		else{
	    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	        
	    	        alert.setTitle(this.getString(res.getIdentifier("sell_detail", "string", packageName)));
	    	       	alert.setMessage(this.getString(res.getIdentifier("error", "string", packageName)));
	    	        
	    	        alert.setNegativeButton("ok", new DialogInterface.OnClickListener() {
	    	          @Override
	    	          public void onClick(DialogInterface dialog, int whichButton) {
	    	          }
	    	        });
	    	        
	    	        alert.show();
	    		}
	    	}
	    	// 1: buy result
	    	else if(from == 1){
	    		// A missing result extra defaults to 10, which falls through to buy_failed.
	    		int result = data.getIntExtra("result", 10);
	    		String resultString;
	    		
	    		if(result == 1){
	    			String itemId = data.getStringExtra("item_id");
	    			int itemQuantity = data.getIntExtra("quantity", 0);
	    			int creditSpent = data.getIntExtra("creditspent", 0);
	    			// The steps run in order: quantity listener, inventory, credit listener,
	    			// credit. A null listener stops the rest. For instance, if only the credit
	    			// listener is null, the inventory is updated but the credit is not.
	    			try{
	    				onItemQuantityChangeListener.onItemQuantityChange(itemId, itemQuantity);
	    				StaticData.getInstance().updateInventory(itemId, itemQuantity);
	    				onCreditChangeListener.onCreditChange(creditSpent);
	    				StaticData.getInstance().updateCredit(creditSpent);
	    			}
	    			catch(NullPointerException npe){
	    				try {
		    				throw new ListenerException("Tradevo Listener is Null. Have you called setOnListeners?");
		    			} catch (ListenerException e) {
		    				e.printStackTrace();
		    			}
	    			}
	    			
	    			creditText.setText(StaticData.getInstance().currentCredit + "");
	    			resultString = this.getString(res.getIdentifier("buy_success", "string", packageName));
	    		}
	    		else if(result == 2){
	    			resultString = this.getString(res.getIdentifier("wrong_login", "string", packageName));
	    		}
	    		else if(result == 3){
	    			// Result codes 3 and 6 both report not_available.
	    			resultString = this.getString(res.getIdentifier("not_available", "string", packageName));
	    		}
	    		else if(result == 4){
	    			resultString = this.getString(res.getIdentifier("cannot_bid_own_item", "string", packageName));
	    		}
	    		else if(result == 5){
	    			resultString = this.getString(res.getIdentifier("not_enough_credit", "string", packageName));
	    		}
	    		else if(result == 6){
	    			resultString = this.getString(res.getIdentifier("not_available", "string", packageName));
	    		}
	    		else{
	    			resultString = this.getString(res.getIdentifier("buy_failed", "string", packageName));
	    		}
	    		
	    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	        
	    	    alert.setTitle(this.getString(res.getIdentifier("buy_detail", "string", packageName)));
	    	    alert.setMessage(resultString);
	    	        
	    	    alert.setNegativeButton("ok", new DialogInterface.OnClickListener() {
	    	    	@Override
	    	    	public void onClick(DialogInterface dialog, int whichButton) {
	    	    	}
	    	    });
	    	        
	    	    alert.show();
	    	}
	    	// 2: bid result
	    	else if(from == 2){
	    		// As in the buy case, a missing result is 10, which maps to bid_not_through. A
	    		// missing creditspent is 0.
	    		int result = data.getIntExtra("result", 10);
	    		int creditSpent = data.getIntExtra("creditspent", 0);
	    		String resultString;
	    		
	    		// Credit is applied only for a successful bid (result 1). Every other code only
	    		// chooses the message text.
	    		if(result == 1){
	    			try{
	    				onCreditChangeListener.onCreditChange(creditSpent);
	    				StaticData.getInstance().updateCredit(creditSpent);
	    				creditText.setText(StaticData.getInstance().currentCredit + "");
	    			}
	    			catch(NullPointerException npe){
	    				try {
		    				throw new ListenerException("Tradevo Listener is Null. Have you called setOnListeners?");
		    			} catch (ListenerException e) {
		    				e.printStackTrace();
		    			}
	    			}
	    			resultString = this.getString(res.getIdentifier("bid_success", "string", packageName));
	    		}
	    		else if(result == 2){
	    			// Codes 2 and 8 both report outbid.
	    			resultString = this.getString(res.getIdentifier("outbid", "string", packageName));
	    		}
	    		else if(result == 3){
	    			resultString = this.getString(res.getIdentifier("bid_not_available", "string", packageName));
	    		}
	    		else if(result == 4){
	    			resultString = this.getString(res.getIdentifier("not_valid_bid", "string", packageName));
	    		}
	    		else if(result == 5){
	    			resultString = this.getString(res.getIdentifier("not_own_item", "string", packageName));
	    		}
	    		else if(result == 6){
	    			resultString = this.getString(res.getIdentifier("highest_bidder", "string", packageName));
	    		}
	    		else if(result == 7){
	    			resultString = this.getString(res.getIdentifier("not_enough_credit", "string", packageName));
	    		}
	    		else if(result == 8){
	    			resultString = this.getString(res.getIdentifier("outbid", "string", packageName));
	    		}
	    		else if(result == 9){
	    			resultString = this.getString(res.getIdentifier("sold_out", "string", packageName));
	    		}
	    		else{
	    			resultString = this.getString(res.getIdentifier("bid_not_through", "string", packageName));
	    		}
	    		
	    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	        
	    	    alert.setTitle(this.getString(res.getIdentifier("bid_detail", "string", packageName)));
	    	    alert.setMessage(resultString);
	    	        
	    	    // A null listener means the button only dismisses the dialog.
	    	    alert.setNegativeButton("ok", null);
	    	        
	    	    alert.show();
	    	}
	    	// Runs after every RESULT_OK result, including unrecognized "from" values.
	    	creditText.setText(StaticData.getInstance().currentCredit + "");
		}   
    }

	/**
	 * Static, so the listener set through any instance is shared by all instances and kept after
	 * this activity ends. Null until setOnCreditChangeListener is called.
	 */
	public static OnCreditChangeListener onCreditChangeListener;
	public void setOnCreditChangeListener(OnCreditChangeListener l) {
		onCreditChangeListener = l;
	}

    public OnCreditChangeListener getCreditChangeListener(){
    	return onCreditChangeListener;
    }
    
    /**
     * Static like onCreditChangeListener. winListener calls it without a null check, so it must be
     * set before any wins response arrives.
     */
    public static OnItemQuantityChangeListener onItemQuantityChangeListener;
    public void setOnItemQuantityChangeListener(OnItemQuantityChangeListener l) {
		onItemQuantityChangeListener = l;
	}
    
    /**
     * This is called when credit is changed.
     */
    public interface OnCreditChangeListener {
        /**
         * Callers here pass the same value they give StaticData.updateCredit: the creditspent
         * extra of a buy or bid result, the sum of escrow credits from a wins response, or
         * creditChanged's argument.
         */
        public void onCreditChange(int newCredit);
    }
    
    /**
     * Requires setOnCreditChangeListener first. A null listener throws NullPointerException before
     * StaticData is updated. creditText may still be null before onCreate has built the views.
     */
    public void creditChanged(int newCredit){
    	onCreditChangeListener.onCreditChange(newCredit);
    	StaticData.getInstance().updateCredit(newCredit);
    	if(creditText != null)
    		creditText.setText(StaticData.getInstance().currentCredit + "");
    }
      
    /**
     * This is called when an item's quantity changes.
     */
    public interface OnItemQuantityChangeListener {
        public void onItemQuantityChange(String itemID, int newQuantity);
    }

	/**
	 * Inner class that the result handlers create only to print a message explaining a null
	 * listener.
	 */
	public class ListenerException extends Exception{
		private static final long serialVersionUID = -2025836760362515082L;

		public ListenerException(String message){
	        super(message);
	    }
	}

	/**
	 * onItemSelected reads it to know which list a tapped position indexes; values 0 to 4 follow
	 * drawer positions.
	 */
	private int currentMode = MainListFragment.INVENTORY_MODE;
	/**
	 * Positions 0 to 4 switch mainFragment's mode and background only when it differs from the
	 * current mode, so tapping the open list again does nothing. Position 5 asks whether to sign
	 * out.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The drawer closes first, whatever the position.
		mDrawerLayout.closeDrawers();
		switch(position){
   		case 0:
   			if(mainFragment.getMode() != MainListFragment.INVENTORY_MODE){
   				currentMode = MainListFragment.INVENTORY_MODE;
   				mainFragment.setMode(MainListFragment.INVENTORY_MODE);
   				mainFragment.setBackground(menuAdapter.getColor(position));
   			}
   			break;
   		case 1:
   			if(mainFragment.getMode() != MainListFragment.BID_MODE){
   				currentMode = MainListFragment.BID_MODE;
   				mainFragment.setMode(MainListFragment.BID_MODE);
   				mainFragment.setBackground(menuAdapter.getColor(position));
   			}
   			break;
   		case 2:
   			if(mainFragment.getMode() != MainListFragment.BUY_MODE){
   				currentMode = MainListFragment.BUY_MODE;
   				mainFragment.setMode(MainListFragment.BUY_MODE);
   				mainFragment.setBackground(menuAdapter.getColor(position));
   			}
   			break;
   		case 3:
   			if(mainFragment.getMode() != MainListFragment.SELL_MODE){
   				currentMode = MainListFragment.SELL_MODE;
   				mainFragment.setMode(MainListFragment.SELL_MODE);
   				mainFragment.setBackground(menuAdapter.getColor(position));
   			}
   			break;
   		case 4:
   			if(mainFragment.getMode() != MainListFragment.HISTORY_MODE){
   				currentMode = MainListFragment.HISTORY_MODE;
   				mainFragment.setMode(MainListFragment.HISTORY_MODE);
   				// History uses a fixed texture drawable instead of a menuAdapter color.
   				mainFragment.setBackground(res.getIdentifier("listtexturebackground", "drawable", packageName));
   			}
   			break;
   		// Signing out happens only on "Yes". It resets the user id, empties a database table and
   		// three StaticData lists, and removes the saved id and username. The activity stays open.
   		case 5:
   			AlertDialog.Builder alert = new AlertDialog.Builder(DorreTroWidget.this)
				.setTitle("Sign Out?")
				.setMessage("Signing out will delete all your local history?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// -1 is the user id that no longer matches any stored highestBidderId in
						// the next bid sync.
						HttpHelper.userID = -1;
						DataBaseHelper.getHelper(DorreTroWidget.this.context).clearTable();
						StaticData.getInstance().buyList.clear();
						StaticData.getInstance().sellList.clear();
						StaticData.getInstance().myBidList.clear();
						SharedPreferences settings = getSharedPreferences("login", Context.MODE_PRIVATE);
						settings.edit().remove("id").remove("username").commit();
					}
				})
				.setNegativeButton("No", null);
   			alert.show();
   			break;
   		}
		
	}

	/**
	 * position indexes the list that belongs to currentMode, so that list must still hold that
	 * many entries. History mode opens nothing.
	 */
	@Override
	public void onItemSelected(int position) {
		if(currentMode == MainListFragment.INVENTORY_MODE){
			// Each branch cancels the pending bid refresh and calls clearQueue before leaving, and
			// onActivityResult restarts the refresh.
			fragmentWrapper.removeCallbacks(sendBidRunnable);
			httpHelper.clearQueue();
			Intent intent = new Intent();
			intent.setClass(this, InventoryItemActivity.class);
			// The chosen item is handed to the child activity through StaticData rather than the
			// intent, which carries only "type".
			StaticData.getInstance().inventoryItem = StaticData.getInstance().inventoryList.get(position);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 3);
		}
		else if(currentMode == MainListFragment.BID_MODE){
			fragmentWrapper.removeCallbacks(sendBidRunnable);
			httpHelper.clearQueue();
			Intent intent = new Intent();
			intent.setClass(this, ActionBidItemActivity.class);
			StaticData.getInstance().bidItem = StaticData.getInstance().myBidList.get(position);
			intent.putExtra("type", 1);
			// Bid, buy and sell rows all open ActionBidItemActivity with request code 11.
			// onActivityResult tells them apart only by the "from" extra the child returns.
			startActivityForResult(intent, 11);
		}
		else if(currentMode == MainListFragment.BUY_MODE){
			fragmentWrapper.removeCallbacks(sendBidRunnable);
			httpHelper.clearQueue();
			Intent intent = new Intent();
			intent.setClass(this, ActionBidItemActivity.class);
			StaticData.getInstance().bidItem = StaticData.getInstance().buyList.get(position);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 11);
		}
		else if(currentMode == MainListFragment.SELL_MODE){
			fragmentWrapper.removeCallbacks(sendBidRunnable);
			httpHelper.clearQueue();
			Intent intent = new Intent();
			intent.setClass(this, ActionBidItemActivity.class);
			StaticData.getInstance().bidItem = StaticData.getInstance().sellList.get(position);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 11);
		}
	}

	/**
	 * Reveals the main list without the fade and records first_time as true. initialRunnable and
	 * BuyListener then skip the guide on later launches.
	 */
	public void displayMainFragmentFirstTime() {
		displayMainFragment();
		getActionBar().show();
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		moneyView.setVisibility(View.VISIBLE);
		SharedPreferences inst = getSharedPreferences("installatin", Context.MODE_PRIVATE);
		inst.edit().putBoolean("first_time", true).commit();
	}
    
    /**
     * First step of the chain. It fills the inventory lists and then requests bids. That request
     * is sent even when parsing fails, because it comes after the catch.
     */
    Response.Listener<String> inventoryListener =  new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {	
			if (!isFinished) {			
				Log.i("inventoryListener", response);
				
				// Only inventoryList is emptied. fullInventoryList keeps what it already held, and
				// each parsed item is appended to it below.
				StaticData.getInstance().inventoryList.clear();
				
				try {
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("items");
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject actualData = jarray.getJSONObject(i);
						long id = HttpHelper.getLongField(actualData, "id");
						String itemId = HttpHelper.getStringField(actualData, "identifier");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "item_title");
						// The image is the server's file name appended to a fixed base path.
						String image = "http://tradevo.example/assets/uploads/item_images/"
								+  HttpHelper.getStringField(actualData, "image");
						
						InventoryItemClass iClass = new InventoryItemClass(id, itemId, title, desc, image);
						
						iClass.gameId = HttpHelper.getIntField(actualData, "game_id");
						iClass.currencyId = HttpHelper.getIntField(actualData, "currency_identifier");
						iClass.currencyName = HttpHelper.getIntField(actualData, "currency_name");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.marketValue = HttpHelper.getIntField(actualData, "marketvalue");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						
						// StaticData.itemId and itemQuantity are parallel arrays. Example: itemId
						// {"gem","coin"} with itemQuantity {0,3} gives a response item "COIN"
						// quantity 3 and lists it, while "gem" gets 0 and goes only into
						// fullInventoryList. An item matched by two entries is listed twice.
						String[] permIds =  StaticData.getInstance().itemId;
						for(int j = 0; j<permIds.length; j++){
							if(permIds[j].equalsIgnoreCase(iClass.itemId)){
								iClass.quantity = StaticData.getInstance().itemQuantity[j];
								if(iClass.quantity > 0){
									StaticData.getInstance().inventoryList.add(iClass);
								}
							}
						}
						
						// Every parsed item is kept here, whatever its quantity. winListener reads
						// this list to find titles.
						StaticData.getInstance().fullInventoryList.add(iClass);
					}
				} catch (JSONException e) {
					// A malformed entry stops the loop, and the items parsed before it stay in the
					// lists.
					e.printStackTrace();
				}
				
				reLoadAdapter();
				
				httpHelper.sendBidItem(new BidListener(), new BidErrorListener(DorreTroWidget.this.context));				
			}
		}
	};
	
	/**
	 * Creates new listeners on each run, so each refresh walks the whole chain from bids onward.
	 */
	Runnable sendBidRunnable = new Runnable() {
		
		@Override
		public void run() {
			httpHelper.sendBidItem(new BidListener(), new BidErrorListener(DorreTroWidget.this.context));
		}
	};
	
	/**
	 * Sets the text as given, without reading or changing StaticData.
	 */
	void updateCredit(String credit){
		if(creditText != null)
			creditText.setText(credit);
	}
	
	/**
	 * Syncs the server's active bids with locally stored rows where the user is highest bidder,
	 * reports bids the user has lost the lead on, and then requests wins.
	 */
	class BidListener implements Response.Listener<String> {
		
		@Override
		public void onResponse(String response) {	
			// Once isFinished is set, the response is dropped and the chain stops here.
			if (!isFinished) {			
				// Cleared before parsing, so a JSON or SQL failure leaves only the items added
				// before it.
				StaticData.getInstance().myBidList.clear();
				Log.i("BidListener", response);	
				DataBaseHelper dbHelper = DataBaseHelper.getHelper(DorreTroWidget.this.context);
				List<BidItemClass> outBidList = new ArrayList<BidItemClass>();
				try {
					Dao<BidItemClass, Integer> bidListDao = dbHelper
							.getBidItemDao();
					// The rows the user led on at the last sync. Each server item is compared with
					// them by dorreTroId.
					List<BidItemClass> winningItems = bidListDao.queryForEq("highestBidderId", HttpHelper.userID);
					
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("active_bid_items");
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject actualData = jarray.getJSONObject(i);
						long id = HttpHelper.getLongField(actualData, "id");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "title");					
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						String image = "http://tradevo.example/assets/uploads/item_images/"
								+  HttpHelper.getStringField(actualData, "item_image");
						
						BidItemClass iClass = new BidItemClass(id, itemId, title, desc, image);
						
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						// The server sends flags as integers. Only exactly 1 counts as true.
						if (HttpHelper.getIntField(actualData, "buy_it_now_only") == 1)
							iClass.buyItNowBool = true;
						else
							iClass.buyItNowBool = false;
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
						if (HttpHelper.getIntField(actualData, "use_of_charges") == 1)
							iClass.useOfCharges = true;
						else
							iClass.useOfCharges = false;
						iClass.escrow = HttpHelper.getStringField(actualData, "escrow");
						iClass.highestBid = HttpHelper.getIntField(actualData, "highest_bid");
						iClass.highestBidderName = HttpHelper.getStringField(actualData, "highest_bidder_name");
						iClass.highestBidderId = HttpHelper.getLongField(actualData, "highest_bidder_id");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.didUserBid = HttpHelper.getBoolField(actualData, "did_user_bid");
							
						// Inactive items are neither listed nor compared, so stored rows for them
						// stay untouched.
						if (iClass.active == 1) {
							Log.i("BidLog", iClass.dorreTroId + "");
							// A new lead is stored once, matched by dorreTroId, so repeated
							// responses add no duplicates.
							if (iClass.highestBidderId == HttpHelper.userID) {
								boolean isItemInWinList = false;
								for(BidItemClass bic : winningItems){
									if(bic.dorreTroId == iClass.dorreTroId){
										isItemInWinList = true;
									}
								}
								
								if(!isItemInWinList){
									bidListDao.create(iClass);
								}
							}
							else 
							{			
								// Example: a stored row with dorreTroId 42, and the server reports
								// item 42 led by id 7 while userID is 5. The row is deleted and
								// its title goes into the outbid dialog.
								for(BidItemClass icl : winningItems){
									if(icl.dorreTroId == iClass.dorreTroId){
										bidListDao.delete(icl); 
										outBidList.add(icl);
									}
								}
							}
							// Every active item is listed, led or not.
							StaticData.getInstance().myBidList.add(iClass);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				reLoadAdapter();
				// Wins are requested only when context is non-null; otherwise the refresh chain
				// ends here.
				if (DorreTroWidget.this.context != null) {
					if (!outBidList.isEmpty()) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DorreTroWidget.this.context);
				 			alertDialogBuilder.setTitle("You've been outbid on ");
				 		// Titles are joined with ", " and no trailing separator:
				 		// ["Sword","Shield"] gives "Sword, Shield".
				 		String outstr = "";
				 		for(int i = 0; i< outBidList.size(); i++){
				 			if(i == outBidList.size() - 1){
				 				outstr += outBidList.get(i).title;
				 			}
				 			else{
				 				outstr += outBidList.get(i).title + ", ";
				 			}
				 		}
				 			alertDialogBuilder
				 				.setMessage(outstr)
				 				.setCancelable(false)
				 			.setNegativeButton("No",new DialogInterface.OnClickListener() 
				             {
				                 @Override
				                 public void onClick(DialogInterface dialog,int id) {
				                         dialog.cancel();
				                 }
				             });
				 			
				 		AlertDialog alertDialog = alertDialogBuilder.create();
				 		alertDialog.show();
				 		outBidList.clear();
					}
					// The chain goes on to wins whether or not the dialog was shown.
					httpHelper.sendWins(winListener, new WinErrorListener(DorreTroWidget.this.context));
				}
			}
		}
	}

	/**
	 * Like the other error listeners, it shows a dialog that cannot be cancelled, and its button
	 * ends the activity. No further request is sent, so the refresh chain stops.
	 */
	class BidErrorListener implements Response.ErrorListener{
    	Context context;
    	
    	BidErrorListener(Context context){
    		this.context = context;
    	}
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i("BidError", "Network Error");
			error.printStackTrace();
			if(context != null){
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
						.setTitle("Tradevo Server has timed out")
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Calls the activity's finish, since this is an inner class of
								// DorreTroWidget.
								finish();
							}
						}).setCancelable(false);
				alert.show();
			}
		}
		
    }
	
	/**
	 * Applies won items and credits, logs each one as an ActionClass row, and then either sends a
	 * confirmation or requests the buy list directly.
	 */
	Response.Listener<String> winListener = new Response.Listener<String>() {
		
		@Override
		public void onResponse(String response) {
			if (!isFinished) {	
				Log.i("WinListener", response);
				// Set only after sendOfflineWonConfirm. It decides below whether this listener or
				// winConfirmListener requests the buy list.
				boolean confirmSent = false;
				
				try {					
					JSONObject jobject = new JSONObject(response);
					// A non-zero "error" skips all processing, and control goes straight to the
					// buy list request.
					if (HttpHelper.getIntField(jobject, "error") == 0) {
						JSONArray jarray = jobject.getJSONArray("items");

						String itemCSV = "";
						String strCredit = "";
						String itemNameCSV = "";
						
						// If getActionDao fails, actionDao stays null.
						Dao<ActionClass, Integer> actionDao = null;
						try {
							actionDao = DataBaseHelper.getHelper(DorreTroWidget.this.context).getActionDao();
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						// Each won item is applied at once, and its id is appended to itemCSV with
						// a trailing comma that is trimmed before the confirmation.
						for (int i = 0; i < jarray.length(); i++) {
							ActionClass ac = new ActionClass();
							ac.type = "Item";
							JSONObject actualData = jarray.getJSONObject(i);
							String id = HttpHelper.getStringField(actualData, "id");
							String itemId = HttpHelper.getStringField(actualData, "item_identifier");
							int itemQuantity = HttpHelper.getIntField(actualData, "quantity");
							// No null check here, unlike onActivityResult, so
							// onItemQuantityChangeListener must be set.
							onItemQuantityChangeListener.onItemQuantityChange(itemId, itemQuantity);
							StaticData.getInstance().updateInventory(itemId, itemQuantity);
							itemCSV += id + ",";
							// For item rows, transactionMoney holds the quantity won.
							ac.transactionMoney = itemQuantity;
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							String currentDateandTime = sdf.format(new Date());
							ac.timestamp = currentDateandTime;
							// The title comes from the first case-insensitive itemId match in
							// fullInventoryList. With no match, ac.name stays unset and nothing is
							// added to itemNameCSV.
							for(InventoryItemClass iClass : StaticData.getInstance().fullInventoryList){
								if(iClass.itemId.equalsIgnoreCase(itemId)){
									itemNameCSV += iClass.title + ", ";
									ac.name = iClass.title;
									break;
								}
							}
							
							try {
								actionDao.create(ac);
							} catch (SQLException e2) {
								e2.printStackTrace();
							}							
						}
						
						// escrow_credits arrives as a string and is parsed as an int. Example:
						// [{id "7", "20"}, {id "9", "5"}] gives finalCredit 25 and strCredit
						// "7,9,", which becomes "7,9" below.
						JSONArray jarrayCredit = jobject.getJSONArray("currency");						
						int finalCredit = 0;
						for (int i = 0; i < jarrayCredit.length(); i++) {
							ActionClass ac = new ActionClass();
							ac.type = "Credit";
							JSONObject actualData = jarrayCredit.getJSONObject(i);
							String id = HttpHelper.getStringField(actualData, "id");
							String credit = HttpHelper.getStringField(actualData, "escrow_credits");
							ac.name = ActionClass.RECEIVED;
							ac.transactionMoney = Integer.parseInt(credit);
							finalCredit += Integer.parseInt(credit);
							strCredit += id + ",";
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							String currentDateandTime = sdf.format(new Date());
							ac.timestamp = currentDateandTime;
							try {
								actionDao.create(ac);
							} catch (SQLException e2) {
								e2.printStackTrace();
							}	
						}
						
						// Nothing is applied or confirmed when both arrays are empty.
						if (itemCSV.length() > 0 || strCredit.length() > 0) {
							StaticData.getInstance().updateCredit(finalCredit);
							// The credit in StaticData is updated even without a listener. The
							// listener call and the dialog require one.
							if(onCreditChangeListener != null){
								onCreditChangeListener.onCreditChange(finalCredit);
								if(DorreTroWidget.this.context != null){
									String msg = "";
									// With finalCredit 0, the message lists only the item names.
									if(finalCredit > 0){
										msg = finalCredit + " credit received! ";
									}
									if(itemNameCSV.length() > 0){
										msg += itemNameCSV + " received!";
									}
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DorreTroWidget.this.context);
						 			alertDialogBuilder.setTitle("Update!");
						 			alertDialogBuilder
						 				.setMessage(msg)
						 				.setCancelable(false)
						 			.setNegativeButton("Yes!",null);
						 			AlertDialog alertDialog = alertDialogBuilder.create();
						 			alertDialog.show();
								}
							}
							if(creditText != null)
								creditText.setText(StaticData.getInstance().currentCredit + "");
							// An empty list is sent as "0"; otherwise the trailing comma is
							// removed. Example: "12,15," becomes "12,15".
							if (itemCSV.length() == 0) {
								itemCSV = "0";
							} else {
								itemCSV = itemCSV.substring(0, itemCSV.length() - 1);
							}
							if (strCredit.length() == 0) {
								strCredit = "0";
							} else {
								strCredit = strCredit.substring(0, strCredit.length() - 1);
							}	
							
							// The error listener receives the item ids and the credit total as a
							// string, not the credit ids.
							httpHelper.sendOfflineWonConfirm(itemCSV, strCredit, winConfirmListener, new WinConfirmErrorListener(DorreTroWidget.this.context, itemCSV, finalCredit + ""));
							confirmSent = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The buy list is requested here whatever the outcome above, including malformed
				// JSON or a non-zero error, unless a confirmation was sent; winConfirmListener
				// requests it after that.
				reLoadAdapter();
				if (!confirmSent)
					httpHelper.sendBuyItem(new BuyListener(), new BuyErrorListener(DorreTroWidget.this.context));
			}
		}
	};
	
	class WinErrorListener implements Response.ErrorListener{
		Context context;
    	
    	WinErrorListener(Context context){
    		this.context = context;
    	}
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i("WinError", "Network Error");
			error.printStackTrace();
			if(context != null){
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
				.setTitle("Tradevo Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false);
				alert.show();
			}
		}
    }
	
	/**
	 * Runs only after a successful confirmation. The response is logged, and the buy list request
	 * continues the chain.
	 */
	Response.Listener<String> winConfirmListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			if (!isFinished) {	
				Log.i("WinConfirmListener", response);
				
				if (DorreTroWidget.this.context != null) {			
					httpHelper.sendBuyItem(new BuyListener(), new BuyErrorListener(DorreTroWidget.this.context));
				}
			}
		}
	};
	
	/**
	 * Stores the ids and credit it was given, but onErrorResponse only shows the closing dialog.
	 */
	class WinConfirmErrorListener implements Response.ErrorListener {
    	String itemCSV;
    	String creditCSV;
    	Context context;
    	
    	WinConfirmErrorListener(Context context, String item, String credit){
    		this.context = context;
    		itemCSV = item;
    		creditCSV = credit;
    	}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i("WinConfirmError", "Network Error");
			error.printStackTrace();
			if(context != null){
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
				.setTitle("Tradevo Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false);
				alert.show();
			}
		}
    	
    }
	
	class InventoryErrorListener implements Response.ErrorListener{
		Context context;
    	
    	InventoryErrorListener(Context context){
    		this.context = context;
    	}
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i("InventoryError", "Network Error");
			error.printStackTrace();
			if(context != null){
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
				.setTitle("Tradevo Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false);
				alert.show();
			}
		}
    }

	class BuyErrorListener implements Response.ErrorListener{
		Context context;
    	
    	BuyErrorListener(Context context){
    		this.context = context;
    	}
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i("BuyError", "Network Error");
			error.printStackTrace();
			if(context != null){
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
				.setTitle("Tradevo Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false);
				alert.show();
			}
		}
    }

	class SellErrorListener implements Response.ErrorListener{
		Context context;
    	
    	SellErrorListener(Context context){
    		this.context = context;
    	}
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i("SellError", "Network Error");
			error.printStackTrace();
			if(context != null){
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
				.setTitle("Tradevo Server has timed out")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false);
				alert.show();
			}
		}
    }

	/**
	 * Final step of the chain. It refills the buy and sell lists, ends the first loading screen,
	 * and schedules the next bid refresh.
	 */
	class BuyListener implements Response.Listener<String> {
		// when set, the bid refresh is not rescheduled afterwards
		private boolean singleRun = false;

		/**
		 * The no-argument form is the one used in the chain, so it always reschedules.
		 */
		BuyListener(){
			singleRun = false;
		}

		BuyListener(boolean single){
			singleRun = single;
		}
		
		@Override
		public void onResponse(String response) {	
			if (!isFinished) {			
				// Both lists are rebuilt from this response alone.
				StaticData.getInstance().buyList.clear();
				StaticData.getInstance().sellList.clear();
				Log.i("BuyListener", response);	
				
				try {
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("itemsforsell");
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject actualData = jarray.getJSONObject(i);						
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						long id = HttpHelper.getLongField(actualData, "id");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "title");
						String image = "http://tradevo.example/assets/uploads/item_images/"
								+  HttpHelper.getStringField(actualData, "item_image");
						
						BidItemClass iClass = new BidItemClass(id, itemId, title, desc, image);
						
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						if (HttpHelper.getIntField(actualData, "buy_it_now_only") == 1)
							iClass.buyItNowBool = true;
						else
							iClass.buyItNowBool = false;
						iClass.buyItNowPrice = HttpHelper.getIntField(actualData, "buy_it_now");
						iClass.created = HttpHelper.getStringField(actualData, "created");
						iClass.currencyId = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						iClass.endDate = HttpHelper.getStringField(actualData, "end_date");
						iClass.gameId = HttpHelper.getIntField(actualData, "game_id");
						iClass.gameItemId = HttpHelper.getIntField(actualData, "game_item_id");
						iClass.increments = HttpHelper.getIntField(actualData, "increments");
						if (HttpHelper.getIntField(actualData, "is_game_user") == 1)
							iClass.isGameUser = true;
						else
							iClass.isGameUser = false;	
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
						if (HttpHelper.getIntField(actualData, "use_of_charges") == 1)
							iClass.useOfCharges = true;
						else
							iClass.useOfCharges = false;
						
						StaticData.getInstance().buyList.add(iClass);
						Log.i("morgan", iClass.sellerName + " " + HttpHelper.userName);
						// sellList holds the active listings whose seller name equals
						// HttpHelper.userName, ignoring case.
						if(iClass.sellerName.equalsIgnoreCase(HttpHelper.userName) && iClass.active == 1){
							StaticData.getInstance().sellList.add(iClass);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (DorreTroWidget.this.context != null) {
					// Only the first response gets here, because the flag is cleared at once. If
					// the timer has not fired yet, initialRunnable will do the reveal.
					if (initialLoadingVisible) {
						initialLoadingVisible = false;
						// Same choice between guide and list as initialRunnable, but moneyView
						// appears without the fade.
						if (timesUp) {
							SharedPreferences inst = getSharedPreferences("installatin", Context.MODE_PRIVATE);
							if (!inst.getBoolean("first_time", false)) {
								Log.i("MORGAN", "GUIDe");
								displayGuideFragment();
							}
							else {
								Log.i("MORGAN", "no guide");
								displayMainFragment();
								getActionBar().show();
								mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
								moneyView.setVisibility(View.VISIBLE);
							}
						}
					}
					// The reschedule happens even when parsing failed, so a bad buy response does
					// not stop the periodic refresh.
					if (!singleRun && fragmentWrapper != null) {
						fragmentWrapper.postDelayed(sendBidRunnable, 40000);
					}
				}
			}
		}
	}
	
	/**
	 * Same parsing as BuyListener. It does not touch the loading state or reschedule; it only
	 * redraws the list.
	 */
	class SingleBuyListener implements Response.Listener<String> {
		
		@Override
		public void onResponse(String response) {	
			if (!isFinished) {			
				StaticData.getInstance().buyList.clear();
				StaticData.getInstance().sellList.clear();
				Log.i("BuyListener", response);	
				
				try {
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("itemsforsell");
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject actualData = jarray.getJSONObject(i);						
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						long id = HttpHelper.getLongField(actualData, "id");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "title");
						String image = "http://tradevo.example/assets/uploads/item_images/"
								+  HttpHelper.getStringField(actualData, "item_image");
						
						BidItemClass iClass = new BidItemClass(id, itemId, title, desc, image);
						
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						if (HttpHelper.getIntField(actualData, "buy_it_now_only") == 1)
							iClass.buyItNowBool = true;
						else
							iClass.buyItNowBool = false;
						iClass.buyItNowPrice = HttpHelper.getIntField(actualData, "buy_it_now");
						iClass.created = HttpHelper.getStringField(actualData, "created");
						iClass.currencyId = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.deposit = HttpHelper.getIntField(actualData, "deposit");
						iClass.endDate = HttpHelper.getStringField(actualData, "end_date");
						iClass.gameId = HttpHelper.getIntField(actualData, "game_id");
						iClass.gameItemId = HttpHelper.getIntField(actualData, "game_item_id");
						iClass.increments = HttpHelper.getIntField(actualData, "increments");
						if (HttpHelper.getIntField(actualData, "is_game_user") == 1)
							iClass.isGameUser = true;
						else
							iClass.isGameUser = false;	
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
						if (HttpHelper.getIntField(actualData, "use_of_charges") == 1)
							iClass.useOfCharges = true;
						else
							iClass.useOfCharges = false;
						
						StaticData.getInstance().buyList.add(iClass);
						if(iClass.sellerName.equalsIgnoreCase(HttpHelper.userName) && iClass.active == 1){
							StaticData.getInstance().sellList.add(iClass);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				reLoadAdapter();
			}
		}
	}
	
	/**
	 * Same sync as BidListener but standalone: it does not request wins, and its button reads
	 * "Nooo".
	 */
	class SingleBidListener implements Response.Listener<String> {
		
		@Override
		public void onResponse(String response) {	
			// Gated on context rather than isFinished, so it still processes responses after
			// onBackPressed as long as context is non-null.
			if (DorreTroWidget.this.context != null) {			
				StaticData.getInstance().myBidList.clear();
				Log.i("BidListener", response);	
				DataBaseHelper dbHelper = DataBaseHelper.getHelper(DorreTroWidget.this.context);
				List<BidItemClass> outBidList = new ArrayList<BidItemClass>();
				try {
					Dao<BidItemClass, Integer> bidListDao = dbHelper
							.getBidItemDao();
					List<BidItemClass> winningItems = bidListDao.queryForEq("highestBidderId", HttpHelper.userID);
					
					JSONObject jobject = new JSONObject(response);
					JSONArray jarray = jobject.getJSONArray("active_bid_items");
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject actualData = jarray.getJSONObject(i);
						long id = HttpHelper.getLongField(actualData, "id");
						String desc = HttpHelper.getStringField(actualData, "description");
						String title = HttpHelper.getStringField(actualData, "title");					
						String itemId = HttpHelper.getStringField(actualData, "item_identifier");
						String image = "http://tradevo.example/assets/uploads/item_images/"
								+  HttpHelper.getStringField(actualData, "item_image");
						
						BidItemClass iClass = new BidItemClass(id, itemId, title, desc, image);
						
						iClass.reserve = HttpHelper.getIntField(actualData, "reserve");
						iClass.active = HttpHelper.getIntField(actualData, "active");
						iClass.bids = HttpHelper.getIntField(actualData, "bids");
						if (HttpHelper.getIntField(actualData, "buy_it_now_only") == 1)
							iClass.buyItNowBool = true;
						else
							iClass.buyItNowBool = false;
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
						if (HttpHelper.getIntField(actualData, "use_of_charges") == 1)
							iClass.useOfCharges = true;
						else
							iClass.useOfCharges = false;
						iClass.escrow = HttpHelper.getStringField(actualData, "escrow");
						iClass.highestBid = HttpHelper.getIntField(actualData, "highest_bid");
						iClass.highestBidderName = HttpHelper.getStringField(actualData, "highest_bidder_name");
						iClass.highestBidderId = HttpHelper.getLongField(actualData, "highest_bidder_id");
						iClass.currencyIdentifier = HttpHelper.getStringField(actualData, "currency_identifier");
						iClass.didUserBid = HttpHelper.getBoolField(actualData, "did_user_bid");
							
						if (iClass.active == 1) {
							Log.i("BidLog", iClass.dorreTroId + "");
							if (iClass.highestBidderId == HttpHelper.userID) {
								boolean isItemInWinList = false;
								for(BidItemClass bic : winningItems){
									if(bic.dorreTroId == iClass.dorreTroId){
										isItemInWinList = true;
									}
								}
								
								if(!isItemInWinList){
									bidListDao.create(iClass);
								}
							}
							else 
							{			
								for(BidItemClass icl : winningItems){
									if(icl.dorreTroId == iClass.dorreTroId){
										bidListDao.delete(icl); 
										outBidList.add(icl);
									}
								}
							}
							StaticData.getInstance().myBidList.add(iClass);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				reLoadAdapter();
				
					// The outbid dialog is built exactly as in BidListener, and outBidList is not
					// cleared afterwards because it is local to this call.
					if (!outBidList.isEmpty()) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DorreTroWidget.this.context);
				 			alertDialogBuilder.setTitle("You've been outbid on ");
				 		String outstr = "";
				 		for(int i = 0; i< outBidList.size(); i++){
				 			if(i == outBidList.size() - 1){
				 				outstr += outBidList.get(i).title;
				 			}
				 			else{
				 				outstr += outBidList.get(i).title + ", ";
				 			}
				 		}
				 			alertDialogBuilder
				 				.setMessage(outstr)
				 				.setCancelable(false)
				 			.setNegativeButton("Nooo",new DialogInterface.OnClickListener() 
				             {
				                 @Override
				                 public void onClick(DialogInterface dialog,int id) {
				                         dialog.cancel();
				                 }
				             });
				 			
				 		AlertDialog alertDialog = alertDialogBuilder.create();
				 		alertDialog.show();
					}
				}
			}
	}
}
