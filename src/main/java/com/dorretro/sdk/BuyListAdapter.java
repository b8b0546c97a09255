/*
 * Fills the same row layout and ids as BidListAdapter from a list the caller supplies. Ids are
 * found by name once per new row view and cached in a ViewHolder, and images load through a Volley
 * ImageLoader backed by a DiskBitmapCache. Additions or removals the caller makes to the list
 * appear once the adapter is told its data changed.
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

import java.util.List;

/**
 * Reads the list it is given, StaticData's buyList or sellList, directly. As getIClass shows,
 * that list holds BidItemClass objects, not BuyItemClass. It uses the same row layout and ids as
 * BidListAdapter but never colours the wrapper.
 */
class BuyListAdapter extends BaseAdapter{


	private RequestQueue requestQ;
	private ImageLoader mLoader;
    private LayoutInflater mInflater;

	Context ctx;
	/**
	 * Kept by reference, not copied, so it must be non-null.
	 */
	List<BidItemClass> list;

	class ViewHolder {
        LinearLayout wrapper;
		TextView title;
		TextView description;
		NetworkImageView icon;
		TextView highestBid;
		TextView quantity;

	}
	
	public BidItemClass getIClass(int position) {
	    return list.get(position);
	}

	public BuyListAdapter(Context ctx, List<BidItemClass> list) {
	    this.ctx = ctx;
	    this.list = list;
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh HttpHelper is built only to get its request queue; the ImageLoader and its disk
        // cache belong to this adapter alone.
        requestQ = new HttpHelper(ctx, BaseActivity.DEV_MODE).getRequestQueue();
        mLoader = new ImageLoader(requestQ, new DiskBitmapCache(ctx));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    Resources mResources = parent.getContext().getResources();
    	String mPackageName = parent.getContext().getPackageName();
	    ViewHolder holder;
	    // Recycled rows carry their ViewHolder in the tag, so the id lookups run once per row
	    // view.
	    if (convertView == null) {
	    	int mRowId = mResources.getIdentifier("bidding_item_new", "layout", mPackageName);
	    	convertView = mInflater.inflate(mRowId, null);

	    	int wrapperid = mResources.getIdentifier("bidwrapper", "id", mPackageName);
	    	int titleId = mResources.getIdentifier("itemnametext", "id",mPackageName);
	    	int iconId = mResources.getIdentifier("icon" , "id", mPackageName);
	    	int descriptionId = mResources.getIdentifier("itemdescription","id", mPackageName);
	    	int bidId = mResources.getIdentifier("highestbid" ,"id" ,mPackageName);
	    	int quantityId = mResources.getIdentifier("quantity" ,"id" ,mPackageName);

	    
	    	holder = new ViewHolder();
	    	holder.wrapper = (LinearLayout) convertView.findViewById(wrapperid);
	    	holder.title = (TextView) convertView.findViewById(titleId);
	        holder.icon = (NetworkImageView) convertView.findViewById(iconId);
	        holder.description = (TextView) convertView.findViewById(descriptionId);
	        holder.highestBid = (TextView) convertView.findViewById(bidId);
	        holder.quantity = (TextView) convertView.findViewById(quantityId);
	        
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	    
	    holder.title.setText(list.get(position).title);
	    // highestBidderName must be non-null; a blank name hides the top-bidder line.
	    if(list.get(position).highestBidderName.trim().length()>0)
	    {
	    	holder.description.setVisibility(View.VISIBLE);
	    	String mTopBidderString = "Top Bidder : " + list.get(position).highestBidderName;
	    	holder.description.setText(mTopBidderString);
	    }
	    else
	    {
	    	holder.description.setVisibility(View.GONE);
	    }

	    holder.icon.setImageUrl(list.get(position).gameImage, mLoader);
	    
	    // With no bid above 0, the same view shows the starting price instead. For example,
	    // highestBid 0 with starting_bid 50 gives "Bid Price : 50", while highestBid 75 gives "Top
	    // Bid : 75".
	    if(list.get(position).highestBid>0)
	    
	    {
	    	holder.highestBid.setVisibility(View.VISIBLE);
	    	holder.highestBid.setText("Top Bid : " + list.get(position).highestBid);
	    }
	    else
	    {
	    	
	    	holder.highestBid.setText("Bid Price : " + list.get(position).starting_bid);
	    }
	    // A quantity of 1 or less is hidden; 3 shows "Qty : 3".
	    if(list.get(position).quantity>1)
	    
	    {
	    	holder.quantity.setVisibility(View.VISIBLE);
	    	holder.quantity.setText("Qty : " + list.get(position).quantity);
	    }
	    else
	    {
	    	holder.quantity.setVisibility(View.GONE);
	    }
	    return convertView;
	}
	
	@Override
	public int getCount() {
		return list.size();

	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the caller changes the list.
		return position;
	}
}
