/*
 * Sets a Calendar to the first or last millisecond of its day, and offers dialogs that put classes
 * into or take them out of the device calendar through the CalendarContract provider. Adding picks
 * the first calendar the provider lists and inserts one event per class, plus a reminder when the
 * preference asks for one. Removing matches events by title and start time, so it finds the events
 * that adding wrote for the same class. On the positive button the calendar work runs before the
 * caller's listener.
 */
package com.weldaza.fma.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mindbodyonline.domain.ClassTypeObject;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.mightypilates.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import core.logging.Logger;

/**
 * Day arithmetic and the device calendar.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Midnight at the start of the calendar's day. */
    public static void setToStartOfDay(Calendar calendar) {
        // Changes the calendar in place and leaves the date alone; for example, 14:35:10.250
        // becomes 00:00:00.000 on the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The last millisecond of the calendar's day. */
    public static void setToEndOfDay(Calendar calendar) {
        // With setToStartOfDay this bounds a whole day inclusively, so a time at 23:59:59.999
        // still falls inside it.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /** Offers to put the classes in the device calendar; the listener runs either way. */
    public static void showAddToCalendarDialog(final FragmentActivity activity, final ArrayList<ClassTypeObject> classes,
                                               final DialogInterface.OnClickListener listener) {
        // The class count picks the plural form and is also the message's format argument; one
        // class gives the singular text.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.calendar_add_title)
                .setMessage(activity.getResources().getQuantityString(R.plurals.calendar_add_message, classes.size(), classes.size()))
                .setPositiveButton(R.string.calendar_add_button, (dialog, which) -> {
                    // The events are written first, so the listener runs after the calendar
                    // already holds them.
                    addToCalendar(activity, classes);
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    /** Offers to take the classes out of the device calendar; the listener runs either way. */
    public static void showRemoveFromCalendarDialog(final FragmentActivity activity, final List<ClassTypeObject> classes,
                                                    final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.calendar_remove_title)
                .setMessage(R.string.calendar_remove_message)
                .setPositiveButton(R.string.calendar_remove_button, (dialog, which) -> {
                    removeFromCalendar(activity, classes);
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    private static void addToCalendar(FragmentActivity activity, List<ClassTypeObject> classes) {
        ContentResolver resolver = activity.getContentResolver();
        // -1 means the provider listed no calendar, and nothing is added.
        long calendarId = firstCalendar(resolver);
        if (calendarId < 0) {
            Logger.log("No calendar to add the classes to");
            return;
        }
        // The default "0" stands for no reminder; a stored value that is not a whole number makes
        // parseInt throw.
        String reminder = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.preference_key_calendar_reminder), "0");
        int reminderMinutes = reminder == null ? 0 : Integer.parseInt(reminder);
        for (ClassTypeObject classObject : classes) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, classObject.getName());
            event.put(CalendarContract.Events.DESCRIPTION, classObject.getDescription());
            // Start and end are epoch milliseconds; removeFromCalendar matches DTSTART against
            // these same milliseconds.
            event.put(CalendarContract.Events.DTSTART, classObject.getStartDate().getTime());
            event.put(CalendarContract.Events.DTEND, classObject.getEndDate().getTime());
            // The provider needs a time zone for events that are not all-day; the device's zone is
            // used.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            if (!AppSettings.hideCalendarAddress && classObject.getLocation() != null) {
                event.put(CalendarContract.Events.EVENT_LOCATION, classObject.getLocation().getAddress());
            }
            // The insert returns the new event's URI, or null on failure, in which case no
            // reminder is added.
            Uri added = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (added != null && reminderMinutes > 0) {
                ContentValues alert = new ContentValues();
                // The event's row id is the URI's last path segment; for example, .../events/42
                // gives 42.
                alert.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(added.getLastPathSegment()));
                alert.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
                alert.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                resolver.insert(CalendarContract.Reminders.CONTENT_URI, alert);
            }
        }
    }

    private static void removeFromCalendar(FragmentActivity activity, List<ClassTypeObject> classes) {
        for (ClassTypeObject classObject : classes) {
            // Deletes every event in any calendar whose title and start match, including ones not
            // added by this code.
            activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                    new String[]{classObject.getName(), String.valueOf(classObject.getStartDate().getTime())});
        }
    }

    /**
     * Only the _ID column is read, and the first row in provider order wins; the cursor is closed
     * on every path, and a null cursor gives -1.
     */
    private static long firstCalendar(ContentResolver resolver) {
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            return calendars != null && calendars.moveToFirst() ? calendars.getLong(0) : -1;
        }
    }
}
