// Stand-in for the maker's domain model: the body that books the member into a class.
package com.mindbodyonline.domain.apiModels;

public class AddClientToClassModel {

    private final long classId;

    public AddClientToClassModel(long classId) {
        this.classId = classId;
    }
}
