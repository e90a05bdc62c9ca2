package com.weldaza.fma.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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

    public static Intent createClassShareIntent(Activity activity, Session session, ClassTypeObject classTypeObject) {
        String title = Html.fromHtml(classTypeObject.getName()).toString();
        String arg2;
        String arg3;
        if(AppSettings.useCustomShareMessage) {
            Contact contact = session.getGymInfo().getContact();
            String address = contact.getTitle();
            String website = contact.getWebsite();
            arg2 = address;
            arg3 = website;
        }
        else {
            if(classTypeObject.isClassTimeTBD()) {
                arg2 = activity.getString(R.string.enrollment_time_tbd);
                arg3 = arg2;
            }
            else {
                long duration = classTypeObject.getEndDate().getTime() - classTypeObject.getStartDate().getTime();
                arg2 = activity.getString(R.string.class_duration_min, new Object[]{Long.valueOf(duration / 60000L)});
                arg3 = DateFormat.format("EEE MMM dd, yyyy h:mm a", classTypeObject.getStartDate()).toString();
            }
        }

        String text = activity.getString(R.string.share_text, new Object[]{title, arg2, arg3});
        return ShareHelper.createShareIntent(activity, text);
    }

    public static Intent createScheduleShareIntent(Activity activity, ClassSchedule classSchedule) {
        return ShareHelper.createDetailedShareIntent(activity, Html.fromHtml(classSchedule.getClassDescription().getName()).toString(), classSchedule.getStartDate(), classSchedule.getStartTime(), classSchedule.getEndTime());
    }

    public static Intent createScheduleItemShareIntent(Activity activity, ScheduleItem scheduleItem) {
        return ShareHelper.createTimeRangeShareIntent(activity, scheduleItem.getSessionType().getName(), scheduleItem.getStartDateTime(), scheduleItem.getEndDateTime());
    }

    private static Intent createTimeRangeShareIntent(Activity activity, String title, Date startDate, Date endDate) {
        return ShareHelper.createDetailedShareIntent(activity, title, startDate, startDate, endDate);
    }

    private static Intent createDetailedShareIntent(Activity activity, String title, Date date, Date startTime, Date endTime) {
        long startTimeMilliseconds = startTime != null ? startTime.getTime() : 0L;
        long endTimeMilliseconds = endTime != null ? endTime.getTime() : 0L;

        String startDuration = activity.getString(R.string.class_duration_min, new Object[]{Long.valueOf((endTimeMilliseconds - startTimeMilliseconds) / 60000L)});
        String arg4 = DateFormat.format("EEE MMM dd yyyy", date.getTime()).toString();
        String startDate = DateFormat.format("h:mm a", startTimeMilliseconds).toString();

        String text = String.format("%s - %s\n%s, %s", new Object[]{title, startDuration, arg4, startDate});
        return ShareHelper.createShareIntent(activity, text);
    }

    @SuppressLint(value = {"ServiceCast"})
    public static Intent createShareIntent(Activity activity, String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name));

        ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService("clipboard");
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));
        Toast.makeText(activity, R.string.share_text_copied_to_clipboard, Toast.LENGTH_SHORT).show();

        AnalyticsTracker.getInstance().trackEvent("Share");
        return intent;
    }
}
