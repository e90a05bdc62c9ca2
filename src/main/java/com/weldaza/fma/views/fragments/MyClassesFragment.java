/*
 * Lists the client's past visits from the last six months and can open a rate-and-review dialog
 * for one visit named in the fragment arguments. A load runs two requests side by side: the visit
 * schedule and the user's ratings. A shared atomic counter set to 2 lets whichever of these
 * completes last build the adapter in showVisits. Fetched visits are filtered, sorted and kept in
 * a field that the review lookup searches by class or appointment id. A flag saved across
 * recreation records that the dialog's callback has fired, so the event is not reopened. onPause
 * cancels outstanding requests and clears the progress indicators.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.ApiUrls;
import app.api.request.ApiManager;
import app.api.request.RequestManager;
import app.session.SessionManager;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.server.api.client.helpers.VisitValidator;
import com.weldaza.fma.server.api.client.ClientScheduleRequest;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.fma.views.adapters.MyAttendanceAdapter;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.domain.Rating;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyClassesFragment extends VerifiedGateFragment {
    private Session account;
    /**
     * Reset to 2 before each load, one count for visits and one for ratings. The decrement that
     * reaches zero triggers showVisits.
     */
    private AtomicInteger pendingCount = new AtomicInteger();
    private List<Visit> visits = new ArrayList<>();

    /**
     * Kept so that a newer fetch, or onPause, can cancel a schedule request that is still in
     * flight.
     */
    private ClientScheduleRequest pendingRequest;
    private ReviewEvent reviewEvent;
    private boolean reviewDialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = getApp().getCredentialsManager();

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            reviewDialogShown = savedInstanceState.getBoolean("reviewDialogDisplayedState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
        Bundle args = getArguments();
        // The event is read from the arguments only while the dialog is not yet marked shown. A
        // recreated fragment whose saved flag is set therefore leaves reviewEvent null.
        if (args != null && !reviewDialogShown) {
            reviewEvent = JsonUtils.fromJson(args.getString("ReviewEvent"), ReviewEvent.class);
        }
        return view;
    }

    @Override
    protected void loadData() {
        // The counter is set before either fetch starts. fetchRatings can decrement it immediately
        // when no request is needed, so the count must already be in place.
        pendingCount.set(2);
        fetchVisits();
        fetchRatings(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        // The reviews request is cancelled by its URL. With no session user, the URL is built for
        // id 0.
        long userId = (SessionManager.getUser() != null) ? SessionManager.getUser().getId() : 0;
        RequestManager.getInstance().cancelRequests(ApiUrls.userReviewsUrl(userId));

        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    protected void refreshAll() {
        pendingCount.set(2);
        fetchVisits();
        // A refresh forces the ratings to reload even when the cache is fresh, whereas loadData
        // reloads them only when the cache is stale.
        fetchRatings(true);
    }

    @Override
    public void onRefresh() {
        refreshAll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("reviewDialogDisplayedState", reviewDialogShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes entries in place through the iterator, so the list is not modified behind the loop.
     * A visit is removed if it is excluded or not yet past. When the config limits the list to
     * signed-in visits, any visit that is not signed in is removed too. For example, with the
     * limit on, a past signed-in visit stays and a past unsigned one is dropped.
     */
    protected void filterVisits(List<Visit> visits) {
        Iterator<Visit> iter = visits.iterator();
        boolean limitClasses = account.getConfig().getShowSignedInVisitsOnly();

        while (iter.hasNext()) {
            Visit visit = iter.next();
            if (VisitValidator.isExcluded(visit) || !VisitValidator.isPast(visit)) {
                iter.remove();
            } else if (limitClasses && !VisitValidator.isSignedIn(visit)) {
                iter.remove();
            }
        }
    }

    private void showVisits() {
        boolean showInstructor = false;
        if (account.getGymInfo() != null) {
            showInstructor = account.getGymInfo().getSettings().isInstructorNameAvailable();
        }
        boolean disableReviews = !account.canReviewVisits();
        // A new adapter is built only while the fragment is attached, since the request callbacks
        // can arrive after it has left its activity.
        if (getActivity() != null) {
            MyAttendanceAdapter adapterMyAttendance = new MyAttendanceAdapter(getActivity(), visits, showInstructor, disableReviews);
            setAdapter(adapterMyAttendance);

            if (reviewEvent != null && !reviewDialogShown) {
                showReviewDialog();
            }
        }
    }

    protected void fetchRatings(boolean force) {
        // Ratings are fetched only when the account may review visits and either the refresh
        // forces it or the cache is stale; otherwise the counter is decremented at once. Success
        // and failure both count as done, so a ratings error still lets the list appear.
        if (account.canReviewVisits() && (force || ApiManager.getRatingCache().isStale())) {
            RequestManager.getInstance().getRatingService().getCurrentUserRatings(
                    ratings -> {
                        ApiManager.getRatingCache().cacheRatings(ratings);
                        if (pendingCount.decrementAndGet() == 0) {
                            showVisits();
                        }
                    },
                    error -> {
                        core.logging.Logger.logError(error, "Get all ratings failed");
                        if (pendingCount.decrementAndGet() == 0) {
                            showVisits();
                        }
                    });
        } else {
            if (pendingCount.decrementAndGet() == 0) {
                showVisits();
            }
        }
    }

    private void showReviewDialog() {
        ReviewEvent.ReviewEventType eventType = reviewEvent.getType();
        int eventId = reviewEvent.getEventId();

        Visit visit = null;

        if (eventType == ReviewEvent.ReviewEventType.CLASS) {
            visit = findClassVisit(eventId);
        } else if (eventType == ReviewEvent.ReviewEventType.APPOINTMENT) {
            visit = findAppointmentVisit(eventId);
        }

        // The dialog opens only for a found visit with a non-zero id whose end time is earlier
        // than now. A visit ending an hour from now is skipped.
        boolean hasId = (visit != null && visit.getId() != 0);
        boolean hasPassed = visit != null && visit.getEndDateTime() != null && visit.getEndDateTime().getTime() < System.currentTimeMillis();
        if (hasId && hasPassed) {
            RateReviewDialog
                    .newInstance(visit, ApiManager.getRatingCache().getRating(visit.getId()), new TaskCallback<Rating>() {
                        @Override
                        public void onTaskComplete(Rating updatedRating) {
                            if (getAdapter() != null) {
                                getAdapter().notifyDataSetChanged();
                            }
                        }
                    }, dialog -> reviewDialogShown = true, true)
                    .show(getActivity().getSupportFragmentManager(), "RateReviewDialog");
            AnalyticsTracker.getInstance().trackEventArgs("(My Attendance) | Rate and review tapped");
        }
    }

    private void fetchVisits() {
        // Cancelling the previous request means only the latest schedule response updates the
        // list.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        // Without a client there is nothing to fetch. The visit half of the count completes
        // immediately, and the list shows whatever visits already holds.
        if (!account.hasClient()) {
            setRefreshing(false);
            if (pendingCount.decrementAndGet() == 0) {
                showVisits();
            }
            return;
        }

        // A pull-to-refresh already shows its own indicator, so the progress dialog is shown only
        // for other loads.
        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }

        // The range runs from six months ago to now. Calendar clamps the day, so a load on 31
        // August starts on the last day of February.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.MONTH, -6);
        Date startDate = cal.getTime();
        Date endDate = Calendar.getInstance().getTime();
        pendingRequest = new ClientScheduleRequest(startDate, endDate,
                e -> {
                    pendingRequest = null;
                    getDialogHelper().hideProgress();
                    getDialogHelper().showNetworkError(e);
                    setRefreshing(false);
                },

                response -> {
                    pendingRequest = null;
                    if (response.isSuccess()) {
                        // The list is cleared and refilled only on success, so a failed response
                        // keeps the earlier visits.
                        visits.clear();
                        List<Visit> fetched = response.getVisits();
                        filterVisits(fetched);
                        visits.addAll(fetched);
                        // Reversing after the sort leaves the visits in the opposite order to the
                        // date comparator.
                        Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                        Collections.reverse(visits);
                    } else {
                        getDialogHelper().showError(new ApiException(response.getMessage()));
                    }

                    // The decrement happens whether or not the response succeeded, so an API error
                    // still lets showVisits run.
                    if (pendingCount.decrementAndGet() == 0) {
                        showVisits();
                    }

                    getDialogHelper().hideProgress();
                    setRefreshing(false);
                });

        pendingRequest.enqueue();
    }

    /**
     * A linear search that returns the first visit with the given class id. Visits with a null
     * class id are skipped before the unboxing comparison.
     */
    private Visit findClassVisit(int classId) {
        for (Visit visit : visits) {
            if (visit.getClassID() != null && visit.getClassID() == classId) {
                return visit;
            }
        }

        return null;
    }

    /**
     * Same search as findClassVisit, matched on the appointment id instead.
     */
    private Visit findAppointmentVisit(int appointmentId) {
        for (Visit visit : visits) {
            if (visit.getAppointmentID() != null && visit.getAppointmentID() == appointmentId) {
                return visit;
            }
        }

        return null;
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.profile_myclasses_empty_list;
    }
}
