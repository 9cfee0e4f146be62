package com.solrodor.racingcourier;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The online customer-service chat. The helpdesk's chat server is not part of this app, so the
 * screen names the service account it was opened for.
 */
public class EASEChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chat_title);
        TextView content = new TextView(this);
        content.setText(getString(R.string.chat_service_account, getIntent().getStringExtra("extra_service_im_number")));
        setContentView(content);
    }
}
