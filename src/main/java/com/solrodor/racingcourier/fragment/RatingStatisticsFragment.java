/*
 * Shows a rating summary of grade, history order count, rated count and five-star count, loaded
 * once through a GetSummaryLoader into a LoadingView. On success the text views are filled, and
 * the commented count is forwarded to a parent RatingFragment, if one hosts this fragment. On
 * failure, if content is already showing, a toast appears and the parent's refresh spinner is
 * stopped. Otherwise the parent's count is hidden and zeroed and a retry is offered. A
 * "NOTIFY_TRIP_COMPLETED" refresh type and the public refreshData both force the loader to reload.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BSummaryWrapper;
import com.solrodor.racingcourier.loader.GetSummaryLoader;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.Map;

import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;

public class RatingStatisticsFragment extends BaseFragment {

    public static final Class<RatingStatisticsFragment> LOG_TAG = RatingStatisticsFragment.class;

    /**
     * The four text views are looked up in onCreateView before the loader starts, so the callbacks
     * can fill them.
     */
    private TextView mTvRatingGrade;

    private TextView mTvHistoryOrderCount;

    private TextView mTvRatedCount;

    private TextView mTvFiveStarCount;

    /**
     * This is set in onCreateLoader and stays null until the loader exists, which refreshData
     * checks.
     */
    private GetSummaryLoader mGetSummaryLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LoadingView contentView = new LoadingView(getActivity(), R.layout.rating_child_statistics);

        mTvRatingGrade = (TextView) contentView.findViewById(R.id.rating_grade);
        mTvHistoryOrderCount = (TextView) contentView.findViewById(R.id.history_order_count);
        mTvRatedCount = (TextView) contentView.findViewById(R.id.rated_count);
        mTvFiveStarCount = (TextView) contentView.findViewById(R.id.five_star_count);

        getLoaderManager().initLoader(0, null, new BaseLoaderCallbacks<BSummaryWrapper>() {
            @Override
            public Loader<LoaderResult<BSummaryWrapper>> onCreateLoader(int id, Bundle args) {
                mGetSummaryLoader = new GetSummaryLoader(getActivity());
                return mGetSummaryLoader;
            }

            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BSummaryWrapper>> loader,
                                         BSummaryWrapper result, boolean isForced) {
                // The content is revealed before the fields are filled; both happen in the same
                // callback.
                contentView.toSuccess();
                fillData(result.summary);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BSummaryWrapper>> loader,
                                         Exception exception, boolean isForced) {
                LogManager.logE(RatingStatisticsFragment.class, "get user info failed.", exception);
                if (contentView.isContentShowing()) {
                    // A refresh failed while content was visible, so the old values stay, the
                    // error text is toasted and the parent's spinner is stopped.
                    ToastManager.showShort(mActivity, exception.toString());
                    stopRefreshing();
                } else {
                    // On an initial failure the parent's rating count is hidden and set to 0
                    // before the retry view appears.
                    setRatingCountVisible(false);
                    setRatingCount(0);
                    contentView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        });
        return contentView;
    }

    private void fillData(ODriver.ODriverSummary summary) {
        // The grade is rounded to two decimals and turned into a string by concatenation; for
        // example, 4.666 shows as 4.67 if round rounds half up.
        mTvRatingGrade.setText("" + MathUtilities.round(summary.grade, 2));
        mTvHistoryOrderCount.setText(MathUtilities.round(summary.total, 2));
        mTvRatedCount.setText("" + summary.rated);
        mTvFiveStarCount.setText("" + summary.five_star);
        setRatingCountVisible(true);
        // The parent gets the commented count, not the rated count.
        setRatingCount(summary.commented);
    }

    private void setRatingCount(int ratingCount) {
        // The parent is looked up on each call, so these helpers do nothing when this fragment is
        // not hosted by a RatingFragment.
        Fragment parent = getParentFragment();
        if (parent instanceof RatingFragment) {
            ((RatingFragment) parent).setRatingCount(ratingCount);
        }
    }

    private void setRatingCountVisible(boolean visible) {
        Fragment parent = getParentFragment();
        if (parent instanceof RatingFragment) {
            ((RatingFragment) parent).setRatingCountVisible(visible);
        }
    }

    private void stopRefreshing() {
        Fragment parent = getParentFragment();
        if (parent instanceof RatingFragment) {
            ((RatingFragment) parent).stopRefreshing();
        }
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
        super.bindRefreshTypes(binder);
        // A trip-completed notification reloads the summary through refreshData.
        binder.put("NOTIFY_TRIP_COMPLETED", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle notifyParams) {
                refreshData();
            }
        });
    }

    public void refreshData() {
        // The null check covers calls made before onCreateLoader has run.
        if (mGetSummaryLoader != null) {
            mGetSummaryLoader.forceRefresh();
        }
    }
}
