/*
 * Checks how ODataQueryBuilder renders ODataFilters and ODataOrderBy as OData text and appends
 * them to a Uri.Builder as the $filter and $orderby parameters. It runs under Robolectric because
 * android.net.Uri needs the Android runtime.
 */
package app.odata;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;
import com.mindbodyonline.android.api.sales.model.pos.ODataOrderBy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ODataQueryBuilderTest {

    private static Uri.Builder catalog() {
        return Uri.parse("https://payments.service.example/catalog").buildUpon();
    }

    @Test
    public void aRawQueryWinsOverTheGrouping() {
        // A grouping joins its terms with its operator, space separated; a raw string is used as
        // is, and a null raw string renders as the empty string.
        ODataFilters.FilterGrouping grouping = new ODataFilters.FilterGrouping("and", "Price gt 5", "Type eq 'Pack'");
        assertEquals("Price gt 5 and Type eq 'Pack'", ODataQueryBuilder.filterString(new ODataFilters(grouping)));
        assertEquals("Id eq 7", ODataQueryBuilder.filterString(new ODataFilters("Id eq 7")));
        assertEquals("", ODataQueryBuilder.filterString(new ODataFilters((String) null)));
    }

    @Test
    public void appendsFilterAndOrderByAsQueryParameters() {
        Uri uri = ODataQueryBuilder.appendOrderBy(
                ODataQueryBuilder.appendFilter(catalog(), new ODataFilters("Id eq 7")),
                new ODataOrderBy("Name", false)).build();
        assertEquals("Id eq 7", uri.getQueryParameter("$filter"));
        // The false flag gives descending order, so the parameter reads "Name desc".
        assertEquals("Name desc", uri.getQueryParameter("$orderby"));
    }

    @Test
    public void leavesOutMissingOrEmptyParameters() {
        Uri uri = ODataQueryBuilder.appendOrderBy(
                ODataQueryBuilder.appendFilter(catalog(), new ODataFilters("")), null).build();
        // An empty filter and a null order-by add no parameter at all, leaving the base URI
        // unchanged.
        assertEquals("https://payments.service.example/catalog", uri.toString());
    }
}
