package app.api.request;

import com.mindbodyonline.domain.Rating;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The member's own reviews, by the visit they review, as last fetched from the Connect API.
 */
public class RatingCache {

    private static final long STALE_AFTER_MS = TimeUnit.MINUTES.toMillis(5);

    private final Map<Long, Rating> ratingsByVisit = new HashMap<>();
    private long cachedAt;

    /** Whether the reviews were never fetched or were fetched too long ago. */
    public synchronized boolean isStale() {
        return cachedAt == 0 || System.currentTimeMillis() - cachedAt > STALE_AFTER_MS;
    }

    /** Replaces the cached reviews with the member's full list. */
    public synchronized void cacheRatings(Rating[] ratings) {
        ratingsByVisit.clear();
        if (ratings != null) {
            for (Rating rating : ratings) {
                ratingsByVisit.put(rating.getVisitId(), rating);
            }
        }
        cachedAt = System.currentTimeMillis();
    }

    /** The member's review of the visit, or null when there is none. */
    public synchronized Rating getRating(long visitId) {
        return ratingsByVisit.get(visitId);
    }

    public synchronized void clear() {
        ratingsByVisit.clear();
        cachedAt = 0;
    }
}
