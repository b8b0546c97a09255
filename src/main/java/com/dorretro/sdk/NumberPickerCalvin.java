/*
 * Inflates number_picker into itself and wires both buttons to onClick. The amount lives in a
 * field that getAmount reads and that the text view mirrors after each change.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks the quantity to sell with a minus and a plus button.
 */
public class NumberPickerCalvin extends LinearLayout implements View.OnClickListener {

	/**
	 * Starts at 1; minus can bring it to 0 but never below, and plus has no upper bound here. For
	 * example, 1 then minus twice gives 0 and 0.
	 */
	private int amount = 1;
	private Button minus, plus;
	private TextView amountText;

	public NumberPickerCalvin(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		LayoutInflater.from(context).inflate(res.getIdentifier("number_picker", "layout", packageName), this, true);
		minus = (Button) findViewById(res.getIdentifier("minus", "id", packageName));
		plus = (Button) findViewById(res.getIdentifier("plus", "id", packageName));
		amountText = (TextView) findViewById(res.getIdentifier("amount", "id", packageName));
		minus.setOnClickListener(this);
		plus.setOnClickListener(this);
		amountText.setText(String.valueOf(amount));
	}

	public int getAmount() {
		return amount;
	}

	@Override
	public void onClick(View v) {
		// Any click that is not the plus button is treated as minus.
		if (v == plus)
			amount++;
		else if (amount > 0)
			amount--;
		amountText.setText(String.valueOf(amount));
	}
}
