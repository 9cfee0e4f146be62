/*
 * Builds the ticket view in code, without a layout file: a padded vertical column holding the
 * creation time over the subject, both taken as text from the ticket.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.helpdesk.domain.TicketEntity;
import com.solrodor.racingcourier.R;

import xcoding.commons.util.CommonUtilities;

/**
 * One feedback ticket: when it was written and what it says.
 */
public class EASEFeedbackDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setActionBarTitle(R.string.feedback_detail_title);
        // Arguments must hold a TicketEntity under ticket; without one this throws when the text
        // is read.
        TicketEntity ticket = getArguments().getParcelable("ticket");
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels for this screen's density.
        int padding = CommonUtilities.dip2px(getContext(), 16);
        content.setPadding(padding, padding, padding, padding);
        TextView time = new TextView(getContext());
        time.setText(ticket.getCreated_at());
        TextView subject = new TextView(getContext());
        subject.setText(ticket.getSubject());
        content.addView(time);
        content.addView(subject);
        return content;
    }
}
