package app.api.request;

import com.mindbodyonline.domain.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app has already fetched from the Connect API for the session.
 */
public class ApiManager {

    private static ApiManager instance;

    private final Map<Integer, List<Location>> locationsBySite = new HashMap<>();

    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    /** Forgets everything, as on logout. */
    public synchronized void clear() {
        locationsBySite.clear();
    }

    public synchronized boolean hasLocations(int siteId) {
        return locationsBySite.containsKey(siteId);
    }

    public synchronized void addLocations(List<Location> locations) {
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
        return site == null ? new ArrayList<>() : site;
    }

    public synchronized Location getLocation(int siteId, int locationId) {
        for (Location location : getLocations(siteId)) {
            if (location.getId() == locationId) {
                return location;
            }
        }
        return null;
    }
}
