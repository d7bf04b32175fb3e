/*
 * Rating prompt that MainActivity.RateDialog opens on every 30th launch. Both the rate and never
 * buttons set never_ask_rate so the prompt stops appearing, and rate also opens the rate link.
 * Later leaves the flag unset, so the prompt returns after 30 more launches. Every button closes
 * the screen.
 */
package com.talvavik.dressup2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class RateActivity extends Activity implements View.OnClickListener {

    Button btn_rate, btn_later, btn_never;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rate);

        btn_rate = (Button) findViewById(R.id.btn_rate);
        btn_rate.setOnClickListener(this);
        btn_later = (Button) findViewById(R.id.btn_later);
        btn_later.setOnClickListener(this);
        btn_never = (Button) findViewById(R.id.btn_never);
        btn_never.setOnClickListener(this);
	}

    public void onClick(View v) {
        // Any button except later counts as a final answer and saves the flag before the store
        // link is opened.
        if (v != btn_later) {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("never_ask_rate", true);
            editor.commit();
            if (v == btn_rate) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_link))));
            }
        }
        finish();
    }
}
