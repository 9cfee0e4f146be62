/*
 * Shows the rating count and a link to RatingListFragment, and hosts RatingStatisticsFragment as a
 * child under STATISTICS_TAG. Pull-to-refresh forwards to the child's refreshData. setRatingCount
 * and stopRefreshing end the refresh spinner. Those public methods need the view to exist, because
 * they use the view fields directly.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.racingcourier.R;

public class RatingFragment extends BaseFragment{
    public static final Class<RatingFragment> LOG_TAG = RatingFragment.class;
    /**
     * The same tag is used both to add the child and to find it again on refresh.
     */
    private static final String STATISTICS_TAG = "statistics";

    private TextView mTvRatingCount;
    private SwipeRefreshLayout mRefreshController;


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_rating, null);

        View mRatingJump2List = rootView.findViewById(R.id.rating_jump_to_list);
        mRatingJump2List.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(RatingListFragment.class);

            }
        });
        mTvRatingCount = (TextView) rootView.findViewById(R.id.rating_rete_count);
        // 统计子fragment尚未添加时才添加
        if(getChildFragmentManager().findFragmentByTag(STATISTICS_TAG) == null){
            getChildFragmentManager().beginTransaction()
                    .add(R.id.child_statistics, FragmentFactory.createFragment(RatingStatisticsFragment.class), STATISTICS_TAG).commit();
        }
        mRefreshController = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_controller);
        mRefreshController.setColorSchemeResources(R.color.pull_refresh_rotate_1, R.color.pull_refresh_rotate_2, R.color.pull_refresh_rotate_3);
        mRefreshController.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Fragment statisticsFragment = getChildFragmentManager().findFragmentByTag(STATISTICS_TAG);
                // instanceof is false for null, so a missing child or a child of another type is
                // skipped.
                if(statisticsFragment != null && statisticsFragment instanceof RatingStatisticsFragment){
                    ((RatingStatisticsFragment) statisticsFragment).refreshData();
                }

            }
        });
        return rootView;
    }

    /**
     * Negative counts are clamped to zero, and the text is the count followed by the text_item
     * string. For example, -3 shows "0" plus that suffix. The call also stops a running refresh,
     * and after onDestroyView it fails because mRefreshController is null.
     */
    public void setRatingCount(int ratingCount) {
        if (ratingCount < 0) {
            ratingCount = 0;
        }
        mTvRatingCount.setText(ratingCount + string(R.string.text_item));

        if(mRefreshController.isRefreshing()){
            mRefreshController.setRefreshing(false);
        }
    }

    /**
     * 显示或隐藏评价数量
     * @param isVisible
     */
    public void setRatingCountVisible(boolean isVisible){
        // GONE hides the count and also frees its layout space.
        if(isVisible)
            mTvRatingCount.setVisibility(View.VISIBLE);
        else{
            mTvRatingCount.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the spinner without changing the count. It needs the view to exist, like
     * setRatingCount.
     */
    public void stopRefreshing(){
        if(mRefreshController.isRefreshing()){
            mRefreshController.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh controller is released with the view. Any later call to setRatingCount or
        // stopRefreshing needs a fresh onCreateView first.
        mRefreshController = null;
    }
}
