/*
 * Shows one class's details and drives every booking action for it: signing up, joining or leaving
 * a waitlist, cancelling, self check-in, sharing and adding to the calendar. The class status id,
 * adjusted by computeBookingState, picks the buttons in updateButtons. Button clicks go to
 * ClassBookingPresenter, and its callbacks here hide the progress dialog, show result dialogs,
 * track analytics and usually call startSignUpCheck to ask the presenter for fresh data.
 * showUpdatedClasses merges that data and re-renders through refreshClassView. The fields
 * classObject, cancelStatus, loginPending and autoBook are shared by all of these paths. A login
 * round trip sets autoBook, so the next data refresh clicks the main button automatically.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.session.SessionManager;

import com.android.volley.VolleyError;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.VisitCancelController;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.fma.util.ActivityHelper;
import com.weldaza.fma.util.AlarmScheduler;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarPermissions;
import com.weldaza.fma.util.CardDialogHelper;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.ShareHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.ConfirmationDialogFragment;
import com.weldaza.fma.views.dialogs.DialogButtonListener;
import com.weldaza.fma.views.fragments.detail.ReservationPanel;
import com.weldaza.mightypilates.R;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Enrollment;
import com.mindbodyonline.domain.Visit;
import com.mindbodyonline.domain.VisitCancelStatus;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;
import core.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host activity is cast to MainNavigationActivity in several places, so the fragment must run
 * inside that activity. The presenter is handed over across recreation through getRetainedObjects
 * and restoreRetained.
 */
public class ScheduleClassDetailFragment extends BaseFragment implements
        ClassBookingPresenter.ClassBookingView,
        RetainedFragment.Retainable,
        BookingSuccess.Callback,
        VisitCancelController.VisitCancelListener,
        DialogButtonListener.Callback {

    /**
     * Assigned only in onResume from the app's credentials manager. It is null before the first
     * resume, and updateButtons and its click handlers read it, so rendering must happen after
     * that assignment.
     */
    private Session gymDataManager;

    /**
     * Built in onCreate only when restoreRetained has not already supplied one. onPause detaches
     * it and onResume re-registers this fragment as its callback.
     */
    private ClassBookingPresenter classPresenter;

    /**
     * Comes first from the fragment arguments, then from saved state in onCreateView.
     * showUpdatedClasses updates it in place. Most methods dereference it without a null check.
     */
    private ClassTypeObject classObject;

    private Button classButton;

    private Button bookMultipleButton;

    private TextView bookingMessage;

    private ReservationPanel detailViewHolder;

    private TextView classDetailText;

    /**
     * Set just before a login screen is launched and cleared on a successful login result and in
     * onCreate. While it is true, startSignUpCheck loads data even if the gym disables mobile
     * sign-up.
     */
    private boolean loginPending;

    /**
     * Null until onSuccess stores the server's answer. In the cancel states, updateButtons fetches
     * it while it is null, and state 16 uses it to decide whether a cancel is late.
     */
    private VisitCancelStatus cancelStatus;

    /**
     * Set by the auto-book argument, by a successful login result or by the main activity's
     * fragment result 4095 or 555. showUpdatedClasses consumes it by clearing it and clicking
     * classButton.
     */
    private boolean autoBook = false;

    public ScheduleClassDetailFragment() {
    }

    /**
     * refreshClassView calls this after updateButtons, so it overrides the enabled flags each case
     * set. For example, a full or cancelled class ends with all four controls disabled.
     */
    private void setButtonsEnabled(boolean enable) {
        detailViewHolder.setEnabled(enable);
        classDetailText.setEnabled(enable);
        classButton.setEnabled(enable);
        bookMultipleButton.setEnabled(enable);
    }

    /**
     * Every call starts from the same layout: class button visible, second button and message
     * hidden. Each case then only shows what it needs. A null class keeps that layout and leaves
     * the old text and listener on the button.
     */
    private void updateButtons(ClassTypeObject classTypeObject) {
        classButton.setVisibility(View.VISIBLE);
        bookMultipleButton.setVisibility(View.GONE);
        bookingMessage.setVisibility(View.GONE);

        if (classTypeObject == null) {
            return;
        }

        // Settings may be null; every flag read below checks for null first. getGymInfo() itself
        // is dereferenced without a check.
        GymSettings settings = Session.getInstance(this.getActivity()).getGymInfo().getSettings();
        boolean liveEditEnabled =
               (settings != null && settings.getEnableLiveEdit());
        // isAllowMobileSignup returns a boxed Boolean, so null is treated as "not allowed" before
        // unboxing.
        boolean mobileSignUpEnabled = (settings != null && settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());

        /* Check if booking is not allowed. */
        if (!mobileSignUpEnabled) {
            bookingMessage.setText(R.string.class_no_booking_online);
            classButton.setVisibility(View.GONE);
            bookingMessage.setVisibility(View.VISIBLE);
            return;
        }

        // Mobile sign-up is already known to be on here. The override to 11 can therefore come
        // only from a workshop (an Enrollment) whose workshop sign-up is off, which leads to the
        // calendar branch further down.
        int state = computeBookingState(classTypeObject, settings);
        switch (state) {

            // These are the states that offer sign-up. In the live-edit branch the case ends
            // early, so no recurring button is set up and the class button's enabled flag is left
            // as it was.
            case 0:
            case 1:
            case 8:
            case 15:
            case 18:

                classButton.setText(R.string.class_signup_button);
                ViewUtils.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));

                if (liveEditEnabled) {

                    // Assumes the gym info carries a live-edit config. Its button name replaces
                    // the sign-up label, and the click starts an account check instead of going
                    // through bookClass.
                    final GymLiveEdit liveEdit = gymDataManager.getGymInfo().getLiveEdit();
                    classButton.setText(liveEdit.getButtonName());

                    classButton.setOnClickListener(v -> {
                        if (!SessionManager.isLoggedIn()) {

                            // Request 47803 is handled in onActivityResult. On RESULT_OK it sets
                            // autoBook, so the next showUpdatedClasses clicks this button again
                            // for the now logged-in user.
                            loginPending = true;

                            // ask user to log
                            NavigationTargets.loginForResult(this, 47803);

                        } else {
                            getDialogHelper().showProgress(
                                    R.string.progress_dialog_processing_message);
                            classPresenter.startAccountCheck();
                        }
                    });
                    break;
                }

                // The recurring option appears only when the gym allows recurring reservations,
                // the state is not 18 and the class is not an Enrollment. It reuses
                // bookMultipleButton.
                if (settings != null && settings.isRecurringReservations()) {
                    if (state != 18) {
                        ViewUtils.setButtonColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
                        bookMultipleButton.setText(R.string.class_signup_book_recurring_classes);
                        bookMultipleButton.setVisibility(
                                (classTypeObject instanceof Enrollment) ? View.GONE : View.VISIBLE);
                        bookMultipleButton.setOnClickListener(
                                v -> openRecurringBooking());
                    }
                }

                classButton.setEnabled(true);
                classButton.setOnClickListener(v -> bookClass(classTypeObject));
                break;

            case 2:
            case 12:
            case 14:
            case 16:

                // These are cancel states. The cancel status is fetched only while unknown.
                // onSuccess stores it and calls refreshClassView, which comes back here with it
                // set, so no second fetch happens. On an error it stays null and the next refresh
                // tries again. The first visit's site visit id is used.
                if (cancelStatus == null) {
                    getDialogHelper().showProgress();
                    classPresenter.loadCancelStatus(
                            classObject.getVisits()[0].getSiteVisitId(),
                            classObject.getLocation().getSiteId(),
                            this);
                }

                classButton.setText(R.string.class_cancel_button);
                classButton.setEnabled(true);
                ViewUtils.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
                classButton.setOnClickListener(v -> {
                    if (classTypeObject.getVisits().length > 0) {
                        // Status 12 never cancels. It builds an error instead: an optional "call
                        // us" line with the gym phone followed by a newline, then the general
                        // not-allowed text. An empty or null phone drops the first line.
                        if (classTypeObject.getStatus().getId() == 12) {
                            // disallow the cancel
                            String gymPhoneNumber = gymDataManager.getGymInfo().getContact().getPhone();
                            String cancelDisallowedMessage = "";
                            if (gymPhoneNumber != null && !gymPhoneNumber.isEmpty()) {
                                cancelDisallowedMessage += (getString(R.string.class_cancel_not_allowed_call_us, gymPhoneNumber) + "\n");
                            }
                            cancelDisallowedMessage += getString(R.string.class_cancel_not_allowed);
                            ApiException apiException = new ApiException(cancelDisallowedMessage);
                            getDialogHelper().showError(apiException);
                        } else {
                            long visitId = classTypeObject.getVisits()[0].getSiteVisitId();
                            boolean lateCancel;
                            // For status 16 with a loaded cancel status, the cancel is late only
                            // for CANCELLABLE_LATE. Otherwise it is late only in state 14. For
                            // example, state 16 before the status has loaded gives a normal cancel
                            // warning.
                            if (classTypeObject.getStatus().getId() == 16 && cancelStatus != null) {
                                lateCancel = cancelStatus == VisitCancelStatus.CANCELLABLE_LATE;
                            } else {
                                lateCancel = state == 14;
                            }
                            confirmCancelVisit(visitId, lateCancel);
                        }
                    }
                });

                if (!classTypeObject.isClassTimeTBD()) {
                    // The check-in window comes from settings in minutes and defaults to 10. It is
                    // compared in milliseconds: a class starting in 8 minutes gives 480000 <
                    // 600000, so the button shows. A class that has already started gives a
                    // negative difference and also qualifies.
                    final int selfCheckinMaxMinutes =
                            (settings != null && settings.getSelfCheckinAlarmMin() != null) ?
                                    settings.getSelfCheckinAlarmMin() : 10;

                    boolean withinMaxTimeToShowCheckInButton =
                            classObject.getStartDate().getTime() - System.currentTimeMillis() < (selfCheckinMaxMinutes * 60000);

                    Visit checkinVisit = classObject.getVisits()[0];

                    // Check-in needs all of these: self sign-in allowed for the session, inside
                    // the window, state not 16, and the first visit not yet signed in. It reuses
                    // bookMultipleButton with the success color.
                    if (gymDataManager.canSelfSignIn() && withinMaxTimeToShowCheckInButton &&
                            (state != 16) &&
                            !checkinVisit.isSignedIn()) {

                        bookMultipleButton.setText(R.string.class_check_me_in_button);
                        ViewUtils.setButtonColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.successAction));
                        bookMultipleButton.setVisibility(View.VISIBLE);
                        bookMultipleButton.setOnClickListener(v -> checkIn());
                    }
                }
                break;

            // A full class gets a disabled button. No new listener is attached.
            case 5:
            case 19:
                classButton.setText(R.string.class_signup_button_full);
                classButton.setEnabled(false);
                break;

            // Waitlist states share the sign-up click. bookClass then decides by the raw status
            // id; for example, status 6 books with the waitlist flag.
            case 6:
            case 17:
            case 20:
                classButton.setText(R.string.class_waitlist_button);
                classButton.setEnabled(true);
                ViewUtils.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                classButton.setOnClickListener(v -> bookClass(classTypeObject));
                break;

            // This and the next two cases only show an explanatory message and hide the button.
            case 3:
                bookingMessage.setText(R.string.class_booking_conflict_at_this_time);
                classButton.setVisibility(View.GONE);
                bookingMessage.setVisibility(View.VISIBLE);
                break;

            case 7:
                bookingMessage.setText(R.string.class_overlapping_waitlist_restricted);
                classButton.setVisibility(View.GONE);
                bookingMessage.setVisibility(View.VISIBLE);
                break;

            case 10:
                bookingMessage.setText(R.string.class_prereqs_not_met);
                classButton.setVisibility(View.GONE);
                bookingMessage.setVisibility(View.VISIBLE);
                break;

            case 4:
                // When the client is not on the waitlist, only the outside-window message is
                // shown. The break sits inside the if, so the other path falls through into case
                // 13.
                if (!classObject.onTheWaitlist()){
                    bookingMessage.setText(R.string.class_outside_booking_window);
                    classButton.setVisibility(View.GONE);
                    bookingMessage.setVisibility(View.VISIBLE);
                    break;
                }
                // Already on the waitlist: offer to leave it.
            case 13:
                classButton.setText(R.string.class_cancel_waitlist_button);
                classButton.setEnabled(true);
                ViewUtils.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));

                classButton.setOnClickListener(v -> showRemoveWaitlistDialog());
                break;

            case 9:
            case 11:
                // A null flag counts as "calendar allowed", so only an explicit true shows the
                // unavailable message.
                if (settings == null ||
                        settings.getDisableAddToCalendar() == null ||
                        !settings.getDisableAddToCalendar())
                {
                    classButton.setText(R.string.class_add_to_calendar);
                    classButton.setVisibility(View.VISIBLE);
                    ViewUtils.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                    classButton.setEnabled(true);
                    classButton.setOnClickListener(v -> addToCalendar(classObject));
                }
                else {
                    bookingMessage.setText(R.string.class_online_booking_unavailable_for_this_class);
                    classButton.setVisibility(View.GONE);
                    bookingMessage.setVisibility(View.VISIBLE);

                }
                break;

            default:
                // Any status not listed above still gets a sign-up button. bookClass reports an
                // error for statuses it does not handle.
                classButton.setText(R.string.class_signup_button);
                classButton.setOnClickListener(v -> bookClass(classTypeObject));
                classButton.setEnabled(true);
                break;
        }

    }

    /**
     * All of the class's visits are passed to the presenter. A failure comes back through
     * onSelfSignInFailed, which clears the progress dialog shown here.
     */
    private void checkIn() {
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        classPresenter.selfSignIn(classObject.getVisits());
    }


    @Override
    public void onSelfSignInFailed(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showNetworkError();
    }

    @Override
    public void onLoadFailed(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showNetworkError();
    }


    private void startGeofenceRegistration() {
        // Sends an explicit broadcast to GeofenceRegistrationReceiver with its register action. It
        // runs once location permission is held, either right away or after request 171 is
        // granted.
        Intent broadcast = new Intent(getContext(), GeofenceRegistrationReceiver.class);
        broadcast.setAction(GeofenceRegistrationReceiver.registerAction);
        getActivity().sendBroadcast(broadcast);
    }

    private void showActivateAccountDialog() {
        // The progress dialog is cleared first so it does not sit over the dialog. Button taps on
        // the activation dialog come back through onDialogButtonClick under
        // DIALOG_TAG_ACTIVATE_ACCOUNT.
        getDialogHelper().hideProgress();

        DialogHelper.showActivateAccount(
                getFragmentManager(),
                getTag(),
                "DIALOG_TAG_ACTIVATE_ACCOUNT");
    }

    /**
     * Builds the detail text in this order: a cancelled line, a location line when the app has
     * more than one gym, prerequisite notes, a blank separator, then the bold description title
     * and the description. Then it refreshes the reservation panel and the buttons.
     */
    private void refreshClassView() {
        GymSettings gymSettings =
                Session.getInstance(this.getActivity()).getGymInfo().getSettings();
        LocationMBOSettings mboSettings =
                Session.getInstance(this.getActivity()).getLocationSettings();
        boolean cancelled = classObject.isCancelled();
        boolean subsInRed = mboSettings != null && mboSettings.getSubsInRed();

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (cancelled) {
            builder.append(getString(R.string.class_has_been_canceled)).append("\n");
        }
        if (!getApp().hasSingleGym()) {
            builder
                    .append(Html.fromHtml(getString(R.string.class_location, classObject.getLocation().getName())))
                    .append("\n");
        }
        // Prerequisite notes are added only when something was appended before them. For example,
        // a single-gym app showing a class that is not cancelled skips the notes even when they
        // are non-blank.
        if (builder.length() > 0 && !StringUtils.isBlank(classObject.getPrerequisiteNotes())) {
            builder.append("\n");
            builder.append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.prerequisiteNotesTitle))));
            builder.append("\n");
            builder.append(Html.fromHtml(classObject.getPrerequisiteNotes()));
            builder.append("\n");
        }
        // A blank line separates any earlier block from the description title. When nothing came
        // before, the title is the first line.
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.classDescriptionTitle))));
        builder.append("\n");
        builder.append(classObject.getFormattedDescription());

        // The movement method makes links from the HTML fragments tappable.
        classDetailText.setMovementMethod(LinkMovementMethod.getInstance());
        classDetailText.setText(builder);

        detailViewHolder.update(classObject, gymSettings, subsInRed);
        detailViewHolder.update(classObject, gymSettings);

        // The order matters: setButtonsEnabled runs after updateButtons and overrides its enabled
        // flags whenever the class is cancelled or full.
        updateButtons(classObject);
        boolean sessionIsFull = classObject != null && classObject.isFull();
        boolean sessionHideRegistration = cancelled || sessionIsFull;
        setButtonsEnabled(!sessionHideRegistration);
    }

    @Override
    public void onRefresh() {
        boolean openLiveEdit = false;
        boolean hasScheduleDirectUrl;

        final int bookingState = classObject.getStatus().getId();
        switch (bookingState) {
            // Statuses needing a pricing option open the services purchase screen instead of
            // booking.
            case 8:
            case 17: {
                getDialogHelper().hideProgress();
                openPosServices(classObject);

                return;
            }

            // For sign-up and waitlist statuses the progress dialog is left up while the presenter
            // submits the booking or live edit opens.
            case 1:
            case 6:
            case 15:
            case 18:
            case 20:

                // Check availability and show activity
                GymInfo gym = Session.getInstance(this.getActivity()).getGymInfo();

                GymLiveEdit liveEdit = gym.getLiveEdit();
                hasScheduleDirectUrl =
                        liveEdit != null && !StringUtils.isBlank(liveEdit.getScheduleDirectURL());

                // Live edit opens only when it is enabled and the class is not both waitlistable
                // and backed by a schedule direct URL. For example, live edit on, URL set and
                // class waitlistable gives submitBooking. getSettings() is dereferenced here
                // without a null check.
                openLiveEdit = hasScheduleDirectUrl && classObject.isWaitlistable();

                if (gym.getSettings().getEnableLiveEdit() && !openLiveEdit) {
                    openLiveEdit();
                } else {
                    classPresenter.submitBooking();
                }

                return;

            default:
                getDialogHelper().hideProgress();
                break;
        }

    }

    @Override
    public void onCancelFailed(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showNetworkError();
    }

    @Override
    public void onCancelStatusError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showNetworkError();
    }


    @Override
    public Map<String, Object> getRetainedObjects() {
        Map<String, Object> map = new HashMap<>();
        map.put(classPresenter.getClass().getSimpleName(), classPresenter);
        return map;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();

        switch (requestCode) {
            case 47802:
            case 47803:
            case 47804:
                if (resultCode == Activity.RESULT_OK) {
                    final View view = getView();

                    if (view != null) {
                        // The view may already be gone, so the snackbar is skipped then. The
                        // drawer and flags are still updated.
                        Snackbar.make(view, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
                    }

                    mainActivity.refreshDrawerMenu();

                    loginPending = false;
                    autoBook = true;
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Extract the arguments passed to this Fragment. */
        Bundle args = getArguments();
        if (args != null) {

            // Extract and use the appointment detail arguments.
            if (args.containsKey("ScheduleClassDetail.ARGS_CLASS")) {
                // The class is optional in the arguments. When it is absent, classObject stays
                // null until saved state or showUpdatedClasses fills it.
                classObject = args.getParcelable("ScheduleClassDetail.ARGS_CLASS");
            }

            // Defaults to false when the key is absent. The key is then removed because the
            // arguments bundle survives recreation.
            autoBook = args.getBoolean("ScheduleClassDetail.ARGS_AUTO_BOOK", false);
            if (args.containsKey("ScheduleClassDetail.ARGS_AUTO_BOOK")) {
                // Clean up the ARGS so we don't try to book again on return.
                args.remove("ScheduleClassDetail.ARGS_AUTO_BOOK");
            }
        }

        // Create the presenter if starting for the first time.
        // When coming in through Retain, the presenter will already exist
        // and can be left as is.
        if (classPresenter == null) {
            classPresenter = new ClassBookingPresenter(this, getApp().getCredentialsManager(), this);
        }

        // Every new creation starts with no login pending, even when the presenter was retained.
        loginPending = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        /* Create view */
        View view = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);

        /* Load state */
        if (savedInstanceState != null) {
            // onCreateView runs after onCreate, so a saved class overrides the one read from the
            // arguments.
            classObject = savedInstanceState.getParcelable(
                    "ScheduleClassDetail.SAVED_INSTANCE_CLASS_OBJECT");
        }

        /* Bind views */
        classButton = view.findViewById(R.id.class_button);
        bookMultipleButton = view.findViewById(R.id.book_multiple);
        bookingMessage = view.findViewById(R.id.booking_message);

        classDetailText = view.findViewById(R.id.class_detail);
        detailViewHolder = new ReservationPanel(this, view);

        /* Theme dynamic views ONLY */
        ViewUtils.setButtonColor(classButton, ContextCompat.getColor(getActivity(), R.color.successAction));
        ViewUtils.setButtonColor(bookMultipleButton, ContextCompat.getColor(getActivity(), R.color.neutralAction));

        View background = view.findViewById(R.id.classDetailBackground);
        // The background color is drawn at 80% opacity through ColorUtils.applyAlpha.
        background.setBackgroundDrawable(new ColorDrawable(
                ColorUtils.applyAlpha(
                        ContextCompat.getColor(getActivity(), R.color.classDetailTextBackground), 0.8f)));

        /* Configure action bar */
        MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();
        // The custom action bar layout supplies the share icon found below. The share call passes
        // a null dialog, which shareClass does not use.
        mainActivity.setActionBarLayout(R.layout.schedule_detail_custom_navigation);

        IconTextView shareButton = mainActivity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareClass(null);
            }
        });

        return view;
    }


    @Override
    public void onPause() {
        // The presenter is detached and the progress dialog hidden here. onResume re-attaches the
        // callback and shows progress again if the presenter is still loading.
        super.onPause();

        if (classPresenter != null) {
            classPresenter.onDetach();
        }
        getDialogHelper().hideProgress();
        ((MainNavigationActivity) getActivity()).hideActionBarExtra();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request 273 comes from addToCalendar, which stored the class list in the arguments
            // before asking. A grant replays that list with openMain false. The analytics event
            // records the outcome either way.
            case 273:
                boolean permissionResult =
                        (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionResult) {
                    addToCalendar(getArguments()
                                    .<ClassTypeObject>getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT"),
                            false);
                }

                AnalyticsTracker.getInstance().trackEventArgs(
                        "(Permissions)",
                        new Object[]{"Calendar permission accepted", permissionResult});

                break;

            // Request 171 comes from the reminder button in onBookingSuccess. Only a grant
            // registers geofences; a denial does nothing.
            case 171:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGeofenceRegistration();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // This must run before refreshClassView, because updateButtons and its click handlers read
        // gymDataManager.
        gymDataManager = getApp().getCredentialsManager();

        classPresenter.onResume();
        classPresenter.setCallback(this);
        // The listener passed here calls startSignUpCheck. It serves the checkout-success dialog
        // shown below for fragment result 555.
        ConfirmationDialogFragment successDialog =
                CardDialogHelper.getSuccessDialog(getChildFragmentManager(),
                        "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG",
                        di ->  startSignUpCheck(classObject));

        refreshClassView();

        MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();

        mainActivity.showActionBarExtra();

        // While the presenter is still busy, only the progress dialog is restored and no new
        // sign-up check starts.
        if (classPresenter.isLoading()) {
            getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        } else {
            int mainResult = mainActivity.getFragmentResult();

            // Results 4095 and 555 are reset to 0 so they act once, and both arm autoBook. For 555
            // the success dialog is shown and the method returns, leaving startSignUpCheck to the
            // dialog's listener.
            if (mainResult == 4095 || mainResult == 555) {
                mainActivity.setFragmentResult(0);
                autoBook = true;

                if (mainResult == 555) {
                    successDialog.show(
                            getChildFragmentManager(),
                            "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG");
                    return;
                }
            }
            startSignUpCheck(classObject);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, where it takes priority over the argument copy.
        outState.putParcelable("ScheduleClassDetail.SAVED_INSTANCE_CLASS_OBJECT", classObject);
    }

    protected void showRemoveWaitlistDialog() {
        String message =
                getString(R.string.class_remove_waitlist_warning_msg, classObject.getName());
        String title = getString(R.string.dialog_attention_title);

        // Only the positive button removes the entry, using the class's current waitlist id.
        getDialogHelper().showConfirm(title, message, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                cancelWaitlistEntry(classObject.getWaitlistID());
            }
        });
    }

    protected void openRecurringBooking() {
        /* Check user log-in */
        if (!SessionManager.isLoggedIn()) {
            // Uses request 47804. A successful login sets autoBook, which later clicks
            // classButton, not the recurring button.
            loginPending = true;
            // ask user to log
            NavigationTargets.loginForResult(this, 47804);
        } else {
            /* Show recurring booking fragment */
            ((MainNavigationActivity) getActivity()).navigateTo(
                    NavigationTargets.recurringBookingFragment(classObject));
        }
    }

    protected void openLiveEdit() {
        // Passes the live-edit config with the class id, class type id and master location id to
        // the live-edit screen.
        final GymLiveEdit liveEdit = gymDataManager.getGymInfo().getLiveEdit();
        ((MainNavigationActivity) getActivity()).navigateTo(
                LiveEditFragments.create(liveEdit, classObject.getId(),
                        classObject.getClassTypeId(), gymDataManager.getMasterLocationId()));
    }

    private void openPosServices(ClassTypeObject classTypeObject) {

        Bundle bundle = new Bundle();
        // The class is added only when present, so a null class starts the services screen with an
        // empty bundle.
        if (classTypeObject != null) {
            bundle.putParcelable("POSServicesFragment.ARG_CLASS", classTypeObject);
        }

        startActivity(NavigationTargets.posServicesIntent(getContext(), bundle));
    }

    /**
     * Add a reservation.
     *
     * @param classObject The active class
     */
    protected void bookClass(ClassTypeObject classObject) {
        // Not logged in: request 47802, and after a successful login autoBook repeats the click.
        // Logged in: the switch reads the field's status while booking uses the parameter's id;
        // every caller here passes the same object.
        if (!SessionManager.isLoggedIn()) {
            loginPending = true;
            NavigationTargets.loginForResult(this, 47802);
        } else {

            final GymSettings gymSettings =
                    Session.getInstance(this.getActivity()).getGymInfo().getSettings();

            switch (this.classObject.getStatus().getId()) {
                // Statuses 10, 3, 4 and 7 are blocking conditions. Each shows an error dialog and
                // tracks a prerequisite event with its own label.
                case 10: {

                    AnalyticsTracker.getInstance().trackEventArgs(
                            "(Booking) | Prerequisite Error",
                            new Object[]{"Prerequisite type", "Prerequisite not met"});

                    ApiException apiException =
                            new ApiException(getString(R.string.class_error_client_dont_meet_prereqs));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), apiException);

                    return;
                }
                case 3: {

                    AnalyticsTracker.getInstance().trackEventArgs(
                            "(Booking) | Prerequisite Error",
                            new Object[]{"Prerequisite type", "Booked at this time"});

                    ApiException apiException =
                            new ApiException(getString(R.string.class_error_client_already_booked));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), apiException);

                    return;
                }
                case 4: {

                    ApiException apiException =
                            new ApiException(getString(R.string.class_error_outside_schedule_window));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), apiException);
                    AnalyticsTracker.getInstance().trackEventArgs(
                            "(Booking) | Prerequisite Error",
                            new Object[]{"Prerequisite type", "Scheduling Window"});
                    return;
                }

                // Plain sign-up statuses book without the waitlist flag. Status 6 further down
                // sets it.
                case 1:
                case 15: {

                    bookClassById(classObject.getId(), false);
                    return;
                }

                case 8:
                case 17: {
                    AnalyticsTracker.getInstance().trackEventArgs(
                            "(Booking) | Prerequisite Error",
                            new Object[]{"Prerequisite type", "Active pricing option"});

                    // Purchase is refused when the gym hides the buy-services tab or checkout is
                    // turned off app-wide. Otherwise the account check leads on to onRefresh,
                    // which opens the services screen for these statuses.
                    if (!gymSettings.getEnableBuyServicesTab() || AppSettings.disableCheckout) {
                        ApiException noPayment = new ApiException(getString(R.string.class_error_no_payment_options));
                        getDialogHelper().showError(getString(R.string.dialog_error_title), noPayment);
                        return;
                    }

                    getDialogHelper().showProgress(R.string.progress_dialog_processing_message);

                    classPresenter.startAccountCheck();
                    break;
                }

                case 6: {

                    bookClassById(classObject.getId(), true);
                    break;
                }
                case 7: {
                    AnalyticsTracker.getInstance().trackEventArgs(
                            "(Booking) | Prerequisite Error",
                            new Object[]{"Prerequisite type", "Waitlist Restriction"});

                    ApiException apiException =
                            new ApiException(getString(R.string.class_error_client_already_in_waitlist));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), apiException);

                    return;
                }
                default:
                    AnalyticsTracker.getInstance().trackEventArgs(
                            "(Booking) | Prerequisite Error",
                            new Object[]{"Prerequisite type", "Unknown"});

                    ApiException apiException = new ApiException(getString(R.string.action_call_to_sign_up));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), apiException);
                    break;

            }

        }
    }

    @Override
    public void onVisitCancelled() {

        Map<String, String> params = new HashMap<String, String>();
        int classId = classObject.getId();
        int waitlistId = classObject.getWaitlistID();
        params.put("classID", String.valueOf(classId));
        params.put("waitlistEntryID", String.valueOf(waitlistId));

        getDialogHelper().hideProgress();

        // Clearing the waitlist id and position before refreshClassView makes the redraw treat the
        // client as off the waitlist. Closing the message then starts a sign-up check.
        classObject.setWaitlistID(0);
        classObject.setWaitlistPosition(0);
        refreshClassView();

        String message =
                getString(R.string.dialog_has_been_removed_waitlist_message, classObject.getName());
        getDialogHelper().showMessage(message,
                (dialog, which) -> startSignUpCheck(classObject));

        AnalyticsTracker.getInstance().trackLegacyEvent("RemoveWaitlist", params);
    }

    @Override
    public void onVisitCancelFailed(Exception error) {
        getDialogHelper().hideProgress();

        getDialogHelper().showError(error);
    }

    /**
     * Wraps one class in a list with openMain true, so confirming the calendar dialog returns the
     * app to its root screen.
     */
    protected void addToCalendar(ClassTypeObject object) {
        ArrayList<ClassTypeObject> list = new ArrayList<>();
        list.add(object);
        addToCalendar(list, true);
    }

    /**
     * Cancel waitlist entry using the specified 'waitlistID'.
     *
     * @param waitlistId The active waitlistID
     */
    protected void cancelWaitlistEntry(int waitlistId) {
        // The progress dialog is shown before the presenter is asked to cancel the waitlist entry.
        getDialogHelper().showProgress(
                R.string.progress_dialog_processing_message);

        classPresenter.cancelVisit(waitlistId);
    }

    protected void confirmCancelVisit(final long visitId, final boolean lateCancel) {

        // The late flag picks the warning text and is passed unchanged to cancelVisit when the
        // user confirms.
        String message = lateCancel ?
                getString(R.string.class_late_cancel_warning_msg, classObject.getName()) :
                getString(R.string.class_cancel_warning_msg, classObject.getName());

        String title = getString(R.string.dialog_attention_title);

        getDialogHelper().showConfirm(title, message, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                cancelVisit(visitId, lateCancel);
            }
        });
    }

    /**
     * Returns 11 whenever online sign-up is off for the class's kind; workshops check the workshop
     * flag and other classes the mobile flag. Returns 13 for status 4 when already on the
     * waitlist. Otherwise returns the raw status id. For example, an Enrollment whose workshop
     * flag is null gives 11.
     */
    private int computeBookingState(ClassTypeObject classObject, GymSettings settings) {
        boolean isWorkshop = classObject instanceof Enrollment;

        boolean onlineReservationsEnabled = (settings != null && settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());
        boolean onlineWorkshopsEnabled = settings != null &&
                settings.isAllowWorkshopsSignUp() != null &&
                settings.isAllowWorkshopsSignUp();

        if ((isWorkshop && !onlineWorkshopsEnabled) ||
                (!isWorkshop && !onlineReservationsEnabled)) {
            return 11;
        } else if (classObject.getStatus().getId() == 4 && classObject.onTheWaitlist()){
            return 13;
        } else {
            return classObject.getStatus().getId();
        }
    }

    @Override
    public void onBookingSuccess(long bookingCode) {
        // The presenter can answer after the fragment has left its activity, so the result is
        // handled only while attached.
        if (!isDetached() && isAdded()) {
            getDialogHelper().hideProgress();

            Map<String, String> params = new HashMap<>();
            // The booking code returned by the server is logged under classID.
            params.put("classID", String.valueOf(bookingCode));

            final ArrayList<ClassTypeObject> list = new ArrayList<>();
            list.add(classObject);

            String labelReminder = getString(R.string.booking_add_reminder);

            SparseArray<CharSequence> buttons = DialogHelper.createButtonLabels(
                    getString(R.string.close),
                    labelReminder,
                    null);

            DialogInterface.OnClickListener listener = (dialog, which) -> {
                switch (which) {
                    // The positive button adds the class to the calendar without popping to root.
                    case DialogInterface.BUTTON_POSITIVE:
                        addToCalendar(list, false);
                        break;

                    // The neutral button registers geofence reminders. Without location permission
                    // it first shows a rationale when the platform asks for one, then requests
                    // code 171, and onRequestPermissionsResult finishes the registration.
                    case DialogInterface.BUTTON_NEUTRAL:
                        FragmentActivity activity = getActivity();
                        if (activity != null && !CalendarPermissions.Companion.hasLocationPermission(activity)) {
                            if (shouldShowRequestPermissionRationale(
                                    CalendarPermissions.Companion.getLocationPermission())) {

                                String title = getString(R.string.permissions_request_title);
                                String message = getString(R.string.permissions_request_location, getString(R.string.app_name));

                                getDialogHelper().showRationale(title, message,
                                        FontAwesomeIcons.fa_location_arrow, R.color.primaryAction,
                                        di -> {
                                            requestPermissions(
                                                    new String[]{CalendarPermissions.Companion.getLocationPermission()},
                                                    171);
                                        });
                            } else {
                                requestPermissions(
                                        new String[]{CalendarPermissions.Companion.getLocationPermission()},
                                        171);
                            }
                        } else {
                            startGeofenceRegistration();
                        }
                        break;
                }
            };

            String message =
                    getString(R.string.dialog_now_you_registered_message, classObject.getName());

            // The sign-up check starts before the dialog shows, so the data refresh runs while the
            // user reads the message.
            startSignUpCheck(classObject);

            getDialogHelper().showButtons(message, buttons, listener, this);

            // Only cross-regional sessions schedule a review alarm at the class end time. The
            // selected gym's studio name is used, or the app name when no gym is selected.
            if (gymDataManager.isCrossRegional()) {

                String studioName =
                        getApp().getSelectedGym() != null ?
                                getApp().getSelectedGym().getStudio() : getString(R.string.app_name);

                AlarmScheduler.scheduleClassReview(getContext(), gymDataManager.getMasterLocationId(), classObject.getId(),
                        studioName, classObject.getEndDate());
            }

            AnalyticsTracker.getInstance().trackLegacyEvent("CrossRegionalAddClientsToClasses", params);
        }
    }

    protected void cancelVisit(long visitId, boolean isLateCancel) {
        // The presenter call is made before the progress dialog is shown.
        classPresenter.cancelBooking(visitId, isLateCancel);
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
    }

    protected void bookClassById(Integer classId, boolean waitlist) {
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        // Only records the pending booking with its waitlist flag after showing progress; no
        // booking request is sent from this method.
        classPresenter.setPendingBooking(classId, waitlist);
    }

    protected void startSignUpCheck(ClassTypeObject classObject) {
        final GymSettings gymSettings =
                Session.getInstance(this.getActivity()).getGymInfo().getSettings();
        // Data loads when the gym allows mobile sign-up or a login is pending. For example,
        // sign-up off with no pending login loads nothing and shows no progress. Settings are
        // dereferenced without a null check here.
        if ((gymSettings.isAllowMobileSignup() != null && gymSettings.isAllowMobileSignup()) || loginPending) {
            getDialogHelper().showProgress(R.string.progress_dialog_checking_sign_up_message);
            classPresenter.loadFavorites(classObject.getId());
        }
    }

    @Override
    public void onError(Exception error) {
        // The failure is tracked with the class id and waitlist flag before any dialog is shown.
        Map<String, String> params = new HashMap<String, String>();
        int classId = classObject.getId();
        boolean waitlistable = classObject.isWaitlistable();
        params.put("classID", String.valueOf(classId));
        params.put("isWaitList", String.valueOf(waitlistable));
        params.put("ErrorMessage", error.getMessage());
        AnalyticsTracker.getInstance().trackLegacyEvent("CrossRegionalAddClientsToClasses", params);
        AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Server Error", new Object[0]);

        // Network-layer errors get the generic network dialog. Any other error is shown with its
        // own message.
        if (error instanceof VolleyError) {

            getDialogHelper().hideProgress();
            getDialogHelper().showNetworkError();

        } else {

            getDialogHelper().hideProgress();

            getDialogHelper().showError(error);
        }
    }

    @Override
    public void showCancelled(boolean wasLateCancel) {
        getDialogHelper().hideProgress();

        Map<String, String> params = new HashMap<>();
        int classId = classObject.getId();
        params.put("classID", String.valueOf(classId));
        params.put("lateCancel", String.valueOf(wasLateCancel));

        List<ClassTypeObject> list = new ArrayList<ClassTypeObject>();
        list.add(classObject);


        AnalyticsTracker.getInstance().trackLegacyEvent("RemoveClientsFromClasses", params);

        // Shows the cancellation confirmation. Dismissing it starts a sign-up check.
        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                String title = getString(R.string.dialog_success_title);
                String message =
                        getString(R.string.dialog_class_has_been_canceled_message,
                                classObject.getName());

                getDialogHelper().showConfirmation(title, message, (dialog1, which1) -> {
                    startSignUpCheck(classObject);
                });
        };

        FragmentActivity activity = getActivity();
        // With calendar permission, the remove-from-calendar dialog runs the confirmation when
        // tapped. Otherwise the confirmation is invoked directly with a null dialog and button 0,
        // and a sign-up check starts at once as well as on dismissal.
        if (activity != null &&
                CalendarPermissions.Companion.hasCalendarPermission(activity)) {
            ActivityHelper.showRemoveFromCalendarDialog(
                        activity,
                        list,
                        onClickListener);
        } else {
            onClickListener.onClick(null, 0);
            startSignUpCheck(classObject);
        }

        // Cross-regional sessions cancel the review alarm scheduled by onBookingSuccess, using the
        // same arguments.
        if (gymDataManager.isCrossRegional()) {

            String studioName =
                    getApp().getSelectedGym() != null ?
                            getApp().getSelectedGym().getStudio() : getString(R.string.app_name);

            AlarmScheduler.cancelClassReview(getContext(), gymDataManager.getMasterLocationId(), classObject.getId(),
                    studioName, classObject.getEndDate());
        }
    }

    @Override
    public void onCancel() {
        // The required-fields dialog reports taps to onDialogButtonClick, where its action button
        // opens profile editing.
        getDialogHelper().hideProgress();
        DialogHelper.showRequiredFields(
                getFragmentManager(),
                getTag(),
                "DIALOG_TAG_REQUIRED_FIELDS");
    }


    @Override
    public void onBillingInfoRequired() {
        // The billing dialog's action button opens billing info through onDialogButtonClick.
        getDialogHelper().hideProgress();
        DialogHelper.showBillingInfo(
                getFragmentManager(),
                getTag(),
                "DIALOG_TAG_BILLING_INFO");
    }

    @Override
    public void onSuccess(VisitCancelModel visitsToCancel) {
        // isCancellable is used as an ordinal into VisitCancelStatus. For example, 1 selects the
        // second constant, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        cancelStatus =
                VisitCancelStatus.values()[visitsToCancel.isCancellable];
        // Trigger an update to the current class with latest cancellation status
        refreshClassView();
        // Clears the progress dialog that updateButtons showed before loadCancelStatus.
        getDialogHelper().hideProgress();
    }

    @Override
    public void restoreRetained(@NonNull Map<String, Object> map) {

        // Replaces any presenter onCreate would otherwise build. onCreate checks for null before
        // constructing one.
        classPresenter =
                (ClassBookingPresenter) map.get(
                        ClassBookingPresenter.class.getSimpleName());
    }


    @Override
    public void onWaitlisted(long id) {
        getDialogHelper().hideProgress();
        Map<String, String> params = new HashMap<>();
        params.put("classID", String.valueOf(id));

        // The sign-up check starts before the waitlist message is shown. The message has no click
        // listener.
        startSignUpCheck(classObject);

        String message =
                getString(R.string.dialog_client_added_to_wait_list_message, classObject.getName());

        getDialogHelper().showMessage(message, null);


        AnalyticsTracker.getInstance().trackLegacyEvent("CrossRegionalWaitlistClientsToClasses",
                        params);
    }

    @Override
    public void showUpdatedClasses(ClassTypeObject[] classObjects) {
        getDialogHelper().hideProgress();

        // An empty result is treated as bad server data. Otherwise only the first class is used,
        // merged into the existing object so other references to it stay current.
        if (classObjects.length > 0) {
            if (this.classObject != null) {
                /* Update this class object using latest data */
                this.classObject.updateClassObject(classObjects[0]);
            } else {
                /* Set this class object */
                this.classObject = classObjects[0];
            }

            refreshClassView();

            // autoBook is cleared before the click so the re-render that follows cannot click
            // again. loginPending is set so the next startSignUpCheck loads data even if the gym
            // disables mobile sign-up.
            if (autoBook) {
                loginPending = true;
                autoBook = false;
                classButton.performClick();
            }
        }
        else {
            ApiException parseException = new ApiException(getString(R.string.server_data_error));
            getDialogHelper().showError(parseException);
        }
    }

    @Override
    public void shareClass(DialogInterface dialog) {
        // The share intent is built from the session and the current class. The dialog argument is
        // not used.
        getActivity().startActivity(ShareHelper.createClassShareIntent(getActivity(),
                                gymDataManager,
                                classObject));

        AnalyticsTracker.getInstance().trackEventArgs("(Sharing) | Class shared", new Object[0]);
    }

    @Override
    public void onSignedIn() {
        showActivateAccountDialog();
    }

    @Override
    public void showVisit(Visit visit) {
        // The visit list is replaced by the single returned visit. The redraw then reads that
        // visit for cancel ids and check-in state.
        classObject.setVisits(new Visit[]{visit});
        refreshClassView();
        getDialogHelper().hideProgress();
    }

    @Override
    public void showClassSchedule(ClassSchedule items) {
    }

    @Override
    public void onBooked(Integer[] classId, boolean waitlist, AddClientsToClassesResponse result) {

    }


    private void addToCalendar(ArrayList<ClassTypeObject> list, final boolean openMain) {

        FragmentActivity activity = getActivity();
        // Without calendar permission, the list is stored in the arguments (created if absent) so
        // request 273 can replay it. The rationale is shown first when the platform asks for one.
        // With permission, or with no activity, the add-to-calendar dialog opens directly.
        if (activity != null &&
                !CalendarPermissions.Companion.hasCalendarPermission(activity)) {

            Bundle args = getArguments();

            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }

            args.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT", list);

            if (shouldShowRequestPermissionRationale(
                    CalendarPermissions.Companion.getCalendarPermission())) {

                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));

                getDialogHelper().showRationale(title, message,
                        FontAwesomeIcons.fa_calendar, R.color.primaryAction,
                        di -> {
                            requestPermissions(CalendarPermissions.Companion.getCalendarPermissions(),
                                    273);
                });
            } else {
                requestPermissions(CalendarPermissions.Companion.getCalendarPermissions(),
                        273);
            }
        }
        else {
            ActivityHelper.showAddToCalendarDialog(
                    getActivity(),
                    list,
                    (dialog, which) -> {
                        // When openMain is set, a tap on the calendar dialog pops the main
                        // activity back to its root.
                        if (openMain) {
                            ((MainNavigationActivity) getActivity()).popToRoot();
                        }
                    });
        }
    }

    @Override
    public void onDialogButtonClick(final DialogButtonListener dialog, String tag, int which) {
        if ("DIALOG_TAG_REQUIRED_FIELDS".equals(tag)) {

            switch (which) {
                case DialogButtonListener.BUTTON_ACTION:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateTo(
                                NavigationTargets.editProfile());
                    }

                    break;

                default:
                    Logger.log("Dialog tapped on button %d", which);
                    break;
            }

        } else if ("DIALOG_TAG_BILLING_INFO".equals(tag)) {
            switch (which) {
                case DialogButtonListener.BUTTON_ACTION:
                    if (getActivity() instanceof MainNavigationActivity) {
                        ((MainNavigationActivity) getActivity()).navigateTo(
                                NavigationTargets.billingInfoFragment());
                    }

                    break;
            }

        } else if ("DIALOG_TAG_ACTIVATE_ACCOUNT".equals(tag)) {
            switch (which) {
                // The second button of the activation dialog resends the verification email. On
                // success it shows the activation-sent dialog with the username returned by the
                // presenter; on failure it shows that error.
                case DialogButtonListener.BUTTON_SECOND_ACTION:
                    getDialogHelper().showProgress();
                    classPresenter.resendVerificationEmail(
                            new LoginPresenter.UsernameListener() {
                                @Override
                                public void onUsernameLoaded(String newUsername) {
                                    getDialogHelper().hideProgress();

                                    DialogHelper.showActivationSentDialog(
                                            getFragmentManager(),
                                            getContext(),
                                            newUsername,
                                            getTag());
                                }

                                @Override
                                public void onUsernameError(Exception apiException) {
                                    getDialogHelper().hideProgress();
                                    getDialogHelper().showError(apiException);
                                }
                            });
                    break;
            }
        }
    }

}
