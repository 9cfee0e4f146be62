/*
 * Builds a padded white-text TextView, attaches it across the top of the chosen parent on show,
 * and removes it on dismiss, called directly or after the time the duration gives.
 */
package com.solrodor.racingcourier.widget;

import android.support.design.widget.CoordinatorLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message bar shown at the top of a CoordinatorLayout (or of the window's content) for a while.
 * Durations follow Snackbar: LENGTH_SHORT, LENGTH_LONG (0, the default), LENGTH_INDEFINITE, or a
 * time in milliseconds.
 */
public final class TSnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup mParent;
    private final TextView mView;
    private final int mDuration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new TextView(parent.getContext());
        // 12 dp converted for the current density, e.g. 24 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
        mView.setPadding(padding, padding, padding, padding);
        mView.setTextColor(0xFFFFFFFF);
        mView.setText(text);
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        View parent = view;
        // Climbs until it reaches a CoordinatorLayout, the content view, or a view whose parent is
        // not a View; the view reached must be a ViewGroup or the cast below throws.
        while (!(parent instanceof CoordinatorLayout) && parent.getId() != android.R.id.content
                && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }
        return new TSnackbar((ViewGroup) parent, text, duration);
    }

    public View getView() {
        return mView;
    }

    public void show() {
        ViewGroup.LayoutParams params;
        // The coordinator needs its own LayoutParams type; any other parent gets FrameLayout
        // params, both full width with top gravity.
        if (mParent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            params = lp;
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        }
        // A view can have only one parent, so calling show twice on one instance throws.
        mParent.addView(mView, params);
        if (mDuration != LENGTH_INDEFINITE) {
            // SHORT waits 1500 ms, LONG 2750 ms, and any other value is taken as milliseconds,
            // e.g. 4000 dismisses after 4 s.
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration);
        }
    }

    public void dismiss() {
        mParent.removeView(mView);
    }
}
