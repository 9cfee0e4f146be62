/*
 * Shows a centred short toast with an icon and a message. One Toast and its views are built on the
 * first call and shared by every later call. Each show only swaps the icon and text on the shared
 * views.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodor.racingcourier.R;

/**
 * 显示图片Toast
 *
 */
final public class ImageToast {
	private static Toast mToast;
	private static ImageView mIvIcon;
	private static TextView mTvContent;

	private static Toast getInstance(Context context) {
		// The first caller's context is the one used to build the layout, and later contexts are
		// ignored.
		if (mToast == null) {
			mToast = new Toast(context);
			mToast.setView(LayoutInflater.from(context).inflate(R.layout.view_image_toast,null));
			View vRoot = mToast.getView();
			mIvIcon = (ImageView) vRoot.findViewById(R.id.iv_icon);
			mTvContent = (TextView) vRoot.findViewById(R.id.tv_content);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		return mToast;
	}

	public static void show(Context context, @DrawableRes int iconRes, @StringRes int messageRes) {
		mToast = getInstance(context);
		// A toast that is still visible gets its icon and text replaced in place rather than a
		// second toast being queued.
		mIvIcon.setImageResource(iconRes);
		mTvContent.setText(messageRes);
		mToast.show();
	}
}
