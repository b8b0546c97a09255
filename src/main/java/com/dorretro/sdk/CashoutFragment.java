/*
 * Inflates a layout with an amount field, a result label and five buttons, all found by name at
 * runtime, and keeps the label showing the typed amount multiplied by rate. onCreate must run
 * before onCreateView, because the view lookup uses the resources and package name that onCreate
 * stores. The same parse, multiply and display step runs from three places: the text watcher after
 * each edit, the editor action, and each key event on the amount field. Any input that does not
 * parse shows "0".
 */
package com.dorretro.sdk;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class CashoutFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener{
	/**
	 * Multiplier applied to the typed amount; at 0.5, typing 10 shows 5.0.
	 */
	public float rate = 0.5f;

	String packageName; 
	Resources res;

	EditText cashoutAmount;
	TextView ratetext;
	ImageButton switchGames;
	Button firstGame;
	Button secondGame;
	Button cashoutButton;
	Button clearButton;
	
	/**
	 * Recomputes the label after every change to the field's text, however it was made. An empty
	 * or non-numeric field, such as "" or "1.2.3", makes parseFloat throw, so the label reads "0".
	 */
	public TextWatcher inputTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			try{
				float amount = Float.parseFloat(cashoutAmount.getText().toString());
				amount = amount * rate;
				ratetext.setText(String.valueOf(amount));
			}catch (Exception e){
				ratetext.setText("0");
			}
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources(); 
		packageName = getActivity().getPackageName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getIdentifier resolves names against the activity's package, so the layout and every id
		// named below must exist there; an unknown name yields 0.
		View v = inflater.inflate(res.getIdentifier("cashout", "layout",
				packageName), container, false);

		cashoutAmount = (EditText) v.findViewById(res.getIdentifier(
				"cashoutamount", "id", packageName));
		cashoutAmount.setOnEditorActionListener(this);
		cashoutAmount.setOnKeyListener(this);
		cashoutAmount.addTextChangedListener(inputTextWatcher);
		
		
		ratetext = (TextView) v.findViewById(res.getIdentifier(
				"ratevalue", "id", packageName));		
		
		
		switchGames = (ImageButton) v.findViewById(res.getIdentifier(
				"switchgames", "id", packageName));
		firstGame = (Button) v.findViewById(res.getIdentifier("firstgame", "id",
				packageName));
		secondGame = (Button) v.findViewById(res.getIdentifier("secondgame",
				"id", packageName));
		cashoutButton = (Button) v.findViewById(res.getIdentifier("cashoutbutton",
				"id", packageName));
		clearButton = (Button) v.findViewById(res.getIdentifier("clear",
				"id", packageName));

		switchGames.setOnClickListener(this);
		firstGame.setOnClickListener(this);
		secondGame.setOnClickListener(this);
		cashoutButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		
		
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		try{
			float amount = Float.parseFloat(v.getText().toString());
			amount = amount * rate;
			ratetext.setText(String.valueOf(amount));
		}catch (Exception e){
			ratetext.setText("0");
		}
		
		// Returning false lets the editor's default handling of the action still run.
		return false;	// return not consumed
	}

	/**
	 * Runs for both key-down and key-up events. Returning false lets the field still process the
	 * key, and the text watcher refreshes the label once the text has changed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		try{
			float amount = Float.parseFloat(((TextView) v).getText().toString());
			amount = amount * rate;
			ratetext.setText(String.valueOf(amount));
		}catch (Exception e){
			ratetext.setText("0");
		}
		
		return false;// return not consumed
	}
}
