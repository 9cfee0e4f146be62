/*
 * Shows one delivery trip: start time, total fare, duration, mileage, the contact and address at
 * pickup and at dropoff, an income list and a grid of tracking numbers. The trip arrives either
 * ready in the arguments under "TRIP_INFO" or is fetched by the uuid under "TRIP_UUID" through a
 * loader. Either way, fillData and updateIncomeData render mOTrip and the LoadingView switches to
 * its success state. The view fields must be bound by initializeControls before either renderer
 * runs. A ready trip is rendered right after binding, and a fetched one in the loader's success
 * callback.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OAddress;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OFare;
import com.solrodor.racingcourier.json.OLocation;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.GetTripInfoLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.util.MathUtilities;

public class TripDetailFragment extends BaseFragment {
	/**
	 * The class name serves as the request tag that onDestroy cancels through NetManager.
	 */
	public static final Class<TripDetailFragment> LOG_TAG = TripDetailFragment.class;

	private TextView mTripStartTime;
	private TextView mTripOrderFare;
	private TextView mTripDuration;
	private TextView mTripMileage;
	private TextView mTripReceiver;
	private TextView mTripReceiverMobile;
	private TextView mTripReceiverAddress;
	private TextView mTripDeliverer;
	private TextView mTripDelivererMobile;
	private TextView mTripDelivererAddress;
	private ListView mIncomeList;
	private GenericAdapter<Object[]> mIncomeGenericAdapter;
	private GridView mGridView;
	private LoadingView mLoadingView;

	private View mTrackNumLayout;

	private String mDelevererMobileStr;

	private String mReceiverMobileStr;

	/**
	 * Stays null until a trip is known; the track button and the order-number long press read it
	 * at click time.
	 */
	private OTrip mOTrip;

	@Override
	public ActionBarItem[] onCreateActionBarItems() {
		return new ActionBarItem[] { new ActionBarItem() {
			@Override
			protected int onReturnTextResId() {
				return R.string.track;
			}

			@Override
			protected int onReturnIconResId() {
				return R.drawable.bg_trip_track_btn_selector;
			}

			@Override
			protected void onItemClick() {
				// Until a trip is set the track button does nothing; afterwards it hands the uuid
				// and both coordinates to MapLocationFragment under fixed keys.
				if (mOTrip != null) {
					Bundle args = new Bundle();
					args.putSerializable("TRIP_UUID", mOTrip.uuid);
					args.putSerializable("PICKUP_LOCATION", mOTrip.pick_up.coordinate);
					args.putSerializable("DROPOFF_LOCATION", mOTrip.drop_off.coordinate);
					startFragment(MapLocationFragment.class, args);
				}
			}
		} };
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		setActionBarTitle(R.string.title_trip_detail);

		// The LoadingView wraps the trip layout and is both the returned root and the view that
		// initializeControls searches for its children.
		mLoadingView = new LoadingView(mActivity, R.layout.fragment_trip_detail);

		Bundle args = getArguments();
		if (args != null) {
			// A ready trip wins, and the uuid is only consulted when no serialized trip was
			// passed.
			mOTrip = (OTrip) args.getSerializable("TRIP_INFO");
			if (mOTrip == null) {
				String tripUuid = args.getString("TRIP_UUID");
				if (TextUtils.isEmpty(tripUuid)) {
					// The empty Runnable leaves the failure state with no retry action, since
					// there is nothing to fetch.
					mLoadingView.toFailure(new Runnable() {
						@Override
						public void run() {
						}
					});
				} else {
					// Rendering for this path happens later in onLoadSuccess, not in
					// initializeControls below.
					requestTripInfo(tripUuid);
				}
			}
		} else {
			// Due to the arguments contain no data, enter the error state.
			mLoadingView.toFailure(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		// This runs after the branch above, so when the trip came in the arguments it is rendered
		// here with fields already bound.
		initializeControls(inflater, mLoadingView);

		return mLoadingView;
	}

	private void initializeControls(LayoutInflater inflater, View contentView) {
		mTripStartTime = (TextView) contentView.findViewById(R.id.trip_start_time);
		mTripOrderFare = (TextView) contentView.findViewById(R.id.trip_order_fare);
		mTripDuration = (TextView) contentView.findViewById(R.id.trip_duration);
		mTripMileage = (TextView) contentView.findViewById(R.id.trip_mileage);
		mTripReceiver = (TextView) contentView.findViewById(R.id.trip_receiver);
		mTripReceiverMobile = (TextView) contentView.findViewById(R.id.trip_receiver_mobile);
		mTripReceiverAddress = (TextView) contentView.findViewById(R.id.trip_receiver_address);
		mTripDeliverer = (TextView) contentView.findViewById(R.id.trip_deliverer);
		mTripDelivererMobile = (TextView) contentView.findViewById(R.id.trip_deliver_mobile);
		mTripDelivererAddress = (TextView) contentView.findViewById(R.id.trip_deliver_address);
		mIncomeList = (ListView) contentView.findViewById(R.id.list_main_income);
		mGridView = (GridView) contentView.findViewById(R.id.gridView);
		mTrackNumLayout = contentView.findViewById(R.id.track_num_layout);

		// The adapter must exist before updateIncomeData, which calls setData on it.
		initMainIncomeList(inflater, mIncomeList);

		if (mOTrip != null) {
			fillData();
			updateIncomeData(mOTrip.fare);
			mLoadingView.toSuccess();
		}
	}

	/**
	 * Builds rows as Object[] of {icon resource id, text, amount, show-arrow flag}. The income row
	 * appears only when fare.income is non-null and the bonus row whenever fare is non-null. The
	 * order-number row is always added last. With a null fare the list holds just the order-number
	 * row.
	 */
	private void updateIncomeData(OFare fare) {
		List<Object[]> listData = new ArrayList<>();
		if (fare != null && fare.income != null) {
			listData.add(new Object[] { R.drawable.report_weekly_detail_main_item_income,
					R.string.report_weekly_detail_main_item_income,
					MathUtilities.round(fare.income.floatValue(), 2), false });
		}
		if (fare != null) {
			listData.add(new Object[] { R.drawable.report_weekly_detail_main_item_reward,
					R.string.report_weekly_detail_main_item_reward,
					MathUtilities.round(fare.bonus.floatValue(), 2), false });
		}
		// This row carries a formatted String in slot 1 instead of a string resource id and null
		// as its amount; the row binders recognise it by its icon id.
		listData.add(new Object[] { R.drawable.trip_detail_item_order_number,
				String.format(getString(R.string.text_order_number), mOTrip.request.request_num), null, false });
		mIncomeGenericAdapter.setData(listData);
	}

	@SuppressLint("InflateParams")
	private void initMainIncomeList(final LayoutInflater inflater, final ListView mainIncomeList) {
		List<Object[]> listData = new ArrayList<>();
		mIncomeGenericAdapter = new GenericAdapter<>(getActivity(), listData, new DataProcessor<Object[]>() {

			@Override
			public View onCreateView(Context context, int position, Object[] curData) {
				View view = inflater.inflate(R.layout.report_weekly_detail_main_item, null);

				ImageView iconType = (ImageView) view.findViewById(R.id.icon_type);
				TextView desc = (TextView) view.findViewById(R.id.desc);
				TextView price = (TextView) view.findViewById(R.id.price);
				View arrow = view.findViewById(R.id.arrow_right);

				iconType.setImageResource((Integer) curData[0]);
				// The icon id decides how slot 1 is cast. Only the order-number icon pairs with a
				// String, and every other row must carry an Integer resource id or the cast fails.
				if ((Integer) curData[0] == R.drawable.trip_detail_item_order_number) {
					desc.setText((String) curData[1]);
					// The long press copies the order number read from mOTrip when pressed, not
					// the text shown in the row.
					desc.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							copyOrderNumber(mOTrip.request.request_num);
							return true;
						}
					});
					price.setVisibility(View.GONE);
				} else {
					desc.setText((Integer) curData[1]);
					desc.setOnLongClickListener(null);
					// The price is the currency string followed by the amount as stored, e.g. the
					// bonus value after MathUtilities.round with 2 places.
					price.setText(string(R.string.text_rmb_dollar) + curData[2]);
					price.setVisibility(View.VISIBLE);
				}
				if ((boolean) curData[3]) {
					arrow.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the arrow's space, so row layouts stay
					// aligned.
					arrow.setVisibility(View.INVISIBLE);
				}

				// The holder keeps views in the order icon, desc, price, arrow; onUpdateView reads
				// them back by index 0 to 3, so the order must match.
				DataProcessor.ViewHolder viewHolder = new DataProcessor.ViewHolder(iconType, desc, price, arrow);
				view.setTag(viewHolder);

				return view;
			}

			@Override
			public void onUpdateView(Context context, int position, View convertView, Object[] curData) {
				// A recycled row gets the same binding as onCreateView, reusing the views kept in
				// its tag.
				DataProcessor.ViewHolder viewHolder = (DataProcessor.ViewHolder) convertView.getTag();
				View[] params = viewHolder.getParams();
				ImageView iconType = (ImageView) params[0];
				TextView desc = (TextView) params[1];
				TextView price = (TextView) params[2];
				View arrow = params[3];

				iconType.setImageResource((Integer) curData[0]);
				if ((Integer) curData[0] == R.drawable.trip_detail_item_order_number) {
					desc.setText((String) curData[1]);
					desc.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							copyOrderNumber(mOTrip.request.request_num);
							return true;
						}
					});
					price.setVisibility(View.GONE);
				} else {
					desc.setText((Integer) curData[1]);
					// Clearing is needed here because a recycled view may last have shown the
					// order-number row and still hold its copy listener.
					desc.setOnLongClickListener(null);
					price.setText(string(R.string.text_rmb_dollar) + curData[2]);
					price.setVisibility(View.VISIBLE);
				}
				if ((boolean) curData[3]) {
					arrow.setVisibility(View.VISIBLE);
				} else {
					arrow.setVisibility(View.INVISIBLE);
				}

			}
		});

		mainIncomeList.setAdapter(mIncomeGenericAdapter);
	}

	/**
	 * Pickup address fields go into the receiver views and dropoff address fields into the
	 * deliverer views. Each section is skipped when its part of the trip is null, so the views
	 * keep their layout defaults.
	 */
	private void fillData() {
		if (mOTrip != null) {
			OLocation pickUp = mOTrip.pick_up;
			if (pickUp != null) {
				OAddress address = pickUp.address;
				if (address != null) {
					mTripReceiver.setText(address.receiver);
					mReceiverMobileStr = address.mobile;
					mTripReceiverMobile.setText(formatMobile(mReceiverMobileStr));
					mTripReceiverAddress.setText(string(R.string.text_receive) + address.getFullAddress());
				}

				// The driver's accept time is preferred as the start time. Otherwise the pickup
				// coordinate's timestamp is used, and this fallback is only reached when a pickup
				// location exists.
				if (mOTrip.summary != null && mOTrip.summary.driver_accept_time != null) {
					mTripStartTime.setText(
							DateUtils.format(mOTrip.summary.driver_accept_time, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
				} else {
					OCoordinate coordinate = pickUp.coordinate;
					if (coordinate != null) {
						mTripStartTime
								.setText(DateUtils.format(coordinate.timestamp, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
					}
				}
			}

			OFare fare = mOTrip.fare;
			if (fare != null && fare.total != null) {
				mTripOrderFare.setText(string(R.string.text_rmb_dollar) + MathUtilities.round(fare.total.floatValue(), 2));
			}

			OLocation dropOff = mOTrip.drop_off;
			if (dropOff != null) {
				OAddress address = dropOff.address;
				if (address != null) {
					mTripDeliverer.setText(address.receiver);
					mDelevererMobileStr = address.mobile;
					mTripDelivererMobile.setText(formatMobile(mDelevererMobileStr));
					mTripDelivererAddress.setText(string(R.string.text_deliver) + address.getFullAddress());
				}
			}

			OTrip.OTripSummary summary = mOTrip.summary;
			if (summary != null) {
				// The duration is to_drop_time divided by 3600 to one decimal plus the hour
				// suffix; e.g. 5400 gives 1.5.
				mTripDuration.setText(MathUtilities.floatDiv(summary.to_drop_time + "", "3600", 1) + string(R.string.text_hour));
				mTripMileage.setText(MathUtilities.round(summary.to_drop_distance, 2)
						+ string(R.string.text_kilometre));
			}

			//Set the tracking numbers.
			List<OPackage> packages = mOTrip.request.packages;
			// Packages with an empty tracking number are skipped. If all are skipped, the layout
			// is still hidden even though the grid itself was made visible.
			if (packages != null && !packages.isEmpty()) {
				ArrayList<HashMap<String, Object>> data = new ArrayList<>();
				for (OPackage oPackage : packages) {
					if(!TextUtils.isEmpty(oPackage.tracking_number)) {
						HashMap<String, Object> map = new HashMap<>();
						map.put("track_number", oPackage.tracking_number);
						data.add(map);
					}
				}

				SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, //Context

						data,

						//Layout for each item
						R.layout.track_number_gridview_item_trip_detail,

						//Names mapping keyword
						new String[] { "track_number" },

						//Layout elements correspond to the ID
						new int[] { R.id.track_number });

				//Binding data 
				mGridView.setAdapter(simpleAdapter);
				mGridView.setVisibility(View.VISIBLE);

				if(data.isEmpty()) {
					mTrackNumLayout.setVisibility(View.GONE);
				} else {
					mTrackNumLayout.setVisibility(View.VISIBLE);
				}
			} else {
				mTrackNumLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inserts a space after the third and after the seventh original character and underlines the
	 * result via HTML. For example "13812345678" becomes "138 12345678" after the first insert at
	 * index 3. The second insert at index 8 then gives "138 1234 5678". Five characters give "123
	 * 45", and null or empty input gives an empty Spanned.
	 */
	private static Spanned formatMobile(String mobileStr) {
		if (TextUtils.isEmpty(mobileStr)) {
			return Html.fromHtml("");
		} else {
			StringBuilder middle = new StringBuilder(mobileStr);
			int mobileLen = mobileStr.length();
			if (mobileLen > 3) {
				middle.insert(3, " ");
				if (mobileLen > 7) {
					middle.insert(8, " ");
				}
			}

			return Html.fromHtml("<u>" + middle.toString() + "</u>");
		}
	}

	private void requestTripInfo(final String uuid) {
		// restartLoader with id 1 replaces any earlier load under that id, so a repeated call
		// starts a fresh GetTripInfoLoader for the given uuid.
		getLoaderManager().restartLoader(1, null, new BaseLoaderCallbacks<BTripWrapper>() {
			@Override
			public Loader<LoaderResult<BTripWrapper>> onCreateLoader(int id, Bundle args) {
				return new GetTripInfoLoader(getActivity(), uuid);
			}

			@Override
			protected void onLoadFailure(Loader<LoaderResult<BTripWrapper>> loader, Exception error, boolean refresh) {
				mLoadingView.toFailure(new Runnable() {
					@Override
					public void run() {
						// The failure state's retry action calls this fragment's refresh.
						TripDetailFragment.this.refresh();
					}
				});
			}

			@Override
			protected void onLoadSuccess(Loader<LoaderResult<BTripWrapper>> loader, BTripWrapper data, boolean refresh) {
				mLoadingView.toSuccess();
				// mOTrip must be assigned before both renderers, because fillData reads it and
				// updateIncomeData reads mOTrip.request for the order-number row.
				mOTrip = data.trip;
				fillData();

				updateIncomeData(mOTrip.fare);
			}
		});
	}

	private void copyOrderNumber(String orderNum) {
		// The order number goes to the system clipboard as plain text labelled "text", followed by
		// a short confirmation toast.
		ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", orderNum);
		cm.setPrimaryClip(clip);
		ToastManager.showShort(getActivity(), R.string.text_order_number_copy);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every NetManager request tagged with this class's name once the fragment is
		// destroyed.
		NetManager.getInstance().cancelAllRequests(LOG_TAG.getName());
	}
}
