/*
 * Builds plain-text ACTION_SEND intents for sharing a class or schedule entry. Each public builder
 * formats a title, a duration or details, and a date or time line, then passes the text to
 * createShareIntent. That final step also copies the text to the clipboard, shows a toast and logs
 * a legacy "Share" event, so these side effects occur whenever an intent is built.
 */
package com.weldaza.fma.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;

import java.util.Date;

public class ShareHelper {

    /**
     * With the custom-message setting, detail and suffix are the contact's title and website. For
     * a TBD class time, both are the TBD string. Otherwise detail is the length in minutes and
     * suffix is the formatted start. A 90-minute class gives 5,400,000 ms / 60000 = 90.
     */
    public static Intent createClassShareIntent(Activity activity, Session session, ClassTypeObject classTypeObject) {
        // Html.fromHtml strips markup from the class name so the shared text is plain.
        String title = Html.fromHtml(classTypeObject.getName()).toString();
        String detail;
        String suffix;
        if(AppSettings.useCustomShareMessage) {
            Contact contact = session.getGymInfo().getContact();
            String address = contact.getTitle();
            String website = contact.getWebsite();
            detail = address;
            suffix = website;
        }
        else {
            if(classTypeObject.isClassTimeTBD()) {
                detail = activity.getString(R.string.enrollment_time_tbd);
                suffix = detail;
            }
            else {
                long duration = classTypeObject.getEndDate().getTime() - classTypeObject.getStartDate().getTime();
                detail = activity.getString(R.string.class_duration_min, duration / 60000L);
                suffix = DateFormat.format("EEE MMM dd, yyyy h:mm a", classTypeObject.getStartDate()).toString();
            }
        }

        String text = activity.getString(R.string.share_text, title, detail, suffix);
        return ShareHelper.createShareIntent(activity, text);
    }

    public static Intent createScheduleShareIntent(Activity activity, ClassSchedule classSchedule) {
        // The class start date supplies the day, while the separate start and end times supply the
        // duration and the start time.
        return ShareHelper.createDetailedShareIntent(activity, Html.fromHtml(classSchedule.getClassDescription().getName()).toString(), classSchedule.getStartDate(), classSchedule.getStartTime(), classSchedule.getEndTime());
    }

    public static Intent createScheduleItemShareIntent(Activity activity, ScheduleItem scheduleItem) {
        return ShareHelper.createTimeRangeShareIntent(activity, scheduleItem.getSessionType().getName(), scheduleItem.getStartDateTime(), scheduleItem.getEndDateTime());
    }

    private static Intent createTimeRangeShareIntent(Activity activity, String title, Date startDate, Date endDate) {
        // The start date serves as both the day and the start time.
        return ShareHelper.createDetailedShareIntent(activity, title, startDate, startDate, endDate);
    }

    private static Intent createDetailedShareIntent(Activity activity, String title, Date date, Date startTime, Date endTime) {
        // A null time is treated as 0 ms before the minutes are computed.
        long startTimeMilliseconds = startTime != null ? startTime.getTime() : 0L;
        long endTimeMilliseconds = endTime != null ? endTime.getTime() : 0L;

        String duration = activity.getString(R.string.class_duration_min, (endTimeMilliseconds - startTimeMilliseconds) / 60000L);
        // date is dereferenced here, so it must be non-null even though the times may be null.
        String day = DateFormat.format("EEE MMM dd yyyy", date.getTime()).toString();
        String startTimeText = DateFormat.format("h:mm a", startTimeMilliseconds).toString();

        String text = String.format("%s - %s\n%s, %s", title, duration, day, startTimeText);
        return ShareHelper.createShareIntent(activity, text);
    }

    @SuppressLint(value = {"ServiceCast"})
    public static Intent createShareIntent(Activity activity, String text) {
        // Returns the intent without starting it, so the caller must launch it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));

        ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));
        Toast.makeText(activity, R.string.share_text_copied_to_clipboard, Toast.LENGTH_SHORT).show();

        AnalyticsTracker.getInstance().trackEvent("Share");
        return intent;
    }
}
