/*
 * Inflates the host app's loading_layout, found by name in the host package, without attaching it
 * to the container.
 */
package com.dorretro.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown while the first sync runs.
 */
public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getResources().getIdentifier("loading_layout", "layout", getActivity().getPackageName()), container, false);
	}
}
