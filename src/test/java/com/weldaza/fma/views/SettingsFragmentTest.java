/*
 * Robolectric tests of a signed-in member's settings screen: language, notification sound, push
 * registration, calendar reminder and the link rows. openSettings makes the main screen once per
 * test, keeps it in main and opens Settings from the drawer; preference finds a row by its string
 * key, choose picks a list entry through its dialog, and stored reads the value written to the
 * default shared preferences. Results the settings screen waits for, such as the ringtone
 * picker's, are handed back to main by hand.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.weldaza.fma.geofence.GeofenceNotifications;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class SettingsFragmentTest extends AppTestCase {

    private Activity main;

    private SettingsFragment openSettings() throws Exception {
        // main is made only once per test, so a second call reuses the same screen and just
        // reopens Settings.
        if (main == null) {
            main = signedInMain();
        }
        openDrawerItem(main, app().getString(R.string.drawer_settings));
        return (SettingsFragment) shownFragment(main);
    }

    private static Preference preference(SettingsFragment settings, int key) {
        return settings.findPreference(app().getString(key));
    }

    /** Taps the list preference and picks the entry at that position in its dialog. */
    private static void choose(Preference list, int position) {
        list.performClick();
        waitFor("the choices", () -> dialog() != null);
        ((AlertDialog) dialog()).getListView().performItemClick(null, position, position);
        // The dialog closing shows that the choice was taken.
        waitFor("the choice", () -> dialog() == null);
    }

    private static String stored(int key) {
        // Returns null for a key that was never written.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(key), null);
    }

    @Test
    public void choosingALanguageAppliesItsLocaleAndRestarts() throws Exception {
        // Entry 3 of the language list stores fr_CA; the default locale and the app's
        // configuration both switch to Canadian French, and the app restarts at the splash screen.
        choose(preference(openSettings(), R.string.preference_key_language), 3);
        assertEquals("fr_CA", stored(R.string.preference_key_language));
        assertEquals(Locale.CANADA_FRENCH, Locale.getDefault());
        assertEquals(Locale.CANADA_FRENCH, app().getResources().getConfiguration().getLocales().get(0));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePickedNotificationSoundIsStoredAndTheChannelUsesIt() throws Exception {
        preference(openSettings(), R.string.preference_key_notification_sound).performClick();
        // The sound row starts the system ringtone picker for a result.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri bell = Uri.parse("content://media/internal/audio/media/12");
        // The picked URI is returned as the picker would return it; it must be stored as text and
        // set as the sound of the single notification channel, whose id comes from
        // GeofenceNotifications.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(bell.toString(), stored(R.string.preference_key_notification_sound));
        List<NotificationChannel> channels = ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels();
        assertEquals(1, channels.size());
        assertEquals(GeofenceNotifications.channelId(app()), channels.get(0).getId());
        assertEquals(bell, channels.get(0).getSound());
    }

    @Test
    public void silenceIsStoredAsNoSoundAndTheChannelIsSilent() throws Exception {
        Preference sound = preference(openSettings(), R.string.preference_key_notification_sound);
        sound.performClick();
        // A result without a picked URI means silence: an empty string is stored, the summary
        // shows the no-sound text, and the channel has no sound.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("", stored(R.string.preference_key_notification_sound));
        assertEquals(app().getString(R.string.preference_notification_no_sound), sound.getSummary().toString());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(manager.getNotificationChannel(GeofenceNotifications.channelId(app())).getSound());
    }

    @Test
    public void turningPushOffUnregistersTheDevice() throws Exception {
        Preference push = preference(openSettings(), R.string.preference_key_notification);
        // The first click turns push on and registers one device; the second click turns it off
        // and the device record must disappear.
        push.performClick();
        waitFor("the registration", () -> standIn.state().array("devices").size() == 1);
        push.performClick();
        waitFor("the removal", () -> standIn.state().array("devices").size() == 0);
    }

    @Test
    public void theCalendarReminderIsStoredAndShownAgain() throws Exception {
        // Entry 3 of the reminder list stores 15, which the summary shows as minutes.
        choose(preference(openSettings(), R.string.preference_key_calendar_reminder), 3);
        assertEquals("15", stored(R.string.preference_key_calendar_reminder));
        // Reopening Settings shows that the summary is rebuilt from the stored value.
        assertEquals(app().getString(R.string.preference_calendar_reminder_min, "15"),
                preference(openSettings(), R.string.preference_key_calendar_reminder).getSummary().toString());
    }

    private Intent opened(SettingsFragment settings, int key) {
        preference(settings, key).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A link may be wrapped in a chooser; the wrapped intent is then returned so its data can
        // be compared.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void eachLinkOpensItsPage() throws Exception {
        SettingsFragment settings = openSettings();
        assertEquals("https://support.example/faq/", opened(settings, R.string.preference_key_faq).getDataString());
        assertEquals("https://legal.example/privacy-policy", opened(settings, R.string.preference_key_privacy).getDataString());
        assertEquals("https://support.example/faq/brandedapp/Android/", opened(settings, R.string.preference_key_support).getDataString());
        assertEquals("https://leeds.mightypilates.example", opened(settings, R.string.preference_key_studio_policy).getDataString());
        // Feedback starts a SENDTO intent with a mailto address instead of opening a page.
        Intent feedback = opened(settings, R.string.preference_key_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:hello@mightypilates.example", feedback.getDataString());
    }
}
