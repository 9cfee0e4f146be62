/*
 * Button that disables itself and turns grey when startCountDown is called, showing the seconds
 * left for 60 seconds, then returns to its enabled label and colour. endCountDown, or detaching
 * from the window, cancels the timer and restores the normal state at once.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.solrodor.racingcourier.R;

/**
 * 带倒计时的重发按钮
 */
public class ResendButton extends AppCompatButton {

	private static final int DEFAULT_STYLE = android.R.attr.borderlessButtonStyle;

	private final long TIME_DURATION = 60 * 1000;
	/**
	 * Runs for 60 000 ms with one tick every 1000 ms.
	 */
	private CountDownTimer mCountDownTimer = new CountDownTimer(TIME_DURATION, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds, truncated, e.g. 59 500 ms left shows 59.
			ResendButton.this.setText(String.format(ResendButton.this.getContext().getString(R.string.resendbutton_countdown), millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			ResendButton.this.setNormalStatus();
		}
	};

	public ResendButton(Context context) {
		super(context);

		init();
	}

	public ResendButton(Context context, AttributeSet attrs) {
		// The borderless button style attribute is used here and in the next constructor, whatever
		// defStyleAttr is passed.
		super(context, attrs, DEFAULT_STYLE);

		init();
	}

	public ResendButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, DEFAULT_STYLE);

		init();
	}

	public void init() {
		setBackgroundResource(R.drawable.btn_resent_selector);

		setNormalStatus();
	}


	public void removeBackground() {
		this.setBackground(null);
	}

	private void setNormalStatus() {
		this.setEnabled(true);
		this.setText(getContext().getString(R.string.resendbutton_normal));
		this.setTextColor(ContextCompat.getColor(getContext(), R.color.color_online_blue));
	}

	public void startCountDown() {
		this.setEnabled(false);
		this.setTextColor(ContextCompat.getColor(getContext(), R.color.color_grey_deep));
		mCountDownTimer.start();
	}

	public void endCountDown () {
		mCountDownTimer.cancel();

		setNormalStatus();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling first stops the timer from updating the text of a detached button.
		endCountDown();
		super.onDetachedFromWindow();
	}
}
