package app.api;

/**
 * Configuration settings for API usage based on Environment
 */

public enum Environment {
    /**
     * Arguments follow the constructor's parameter order; the first five hosts end in a slash so
     * request paths can be appended directly, while apiHost and brandedAppUrl have none.
     */
    DEVELOPMENT("connect.service.example/",
            "payments.service.example/",
            "api.service.example/",
            "auth.service.example/",
            "connect.service.example/",
            "api.service.example",
            "brandedapp.service.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    DISASTER_RECOVERY("connect.service.example/",
            "payments.service.example/",
            "api.service.example/",
            "auth.service.example/",
            "connect.service.example/",
            "api.service.example",
            "brandedapp.service.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    PRODUCTION("connect.service.example/",
            "payments.service.example/",
            "api.service.example/",
            "auth.service.example/",
            "connect.service.example/",
            "api.service.example",
            "brandedapp.service.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    INTEGRATION("connect.service.example/",
            "payments.service.example/",
            "api.service.example/",
            "auth.service.example/",
            "connect.service.example/",
            "api.service.example",
            "brandedapp.service.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg=="),
    MOCK("connect.service.example/",
            "payments.service.example/",
            "api.service.example/",
            "auth.service.example/",
            "connect.service.example/",
            "api.service.example",
            "brandedapp.service.example",
            "YW5kcm9pZGVuZ2FnZTplbmdhZ2VfdXNlcg==");

    public final String connectUrl;
    public final String paymentsUrl;
    public final String apiUrl;
    public final String authUrl;
    public final String secureConnectUrl;
    public final String apiHost;
    public final String brandedAppUrl;
    /**
     * Kept exactly as passed, unlike the address fields, which all get the scheme prefix.
     */
    public final String basicAuthToken;
    /** The branded-app API's host, which the ApiRequest paths follow. */
    public final String restBaseUrl;
    /** The API host that the SOAP requests are posted to. */
    public final String soapBaseUrl;

    Environment(String connectUrl,
                String paymentsUrl,
                String apiUrl,
                String authUrl,
                String connectSecureUrl,
                String apiHost,
                String brandedAppUrl,
                String basicAuthToken) {
        this.connectUrl = "https://" + connectUrl;
        this.paymentsUrl = "https://" + paymentsUrl;
        this.apiUrl = "https://" + apiUrl;
        this.authUrl = "https://" + authUrl;
        this.secureConnectUrl = "https://" + connectSecureUrl;
        this.apiHost = "https://" + apiHost;
        this.brandedAppUrl = "https://" + brandedAppUrl;
        this.basicAuthToken = basicAuthToken;
        // These copy fields that already carry the prefix, so they get no prefix of their own and
        // must stay after those assignments.
        this.restBaseUrl = this.brandedAppUrl;
        this.soapBaseUrl = this.apiHost;
    }
}
