// Stand-in for the maker's auth library: the client id and user key an app signs in with.
package app.mobile.auth.lib.core.config;

public abstract class BaseEngageConfig {

    public abstract String getClientId();

    public abstract String getUserKey();
}
