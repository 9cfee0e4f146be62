/*
 * Builds BaseFragment instances by class or by class name through Fragment.instantiate with the
 * application instance; the class overload passes the class's name to the name overload.
 */
package com.solrodor.racingcourier.fragment;

import android.support.v4.app.Fragment;

import com.solrodor.racingcourier.RootApplication;

public class FragmentFactory {

    public static BaseFragment createFragment(Class<? extends BaseFragment> fragmentClz){
        return createFragment(fragmentClz.getName());
    }

    public static BaseFragment createFragment(String fragmentClzName){
        BaseFragment fragment = (BaseFragment) Fragment.instantiate(RootApplication.getInstance(), fragmentClzName);
        return fragment;
    }

}
