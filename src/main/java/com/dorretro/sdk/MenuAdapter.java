/*
 * Builds the drawer rows from two parallel arrays of six entries. Each row shows the name at its
 * position and gets the background drawable named at the same index, looked up in the host
 * package.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The drawer menu, in the order of DorreTroWidget.onItemClick's positions.
 */
class MenuAdapter extends BaseAdapter {

	/**
	 * Positions 0 to 4 line up with MainListFragment's INVENTORY_MODE to HISTORY_MODE; Sign Out at
	 * 5 has no mode.
	 */
	private String[] names = { "Inventory", "My Bids", "Buy", "Sell", "History", "Sign Out" };
	private String[] colors = { "shape_orange", "shape_red", "shape_purple", "shape_blue", "listtexturebackground", "shape_white_ul" };
	private LayoutInflater mInflater;
	private Resources res;
	private String packageName;

	public MenuAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		res = context.getResources();
		packageName = context.getPackageName();
	}

	/**
	 * The background resource of the list mode at this position.
	 */
	public int getColor(int position) {
		// getIdentifier returns 0 when no drawable has that name.
		return res.getIdentifier(colors[position], "drawable", packageName);
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so the menu_item layout's root must be a TextView for
		// the cast to hold.
		TextView row = (TextView) (convertView != null ? convertView : mInflater.inflate(res.getIdentifier("menu_item", "layout", packageName), parent, false));
		row.setText(names[position]);
		row.setBackgroundResource(getColor(position));
		return row;
	}
}
