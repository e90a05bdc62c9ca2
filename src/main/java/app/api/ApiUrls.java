/*
 * Builds endpoint URLs, HTTP header maps and OAuth token request bodies for the app's API calls.
 * Each URL method adds a path to one of the base URLs of the Environment held in the static
 * environment field, which is read when the method is called. The header builders stack on one
 * another. defaultHeaders supplies User-Agent, authHeaders and tokenHeaders add a Bearer
 * Authorization, the site variants add SiteId, and addConnectString adds a development-only
 * header. The two query-string builders add optional parameters one by one, and a hasParam flag
 * decides when to insert "&".
 */
package app.api;

import app.api.util.ApiDateFormats;
import app.session.SessionManager;

import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.UserAgentUtils;
import com.mindbodyonline.android.util.api.model.oauth.OAuthAccessToken;
import com.mindbodyonline.domain.SubscriberTokenModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.TokenModel;
import com.mindbodyonline.domain.apiModels.FacebookTokenModel;
import core.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Contains all of the URL methods for use with the API.
 */
public class ApiUrls {
    /**
     * Fixed-credential password-grant token models shared by all callers, using the same scope and
     * grant type strings as createToken.
     */
    public static final TokenModel engageUserToken = new TokenModel("engage_user", "<engage-user-password>", "urn:mboframeworkapi", "password");
    public static final TokenModel apiUserToken = new TokenModel("api_user", "<api-user-password>", "urn:mboframeworkapi", "password");
    /**
     * Starts as PRODUCTION. Methods read this field at each call rather than keeping a base URL,
     * so the current environment decides every host.
     */
    private static Environment environment = Environment.PRODUCTION;

    /**
     * Password-grant request built from an end user's own credentials.
     */
    public static TokenModel createToken(String userName, String password) {
        return new TokenModel(userName, password, "urn:mboframeworkapi", "password");
    }

    public static String userVisitUrl(long userId, long visitId) {
        // Locale.US keeps %d output in ASCII digits whatever the device locale, so user 42 and
        // visit 7 give "<base>rest/user/42/visits/7". The same holds for every formatted URL here.
        return String.format(Locale.US, "%srest/user/%d/visits/%d", environment.secureConnectUrl, userId, visitId);
    }

    /**
     * Token request that exchanges a Facebook access token, using the "facebooktoken" grant type
     * instead of "password".
     */
    public static FacebookTokenModel createFacebookToken(String facebookToken) {
        return new FacebookTokenModel(facebookToken, "urn:mboframeworkapi", "facebooktoken");
    }

    public static String userReviewsUrl(long userId) {
        return String.format(Locale.US, "%srest/user/%d/reviews", environment.secureConnectUrl, userId);
    }

    public static String userBillingInfoUrl(long userId) {
        return String.format(Locale.US, "%srest/user/%d/billinginfo", environment.secureConnectUrl, userId);
    }

    public static String engageCreateUrl() {
        return environment.secureConnectUrl + "rest/engage/create";
    }

    public static String userUrl() {
        return environment.secureConnectUrl + "rest/user";
    }

    public static String reviewStatusUrl(long reviewId) {
        return String.format(Locale.US, "%srest/reviews/%d/status", environment.secureConnectUrl, reviewId);
    }

    public static Environment getEnvironment() {
        return environment;
    }

    /**
     * The token endpoint is on the auth host, not the secure-connect host used by most other URLs.
     */
    public static String oauthTokenUrl() {
        return environment.authUrl + "issue/oauth2/token";
    }

    public static String userRootUrl() {
        return environment.secureConnectUrl + "rest/user";
    }

    public static String reviewUpvoteUrl(long reviewId) {
        return String.format(Locale.US, "%srest/reviews/%d/upvote", environment.secureConnectUrl, reviewId);
    }

    public static String liabilityReleaseSettingsUrl() {
        // Built on apiUrl, a different base from the rest/ endpoints.
        return environment.apiUrl + "Settings/LiabilityRelease";
    }

    public static String thirdPartyProviderLinkUrl() {
        return environment.secureConnectUrl + "rest/ThirdPartyProviderLink";
    }

    public static String serviceCategoriesUrl() {
        return environment.secureConnectUrl + "rest/servicecategory/fetchactive";
    }

    public static String syncProfileUrl() {
        return String.format(Locale.US, "%srest/user/SyncProfile", environment.secureConnectUrl);
    }

    public static String liabilityReleaseDocumentUrl() {
        return environment.apiUrl + "Documents/LiabilityRelease";
    }

    /**
     * Single source of the User-Agent value sent by defaultHeaders and basicAuthHeaders.
     */
    public static String userAgent() {
        return UserAgentUtils.getUserAgent();
    }

    public static String sitesUrl() {
        return String.format(Locale.US, "%srest/user/sites", environment.secureConnectUrl);
    }

    public static String changePasswordUrl() {
        // Uses the connectUrl base, unlike the secureConnectUrl paths around it.
        return environment.connectUrl + "Users/ChangeRequest/Password";
    }

    /**
     * Same password grant as createToken, but the SubscriberTokenModel also carries the subscriber
     * id.
     */
    public static TokenModel createSubscriberToken(String userName, String password, String subscriberId) {
        return new SubscriberTokenModel(userName, password, "urn:mboframeworkapi", "password", subscriberId);
    }

    public static String waitlistEntryUrl(long userId, long entryId) {
        return String.format(Locale.US, "%srest/user/%d/waitlist/%d", environment.secureConnectUrl, userId, entryId);
    }

    /**
     * Starts from defaultHeaders, so the map holds User-Agent, SiteId and a fixed client id
     * header, but no Authorization.
     */
    public static HashMap<String, String> engageHeaders(String siteId) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("SiteId", siteId);
        headers.put("Mb-Api-Client-Id", "<client-id>");
        return headers;
    }

    public static String countriesUrl() {
        return String.format(Locale.US, "%srest/worldregions/country", environment.secureConnectUrl);
    }

    public static String reviewUrl(long reviewId) {
        return String.format(Locale.US, "%srest/reviews/%d", environment.secureConnectUrl, reviewId);
    }

    public static String userSyncUrl(long userId) {
        return String.format(Locale.US, "%srest/user/%d/sync", environment.secureConnectUrl, userId);
    }

    public static String thirdPartySignUpUrl() {
        return environment.secureConnectUrl + "rest/ThirdPartyProviderLink/SignUp";
    }

    public static String userVerifyUrl(long userId) {
        return String.format(Locale.US, "%srest/user/%d/verify", environment.secureConnectUrl, userId);
    }

    public static String userVisitsVerifiedUrl(long userId) {
        // The checkVerified query is already part of the path, so any further parameters must be
        // joined with "&", not "?".
        return String.format(Locale.US, "%srest/user/%d/visits?checkVerified=true", environment.secureConnectUrl, userId);
    }

    public static String userUrlById(long userId) {
        return String.format(Locale.US, "%srest/user/%d", environment.secureConnectUrl, userId);
    }

    /**
     * Returns a new mutable map on every call, so callers such as engageHeaders and
     * basicAuthHeaders can add entries without affecting each other.
     */
    public static HashMap<String, String> defaultHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent());
        return headers;
    }

    public static String visitCancellableUrl(int userId, long visitId) {
        return String.format(Locale.US, "%srest/user/%d/isvisitcancellable/%d", environment.secureConnectUrl, userId, visitId);
    }

    /**
     * Built on authHeaders, so with no session token the result holds only SiteId.
     */
    public static HashMap<String, String> siteHeaders(String siteId) {
        HashMap<String, String> headers = authHeaders();
        headers.put("SiteId", siteId);

        return headers;
    }

    public static String reviewByIdUrl(long reviewId) {
        return String.format(Locale.US, "%srest/reviews/%d", environment.secureConnectUrl, reviewId);
    }

    public static String locationUrl() {
        return String.format(Locale.US, "%srest/Location/", environment.secureConnectUrl);
    }

    public static String reviewDownvoteUrl(long reviewId) {
        return String.format(Locale.US, "%srest/reviews/%d/downvote", environment.secureConnectUrl, reviewId);
    }

    /**
     * Reads the current session token. With no token the map comes back empty, with neither
     * Authorization nor connect-string. It starts from a new map rather than defaultHeaders, so it
     * carries no User-Agent, and neither do siteHeaders or engageSiteHeaders built on it.
     */
    public static HashMap<String, String> authHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        OAuthAccessToken token = SessionManager.getToken();
        if (token != null) {
            headers.put("Authorization", "Bearer " + token.getAccessToken());
            addConnectString(headers);
        }

        return headers;
    }

    public static String billingInfoUrl(long userId, long billingId) {
        return String.format(Locale.US, "%srest/user/%d/billinginfo/%d", environment.secureConnectUrl, userId, billingId);
    }

    public static HashMap<String, String> engageSiteHeaders(String siteId) {
        HashMap<String, String> headers = authHeaders();
        headers.put("SiteId", siteId);
        return headers;
    }

    public static HashMap<String, String> basicAuthHeaders() {
        HashMap<String, String> headers = defaultHeaders();
        // The Basic credentials come from the environment's basicAuthToken rather than the
        // session, so this works before any user has signed in.
        headers.put("Authorization", "Basic " + getEnvironment().basicAuthToken);
        headers.put("User-Agent", ApiUrls.userAgent());
        addConnectString(headers);
        return headers;
    }

    public static String waitlistUrl(long userId) {
        return String.format(Locale.US, "%srest/user/%d/waitlist", environment.secureConnectUrl, userId);
    }

    public static String usersByEmailUrl(String emailAddress) {
        String result = null;
        try {
            result = String.format(Locale.US, "%susers?email=%s", environment.apiUrl, URLEncoder.encode(emailAddress, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.logError(e, e.getMessage(), new Object[0]);
        }

        return result;
    }

    public static HashMap<String, String> siteIdHeaders(int siteId) {
        // Turns an int site id into text and defers to siteHeaders.
        return siteHeaders(String.valueOf(siteId));
    }

    /**
     * reviewTypeId is sent as the masterlocationid parameter, and pageIndex and pageSize become
     * pageindex and count.
     */
    public static String reviewsSearchUrl(int reviewTypeId, int pageIndex, int pageSize) {
        return String.format(Locale.US,
                "%srest/reviews?masterlocationid=%d&pageindex=%d&count=%d",
                environment.secureConnectUrl,
                reviewTypeId,
                pageIndex,
                pageSize);
    }

    public static String reviewsUrl() {
        return environment.secureConnectUrl + "rest/reviews";
    }

    public static String paymentStatusUrl(int classId, int userId) {
        return String.format(Locale.US, "%srest/class/%d/PaymentStatus/?userid=%d", environment.secureConnectUrl, classId, userId);
    }

    public static String provincesUrl(int countryId) {
        return String.format(Locale.US, "%srest/worldregions/country/%d/province", environment.secureConnectUrl, countryId);
    }

    /**
     * Adds each supplied filter in a fixed order, with hasParam putting "&" before every parameter
     * but the first. For example, locationId "12", userId 0, days 7, classIds {3, 4} and the rest
     * null give "<base>rest/class?locationId=12&count=7&ProgramIds=3&ProgramIds=4". When nothing
     * is supplied, the URL ends in a bare "?".
     */
    public static String classesUrl(String locationId, Integer pageIndex, Integer days, int[] classIds, Integer classId,
                                    Calendar startDate, Calendar endDate, int userId, Boolean includeRelatedPrograms) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US,
                "%srest/class?",
                environment.secureConnectUrl));
        boolean hasParam = false;
        // An empty location id, or "0", means no location filter.
        if (!StringUtils.isEmpty(locationId) && !"0".equals(locationId)) {
            builder.append(String.format(Locale.US,
                    "locationId=%s", locationId));
            hasParam = true;
        }
        // A non-positive user id is skipped, as is a null or non-positive day count below.
        if (userId > 0) {

            if (hasParam) {
                builder.append("&");
            }
            builder.append(String.format(Locale.US,
                    "userid=%d",
                    userId));
            hasParam = true;
        }
        if (days != null && days > 0) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append(String.format(Locale.US,
                    "count=%d",
                    days));
            hasParam = true;
        }
        if (classIds != null && classIds.length > 0) {
            // Each id becomes its own repeated ProgramIds parameter, not a comma-separated list.
            for (int value : classIds) {
                if (hasParam) {
                    builder.append("&");
                }
                builder.append(String.format(Locale.US,
                        "ProgramIds=%d",
                        value));
                hasParam = true;
            }

        }
        if (classId != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append(String.format(Locale.US,
                    "Id=%d",
                    classId));
            hasParam = true;
        }
        if (startDate != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append("startRange=");
            // Both ends of the range go through the shared query date format, so they appear in
            // the same text form.
            builder.append(ApiDateFormats.QUERY_DATE_FORMAT.format(startDate));
            hasParam = true;
        }
        if (endDate != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append("endRange=");
            builder.append(ApiDateFormats.QUERY_DATE_FORMAT.format(endDate));
            hasParam = true;
        }
        // This is the last parameter, so hasParam is not set after it. Any parameter appended
        // after this block would need the flag set here to be separated by "&".
        if (includeRelatedPrograms != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append("includeRelatedPrograms=");
            builder.append(includeRelatedPrograms);
        }
        return builder.toString();
    }

    /**
     * Uses the same scheme as classesUrl for enrollments. The location id is an int kept only when
     * above 0, and program and product ids repeat as ProgramIds and ProductIds. For example,
     * locationId 5, userId 9, productIds {2} and the rest null or empty give
     * "<base>rest/enrollment?locationId=5&userid=9&ProductIds=2".
     */
    public static String enrollmentsUrl(int locationId, Integer days, int[] programIds, Integer[] productIds, Integer enrollmentId,
                                        Calendar startDate, Calendar endDate, int userId) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US,
                "%srest/enrollment?",
                environment.secureConnectUrl));
        boolean hasParam = false;
        if (locationId > 0) {
            builder.append(String.format(Locale.US,
                    "locationId=%d", locationId));
            hasParam = true;
        }
        if (userId > 0) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append(String.format(Locale.US,
                    "userid=%d",
                    userId));
            hasParam = true;
        }
        if (days != null && days > 0) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append(String.format(Locale.US,
                    "count=%d",
                    days));
            hasParam = true;
        }
        if (programIds != null && programIds.length > 0) {
            for (int id : programIds) {
                if (hasParam) {
                    builder.append("&");
                }
                builder.append("ProgramIds=");
                builder.append(id);
                hasParam = true;
            }
        }
        if (productIds != null && productIds.length > 0) {
            for (int productId : productIds) {
                if (hasParam) {
                    builder.append("&");
                }
                builder.append("ProductIds=");
                builder.append(productId);
                hasParam = true;
            }
        }
        if (enrollmentId != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append("Id=");
            builder.append(enrollmentId);
            hasParam = true;
        }
        if (startDate != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append("startRange=");
            builder.append(ApiDateFormats.QUERY_DATE_FORMAT.format(startDate));
            hasParam = true;
        }
        if (endDate != null) {
            if (hasParam) {
                builder.append("&");
            }
            builder.append("endRange=");
            // endRange is the final parameter, which is why hasParam is not set after it.
            builder.append(ApiDateFormats.QUERY_DATE_FORMAT.format(endDate));
        }
        return builder.toString();
    }

    /**
     * Authorizes with the token passed in rather than the session's, and always adds
     * Authorization. It starts from defaultHeaders, so User-Agent is included.
     */
    public static HashMap<String, String> tokenHeaders(Token token) {
        HashMap<String, String> headers = defaultHeaders();
        headers.put("Authorization", "Bearer " + token.getAccessToken());
        addConnectString(headers);
        return headers;
    }

    public static HashMap<String, String> tokenSiteHeaders(Token token, String siteId) {
        HashMap<String, String> headers = tokenHeaders(token);
        headers.put("SiteId", siteId);
        return (headers);
    }

    /**
     * Adds the connect-string header only in the DEVELOPMENT environment, and in every other
     * environment leaves the map unchanged. Each header builder that sets Authorization calls this
     * after doing so.
     */
    public static void addConnectString(Map<String, String> headers) {
        if (ApiUrls.getEnvironment().equals(Environment.DEVELOPMENT)) {
            headers.put("connect-string", "Y29ubmVjdA==");
        }
    }
}
