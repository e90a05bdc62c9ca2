package app.session;

import app.mobile.auth.lib.core.config.BaseEngageConfig;

/**
 * Provides the client id and the user key.
 */
public class EngageConfig extends BaseEngageConfig {

    public EngageConfig(){

    }

    @Override
    public String getClientId() {
        return "androidengage";
    }

    @Override
    public String getUserKey() {
        return "engage_user";
    }

}
