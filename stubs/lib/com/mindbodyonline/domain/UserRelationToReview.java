// Stand-in for the maker's domain model, as the Connect API answers it.
package com.mindbodyonline.domain;

public class UserRelationToReview {
}
