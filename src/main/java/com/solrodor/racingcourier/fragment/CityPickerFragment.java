/*
 * Shows a city picker: a loader fetches the operating cities, which are sorted and shown in a list
 * with a side letter bar, and a search field filters the same cities into a separate result list.
 * At the same time an IPC client binds to LocationService and passes the located city to the list
 * adapter's locate state. Every selection path (a list row, a search result, or a city click
 * inside the adapter) ends in completeSelection. mCityAdapter stays null until the first load
 * succeeds, so the callbacks that use it check for null first.
 */
package com.solrodor.racingcourier.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.adapter.CityListAdapter;
import com.solrodor.racingcourier.adapter.CityPickerResultListAdapter;
import com.solrodor.racingcourier.json.OCity;
import com.solrodor.racingcourier.json.wrapper.BCityWrapper;
import com.solrodor.racingcourier.loader.GetCitiesLoader;
import com.solrodor.racingcourier.service.LocationService;
import com.solrodor.racingcourier.utility.GpsBean;
import com.solrodor.racingcourier.view.LoadingView;
import com.solrodor.racingcourier.view.SideLetterBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import xcoding.commons.ipc.Client;
import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.LoaderResult;

public class CityPickerFragment extends BaseFragment
{

    private LoadingView             mLoadingView;
    private ListView                mLvAllCity, mLvResult;
    private SideLetterBar           mLetterBar;
    private EditText                mEtSearch;
    private TextView                mTvClear;
    private ViewGroup               mEmptyView;

    /**
     * Holds every loaded city, sorted by CityComparator. searchCity reads this list, and the city
     * adapter is built on it.
     */
    private List<OCity>             mAllCities;
    private CityPickerResultListAdapter mResultAdapter;
    private CityListAdapter         mCityAdapter;

    /**
     * Stays bound from init until the first city is located or the view is destroyed, whichever
     * comes first. It is set to null after unbinding so the two unbind paths never run twice.
     */
    private xcoding.commons.ipc.Client   mLocationClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(R.string.title_select_city);

        // LoadingView inflates the picker layout itself, so every findViewById in init goes
        // through it.
        mLoadingView = new LoadingView(this.getContext(), R.layout.fragment_city_picker);

        init();

        return mLoadingView;
    }

    private void init()
    {
        // Starts empty so searchCity has a list to scan even before the cities have loaded.
        mAllCities = new ArrayList<>();
        mResultAdapter = new CityPickerResultListAdapter(this.getContext(), null);

        mLvAllCity = (ListView)mLoadingView.findViewById(R.id.listview_all_city);
        mLvAllCity.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
               // The all-city list gets its adapter only after a successful load, so rows, and
               // therefore clicks, exist only once mCityAdapter is set.
               completeSelection(mCityAdapter.getItem(position).name);
            }
        });

        mLvResult = (ListView)mLoadingView.findViewById(R.id.listview_search_result);
        mLvResult.setAdapter(mResultAdapter);
        mLvResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                completeSelection(mResultAdapter.getItem(position).name);
            }
        });

        mLetterBar = (SideLetterBar)mLoadingView.findViewById(R.id.side_letter_bar);
        mEtSearch = (EditText)mLoadingView.findViewById(R.id.search_key);
        mTvClear = (TextView)mLoadingView.findViewById(R.id.search_clear);
        mTvClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires afterTextChanged with an empty keyword, which shows the
                // all-city list again. The two hide calls here repeat that result directly.
                mEtSearch.setText("");
                mEmptyView.setVisibility(View.GONE);
                mLvResult.setVisibility(View.GONE);
            }
        });
        // Assigned after the clear listener is registered. This is fine because the listener runs
        // only on a later click.
        mEmptyView = (ViewGroup)mLoadingView.findViewById(R.id.empty_view);

        TextView tvOverlay = (TextView)mLoadingView.findViewById(R.id.letter_overlay);
        mLetterBar.setOverlay(tvOverlay);
        mLetterBar.setOnLetterChangedListener(new SideLetterBar.OnLetterChangedListener()
        {
            @Override
            public void onLetterChanged(String letter)
            {
                // A letter can be touched before the cities arrive. Without this check
                // getLetterPosition would be called on null.
                if (mCityAdapter == null)
                {
                    return;
                }
                int pos = mCityAdapter.getLetterPosition(letter);
                mLvAllCity.setSelection(pos);
            }
        });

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
                String keyword = s.toString();

                // An empty keyword restores the full list and hides both search views.
                if (TextUtils.isEmpty(keyword))
                {
                    mEmptyView.setVisibility(View.GONE);
                    mLvResult.setVisibility(View.GONE);
                    mLvAllCity.setVisibility(View.VISIBLE);
                }
                else
                {
                    mLvResult.setVisibility(View.VISIBLE);
                    mLvAllCity.setVisibility(View.GONE);

                    List<OCity> result = searchCity(keyword);
                    // When there are matches, the result list stays visible and is refilled. When
                    // there are none, it is hidden again and the empty view takes its place.
                    if (result != null && result.size() != 0)
                    {
                        mEmptyView.setVisibility(View.GONE);
                        mResultAdapter.changeData(result);
                    }
                    else
                    {
                        mLvResult.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // An anonymous Client subclass. Its name bundle identifies this caller to LocationService,
        // and onReceiveMessage handles every location message.
        mLocationClient = new xcoding.commons.ipc.Client(this.getContext())
        {
            @Override
            protected ClientInfo onInitInfo()
            {
                Bundle info = new Bundle();
                info.putString("CLIENT_NAME", "LAST_LOCATION");

                return new ClientInfo(info);
            }

            @Override
            protected void onReceiveMessage(Bundle info,String to)
            {
                // An error string has priority: when one is present, any bean in the same bundle
                // is ignored.
                String error = info.getString("LOCATION_ERROR");
                if (!TextUtils.isEmpty(error))
                {
                    if (mCityAdapter != null)
                    {
                        // 666: locating failed
                        mCityAdapter.updateLocateState(666, null);
                    }
                    return;
                }
                
                GpsBean currentGps = (GpsBean)info.getSerializable("LOCATION_BEAN");
                // A fix without a city name is skipped and the client stays bound, waiting for a
                // later message.
                if (currentGps == null || TextUtils.isEmpty(currentGps.city))
                {
                    return;
                }
                
                // If the cities have not loaded yet, the located city is dropped and the client
                // stays bound. Only a message that reaches the adapter ends the binding.
                if (mCityAdapter != null)
                {
                    // 888: located successfully
                    mCityAdapter.updateLocateState(888, currentGps.city);

                    if (mLocationClient != null)
                    {
                        mLocationClient.unbindService();
                        mLocationClient = null;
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
        // Binding starts before the city request, so a location may arrive while mCityAdapter is
        // still null.
        mLocationClient.bindService(new Intent(getContext(), LocationService.class));
        
        requestCities();
    }

    private void requestCities()
    {
        // restartLoader with the same id 0 replaces any earlier request, which lets the failure
        // retry call requestCities again.
        getLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BCityWrapper>()
        {

            @Override
            public Loader<LoaderResult<BCityWrapper>> onCreateLoader(int id, Bundle args)
            {

                return new GetCitiesLoader(mActivity);
            }

            @Override
            protected void onLoadFailure(Loader<LoaderResult<BCityWrapper>> loader, Exception e,
                    boolean local)
            {

                // The Runnable is the retry action for the failure state. It starts a fresh
                // request through the same callbacks.
                mLoadingView.toFailure(new Runnable()
                {

                    @Override
                    public void run()
                    {

                        requestCities();
                    }
                });
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onLoadSuccess(Loader<LoaderResult<BCityWrapper>> loader,
                    BCityWrapper detail, boolean local)
            {

                // A null payload still ends the loading state, but no adapter is created, so the
                // list stays empty and letter and locate callbacks stay no-ops.
                if (detail.constant.value == null)
                {
                    mLoadingView.toSuccess();
                }
                else
                {
                    // The payload is an untyped value that is cast to a map of lists. Only the
                    // OPERATING entry is read, and each element gives a code and a name.
                    Map<String, List<Map<String, String>>> container = (Map<String, List<Map<String, String>>>)detail.constant.value;
                    List<Map<String, String>> cities = container.get("OPERATING");
                    // A missing or empty OPERATING list still goes on to create an adapter over an
                    // empty city list.
                    if (cities != null && !cities.isEmpty())
                    {
                        for (Map<String, String> city : cities)
                        {
                            mAllCities.add(new OCity(city.get("code"), city.get("name")));
                        }
                    }
                    // Collections.sort is stable, so cities whose codes share a first letter keep
                    // the order in which they arrived.
                    Collections.sort(mAllCities, new CityComparator());

                    mCityAdapter = new CityListAdapter(getContext(), mAllCities);
                    mCityAdapter.setOnCityClickListener(new CityListAdapter.OnCityClickListener()
                    {
                        @Override
                        public void onLocateClick()
                        {
                            // 111: locating in progress
                            mCityAdapter.updateLocateState(111, null);
                        }

                        @Override
                        public void onCityClick(String city)
                        {
                            completeSelection(city);
                        }
                    });
                    // Setting the adapter here is what makes the row click listener in init able
                    // to fire.
                    mLvAllCity.setAdapter(mCityAdapter);

                    mLoadingView.toSuccess();
                }
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Unbinds only if no successful location already did so.
        if (mLocationClient != null)
        {
            mLocationClient.unbindService();
            mLocationClient = null;
        }
    }

    /**
     * Sends the city name to listeners of NOTIFY_CITY_SELECTED through the application-wide
     * refresh, then closes the host activity. The result reaches other screens only through that
     * broadcast.
     */
    private void completeSelection(String city)
    {

        Bundle data = new Bundle();
        data.putSerializable("PICKED_CITY", city);
        // The application instance is used instead of the activity, so the broadcast does not
        // depend on the activity that is about to finish.
        GenericActivity.sendRefresh(RootApplication.getInstance(), "NOTIFY_CITY_SELECTED", data);

        mActivity.finish();
    }

    /**
     * Returns a new list on every call, which is empty when no cities are loaded, so the caller's
     * null check never triggers.
     */
    private List<OCity> searchCity(String key)
    {
        List<OCity> result = new ArrayList<>();

        if (mAllCities == null || mAllCities.isEmpty())
        {
            return result;
        }
        else
        {
            for (OCity oCity : mAllCities)
            {
                // The name must match at the start of the string with exact case, while the code
                // is compared in upper case. For example, the key "sh" matches a code starting
                // with "SH" but not a name starting with "Sh".
                if (oCity.name.startsWith(key) || oCity.code.toUpperCase().startsWith(key.toUpperCase()))
                {
                    result.add(oCity);
                }
            }
        }
        return result;
    }

    /**
     * Orders cities only by the first character of their code, which matches the grouping the side
     * letter bar jumps between.
     */
    private class CityComparator implements Comparator<OCity>
    {

        @Override
        public int compare(OCity lhs, OCity rhs)
        {

            // For example, codes "BJ" and "BD" both give "B" and compare as 0. Each code must have
            // at least one character, or substring throws.
            String a = lhs.code.substring(0, 1);
            String b = rhs.code.substring(0, 1);
            return a.compareTo(b);
        }

    }

}
