/*
 * Shows the screen at the end of a trip: the trip's total fare, a button that opens its details,
 * and a rating bar with a button that sends the rating. The trip comes from the
 * BUNDLE_TRIP_WRAPPER argument. Sending runs RateTripLoader; on success the returned trips are
 * stored, and the activity closes if trips remain or OrderDispatchManager is not counting,
 * otherwise requestTimeout is called. The fragment is an OrderDispatchManager listener from
 * onCreateView to onDestroyView, and its request callbacks show a progress dialog, then dismiss it
 * and close the activity on success or failure.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripWrapper;
import com.solrodor.racingcourier.loader.RateTripLoader;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OrderDispatchManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;

public class TripCompletedFragment extends BaseFragment implements OrderDispatchManager.OrderDispatchActionListener {
    /**
     * Created by showProgressDialog on first use and reused after that; reset to null in
     * onDestroyView.
     */
    private Dialog mRequestingProgressDialog;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setShowActionBar(false);

        mActivity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final View contentView = inflater.inflate(R.layout.fragment_tripcompleted, null);
        initController(contentView);

        // This registration is undone in onDestroyView.
        OrderDispatchManager.getInstance().addOrderDispatchActionListener(this);

        return contentView;
    }

    private void initController(final View contentView) {
        Bundle bundle = this.getArguments();
        // The arguments must hold a BTripWrapper with a non-null trip, or the lines below throw
        // NullPointerException.
        final BTripWrapper tripWrapper = (BTripWrapper)bundle.getSerializable("BUNDLE_TRIP_WRAPPER");

        // Earnings are set only when both fare and fare.total are present; otherwise the layout's
        // own text remains.
        if (tripWrapper.trip.fare != null && tripWrapper.trip.fare.total != null) {
            TextView tvRmbEarning = (TextView) contentView.findViewById(R.id.tvRmbEarning);
            tvRmbEarning.setText(MathUtilities.round(tripWrapper.trip.fare.total.floatValue(), 2));
        }

        Button btnJumpToOrderDetail = (Button) contentView.findViewById(R.id.btnJumpToOrderDetail);
        btnJumpToOrderDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("TRIP_INFO", tripWrapper.trip);
                LogManager.logW(TripCompletedFragment.class, "-----from trip complete");
                TripCompletedFragment.this.startFragment(TripDetailFragment.class, bundle);
            }
        });

        final CircularProgressButton btnBackToWork = (CircularProgressButton) contentView.findViewById(R.id.btnTcBackToWork);
        // The label depends on whether a current trip is stored: back to work when there is none,
        // back to task otherwise.
        if (StoreDataManager.getInstance().getCurrentTrip() == null) {
            btnBackToWork.setText(R.string.btn_back_to_work);
        } else {
            btnBackToWork.setText(R.string.btn_back_to_task);
        }
        btnBackToWork.setIndeterminateProgressMode(true);

        btnBackToWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final float ratingValue = ((RatingBar) contentView.findViewById(R.id.ratingBarTripCompleted)).getRating();
                // A rating of 0 means none was chosen, so no request is sent.
                if (ratingValue == 0) {
                    ToastManager.showLong(mActivity, R.string.error_no_rating);
                } else {
                    changeButtonStatus(btnBackToWork, Const.NetworkProcessStatus.REQUESTING);
                    // restartLoader with id 2 replaces any earlier loader of that id, so each tap
                    // sends a new request with the rating read at that moment.
                    getLoaderManager().restartLoader(2, null, new BaseLoaderCallbacks<BTripListWrapper>() {
                        @Override
                        public Loader<LoaderResult<BTripListWrapper>> onCreateLoader(int id, Bundle args) {
                            return new RateTripLoader(mActivity, tripWrapper.trip.uuid, StoreDataManager.getInstance().getCurrentDriver().uuid, ratingValue);
                        }

                        @Override
                        protected void onLoadFailure(Loader<LoaderResult<BTripListWrapper>> loader, Exception exception, boolean isRefresh) {
                            changeButtonStatus(btnBackToWork, Const.NetworkProcessStatus.FAILURE);
                            ToastManager.showLong(mActivity, exception.toString());
                        }

                        @Override
                        protected void onLoadSuccess(Loader<LoaderResult<BTripListWrapper>> loader, BTripListWrapper data, boolean isRefresh) {
                            changeButtonStatus(btnBackToWork, Const.NetworkProcessStatus.SUCCESS);

                            StoreDataManager.getInstance().setTrips(data);

                            //onwork: back to task
                            //offwork: close
                            if ( (data.trips != null && !data.trips.isEmpty())
                                    || !OrderDispatchManager.getInstance().isCounting()) {
                                mActivity.finish();
                            } else {//offwork: update data and close
                                // The activity is not finished on this path; onRequestSuccess and
                                // onRequestFailure below are the listener callbacks that finish
                                // it.
                                OrderDispatchManager.getInstance().requestTimeout();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    private void showProgressDialog() {
        // The dialog is built once; later calls only show it again if it is hidden.
        if (mRequestingProgressDialog == null) {
            mRequestingProgressDialog = DialogManager.showProgressDialog(
                    mActivity,
                    null,
                    getResources().getString(R.string.generic_text_loading),
                    null,
                    null,
                    false,
                    true);
        }

        if (!mRequestingProgressDialog.isShowing()) {
            mRequestingProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mRequestingProgressDialog != null && mRequestingProgressDialog.isShowing()) {
            mRequestingProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OrderDispatchManager.getInstance().removeOrderDispatchActionListener(this);
        dismissProgressDialog();
        // Cleared after dismissal so the next showProgressDialog builds a new dialog.
        mRequestingProgressDialog = null;
    }

    @Override
    public void onCounterTictac(long millisUntilFinished) {

    }

    @Override
    public void onOrderDispatch(BDispatchTripsWrapper bDispatchTripsWrapper) {

    }

    @Override
    public void onRequesting(int type) {
        // Every request type reported by the manager shows the same dialog.
        showProgressDialog();
    }

    @Override
    public void onRequestSuccess(int type) {
        // Does nothing once the fragment is detached.
        if (!isDetached()) {
            dismissProgressDialog();
            mActivity.finish();
        }
    }

    @Override
    public void onRequestFailure(int type, NetManager.NetError netError) {
        if (!isDetached()) {
            dismissProgressDialog();
            // The activity is finished even after a failure, once the error toast is shown.
            ToastManager.showLong(mActivity, netError.toString());
            mActivity.finish();
        }
    }
}
