/*
 * Checks that CashoutFragment recomputes its value text each time the amount text changes, for
 * numeric and non-numeric input.
 */
package com.dorretro.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashoutFragmentTest {

	@Test
	public void aTypedAmountShowsItsValueAtTheRateAndOtherTextShowsZero() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CashoutFragment cashout = new CashoutFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cashout).commit();
		// Idling runs the commit, so the fragment's view exists before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		EditText amount = (EditText) cashout.getView().findViewById(host.getResources().getIdentifier("cashoutamount", "id", host.getPackageName()));
		TextView value = (TextView) cashout.getView().findViewById(host.getResources().getIdentifier("ratevalue", "id", host.getPackageName()));
		amount.setText("30");
		// 30 gives 15.0: half the amount, shown as a double.
		assertEquals("15.0", value.getText().toString());
		amount.setText("thirty");
		// Text that is not a number shows 0 rather than keeping the last value.
		assertEquals("0", value.getText().toString());
	}
}
