// Stand-in for the maker's domain model: the body of a new review.
package com.mindbodyonline.domain.apiModels;

public class VisitReview {

    // A review of one visit
    private long visitId;
    private int rating;
    private String reviewText;

    public VisitReview() {
    }

    public VisitReview(long visitId, int rating, String reviewText) {
        this.visitId = visitId;
        this.rating = rating;
        this.reviewText = reviewText;
    }
}
