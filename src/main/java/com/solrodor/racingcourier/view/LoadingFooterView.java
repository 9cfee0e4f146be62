/*
 * Inflates a list footer that switches between a loading view and a failure view. toFailure
 * attaches a retry action to the failure view, and isFailure reports which of the two states was
 * set last.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solrodor.racingcourier.R;

public class LoadingFooterView {
    private View view;
    private View loading;
    private View failure;
    /**
     * Reports the last requested state, not what is currently visible on screen.
     */
    private boolean isFailure = false;

    public LoadingFooterView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.loading_footer, null);
        loading = view.findViewById(R.id.loading);
        failure = view.findViewById(R.id.failure);
    }

    public View getView() {
        return view;
    }

    public void toLoading() {
        loading.setVisibility(View.VISIBLE);
        failure.setVisibility(View.GONE);
        isFailure = false;
    }

    public void toFailure(final Runnable retry) {
        loading.setVisibility(View.GONE);
        failure.setVisibility(View.VISIBLE);
        // Each call replaces the previous retry listener. A tap while still in the failure state
        // runs the most recent action.
        failure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry.run();
            }
        });
        isFailure = true;
    }

    public boolean isFailure() {
        return isFailure;
    }
}
