/*
 * Shows the audit-failed screen with the action bar hidden, using only a static layout.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.racingcourier.R;

public class AuditFailedFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The action bar is hidden before the layout is inflated.
	    setShowActionBar(false);
	    
		View contentView = inflater.inflate(R.layout.fragment_audit_failed, null);
		
		return contentView;
	}

}
