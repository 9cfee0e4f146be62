package com.solrodor.racingcourier.loader;

import android.content.Context;

import com.solrodor.racingcourier.json.OReportWeekly;
import com.solrodor.racingcourier.json.wrapper.BReportWeeklyWrapper;
import com.solrodor.racingcourier.manager.NetManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import xcoding.commons.ui.BaseAsyncLoader;
import xcoding.commons.ui.BaseAsyncPageLoader;
import xcoding.commons.ui.LoaderResult;

public class ReportsWeeklyListLoader extends BaseAsyncPageLoader<BReportWeeklyWrapper> {
    private int mLimit;
    private String mTag;
    private Date mEndDate;
    /**
     * Holds the date returned by the newest request until its data is delivered.
     */
    private Date mEndDateTemp;

    public ReportsWeeklyListLoader(Context context, int limit) {
        super(context);
        mLimit = limit;
    }

    @Override
    protected void loadPageAsync(boolean isRefresh, int start, final int page, final AsyncCallback callback) {
        String tag = UUID.randomUUID().toString();

        // A refresh drops the saved end date, so the first page is requested without one.
        Date date = isRefresh ? null : mEndDate;

        // page - 1 turns the page number into a zero-based index: page 1 is sent as 0 and page 2
        // as 1.
        mEndDateTemp = NetManager.getInstance().makeReportsWeeklyRequestInList(getContext(), tag, date, page - 1, mLimit, new NetManager.OnNetCallback<BReportWeeklyWrapper>() {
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

        mTag = tag;
    }

    @Override
    protected void deliverLoadedData(LoaderResult<BReportWeeklyWrapper> data) {
        super.deliverLoadedData(data);

        // The end date is saved after super delivers the data, so a load whose data is never
        // delivered leaves mEndDate unchanged.
        mEndDate = mEndDateTemp;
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
        return data.reports.size();
    }

    @Override
    protected BReportWeeklyWrapper merge(BReportWeeklyWrapper all, BReportWeeklyWrapper delta) {
        // The capacity is the sum of both sizes; 10 loaded reports plus a page of 5 gives a list
        // of 15, in that order.
        List<OReportWeekly> allReport = new ArrayList<OReportWeekly>(all.reports.size() + delta.reports.size());
        allReport.addAll(all.reports);
        allReport.addAll(delta.reports);
        // The combined list replaces delta's reports, and delta is returned as the merged result.
        delta.reports = allReport;

        return delta;
    }
}
