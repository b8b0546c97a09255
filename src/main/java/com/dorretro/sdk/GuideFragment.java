/*
 * Shows a guide layout and a button, both found by name in the host package; pressing the button
 * calls displayMainFragmentFirstTime on the host activity.
 */
package com.dorretro.sdk;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class GuideFragment extends Fragment{

	private Resources res;
	private String packageName; 

	Button buttonFinish;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Stored here because onCreateView needs them to resolve the layout and button ids.
		res = getResources();
		packageName = getActivity().getPackageName();
		super.onCreate(savedInstanceState);
	}

	// Main view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// get parent view
		RelativeLayout parentView = (RelativeLayout) inflater.inflate(res
				.getIdentifier("guide_layout", "layout", packageName),
				container, false);
		
		buttonFinish = (Button) parentView.findViewById(res.getIdentifier("button1", "id", packageName));

		buttonFinish.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The host activity must be a DorreTroWidget, or this cast throws
				// ClassCastException when the button is clicked.
				DorreTroWidget sw = (DorreTroWidget)getActivity();
				sw.displayMainFragmentFirstTime();
				
			}
			
		});
		return parentView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
