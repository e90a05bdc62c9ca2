package app.odata;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;
import com.mindbodyonline.android.api.sales.model.pos.ODataOrderBy;
import com.mindbodyonline.android.util.time.FastDateFormat;

import java.util.Locale;

/**
 * Builds a valid OData url to query against the OData API.  Currently only filters and order by are supported.  Take care, there is limited validation here.
 */
public class ODataQueryBuilder {

    // Creates the OData timestamp format when the class is loaded.
    static {
        FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    public static Uri.Builder appendFilter(Uri.Builder builder, ODataFilters filters) {
        if (filters != null) {
            appendParameter(builder, "$filter", filterString(filters));
        }
        return builder;
    }

    public static String filterString(@NonNull ODataFilters filters) {
        String filterString = "";
        if (filters.getRawQuery() != null && !filters.getRawQuery().isEmpty()) {
            filterString = filters.getRawQuery();
        } else if (filters.getFilterGrouping() != null) {
            filterString = filters.getFilterGrouping().toFilterString();
        }
        return filterString;
    }

    public static Uri.Builder appendOrderBy(Uri.Builder builder, ODataOrderBy orderBy) {
        if (orderBy != null) {
            appendParameter(builder, "$orderby", orderBy.build());
        }
        return builder;
    }

    private static void appendParameter(Uri.Builder builder, String name, Object value) {
        String stringValue = String.valueOf(value);
        if (name != null && !name.isEmpty() &&
                value != null &&
                !stringValue.isEmpty() &&
                builder != null) {
            builder.appendQueryParameter(name, stringValue);
        }
    }
}
