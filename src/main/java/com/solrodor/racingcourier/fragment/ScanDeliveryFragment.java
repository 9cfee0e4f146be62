/*
 * Shows a batch of trips for pick-up, lets the courier scan each trip's packages, and then commits
 * a pick-up event to the server. The trip list arrives serialized in the fragment arguments, and
 * the adapter renders that same list. Scanner results come back through onActivityResult, keyed by
 * list position, and are written into the packages' tracking numbers, so the row counts change
 * after a refresh. Committing first checks whether delayed freight payment is still owed; if so it
 * opens a pay screen, otherwise it restarts a loader that changes the status of the group or of
 * the single trip. Refresh callbacks merge price changes, mark payment done, or close the
 * activity.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.ScanPackageActivity;
import com.solrodor.racingcourier.json.OAddress;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.wrapper.BGroupTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.ChangeTripGroupStatusLoader;
import com.solrodor.racingcourier.loader.ChangeTripStatusLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.utility.PackageCountUtils;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.widget.CircularProgressButton;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;

public class ScanDeliveryFragment extends BaseFragment {
    /**
     * Used as the tag for every LogManager warning written by this fragment.
     */
    private static final Class<ScanDeliveryFragment> LOG_TAG = ScanDeliveryFragment.class;

    /**
     * Source of all rows: its trips list backs the adapter directly, and a trip's index in it
     * doubles as the scanner request code and the price-change position, so the list must not be
     * reordered while those screens are open.
     */
    private BTripListWrapper mBTripListWrapper;
    /**
     * Cached group from StoreDataManager, kept only when it belongs to the first trip; when it
     * holds more than one trip, the commit goes through the group status loader.
     */
    private BGroupTripsWrapper mBGroupTripsWrapper;
    /**
     * Created on first use and then reused, so repeated back presses show one dialog rather than
     * stacking new ones.
     */
    private Dialog mCancelNotifyDialog;
    private GenericAdapter<OTrip> mListAdapter;
    private CircularProgressButton mBtnCommit;

    /**
     * Package type names taken from the trip wrapper and handed to PackageCountUtils for every
     * row.
     */
    private Map<String, String> mPackageTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset scanned tracking numbers
        SPManager.getInstance().setScanedTrackingNumbers(null);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(R.string.title_scan_delivery);
        setShowActionBarBackBtn(true);

        // The wrapper must be read before initGroupTripsWrapperAndTripIds, which compares against
        // its first trip; initializeControls also reads its trips, so this branch is what supplies
        // the list.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBTripListWrapper = (BTripListWrapper) bundle.getSerializable("BUNDLE_TRIPS_WRAPPER");
            mPackageTypes = mBTripListWrapper.getPackageTypes();
            initGroupTripsWrapperAndTripIds();
        }
        View contentView = inflater.inflate(R.layout.fragment_scan_delivery, null);
        initializeControls(inflater, contentView);
        return contentView;
    }

    private void initializeControls(LayoutInflater inflater, View contentView) {
        ListView listView = (ListView) contentView.findViewById(R.id.listview);
        // The adapter holds the trips list itself, not a copy made here, so edits to trip or
        // package fields show up once notifyDataSetChanged is called.
        mListAdapter = new GenericAdapter<>(getActivity(), mBTripListWrapper.trips, createListDataProcessor(inflater));
        listView.setAdapter(mListAdapter);
        mBtnCommit = (CircularProgressButton) contentView.findViewById(R.id.btn_commit);
        mBtnCommit.setIndeterminateProgressMode(true);
        mBtnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 is sent when every package of every trip has a tracking number, and its
                // packages are attached; type 1 is sent otherwise, with an empty package list.
                // Example: two trips of three packages with five scanned gives type 1.
                if (hasFinishedAllScan()) {
                    requestPickUp(0);
                } else {
                    requestPickUp(1);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared both here and in onCreate, so the stored scanned numbers in SPManager never
        // outlive one visit to this screen.
        SPManager.getInstance().setScanedTrackingNumbers(null);
    }

    private void showCancelNotifyDialog() {
        if (mCancelNotifyDialog == null) {
            mCancelNotifyDialog = DialogManager.showAlertDialog(getActivity(), R.string.generic_dialog_title, R.string
                    .text_scan_not_commit_hint, new int[]{R.string.generic_dialog_confirm, R.string
                    .generic_dialog_cancel}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the confirm button is acted on here: it finishes the host activity and
                    // drops any scans not yet committed.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        mActivity.finish();
                    }
                }
            }, false, false);
        }
        if (!mCancelNotifyDialog.isShowing()) {
            mCancelNotifyDialog.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back key and the action-bar back button both go through the same dialog, so leaving
        // always needs a confirmation.
        showCancelNotifyDialog();
        return true;
    }

    @Override
    public void onBackBtnPressed() {
        showCancelNotifyDialog();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads TRACK_NUMBERS from the scanner result and treats requestCode as the trip's list
        // position, as set in setOnScanClickListener. Numbers are assigned by index, so the first
        // number goes to the first package and so on; with two numbers and four packages, packages
        // 0 and 1 are overwritten and 2 and 3 keep their values.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bundle bundle;
                List<String> trackNums;
                if (data != null && (bundle = data.getExtras()) != null && (trackNums = (List<String>) bundle
                        .getSerializable("TRACK_NUMBERS")) != null && !trackNums.isEmpty()) {
                    // requestCode is index of the trip
                    ORequest request = null;
                    OTrip trip = mBTripListWrapper.trips.get(requestCode);
                    // TODO: the default value of size and if the packages are corresponding to each other
                    if (requestCode < mBTripListWrapper.trips.size()) {
                        request = trip.request;
                    }
                    if (request == null) {
                        return;
                    }
                    int size = trackNums.size();
                    // TODO: improve the scan logic
                    for (int i = 0; i < size; i++) {
                        request.packages.get(i).tracking_number = trackNums.get(i);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Runs for every result code, including a cancelled scan, so the counts in the rows always
        // match the data.
        mListAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Trips with no request or no packages count as finished, so an empty trip list also yields
     * true and leads to a type 0 commit.
     */
    private boolean hasFinishedAllScan() {
        for (OTrip trip : mBTripListWrapper.trips) {
            ORequest request = trip.request;
            if (request == null || request.packages == null) {
                continue;
            }
            for (OPackage oPackage : request.packages) {
                if (TextUtils.isEmpty(oPackage.tracking_number)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasFinishedScan(ORequest request) {
        if (request == null || request.packages == null) {
            return true;
        }
        for (OPackage oPackage : request.packages) {
            if (TextUtils.isEmpty(oPackage.tracking_number)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the packages whose tracking number is non-empty; a null request or package list gives
     * 0.
     */
    private int getScanedCounts(ORequest request) {
        int result = 0;
        if (request == null || request.packages == null) {
            return result;
        }
        for (OPackage oPackage : request.packages) {
            if (!TextUtils.isEmpty(oPackage.tracking_number)) {
                result++;
            }
        }
        return result;
    }

    @SuppressLint("InflateParams")
    private DataProcessor<OTrip> createListDataProcessor(final LayoutInflater inflater) {
        // Pixel sizes are converted from dp once per processor and shared by every row, instead of
        // being worked out again for each row.
        final int packageMarginLandscape = CommonUtilities.dip2px(mActivity, 5.0F);
        final int packagePaddingVertical = CommonUtilities.dip2px(mActivity, 3.0F);
        final int packagePaddingLandscape = CommonUtilities.dip2px(mActivity, 3.0F);
        return new DataProcessor<OTrip>() {
            @Override
            public View onCreateView(Context context, final int position, final OTrip trip) {
                // Builds a row and stores its views in a ViewHolder in a fixed order that
                // onUpdateView reads back by index 0 to 9; changing that order in one place means
                // changing it in the other.
                View item = inflater.inflate(R.layout.scan_delivery_list_item, null);
                LinearLayout packageParent = (LinearLayout) item.findViewById(R.id.package_parent);
                TextView address = (TextView) item.findViewById(R.id.address);
                TextView scan = (TextView) item.findViewById(R.id.scan);
                TextView name = (TextView) item.findViewById(R.id.name);
                TextView orderType = (TextView) item.findViewById(R.id.tv_order_type);
                TextView price = (TextView) item.findViewById(R.id.tv_pay_price);
                TextView changePrice = (TextView) item.findViewById(R.id.change_price);
                // Package views are added only when a row is created; later updates only call
                // updatePackageWeights on the views already there.
                PackageCountUtils.addPackageTextViews(mActivity, packageParent, trip.request, mPackageTypes, 0,
                        packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                PackageCountUtils.updatePackageWeights(mActivity, packageParent, trip.request, mPackageTypes, 0,
                        packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                TextView mobile = (TextView) item.findViewById(R.id.mobile);
                OAddress oAddress = trip.drop_off.address;
                address.setText(oAddress.getFullAddress());
                name.setText(oAddress.receiver);
                mobile.setText(oAddress.mobile);
                // Trips whose request reports isFromDw get a type label and the real price passed
                // through MathUtilities.round with 2 plus the currency unit; the change-price
                // button appears only while the request is unpaid.
                if (trip.request.isFromDw()) {
                    orderType.setText(R.string.product_type_dawang);
                    orderType.setVisibility(View.VISIBLE);
                    price.setText(MathUtilities.round(trip.request.quote.real_price.doubleValue(), 2) + getString(R
                            .string.money_unit_yuan));
                    price.setVisibility(View.VISIBLE);
                    if (!trip.request.hasPaid()) {
                        changePrice.setVisibility(View.VISIBLE);
                    } else {
                        changePrice.setVisibility(View.GONE);
                    }
                } else {
                    orderType.setVisibility(View.GONE);
                    price.setVisibility(View.GONE);
                    changePrice.setVisibility(View.GONE);
                }

                TextView currentCount = (TextView) item.findViewById(R.id.current_count);
                TextView totalCount = (TextView) item.findViewById(R.id.total_count);
                refreshScanCountsView(currentCount, totalCount, trip.request);
                setOnScanClickListener(scan, position);
                setOnChangePriceClickListener(changePrice, position);
                item.setTag(new ViewHolder(address, scan, packageParent, name, mobile, currentCount, totalCount,
                        orderType, price, changePrice));
                return item;
            }

            @Override
            public void onUpdateView(Context context, final int position, View convertView, final OTrip trip) {
                // Recycled rows come here. The click listeners are bound again because each one
                // captures a position, and a recycled view may now show a different trip.
                ViewHolder holder = (ViewHolder) convertView.getTag();
                View[] childs = holder.getParams();
                TextView address = (TextView) childs[0];
                TextView scan = (TextView) childs[1];
                LinearLayout packageParent = (LinearLayout) childs[2];
                PackageCountUtils.updatePackageWeights(mActivity, packageParent, trip.request, mPackageTypes, 0,
                        packageMarginLandscape, packagePaddingVertical, packagePaddingLandscape);
                TextView name = (TextView) childs[3];
                TextView mobile = (TextView) childs[4];
                OAddress oAddress = trip.drop_off.address;
                address.setText(oAddress.getFullAddress());
                name.setText(oAddress.receiver);
                mobile.setText(oAddress.mobile);
                setOnScanClickListener(scan, position);
                TextView currentCount = (TextView) childs[5];
                TextView totalCount = (TextView) childs[6];
                refreshScanCountsView(currentCount, totalCount, trip.request);
                TextView orderType = (TextView) childs[7];
                TextView price = (TextView) childs[8];
                TextView changePrice = (TextView) childs[9];
                setOnChangePriceClickListener(changePrice, position);
                // This visibility logic matches the one in onCreateView, so a recycled row does
                // not keep the label or price of the trip it showed before.
                if (trip.request.isFromDw()) {
                    orderType.setText(R.string.product_type_dawang);
                    orderType.setVisibility(View.VISIBLE);
                    price.setText(MathUtilities.round(trip.request.quote.real_price.doubleValue(), 2) + getString(R
                            .string.money_unit_yuan));
                    price.setVisibility(View.VISIBLE);
                    if (!trip.request.hasPaid()) {
                        changePrice.setVisibility(View.VISIBLE);
                    } else {
                        changePrice.setVisibility(View.GONE);
                    }
                } else {
                    orderType.setVisibility(View.GONE);
                    price.setVisibility(View.GONE);
                    changePrice.setVisibility(View.GONE);
                }
            }
        };
    }

    private void setOnScanClickListener(View view, final int position) {
        // Opens the scanner for one trip, wrapped with the list's constants; the position becomes
        // the request code, which onActivityResult uses to find the trip again.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ScanPackageActivity.class);
                Bundle params = new Bundle();
                BTripWrapper bTripWrapper = new BTripWrapper(mBTripListWrapper.trips.get(position), mBTripListWrapper
                        .constants);
                params.putSerializable("BUNDLE_TRIP_WRAPPER", bTripWrapper);
                intent.putExtras(params);
                startActivityForResult(intent, position);
            }
        });
    }

    private void setOnChangePriceClickListener(View view, final int position) {
        // Passes the trip and its position to the price screen; the same two bundle keys come back
        // through the NOTIFY_ORDER_MODIFY_PRICE refresh, which uses the position to find the row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putSerializable("BUNDLE_ARGUMENTS_TRIP", mBTripListWrapper.trips.get(position));
                params.putInt("BUNDLE_ARGUMENTS_TRIP_POSITION", position);
                startFragment(OrderModifyPriceFragment.class, params);
            }
        });
    }

    /**
     * Example: a request with three packages, one of them scanned, shows 1 and 3; a null request
     * or null package list shows 0 and 0.
     */
    private void refreshScanCountsView(TextView currentCount, TextView totalCount, ORequest request) {
        currentCount.setText(String.valueOf(getScanedCounts(request)));
        totalCount.setText((request != null && request.packages != null) ? String.valueOf(request.packages.size())
                : String.valueOf(0));
    }

    private void requestPickUp(final int type) {
        // Puts the button into its requesting state first; each exit path below moves it on to
        // failure or success.
        changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.REQUESTING);
        final ArrayList<OPackage> packages = new ArrayList<>();
        // For type 0 each package is copied into a new OPackage that carries only uuid and
        // tracking_number, so the request detail holds just those two fields.
        if (type == 0) {
            for (OTrip trip : mBTripListWrapper.trips) {
                if (trip.request == null || trip.request.packages == null) {
                    continue;
                }
                for (OPackage opackage : trip.request.packages) {
                    OPackage newPackage = new OPackage();
                    newPackage.uuid = opackage.uuid;
                    newPackage.tracking_number = opackage.tracking_number;
                    packages.add(newPackage);
                }
            }
        }
        // Always called with type 0, so the pay screen gets the package list even for a type 1
        // commit, where that list is empty. When payment is needed no request is sent and the
        // button shows failure.
        if (goToPayIfNecessary(0, null, packages)) {
            changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.FAILURE);
        } else {
            // Uses restartLoader with id 0, so a new tap replaces any earlier loader instead of
            // handing back its previous result.
            getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BTripListWrapper>() {

                @Override
                public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle arg1) {
                    HashMap<String, Object> detail = new HashMap<>();
                    detail.put("packages", packages);
                    // Uses the group loader with the group id when the cached group has more than
                    // one trip; otherwise it uses the single-trip loader with the first trip's
                    // uuid. Both send the current location, the PICK_UP event and the packages
                    // detail.
                    return (mBGroupTripsWrapper != null && mBGroupTripsWrapper.trips.size() > 1) ? new
                            ChangeTripGroupStatusLoader(getActivity(), mBGroupTripsWrapper.group_id, new
                            OCoordinate(RootApplication.getInstance().getCurrentLocation()), OTripEvent
                            .TripEventType.PICK_UP, detail) : new ChangeTripStatusLoader(getActivity(),
                            mBTripListWrapper.trips.get(0).uuid, new OCoordinate(RootApplication.getInstance()
                            .getCurrentLocation()), OTripEvent.TripEventType.PICK_UP, detail);
                }

                @Override
                protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception ex,
                                             boolean fromCache) {
                    // The snackbar shows the exception's toString text, and the button is reset to
                    // failure so it can be tapped again.
                    Utilities.showMessageSnackBar(getSnackbarParent(), ex.toString(),
                            Const.SnackbarMessageType.ERROR);
                    changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.FAILURE);
                }

                @Override
                protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader,
                                             BTripListWrapper wrapper, boolean fromCache) {
                    if (type == 0) {
                        LogManager.logW(LOG_TAG, "------request commit success");
                    } else {
                        LogManager.logW(LOG_TAG, "------request jump over success");
                    }
                    changeButtonStatus(mBtnCommit, Const.NetworkProcessStatus.SUCCESS);
                    ToastManager.showShort(mActivity, R.string.text_pick_up_finish);
                    // The returned wrapper is stored even when it is empty. An empty result is
                    // logged and reported to the crash reporter as a caught exception, but the
                    // activity still finishes.
                    StoreDataManager.getInstance().setTrips(wrapper);
                    if (wrapper == null || wrapper.trips == null || wrapper.trips.isEmpty()) {
                        String message = "------change trips status success, but data or data.trips is empty: "
                                + JsonManager.createJsonString(wrapper);
                        LogManager.logW(LOG_TAG, message);
                        CrashReport.postCatchedException(new RuntimeException(message));
                    }
                    mActivity.finish();
                }
            });
        }
    }

    /**
     * Payment is owed only when the pay type is FREIGHT_DELAYED and payed is false; the first
     * trip's request must be non-null for this check. After NOTIFY_FINISH_PAY sets payed on that
     * same request, the next commit gets past this check.
     */
    private boolean goToPayIfNecessary(int type, ORequest request, ArrayList<OPackage> packages) {
        boolean needGoToPay = false;
        if (mBTripListWrapper != null && mBTripListWrapper.trips != null && !mBTripListWrapper.trips.isEmpty()) {
            // Only the first trip's request decides whether payment is needed
            ORequest tripRequest = mBTripListWrapper.trips.get(0).request;
            if (tripRequest.pay_type == ORequest.RequestPayType.FREIGHT_DELAYED && !tripRequest.payed) {
                Bundle bundle = new Bundle();
                bundle.putInt("SELECTION_TYPE", type);
                if (type == 0) {
                    bundle.putSerializable("PACKAGES", packages);
                }
                startFragment(PayFragment.class, bundle);
                String message = "------need go to pay, type: " + type;
                LogManager.logW(LOG_TAG, message);
                // The exception is only reported through the crash reporter, not thrown, so
                // control goes straight on to return true.
                CrashReport.postCatchedException(new RuntimeException(message));
                needGoToPay = true;
            }
        }
        return needGoToPay;
    }

    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        dismissDialog(mCancelNotifyDialog);
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        // Replaces the request of the trip at the given position with the returned one. When the
        // trip uuids match, tracking numbers are carried over by package uuid. Example: old
        // packages A (scanned X) and B, new packages A and C, gives new A the number X while C
        // keeps its own. When the uuids differ, the request is still replaced but nothing is
        // carried over.
        binder.put("NOTIFY_ORDER_MODIFY_PRICE", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle data) {
                OTrip oTrip = (OTrip) data.getSerializable("BUNDLE_ARGUMENTS_TRIP");
                int position = data.getInt("BUNDLE_ARGUMENTS_TRIP_POSITION", -1);
                // A missing position reads as -1, and both that and an out-of-range index skip the
                // update entirely.
                if (position > -1 && position < mBTripListWrapper.trips.size()) {
                    OTrip targetTrip = mBTripListWrapper.trips.get(position);
                    List<OPackage> packages = targetTrip.request.packages;
                    targetTrip.request = oTrip.request;
                    // keep the scanned tracking numbers in the new request
                    if (targetTrip.uuid.equals(oTrip.uuid)) {
                        int targetTripPackageSize = packages.size();
                        Map<String, OPackage> targetPackageMap = new HashMap<>();
                        for (int i = 0; i < targetTripPackageSize; i++) {
                            OPackage oPackage = packages.get(i);
                            targetPackageMap.put(oPackage.uuid, oPackage);
                        }
                        int returnTripPackageSize = targetTrip.request.packages.size();
                        for (int i = 0; i < returnTripPackageSize; i++) {
                            String key = targetTrip.request.packages.get(i).uuid;
                            if (targetPackageMap.containsKey(key)) {
                                targetTrip.request.packages.get(i).tracking_number = targetPackageMap.get(key)
                                        .tracking_number;
                            }
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        // Finishing the hand-over elsewhere closes this screen as well.
        binder.put("NOTIFY_REQUEST_FINISH_HAND_OVER", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle data) {
                mActivity.finish();
            }
        });

        // Marks the first trip's request as paid only if its uuid equals REQUEST_ID; the list is
        // refreshed either way.
        binder.put("NOTIFY_FINISH_PAY", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle data) {
                String requestUuid = data.getString("REQUEST_ID");
                ORequest targetRequest = mBTripListWrapper.trips.get(0).request;
                if (targetRequest.uuid.equals(requestUuid)) {
                    targetRequest.payed = true;
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
        super.bindRefreshTypes(binder);
    }

    /**
     * Drops the cached group, and clears it in StoreDataManager, when its group_id differs from
     * the first trip's trip_group_uuid, so a group left over from another batch is never used for
     * the commit.
     */
    private void initGroupTripsWrapperAndTripIds() {
        mBGroupTripsWrapper = StoreDataManager.getInstance().getGroupTrips();
        if (mBGroupTripsWrapper != null) {
            if (!mBGroupTripsWrapper.group_id.equals(mBTripListWrapper.trips.get(0).trip_group_uuid)) {
                mBGroupTripsWrapper = null;
                StoreDataManager.getInstance().setGroupTrips(null, null);
            }
        }
    }

}
