package com.weldaza.fma.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.SessionManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.domain.UserSite;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.WapGlobalSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's credentials manager: the owner's studios, the chosen one with its configuration, and the
 * member's client record there. It is kept in the "FMAPref" preferences, so it survives a restart.
 */
public class Session {

    private static Session instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private List<Gym> gyms;
    private GymInfo gymInfo;
    private WapGlobalSettings globalSettings;
    private LocationMBOSettings locationSettings;
    private Client client;
    private ArrayList<Location> studioLocations;
    private List<com.mindbodyonline.domain.Location> locations = new ArrayList<>();
    private ArrayList<ClientAlert> clientAlerts = new ArrayList<>();
    private List<String> mboTabs;
    private int locationId;

    private Session(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
        gyms = read("gyms", new TypeToken<List<Gym>>() { }.getType());
        gymInfo = read("gymInfo", GymInfo.class);
        globalSettings = read("globalSettings", WapGlobalSettings.class);
        locationSettings = read("locationSettings", LocationMBOSettings.class);
        client = read("client", Client.class);
        studioLocations = read("studioLocations", new TypeToken<ArrayList<Location>>() { }.getType());
        locationId = preferences.getInt("locationId", 0);
    }

    public static synchronized Session getInstance(Context context) {
        if (instance == null) {
            instance = new Session(context);
        }
        return instance;
    }

    private <T> T read(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    private void write(String key, Object value) {
        preferences.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    // region studios
    public List<Gym> getGyms() {
        return gyms;
    }

    public void setGyms(List<Gym> gyms) {
        this.gyms = gyms;
        write("gyms", gyms);
    }

    /** The chosen studio's id, or null before one is chosen. */
    public String getGymId() {
        return preferences.getString("gymId", null);
    }

    /** The chosen studio's id (the same value as {@link #getGymId()}). */
    public String getSiteId() {
        return getGymId();
    }

    public void setSiteId(String siteId) {
        preferences.edit().putString("gymId", siteId).apply();
    }

    public boolean hasSelectedGym() {
        return getGymId() != null;
    }

    public synchronized GymInfo getGymInfo() {
        return gymInfo;
    }

    public synchronized void setGymInfo(GymInfo gymInfo) {
        this.gymInfo = gymInfo;
        write("gymInfo", gymInfo);
    }

    /** The chosen studio's contact, whose site id the SOAP requests are made for. */
    public Contact getSite() {
        GymInfo info = getGymInfo();
        return info == null ? null : info.getContact();
    }

    /** The chosen studio's MINDBODY site and location, or null before its contact is known. */
    public UserSite getSelectedSite() {
        Contact contact = getSite();
        if (contact == null || contact.getSiteid() == null) {
            return null;
        }
        return new UserSite(Integer.parseInt(contact.getSiteid()),
                contact.getLocationid() == null ? -1 : Integer.parseInt(contact.getLocationid()));
    }

    /** Whether the owner's studios span several sites. */
    public boolean isCrossRegional() {
        return gyms != null && gyms.size() > 1;
    }

    /** Whether the studio's configuration still has to be loaded. */
    public boolean requiresSetup() {
        return getGymInfo() == null;
    }

    public WapGlobalSettings getConfig() {
        return globalSettings;
    }

    public void setGlobalSettings(WapGlobalSettings globalSettings) {
        this.globalSettings = globalSettings;
        write("globalSettings", globalSettings);
    }

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }

    public void setLocationSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
        write("locationSettings", locationSettings);
    }

    public ArrayList<Location> getStudioLocations() {
        return studioLocations;
    }

    public void setStudioLocations(ArrayList<Location> studioLocations) {
        this.studioLocations = studioLocations;
        write("studioLocations", studioLocations);
    }

    public List<com.mindbodyonline.domain.Location> getLocations() {
        return locations;
    }

    public void setLocations(List<com.mindbodyonline.domain.Location> locations) {
        this.locations = locations;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
        preferences.edit().putInt("locationId", locationId).apply();
    }

    /** The studio's location in the Connect marketplace. */
    public int getMasterLocationId() {
        return locationId;
    }

    public void setClientAlerts(ArrayList<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    public void setMboTabs(List<String> mboTabs) {
        this.mboTabs = mboTabs;
    }
    // endregion

    // region member
    public synchronized Client getClient() {
        return client;
    }

    public synchronized void setClient(Client client) {
        this.client = client;
        write("client", client);
    }

    public boolean hasClient() {
        return getClient() != null;
    }

    public String getClientId() {
        Client current = getClient();
        return current == null ? null : current.getId();
    }

    public boolean isLoggedIn() {
        return SessionManager.isLoggedIn();
    }

    public boolean isGuest() {
        return !isLoggedIn();
    }

    /** Whether the member has signed the studio's liability release. */
    public boolean hasAcceptedTerms() {
        Client current = getClient();
        return current != null && Boolean.TRUE.equals(current.getLiabilityRelease());
    }

    /** Reviews are written to the studio's Connect location, so the member must be signed in there. */
    public boolean canReviewVisits() {
        return isLoggedIn() && getMasterLocationId() != 0;
    }

    /** Whether the member may check themselves in: signed in, at a studio that offers self check-in. */
    public boolean canSelfSignIn() {
        GymInfo info = getGymInfo();
        return isLoggedIn() && info != null && info.getSettings() != null
                && info.getSettings().getSelfCheckinAlarmMin() != null;
    }

    public String getSessionToken() {
        return preferences.getString("sessionToken", null);
    }

    /** Whether the studio offers check-in when the member arrives (its geofences). */
    public boolean isGeofenceEnabled() {
        GymInfo info = getGymInfo();
        return info != null && info.getSettings() != null && info.getSettings().getSelfCheckinRadius() != null;
    }
    // endregion
}
