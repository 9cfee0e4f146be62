/*
 * Hosts one content fragment inside a toolbar layout and passes back and home presses to it.
 * onCreate reads a fragment class name from the FRAGMENT_EXTRA_ACTION extra, builds the fragment
 * through FragmentFactory with all intent extras as its arguments, and adds it under FRAGMENT_TAG.
 * Thin methods show, hide, pause and resume an order-dispatch overlay view that sits in the same
 * layout.
 */
package com.solrodor.racingcourier;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrodor.racingcourier.fragment.BaseFragment;
import com.solrodor.racingcourier.fragment.FragmentFactory;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.view.OrderDispatchView;

public class FragmentBaseActivity extends BaseActivity {

    private BaseFragment mCurrentFragment = null;

    private OrderDispatchView mOrderDispatchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onCreate(savedInstanceState);

        // Calls the superclass method directly, because the overrides below only add views into
        // root_layout, and root_layout does not exist until this base layout is set.
        super.setContentView(R.layout.activity_fragment_base_layout);
        initToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        Intent intent = getIntent();
        String fragmentClzName = intent.getStringExtra(Const.FRAGMENT_EXTRA_ACTION);


        // After a configuration change, the fragment manager restores the fragment under its tag,
        // so looking it up first avoids adding a second copy.
        mCurrentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(Const.FRAGMENT_TAG);

        if (mCurrentFragment == null && !TextUtils.isEmpty(fragmentClzName)) {
            mCurrentFragment = FragmentFactory.createFragment(fragmentClzName);
            mCurrentFragment.setArguments(intent.getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, mCurrentFragment, Const.FRAGMENT_TAG).commit();
        }
        // mCurrentFragment must be non-null here, so the intent needs a non-empty class name
        // unless a fragment was restored.
        mCurrentFragment.setHasOptionsMenu(true);

        mOrderDispatchLayout = (OrderDispatchView) findViewById(R.id.order_dispatch_view);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT < 21) {
                toolbar.setTitleTextColor(color((android.R.color.white)));
                toolbar.setNavigationIcon(R.drawable.icon_left);
            }
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public void setContentView(int layoutId) {
        setContentView(View.inflate(this, layoutId, null));
    }

    @Override
    public void setContentView(View view) {
        // The view fills root_layout; if root_layout is absent, nothing is added.
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        if (rootLayout != null) {
            initToolbar();
            rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * These overlay methods need onCreate to have already found order_dispatch_view.
     */
    public void showOrderDispatchView(BDispatchTripsWrapper dispatch) {
        mOrderDispatchLayout.show(dispatch);
    }

    public void showOrderDispatchViewImmediately(BDispatchTripsWrapper dispatch) {
        mOrderDispatchLayout.showImmediately(dispatch);
    }

    public void hideOrderDispatchView() {
        mOrderDispatchLayout.hide();

    }

    public void hideOrderDispatchViewImmediately() {
        mOrderDispatchLayout.hideImmediately();
    }


    public void onOrderDispatchViewResume() {
        mOrderDispatchLayout.resume();
    }

    public void onOrderDispatchViewPause() {
        mOrderDispatchLayout.pause();
    }

    public void handleBeforeShowOrderDispatchView() {
        if (mCurrentFragment != null) {
            mCurrentFragment.handleBeforeShowOrderDispatchView();
        }
    }

    public void setCurrentFragment(BaseFragment fragment) {
        this.mCurrentFragment = fragment;
    }


    @Override
    public void onBackPressed() {
        // If the fragment returns true, it has used the press and the activity stays open.
        if (mCurrentFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            // A home press is passed to the fragment and always reported as handled, whatever the
            // superclass returned.
            mCurrentFragment.onBackBtnPressed();
            val = true;
        }
        return val;
    }

}
