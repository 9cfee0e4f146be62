/*
 * Adds nothing to FragmentBaseActivity; it hosts the fragment named by its launching intent.
 */
package com.solrodor.racingcourier;

public class OrderDispatchActivity extends FragmentBaseActivity {
}
