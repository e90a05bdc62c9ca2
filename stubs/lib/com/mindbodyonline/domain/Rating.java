// Stand-in for the maker's domain model: a member's review of a class.
package com.mindbodyonline.domain;

public class Rating {

    private long id;

    public long getId() {
        return id;
    }

    // The visit a review is for, its stars and its text
    private long visitId;
    private int rating;
    private String reviewText;

    public long getVisitId() {
        return visitId;
    }

    /** The stars given, 1 to 5. */
    public int getRating() {
        return rating;
    }

    public String getReviewText() {
        return reviewText;
    }
}
