/*
 * Lets the user book a class once or as a repeating series. The class arrives in the fragment
 * arguments and fills a details panel and a list of option rows: recurrence, days, start date, end
 * date and a visit count. In onResume the presenter is asked for the class schedule, and
 * showClassSchedule fills the day choices from it. Each row tap opens a dialog whose listener
 * updates the fragment's fields and recounts visits with
 * ClassBookingPresenter.buildRecurringDates. The book button sends the same dates to the
 * presenter, and onBooked shows a summary that can lead to sharing or to adding classes to the
 * calendar. The presenter is kept across recreation through getRetainedObjects and
 * restoreRetained.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.ActivityHelper;
import com.weldaza.fma.util.AlarmScheduler;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarPermissions;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.ShareHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.ReservationAdapter;
import com.weldaza.fma.views.dialogs.BookingSummaryDialogFragment;
import com.weldaza.fma.views.dialogs.DialogButtonListener;
import com.weldaza.fma.views.dialogs.CalendarDialogFragment;
import com.weldaza.fma.views.dialogs.DaysDialogFragment;
import com.weldaza.fma.views.dialogs.RecurringDialogFragment;
import com.weldaza.fma.views.fragments.panels.ReservationPanel;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.fma.views.widgets.calendarview.CalendarViewContract;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Visit;

import app.api.ModelMapper;
import app.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the row click listener, the presenter's booking view, a retainable holder for the
 * presenter and the receiver of button taps from tagged dialogs.
 */
public class ScheduleClassSignupFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, ClassBookingPresenter.ClassBookingView,
        RetainedFragment.Retainable, DialogButtonListener.Callback {

    /**
     * Tags passed to DialogHelper when a dialog is shown, so onDialogButtonClick can tell which
     * dialog's button was pressed.
     */
    private static final String DIALOG_TAG_REQUIRED_FIELDS = "DIALOG_TAG_REQUIRED_FIELDS";
    private static final String DIALOG_TAG_BILLING_INFO = "DIALOG_TAG_BILLING_INFO";
    private static final String DIALOG_TAG_ACTIVATE_ACCOUNT = "DIALOG_TAG_ACTIVATE_ACCOUNT";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same key for each field.
     */
    private static final String SAVED_START_DATE = "SAVED_START_DATE";
    private static final String SAVED_END_DATE = "SAVED_END_DATE";
    private static final String SAVED_DATE_PICKER_INDEX = "SAVED_DATE_PICKER_INDEX";
    private static final String SAVED_EVERY_AMOUNT_VALUE = "SAVED_EVERY_AMOUNT_VALUE";
    private static final String SAVED_EVERY_TYPE_VALUE = "SAVED_EVERY_TYPE_VALUE";
    private static final String SAVED_DAYS_OF_WEEK = "SAVED_DAYS_OF_WEEK";
    private static final String SAVED_SELECTED_DAYS_OF_WEEK = "SAVED_SELECTED_DAYS_OF_WEEK";
    private static final String SAVED_CLASS_SCHEDULE = "SAVED_CLASS_SCHEDULE";

    /**
     * Argument key for the class parcelable; onCreate reads it from getArguments() without a null
     * check, so the arguments bundle must be set when the fragment is created.
     */
    private static final String ARG_CLASS = "ScheduleClassSignupFragment.ARG_CLASS";
    /**
     * Key under which the classes waiting for the calendar permission are parked in this
     * fragment's own arguments, so onRequestPermissionsResult can read them back.
     */
    private static final String ARG_CALENDAR_PERMISSION_CLASS_COLLECTION = "CalendarHelper.SAVED_PERMISSION_OBJECT";

    /**
     * Compared in onRequestPermissionsResult; results carrying any other request code are passed
     * to super.
     */
    private static final int CALENDAR_PERMISSION_REQUEST_CODE = 273;

    /**
     * Picker constants double as row positions in reservationItems; row 4 (not named here) holds
     * the visit count.
     */
    private static final int PICKER_RECURRING = 0;
    private static final int PICKER_DAYS = 1;

    /**
     * These two values are also stored in datePickerIndex, which tells the shared calendar
     * listener which date a picked day belongs to.
     */
    private static final int PICKER_START = 2;
    private static final int PICKER_END = 3;

    /**
     * Created in onCreate unless restoreRetained has already put the retained instance here.
     */
    private ClassBookingPresenter classSignupPresenter;
    private Session dataManager;

    /**
     * Short weekday name, used for the single default day before the schedule loads.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat(
            "EEE", Locale.getDefault());
    /**
     * Format for the start and end rows; in an English locale a date shows as "Monday Mar/4"
     * before the row wraps it in parentheses.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEEE MMM/d", Locale.getDefault());

    /**
     * Rows backing the adapter; the code reaches them by fixed index, so the order of
     * R.array.reservation_items must match the picker constants.
     */
    private List<ReservationCellInfo> reservationItems;

    private ClassTypeObject classObject;
    /**
     * Bounds of the recurrence range; both start at the class start time and are then set to
     * midnight of a picked day.
     */
    private Date startDate;
    private Date endDate;

    // Which date picker (start or end) is open
    private int datePickerIndex;

    /**
     * Recurrence amount and unit strings, defaulting to the first entries of R.array.every_amount
     * and R.array.every_types.
     */
    private String everyAmountValue;
    private String everyTypeValue;

    // Days of week selection
    private String[] daysOfWeek;
    /**
     * Parallel to daysOfWeek: selectedDays[i] says whether daysOfWeek[i] is chosen, so the two
     * arrays must keep the same length.
     */
    private boolean[] selectedDays;

    /**
     * Null until the presenter delivers it or it is restored; updateVisitCount does nothing while
     * it is null, but bookClass dereferences it.
     */
    private ClassSchedule classSchedule;

    /**
     * True on a fresh start, so onResume loads the schedule; cleared when the state is restored or
     * the schedule arrives.
     */
    private boolean needsScheduleLoad;

    private Button recurringButton;
    private ReservationPanel reservationPanel;
    /**
     * Both dialogs are built on the first tap of their row and the same instance is reused on
     * later taps.
     */
    private DialogFragment recurringDialog;
    private DialogFragment daysDialog;
    private ListView reservationList;
    private ReservationAdapter reservationAdapter;

    /**
     * Reads the class, restores or initialises the booking state, creates the presenter and
     * reattaches listeners to a dialog that survived recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load arguments

        classObject = getArguments().getParcelable(ARG_CLASS);
        // Cleared again below when saved state brings back the schedule, so a restored screen does
        // not reload it.
        needsScheduleLoad = true;

        // Initialize others

        if (savedInstanceState == null) {
            if (classObject != null) {
                // Each date is a new Date built from the class start millis, so changing startDate
                // or endDate never changes the class object's own Date.
                startDate = new Date(classObject.getStartDate().getTime());
                endDate = new Date(classObject.getStartDate().getTime());
            }
        } else {
            // Bundle.getLong returns 0 for a missing key; both keys are always written by
            // onSaveInstanceState.
            long savedStartDate = savedInstanceState.getLong(SAVED_START_DATE);
            long savedEndDate = savedInstanceState.getLong(SAVED_END_DATE);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(savedStartDate);
            startDate = cal.getTime();
            cal.setTimeInMillis(savedEndDate);
            endDate = cal.getTime();

            datePickerIndex = savedInstanceState.getInt(SAVED_DATE_PICKER_INDEX);
            everyAmountValue = savedInstanceState.getString(SAVED_EVERY_AMOUNT_VALUE);
            everyTypeValue = savedInstanceState.getString(SAVED_EVERY_TYPE_VALUE);
            daysOfWeek = savedInstanceState.getStringArray(SAVED_DAYS_OF_WEEK);
            selectedDays = savedInstanceState.getBooleanArray(SAVED_SELECTED_DAYS_OF_WEEK);
            classSchedule = savedInstanceState.getParcelable(SAVED_CLASS_SCHEDULE);

            // The schedule came back with the saved state, so no load is needed.
            needsScheduleLoad = false;
        }

        // Initialize the signup presenter

        if (classSignupPresenter == null) {
            // The presenter receives this fragment twice, once as its view and once as its
            // retainable owner, along with the session.
            classSignupPresenter = new ClassBookingPresenter(this, getApp().getCredentialsManager(), this);
        }

        // Set the data manager

        dataManager = getApp().getCredentialsManager();

        // A dialog shown before recreation still exists but has lost its listener fields, so its
        // callbacks are reattached here.
        if (savedInstanceState != null) {
            DialogFragment shownDialog = DialogHelper.findShownDialog(getActivity());
            if (shownDialog != null) {
                restoreDialogListener(shownDialog);
            }
        }
    }

    /**
     * Inflates the layout, binds the details panel, builds the option rows and wires the book
     * button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /*
         * Load view for fragment.
         */

        View fragmentView = inflater.inflate(
                R.layout.fragment_schedule_class_signup, container, false);

        // Panel showing the class details
        reservationPanel = new ReservationPanel(this, fragmentView);

        // Set background color
        fragmentView.findViewById(R.id.classDetailBackground)
                .setBackgroundDrawable(
                        new ColorDrawable(ColorUtils.applyAlpha(
                                ContextCompat.getColor(getContext(), R.color.classDetailTextBackground), 0.8f)));

        /*
         * Fill reservation list view
         */

        recurringButton = fragmentView
                .findViewById(R.id.class_reservation_recurring);
        // buildReservationRows below sets this list's adapter, so the list must be found first.
        reservationList = fragmentView
                .findViewById(R.id.class_reservation_list);

        // Must run after reservationList is assigned. The button's listener passes the schedule's
        // class description id as locationID, so a tap needs classSchedule to be loaded.
        buildReservationRows();

        // Hook up listeners
        recurringButton.setOnClickListener(view -> bookClass(classSchedule.getClassDescription().getId()));
        ViewUtils.setButtonColor(recurringButton, ContextCompat.getColor(getContext(), R.color.successAction));

        // Binds the class details panel using the gym settings and the location flag.
        updateSubscriptionInfo();


        return fragmentView;
    }

    /**
     * Pairs with onResume, which calls presenter.onResume and setCallback again; hiding progress
     * here keeps a spinner from outliving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().hideProgress();
        classSignupPresenter.onDetach();
    }

    /**
     * Handles only the calendar request code; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != CALENDAR_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // With the permission now granted, the parked classes are run through
            // requestCalendarPermissionAndAdd again, which now takes its add-to-calendar branch.
            requestCalendarPermissionAndAdd(getArguments().getParcelableArrayList(ARG_CALENDAR_PERMISSION_CLASS_COLLECTION));
        } else if (shouldShowRequestPermissionRationale(CalendarPermissions.Companion.getCalendarPermission())) {
            String title = getString(R.string.permissions_request_title);
            String subtitle = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
            getDialogHelper().showRationale(title, subtitle, FontAwesomeIcons.fa_calendar, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(CalendarPermissions.Companion.getCalendarPermissions(), CALENDAR_PERMISSION_REQUEST_CODE);
                }
            });
        }

        // Logged for every calendar permission result, granted or not.
        AnalyticsTracker.getInstance().trackEventArgs(
                "(Permissions)",
                new Object[]{"Calendar permission accepted", granted});
    }

    /**
     * Reattaches the presenter, refreshes the visit count, then restores the progress spinner,
     * starts a booking waiting on the activity, or loads the schedule.
     */
    @Override
    public void onResume() {
        super.onResume();

        classSignupPresenter.onResume();
        classSignupPresenter.setCallback(this);

        updateVisitCount();

        // A request still running, for example in a retained presenter after recreation, only gets
        // its spinner back; no new request starts.
        if (classSignupPresenter.isLoading()) {
            getDialogHelper().showProgress(
                    R.string.progress_dialog_processing_message);
        } else {
            // The host is cast without a check, so this fragment requires MainNavigationActivity
            // as its activity.
            final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            // A pending request on the activity starts the booking right away
            if (activity.getFragmentResult() == 4095) {

                // The result is reset before the click so a later resume does not book a second
                // time.
                activity.setFragmentResult(0);
                recurringButton.performClick();

            } else if (needsScheduleLoad) {
                // Skipped when the schedule was restored or has already arrived.
                loadClassDetails();
            }
        }
    }

    /**
     * Saves every booking field read back in onCreate; startDate and endDate must be non-null
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(SAVED_START_DATE, startDate.getTime());
        outState.putLong(SAVED_END_DATE, endDate.getTime());
        outState.putInt(SAVED_DATE_PICKER_INDEX, datePickerIndex);
        outState.putString(SAVED_EVERY_AMOUNT_VALUE, everyAmountValue);
        outState.putString(SAVED_EVERY_TYPE_VALUE, everyTypeValue);
        outState.putStringArray(SAVED_DAYS_OF_WEEK, daysOfWeek);
        outState.putBooleanArray(SAVED_SELECTED_DAYS_OF_WEEK, selectedDays);
        outState.putParcelable(SAVED_CLASS_SCHEDULE, classSchedule);
    }

    /*
     * Asks the presenter to load the class schedule. The result arrives in
     * {@link ScheduleClassSignupFragment#onClassScheduleLoaded(ClassSchedule)}.
     */
    protected void loadClassDetails() {
        // The spinner is hidden again in showClassSchedule on success or in onLoadFailed on
        // failure.
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        classSignupPresenter.loadClassSchedule(classObject);

    }

    /**
     * Counts the dates buildRecurringDates yields for the current choices and writes that count
     * into row 4. It does not notify the adapter; the listeners that call it do so afterwards.
     */
    private void updateVisitCount() {
        if (classSchedule != null) {
            List<Date> recurringDates = ClassBookingPresenter.buildRecurringDates(daysOfWeek, everyAmountValue, selectedDays, everyTypeValue,
                    classSchedule, startDate, endDate);
            int numberOfRecurringVisits = recurringDates.size();

            reservationItems.get(4).setText(Integer.toString(numberOfRecurringVisits));
        }
    }

    private void updateSubscriptionInfo() {
        // subsInRed is false when the session has no location settings.
        GymSettings gymSettings = Session.getInstance(getActivity()).getGymInfo().getSettings();
        LocationMBOSettings settings = Session.getInstance(getActivity())
                .getLocationSettings();
        boolean subsInRed = settings != null
                && settings.getSubsInRed();

        reservationPanel
                .bind(classObject, gymSettings, subsInRed);
    }

    /**
     * Fills missing selection state with defaults, builds one row per entry of
     * R.array.reservation_items and attaches the adapter and click listener.
     */
    private void buildReservationRows() {
        Resources res = getResources();
        String[] every_types = res.getStringArray(R.array.every_types);
        String[] every_amount = res.getStringArray(R.array.every_amount);

        // Build list of days
        if (daysOfWeek == null || selectedDays == null) {
            // Until the schedule loads, the only choice is the class's own weekday, already
            // selected.
            daysOfWeek = new String[1];
            daysOfWeek[0] = dayFormat.format(classObject.getStartDate());
            selectedDays = new boolean[1];
            selectedDays[0] = true;

        }

        // Update every_amount and every_type if necessary

        if (everyAmountValue == null) {
            // Values restored from saved state are kept; only missing ones take the first resource
            // entry.
            everyAmountValue = every_amount[0];
        }

        if (everyTypeValue == null) {
            everyTypeValue = every_types[0];
        }

        // Apply strings to row subtitles

        reservationItems = new ArrayList<ReservationCellInfo>();

        // The row count equals this array's length; an index past 4 gets the "Error" subtitle.
        String[] reservation_items = getResources().getStringArray(R.array.reservation_items);

        for (int i = 0; i < reservation_items.length; i++) {
            ReservationCellInfo item = new ReservationCellInfo();
            item.setTitle(reservation_items[i]);
            String subtitle = null;
            boolean showArrow = false;

            switch (i) {
                case PICKER_RECURRING:
                    subtitle = getString(R.string.reservation_weeks_row,
                            everyAmountValue, everyTypeValue);
                    showArrow = true;
                    break;
                case PICKER_DAYS:
                    // Build array of selected days from list
                    String[] selectedDaysString = new String[daysOfWeek.length];
                    int numSelectedDays = 0;
                    for (int k = 0; k < daysOfWeek.length; k++) {
                        if (selectedDays[k]) {
                            selectedDaysString[numSelectedDays] = daysOfWeek[k];
                            numSelectedDays += 1;
                        }
                    }

                    // Copy array to one with known size
                    String[] finalSelectedDaysString = new String[numSelectedDays];
                    // Trims the buffer to numSelectedDays entries so join adds no null items.
                    System.arraycopy(selectedDaysString, 0,
                            finalSelectedDaysString, 0,
                            finalSelectedDaysString.length);

                    subtitle = StringUtils.join(finalSelectedDaysString, " - ");

                    showArrow = true;
                    break;
                case PICKER_START:

                    subtitle = String.format("(%s)", dateFormat.format(startDate));
                    showArrow = true;
                    break;
                case PICKER_END:
                    subtitle = String.format("(%s)", dateFormat.format(endDate));
                    showArrow = true;
                    break;
                case 4:
                    // updateVisitCount overwrites this once the schedule is known.
                    subtitle = "1"; // Initialized to one
                    break;
                default:
                    subtitle = "Error";
                    break;
            }

            item.setText(subtitle);
            item.setShowArrow(showArrow);
            reservationItems.add(item);
        }

        // Row texts are changed in place on reservationItems, so every change must be followed by
        // notifyDataSetChanged.
        reservationAdapter = new ReservationAdapter(getActivity(), reservationItems);
        reservationList.setAdapter(reservationAdapter);
        reservationList.setOnItemClickListener(this);
    }

    /**
     * position is the row index; rows with no picker get null from createDialogForRow and nothing
     * opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        DialogFragment dialog = createDialogForRow(position);
        if (dialog != null) {
            DialogHelper.showDialogFragment(getActivity(), dialog);
        }
    }

    /*
     * Implementations of dialog fragment event listeners
     */

    private CalendarViewContract.OnDateSelectedListener calendarListener = new CalendarViewContract.OnDateSelectedListener() {

        // One listener serves both date dialogs. datePickerIndex, set when the dialog was created
        // and saved across recreation, decides whether the picked day becomes the start or the
        // end.
        @Override
        public void onDateSelected(CalendarView view, int year, int month, int day) {

            if (datePickerIndex == PICKER_START) {
                onStartDateSelected(day, month, year);
            } else if (datePickerIndex == PICKER_END) {
                onEndDateSelected(day, month, year);
            }
        }
    };

    /**
     * Stores the new amount and unit, rewrites the recurrence row and recounts visits.
     */
    private RecurringDialogFragment.RecurringListener recurringListener = new RecurringDialogFragment.RecurringListener() {

        @Override
        public void onRecurrenceSelected(String type, String amount) {
            everyAmountValue = amount;
            everyTypeValue = type;

            String subtitle = getString(R.string.reservation_weeks_row,
                    everyAmountValue, everyTypeValue);

            ReservationCellInfo recurringCell = reservationItems.get(PICKER_RECURRING);
            recurringCell.setText(subtitle);

            updateVisitCount();

            reservationAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Stores the new day flags, rewrites the days row and recounts visits.
     */
    private DaysDialogFragment.DaysListener daysListener = new DaysDialogFragment.DaysListener() {

        @Override
        public void onDaysSelected(String[] days, boolean[] selected) {
            // Retrieve the days selected, and build the string for the row
            String[] selectedDaysString = new String[days.length];
            // Same compaction as in buildReservationRows: chosen names are packed to the front and
            // then copied to an exact-size array.
            int numSelectedDays = 0;
            for (int k = 0; k < days.length; k++) {
                if (selected[k]) {
                    selectedDaysString[numSelectedDays] = days[k];
                    numSelectedDays += 1;
                }
            }

            String[] finalSelectedDaysString = new String[numSelectedDays];
            System.arraycopy(selectedDaysString, 0,
                    finalSelectedDaysString, 0,
                    finalSelectedDaysString.length);

            // Only the flags are stored and daysOfWeek is left as is. The dialog was built from
            // daysOfWeek, so selected must match it in length and order.
            ScheduleClassSignupFragment.this.selectedDays = selected;

            ReservationCellInfo daysCell = reservationItems.get(PICKER_DAYS);
            daysCell.setText(StringUtils.join(finalSelectedDaysString, " - "));

            updateVisitCount();

            reservationAdapter.notifyDataSetChanged();

        }
    };

    /*
     * Dialog fragment opening and preparation
     */

    protected DialogFragment createDialogForRow(int row) {
        // Returns the dialog for a row, or null for rows without a picker.
        DialogFragment dialog = null;

        switch (row) {
            case PICKER_RECURRING:
                // Built with the values current at the first tap; later taps show this same
                // instance.
                if (recurringDialog == null) {
                    recurringDialog = RecurringDialogFragment.newInstance(
                            R.string.class_signup_make_this_reservation_every,
                            everyAmountValue, everyTypeValue, recurringListener);
                }

                dialog = recurringDialog;
                break;
            case PICKER_DAYS:

                if (daysDialog == null) {
                    daysDialog = DaysDialogFragment.newInstance(
                            R.string.class_signup_select_day, daysOfWeek,
                            selectedDays, daysListener);
                }

                dialog = daysDialog;
                break;
            case PICKER_START:
                // Calendar.MONTH is zero-based, and so is the month that GregorianCalendar takes
                // back in the date handlers; a March date travels as month 2.
                Calendar startCalendar = new GregorianCalendar();
                startCalendar.setTime(startDate);
                int startYear = startCalendar.get(Calendar.YEAR);
                int startMonth = startCalendar.get(Calendar.MONTH);
                int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);

                // Set before the dialog is shown so calendarListener routes the picked day to the
                // start date.
                datePickerIndex = PICKER_START;
                dialog = CalendarDialogFragment.newInstance(calendarListener,
                        startYear, startMonth, startDay);
                break;
            case PICKER_END:
                Calendar endCalendar = new GregorianCalendar();
                endCalendar.setTime(endDate);
                int endYear = endCalendar.get(Calendar.YEAR);
                int endMonth = endCalendar.get(Calendar.MONTH);
                int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);

                datePickerIndex = PICKER_END;
                dialog = CalendarDialogFragment.newInstance(calendarListener,
                        endYear, endMonth, endDay);
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * Reattaches listeners to a dialog recreated with the activity. The booking summary gets the
     * same button and dismiss handling that onBooked gives it, built from the classes the dialog
     * still holds.
     */
    protected void restoreDialogListener(DialogFragment dialogFragment) {
        if (dialogFragment instanceof CalendarDialogFragment) {
            ((CalendarDialogFragment) dialogFragment)
                    .setListener(calendarListener);
        } else if (dialogFragment instanceof RecurringDialogFragment) {
            ((RecurringDialogFragment) dialogFragment)
                    .setListener(recurringListener);
        } else if (dialogFragment instanceof DaysDialogFragment) {
            ((DaysDialogFragment) dialogFragment)
                    .setListener(daysListener);
        } else if (dialogFragment instanceof BookingSummaryDialogFragment) {
            // as in onBooked: "Done" goes back, the other button adds the classes without messages to the calendar
            final ArrayList<ClassData> allClassData = ((BookingSummaryDialogFragment) dialogFragment).getClasses();
            // Captured now so the dismiss handler still has an activity to start the share from.
            final FragmentActivity host = getActivity();
            ((BookingSummaryDialogFragment) dialogFragment).setListeners((dialog, which) -> {
                // Any button other than the positive one navigates back; the positive one adds the
                // classes to the calendar.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    ((MainNavigationActivity) getActivity()).navigateBack();
                } else {
                    addClassesWithoutMessages(allClassData);
                }
            }, dialog -> shareClass(host));
        }
    }

    /*
     * Callbacks for date picker bindings
     */

    private void onStartDateSelected(int day, int month, int year) {
        // Rejects a start day before the class day by comparing year, then day of year. With the
        // class on day 100 and a pick on day 99 of the same year, an error shows and nothing
        // changes.
        Calendar selectedDate = new GregorianCalendar(year, month, day);

        /**
         * The start date cannot be before the class day
         */
        Calendar classDate = Calendar.getInstance();
        classDate.setTime(classObject.getStartDate());

        int currentDay = selectedDate.get(Calendar.DAY_OF_YEAR);
        int currentYear = selectedDate.get(Calendar.YEAR);
        int classDay = classDate.get(Calendar.DAY_OF_YEAR);
        int classYear = classDate.get(Calendar.YEAR);
        if (classYear > currentYear
                || (classYear == currentYear && classDay > currentDay)) {

            Exception dateException = new ApiException(
                    getString(R.string.class_signup_date_start_before_class));
            getDialogHelper().showError(dateException);
        } else {

            // GregorianCalendar(year, month, day) sets midnight, so the start becomes the
            // beginning of the picked day.
            startDate = selectedDate.getTime();

            // If the start date is after the currently selected end date,
            // switch end date to this value
            if (startDate.after(endDate)) {
                // Moves the end to the same day; the end date check then runs against the start
                // just set.
                onEndDateSelected(day, month, year);
            }

            String subtitle = String.format("(%s)", dateFormat.format(startDate));

            ReservationCellInfo item = reservationItems.get(PICKER_START);
            item.setText(subtitle);

            updateVisitCount();

            reservationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rejects an end day before the class day or before the start's day. The start is moved to
     * midnight because startDate may still carry the class time, such as 10:30, and an end picked
     * on that same day, at midnight, would otherwise count as earlier.
     */
    private void onEndDateSelected(int day, int month, int year) {
        Calendar selectedDate = new GregorianCalendar(year, month, day);

        /**
         * The end date cannot be before the class day, nor before the start date's day
         */
        Calendar classDate = Calendar.getInstance();
        classDate.setTime(classObject.getStartDate());
        Calendar startDay = Calendar.getInstance();
        startDay.setTime(startDate);
        ActivityHelper.setToStartOfDay(startDay);

        int currentDay = selectedDate.get(Calendar.DAY_OF_YEAR);
        int currentYear = selectedDate.get(Calendar.YEAR);
        int classDay = classDate.get(Calendar.DAY_OF_YEAR);
        int classYear = classDate.get(Calendar.YEAR);
        // Any of the three conditions shows the error and leaves endDate unchanged.
        if (classYear > currentYear
                || (classYear == currentYear && classDay > currentDay) || selectedDate.before(startDay)) {

            Exception dateException = new ApiException(
                    getString(R.string.class_signup_date_end_before_start));
            getDialogHelper().showError(dateException);
        } else {

            endDate = selectedDate.getTime();

            String subtitle = String.format("(%s)", dateFormat.format(endDate));

            ReservationCellInfo item = reservationItems.get(PICKER_END);
            item.setText(subtitle);

            updateVisitCount();

            reservationAdapter.notifyDataSetChanged();
        }
    }

    /*
     * Class booking task generation and callbacks
     */

    protected void bookClass(Integer locationID) {
        // Builds the dates in the same way as updateVisitCount, so the request matches the count
        // shown in row 4. The spinner is hidden by onBooked or by an error callback.
        getDialogHelper().showProgress(
                R.string.progress_dialog_processing_message);

        List<Date> recurringDates = ClassBookingPresenter.buildRecurringDates(daysOfWeek, everyAmountValue,
                selectedDays, everyTypeValue, classSchedule, startDate,
                endDate);

        // The schedule id tells the presenter which schedule the dates belong to.
        classSignupPresenter.loadClasses(getApp().getCredentialsManager(), recurringDates,
                startDate, endDate, locationID, classSchedule.getId());
    }

    /**
     * Records analytics attributes. On success it marks the class as booked using the earliest
     * booked class, may schedule a review alarm and geofence registration, then shows the summary
     * whether or not the booking succeeded.
     */
    @Override
    public void onBooked(Integer[] classIDs, boolean waitlisted,
                                         AddClientsToClassesResponse response) {
        getDialogHelper().hideProgress();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("clientID", String.valueOf(SessionManager.getUser().getId()));
        attributes.put("classIDs", TextUtils.join(",", classIDs));
        attributes.put("isWaitList", String.valueOf(waitlisted));
        attributes.put("API response Status", response.getStatus());
        // A copy of the response's classes; the summary dialog and the calendar step both use this
        // list.
        ArrayList<ClassData> allClassData = new ArrayList<ClassData>(response.getClasses());
        if (response.isSuccess()) {
            // After sorting by date, index 0 is the earliest class; this step needs the successful
            // response to hold at least one class.
            Collections.sort(allClassData, GetClassesResponse.getClassDataComparatorByDate());
            ClassData data = allClassData.get(0);
            Visit userVisit = new Visit();
            userVisit.setId(data.getId());
            userVisit.setClassName(data.getClassDescription().getName());
            userVisit.setStartTimeString(DateFormats.formatTime(data.getStartDateTime()));
            userVisit.setEndTimeString(DateFormats.formatTime(data.getEndDateTime()));

            // Schedule an alarm for the class
            if (dataManager.isCrossRegional()) {
                String studioName;
                if (getApp().getSelectedGym() != null) {
                    studioName = getApp().getSelectedGym().getStudio();
                } else {
                    studioName = getString(R.string.app_name);
                }
                AlarmScheduler.scheduleClassReview(getContext(), dataManager.getMasterLocationId(), data.getId(), studioName,
                        data.getEndDateTime());
            }
            Visit[] userVisits = {userVisit};
            classObject.setVisits(userVisits);
            classObject.getStatus().setId(2);
            // The registered count goes up only when the class has a capacity greater than zero.
            if (classObject.getCapacity() > 0) {
                classObject.setNumberRegistered(classObject
                        .getNumberRegistered() + 1);
            }

            FragmentActivity activity = getActivity();
            // The geofence registration broadcast is sent only when an activity is attached and
            // the location permission check passes.
            if (activity != null && CalendarPermissions.Companion.hasLocationPermission(activity)) {
                Intent intent = new Intent(getContext(), GeofenceRegistrationReceiver.class);
                intent.setAction(GeofenceRegistrationReceiver.registerAction);
                getActivity().sendBroadcast(intent);
            }
        } else {
            attributes.put("ErrorMessage", response.getMergedErrorMessages());
        }

        final FragmentActivity host = getActivity(); // "Done" goes back before the summary's dismissal shares
        BookingSummaryDialogFragment bookingSummary = BookingSummaryDialogFragment.newInstance(R.string.booking_summary, allClassData,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismiss listener below shares the class on every dismissal, after
                        // whichever button action runs.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            ((MainNavigationActivity) getActivity()).navigateBack();
                        } else {
                            addClassesWithoutMessages(allClassData);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shareClass(host);
                    }
                });

        DialogHelper.showDialogFragment(getActivity(), bookingSummary);
        // The analytics event is sent after the summary is shown, for success and failure alike.
        AnalyticsTracker.getInstance().trackLegacyEvent("AddClientsToClasses", attributes);
    }

    /** Only classes without messages go to the calendar. */
    private void addClassesWithoutMessages(ArrayList<ClassData> allClassData) {
        ArrayList<ClassData> classesToAdd = new ArrayList<ClassData>();
        for (ClassData data : allClassData) {
            // A null message list counts the same as an empty one.
            if (data.getMergedMessages() == null || data.getMergedMessages().size() == 0) {
                classesToAdd.add(data);
            }
        }
        requestCalendarPermissionAndAdd(classesToAdd);
    }

    /**
     * Uses the activity passed in rather than getActivity, since by dismissal time "Done" may
     * already have navigated back.
     */
    private void shareClass(FragmentActivity activity) {
        Intent intent = ShareHelper.createClassShareIntent(activity, dataManager, classObject);
        activity.startActivity(intent);
        AnalyticsTracker.getInstance().trackEventArgs("(Sharing) | Class shared", new Object[0]);
    }

    /**
     * Looks the presenter up by ClassBookingPresenter's simple name, while getRetainedObjects
     * stores it under the runtime class's simple name; the two keys match only when the runtime
     * class is ClassBookingPresenter itself.
     */
    @Override
    public void restoreRetained(@NonNull Map<String, Object> savedState) {
        classSignupPresenter = (ClassBookingPresenter) savedState.get(ClassBookingPresenter.class.getSimpleName());
    }

    /**
     * Presenter callbacks this screen does not act on are left empty.
     */
    @Override
    public void onSelfSignInFailed(Exception exception) {
    }

    @Override
    public void onError(Exception exception) {
        // Volley failures get the generic network error dialog; any other exception shows its own
        // error.
        if (exception instanceof VolleyError) {
            getDialogHelper().hideProgress();
            getDialogHelper().showNetworkError();
        } else {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(exception);
        }

    }

    @Override
    public void onVisitCancelled() {
    }

    /**
     * Sets the day choices to the schedule's day names and selects any name equal, ignoring case,
     * to the class's short weekday ("%ta" in the default locale). With keys {"Mon", "Tue"} and a
     * Tuesday class, the flags become {false, true}. Day order follows the key set's iteration
     * order.
     */
    @Override
    public void showClassSchedule(ClassSchedule schedule) {

        // Start with no days
        daysOfWeek = new String[0];
        selectedDays = new boolean[daysOfWeek.length];
        daysOfWeek = new String[0];

        // Create a list of all unique available days.
        Set<String> dayNameSet = schedule.getDaysOfWeekString().keySet();
        // A correctly sized array lets toArray fill it in place and return it.
        daysOfWeek = new String[dayNameSet.size()];

        selectedDays = new boolean[daysOfWeek.length];
        daysOfWeek = dayNameSet.toArray(daysOfWeek);

        // Iterate over all days and mark the class's day as selected
        for (int i = 0; i < daysOfWeek.length; i++) {
            if (String.format("%ta", classObject.getStartDate()).equalsIgnoreCase(daysOfWeek[i])) {
                selectedDays[i] = true;
            }
        }

        // Stored before updateVisitCount, which does nothing while classSchedule is null.
        classSchedule = schedule;
        needsScheduleLoad = false;
        updateVisitCount();
        getDialogHelper().hideProgress();
    }

    @Override
    public void onVisitCancelFailed(Exception exception) {
    }

    @Override
    public void onLoadFailed(Exception exception) {
        // The spinner started by loadClassDetails is replaced by the error.
        getDialogHelper().hideProgress();
        getDialogHelper().showError(exception);
    }

    @Override
    public void onSignedIn() {
        // Shows the activate-account dialog; its resend button is handled in onDialogButtonClick.
        showActivateAccountDialog();
    }


    @Override
    public void onCancel() {
        // Shows the required-fields dialog, whose action button leads to profile editing.
        getDialogHelper().hideProgress();
        DialogHelper.showRequiredFields(
                getFragmentManager(), getTag(), DIALOG_TAG_REQUIRED_FIELDS);
    }

    @Override
    public void onBillingInfoRequired() {
        // Shows the billing dialog, whose action button leads to billing info.
        getDialogHelper().hideProgress();
        DialogHelper.showBillingInfo(
                getFragmentManager(), getTag(), DIALOG_TAG_BILLING_INFO);
    }

    @Override
    public void onRefresh() {
        // Sends the pending booking again through the presenter.
        classSignupPresenter.submitBooking();
    }

    @Override
    public void showCancelled(boolean allowBookMore) {
    }

    @Override
    public void showUpdatedClasses(ClassTypeObject[] classes) {
    }

    @Override
    public void showVisit(Visit visit) {
    }

    @Override
    public void onBookingSuccess(long id) {
    }

    @Override
    public void onWaitlisted(long siteId) {
    }

    @Override
    public Map<String, Object> getRetainedObjects() {
        // Keyed by the presenter's runtime simple name; restoreRetained reads it back.
        Map<String, Object> savedState = new HashMap<String, Object>();

        savedState.put(classSignupPresenter.getClass().getSimpleName(), classSignupPresenter);

        return savedState;
    }

    private void showActivateAccountDialog() {
        getDialogHelper().hideProgress();
        DialogHelper.showActivateAccount(
                getFragmentManager(), getTag(), DIALOG_TAG_ACTIVATE_ACCOUNT);
    }

    @Override
    public void onCancelFailed(Exception exception) {
        // Any cancel failure is reported as a network error.
        getDialogHelper().hideProgress();
        getDialogHelper().showNetworkError();
    }

    /**
     * Requests the calendar permission when it is missing, otherwise adds the classes to the calendar.
     */
    private void requestCalendarPermissionAndAdd(ArrayList<ClassData> allClasses) {
        // With the permission missing, parks the classes and asks for it, with a rationale first
        // when allowed. Otherwise it maps the classes and shows the add-to-calendar dialog.
        FragmentActivity activity = getActivity();
        boolean permissionMissing = activity != null && !CalendarPermissions.Companion.hasCalendarPermission(activity);
        if (permissionMissing) {

            // Arguments survive recreation, so the parked list is still there when the permission
            // result arrives; a bundle is created if the fragment has none.
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                setArguments(arguments);
            }
            arguments.putParcelableArrayList(ARG_CALENDAR_PERMISSION_CLASS_COLLECTION, allClasses);

            if (shouldShowRequestPermissionRationale(CalendarPermissions.Companion.getCalendarPermission())) {
                String title = getString(R.string.permissions_request_title);
                String subtitle = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                getDialogHelper().showRationale(title, subtitle, FontAwesomeIcons.fa_calendar, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(CalendarPermissions.Companion.getCalendarPermissions(), CALENDAR_PERMISSION_REQUEST_CODE);
                    }
                });
            } else {
                // With no rationale to show, the system request goes out directly; the result
                // arrives in onRequestPermissionsResult.
                requestPermissions(CalendarPermissions.Companion.getCalendarPermissions(), CALENDAR_PERMISSION_REQUEST_CODE);
            }
        } else {
            // The calendar dialog takes ClassTypeObject, so each booked ClassData is mapped first.
            ArrayList<ClassTypeObject> classObjects = new ArrayList();
            for (int i = 0; i < allClasses.size(); i++) {
                classObjects.add(ModelMapper.toClassObject(allClasses.get(i)));
            }
            // The dialog's button navigates back.
            ActivityHelper.showAddToCalendarDialog(activity, classObjects,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainNavigationActivity) getActivity()).navigateBack();
                        }
                    });
        }
    }

    @Override
    public void onDialogButtonClick(DialogButtonListener dialog, String tag, int button) {
        // Dispatches on the tag given when each dialog was shown; unknown tags are ignored.
        if (DIALOG_TAG_REQUIRED_FIELDS.equals(tag)) {
            switch (button) {
                case DialogButtonListener.BUTTON_ACTION:
                    // Navigation happens only when the host is MainNavigationActivity.
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateTo(NavigationTargets.editProfile());
                    }
                    break;
                default:
                    // Other buttons are only logged.
                    core.logging.Logger.log(
                            "Dialog tapped on button %d",
                            button);
            }
        } else if (DIALOG_TAG_BILLING_INFO.equals(tag)) {
            switch (button) {
                case DialogButtonListener.BUTTON_ACTION:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateTo(NavigationTargets.billingInfoFragment());
                    }
                    break;
                default:
                    core.logging.Logger.log(
                            "Dialog tapped on button %d",
                            button);
            }
        } else if (DIALOG_TAG_ACTIVATE_ACCOUNT.equals(tag)) {
            switch (button) {
                // Resends the verification email; the spinner is hidden in both the success and
                // the error callback.
                case DialogButtonListener.BUTTON_SECOND_ACTION:
                    getDialogHelper().showProgress();
                    classSignupPresenter.resendVerificationEmail(new LoginPresenter.UsernameListener() {

                        @Override
                        public void onUsernameLoaded(String username) {
                            getDialogHelper().hideProgress();
                            // Confirms to the user which username the activation email went to.
                            DialogHelper.showActivationSentDialog(
                                    getFragmentManager(), getContext(), username, getTag());
                        }

                        @Override
                        public void onUsernameError(Exception exception) {
                            getDialogHelper().hideProgress();
                            getDialogHelper().showError(exception);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
