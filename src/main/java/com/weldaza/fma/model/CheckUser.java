package com.weldaza.fma.model;

/**
 * Whether this app (its owner and version) may run, with the global settings.
 */
public class CheckUser {

    private boolean enabled;
    private boolean versionDeprecated;
    private boolean versionObsolete;
    private WapGlobalSettings settings;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVersionDeprecated() {
        return versionDeprecated;
    }

    public boolean isVersionObsolete() {
        return versionObsolete;
    }

    public WapGlobalSettings getSettings() {
        return settings;
    }
}
