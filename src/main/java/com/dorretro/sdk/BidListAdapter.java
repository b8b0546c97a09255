/*
 * Feeds a ListView from the bid list held by the StaticData singleton. getCount, getItem and
 * getView read that shared list on every call, so rows reflect whatever it holds when the view
 * asks. Row ids are resolved by name at runtime and cached in a ViewHolder, and images load
 * through a Volley ImageLoader backed by a disk cache. The row colour marks items whose highest
 * bidder is not the user id that BaseActivity places in HttpHelper.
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

class BidListAdapter extends BaseAdapter {

	private RequestQueue requestQ;
	private ImageLoader mLoader;
    private LayoutInflater mInflater;

	Context ctx;

	class ViewHolder {
        LinearLayout wrapper;
		TextView title;
		TextView description;
		TextView timeLeft;
		NetworkImageView icon;
		TextView highestBid;
		TextView quantity;

	}
	
	/**
	 * The same lookup as getItem, but typed so callers need no cast.
	 */
	public BidItemClass getIClass(int position) {
	    return StaticData.getInstance().myBidList.get(position);
	}

	public BidListAdapter(Context ctx) {
	    this.ctx = ctx;
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter creates its own image loader and disk cache on the shared request queue.
        requestQ = new HttpHelper(ctx, BaseActivity.DEV_MODE).getRequestQueue();
        mLoader = new ImageLoader(requestQ, new DiskBitmapCache(ctx));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    // Ids are resolved by name only when a new row is inflated. Recycled rows get their
	    // ViewHolder back from the tag, so the lookups run once per row view.
	    if (convertView == null) {
	    	String mPackageName = parent.getContext().getPackageName();
	    	Resources mResources = parent.getContext().getResources();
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
	    
	    // Highlight items where the current user is no longer the top bidder
	    int mRed = parent.getContext().getResources().getIdentifier("shape_red_dark", "drawable", parent.getContext().getPackageName());
	    // Both outcomes set the background because rows are recycled, and a row last shown red
	    // would otherwise stay red. Example: userID 12 with highestBidderId 15 gives red, while 12
	    // with 12 clears the background with resource 0.
	    if(StaticData.getInstance().myBidList.get(position).highestBidderId != HttpHelper.userID){
	    	holder.wrapper.setBackgroundResource(mRed);
	    }
	    else
	    	holder.wrapper.setBackgroundResource(0);
	    
	    holder.title.setText(StaticData.getInstance().myBidList.get(position).title);
	    // A blank or whitespace-only name hides the line.
	    if(StaticData.getInstance().myBidList.get(position).highestBidderName.trim().length()>0)
	    {
	    	holder.description.setVisibility(View.VISIBLE);
	    	String mTopBidderString = "Top Bidder : " + StaticData.getInstance().myBidList.get(position).highestBidderName;
	    	holder.description.setText(mTopBidderString);
	    }
	    else
	    {
	    	holder.description.setVisibility(View.GONE);
	    }
	    // NetworkImageView hands the URL to mLoader, whose cache is the DiskBitmapCache created in
	    // the constructor.
	    holder.icon.setImageUrl(StaticData.getInstance().myBidList.get(position).gameImage, mLoader);
	    
	    // Only a bid above 0 is shown: 0 hides the view, and 25 shows "Top Bid : 25".
	    if(StaticData.getInstance().myBidList.get(position).highestBid>0)
	    {
	    	holder.highestBid.setVisibility(View.VISIBLE);
	    	holder.highestBid.setText("Top Bid : " + StaticData.getInstance().myBidList.get(position).highestBid);
	    }
	    else
	    {
	    	holder.highestBid.setVisibility(View.GONE);
	    }
	  
	    // The count appears only above 1, so single items show none.
	    if(StaticData.getInstance().myBidList.get(position).quantity>1)
	    {
	    	holder.quantity.setVisibility(View.VISIBLE);

	    	holder.quantity.setText("Qty : " + StaticData.getInstance().myBidList.get(position).quantity);
	    }
	    else
	    {
	    	holder.quantity.setVisibility(View.GONE);
	    }
	    return convertView;
	}
	
	@Override
	public int getCount() {
		return StaticData.getInstance().myBidList.size();

	}

	@Override
	public Object getItem(int position) {
		return StaticData.getInstance().myBidList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the shared list is reordered or
		// altered.
		return position;
	}

}
