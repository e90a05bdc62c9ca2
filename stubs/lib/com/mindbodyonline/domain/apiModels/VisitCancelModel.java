// Stand-in for the maker's domain model: whether a visit can be cancelled (an index into VisitCancelStatus).
package com.mindbodyonline.domain.apiModels;

public class VisitCancelModel {

    public int isCancellable;
}
