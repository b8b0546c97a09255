/*
 * Counts down with CountDownTimer. On each tick it writes hours:minutes:seconds to an optional
 * text view, and at the end it calls an optional callback once; either can be left unset.
 */
package com.dorretro.sdk;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Shows the time left on every tick and reports when it has run out.
 */
class TimeCounter extends CountDownTimer {

	interface OnTimeExpired {
		void onTimeExpired();
	}

	private TextView textView;
	private OnTimeExpired onTimeExpired;

	TimeCounter(long millisInFuture, long interval) {
		super(millisInFuture, interval);
	}

	void setTextView(TextView textView) {
		this.textView = textView;
	}

	void setOnTimeExpired(OnTimeExpired onTimeExpired) {
		this.onTimeExpired = onTimeExpired;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		long seconds = millisUntilFinished / 1000;
		if (textView != null)
			textView.setText(String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
	}

	@Override
	public void onFinish() {
		if (onTimeExpired != null)
			onTimeExpired.onTimeExpired();
	}
}
