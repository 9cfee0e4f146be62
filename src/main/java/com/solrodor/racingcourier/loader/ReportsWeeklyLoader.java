package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.json.wrapper.BReportWeeklyWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;
import xcoding.commons.ui.BaseAsyncPageLoader;

public class ReportsWeeklyLoader extends BaseAsyncPageLoader<BReportWeeklyWrapper> {
    private int mLimit;
    private String mTag;

    /**
     * limit is sent unchanged as the page size on every request.
     */
    public ReportsWeeklyLoader(Context context, int limit) {
        super(context);
        mLimit = limit;
    }

    @Override
    protected void cancelAsync() {
        NetManager.getInstance().cancelAllRequests(mTag);
    }

    @Override
    protected void onReleaseData(BReportWeeklyWrapper data) {

    }

    @Override
    protected int getCount(BReportWeeklyWrapper data) {
        // A page whose reports list is null counts as 0.
        return data.reports == null ? 0 : data.reports.size();
    }

    @Override
    protected void loadPageAsync(boolean isRefresh, int start, int page, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();

        // Page 1 goes out as index 0; there is no date, so a refresh and a later page differ only
        // in that index.
        NetManager.getInstance().makeReportsWeeklyRequestInChart(getContext(), tag,  page - 1, mLimit, new NetManager.OnNetCallback<BReportWeeklyWrapper>() {
            @Override
            public void onRequest() {
                // Do nothing
            }

            @Override
            public void onSuccess(BReportWeeklyWrapper result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(NetManager.NetError error) {
                callback.onFailure(error);
            }
        });

        // The tag is stored after the request call returns; cancelAsync cancels whatever is filed
        // under it.
        mTag = tag;
    }

    @Override
    protected BReportWeeklyWrapper merge(BReportWeeklyWrapper all, BReportWeeklyWrapper delta) {
        // With 4 reports loaded and a page of 4, the merged list has 8, with the older ones first.
        List<OReportWeekly> allReports = new ArrayList<OReportWeekly>(all.reports.size() + delta.reports.size());
        allReports.addAll(all.reports);
        allReports.addAll(delta.reports);
        // delta's own list is replaced by the combined list, and delta is returned as the merged
        // result.
        delta.reports = allReports;

        return delta;
    }
}
