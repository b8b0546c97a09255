/*
 * Lists every ActionClass row from the action DAO, loaded in the constructor and reloaded by
 * refresh(). Each row view is inflated from action_list_item by resource name, with its child
 * views cached in a ViewHolder stored in the view tag. Text comes straight from the row, and the
 * background colour is chosen from the type label. refresh() only replaces the list and does not
 * notify observers, so the caller must redraw the list.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

class ActionListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	List<ActionClass> actionClass;
	Context context;

	public ActionListAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			// Query errors are only logged here and in refresh().
			actionClass = DataBaseHelper.getHelper(context).getActionDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		try {
			actionClass = DataBaseHelper.getHelper(context).getActionDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return actionClass.size();
	}

	@Override
	public Object getItem(int position) {
		return actionClass.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id returned is the list position, not the stored row id.
		return position;
	}

	public ActionClass getIClass(int position) {
		return actionClass.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String packageName = parent.getContext().getPackageName();
		Resources res = parent.getContext().getResources();

		ViewHolder holder;
		// Child views are looked up only when a new row is inflated; a recycled row reuses the
		// holder from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(res.getIdentifier("action_list_item", "layout", packageName), null);
			holder = new ViewHolder();
			holder.background = (RelativeLayout) convertView.findViewById(res.getIdentifier("action_wrapper", "id", packageName));
			holder.name = (TextView) convertView.findViewById(res.getIdentifier("action_name", "id", packageName));
			holder.type = (TextView) convertView.findViewById(res.getIdentifier("action_type", "id", packageName));
			holder.price = (TextView) convertView.findViewById(res.getIdentifier("action_price", "id", packageName));
			holder.time = (TextView) convertView.findViewById(res.getIdentifier("action_time", "id", packageName));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ActionClass current = actionClass.get(position);
			holder.name.setText(current.name);
			// Concatenating with an empty string turns a null type into the text "null" instead of
			// passing null to setText.
			holder.type.setText(current.type + "");
			holder.price.setText(current.transactionMoney + "");
			// Visibility is set in both branches because a recycled row may still have the time
			// hidden from an earlier item.
			if (current.timestamp != null) {
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(current.timestamp);
			} else
				holder.time.setVisibility(View.GONE);

			// Labels are tested in the order Item, Sale, Buy, Bid, Credit, and the first contained
			// label picks the shape; a type of "Buy" gets purple. A type containing none of them
			// leaves the background unchanged.
			if (current.type.contains("Item"))
				holder.background.setBackgroundResource(res.getIdentifier("shape_orange", "drawable", packageName));
			else if (current.type.contains("Sale"))
				holder.background.setBackgroundResource(res.getIdentifier("shape_blue", "drawable", packageName));
			else if (current.type.contains("Buy"))
				holder.background.setBackgroundResource(res.getIdentifier("shape_purple", "drawable", packageName));
			else if (current.type.contains("Bid"))
				holder.background.setBackgroundResource(res.getIdentifier("shape_red", "drawable", packageName));
			else if (current.type.contains("Credit"))
				holder.background.setBackgroundResource(res.getIdentifier("shape_green", "drawable", packageName));
		

		return convertView;
	}

	/**
	 * Holds one row's views so getView can skip findViewById on recycled rows.
	 */
	class ViewHolder {
		RelativeLayout background;
		TextView name;
		TextView type;
		TextView price;
		TextView time;

	}

}
