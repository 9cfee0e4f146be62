/*
 * Base for the app's fragments, built on GenericFragment. It caches the host activity, wraps
 * action bar visibility and titles, turns ActionBarItem arrays into menu entries, and offers
 * resource, keyboard and progress-button helpers. When the argument
 * BUNDLE_ARGUMENTS_SHOULD_HANDLE_ORDER_DISPATCH is true, lifecycle callbacks forward to the host's
 * order-dispatch view if the host is a FragmentBaseActivity. In that case a saved dispatch is
 * shown when the activity is created, and resume and pause are relayed.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.FragmentBaseActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.manager.OrderDispatchManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.widget.CircularProgressButton;

import xcoding.commons.ui.fragment.GenericFragment;

public abstract class BaseFragment extends GenericFragment {

    /**
     * Read once in onCreate from the arguments and defaulting to false; it gates the dispatch work
     * in onActivityCreated, onResume and onPause.
     */
    private boolean isShouldHandleOrderDispatch;//是否需要处理订单派发

    /**
     * Set in onCreate, so it is null in any code that runs earlier.
     */
    protected Activity mActivity = null;
    private ActionBarItem[] mActionBarItems = null;
    private BDispatchTripsWrapper mBDispatchTripsWrapper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle arguments = getArguments();
        if (arguments != null) {
            isShouldHandleOrderDispatch = getArguments().getBoolean("BUNDLE_ARGUMENTS_SHOULD_HANDLE_ORDER_DISPATCH", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        // A pending dispatch is shown only while OrderDispatchManager reports it is counting, and
        // only if SPManager holds a saved wrapper; otherwise nothing happens.
        if (isShouldHandleOrderDispatch && OrderDispatchManager.getInstance().isCounting()) {
            BDispatchTripsWrapper dispatchTripsWrapper = SPManager.getInstance().getDispatchTripsWrapper();
            if (dispatchTripsWrapper != null) {
                showOrderDispatchViewImmediately(dispatchTripsWrapper);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (isShouldHandleOrderDispatch) {
            onOrderDispatchViewResume(mBDispatchTripsWrapper);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (isShouldHandleOrderDispatch) {
            onOrderDispatchViewPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActionBarItems = null;
    }

    public void startFragment(final Class< ? extends BaseFragment > fragmentClz) {
        Utilities.startFragment(getActivity(), fragmentClz);
    }

    public void startFragment(final Class< ? extends BaseFragment > fragmentClz, Bundle args) {
        Utilities.startFragment(getActivity(), fragmentClz, args);
    }

    @SuppressLint("RestrictedApi")
    public boolean setShowActionBar(final boolean show) {
        // Each action bar setter acts only when this fragment has an options menu and the activity
        // has a support action bar. It returns true only if the change was made.
        if (hasOptionsMenu()) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null) {
                if (show) {
                    ab.show();
                } else {
                    ab.hide();
                }
                return true;
            }
        }
        return false;
    }

    @SuppressLint("RestrictedApi")
    public boolean setShowActionBarBackBtn(final boolean show) {
        if (hasOptionsMenu()) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(show);
                return true;
            }
        }
        return false;
    }

    @SuppressLint("RestrictedApi")
    public boolean setActionBarTitle(final int textResId) {
        if (hasOptionsMenu()) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(textResId);
                return true;
            }
        }
        return false;
    }

    @SuppressLint("RestrictedApi")
    public boolean setActionBarTitle(final String text) {
        if (hasOptionsMenu()) {
            ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(text);
                return true;
            }
        }
        return false;
    }

    /**
     * Derived classes override this function to handle the back key.
     *
     * @return true if the event is handled; otherwise, false.
     */
    public boolean onBackPressed() {
        // Default behavior is to not handle it.
        return false;
    }

    /**
     * By default the up button finishes the whole host activity; subclasses override it to do
     * otherwise, e.g. AuditSuccessFragment does nothing.
     */
    public void onBackBtnPressed() {
        getActivity().finish();
    }

    /**
     * Describes one menu entry: text resource, icon resource or -1 for none, and a click action.
     * isVisible is read only when the menu is built, so a later change takes effect only after the
     * menu is created again.
     */
    public static abstract class ActionBarItem {
        protected abstract int onReturnTextResId();

        protected abstract int onReturnIconResId();

        protected abstract void onItemClick();

        public boolean isVisible = true;
    }

    public ActionBarItem[] onCreateActionBarItems() {
        return null;
    }

    /**
     * Final so subclasses describe their entries through onCreateActionBarItems. The menu is
     * cleared first, and each item's menu id is its array index, e.g. three items get ids 0, 1 and
     * 2, all shown as always-visible actions.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mActionBarItems = onCreateActionBarItems();
        menu.clear();
        if (mActionBarItems != null && mActionBarItems.length > 0) {
            int index = 0;
            for (ActionBarItem item : mActionBarItems) {
                MenuItem menuItem;
                int textResId = item.onReturnTextResId();
                menuItem = menu.add(Menu.NONE, index++, Menu.NONE, textResId);
                int iconResId = item.onReturnIconResId();
                // if icon resource id equal -1, don't add icon to action item
                if (iconResId != -1) {
                    menuItem.setIcon(iconResId);
                }
                menuItem.setVisible(item.isVisible);
                MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow goes to onBackBtnPressed; other items are looked up by id as an index
        // into mActionBarItems.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackBtnPressed();
            return true;
        }
        // The range check ignores ids that are not array indexes, such as items added elsewhere;
        // super is still called for every non-home item.
        if (mActionBarItems != null && id >= 0 && id < mActionBarItems.length) {
            mActionBarItems[id].onItemClick();
        }
        return super.onOptionsItemSelected(item);
    }


    public int color(@ColorRes int id) {
        return getResources().getColor(id);
    }

    public int integer(@IntegerRes int id) {
        return getResources().getInteger(id);
    }

    public String string(@StringRes int id) {
        return getResources().getString(id);
    }

    @SuppressLint("ResourceType")
    public String[] array(@StringRes int id) {
        return getResources().getStringArray(id);
    }

    protected CoordinatorLayout getSnackbarParent() {
        return (CoordinatorLayout)mActivity.findViewById(R.id.clSnackbarParentFragment);
    }

    /**
     * REQUESTING blocks touch at progress 50, SUCCESS unblocks at 100 and FAILURE unblocks at 0;
     * any other status leaves the button unchanged.
     */
    protected static void changeButtonStatus(final CircularProgressButton button, final Const.NetworkProcessStatus status) {
        switch (status) {
            case REQUESTING:
                button.blockTouch();
                button.setProgress(50);
                break;
            case SUCCESS:
                button.unblockTouch();
                button.setProgress(100);
                break;
            case FAILURE:
                button.unblockTouch();
                button.setProgress(0);
                break;
        }
    }

    protected void hideKeyboard(final IBinder token) {
        // A null window token is ignored rather than passed to the input method manager.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void showKeyboard() {
        // This sets the window's soft-input mode to always visible rather than opening the
        // keyboard directly.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    protected void showOrderDispatchViewImmediately(BDispatchTripsWrapper wrapper) {
        // The dispatch helpers act only when the host is a FragmentBaseActivity; for any other
        // activity they do nothing.
        if (mActivity instanceof FragmentBaseActivity) {
            ((FragmentBaseActivity)mActivity).showOrderDispatchViewImmediately(wrapper);
        }
    }

    public void onOrderDispatchViewResume(BDispatchTripsWrapper mDispatchTrips) {
        // The wrapper argument is not passed on; the activity's resume hook takes no arguments.
        if (mActivity instanceof FragmentBaseActivity) {
            ((FragmentBaseActivity)mActivity).onOrderDispatchViewResume();
        }
    }

    public void onOrderDispatchViewPause() {
        if (mActivity instanceof FragmentBaseActivity) {
            ((FragmentBaseActivity)mActivity).onOrderDispatchViewPause();
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void handleBeforeShowOrderDispatchView() {
    }
}
