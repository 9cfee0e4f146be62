/*
 * Shows a bottom-style popup holding a wheel picker over a list of strings. Cancel and OK buttons
 * close it, and OK hands the current choice to OnDataSelectListener. mCurrentData tracks the
 * choice: it is set to the first item by setData, updated by setDefault and updated when a wheel
 * scroll ends. Only the Context constructor inflates the layout and wires the listeners, and
 * setData must be called before the popup is used. showBackground dims the host Activity, and any
 * dismissal restores full opacity.
 */
package com.solrodor.racingcourier.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solrodor.racingcourier.R;

import java.util.ArrayList;

/**
 *
 * 各种提供选择的视图弹窗，该类用于使用数据展示完成指定选择操作
 */
public class CommonPickerPopupWindow extends PopupWindow {

	//数据来源
	protected ArrayList<String> mData;
	// 选择的信息数据
	protected String mCurrentData;

	/**
	 * Used both to inflate the layout and, when it is an Activity, to dim and restore that
	 * Activity's window.
	 */
	private Context mContext;
	//选择器
	private AddressPickerWheelView mPicker;
	//回调接口
	private OnDataSelectListener mListener;

	//设置当前回调监听器
	public void setOnDataSelectListener(OnDataSelectListener listener){
		mListener = listener;
	}

	public CommonPickerPopupWindow() {
		super();
	}

	public CommonPickerPopupWindow(Context context) {
		super(context);
		this.mContext = context;
		initProviceSelectView(); //设置视图
	}

	public CommonPickerPopupWindow(View contentView) {
		super(contentView);
	}

	public CommonPickerPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public CommonPickerPopupWindow(int width, int height) {
		super(width, height);
	}

	public CommonPickerPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public CommonPickerPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public CommonPickerPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.mContext = context;
	}

	public CommonPickerPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	@SuppressLint("InflateParams")
	private void initProviceSelectView() {
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_common_picker, null);
		mPicker = (AddressPickerWheelView) contentView.findViewById(R.id.common_picker);
		LinearLayout boxBtnCancel = (LinearLayout) contentView.findViewById(R.id.box_btn_cancel);
		LinearLayout boxBtnOk = (LinearLayout) contentView.findViewById(R.id.box_btn_ok);
		this.setContentView(contentView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// 激活背景
		this.setBackgroundDrawable(new BitmapDrawable());
		//设置选择监听器
		mPicker.setOnSelectListener(new AddressPickerWheelView.OnSelectListener() {
			@Override
			public void endSelect(int id, String text) {
				// The picker reports an index, and the value is taken from mData by that index
				// rather than from the displayed text.
				mCurrentData = mData.get(id);
			}

			@Override
			public void selecting(int id, String text) {

			}
		});

		boxBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		boxBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mListener) {
					// Hands over whatever mCurrentData holds at the moment OK is pressed, which is
					// the first item if the wheel was never moved.
					mListener.onDataSelect(mCurrentData);
				}
				dismiss();
			}
		});
		//设置弹窗关闭监听器
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores full opacity on every dismissal, whether from cancel, OK or a touch
				// outside, which undoes showBackground.
				updateBackgroundAlpha(1f);
			}
		});
	}

	public void setData(ArrayList<String> data) {
		this.mData = data;
		mPicker.setData(mData); // 设置文本
		mPicker.setDefault(0);
		// The list needs at least one item, since get(0) throws on an empty list.
		mCurrentData = mData.get(0); // 自动选中第一个
	}

	public void setDefault(int indexOfDefault){
		mPicker.setDefault(indexOfDefault);
		// Reads the text back from the picker, so the stored choice matches what the wheel shows.
		mCurrentData = mPicker.getSelectedText();
	}


	public void showBackground(){
		// Meant to be called alongside showing the popup. The dimming lasts until the popup is
		// dismissed.
		updateBackgroundAlpha(0.5f);
	}

	/**
	 * 设置主窗体背景的透明度
	 *
	 * @param alphaValue alpha值为0.0~1.0
	 */
	private void updateBackgroundAlpha(float alphaValue){
		// Only an Activity context is dimmed. Any other context makes this call do nothing.
		if (mContext instanceof Activity){
			Activity activity = (Activity)mContext;
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.alpha = alphaValue;
			activity.getWindow().addFlags (WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			activity.getWindow().setAttributes(lp);
		}
	}

	public interface OnDataSelectListener{ //回调接口
		void onDataSelect(String data);
	}
}
