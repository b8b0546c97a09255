/*
 * Shows a sale form for the inventory item that StaticData holds when the activity is created, and
 * turns a checked submit into two chained network requests. onClick checks quantity and prices,
 * asks for confirmation, shows the progress dialog, posts the item through HttpHelper and stores
 * the negated quantity in the static quantityChange. postInventoryListener sends the confirm
 * request only when the first reply's error is 0, and postConfirmListener logs a "Sale" action in
 * the local database before finishing with the outcome. errorListener serves both requests. Every
 * layout, view and string is found by name through getIdentifier with the app's package name.
 */
package com.dorretro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale form for the item held in StaticData.inventoryItem. Submitting posts the item, then sends a
 * confirm request. The result intent's "from" extra is 0 on back, 3 after the confirm reply or a
 * refused post, and 6 on a network error.
 */
public class InventoryItemActivity extends FragmentActivity implements View.OnClickListener{
	// negated quantity of the last item put up for sale
	static int quantityChange;
	SWProgressDialog swDialog;
	InventoryItemClass currentItem;
    NetworkImageView icon;
    TextView itemName;
    EditText startPrice;
    EditText buyPrice;
    EditText reservePrice;
    Spinner timeSpinner;
    NumberPickerCalvin numberPicker;
    Button submit;
	private ImageLoader mLoader;
    private RequestQueue requestQ;
    Resources res;
    String packageName;
    HttpHelper httpHelper;
    int pos;
    /**
     * Sent unchanged as auction_end_time, so it stays empty unless a spinner callback has set it
     * before the sale is confirmed.
     */
    String auctionTime="";

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        res = getResources();
        packageName = getPackageName();

    	swDialog = new SWProgressDialog();
    	
    	// getIdentifier returns 0 for an unknown name, so a renamed resource shows up only when
    	// its view or string is first used.
    	setContentView(res.getIdentifier("sell_item", "layout", packageName));
    	getActionBar().setBackgroundDrawable(getResources().getDrawable(res.getIdentifier("texturebackground", "drawable", packageName)));
    	
    	// This one HttpHelper queues both sale requests, and its request queue also feeds the icon
    	// loader below.
    	httpHelper = new HttpHelper(this, BaseActivity.DEV_MODE);
        requestQ = httpHelper.getRequestQueue();
        mLoader = new ImageLoader(requestQ, new DiskBitmapCache(this));
        
        // Read once here; the confirm request, the logged action and the result intent all reuse
        // this same object.
        currentItem = StaticData.getInstance().inventoryItem;
        icon = (NetworkImageView) findViewById(res.getIdentifier("gameimageicon", "id", packageName));
        itemName = (TextView) findViewById(res.getIdentifier("itemnametext", "id", packageName));
        numberPicker = (NumberPickerCalvin) findViewById(res.getIdentifier("numberPickerCalvin1", "id", packageName));
        
        startPrice = (EditText) findViewById(res.getIdentifier("startpriceedit", "id", packageName));
        buyPrice = (EditText) findViewById(res.getIdentifier("buypriceedit", "id", packageName));
        reservePrice = (EditText) findViewById(res.getIdentifier("reservepriceedit", "id", packageName));
        timeSpinner = (Spinner) findViewById(res.getIdentifier("timeselectspinner", "id", packageName));
        ArrayAdapter<String> spinnerArrayAdapter;
        // The mapping in onItemSelected goes by position alone, so whichever array is shown must
        // list its six durations in the order of those cases.
        if(BaseActivity.DEV_MODE){
        	spinnerArrayAdapter = new  ArrayAdapter<String>(this, res.getIdentifier("simple_spinner_dropdown_item", "layout", packageName), res.getStringArray(res.getIdentifier("auctiontime_dev", "array", packageName))); 
        }else{
        	spinnerArrayAdapter = new  ArrayAdapter<String>(this, res.getIdentifier("simple_spinner_dropdown_item", "layout", packageName), res.getStringArray(res.getIdentifier("auctiontime", "array", packageName))); 
        }
        timeSpinner.setAdapter(spinnerArrayAdapter);
        
        TextView quantityText = (TextView)findViewById(res.getIdentifier("quantity", "id", packageName));
        quantityText.setText(getString(res.getIdentifier("quantity_colon", "string", packageName))+currentItem.quantity);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

        	public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
        			long arg3) {
        		// auction duration in days
        		switch(pos){
        		case 0:
        			auctionTime="0.0013";
        			break;
        		case 1:
        			auctionTime="0.00347";
        			break;
        		case 2:
        			auctionTime="0.083";
        			break;
        		case 3:
        			auctionTime="0.33";
        			break;
        		case 4:
        			auctionTime="1";
        			break;
        		case 5:
        			auctionTime="2";
        			break;
        		}
        	}

        	public void onNothingSelected(AdapterView<?> arg0) {
        		// The fallback is the same value that position 2 gives.
        		auctionTime="0.083";
        	} 
        });
        
        submit = (Button)findViewById(res.getIdentifier("submit", "id", packageName));
        
        icon.setImageUrl(currentItem.gameImage, mLoader);
        itemName.setText(currentItem.title);
        
        submit.setOnClickListener(this);
    }

    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Back carries no "result" extra, so a caller tells a closed form from a sale attempt by
     * "from" alone.
     */
    public void onBackPressed(){
    	Intent intent=new Intent();
    	intent.putExtra("from", 0);
		this.setResult(RESULT_OK, intent);
		this.finish();
    }
	
	/**
	 * Reply to the first post. Only error 0 leads on to the confirm request; any other value, or a
	 * reply that is not JSON, ends the activity with from=3 and result 0.
	 */
	Response.Listener<String> postInventoryListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			try {
				JSONObject responseJson=new JSONObject(response);
				int error=responseJson.getInt("error");
				if(error==0){
					// Quantity and start price are read again from the widgets when the reply
					// arrives, not taken from the first request's map.
					int quantity =numberPicker.getAmount();
					int startprice= StaticFunction.parseInteger(startPrice.getText().toString());

					
					Map<String, String> map = new HashMap<String, String>();
					map.put("item_id", String.valueOf(currentItem.dorreTroId));
					map.put("starting_bid", String.valueOf(startprice));
					map.put("quantity", String.valueOf(quantity));

					httpHelper.postInventoryConfirm(map, postConfirmListener, errorListener);
					// Returning here leaves the progress dialog open; postConfirmListener or
					// errorListener dismisses it later.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached for a nonzero error or a reply that is not JSON; isAdded avoids dismissing a
			// dialog fragment that is not attached.
			if(swDialog.isAdded()){
				swDialog.dismiss();
			}
			InventoryItemActivity.this.setResult(RESULT_OK, new Intent().putExtra("from", 3).putExtra("result", 0));
			InventoryItemActivity.this.finish();
		}
	};

	Response.Listener<String> postConfirmListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			if(swDialog.isAdded()){
				swDialog.dismiss();
			}
			try { 
				// The action is written before the reply is parsed, so a "Sale" row is stored even
				// when the confirm reply reports an error or is not JSON.
				Dao<ActionClass, Integer> actionDao = DataBaseHelper.getHelper(InventoryItemActivity.this).getActionDao();
				ActionClass actionClass = new ActionClass();
				actionClass.type = "Sale";
				actionClass.name = currentItem.title;
				// quantityChange holds the negated count, so negating again logs the positive
				// count: selling 3 stores -3 and logs 3.
				actionClass.transactionMoney = quantityChange*-1;
				// Day/month/year with 24-hour time, in the device's default time zone.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				actionClass.timestamp = df.format(new Date());
				actionDao.create(actionClass);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			
			Intent intent=new Intent();
	    	intent.putExtra("from", 3);
			try {
				JSONObject responseJson=new JSONObject(response);
				int error=responseJson.getInt("error");
				// On success the caller gets itemId (not the dorreTroId that was posted) and the
				// negative count, e.g. -3 for three items. If the reply is not JSON, the intent
				// carries from=3 with no "result" extra.
				if(error==0){
					intent.putExtra("result", 1);
					intent.putExtra("item_id", currentItem.itemId);
					intent.putExtra("quantity", quantityChange);
				}else{
					intent.putExtra("result", 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			InventoryItemActivity.this.setResult(RESULT_OK, intent);
			InventoryItemActivity.this.finish();
		}
	};
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onClick(View v) {
		// Only the submit button is handled, compared with the id resolved by name.
		if (v.getId() == res.getIdentifier("submit", "id", packageName)){
			int quantity =numberPicker.getAmount();
			String startPriceString = startPrice.getText().toString();
			int startPriceInteger = StaticFunction.parseInteger(startPriceString);
			// A buy price of -1 counts as "no buy-it-now" in both the check below and the posted
			// map.
			int buyprice= StaticFunction.parseInteger(buyPrice.getText().toString());
			
			// A userID of -1 opens the login dialog instead of checking the form.
			if(HttpHelper.userID != -1){
				// Rejects a quantity of 0 or less, an empty or below-20 start price, and a buy
				// price from 0 to 19. For example, start "25" with buy "10" fails because !(10 >=
				// 20 || 10 < 0) is true, while start "25" with buy "30" passes.
				if(quantity <= 0 || startPriceString.isEmpty() || startPriceInteger < 20 || !(buyprice >= 20 || buyprice < 0)){
	        		AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(res.getIdentifier("put_item_sale", "string", packageName)));
					// The price message covers the start-price and buy-price cases; a zero
					// quantity or an empty start string with acceptable prices gets the generic
					// not_complete text.
					if(startPriceInteger < 20 || (buyprice >= 0 && buyprice < 20)){
						alert.setMessage("The prices has to be more than 20!");							
					}else{
						alert.setMessage(getString(res.getIdentifier("not_complete", "string", packageName)));	
					}
					alert.setPositiveButton("ok", null);
					alert.show();
	        	}else{
	        		AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(res.getIdentifier("put_item_sale", "string", packageName)));
					alert.setMessage(getString(res.getIdentifier("confirm_sale", "string", packageName)));
					alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						// Prices are read again when the user confirms; reserve has no minimum and
						// is left out when its parse gives -1.
						int startprice=StaticFunction.parseInteger(startPrice.getText().toString());
						int reserveprice= StaticFunction.parseInteger(reservePrice.getText().toString());
						// An unparsed start price and a quantity larger than the stock share the
						// not_enough message; for example, picking 5 with 3 held ends here and
						// nothing is posted.
						if(startprice == -1){
							Toast.makeText(InventoryItemActivity.this, getString(res.getIdentifier("not_enough", "string", packageName)), 
									Toast.LENGTH_SHORT).show();
						}else if(quantity>currentItem.quantity){
								Toast.makeText(InventoryItemActivity.this, getString(res.getIdentifier("not_enough", "string", packageName)), 
										Toast.LENGTH_SHORT).show();
						}else{
							Map<String, String> map = new HashMap<String, String>();
							map.put("item_id", String.valueOf(currentItem.dorreTroId));
							map.put("title", currentItem.title);
							map.put("description", currentItem.description);
							map.put("starting_bid", String.valueOf(startprice));
							map.put("quantity", String.valueOf(quantity));
							if(buyprice!=-1){
								map.put("buy_it_now", String.valueOf(buyprice));
								
							}
							if(reserveprice!=-1){
								map.put("reserve", String.valueOf(reserveprice));
							}
							// Deposit is always sent as 0, and auction_end_time is whatever the
							// spinner last set.
							map.put("deposit", String.valueOf(0));
							
							map.put("auction_end_time", auctionTime);
							
							// Shown before posting so that it stays up across both requests until
							// a listener dismisses it.
							swDialog.show(getSupportFragmentManager(), swDialog.getTag());
							
							httpHelper.postInventory(map, postInventoryListener, errorListener);
							// Kept negated in the static field; postConfirmListener reads it for
							// both the logged amount and the result intent.
							quantityChange = quantity*-1;
				            
						}
					}
					});
					alert.setNegativeButton("cancel", null);
					alert.show();
	        	}
			}
			else{
				// A new login dialog is shown each time submit is pressed while userID is -1.
				LoginFragment loginFragment=new LoginFragment();
				loginFragment.show(getSupportFragmentManager(), loginFragment.getTag());
			}
		}
	}
	
	Response.ErrorListener errorListener = new Response.ErrorListener(){
		
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
			// The dialog is dismissed only when the error has a message; the toast and finish
			// happen either way.
			if(error.getMessage() != null){
				try{
					if(swDialog != null && swDialog.isAdded()){
			            swDialog.dismiss();
			        }
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			Toast.makeText(InventoryItemActivity.this, "Sale did not work!", Toast.LENGTH_SHORT).show();			
			
			Intent intent=new Intent();
	    	intent.putExtra("from",6);
			// The only exit that uses RESULT_CANCELED; every other path returns RESULT_OK and
			// reports its outcome through extras.
			InventoryItemActivity.this.setResult(RESULT_CANCELED, intent);
			InventoryItemActivity.this.finish();
		}
	};
}
