/*
 * Drives the class booking screens: it books single classes (enrolled or waitlisted), books
 * batches, books recurring series, cancels bookings and visits, loads favourites, schedules and
 * cancel status, and signs a client in to a visit. Requests are built from the view's input and
 * run through the shared RequestManager class service or the request objects, and each callback
 * reports back to the view. setPendingBooking and bookClasses only store what to book and then
 * call the inherited verifyAndStart; submitBooking later sends whichever is stored, taking a batch
 * before a single class. Every result path resets the inherited loading flag and checks
 * getCallback() for null before calling the view.
 */
package com.weldaza.fma.domain.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.api.ModelMapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.network.service.request.BatchBookingRequest;
import com.weldaza.fma.network.service.request.ClassScheduleRequest;
import com.weldaza.fma.network.service.request.ClassesRequest;
import com.weldaza.fma.network.service.request.UpdateVisitRequest;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ActivityHelper;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.util.api.request.Cancellable;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.Visit;

import app.api.request.RequestManager;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Presents class booking data to views.
 *
 */
public class ClassBookingPresenter extends ClientAccessDomain<AddClientsToClassesResponse, ClassBookingPresenter.ClassBookingView> {
    /**
     * Set by bookClasses and cleared by setPendingBooking or by either of its own callbacks, so a
     * finished batch is not sent again by a later submitBooking.
     */
    private BatchBookingRequest batchBookingRequest;
    private ClassScheduleRequest scheduleRequest;
    private ClassesRequest classesRequest;
    private UpdateVisitRequest visitRequest;
    private Cancellable<Void> pendingBooking;
    /**
     * Kept so that a new loadFavorites call can cancel the earlier one; set back to null when its
     * response or error arrives.
     */
    private Cancellable<FavoriteClass[]> favoritesRequest;

    /**
     * Created lazily by loadCancelStatus, reused by later calls, and destroyed and set to null in
     * onDetach.
     */
    private VisitCancelController cancelStatusController;

    /**
     * Set together with isWaitlistBooking by setPendingBooking, and both are reset together in
     * every single-booking callback.
     */
    private Integer pendingClassInstanceId;
    private boolean isWaitlistBooking;

    public ClassBookingPresenter(Fragment fragment, Session session, ClassBookingView callback) {
        super(fragment, session, callback);
    }

    /**
     * Every call the presenter makes on this view is guarded by a null check on getCallback(),
     * including the calls made from network callbacks.
     */
    public interface ClassBookingView extends ViewCallback {
        void showClassSchedule(ClassSchedule classSchedule);
        void showVisit(Visit visit);
        void showCancelled(boolean isFavoriteClass);
        void showUpdatedClasses(ClassTypeObject[] updatedClasses);
        void onBooked(Integer[] classIds, boolean enrollInWaitlist, AddClientsToClassesResponse response);
        void onBookingSuccess(long classInstanceId);
        void onWaitlisted(long classInstanceId);
        void onSelfSignInFailed(Exception exception);
        void onVisitCancelled();
        void onVisitCancelFailed(Exception e);
        void onRefresh();
        void onLoadFailed(Exception exception);
        void onCancelFailed(Exception exception);
    }

    /**
     * Setting the field to null after onDestroy makes a later loadCancelStatus build a fresh
     * controller instead of reusing the destroyed one.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (cancelStatusController != null) {
            cancelStatusController.onDestroy();
            cancelStatusController = null;
        }
    }

    /**
     * The view counts as busy while either the presenter's own requests or the cancel-status
     * controller are loading.
     */
    @Override
    public boolean isLoading() {
        return super.isLoading() ||
                ((cancelStatusController != null) && (cancelStatusController.isLoading()));
    }

    /**
     * Clears loading and asks the view to refresh rather than send anything; bookings are sent
     * only through submitBooking.
     */
    @Override
    protected void submit() {
        setLoading(false);
        if (getCallback() != null) {
            getCallback().onRefresh();
        }
    }

    /**
     * Picks one path in order: the stored batch, then the stored single class, otherwise an
     * ApiException with the retry text. For example, after bookClasses and then
     * setPendingBooking(7, true), the batch is null, so class 7 is booked on the waitlist.
     */
    public void submitBooking() {
        setLoading(true);
        if (batchBookingRequest != null) {
            batchBookingRequest.enqueue();
        } else if (pendingClassInstanceId != null) {
            String siteId = getSession().getSite().getSiteid();
            // Waitlist bookings call bookClass; normal ones call enrollInClass. Each path then
            // reports through a different view method.
            if (isWaitlistBooking) {
                RequestManager.getInstance().getClassService().bookClass(siteId, pendingClassInstanceId.intValue(),
                        (v) -> {
                            // The id is copied to a local before the field is cleared, so the view
                            // and analytics still receive it.
                            Integer classInstanceId = pendingClassInstanceId;
                            pendingClassInstanceId = null;
                            isWaitlistBooking = false;
                            setLoading(false);
                            if (getCallback() != null) {
                                getCallback().onWaitlisted(classInstanceId);
                            }
                            AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                                    "Booking Type", "Class", "Booking status", "Success",
                                    "Class Instance ID", classInstanceId, "Is waitlist", true, "Error", false});
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                // Analytics is logged before the fields are reset, so the event
                                // still carries the class instance id.
                                AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                                        "Booking Type", "Class", "Booking status", "Failed",
                                        "Class Instance ID", pendingClassInstanceId, "Is waitlist", true, "Error", true});
                                pendingClassInstanceId = null;
                                isWaitlistBooking = false;
                                pendingBooking = null;
                                setLoading(false);
                                if (getCallback() != null) {
                                    getCallback().onError(e);
                                }
                            }
                        });
            } else {
                RequestManager.getInstance().getClassService().enrollInClass(siteId, pendingClassInstanceId.intValue(),
                        (v) -> {
                            // Same pattern as the waitlist path, but success is reported through
                            // onBookingSuccess instead of onWaitlisted.
                            Integer classInstanceId = pendingClassInstanceId;
                            pendingClassInstanceId = null;
                            isWaitlistBooking = false;
                            setLoading(false);
                            if (getCallback() != null) {
                                getCallback().onBookingSuccess(classInstanceId);
                            }
                            AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                                    "Booking Type", "Class", "Booking status", "Success",
                                    "Class Instance ID", classInstanceId, "Is waitlist", false, "Error", false});
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                                        "Booking Type", "Class", "Booking status", "Failed",
                                        "Class Instance ID", pendingClassInstanceId, "Is waitlist", false, "Error", true});
                                pendingBooking = null;
                                pendingClassInstanceId = null;
                                isWaitlistBooking = false;
                                setLoading(false);
                                if (getCallback() != null) {
                                    getCallback().onError(e);
                                }
                            }
                        });
            }
        } else {
            // Nothing is stored to book, so loading is reset at once and the view gets an error.
            setLoading(false);
            if (getCallback() != null) {
                ApiException exception = new ApiException(
                        Application.getInstance().getString(R.string.retry));
                getCallback().onError(exception);
            }
        }
    }

    /**
     * Delegates to the inherited check without storing any booking, so a later submitBooking finds
     * nothing and reports the retry error unless a booking was stored in between.
     */
    public void startAccountCheck() {
        verifyAndStart();
    }

    /**
     * Truncates the class start to the whole minute and looks for an exactly equal Date in the
     * list. For example, a start of 09:30:15.200 becomes 09:30:00.000 and matches only an entry at
     * that exact instant. An empty list returns false.
     */
    public static boolean matchesDates(ClassData classData, List<Date> recurringDates) {
        Date classStartDate = classData.getStartDateTime();
        Calendar startTimeClassStartTime = new GregorianCalendar();
        startTimeClassStartTime.setTime(classStartDate);
        startTimeClassStartTime.set(Calendar.SECOND, 0);
        startTimeClassStartTime.set(Calendar.MILLISECOND, 0);
        boolean dateExists = false;

        for (Date date : recurringDates) {
            // The loop breaks on the first match, so the |= here behaves like a plain assignment.
            dateExists |= startTimeClassStartTime.getTime().equals(date);
            if (dateExists) {
                break;
            }
        }

        return dateExists;
    }

    /**
     * Builds every occurrence between startDate and the end of endDate's day for each selected
     * weekday, at the schedule's hour and minute. For example, with repeatEveryX "2", the weeks
     * period, Monday and Wednesday selected, and a five-week range starting on a Monday, it yields
     * three Mondays and then three Wednesdays. The list is grouped by weekday and is not sorted.
     */
    public static List<Date> buildRecurringDates(String[] dayNames, String repeatEveryX,
                                                 boolean[] isDaySelected, String period,
                                                 ClassSchedule classSchedule, Date startDate, Date endDate) {
        List<Date> dates = new ArrayList<Date>();

        Calendar startCalendar = new GregorianCalendar();
        // When the schedule has no start time, the hour and minute are taken from this calendar as
        // setToStartOfDay leaves it.
        Calendar classStartCalendar = new GregorianCalendar();
        ActivityHelper.setToStartOfDay(classStartCalendar);
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(endDate);
        // The end is moved to the end of its day, so occurrences that fall on the end date still
        // pass the compareTo check below.
        ActivityHelper.setToEndOfDay(endCalendar);

        if (classSchedule.getStartTime() != null) {
            classStartCalendar.setTime(classSchedule.getStartTime());
        }

        // Integer.valueOf throws NumberFormatException when repeatEveryX is not numeric.
        int repeatEveryXInt = Integer.valueOf(repeatEveryX);
        // The period is compared with this localised label. Any other period steps by repeatEveryX
        // times 4 weeks, so "2" gives 8 weeks.
        String weeks = Application.getInstance().getString(R.string.class_signup_weeks);

        // Determine days selected
        String[] tempSelectedDays = new String[dayNames.length];
        int selectedCount = 0;

        // isDaySelected must be at least as long as dayNames. Selected names are packed to the
        // front of the temporary array in their original order.
        for (int i = 0; i < dayNames.length; i++) {
            if (isDaySelected[i]) {
                tempSelectedDays[selectedCount] = dayNames[i];
                selectedCount++;
            }
        }

        // Trims the packed array to the number of selected days. With nothing selected, no dates
        // are produced.
        String[] selectedDays = new String[selectedCount];
        System.arraycopy(tempSelectedDays, 0, selectedDays, 0, selectedDays.length);

        // Iterate through each selected day
        for (String selectedDay : selectedDays) {
            // Set date to start date with time zeroed
            startCalendar.setTime(startDate);
            // The start is reset for each selected day, so every weekday's series begins from the
            // same startDate.
            ActivityHelper.setToStartOfDay(startCalendar);
            // Only the hour and minute are copied. matchesDates later compares against class
            // starts truncated to the minute.
            startCalendar.set(Calendar.HOUR_OF_DAY, classStartCalendar.get(Calendar.HOUR_OF_DAY));
            startCalendar.set(Calendar.MINUTE, classStartCalendar.get(Calendar.MINUTE));

            // Leaves the date unchanged when startDate already falls on the selected day.
            advanceToDay(startCalendar, selectedDay);

            while (startCalendar.compareTo(endCalendar) <= 0) {
                dates.add(startCalendar.getTime());

                if (weeks.equals(period)) {
                    startCalendar.add(Calendar.WEEK_OF_YEAR, repeatEveryXInt);
                } else {
                    startCalendar.add(Calendar.WEEK_OF_YEAR, repeatEveryXInt * 4);
                }
            }
        }

        return dates;
    }

    // Moves the calendar forward until its abbreviated weekday name matches the given day
    private static void advanceToDay(Calendar calendar, String dayName) {
        // Formats the date with %ta, which gives the weekday abbreviation in the default locale,
        // and compares it ignoring case. dayName must be in that form for the loop to stop, which
        // takes at most six steps when it is.
        while (!String.format("%ta", calendar.getTime()).equalsIgnoreCase(dayName)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * The listener is replaced on each call, so only the most recent listener receives the
     * controller's results.
     */
    public void loadCancelStatus(long visitId, int siteId, VisitCancelController.VisitCancelListener visitCancelListener) {
        if (cancelStatusController == null) {
            cancelStatusController = new VisitCancelController();
        }

        cancelStatusController.setListener(visitCancelListener);
        cancelStatusController.loadCancelStatus(visitId, siteId);
    }

    /**
     * Uses the session's site. Success calls onVisitCancelled and failure calls
     * onVisitCancelFailed. The analytics events carry whatever pendingClassInstanceId holds at
     * that moment, which may be null.
     */
    public void cancelVisit(int visitId) {
        String siteId = getSession().getSite().getSiteid();
        setLoading(true);
        RequestManager.getInstance().getClassService().removeEnrollment(visitId, siteId,
                (v) -> {
                    setLoading(false);
                    if (getCallback() != null) {
                        getCallback().onVisitCancelled();
                    }
                    AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled", new Object[]{
                        "Booking Type", "Class", "Class Instance ID", pendingClassInstanceId,
                            "Class Visit ID", visitId, "Is waitlist", true, "Error", false});
                }, e -> {
                    setLoading(false);
                    if (getCallback() != null) {
                        getCallback().onVisitCancelFailed(e);
                    }
                    AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled", new Object[]{
                        "Booking Type", "Class", "Class Instance ID", pendingClassInstanceId,
                            "Class Visit ID", visitId, "Is waitlist", true, "Error", true});
                });
    }

    /**
     * Takes the site id from the application's credentials manager instead of the session. On
     * success, isFavoriteClass is passed through unchanged to showCancelled.
     */
    public void cancelBooking(long classVisitId, boolean isFavoriteClass) {
        String siteId = Application.getInstance().getCredentialsManager().getSite().getSiteid();
        setLoading(true);
        RequestManager.getInstance().getClassService().removeClientFromClass(siteId, classVisitId,
                (v) -> {
                    setLoading(false);
                    if (getCallback() != null) {
                        getCallback().showCancelled(isFavoriteClass);
                    }
                    AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled", new Object[]{
                        "Booking Type", "Class", "Class Instance ID", pendingClassInstanceId,
                            "Class Visit ID", classVisitId, "Is waitlist", false, "Error", false});
                }, e -> {
                    setLoading(false);
                    if (getCallback() != null) {
                        getCallback().onCancelFailed(e);
                    }
                    AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled", new Object[]{
                        "Booking Type", "Class", "Class Instance ID", pendingClassInstanceId,
                            "Class Visit ID", classVisitId, "Is waitlist", false, "Error", true});
                });
    }

    /**
     * Stores the request without enqueueing it; submitBooking enqueues it later. One analytics
     * event is logged for each class id, whether the batch succeeds or fails.
     */
    public void bookClasses(final Integer[] classIds, final boolean enrollInWaitList, boolean sendConfirmationEmail) {
        setLoading(true);
        // The first lambda handles errors and the second handles success. Both clear
        // batchBookingRequest before reporting, so the batch cannot be resent.
        batchBookingRequest = new BatchBookingRequest(classIds, enrollInWaitList, sendConfirmationEmail, (exception) -> {
            batchBookingRequest = null;
            setLoading(false);
            if (getCallback() != null) {
                getCallback().onError(exception);
            }

            for (Integer classId : classIds) {
                AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                    "Booking Type", "Class", "Booking status", "Failure",
                    "Class Instance ID", classId, "Is waitlist", enrollInWaitList, "Error", true});
            }
        }, (response) -> {
            batchBookingRequest = null;
            setLoading(false);

            if (getCallback() != null) {
                getCallback().onBooked(classIds, enrollInWaitList, response);
            }

            for (Integer classId : classIds) {
                AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                        "Booking Type", "Class", "Booking status", "Success",
                        "Class Instance ID", classId, "Is waitlist", enrollInWaitList, "Error", false});
            }
        });

        verifyAndStart();
    }

    /**
     * Clearing the batch makes submitBooking take the single-class path for this id.
     */
    public void setPendingBooking(Integer classInstanceId, boolean isWaitList) {
        batchBookingRequest = null;
        pendingClassInstanceId = classInstanceId;
        isWaitlistBooking = isWaitList;
        verifyAndStart();
    }

    /**
     * Cancels any request still in flight, so only the latest class type's results reach the view.
     * classId must not be null because intValue is called on it.
     */
    public void loadFavorites(Integer classId) {
        if (favoritesRequest != null) {
            favoritesRequest.cancel();
        }

        String siteId = getSession().getSite().getSiteid();
        setLoading(true);
        favoritesRequest = RequestManager.getInstance().getClassService().getFavoriteClassesByType(
                siteId, classId.intValue(), (favoriteClasses) -> {
                    favoritesRequest = null;
                    // Cross-regional classes need their payment status checked when logged in
                    if (favoriteClasses.length > 0 && favoriteClasses[0].isCrossRegional() && SessionManager.isLoggedIn()) {
                        updatePaymentStatus(favoriteClasses);
                    } else {
                        if (getCallback() != null) {
                            getCallback().showUpdatedClasses(favoriteClasses);
                        }
                        setLoading(false);
                    }
                }, (e) -> {
                    favoritesRequest = null;
                    setLoading(false);
                    if (getCallback() != null) {
                        getCallback().onLoadFailed(e);
                    }
                });
    }

    /**
     * A response counts as success only when isSuccess is true and a schedule is present. Anything
     * else reaches the view as onLoadFailed with the no-classes message.
     */
    public void loadClassSchedule(ClassTypeObject classType) {
        Integer classTypeId = classType.getClassTypeId();
        setLoading(true);

        scheduleRequest = new ClassScheduleRequest(classTypeId,
                classType.getStartDate(), classType.getEndDate(), (exception) -> {
            scheduleRequest = null;
            setLoading(false);
            if (getCallback() != null) {
                getCallback().onLoadFailed(exception);
            }
        }, (response) -> {
            setLoading(false);
            if (response.isSuccess() && response.getClassSchedule() != null) {
                if (getCallback() != null) {
                    getCallback().showClassSchedule(response.getClassSchedule());
                }
            } else {
                if (getCallback() != null) {
                    ApiException exception = new ApiException(
                            Application.getInstance().getString(R.string.dialog_no_classes_detected));
                    getCallback().onLoadFailed(exception);
                }
            }
        });
        scheduleRequest.enqueue();
    }

    /**
     * Starts recurring booking: it fetches the classes in the date range, keeps those that match
     * the schedule id and a recurring date, sorts them by date, and books them all without
     * waitlisting. Any earlier classes request still in flight is cancelled first.
     */
    public void loadClasses(Session session, List<Date> recurringDates, Date startDate,
                            Date endDate, Integer classTypeId, Integer classScheduleId) {
        if (classesRequest != null) {
            classesRequest.cancel();
        }

        GymSettings gymSettings = null;
        if (session.getGymInfo() != null) {
            gymSettings = session.getGymInfo().getSettings();
        }

        // Passed as true only when gym settings exist and showing workshops in the classes tab is
        // turned off.
        boolean includeWorkshops = gymSettings != null && !gymSettings.getShowWorkshopsInClassesTab();

        setLoading(true);
        classesRequest = new ClassesRequest(includeWorkshops, true, startDate, endDate,
                classTypeId, (exception) -> {
            classesRequest = null;
            setLoading(false);
            if (getCallback() != null) {
                getCallback().onLoadFailed(exception);
            }
        }, (response) -> {
            classesRequest = null;
            List<ClassData> classes = response.getClasses();
            List<ClassData> scheduledClasses = new ArrayList<>();

            if (classes.size() > 0) {
                for (ClassData classData : classes) {
                    // A null classScheduleId accepts any schedule. For example, with schedule 12
                    // and dates Mon 09:30 and Wed 09:30, a class from schedule 12 starting Mon
                    // 09:30:40 is kept.
                    if ((classScheduleId == null || classScheduleId.equals(classData.getClassScheduleId())) && matchesDates(classData, recurringDates)) {
                        scheduledClasses.add(classData);
                    }
                }
            }

            // Sort classes by date
            Collections.sort(scheduledClasses, GetClassesResponse.getClassDataComparatorByDate());

            Integer[] scheduledClassIds = new Integer[scheduledClasses.size()];

            for (int i = 0; i < scheduledClassIds.length; i++) {
                scheduledClassIds[i] = scheduledClasses.get(i).getId();
            }

            // When no class survives the filter, nothing is booked and the view gets onLoadFailed
            // with the no-classes message.
            if (scheduledClassIds.length > 0) {
                String key = Application.getInstance().getString(R.string.preference_key_email_confirmation);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
                // The confirmation email is sent by default when the preference has never been
                // set.
                boolean isEmailConfirmationEnabled = prefs.getBoolean(key, true);
                // Loading is not reset here. bookClasses keeps it on, and it is cleared by the
                // batch request's callbacks.
                bookClasses(scheduledClassIds, false, isEmailConfirmationEnabled);
            } else {
                ApiException exception = new ApiException(Application.getInstance().getString(R.string.dialog_no_classes_detected));
                setLoading(false);
                if (getCallback() != null) {
                    getCallback().onLoadFailed(exception);
                }
            }
        });
        classesRequest.enqueue();
    }

    /**
     * Any earlier sign-in request is cancelled first. A null or empty array does nothing, and only
     * the first visit's site visit id is sent.
     */
    public void selfSignIn(Visit[] visits) {
        if (visitRequest != null) {
            visitRequest.cancel();
        }

        if (visits != null && visits.length > 0) {
            setLoading(true);
            long selectedClassVisitId = visits[0].getSiteVisitId();
            visitRequest = new UpdateVisitRequest(selectedClassVisitId, (exception) -> {
                setLoading(false);
                if (getCallback() != null) {
                    getCallback().onSelfSignInFailed(exception);
                }
                AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Self sign in", new Object[]{
                    "Error", true});
            }, (response) -> {
                setLoading(false);
                // On success, only the first returned visit is mapped and shown. The analytics
                // event records an error whenever isSuccess is false.
                if (response.isSuccess()) {
                    Visit mappedVisit = ModelMapper.toVisit(
                            response.getVisits().get(0));
                    if (getCallback() != null) {
                        getCallback().showVisit(mappedVisit);
                    }
                } else if (getCallback() != null) {
                    getCallback().onSelfSignInFailed(new ApiException());
                }
                AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Self sign in", new Object[]{
                    "Error", !response.isSuccess()});
            });
            visitRequest.enqueue();
        }
    }

    /**
     * Updates only the first entry in place with the payment status, then shows the whole array.
     * Both callbacks end the loading that loadFavorites started.
     */
    private void updatePaymentStatus(final ClassTypeObject[] classTypes) {
        RequestManager.getInstance().getClassService().getClassPaymentStatus(classTypes[0],
                (isPrepaid) -> {
                    classTypes[0].updateClassStatusWithPaymentStatus(isPrepaid);
                    setLoading(false);
                    if (getCallback()!= null) {
                        getCallback().showUpdatedClasses(classTypes);
                    }
                }, e -> {
                    setLoading(false);
                    if (getCallback() != null) {
                        getCallback().onLoadFailed(e);
                    }
                });
    }
}
