/*
 * Shows the about screen, with the app's current version prefixed by "V".
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.utility.AppUpdateUtils;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitle(R.string.title_about);

        View contentView = inflater.inflate(R.layout.fragment_about, null);

        initializeControls(contentView);

        return contentView;
    }

    private void initializeControls(View contentView) {
        TextView version = (TextView) contentView.findViewById(R.id.version);
        // The version text comes from AppUpdateUtils for the hosting activity and is shown as "V"
        // followed by that value.
        version.setText("V" + AppUpdateUtils.getCurVersion(mActivity));
    }

}
