/*
 * Builds the settings screen from an XML preference resource and gives its entries their
 * behaviour: notification sound and push toggle, version label, studio policy and support links,
 * feedback email, language, calendar reminder labels and self sign-in visibility.
 * onCreatePreferences configures the preferences first and calls hookPreferenceListeners last,
 * which records the listeners already set on the keys in PREFERENCE_KEY_IDS and installs this
 * fragment in their place. The fragment's change and click callbacks log an analytics event, then
 * hand the call to the recorded listener. The notification sound is chosen in the system ringtone
 * picker, and onActivityResult stores the result under the key that the summary and the picker
 * both read.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.session.SessionManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.PushRegistration;
import com.weldaza.mightypilates.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mindbodyonline.domain.User;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Request code passed to startActivityForResult in onPreferenceTreeClick; onActivityResult
     * matches on it to recognise the picker's reply.
     */
    private static final int REQUEST_CODE_RINGTONE_PICKER = 1337;

    /**
     * Keys whose clicks and changes are routed through this fragment for analytics. The
     * notification sound key is not here; its clicks are handled in onPreferenceTreeClick instead.
     */
    @StringRes
    public static final int[] PREFERENCE_KEY_IDS = {
            R.string.preference_key_faq,
            R.string.preference_key_privacy,
            R.string.preference_key_feedback,
            R.string.preference_key_calendar_reminder,
            R.string.preference_key_language,
            R.string.preference_key_email_confirmation,
            R.string.preference_key_geofence
    };

    /**
     * Listeners that were set on each hooked preference before this fragment replaced them, keyed
     * by preference key. A null value is stored when none was set.
     */
    private ArrayMap<String, Preference.OnPreferenceClickListener> clickListeners = new ArrayMap<>();
    private ArrayMap<String, Preference.OnPreferenceChangeListener> changeListeners = new ArrayMap<>();

    /**
     * Must run after every setOn...Listener call in onCreatePreferences. Running it last puts the
     * language lambda into changeListeners, so onPreferenceChange still applies the language after
     * logging. Preferences already removed from their category (FAQ, feedback) are not found and
     * are skipped by the null check.
     */
    private void hookPreferenceListeners() {
        for (int id : PREFERENCE_KEY_IDS) {
            Preference preference = getPreferenceManager().findPreference(getString(id));
            if (preference != null) {
                clickListeners.put(getString(id), preference.getOnPreferenceClickListener());
                changeListeners.put(getString(id), preference.getOnPreferenceChangeListener());
                preference.setOnPreferenceClickListener(this);
                preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the UI language; for example, name "2.3" and code
     * 45 give "2.3 (45)".
     */
    private String getVersionLabel() {
        return String.format(Locale.US, "%1$s (%2$d)", Application.versionName, Application.versionCode);
    }

    /**
     * Returns null when there is no gym info, no settings, or an empty or null feedback email. The
     * caller then removes the feedback entry.
     */
    private Intent createFeedbackIntent() {
        GymInfo gymInfo = Application.getInstance().getCredentialsManager().getGymInfo();
        GymSettings gymSettings = gymInfo != null ? gymInfo.getSettings() : null;
        String email = null;
        if (gymSettings != null && !"".equals(gymSettings.getFeedbackEmail())) {
            email = gymSettings.getFeedbackEmail();
        }

        if (email != null) {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the subject
            // comes from a string resource.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.preference_feedback_subject));
            return Intent.createChooser(intent, "Send Email");
        }

        return null;
    }

    /**
     * Uses the contact's website when it is set. Otherwise it builds a studio page address from
     * the contact's site id. Returns null when either the gym info or its contact is missing, and
     * the caller then disables the policy entry.
     */
    @Nullable
    private Intent createStudioPolicyIntent() {
        GymInfo gymInfo = Application.getInstance().getCredentialsManager().getGymInfo();
        if (gymInfo != null && gymInfo.getContact() != null) {
            String uri = StringUtils.isEmpty(gymInfo.getContact().getWebsite())
                    ? String.format(Locale.US, "https://clients.mindbodyonline.com/ws.asp?studioid=%1$s", gymInfo.getContact().getSiteid())
                    : gymInfo.getContact().getWebsite();
            return NavigationTargets.createWebIntent(getActivity(), uri);
        }

        return null;
    }

    /**
     * Used after a language change so that screens already created are rebuilt with the new
     * locale.
     */
    private void restartApp() {
        NavigationTargets.navigateToStart(getActivity(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data Intent, as when the picker closes without a result, goes to super and leaves
        // the stored sound unchanged.
        if (requestCode == REQUEST_CODE_RINGTONE_PICKER && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String ringtoneString;
            // The picker returns a null URI when "Silent" is picked. Storing "" instead of
            // removing the key keeps silent (empty string) apart from never chosen (null), which
            // onCreatePreferences and onPreferenceTreeClick both rely on.
            if (ringtone != null) {
                ringtoneString = ringtone.toString();
            } else {
                ringtoneString = "";
            }

            Preference pref = findPreference(getString(R.string.preference_key_notification_sound));
            SharedPreferences prefs = pref.getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.preference_key_notification_sound), ringtoneString);
            editor.apply();
            // Called only after the new value has been written through the editor.
            Application.getInstance().createNotificationChannel();

            setRingtoneSummary(pref, ringtoneString);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The saved language is applied before the resource is inflated, so titles and summaries
        // load in that language.
        Application application = (Application)getActivity().getApplication();
        application.applySavedLanguage();

        addPreferencesFromResource(R.xml.activity_settings);

        Preference notificationSoundPref =
                findPreference(getString(R.string.preference_key_notification_sound));
        SharedPreferences prefs = notificationSoundPref.getSharedPreferences();
        String notificationSound =
                prefs.getString(getString(R.string.preference_key_notification_sound), null);
        // Null means no sound has ever been stored. The summary then shows the system default
        // notification sound, or the default ringtone if that cannot be loaded, and the no-sound
        // text if neither can.
        if (notificationSound == null) {
            Ringtone ringtone =
                    RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_NOTIFICATION_URI);
            if (ringtone == null) {
                ringtone =
                        RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_RINGTONE_URI);
            }
            setRingtoneSummary(notificationSoundPref, ringtone);
        } else {
            setRingtoneSummary(notificationSoundPref, notificationSound);
        }

        Resources resources = getResources();

        // Disable the notification preference if Google Play services isn't available.
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        CheckBoxPreference notificationPreference = (CheckBoxPreference)
                findPreference(getString(R.string.preference_key_notification));
        // The checkbox stays visible and keeps its stored value; only user interaction is blocked.
        if (available != ConnectionResult.SUCCESS) {
            notificationPreference.setEnabled(false);
        }

        // Versions
        Preference versionPreference = findPreference(getString(R.string.preference_key_version));
        versionPreference.setSummary(getVersionLabel());

        // Privacy Policy (specific to gym)
        Preference privacyPolicyPref = findPreference(getString(R.string.preference_key_studio_policy));
        Intent studioPrivacyPolicyIntent = createStudioPolicyIntent();
        if (studioPrivacyPolicyIntent != null) {
            // The title format string takes the app name as its argument.
            privacyPolicyPref.setTitle(getString(R.string.preference_studio_privacy_policy, getString(R.string.app_name)));
            privacyPolicyPref.setIntent(studioPrivacyPolicyIntent);
            privacyPolicyPref.setEnabled(true);
        } else {
            privacyPolicyPref.setEnabled(false);
        }

        // Notifications
        notificationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                User user = SessionManager.getUser();
                String userId = user != null ? String.valueOf(user.getId()) : "";
                PushRegistration.register(getActivity(),  userId, true);
            } else {
                PushRegistration.unregister(getActivity());
            }

            return true;
        });

        // Support
        PreferenceCategory preferenceCategory =
                (PreferenceCategory) findPreference(getString(R.string.preference_key_support_category));

        // FAQ
        Preference faqPref = findPreference(getString(R.string.preference_key_faq));
        // With no FAQ address configured, the entry is removed from the support category instead
        // of being left to open an empty link.
        if (!StringUtils.isEmpty(AppSettings.faqUrl)) {
            faqPref.setIntent(NavigationTargets.createWebIntent(getActivity(), AppSettings.faqUrl));
        } else {
            preferenceCategory.removePreference(faqPref);
        }

        // Terms
        Preference termsPref = findPreference(getString(R.string.preference_key_privacy));
        termsPref.setIntent(NavigationTargets.createWebIntent(getActivity(), AppSettings.termsUrl));

        // Support
        Preference supportPreference = findPreference(getString(R.string.preference_key_support));
        // Wrapped in a chooser titled with the app name, so the user picks which app opens the
        // support address.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.serviceCloudUrl));
        supportPreference.setIntent(Intent.createChooser(i, getString(R.string.app_name)));

        // User Feedback
        Preference feedbackPreference = findPreference(getString(R.string.preference_key_feedback));
        // A null intent means no feedback email is available, so the entry is removed rather than
        // disabled.
        Intent intent = createFeedbackIntent();
        if (intent != null) {
            feedbackPreference.setEnabled(true);
            feedbackPreference.setIntent(intent);
        } else {
            preferenceCategory.removePreference(feedbackPreference);
        }

        // Language
        ((ListPreference) findPreference(getString(R.string.preference_key_language)))
                .setOnPreferenceChangeListener((preference, newValue) ->  {
                    Application.getInstance().setLanguage((String) newValue);
                    restartApp();
                    return true;
                });

        ListPreference listPreference =
                (ListPreference) findPreference(getString(R.string.preference_key_calendar_reminder));
        // Only the display labels are built here. Index 0 gets the "none" label, and each later
        // value is inserted into the minutes format, for example {"0","15","30"} gives none, then
        // the labels for 15 and 30. The array must have at least one element, or entries[0]
        // throws.
        String [] entryValues = resources.getStringArray(R.array.settings_calendar_reminder);
        String [] entries = new String[entryValues.length];
        entries[0] = resources.getString(R.string.preference_calendar_reminder_none);
        for (int n = 1; n < entryValues.length; n++) {
            entries[n] = resources.getString(R.string.preference_calendar_reminder_min, entryValues[n]);
        }
        listPreference.setEntries(entries);

        Preference signInPref = findPreference(getString(R.string.preference_key_geofence));

        Session session = Application.getInstance().getCredentialsManager();
        // When there is no session, the self sign-in entry keeps the visibility set in the XML.
        if (session != null) {
            signInPref.setVisible(session.isGeofenceEnabled());
        }

        hookPreferenceListeners();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value goes to analytics as a name/value pair alongside the event name.
        Object[] extras = new Object[]{"New Value", newValue};
        if (getString(R.string.preference_key_calendar_reminder).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | Calendar reminder", extras);
        } else if (getString(R.string.preference_key_language).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | Language", extras);
        } else if (getString(R.string.preference_key_email_confirmation).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | Email confirmations", extras);
        } else if (getString(R.string.preference_key_geofence).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | Self sign-in", extras);
        }

        Preference.OnPreferenceChangeListener changeListener = changeListeners.get(preference.getKey());

        // Returning true lets the preference save newValue. With no recorded listener the change
        // is always accepted; otherwise the recorded listener decides, for example the language
        // lambda, which also restarts the app.
        return changeListener == null || changeListener.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (getString(R.string.preference_key_faq).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | FAQ");
        } else if (getString(R.string.preference_key_privacy).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | Privacy policy");
        } else if (getString(R.string.preference_key_feedback).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackEventArgs("(Settings) | Feedback");
        }

        Preference.OnPreferenceClickListener clickListener = clickListeners.get(preference.getKey());

        // Returning false when there is no recorded listener lets the Preference continue with its
        // default handling: onPreferenceTreeClick and then any intent set in onCreatePreferences,
        // such as the FAQ or feedback link.
        return clickListener != null && clickListener.onPreferenceClick(preference);

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only the notification sound key is intercepted; other keys go to super, which handles
        // their attached intents.
        if (preference.getKey().equals(getString(R.string.preference_key_notification_sound))) {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // Show both "Default" and "Silent" options, and make "Default" mean the system
            // notification sound.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            Preference pref = findPreference(getString(R.string.preference_key_notification_sound));
            SharedPreferences prefs = pref.getSharedPreferences();
            String notificationSound =
                    prefs.getString(getString(R.string.preference_key_notification_sound), null);
            if (notificationSound != null) {
                // A stored empty string means silent, so a null existing URI makes the picker
                // highlight "Silent".
                if (notificationSound.length() == 0) {
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    Uri ringtoneUri = Uri.parse(notificationSound);
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
                }
            } else {
                // Exists only if user has never selected a notification sound
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            this.startActivityForResult(i, REQUEST_CODE_RINGTONE_PICKER);
            return true;
        } else {
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Empty or null strings skip the lookup, so the summary shows the no-sound text. Otherwise the
     * title comes from the ringtone the URI resolves to.
     */
    private void setRingtoneSummary(Preference pref, @Nullable String ringtoneUri) {
        Ringtone ringtone = null;
        if (!TextUtils.isEmpty(ringtoneUri)) {
            ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri));
        }
        setRingtoneSummary(pref, ringtone);
    }

    /**
     * Falls back to the no-sound text whenever the ringtone is null, including when a stored URI
     * no longer resolves.
     */
    private void setRingtoneSummary(Preference pref, @Nullable Ringtone ringtone) {
        pref.setSummary(ringtone != null
                ? ringtone.getTitle(getActivity())
                : getString(R.string.preference_notification_no_sound));
    }

}
