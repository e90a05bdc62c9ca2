/*
 * Session-wide store of fetched data, reached through one lazily created instance plus two static
 * helpers, the rating cache and the site service. Locations are grouped by site in memory. Gift
 * cards persist as one JSON list in private preferences, so they outlive the process. User-site
 * and studio set-up calls are forwarded to RequestManager or to SOAP requests, with arrays adapted
 * to lists for the listeners. clear() empties the locations and the rating cache, but stored gift
 * cards stay.
 */
package app.api.request;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.domain.LiabilityRelease;
import com.mindbodyonline.domain.Location;
import com.mindbodyonline.domain.UserSite;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.soap.api.requests.ClientReferralTypesRequest;
import com.weldaza.fma.soap.api.requests.RequiredClientFieldsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app has already fetched from the Connect API for the session.
 */
public class ApiManager {

    private static ApiManager instance;
    /**
     * Static and built at class load, so the same cache is shared whether or not getInstance was
     * ever called.
     */
    private static final RatingCache ratingCache = new RatingCache();
    private static final SiteService siteService = new SiteService();

    /**
     * Keyed by each Location's getSiteId(); lists exist only for sites that received at least one
     * location.
     */
    private final Map<Integer, List<Location>> locationsBySite = new HashMap<>();

    /**
     * Synchronized on the class so two threads racing on first use cannot create two instances.
     */
    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /** The member's own reviews. */
    public static RatingCache getRatingCache() {
        return ratingCache;
    }

    /** The studio's set-up for new and existing clients. */
    public static SiteService getSiteService() {
        return siteService;
    }

    /** Forgets everything, as on logout. */
    public synchronized void clear() {
        locationsBySite.clear();
        ratingCache.clear();
    }

    /** The sites the signed-in member belongs to. */
    public void loadUserSites(Response.Listener<List<UserSite>> listener, Response.ErrorListener errorListener) {
        // Arrays.asList gives a fixed-size list backed by the array, so listeners cannot add to or
        // remove from it.
        RequestManager.getInstance().getUserService().getUserSites(
                sites -> listener.onResponse(Arrays.asList(sites)), errorListener);
    }

    /** Cancels the requests the screen started. */
    public void cancelUpdate(Activity activity) {
        // Volley's cancelAll(tag) cancels only queued requests whose tag equals this activity.
        RequestManager.getInstance().getQueue().cancelAll(activity);
    }

    public synchronized boolean hasLocations(int siteId) {
        // Adding an empty list creates no entry, so this stays false for that site.
        return locationsBySite.containsKey(siteId);
    }

    public synchronized void addLocations(List<Location> locations) {
        // Locations are appended without checking for duplicates, so adding the same list twice
        // stores each location twice under its site.
        for (Location location : locations) {
            List<Location> site = locationsBySite.get(location.getSiteId());
            if (site == null) {
                site = new ArrayList<>();
                locationsBySite.put(location.getSiteId(), site);
            }
            site.add(location);
        }
    }

    public synchronized List<Location> getLocations(int siteId) {
        List<Location> site = locationsBySite.get(siteId);
        // Returns the cached list itself, so changes to it change the cache. The empty list for an
        // unknown site is not stored, so hasLocations stays false.
        return site == null ? new ArrayList<>() : site;
    }

    public synchronized Location getLocation(int siteId, int locationId) {
        // Linear scan that returns the first match, or null when the site is unknown or no
        // location has that id.
        for (Location location : getLocations(siteId)) {
            if (location.getId() == locationId) {
                return location;
            }
        }
        return null;
    }

    // region gift cards the member added on this device, by number, site and member
    private SharedPreferences giftCardStore() {
        return Application.getInstance().getSharedPreferences("FMAPref", Activity.MODE_PRIVATE);
    }

    private synchronized List<GiftCard> allGiftCards() {
        // No saved key means no cards yet, which gives an empty mutable list.
        String json = giftCardStore().getString("ApiManager.GIFT_CARDS", null);
        // The TypeToken keeps the generic List<GiftCard> type for Gson, which would otherwise not
        // know the element class.
        return json == null ? new ArrayList<>() : new Gson().fromJson(json, new TypeToken<List<GiftCard>>() { }.getType());
    }

    private synchronized void storeGiftCards(List<GiftCard> cards) {
        // The whole list is rewritten under one key; apply() writes to disk in the background.
        giftCardStore().edit().putString("ApiManager.GIFT_CARDS", new Gson().toJson(cards)).apply();
    }

    private static boolean sameCard(GiftCard a, GiftCard b) {
        // Site IDs are compared as text through String.valueOf. A null card number on the left
        // side throws.
        return a.getNumber().equals(b.getNumber()) && String.valueOf(a.getSiteID()).equals(String.valueOf(b.getSiteID()))
                && a.getUserId() == b.getUserId();
    }

    public synchronized List<GiftCard> getGiftCards(int siteId, int userId) {
        List<GiftCard> cards = new ArrayList<>();
        for (GiftCard card : allGiftCards()) {
            // For example, siteId 42 becomes "42" and matches a card whose site ID text is "42"
            // and whose user id equals userId.
            if (String.valueOf(siteId).equals(card.getSiteID()) && card.getUserId() == userId) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** Adds the card, or replaces the stored one with the same number, site and member. */
    public synchronized void saveGiftCard(GiftCard giftCard) {
        List<GiftCard> cards = allGiftCards();
        // Removing before adding keeps at most one card per number, site and member, and a
        // replaced card moves to the end of the list.
        removeFrom(cards, giftCard);
        cards.add(giftCard);
        storeGiftCards(cards);
    }

    public synchronized void removeGiftCard(GiftCard giftCard) {
        List<GiftCard> cards = allGiftCards();
        // When no stored card matches, the unchanged list is still written back.
        removeFrom(cards, giftCard);
        storeGiftCards(cards);
    }

    private static void removeFrom(List<GiftCard> cards, GiftCard giftCard) {
        // Removing through the iterator avoids ConcurrentModificationException and removes every
        // matching entry, not just the first.
        for (Iterator<GiftCard> stored = cards.iterator(); stored.hasNext(); ) {
            if (sameCard(stored.next(), giftCard)) {
                stored.remove();
            }
        }
    }
    // endregion

    /** The studio's set-up calls that screens for new and existing clients make. */
    public static class SiteService {

        public void fetchLiabilityRelease(Integer siteId, Response.Listener<LiabilityRelease> listener,
                                          Response.ErrorListener errorListener) {
            RequestManager.getInstance().getSiteService().getLiabilityRelease(siteId, listener, errorListener);
        }

        public void fetchRequiredFields(Integer siteId, Response.Listener<GetRequiredClientFieldsResponse> listener,
                                        Response.ErrorListener errorListener) {
            // Builds a SOAP request and enqueues it directly instead of going through
            // RequestManager.
            new RequiredClientFieldsRequest(errorListener, listener).enqueue();
        }

        public void fetchReferralTypes(Integer siteId, Response.Listener<GetClientReferralTypesResponse> listener,
                                       Response.ErrorListener errorListener) {
            new ClientReferralTypesRequest(errorListener, listener).enqueue();
        }

        public void fetchCountries(Response.Listener<List<WorldRegionCountry>> listener,
                                   Response.ErrorListener errorListener) {
            // Like loadUserSites, this wraps the country array as a fixed-size list before calling
            // the listener.
            RequestManager.getInstance().getUserService().getCountries(
                    countries -> listener.onResponse(Arrays.asList(countries)), errorListener);
        }

        public void fetchProvinces(WorldRegionCountry country, Response.Listener<List<WorldRegionProvince>> listener,
                                   Response.ErrorListener errorListener) {
            RequestManager.getInstance().getUserService().getProvinces(country,
                    provinces -> listener.onResponse(Arrays.asList(provinces)), errorListener);
        }
    }
}
