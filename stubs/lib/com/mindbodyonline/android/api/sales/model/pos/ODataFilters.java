// Stand-in for the sales API's OData filter model: a raw query, or a grouping of filter expressions.
package com.mindbodyonline.android.api.sales.model.pos;

public class ODataFilters {

    private final String rawQuery;
    private final FilterGrouping filterGrouping;

    public ODataFilters(String rawQuery) {
        this(rawQuery, null);
    }

    public ODataFilters(FilterGrouping filterGrouping) {
        this(null, filterGrouping);
    }

    private ODataFilters(String rawQuery, FilterGrouping filterGrouping) {
        this.rawQuery = rawQuery;
        this.filterGrouping = filterGrouping;
    }

    public String getRawQuery() {
        return rawQuery;
    }

    public FilterGrouping getFilterGrouping() {
        return filterGrouping;
    }

    /** Expressions such as {@code Price gt 5} joined by one logical operator. */
    public static class FilterGrouping {

        private final String operator;
        private final String[] expressions;

        public FilterGrouping(String operator, String... expressions) {
            this.operator = operator;
            this.expressions = expressions;
        }

        public String toFilterString() {
            return String.join(" " + operator + " ", expressions);
        }
    }
}
