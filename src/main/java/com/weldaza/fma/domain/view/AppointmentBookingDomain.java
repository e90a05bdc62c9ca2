/*
 * Books and cancels appointments through network requests, on top of a base class that runs the
 * sign-in and account checks. A booking starts in bookWithResources: it builds a resources request
 * and then calls verifyAndStart, whose account flow may call submit; submit enqueues the resources
 * request, and its response passes the first resource id on to bookAppointment. Cancelling skips
 * the account flow and goes straight to sendCancelRequest. Each request field is cleared in its
 * own listeners, loading is set when a request is enqueued and cleared when it answers, and all
 * results reach the AppointmentCallback.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.soap.api.requests.ActiveSessionTimesRequest;
import com.weldaza.fma.soap.api.requests.AppointmentRequest;
import com.weldaza.fma.soap.api.requests.ResourcesRequest;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.mightypilates.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which is used to manage the booking of appointments, including
 * confirming and cancelling them
 * 
 */
public class AppointmentBookingDomain extends ClientAccessDomain<AddOrUpdateAppointmentsResponse, AppointmentBookingDomain.AppointmentCallback> {

	// Late cancel domain (used when cancelling)
	private VisitCancelController visitDomain;

	// Requests for booking/cancelling
	private AppointmentRequest bookingRequest;
	/**
	 * Kept so that loadSessionTimes can cancel an earlier times lookup before it starts a new one.
	 */
	private ActiveSessionTimesRequest timesRequest;
	/**
	 * Built by requestResources and sent by submit. It is null when nothing has been prepared or
	 * the request has already answered.
	 */
	private ResourcesRequest resourcesRequest;

	public AppointmentBookingDomain(Fragment fragment, Session session, AppointmentCallback callback) {
		// The base class builds the login presenter and the account domain that make up the
		// verify-and-submit flow.
		super(fragment, session, callback);
	}

	/**
	 * Sends a request cancelling a visit.
	 * 
	 * @param visit
	 *            The visit to cancel
	 * @param isLateCancel Is this for late cancel
	 */
	private void sendCancelRequest(final Visit visit, final Boolean isLateCancel) {
		// Cancel any previous request.
		if (bookingRequest != null) {
			// Booking and cancelling share bookingRequest, so a new cancel first stops any request
			// still in flight on either path.
			bookingRequest.cancel();
		}

		Context context = Application.getInstance();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Email confirmation is on unless the user has turned it off, because the preference
		// defaults to true.
		final boolean isEmailConfirmationEnabled = sharedPreferences.getBoolean(context.getString(R.string.preference_key_email_confirmation), true);

		bookingRequest = new AppointmentRequest(visit.getAppointmentID(), isLateCancel, isEmailConfirmationEnabled, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The field is cleared so that a later call does not cancel a request that has
				// already finished.
				bookingRequest = null;
				setLoading(false);
				if (getCallback() != null) {
					getCallback().onCancelError(error);
				}
				AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled",
						new Object[]{
								"Booking Type", "Appointment",
								"Appointment ID", visit.getAppointmentID(),
								"Is late cancel", isLateCancel,
								"Error", true
						});
			}

		}, response -> {
			bookingRequest = null;
			setLoading(false);

			// Track the event:
			Map<String, String> params = new HashMap<>();
			params.put("appointmentID", String.valueOf(visit.getAppointmentID()));
			params.put("isLateCancel", String.valueOf(isLateCancel));
			params.put("API response Status", response.getStatus());

			if (response.isSuccess()) {
				if (getCallback() != null) {
					getCallback().onAppointmentCancelled(response.getAppointment());
				}
				AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled",
						new Object[]{
								"Booking Type", "Appointment",
								"Appointment ID", visit.getAppointmentID(),
								"Is late cancel", isLateCancel,
								"Error", false
						});
			} else {
				// errorMessage stays null only in the late-cancel warning case. There the screen
				// shows the resource itself, and no cancel error or failure event is sent.
				String errorMessage = null;
				@StringRes int message = response.getHumanizedMessageResource();

				// The session type name from the response is used when it exists; otherwise the
				// visit's own name is used.
				String name = response.getAppointment() == null ||
						response.getAppointment().getSessionType() == null ?
						visit.getName() :
						response.getAppointment().getSessionType().getName();

				switch (message) {
					case R.string.appointment_error_default:
						errorMessage = Application.getInstance().getString(message, name, response.getErrorString());
						break;
					case R.string.appointment_invalid_time:
						errorMessage = Application.getInstance().getString(message);
						break;
					case R.string.appointment_late_cancel_warning_msg:
						if (getCallback() != null) {
							getCallback().showErrorResource(message);
						}
						break;
					case R.string.appointment_no_payment:
						// Payment is required
						errorMessage = Application.getInstance().getString(message, name);

						break;
					case R.string.appointment_late_cancel_no_visits:
						Session session = Session.getInstance(Application.getInstance());

						String appName = Application.getInstance().getString(R.string.app_name);

						// When the gym has no contact details, the app name is shown as the
						// contact instead.
						String contact = session.getGymInfo() != null && session.getGymInfo().getContact() != null ? session.getGymInfo().getContact().getTitle() : appName;
						errorMessage = Application.getInstance().getString(R.string.appointment_late_cancel_no_visits, name, contact);
						break;
					case R.string.class_error_client_already_booked:
						errorMessage = Application.getInstance().getString(message);
						break;
					default:
						// 0
						errorMessage = "";
						break;
					}

				if (errorMessage != null) {

					params.put("ErrorMessage", errorMessage);
					// Display an error
					ApiException ex = StringUtils.isEmpty(errorMessage) ? null : new ApiException(errorMessage);
					// An empty message becomes a null exception, so the callback can tell that no
					// text is available.
					if (getCallback() != null) {
						getCallback().onCancelError(ex);
					}
					AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Cancelled",
							new Object[]{
									"Booking Type", "Appointment",
									"Appointment ID", visit.getAppointmentID(),
									"Is late cancel", isLateCancel,
									"Error", true
							});
				}
			}

			// The legacy event is sent for every response that reaches this listener, whether it
			// succeeded or failed. It carries ErrorMessage only when an error was reported.
			AnalyticsTracker.getInstance().trackLegacyEvent("AddOrUpdateAppointmentsCancel", params);
		});


		// Loading is set before the enqueue so that isLoading is already true while the request is
		// pending.
		setLoading(true);
		bookingRequest.enqueue();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleanup domains that are running
		if (visitDomain != null) {
			// The late-cancel controller is destroyed on detach. The next loadVisit then builds a
			// new one.
			visitDomain.onDestroy();
			visitDomain = null;
		}
	}

	/*
	 * Getters
	 */

	@Override
	public boolean isLoading() {
		// Loading while the base domain is loading or a late cancel check
		// is still loading
		return super.isLoading() || (visitDomain != null && visitDomain.isLoading());
	}

	/*
	 * Booking/Cancelling
	 */

	@Override
	protected void submit() {
		// The base class calls this once the account check passes and legal terms are shown.
		// Because resourcesRequest is cleared after it answers, a second submit without a new
		// bookWithResources asks the user to retry.
		if (resourcesRequest != null) {
			setLoading(true);
			resourcesRequest.enqueue();
		} else {
			setLoading(false);
			if (getCallback() != null) {
				ApiException ex = new ApiException(Application.getInstance().getString(R.string.retry));
				getCallback().onError(ex);
			}
		}
	}

	public void loadVisit(Visit visit, VisitCancelController.VisitCancelListener listener) {
		if (visitDomain == null) {
			visitDomain = new VisitCancelController();
		}
		visitDomain.setListener(listener);

		// One controller is reused across calls. The listener is replaced each time, so only the
		// latest caller hears the cancel status.
		visitDomain.loadCancelStatus(visit.getId(), visit.getLocation().getSiteId());

	}

	/**
	 * Method to cancel a visit.
	 * @param visit The visit to cancel
	 * @param isLateCancel Is this via late cancel
	 */
	public void cancelVisit(Visit visit, Boolean isLateCancel) {
		sendCancelRequest(visit, isLateCancel);
	}

	/**
	 * Prepares the request for resources which are needed in order to
	 * schedule appointments.
	 * @param item          The schedule item
	 * @param bookingTime   The start of the appointment
	 * @param notes         Notes for the booking
	 */
	private void requestResources(final ScheduleItem item, final Date bookingTime, final String notes) {
		Integer sessionTypeId = item.getSessionType().getId();
		Date endDateTime = item.getEndDateTime();

		if (item.getSessionType().getDefaultTimeLength() != null) {
			// The default length is in minutes and is converted to milliseconds. For example, 45
			// gives 2,700,000 ms, so a 10:00 booking ends at 10:45. Without a default length, the
			// schedule item's own end time is used.
			long timeLength = item.getSessionType().getDefaultTimeLength() * 60 * 1000;
			endDateTime = new Date(bookingTime.getTime() + timeLength);
		}

		// Request needed resources
		resourcesRequest = new ResourcesRequest(bookingTime, endDateTime, sessionTypeId, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				resourcesRequest = null;

				setLoading(false);
				if (getCallback() != null) {
					getCallback().onError(error);
				}

			}
		}, response -> {
			// The field is cleared before booking. The first resource returned is used, and null
			// is passed when the session type needs no resource.
			resourcesRequest = null;

			// Use the first resource, or null if none are required
			Integer resourceId = response.getResources().size() > 0 ?
					response.getResources().get(0).getId() :
					null;

			// Once we've completed the fetch of resources, we can begin to
			// book the appointment
			bookAppointment(item, resourceId, bookingTime, notes);


		});
	}

	/**
	 * Finds active session times
	 * 
	 * @param item
	 *            The staff session type
	 */
	public void loadSessionTimes(ScheduleItem item) {
		// Cancel any previous request.
		if (timesRequest != null) {
			// Only the latest lookup delivers times, so a slow earlier response cannot replace
			// newer results.
			timesRequest.cancel();
		}

		Integer sessionTypeId = item.getSessionType().getId();
		Date start = item.getStartDateTime();
		// The search window ends at the item's bookable end rather than its plain end time.
		Date end = item.getBookableEndDateTime();

		timesRequest = new ActiveSessionTimesRequest(sessionTypeId, start, end, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				timesRequest = null;

				setLoading(false);
				if (getCallback() != null) {
					getCallback().onTimesError(error);
				}

			}
		}, response -> {
			timesRequest = null;

			setLoading(false);
			if (getCallback() != null) {
				getCallback().onTimesLoaded(response.getTimes());
			}

		});

		setLoading(true);
		timesRequest.enqueue();
	}

	/**
	 * Requests an appointment
	 * 
	 * @param item
	 *            The item to be booked
 * @param notes Notes to confirm the booking with
	 */
	protected void bookAppointment(final ScheduleItem item, Integer resourceId, final Date bookingTime, final String notes) {
		Long staffId = item.getStaff().getId();
		Integer sessionTypeId = item.getSessionType().getId();
		Context context = Application.getInstance();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean isEmailConfirmationEnabled = sharedPreferences.getBoolean(context.getString(R.string.preference_key_email_confirmation), true);

		// If the schedule item has no location, the current site's location id is used, converted
		// with Integer.valueOf.
		Integer locationId = item.getLocation() != null ? item.getLocation().getId() : Integer.valueOf(Session.getInstance(Application.getInstance()).getSite().getLocationid());

		bookingRequest = new AppointmentRequest(locationId, staffId, resourceId, sessionTypeId, bookingTime, notes, isEmailConfirmationEnabled, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				bookingRequest = null;

				setLoading(false);
				if (getCallback() != null) {
					getCallback().onError(error);
				}
				AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked",
						new Object[]{
								"Booking Type", "Appointment",
								"Booking status", "Failure",
								"Appointment Type ID", sessionTypeId,
								"Is waitlist", false,
								"Error", true
						});
			}

		}, response -> {
			bookingRequest = null;
			setLoading(false);

			// Means we've had a result (could be a failure or
			// success)

			// Track the event:
			Map<String, String> params = new HashMap<String, String>();
			params.put("staffID", String.valueOf(staffId));
			params.put("sessionTypeID", String.valueOf(sessionTypeId));
			// The start time is logged with Date.toString, which uses the device's default time
			// zone.
			params.put("startDateTime", bookingTime.toString());
			params.put("API response Status", response.getStatus());

			if (response.isSuccess()) {
				if (getCallback() != null) {
					getCallback().onAppointmentBooked(response.getAppointment());
				}
				AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked",
						new Object[]{
								"Booking Type", "Appointment",
								"Booking status", "Success",
								"Appointment Type ID", sessionTypeId,
								"Is waitlist", false,
								"Error", false

						});
			} else {
				params.put("ErrorMessage", response.getMessage());
				// Failure:
				@StringRes int message = response.getHumanizedMessageResource();
				switch (message) {
				// When payment is required, no error is raised. Instead a local appointment is
				// built from the schedule item so the payment screen has the session, staff,
				// times, notes and location.
				case R.string.appointment_no_payment:
					// Payment is required
					if (getCallback() != null) {
						// Create pseudo appointment from
						// ScheduleItem
						Appointment appointment = new Appointment();
						appointment.setSessionType(item.getSessionType());
						appointment.setStaff(item.getStaff());
						appointment.setStartDateTime(bookingTime);

						if (item.getSessionType() != null && item.getSessionType().getDefaultTimeLength() != null) {
							Calendar time = Calendar.getInstance();
							time.setTime(bookingTime);
							// The end time is the start plus the default length in minutes, for
							// example 10:00 plus 60 gives 11:00. Without a default length, the end
							// time stays unset.
							time.add(Calendar.MINUTE, item.getSessionType().getDefaultTimeLength());
							appointment.setEndDateTime(time.getTime());
						}

						appointment.setNotes(notes);
						appointment.setLocation(item.getLocation());
						if (getCallback() != null) {
							getCallback().onPaymentRequired(appointment);
						}
					}
					break;
				default:
					// Display an error
				String errorMessage;

					if (message == R.string.appointment_error_default) {
						// Unlike cancelling, which falls back to the visit name, booking uses an
						// empty name when the response has no session type.
						String name = response.getAppointment() == null ||
								response.getAppointment().getSessionType() == null ?
								"" :
								response.getAppointment().getSessionType().getName();

						errorMessage = Application.getInstance().getString(message, name, response.getErrorString());
					} else if (message == R.string.appointment_invalid_time) {
						errorMessage = Application.getInstance().getString(R.string.appointment_invalid_time);
					} else {
						errorMessage = Application.getInstance().getString(message);
					}

					if (getCallback() != null) {
						getCallback().onError(new ApiException(errorMessage));
					}
					AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked",
							new Object[]{
									"Booking Type", "Appointment",
									"Booking status", "Failure",
									"Appointment Type ID", sessionTypeId,
									"Is waitlist", false,
									"Error", true
							});
					break;

				}

			}

			// Like the cancel path, every response that reaches this listener sends this legacy
			// event with the staff, session type, start time and API status.
			AnalyticsTracker.getInstance().trackLegacyEvent("AddOrUpdateAppointments", params);
		});

		setLoading(true);
		bookingRequest.enqueue();
	}

	/**
	 * Main function to be called to schedule an appointment.
	 * @param item The schedule item
	 * @param bookingTime The start of the appointment
	 * @param notes Notes for the booking
	 */
	public void bookWithResources(ScheduleItem item, Date bookingTime, String notes) {
		// The order matters: the resources request must exist before verifyAndStart, which may
		// call submit, or submit reports a retry error.
		requestResources(item, bookingTime, notes);
		verifyAndStart();
	}

	/*
	 * Callback
	 */

	public interface AppointmentCallback extends ViewCallback {
		void onAppointmentCancelled(Appointment appointment);

		void onAppointmentBooked(Appointment appointment);

		void onPaymentRequired(Appointment appointment);

		/**
		 * Called only for the late-cancel warning, with the string resource itself instead of a
		 * formatted message.
		 */
		void showErrorResource(@StringRes int errorResource);

		/**
		 * The exception may be null when the server gave a failure status that maps to no message.
		 */
		void onCancelError(Exception e);

		void onTimesError(Exception e);

		/**
		 * Receives the times from loadSessionTimes, after loading has been cleared.
		 */
		void onTimesLoaded(List<Time> times);
	}

}
