/*
 * Dialog for picking which server environment the app uses, from labels in a string array
 * resource. Tapping a label maps it to a number from 1 to 5 and stores it in sign. Choices 1 to 4
 * are saved at once, followed by an app restart and clearing of the device ID, access token and
 * cookies. Choice 5 instead toggles a form for a custom host, MQTT host and port, and the confirm
 * button validates that form before saving and resetting the same way. The title names the current
 * environment from the saved sign.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.Utilities;

import java.util.Arrays;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.util.StringUtilities;

public class SwitchEnvDialog extends DialogFragment {

	public static final String TAG = "SwitchEnvDialog";

	private TextView mTvtitle;
	private InnerListView mLvData;
	private EditText mEtHost;
	private EditText mEtMqtt;
	private EditText mEtMqttPort;
	private LinearLayout mLlCustom;
	private Button mBtnConfirm;
	private Button mBtnCancel;

	/**
	 * Set by switchSign and starts at 0; a label matching none of the five strings leaves the
	 * previous value.
	 */
	private int sign;
	/**
	 * Prefilled into the form when no custom server has been saved.
	 */
	public static final String CUSTOM_HOST = "api.dev.example";
	public static final String CUSTOM_MQTT = "mqtt.dev.example";

	private GenericAdapter<String> mAdapter;

	private boolean isSignInPage;

	private OnDismissListener mOnDismissListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_MinWidth);

		} else {
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// args must be non-null here; a missing key reads as false.
		isSignInPage = args.getBoolean("isSignInPage");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_switch_env, container);
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTvtitle = (TextView) view.findViewById(R.id.tv_title);
		mLvData = (InnerListView) view.findViewById(R.id.lv_data);
		mEtHost = (EditText) view.findViewById(R.id.et_host);
		mEtMqtt = (EditText) view.findViewById(R.id.et_mqtt);
		mEtMqttPort = (EditText) view.findViewById(R.id.et_mqtt_port);
		mLlCustom = (LinearLayout) view.findViewById(R.id.ll_custom);
		mBtnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);

		if (SPManager.getInstance().getCustomServerHost() != null) {
			mEtHost.setText(SPManager.getInstance().getCustomServerHost());
		}else {
			mEtHost.setText(CUSTOM_HOST);
		}
		
		if (SPManager.getInstance().getCustomServerMqtt() != null) {
			mEtMqtt.setText(SPManager.getInstance().getCustomServerMqtt());
		} else {
		mEtMqtt.setText(CUSTOM_MQTT);
		}
		// The saved port number is turned into text by concatenation.
		mEtMqttPort.setText(SPManager.getInstance().getCustomServerMqttPort() + "");
		// "{0}" in the title becomes the current environment label, or the text "null" when the
		// saved sign is outside 1 to 5.
		mTvtitle.setText(StringUtilities.replaceWordsAll(getResources().getString(R.string.setting_switch_server_dialog_title),
				"{0}", getCurrentEnv()!=null?getCurrentEnv():"null"));

		mAdapter = new GenericAdapter<String>(getActivity(), Arrays.asList(getActivity().getResources().getStringArray(R.array.setting_switch_url)), new DataProcessor<String>() {

			@Override
			public View onCreateView(Context mContext, int idx, final String name) {

				View v = LayoutInflater.from(mContext).inflate(R.layout.switch_evn_item, null);
				TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
				// The holder stores tvContent first, so onUpdateView reads it back as
				// getParams()[0].
				v.setTag(new ViewHolder(tvContent));

				tvContent.setText(name);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switchSign(name);
					}
				});
				return v;
			}

			@Override
			public void onUpdateView(Context mContext, int idx, View itemView, final String name) {
				ViewHolder holder = (ViewHolder) itemView.getTag();
				TextView tvContent = (TextView) holder.getParams()[0];
				tvContent.setText(name);
				// The listener is rebound so a reused row switches to its new name, not the one it
				// was created with.
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switchSign(name);
					}

				});

			}
		});

		mLvData.setAdapter(mAdapter);

		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mBtnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String host = mEtHost.getText().toString();
				String mqtt = mEtMqtt.getText().toString();
				String mqttPort = mEtMqttPort.getText().toString();
				
				// Only digits pass, and empty input is rejected first. A digit string beyond the
				// int range is rejected with the same tip.
				if(TextUtils.isEmpty(host) || TextUtils.isEmpty(mqtt) || TextUtils.isEmpty(mqttPort) || !mqttPort.matches("^\\d*$")) {
					ToastManager.showShort(getContext(), R.string.switch_env_custom_tips);
					return;
				}
				int port;
				try {
					port = Integer.valueOf(mqttPort);
				} catch (NumberFormatException e) {
					ToastManager.showShort(getContext(), R.string.switch_env_custom_tips);
					return;
				}
				// The chosen sign is saved together with the custom server before the restart and
				// the identity reset.
				SPManager.getInstance().setServerSign(sign);
				SPManager.getInstance().setCustomServer(host, mqtt, port);
				Utilities.restartApp(getActivity(), true);
				SPManager.getInstance().setDeviceUUID(null);
				SPManager.getInstance().setAccessToken(null);
				Utilities.clearCookies();
			}
		});
	}

	private String getCurrentEnv() {
		String nowDesc = null;
		// These numbers must match those set in switchSign; any other value leaves nowDesc null.
		switch (SPManager.getInstance().getServerSignAutoMatch()) {
		case 1:
			nowDesc = getString(R.string.setting_switch_url_stage);
			break;
		case 2:
			nowDesc = getString(R.string.setting_switch_url_dev);
			break;
		case 3:
			nowDesc = getString(R.string.setting_switch_url_test);
			break;
		case 4:
			nowDesc = getString(R.string.setting_switch_url_user);
			break;
		case 5:
			nowDesc = getString(R.string.setting_switch_url_custom);
			break;
		}
		return nowDesc;
	}

	private void switchSign(String name) {
		Resources res = getResources();
		// Matching uses the resource strings, so entries in the setting_switch_url array must
		// equal these texts to select an environment.
		if (name.equals(res.getString(R.string.setting_switch_url_stage))) {
			sign = 1;
		} else if (name.equals(res.getString(R.string.setting_switch_url_dev))) {
			sign = 2;
		} else if (name.equals(res.getString(R.string.setting_switch_url_test))) {
			sign = 3;
		} else if (name.equals(res.getString(R.string.setting_switch_url_user))) {
			sign = 4;
		} else if (name.equals(res.getString(R.string.setting_switch_url_custom))) {
			sign = 5;
		}
		
		if(sign != 5) {
			SPManager.getInstance().setServerSign(sign);
			Utilities.restartApp(getActivity(), true);
			SPManager.getInstance().setDeviceUUID(null);
			SPManager.getInstance().setAccessToken(null);
			Utilities.clearCookies();
		} else {
			// Each tap on the custom entry flips the form between shown and hidden.
			if(mLlCustom.getVisibility() == View.GONE) {
				mLlCustom.setVisibility(View.VISIBLE);
			} else {
				mLlCustom.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}

	@Override
	public void onDestroyView() {

		// Drops view references, since the views are recreated on the next onViewCreated.
		mTvtitle = null;
		mLvData = null;
		mEtHost = null;
		mEtMqtt = null;
		mEtMqttPort = null;
		mLlCustom = null;
		mBtnConfirm = null;
		mBtnCancel = null;

		super.onDestroyView();
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
