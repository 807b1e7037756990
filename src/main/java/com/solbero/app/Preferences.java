/*
 * Shows the settings screen built from the preferences XML resource; PreferenceActivity itself
 * saves each changed value, so no saving code is needed here.
 */
package com.solbero.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the search radius in metres ("listPref") and whether only Wifi counts as online
 * ("onlyWifiPref").
 */
public class Preferences extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
