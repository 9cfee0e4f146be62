/*
 * Shows one incoming dispatch offer to the courier and lets them accept it by sliding or reject it
 * with a button. The offer arrives as a serialized BDispatchTripsWrapper in the fragment
 * arguments. onCreateView reads it and registers the fragment with the OrderDispatchManager
 * singleton, onViewCreated fills every control from it, and onDestroyView unregisters again. After
 * registration the manager drives the screen through callbacks: countdown ticks rewrite the slide
 * bar label, and request start, success and failure show or dismiss a progress dialog. Success and
 * some failures finish the hosting activity.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.ORequest;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OrderDispatchManager;
import com.solrodor.racingcourier.view.SlideBar;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;
import xcoding.commons.util.StringUtilities;

/**
 * Description: User Interface Fragment of displaying user order dispatch information
 */

public class OrderDispatchFragment extends BaseFragment implements OrderDispatchManager.OrderDispatchActionListener{

    /**
     * Tag passed to LogManager; it is the class object itself rather than a string.
     */
    public static final Class<OrderDispatchFragment> LOG_TAG = OrderDispatchFragment.class;
    /**
     * Argument key under which the caller must store a serializable BDispatchTripsWrapper; without
     * it onCreateView finishes the activity.
     */
    public static final String PARAMS_KEY_TRIPS_WRAPPER = "PARAMS_KEY_TRIPS_WRAPPER";
    public static final String BUNDLE_LOADER_KEY = "BUNDLE_LOADER_KEY";

    //----------------------------------------------------------------------Data
    private int mTotalPackageCount;
    /**
     * Chosen in initializeControls from isDefaultReject; every "{0}" in it is replaced with the
     * remaining seconds, first there and then on each tick.
     */
    private String mSlideBarText;                               //slidebar text template with counter placeholder

    /**
     * Set once in onCreateView; initializeControls dereferences it without null checks, because a
     * missing wrapper makes onCreateView return no view, and onViewCreated then never runs.
     */
    private BDispatchTripsWrapper mBDispatchTripsWrapper = null;

    //----------------------------------------------------------------------Dialog
    private Dialog mProcessDialog = null;                       //accept / decline process dialog

    //----------------------------------------------------------------------View Controls
    private Button mBtDecline;
    /**
     * Cleared in onDestroyView, which is why onCounterTictac checks it for null before updating
     * the label.
     */
    private SlideBar mSlideBar = null;                      //slidebar to accept the order

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Show over the lock screen, turn the screen on and keep it on during the fragment active
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Get the trip wrapper information
        mBDispatchTripsWrapper = (BDispatchTripsWrapper) getArguments().getSerializable(PARAMS_KEY_TRIPS_WRAPPER);

        // With no offer there is nothing to show, so the problem is reported to Bugly as a caught
        // exception, the activity is closed and no view is returned.
        if (mBDispatchTripsWrapper == null) {
            LogManager.logW(LOG_TAG, "-------- mTripsWrapper is null, finish OrderDispatchFragment");
            CrashReport.postCatchedException(new RuntimeException("-------- mTripWrapper is null, finish OrderDispatchFragment"));
            mActivity.finish();
            return null;
        }

        // From here the manager can call back before the view exists; onCounterTictac ignores
        // ticks until mSlideBarText has been set.
        OrderDispatchManager.getInstance().addOrderDispatchActionListener(this);

        setShowActionBar(false);
        LogManager.logW(LOG_TAG, "-------- OrderDispatchFragment onCreateView");
        return inflater.inflate(R.layout.fragment_orderdispatch, null);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering first stops manager callbacks from reaching the view references cleared
        // below.
        OrderDispatchManager.getInstance().removeOrderDispatchActionListener(this);

        if (mProcessDialog != null && mProcessDialog.isShowing()) {
            mProcessDialog.dismiss();
        }
        // The dialog reference is dropped after dismissing so a later dismissProcessDialog call
        // does nothing.
        mProcessDialog = null;
        mSlideBar = null;
        mBtDecline = null;

        LogManager.logW(LOG_TAG, "-------- OrderDispatchFragment onDestroyView");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeControls();
    }

    /**
     * Requires a non-empty trips list and a summary whose two distances are not null, or the calls
     * below throw. Package types are filled first because that step computes mTotalPackageCount,
     * which the destination text and counter need.
     */
    private void initializeControls() {

        //init package type info,
        initializePackageType(mBDispatchTripsWrapper.trips, mBDispatchTripsWrapper.getPackageTypes());

        // init trips info
        OTrip trip =  mBDispatchTripsWrapper.trips.get(0);

        //Display the source address
        TextView tvSrcAddress = (TextView) getView().findViewById(R.id.tvOdSrcAddress);
        String srcAddressStr = getString(R.string.text_pick_up_with_address);
        srcAddressStr = StringUtilities.replaceWordsAll(srcAddressStr, "{0}", trip.pick_up.address.getFullAddress());
        tvSrcAddress.setText(srcAddressStr);

        //Display the destination address
        String dstAddressStr = string(R.string.text_drop_off_with_address);
        dstAddressStr = StringUtilities.replaceWordsAll(dstAddressStr, "{0}", trip.drop_off.address.getFullAddress());

        // The package total, not the trip count, fills the destinations text. For example, 3
        // packages append the total-destinations string with 3, while 0 or 1 package appends
        // nothing.
        if (mTotalPackageCount > 1) {
            dstAddressStr = dstAddressStr + " "
                    + StringUtilities.replaceWordsAll(string(R.string.text_total_destinations), "{0}", String.valueOf(mTotalPackageCount));
        }

        TextView tvDstAddress = (TextView) getView().findViewById(R.id.tvOdDstAddress);
        tvDstAddress.setText(dstAddressStr);


        // Get the pick up distance and show on the view
        TextView pickUpDistance = (TextView) getView().findViewById(R.id.pick_up_distance);
        // Both distances go through formatDistance, so each is shown with one decimal place in its
        // kilometre template.
        pickUpDistance.setText(formatDistance(string(R.string.text_kilometre_replace), mBDispatchTripsWrapper.summary.to_pick_distance.floatValue()));

        // Get the total distance and show on the view
        TextView totalDistance = (TextView) getView().findViewById(R.id.drop_off_distance);
        totalDistance.setText(formatDistance(string(R.string.text_total_kilometres), mBDispatchTripsWrapper.summary.total_drop_off_distance.floatValue()));

        // Get the total package counts
        TextView totalCounts = (TextView) getView().findViewById(R.id.total_counts);
        totalCounts.setText(String.valueOf(mTotalPackageCount));

        //Set decline button
        mBtDecline = (Button) getView().findViewById(R.id.btnOdDecline);
        mBtDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineDispatch();
            }
        });

        //set product type relative
        TextView productType = (TextView) getView().findViewById(R.id.product_type);
        TextView productTypeDetail = (TextView) getView().findViewById(R.id.product_type_detail);

        // Label precedence: a summary that isFromDw wins, then product_type "JISUDA", and anything
        // else gets the third label with the green background.
        if (mBDispatchTripsWrapper.summary.isFromDw()) {
            productType.setText(R.string.order_dispatch_product_type_dawang);
            productType.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.order_dispatch_product_type_blue_bg));

            LogManager.logW(LOG_TAG, "------trips info:  (product_type: " + mBDispatchTripsWrapper.summary.request_source + ",  trip size: " + mBDispatchTripsWrapper.trips.size() + ")");
        } else if (mBDispatchTripsWrapper.summary.product_type != null && "JISUDA".equals(mBDispatchTripsWrapper.summary.product_type)) {
            productType.setText(R.string.order_dispatch_product_type_jisuda);
            productType.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.order_dispatch_product_type_blue_bg));

            LogManager.logW(LOG_TAG, "------trips info:  (product_type: " + mBDispatchTripsWrapper.summary.product_type + ",  trip size: " + mBDispatchTripsWrapper.trips.size() + ")");
        } else {
            productType.setText(R.string.order_dispatch_product_type_kuaisuda);
            productType.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.order_dispatch_product_type_green_bg));

            // Only this fallback branch also logs the whole summary as JSON, which shows which
            // fields led to the default label.
            LogManager.logW(LOG_TAG, "------trips info:  (product_type: KUAISUDA,  trip size: " + mBDispatchTripsWrapper.trips.size() + ")"
                    + JsonManager.createJsonString(mBDispatchTripsWrapper.summary));
        }

        // A missing quote price is shown as 0 rather than failing the format call below.
        Double srcIncome = mBDispatchTripsWrapper.summary.total_quote_price;
        if (srcIncome == null) {
            srcIncome = 0.0;
        }

        // The detail line is written only when a fare exists; otherwise the view keeps its layout
        // text.
        if (mBDispatchTripsWrapper.summary.fare != null) {
            Double totalIncome = mBDispatchTripsWrapper.summary.fare.total;
            if (totalIncome == null) {
                totalIncome = 0.0;
            }

            // The template receives the quote price and the fare total, each rounded to two
            // decimals.
            productTypeDetail.setText(String.format(getString(R.string.text_order_combine_detail),
                    MathUtilities.round(srcIncome, 2), MathUtilities.round(totalIncome, 2)));
        }

        // Set slidebar
        mSlideBar = (SlideBar) getView().findViewById(R.id.slideBar);
        mSlideBar.setOnTriggerListener(mSliderTriggerListener);

        // The template depends on isDefaultReject, and the countdown seconds go in place of "{0}"
        // either way.
        if (mBDispatchTripsWrapper.isDefaultReject()) {
            mSlideBarText = string(R.string.text_accept_order_counter);
        } else {
            mSlideBarText = string(R.string.text_default_accept_counter);
        }

        // Sets the label right away instead of waiting for the first tick. For example, 14600 ms
        // left becomes 14.6 seconds, which is then rounded to zero decimals.
        String counterStr = StringUtilities.replaceWordsAll(mSlideBarText, "{0}", MathUtilities.round(((double) OrderDispatchManager.getInstance().getLeftTime() / 1000), 0));
        mSlideBar.getGradientView().setStringToShow(counterStr);
    }


    /**
     * Description Accept slide listener, if trigger then start to accept the order
     */
    private SlideBar.OnTriggerListener mSliderTriggerListener = new SlideBar.OnTriggerListener() {
        @Override
        public void onTrigger() {
            // Slides made while the manager reports a request in flight are ignored, so a second
            // slide cannot send a second accept.
            if (OrderDispatchManager.getInstance().isRequesting()) {
                return;
            }

            // While the request runs, onCounterTictac skips updates, so this processing text stays
            // in place of the countdown.
            mSlideBar.getGradientView().setStringToShow(string(R.string.order_dispatch_process_accept));
            OrderDispatchManager.getInstance().requestAccept();
        }
    };

    private String formatDistance(String targetStr, float distance) {
        // Appending "" turns the float into a string, and dividing by "1" with scale 1 keeps the
        // value while giving it one decimal place; the result replaces "{0}" in the template.
        return StringUtilities.replaceWordsAll(targetStr, "{0}", MathUtilities.floatDiv(distance + "", "1", 1));
    }

    /**
     * Description Count the packages of all trips and add a view for each package type
     * @param tripsList trips of the dispatch
     * @param packageTypeMap package type key to display name
     */
    private void initializePackageType(List<OTrip> tripsList, Map<String, String> packageTypeMap) {
        // Reset before the empty check, so a null or empty list leaves the total at 0 and adds no
        // package views.
        mTotalPackageCount = 0;
        if (tripsList == null || tripsList.isEmpty()) {
            return;
        }

        // Merging the packages of every trip into one request lets getGroupedPackages group
        // packages of the same type across trips.
        ORequest totalRequest = new ORequest();
        totalRequest.packages = new ArrayList<>();

        for (OTrip item : tripsList) {
            // Null trips, trips without a request and requests without packages add nothing to the
            // total.
            if (item == null || item.request == null) {
                continue;
            }

            if (item.request.packages != null) {
                ORequest request = item.request;
                mTotalPackageCount = mTotalPackageCount + request.packages.size();
                totalRequest.packages.addAll(request.packages);
            }
        }

        LinearLayout packageParent = (LinearLayout) getView().findViewById(R.id.package_parent);

        int marginLandscape = CommonUtilities.dip2px(mActivity, 8);

        // Each group adds one label and one count badge, in the order of the map's key set.
        Map<String, List<OPackage>> groupPackageTypeMap = totalRequest.getGroupedPackages();
        String packageType;

        for (String key : groupPackageTypeMap.keySet()) {
            List<OPackage> packageList = groupPackageTypeMap.get(key);
            if (packageList == null) {
                continue;
            }
            // Keys missing from the display-name map, or a null map, show the unknown-type text.
            packageType = getString(R.string.text_unknown);

            if (packageTypeMap != null && packageTypeMap.containsKey(key)) {
                packageType = packageTypeMap.get(key);
            }

            // Weights are summed per group. For example, packages of 1.5 and 2.0 give 3.5, which
            // addPackageView shows rounded to one decimal.
            double totalWeight = 0;
            for (OPackage opackage : packageList) {
                totalWeight = totalWeight + opackage.weight;
            }

            addPackageView(packageParent, marginLandscape, packageList.size(), packageType, totalWeight);
        }
    }

    /**
     * Appends two views to the row: a type label with its weight on a second line, then a count
     * badge. Margins are 8dp before the label, 3dp between label and badge, and 8dp after the
     * badge.
     */
    private void addPackageView(LinearLayout packageParent, int marginLandscape, int count, String packageType, double totalWeight) {

        //init the type TextView
        TextView packageTypeTv = new TextView(mActivity);
        packageTypeTv.setTextColor(color(android.R.color.black));
        packageTypeTv.setTextSize(16f);
        packageTypeTv.setGravity(Gravity.CENTER_HORIZONTAL);

        // Only the first "{0}" is replaced here, through replaceWords rather than replaceWordsAll.
        String value = StringUtilities.replaceWords(getResources().getString(R.string.text_total_kg_with_value_backets), "{0}", MathUtilities.round(totalWeight, 1));
        Spannable span = new SpannableString(packageType + '\n' + value);
        // The span starts just past the newline and covers only the weight line. For example, with
        // type "Food" it runs from index 5 for value.length() characters, so the weight is drawn
        // at 80% size.
        span.setSpan(new RelativeSizeSpan(0.8f), packageType.length() + 1, packageType.length() + 1 + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        packageTypeTv.setText(span);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Set left margin of the type textview
        params.setMargins(marginLandscape, 0, 0, 0);
        packageParent.addView(packageTypeTv, params);


        int marginRight = CommonUtilities.dip2px(mActivity, 3);
        int padding = CommonUtilities.dip2px(mActivity, 6);


        // init count textview
        TextView countTv = new TextView(mActivity);
        countTv.setTextColor(color(android.R.color.white));
        countTv.setText(String.valueOf(count));
        countTv.setTextSize(15f);
        countTv.setPadding(padding, 0, padding, 0);
        countTv.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.order_dispatch_product_count_bg));


        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_VERTICAL;
        //set margin last textview
        params2.setMargins(marginRight, 0, marginLandscape, 0);
        packageParent.addView(countTv, params2);
    }

    /**
     * Description Send "decline" request
     */
    private void declineDispatch() {
        // Taps made while any request is in flight are dropped, so an accept and a reject cannot
        // overlap.
        if (OrderDispatchManager.getInstance().isRequesting()) {
            return;
        }
        OrderDispatchManager.getInstance().requestReject();
    }

    /**
     * Returning true consumes the back press, so the offer stays on screen until a request
     * finishes it.
     */
    @Override
    public boolean onBackPressed() {
        //Cannot return to the previous page during accepting an order
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCounterTictac(long leftTimeMillis) {
        // An empty template means initializeControls has not run yet, so early ticks are ignored.
        if (!TextUtils.isEmpty(mSlideBarText)) {

            // Keeps the processing text set by the slide listener from being overwritten by the
            // countdown.
            if (OrderDispatchManager.getInstance().isRequesting()) {
                return;
            }

            String counterStr = StringUtilities.replaceWordsAll(mSlideBarText, "{0}", MathUtilities.round(((double) leftTimeMillis / 1000), 0));

            if (mSlideBar != null) {
                mSlideBar.getGradientView().setStringToShow(counterStr);
            }
        }
    }

    @Override
    public void onRequesting(int type) {
        // Skips callbacks that arrive once the fragment is detached.
        if(isDetached()){
            return;
        }

        // Any earlier dialog is closed first so that only one progress dialog shows at a time.
        dismissProcessDialog();

        // 0: accept, 1: decline, 2: timeout accept
        switch (type) {
            case 0:
                showProcessDialog(R.string.order_dispatch_process_accept);
                break;
            case 1:
                showProcessDialog(R.string.order_dispatch_process_decline);

                break;
            // A timeout accept shows the same processing message as a manual accept.
            case 2:
                showProcessDialog(R.string.order_dispatch_process_accept);
                break;
            default:
                break;

        }
    }

    @Override
    public void onRequestSuccess(int type) {
        if (isDetached()) {
            return;
        }

        dismissProcessDialog();

        // Every request type, accept or reject, ends by closing the activity.
        switch (type) {
            default: {
                LogManager.logW(LOG_TAG, "-----request success, type: " + type + "  , activity finish");
                mActivity.finish();
            }
        }
    }

    @Override
    public void onRequestFailure(int type, NetManager.NetError netError) {
        if (isDetached()) {
            return;
        }

        dismissProcessDialog();

        switch (type) {
            case 0:
            case 2: {
                // For both accept types, a TRIP_ACCEPTED server error shows the server's message,
                // or the error text when that message is empty; any other failure shows the error
                // text.
                if (netError.serverError != null && "TRIP_ACCEPTED".equals(netError.serverError.type)) {
                    //trip accepted error
                    String message = netError.serverError.message;
                    if (TextUtils.isEmpty(message)) {
                        message = netError.toString();
                    }

                    ToastManager.showLong(mActivity, message);
                } else {
                    //net error or got unknown server error
                    ToastManager.showLong(mActivity, netError.toString());
                }

                // While the manager is still counting down, the screen stays open so the offer can
                // still be answered; once the countdown has stopped, the activity closes.
                if (!OrderDispatchManager.getInstance().isCounting()) {
                    LogManager.logW(LOG_TAG, "-----request timeout fail , isCounting == false, activity finish");
                    mActivity.finish();
                }

                break;
            }

            // A failed reject still closes the activity, like a successful one.
            case 1: {
                LogManager.logW(LOG_TAG, "-----request reject fail, activity finish");
                mActivity.finish();
                break;
            }

            default: {

            }
        }
    }

    /**
     * New dispatch offers are not handled by this screen.
     */
    @Override
    public void onOrderDispatch(BDispatchTripsWrapper bDispatchTripsWrapper) {

    }

    /**
     * Description Show the process dialog with a dialog message
     *
     * @param strId dialog message index for showing dialog message
     */
    private void showProcessDialog(int strId) {

        // The returned dialog is kept so that dismissProcessDialog and onDestroyView can close it
        // later.
        mProcessDialog = DialogManager.showProgressDialog(mActivity, -1, strId, null, null, false, false);

    }

    /**
     * Description Dismiss the process dialog if it is showing
     */
    private void dismissProcessDialog() {

        // The field is not cleared here, so repeated calls rely on the isShowing check.
        if (mProcessDialog != null && mProcessDialog.isShowing()) {
            mProcessDialog.dismiss();
        }
    }
}
