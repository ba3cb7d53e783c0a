/*
 * Shows the general settings screen built from R.xml.pref_general, which stores its values in the
 * default shared preferences.
 */
package net.cyraren.teenotifier.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.cyraren.teenotifier.R;

public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.addPreferencesFromResource(R.xml.pref_general);
    }
}
