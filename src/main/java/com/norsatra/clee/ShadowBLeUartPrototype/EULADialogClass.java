/*
 * A title-less dialog whose two buttons share one click handler, which tells them apart by view
 * id. Any click that is not the accept button finishes the host activity, and on either path the
 * dialog then closes.
 */
package com.norsatra.clee.ShadowBLeUartPrototype;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

/**
 * The licence agreement. Accept records it for this version code under the key MainActivity
 * reads; Decline closes the app.
 */
public class EULADialogClass extends Dialog implements View.OnClickListener {

    private MainActivity activity;

    public EULADialogClass(Activity a) {
        super(a);
        // The cast needs the host to be a MainActivity, because the key prefix and the package
        // info come from it.
        activity = (MainActivity) a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eula_dialog);
        findViewById(R.id.eula_accept).setOnClickListener(this);
        findViewById(R.id.eula_decline).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.eula_accept) {
            // The version code is part of the key, so each new version code asks for acceptance
            // again.
            final String eulaKey = activity.EULA_PREFIX + activity.getPackageInfo().versionCode;
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(eulaKey, true).apply();
        } else {
            activity.finish();
        }
        dismiss();
    }
}
