/*
 * Task list screen with two tabs, in progress and completed, each tab a child fragment in a
 * ViewPager linked to a TabLayout. The fragment list and the title array share index order: page 0
 * is NeedHandleTripsFragment and page 1 is CompletedTripsFragment. An argument can open the
 * completed tab at start, and the dispatch-view hook is passed on to the fragment on the current
 * page.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class TasksWrapperFragment extends BaseFragment {
    /**
     * Values read from "BUNDLE_ARGUMENTS_TRIP_LIST_TYPE"; when the key is missing, the need-handle
     * value is used.
     */
    public static final int ARGUMENTS_NEED_HANDLE_TRIPS_TYPE = 0;
    public static final int ARGUMENTS_COMPLETED_TRIPS_TYPE = 1;

    private ViewPager mViewPager;
    private List<BaseFragment> mListTabPagerFragments = null;
    private int[] mTabTitleIds = {R.string.text_processing, R.string.text_completed};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.title_task_list);
        View contentView = inflater.inflate(R.layout.fragment_tasks_wrapper, null);
        initializeControls(contentView);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of this fragment, before any view exists.
        Utilities.bringDispatchingToFront(mActivity);
    }

    private void initializeControls(View contentView) {
        mListTabPagerFragments = new ArrayList<>();
        mListTabPagerFragments.add(FragmentFactory.createFragment(NeedHandleTripsFragment.class));
        mListTabPagerFragments.add(FragmentFactory.createFragment(CompletedTripsFragment.class));

        mViewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages are nested in this fragment.
        // getCount uses the title array's length, so the list and the array must stay the same
        // size.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mListTabPagerFragments.get(position);
            }

            @Override
            public int getCount() {
                return mTabTitleIds.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return string(mTabTitleIds[position]);
            }
        });

        TabLayout tabLayout = (TabLayout) contentView.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(mViewPager);

        // 参数指定为已完成类型时，显示已完成任务Tab
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.getInt("BUNDLE_ARGUMENTS_TRIP_LIST_TYPE", ARGUMENTS_NEED_HANDLE_TRIPS_TYPE) == ARGUMENTS_COMPLETED_TRIPS_TYPE) {
                // Only the completed type switches to page 1; any other value, or no arguments at
                // all, leaves page 0 showing.
                mViewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public void handleBeforeShowOrderDispatchView() {
        super.handleBeforeShowOrderDispatchView();
        // The hook is forwarded to the child fragment on the current page, looked up by the
        // pager's current index.
        if (mViewPager.getCurrentItem() != -1)
            mListTabPagerFragments.get(mViewPager.getCurrentItem()).handleBeforeShowOrderDispatchView();
    }
}
