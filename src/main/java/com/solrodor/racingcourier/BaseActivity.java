package com.solrodor.racingcourier;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.view.inputmethod.InputMethodManager;

import com.solrodor.racingcourier.fragment.BaseFragment;
import com.solrodor.racingcourier.utility.Utilities;

import xcoding.commons.ui.GenericActivity;

/**
 * Base of the app's activities, with the same shortcuts BaseFragment offers its fragments:
 * resources, starting a BaseFragment in its own FragmentBaseActivity, the snackbar anchor and
 * hiding the keyboard.
 */
public abstract class BaseActivity extends GenericActivity {

    /**
     * The activity itself, for code that needs it as a Context or Activity inside listeners.
     */
    protected Activity mActivity = this;

    public void startFragment(final Class< ? extends BaseFragment > fragmentClz) {
        Utilities.startFragment(this, fragmentClz);
    }

    public void startFragment(final Class< ? extends BaseFragment > fragmentClz, Bundle args) {
        Utilities.startFragment(this, fragmentClz, args);
    }

    public int color(@ColorRes int id) {
        return getResources().getColor(id);
    }

    public String string(@StringRes int id) {
        return getResources().getString(id);
    }

    /**
     * Returns null when the layout has no clSnackbarParentFragment view.
     */
    protected CoordinatorLayout getSnackbarParent() {
        return (CoordinatorLayout) findViewById(R.id.clSnackbarParentFragment);
    }

    protected void hideKeyboard(final IBinder token) {
        // A null window token is ignored.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
