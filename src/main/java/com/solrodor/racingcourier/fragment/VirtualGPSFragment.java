package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.GpsBean;

/**
 * Lets the user set or clear a virtual GPS position stored through SPManager. The status label is
 * visible only while one is stored.
 */
public class VirtualGPSFragment extends BaseFragment implements View.OnClickListener {

	private EditText mEtLongitiude;
	private EditText mEtLatitude;
	private Button mBtnOk;
	private Button mBtnClear;
	private TextView mTvStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setActionBarTitle(R.string.setting_virtual_gps);

		View mRoot = inflater.inflate(R.layout.fragment_virtual_gps, null);
		mEtLongitiude = (EditText) mRoot.findViewById(R.id.et_longtitude);
		mEtLatitude = (EditText) mRoot.findViewById(R.id.et_latitude);
		mBtnOk = (Button) mRoot.findViewById(R.id.btn_ok);
		mBtnClear = (Button) mRoot.findViewById(R.id.btn_clear);
		mTvStatus = (TextView) mRoot.findViewById(R.id.tv_status);

		mBtnOk.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);

		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored value can change while this screen is away, so the label is re-read on every
		// resume.
		updateShowStatus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			String longitude = mEtLongitiude.getText().toString();
			String latitude = mEtLatitude.getText().toString();
			// Both fields must pass checkNumber, so every accepted string parses with
			// Double.valueOf. Only the format is checked, not the coordinate range.
			if (checkNumber(longitude) && checkNumber(latitude)) {
				// GpsBean takes latitude first, the reverse of the field order read above.
				SPManager.getInstance().setVirtualGPS(new GpsBean(Double.valueOf(latitude).doubleValue(), Double.valueOf(longitude).doubleValue()));
			} else {
				Toast.makeText(getActivity(), getString(R.string.virtual_gps_error),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btn_clear:
			mEtLongitiude.setText("");
			mEtLatitude.setText("");
			// Storing null removes the virtual position.
			SPManager.getInstance().setVirtualGPS(null);
			break;

		default:
			break;
		}
		updateShowStatus();
	}

	public boolean checkNumber(String str) {
		// This accepts "12", "-3.5", "12.", "0", "-0", "0.25" and "0.". It rejects "", "01", ".5",
		// "+1" and "1e3". matches() already requires the whole string to match, so the anchors add
		// nothing.
		String regex = "^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$";
		return str.matches(regex);
	}

	public void updateShowStatus() {
		GpsBean gpsBean = SPManager.getInstance().getVirtualGPS();
		if (gpsBean != null) {
			mTvStatus.setVisibility(View.VISIBLE);
		} else {
			mTvStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the view previously created by
	 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has been
	 * detached from the fragment. The next time the fragment needs to be
	 * displayed, a new view will be created. This is called after
	 * {@link #onStop()} and before {@link #onDestroy()}. It is called
	 * <em>regardless</em> of whether {@link #onCreateView} returned a non-null
	 * view. Internally it is called after the view's state has been saved but
	 * before it has been removed from its parent.
	 */
	@Override
	public void onDestroyView() {
		// Drops the view references so the old hierarchy is not held. onCreateView assigns them
		// again.
		mEtLongitiude = null;
		mEtLatitude = null;
		mBtnOk = null;
		mBtnClear = null;
		super.onDestroyView();
	}
}
