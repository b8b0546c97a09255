/*
 * Supplies list rows from StaticData's inventoryList, which every call reads again, so count,
 * items and rows follow that list's current contents. getView inflates a row layout only when no
 * view is recycled and keeps the row's child views in a ViewHolder tag, then fills title, market
 * value, quantity and icon for the position. Row backgrounds are picked at random from four corner
 * shapes.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

class InventoryListAdapter extends BaseAdapter{

	ArrayList<Integer> backgroundArray = new ArrayList<Integer>();
	private LayoutInflater mInflater;
	private ImageLoader mLoader;
    private RequestQueue requestQ;
    String packageName;
	Resources res;
	
	public InventoryListAdapter(Context context){
		packageName = context.getPackageName();
		res = context.getResources();
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter builds its own disk-backed image loader on the shared request queue.
        requestQ = new HttpHelper(context, BaseActivity.DEV_MODE).getRequestQueue();
        mLoader = new ImageLoader(requestQ, new DiskBitmapCache(context));
        
		// The order of these four ids does not matter because one is drawn at random for each row.
		backgroundArray.add(res.getIdentifier("shape_white_bl", "drawable", packageName));
		backgroundArray.add(res.getIdentifier("shape_white_br", "drawable", packageName));
		backgroundArray.add(res.getIdentifier("shape_white_ul", "drawable", packageName));
		backgroundArray.add(res.getIdentifier("shape_white_ur", "drawable", packageName));
	}
	
	public int getCount() {
		// A change to the list shows in the view only after the adapter is told its data changed.
		return StaticData.getInstance().inventoryList.size();
	}
	
	public InventoryItemClass getIClass(int position){
		return StaticData.getInstance().inventoryList.get(position);
	}
	
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder;
		// A recycled view already carries its ViewHolder, so only a fresh inflate does the id
		// lookups.
		if(view == null){
			view = mInflater.inflate(res.getIdentifier("inventory_item_new", "layout", packageName), null);
			viewHolder = new ViewHolder();
			
			viewHolder.wrapper = (LinearLayout)view.findViewById(res.getIdentifier("bidwrapper", "id", packageName));
			viewHolder.title = (TextView)view.findViewById(res.getIdentifier("itemnametext", "id", packageName));
			viewHolder.icon = (NetworkImageView)view.findViewById(res.getIdentifier("icon", "id", packageName));
			viewHolder.description = (TextView)view.findViewById(res.getIdentifier("itemdescription", "id", packageName));
			viewHolder.marketvalue = (TextView)view.findViewById(res.getIdentifier("highestbid", "id", packageName));
			viewHolder.quantity = (TextView)view.findViewById(res.getIdentifier("quantity", "id", packageName));
			
			view.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)view.getTag();
		}
		InventoryItemClass iClass = StaticData.getInstance().inventoryList.get(position);
		// Math.random() * 4 falls in [0, 4) and the cast truncates it to 0 to 3; for example 0.8
		// gives 3.2, then 3 (shape_white_ur). A recycled row can get a different shape each time
		// it is bound.
		viewHolder.wrapper.setBackgroundResource(backgroundArray.get((int)(Math.random()*backgroundArray.size())));
		viewHolder.title.setText(iClass.title);
		// Prefixing "" makes the int a string; setText with a bare int would be taken as a
		// resource id.
		viewHolder.marketvalue.setText(""+iClass.marketValue);
		viewHolder.quantity.setText("Q : "+iClass.quantity);
        // Set on every bind, so the description never shows, whatever a recycled view held before.
        viewHolder.description.setVisibility(View.GONE);
        viewHolder.icon.setImageUrl(iClass.gameImage, mLoader);
		return view;
	}
	
	class ViewHolder{
		LinearLayout wrapper;
		TextView title;
		NetworkImageView icon;
		TextView description;
		TextView marketvalue;
		TextView quantity;
	}

	public Object getItem(int position) {
		return StaticData.getInstance().inventoryList.get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable when the list changes.
		return position;
	}
}
