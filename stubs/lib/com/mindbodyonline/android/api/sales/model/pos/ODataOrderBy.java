// Stand-in for the sales API's OData ordering: one field, ascending or descending.
package com.mindbodyonline.android.api.sales.model.pos;

public class ODataOrderBy {

    private final String field;
    private final boolean ascending;

    public ODataOrderBy(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public String build() {
        return field + (ascending ? " asc" : " desc");
    }
}
