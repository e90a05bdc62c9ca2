/*
 * Gathers the data a Session needs by sending four independent API requests and a site-location
 * lookup, each of which counts down one shared latch of five whether it succeeds or fails. Success
 * callbacks write their results into the session, and error callbacks record an ApiException built
 * with the earlier error. After everything is queued, a background thread waits up to ten seconds
 * on the latch, then posts to the main looper and reports either the error or the session.
 * requestClientInfo is a separate refresh that reports through onUpdated on success and through
 * the same wait-and-report path on failure.
 */
package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.os.Looper;

import app.api.request.ApiManager;
import app.api.request.RequestManager;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.api.request.GymInfoRequest;
import com.weldaza.fma.api.request.client.ClientAlertsRequest;
import com.weldaza.fma.api.request.client.ClientModeTabsRequest;
import com.weldaza.fma.api.request.client.LocationSettingsRequest;
import com.weldaza.fma.soap.api.requests.LocationsRequest;
import com.mindbodyonline.domain.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This is a small presenter class that does the legwork of
 * loading data for the Session.
 * <p>
 * Several independent API calls are grouped together here and their results
 * are reported to a single listener.
 */
public class SiteInfoLoader extends BasePresenter {

    /**
     * onLoaded and onError are delivered from awaitLoads through the main-looper handler, so they
     * run on the UI thread.
     */
    public interface LoadListener {
        void onLoaded(Session session);
        void onUpdated(Session session);
        void onError(Exception error);
    }

    private Session session;
    private LoadListener listener;
    /**
     * Bound to the main looper so that results from the waiting thread reach the listener on the
     * UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by every callback. startLoading must create it before any request can complete. The
     * requestClientInfo failure paths replace it with an already-open latch.
     */
    private CountDownLatch loadLatch;

    private GymInfoRequest clientInfoRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private ClientModeTabsRequest clientModeTabsRequest;
    private ClientAlertsRequest clientAlertsRequest;
    private LocationsRequest locationsRequest;

    /**
     * Null means no failure. It is set from error callbacks and reset only at the start of
     * requestClientInfo.
     */
    private Exception loadError;

    public SiteInfoLoader(Session session, LoadListener listener) {
        this.session = session;
        this.listener = listener;
    }

    /**
     * A locationId other than -1 limits the session to that one cached location. With -1, all of
     * the site's locations are stored, and one is chosen only if exactly one exists. For example,
     * with two locations the location id becomes 0. This method counts down the location slot
     * once.
     */
    private void applyLocation(int siteId, int locationId) {
        Location location = null;
        if (locationId != -1) {
            location = ApiManager.getInstance().getLocation(siteId, locationId);
            session.setLocations(Arrays.asList(location));
        } else {
            List<Location> locations = ApiManager.getInstance().getLocations(siteId);
            session.setLocations(locations);
            if (locations.size() == 1) {
                location = locations.get(0);
            }
        }

        if (location != null) {
            session.setLocationId(location.getId());
        } else {
            session.setLocationId(0);
        }

        loadLatch.countDown();
    }

    private void requestLocations() {
        if (locationsRequest != null) {
            locationsRequest.cancel();
        }
        // Cancelling the previous request keeps one request of each kind in flight. Both callbacks
        // count down so the waiting thread is not held until the timeout.
        locationsRequest = new LocationsRequest(error -> {
            loadError = new ApiException(error.getMessage(), loadError);
            loadLatch.countDown();
        }, response -> {
            // Copying into a fresh list means a null list in the response is stored as an empty
            // list.
            ArrayList<com.weldaza.fma.model.Location> locations = new ArrayList<>();
            if (response.getLocations() != null) {
                locations.addAll(response.getLocations());
            }

            session.setStudioLocations(locations);
            loadLatch.countDown();
        });
        locationsRequest.enqueue();
    }

    private void requestClientAlerts() {
        if (clientAlertsRequest != null) {
            clientAlertsRequest.cancel();
        }

        clientAlertsRequest = new ClientAlertsRequest(error -> {
            loadError = new ApiException(error.getMessage(), loadError);
            loadLatch.countDown();
        }, response -> {
            ArrayList<ClientAlert> alerts = new ArrayList<>();
            if (response.getClientAlerts() != null) {
                alerts.addAll(response.getClientAlerts());
            }

            session.setClientAlerts(alerts);
            loadLatch.countDown();
        });
        clientAlertsRequest.enqueue();
    }

    private void requestClientModeTabs() {
        if (clientModeTabsRequest != null) {
            clientModeTabsRequest.cancel();
        }

        clientModeTabsRequest = new ClientModeTabsRequest(error -> {
            loadError = new ApiException(error.getMessage(), loadError);
            loadLatch.countDown();
        }, response -> {
            session.setMboTabs(response.getMboTabs());
            loadLatch.countDown();
        });
        clientModeTabsRequest.enqueue();
    }

    private void requestLocationSettings() {
        if (locationSettingsRequest != null) {
            locationSettingsRequest.cancel();
        }

        locationSettingsRequest = new LocationSettingsRequest(error -> {
            loadError = new ApiException(error.getMessage(), loadError);
            loadLatch.countDown();
        }, response -> {
            session.setLocationSettings(response.getLocationSettings());
            loadLatch.countDown();
        });
        locationSettingsRequest.enqueue();
    }

    /**
     * await returns once all five counts are down or after ten seconds, whichever comes first.
     * Both cases continue to the same report step.
     */
    private void awaitLoads() {
        new Thread(() -> {
            try {
                loadLatch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                loadError = new ApiException(ie.getMessage(), loadError);
            }

            // The report is posted to the main thread. If the listener is null, the result is
            // dropped.
            mainHandler.post(() -> {
                if (listener != null) {
                    if (loadError != null) {
                        listener.onError(loadError);
                    } else {
                        listener.onLoaded(session);
                    }
                }
            });
        }).start();
    }

    /**
     * A siteId of 0 means there is no site, so only the latch slot is released. Cached locations
     * are used directly. Otherwise the site service fetches them, adds them to the ApiManager
     * cache, and then applies them. On a fetch failure, the location id falls back to 0. Each path
     * counts down exactly once.
     */
    public void loadSite(int siteId, int locationId) {
        if (siteId != 0) {
            if (ApiManager.getInstance().hasLocations(siteId)) {
                applyLocation(siteId, locationId);
            } else {
                RequestManager.getInstance().getSiteService().getLocations(siteId, locations -> {
                    ApiManager.getInstance().addLocations(Arrays.asList(locations));
                    applyLocation(siteId, locationId);
                }, error -> {
                    core.logging.Logger.logError(error, "Unable to get locations for siteId %d", siteId);
                    session.setLocationId(0);
                    loadLatch.countDown();
                });
            }
        } else {
            loadLatch.countDown();
        }
    }

    /**
     * Cancels each request this loader may have outstanding, including the client-info refresh.
     */
    @Override
    public void cancelRequests() {
        if (clientInfoRequest != null) {
            clientInfoRequest.cancel();
        }

        if (locationSettingsRequest != null) {
            locationSettingsRequest.cancel();
        }

        if (clientModeTabsRequest != null) {
            clientModeTabsRequest.cancel();
        }

        if (clientModeTabsRequest != null) {
            clientModeTabsRequest.cancel();
        }

        if (clientAlertsRequest != null) {
            clientAlertsRequest.cancel();
        }

        if (locationsRequest != null) {
            locationsRequest.cancel();
        }
    }

    public void startLoading() {
        // one count for each of the four requests plus one for the site's locations
        loadLatch = new CountDownLatch(5);
        requestLocationSettings();
        requestClientModeTabs();
        requestClientAlerts();
        requestLocations();
        // Without a selected site, the location slot is released here so the count can still reach
        // zero.
        if (session.getSelectedSite() != null) {
            loadSite(session.getSelectedSite().getSiteId(), session.getSelectedSite().getSiteLocationId());
        } else {
            loadLatch.countDown();
        }

        // Started after every request is queued. Counts released before the thread begins waiting
        // are kept by the latch.
        awaitLoads();
    }


    public void requestClientInfo(String siteId) {
        core.logging.Logger.log("Requesting Info for: %s", siteId);
        // Clearing the earlier error keeps past failures from turning this refresh into an error.
        loadError = null;

        if (clientInfoRequest != null) {
            clientInfoRequest.cancel();
        }

        clientInfoRequest = new GymInfoRequest(siteId, session,
            response -> {
                // The refresh counts as successful only when the response carries a contact with a
                // non-null siteid.
                boolean success = response.getContact() != null && response.getContact().getSiteid() != null;
                if (success) {
                    if (listener != null) {
                        listener.onUpdated(session);
                    }
                } else {
                    loadError = new ApiException();
                    // A zero-count latch lets awaitLoads return at once, so onError is posted
                    // without waiting.
                    loadLatch = new CountDownLatch(0);
                    awaitLoads();
                }
            },
            error -> {
                // The request's own error is passed on as is, replacing any earlier error.
                loadError = error;
                loadLatch = new CountDownLatch(0);
                awaitLoads();
            });
        clientInfoRequest.addToQueue();
    }
}
