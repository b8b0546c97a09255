/*
 * One list fragment holds five adapters, one per mode constant, and shows the one its mode picks.
 * The mode comes from the arguments at creation or later from setMode. All lists are refreshed
 * together on resume. Taps go by position to the host activity, which must implement Callbacks or
 * the cast fails.
 */
package com.dorretro.sdk;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * The widget's main list. Its mode picks which of the shared lists it shows.
 */
public class MainListFragment extends ListFragment {

	public static final String MODE = "mode";
	public static final int INVENTORY_MODE = 0;
	public static final int BID_MODE = 1;
	public static final int BUY_MODE = 2;
	public static final int SELL_MODE = 3;
	public static final int HISTORY_MODE = 4;

	public interface Callbacks {
		void onItemSelected(int position);
	}

	private int mode = INVENTORY_MODE;
	private BaseAdapter[] adapters;
	private ActionListAdapter actionAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			mode = getArguments().getInt(MODE);
		actionAdapter = new ActionListAdapter(getActivity());
		// The array order must match the constants 0 to 4: buy and sell share one adapter class
		// over different lists, and the history adapter sits last, so setMode needs a mode in that
		// range.
		adapters = new BaseAdapter[] { new InventoryListAdapter(getActivity()), new BidListAdapter(getActivity()),
				new BuyListAdapter(getActivity(), StaticData.getInstance().buyList),
				new BuyListAdapter(getActivity(), StaticData.getInstance().sellList), actionAdapter };
		setListAdapter(adapters[mode]);
	}

	@Override
	public void onResume() {
		super.onResume();
		reLoadAdapter();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		setListAdapter(adapters[mode]);
	}

	public void setBackground(int resId) {
		getListView().setBackgroundResource(resId);
	}

	/**
	 * Re-reads the shared lists and the history table.
	 */
	public void reLoadAdapter() {
		// Before onCreate there are no adapters yet, so the call does nothing.
		if (adapters == null) return;
		actionAdapter.refresh();
		for (BaseAdapter adapter : adapters)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((Callbacks) getActivity()).onItemSelected(position);
	}
}
