package app.api.util;

import com.mindbodyonline.android.util.time.FastDateFormat;

import java.util.Locale;

/**
 * Date formats of the Connect API's query strings.
 */
public final class ApiDateFormats {

    public static final FastDateFormat QUERY_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private ApiDateFormats() {
    }
}
