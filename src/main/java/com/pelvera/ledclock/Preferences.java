/*
 * Settings screen built from the preferences XML. onCreate fills the date-format list with samples
 * of today's date and wires the contact-email and rate entries. For free users it shows the
 * upgrade entry with the stored price and loads a banner ad, and for pro users it removes the
 * upgrade entry. While resumed, it reacts to preference changes: a new base colour is copied into
 * the time, date and secondary colour pickers, and a change to the notification setting calls
 * Alarm.callAlarmService.
 */
package com.pelvera.ledclock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    List<String> mDateFormatArrayList = new ArrayList<>();
    SimpleDateFormat mSimpleDateFormat;
    Calendar mCalendar;
    ListPreference mListPreference;
    Preference mUpgradePreference;
    Preference mContactEmail;
    Preference mRatePreference;
    /**
     * Used only for versionName in the contact email subject.
     */
    PackageInfo packageInfo;
    CheckBoxPreference mCheckboxPref;
    CheckBoxPreference mRetroPref;
    AmbilWarnaPreference ambilwarnaPref;

    private AdView mAdView;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.preferences);

        mCalendar = Calendar.getInstance();

        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // The stored values are the format patterns. The visible entries are today's date in each
        // pattern, built in the same order, so index r in both arrays refers to the same choice.
        final CharSequence[] mDateFormatValues = {"dd MMM", "dd MMM yyyy", "MMM dd yyyy", "dd/MMM/yyyy", "MMM/dd/yyyy", "dd-MM-yyyy", "MM-dd-yyyy", "dd MMM yy", "MMM dd yy", "d.M.yyyy", "d. MMM yyyy", "yyyy-MM-dd"};

        for (int r = 0; r <= mDateFormatValues.length - 1; r++) {
            // Uses the default locale, so month names in the entries follow the device language.
            mSimpleDateFormat = new SimpleDateFormat((String) mDateFormatValues[r]);
            mDateFormatArrayList.add(mSimpleDateFormat.format(mCalendar.getTime()));
            mSimpleDateFormat = null;
        }
        CharSequence[] mDateFormatStrings = mDateFormatArrayList.toArray(new CharSequence[mDateFormatArrayList.size()]);

        // Entries and values are set together and must stay the same length.
        mListPreference = (ListPreference) findPreference(getText(R.string.prefkey_dateFormat));
        mListPreference.setEntries(mDateFormatStrings);
        mListPreference.setEntryValues(mDateFormatValues);
        mUpgradePreference = findPreference(getText(R.string.prefkey_upgrade));
        mRatePreference = findPreference(getText(R.string.prefkey_rate));

        mRetroPref = (CheckBoxPreference) findPreference(getText(R.string.prefkey_fontEffects));

        mContactEmail = findPreference(getText(R.string.prefkey_contactEmail));
        mContactEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
                emailintent.setType("text/plain");
                // The address comes from the CONTACT_EMAIL metadata; EXTRA_EMAIL takes an array of
                // addresses.
                String[] aEmailList = {ApplicationBase.GetMetaDataString("CONTACT_EMAIL")};
                emailintent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
                try {
                    //if is premium
                    if (ApplicationBase.getIsPro() == true) {
                        emailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " v" + packageInfo.versionName + "(UNLOCKED)");
                    }
                    //if is free
                    else {
                        emailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " v" + packageInfo.versionName);
                    }

                    String manufacturer = android.os.Build.MANUFACTURER;
                    String model = android.os.Build.MODEL;
                    String androidversion = android.os.Build.VERSION.RELEASE;
                    String support_info = "\n\n*Support Information*\n The following is used to help solve issues only.\n" +
                            "Manufacturer: " + manufacturer + "\n" +
                            "Model: " + model + "\n" +
                            "Android Version: " + androidversion + "\n" +
                            "P? " + ApplicationBase.getIsPro() + "\n" +
                            " *End of support information*\n\n";
                    emailintent.putExtra(Intent.EXTRA_TEXT, support_info);

                } catch (Exception e) {
                }
                // Any exception while building the subject or body is ignored, and the email still
                // opens with whatever was set before it.
                startActivity(emailintent);
                // Returning false leaves the preference's default click handling in place.
                return false;
            }
        });

        mRatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No store app on this device.
                }

                // Writes the same "apprater" file and flag as AppRater, so opening the store from
                // here also stops the rating prompt at launch.
                SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("dontshowagain7", true);
                editor.commit();

                return false;
            }
        });


        if (ApplicationBase.getIsPro() == false) {
            // An empty stored price means CheckUpgrade has not saved one yet, so the summary
            // leaves out the cost.
            if (PreferencesHelper.GetString("8_premiumprice", "").matches(""))
                mUpgradePreference.setSummary(getString(R.string.settings_upgrade_description));
            else
                mUpgradePreference.setSummary(getString(R.string.settings_upgrade_descriptionwithcost) + " " + ApplicationBase.getUpgradePrice());


            mUpgradePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent preferences = new Intent(ApplicationBase.getContext(), Upgrade.class);
                    startActivity(preferences);
                    return false;
                }
            });


            // The ad view is looked up only on this free-user path. For pro users mAdView stays
            // null, which onDestroy checks for.
            mAdView = (AdView) findViewById(R.id.adView);
            if (!ApplicationBase.getIsPro()) {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }

        } else {
            // Pro users see no upgrade entry.
            getPreferenceScreen().removePreference(mUpgradePreference);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in onResume and removed in onPause, so changes are handled only while this
        // screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both checks run for every changed key, and all other keys are ignored. getInt falls back
        // to 0 only when no int is stored under the base colour key.
        if (key.equals(getString(R.string.prefkey_baseColour))) {
            ambilwarnaPref = (AmbilWarnaPreference) findPreference(getString(R.string.prefkey_timeColour));
            ambilwarnaPref.forceSetValue(sharedPreferences.getInt(key, 0));

            ambilwarnaPref = (AmbilWarnaPreference) findPreference(getString(R.string.prefkey_dateColour));
            ambilwarnaPref.forceSetValue(sharedPreferences.getInt(key, 0));

            ambilwarnaPref = (AmbilWarnaPreference) findPreference(getString(R.string.prefkey_secondaryColour));
            ambilwarnaPref.forceSetValue(sharedPreferences.getInt(key, 0));
        }
        
        if (key.equals(getString(R.string.prefkey_showNotification))) {
            Alarm.callAlarmService();
        }
    }
}
