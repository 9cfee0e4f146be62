/*
 * Lets the user choose a target site for directional dispatch. The site comes either from the
 * saved site histories passed in the arguments or from a keyword search of POI suggestions within
 * one city. That city is set by the first location message from a bound location client that
 * carries a city, or by a city-picker broadcast, and the search box stays disabled until one of
 * them arrives. Picking a site chains two loaders: save the site (id 1), then modify the dispatch
 * config (id 2). That config is then broadcast and the activity finishes. While the progress bar
 * shows, back presses are held off.
 */
package com.solrodor.racingcourier.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.adapter.SiteHistoryListAdapter;
import com.solrodor.racingcourier.adapter.SiteHistoryResultListAdapter;
import com.solrodor.racingcourier.json.ODispatchConfig;
import com.solrodor.racingcourier.json.OPOIInfo;
import com.solrodor.racingcourier.json.wrapper.BDispatchConfigWrapper;
import com.solrodor.racingcourier.json.wrapper.BSaveSiteWrapper;
import com.solrodor.racingcourier.json.wrapper.BSuggestionPOIWrapper;
import com.solrodor.racingcourier.loader.GetSuggestionPOIsLoader;
import com.solrodor.racingcourier.loader.ModifyDispatchConfigLoader;
import com.solrodor.racingcourier.loader.SaveSiteLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.service.LocationService;
import com.solrodor.racingcourier.utility.GpsBean;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;
import java.util.Map;

import xcoding.commons.ipc.Client;
import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.util.LogManager;

public class IncidentallyTargetPickerFragment extends BaseFragment
{
    /**
     * Used as the tag when logging a malformed modify-config response.
     */
    public static final Class<IncidentallyTargetPickerFragment> LOG_TAG = IncidentallyTargetPickerFragment.class;

    private View mContentView;
    private ListView mLvAllHistories;
    private ListView mLvResult;
    private TextView mTvCurrentCity;
    /**
     * City sent with every suggestion query; it is null until a location fix or a manual pick sets
     * it, which is why the search box starts disabled.
     */
    private String mCurrentCity;
    private EditText mEtSearch;
    private TextView mTvClear;
    private ProgressBar mProgressBar;
    private ViewGroup mEmptyView;

    private SiteHistoryListAdapter mSiteHistoryAdapter;
    private SiteHistoryResultListAdapter mResultAdapter;
    /**
     * Read from the arguments, then updated in place after a save and handed whole to the
     * modify-config loader.
     */
    private ODispatchConfig mDispatchConfig;
    /**
     * The list given to the history adapter; history clicks index into this same list by position.
     */
    private List<OPOIInfo> mAllSiteHistries;
    /**
     * Set to null each time it is unbound, so the other unbind sites skip it.
     */
    private Client mLocationClient;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.title_incidentally_order);
        mContentView = inflater.inflate(R.layout.fragment_incidentally_target_picker, null);
        // init looks every view up inside mContentView, so the layout must be inflated first.
        init();
        return mContentView;
    }

    private void init()
    {
        mLvAllHistories = (ListView) mContentView.findViewById(R.id.site_histories);

        // Requires a "DISPATCH_CONFIG" argument holding an ODispatchConfig whose
        // directional_dispatch is set.
        mDispatchConfig = (ODispatchConfig) getArguments().getSerializable("DISPATCH_CONFIG");
        mAllSiteHistries = mDispatchConfig.directional_dispatch.site_histories;
        mSiteHistoryAdapter = new SiteHistoryListAdapter(getContext(), mAllSiteHistries);
        mLvAllHistories.setAdapter(mSiteHistoryAdapter);
        mLvAllHistories.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                requestSaveTargetSite(mAllSiteHistries.get(position));
            }
        });

        // Starts with no data; it is filled only by a successful suggestion query.
        mResultAdapter = new SiteHistoryResultListAdapter(getContext(), null);
        mLvResult = (ListView) mContentView.findViewById(R.id.search_result);
        mLvResult.setAdapter(mResultAdapter);
        mLvResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                requestSaveTargetSite(mResultAdapter.getItem(position));
            }
        });

        mTvCurrentCity = (TextView) mContentView.findViewById(R.id.current_city);
        mTvCurrentCity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chosen city comes back through the NOTIFY_CITY_SELECTED refresh bound in
                // bindRefreshTypes.
                startFragment(CityPickerFragment.class);
            }
        });
        mEtSearch = (EditText) mContentView.findViewById(R.id.search_key);
        // Stays disabled until a city is known, so no query runs without one.
        mEtSearch.setEnabled(false);
        mTvClear = (TextView) mContentView.findViewById(R.id.search_clear);
        mTvClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text also fires afterTextChanged with an empty key, which brings
                // the history list back; the two hides below repeat part of that.
                mEtSearch.setText("");
                mEmptyView.setVisibility(View.GONE);
                mLvResult.setVisibility(View.GONE);
            }
        });

        mProgressBar = (ProgressBar) mContentView.findViewById(R.id.progressbar);
        mEmptyView = (ViewGroup) mContentView.findViewById(R.id.empty_view);
        mEtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                final String key = s.toString();
                // An empty key restores the history list. Any other key hides all lists, shows the
                // progress bar and fires a query, so typing "ab" sends a query for "a" and then
                // one for "ab".
                if (TextUtils.isEmpty(key))
                {
                    mEmptyView.setVisibility(View.GONE);
                    mLvResult.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);

                    mLvAllHistories.setVisibility(View.VISIBLE);
                }
                else
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLvAllHistories.setVisibility(View.GONE);
                    mLvResult.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                    requestSuggestionPOI(key);
                }
            }
        });

        // Identifies itself to the service with CLIENT_NAME set to LAST_LOCATION in its info
        // bundle.
        mLocationClient = new Client(getContext())
        {
            @Override
            protected ClientInfo onInitInfo()
            {
                Bundle bundle = new Bundle();
                bundle.putString("CLIENT_NAME", "LAST_LOCATION");
                return new ClientInfo(bundle);
            }

            @Override
            protected void onReceiveMessage(Bundle data, String token)
            {
                // A non-empty LOCATION_ERROR shows the failure text but leaves the client bound
                // and the search disabled, so a later message can still set the city.
                if (!TextUtils.isEmpty(data.getString("LOCATION_ERROR")))
                {
                    mTvCurrentCity.setText(R.string.incidentallytarget_text_located_failed);
                }
                else
                {
                    GpsBean bean = (GpsBean) data.getSerializable("LOCATION_BEAN");
                    // A bean that is missing or has no city is ignored and the client keeps
                    // waiting.
                    if (bean != null && !TextUtils.isEmpty(bean.city))
                    {
                        mTvCurrentCity.setText(bean.city);
                        mCurrentCity = bean.city;
                        mEtSearch.setEnabled(true);

                        // the city is known now, stop listening for locations
                        if (mLocationClient != null)
                        {
                            mLocationClient.unbindService();
                            mLocationClient = null;
                        }
                    }
                }
            }

            @Override
            protected void onServiceConnected()
            {
            }

            @Override
            protected void onServiceDisconnected()
            {
            }
        };
        // Bound last, after every view field is assigned, so incoming messages find the views
        // ready.
        mLocationClient.bindService(new Intent(getContext(), LocationService.class));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unbinds only if neither a location fix nor a city pick has already done so.
        if (mLocationClient != null)
        {
            mLocationClient.unbindService();
            mLocationClient = null;
        }
    }

    private void requestSuggestionPOI(final String key)
    {
        LoaderManager loaderManager = getLoaderManager();
        // Loader 0 is torn down before the restart so the previous query's result is not delivered
        // after a newer key was typed.
        Loader loader = loaderManager.getLoader(0);
        if (loader != null)
            loaderManager.destroyLoader(0);

        getLoaderManager().restartLoader(0, null,
                new BaseLoaderCallbacks<BSuggestionPOIWrapper>()
                {
                    @Override
                    public Loader<LoaderResult<BSuggestionPOIWrapper>> onCreateLoader(int id, Bundle args)
                    {
                        // Captures the key and the current city as they are when the loader is
                        // created.
                        return new GetSuggestionPOIsLoader(getContext(), mCurrentCity, key);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BSuggestionPOIWrapper>> loader, Exception error,
                            boolean isNetWrong)
                    {
                        mProgressBar.setVisibility(View.GONE);
                        ToastManager.showShort(mActivity, error.toString());
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BSuggestionPOIWrapper>> loader,
                            BSuggestionPOIWrapper data, boolean isNetWrong)
                    {
                        mProgressBar.setVisibility(View.GONE);
                        // A null wrapper, a null list and an empty list all show the empty view;
                        // the result list stays hidden because it was hidden when the query
                        // started.
                        if (data == null || data.pois == null)
                        {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if (data.pois.isEmpty())
                            {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mEmptyView.setVisibility(View.GONE);
                                mLvResult.setVisibility(View.VISIBLE);
                                // The only path that makes the result list visible.
                                mResultAdapter.changeData(data.pois);
                            }
                        }
                    }
                });
    }

    private void requestSaveTargetSite(final OPOIInfo poi)
    {
        // The bar stays visible until the save fails, the modify fails or the modify succeeds, and
        // it blocks back presses for that whole time.
        mProgressBar.setVisibility(View.VISIBLE);
        getLoaderManager().restartLoader(1, null,
                new BaseLoaderCallbacks<BSaveSiteWrapper>()
                {
                    @Override
                    public Loader<LoaderResult<BSaveSiteWrapper>> onCreateLoader(int id, Bundle args)
                    {
                        return new SaveSiteLoader(mActivity, poi);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BSaveSiteWrapper>> loader, Exception error,
                            boolean isNetWrong)
                    {
                        mProgressBar.setVisibility(View.GONE);
                        // The error is treated as a NetManager.NetError. A DISTANCE_TOO_CLOSE
                        // server error shows the server's message, or the error string when that
                        // message is empty; every other error shows the error string.
                        if (((NetManager.NetError) error).serverError != null &&
                                "DISTANCE_TOO_CLOSE".equals(((NetManager.NetError) error).serverError.type))
                        {
                            String message = ((NetManager.NetError) error).serverError.message;
                            if (TextUtils.isEmpty(message))
                                message = ((NetManager.NetError) error).toString();
                            ToastManager.showLong(mActivity, message);
                        }
                        else
                        {
                            ToastManager.showLong(mActivity, ((NetManager.NetError) error).toString());
                        }
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BSaveSiteWrapper>> loader,
                            BSaveSiteWrapper data, boolean isNetWrong)
                    {
                        // The server's history list replaces the local one and is broadcast as
                        // NOTIFY_UPDATE_DISPATCH_CONFIG before the config is modified.
                        mDispatchConfig.directional_dispatch.site_histories = data.site_histories;

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("DISPATCH_CONFIG", mDispatchConfig);
                        GenericActivity.sendRefresh(RootApplication.getInstance(),
                                "NOTIFY_UPDATE_DISPATCH_CONFIG", bundle);

                        // The first entry of the returned histories is taken as the selected site:
                        // its id becomes current_site_id and dispatch is enabled. The progress bar
                        // stays up into the modify loader.
                        OPOIInfo poi = data.site_histories.get(0);
                        mDispatchConfig.directional_dispatch.current_site_id = poi.id;
                        mDispatchConfig.directional_dispatch.enabled = true;
                        requestModifyDispatchConfig();
                    }
                });
    }

    private void requestModifyDispatchConfig()
    {
        getLoaderManager().restartLoader(2, null,
                new BaseLoaderCallbacks<BDispatchConfigWrapper>()
                {
                    @Override
                    public Loader<LoaderResult<BDispatchConfigWrapper>> onCreateLoader(int id, Bundle args)
                    {
                        // Sends the whole config as updated by the save step.
                        return new ModifyDispatchConfigLoader(mActivity, mDispatchConfig);
                    }

                    @Override
                    protected void onLoadFailure(Loader<LoaderResult<BDispatchConfigWrapper>> loader, Exception error,
                            boolean isNetWrong)
                    {
                        mProgressBar.setVisibility(View.GONE);
                        ToastManager.showShort(mActivity, error.toString());
                    }

                    @Override
                    protected void onLoadSuccess(Loader<LoaderResult<BDispatchConfigWrapper>> loader,
                            BDispatchConfigWrapper data, boolean isNetWrong)
                    {
                        mProgressBar.setVisibility(View.GONE);
                        // If the response has no config, a toast is shown, the response JSON is
                        // logged and an exception goes to the crash reporter. The activity stays
                        // open with the bar hidden, so the user can pick again.
                        if (data == null || data.dispatch_config == null)
                        {
                            ToastManager.showShort(mActivity, R.string.ordersetting_response_data_exception);
                            LogManager.logE(LOG_TAG, JsonManager.createJsonString(data));
                            CrashReport.postCatchedException(new RuntimeException(
                                    "-------- modify dispatch_config error: " + JsonManager.createJsonString(data)));
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("DISPATCH_CONFIG", data.dispatch_config);
                            // Broadcasts the server's config under "DISPATCH_CONFIG", then closes
                            // the activity.
                            GenericActivity.sendRefresh(RootApplication.getInstance(),
                                    "DISPATCH_CONFIG", bundle);
                            mActivity.finish();
                        }
                    }
                });
    }


    @Override
    public boolean onBackPressed()
    {
        // While the progress bar is on screen this returns false instead of delegating, so an
        // in-flight save or modify is not left by the hardware back key.
        return mProgressBar != null && mProgressBar.isShown() ? false : super.onBackPressed();
    }

    @Override
    public void onBackBtnPressed()
    {
        // The toolbar back button is likewise ignored while the bar is shown.
        if (mProgressBar == null || !mProgressBar.isShown())
            super.onBackBtnPressed();
    }

    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder)
    {
        super.bindRefreshTypes(binder);
        binder.put("NOTIFY_CITY_SELECTED", new RefreshTypeCallback()
        {
            @Override
            public void onRefresh(Bundle bundle)
            {
                // A picked city unbinds the location client first, so a later fix cannot overwrite
                // the manual choice, and then sets the city and enables the search.
                if (bundle != null)
                {
                    if (bundle.containsKey("PICKED_CITY"))
                    {
                        if (mLocationClient != null)
                        {
                            mLocationClient.unbindService();
                            mLocationClient = null;
                        }
                        String city = bundle.getString("PICKED_CITY");
                        mTvCurrentCity.setText(city);
                        mCurrentCity = city;
                        mEtSearch.setEnabled(true);
                    }
                }
            }
        });
    }

}
