/*
 * Shows a LoadingView that wraps an empty TextView. A NOTIFY_TYPE_FAILURE refresh switches the
 * view to its failure state with a retry action. Retry works only when the parent is an
 * EarningChartWrapperFragment: it asks that parent to reload its page and then resets this view.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.racingcourier.view.LoadingView;

import java.util.Map;

import xcoding.commons.ui.RefreshTypeCallback;

public class PlaceholderFragment extends BaseFragment {
    /**
     * Null until onCreateView runs, which is why the refresh callback checks it first.
     */
    private LoadingView mContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView textView = new TextView(getActivity());
        mContentView = new LoadingView(getActivity(), textView);
        return mContentView;
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> bindTypes) {
        super.bindRefreshTypes(bindTypes);
        bindTypes.put("NOTIFY_TYPE_FAILURE", new RefreshTypeCallback() {
            @Override
            public void onRefresh(Bundle bundle) {
                if (mContentView != null) {
                    mContentView.toFailure(new Runnable() {
                        @Override
                        public void run() {
                            // 重试时让父页面重新加载
                            final Class<EarningChartWrapperFragment> fragmentClass = EarningChartWrapperFragment.class;
                            final BaseFragment parentFragment = (BaseFragment) getParentFragment();
                            // isInstance returns false for a null parent, so without a matching
                            // parent the retry does nothing.
                            if (fragmentClass.isInstance(parentFragment)) {
                                ((EarningChartWrapperFragment) parentFragment).retryPageLoad();
                                // The view is reset only after a reload was actually requested.
                                mContentView.reset();
                            }
                        }
                    });
                }
            }
        });
    }
}
