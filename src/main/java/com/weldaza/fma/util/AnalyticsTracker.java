/*
 * Sends analytics to three services: Flurry receives legacy events as string maps, Amplitude
 * receives events and user properties as JSON, and New Relic receives user ids, attributes and
 * interaction names. A single lazily created instance starts Flurry and then Amplitude on its
 * first construction. Legacy calls go trackEvent to trackLegacyEvent, which merges
 * buildCommonProperties before logging to Flurry. Amplitude calls go trackEventArgs to
 * trackAmplitudeEvent, which adds addStandardProperties, converts the map with toJson and logs it.
 * New Relic is started separately through the static initNewRelic, which needs only a Context.
 * trackCheckout turns a cart's payments and first item into one Amplitude event.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import app.session.SessionManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.mightypilates.R;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.util.JsonUtils;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import app.shared.sales.api.client.util.CartPayments;

import core.logging.Logger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
    
    private Application application;
    /**
     * Static, so the trackers start only on the first construction in the process; later
     * constructions skip startTrackers.
     */
    private static boolean trackersStarted = false;
    private static AnalyticsTracker instance;
    
    private AnalyticsTracker(Application application) {
        this.application = application;
        
        if(!trackersStarted) {
            startTrackers();
            trackersStarted = true;
        }
    }

    /**
     * Static and independent of the instance; the id is wrapped in brackets, so "123" is stored as
     * "[123]".
     */
    public static void setBusinessSubscriberId(String businessSubscriberId) {
        NewRelic.setAttribute("businessSubscriberId", "[" + businessSubscriberId + "]" );
    }

    /**
     * The first call builds the instance from Application.getInstance(), which also starts Flurry
     * and Amplitude; every later call returns that same object.
     */
    public static AnalyticsTracker getInstance() {
        if(AnalyticsTracker.instance == null ) {
            AnalyticsTracker.instance = new AnalyticsTracker(Application.getInstance());
        }
        
        return AnalyticsTracker.instance;
    }
    
    // starts the Amplitude tracker
    private void startAmplitude() {
        String appamplitudekey = this.application.getString(R.string.amplitude_key);
        Logger.log("Starting Amplitude Tracker (%1$s)", appamplitudekey);

        // Stays null unless a user is logged in and present, so Amplitude starts without a user id
        // until setUserId is called.
        String userId = null;
        if(SessionManager.isLoggedIn() && SessionManager.getUser() != null) {
            userId = String.valueOf(SessionManager.getUser().getId());
        }

        AmplitudeClient amp = Amplitude.getInstance().initialize(this.application, appamplitudekey, userId);
        amp.enableForegroundTracking(this.application);
        Amplitude.getInstance().trackSessionEvents(true);
    }

    // starts the Flurry tracker
    private void startFlurry() {
        FlurryAgent.setVersionName("v4.2.9");
        String apphash = AppSettings.flurryKey;
        Logger.log("Starting Flurry Tracker (%1$s)", apphash);

        // The listener runs trackEvent("ApplicationLaunched") each time Flurry reports a session
        // start, so that launch event follows the legacy Flurry path with the common properties.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(false)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        trackEvent("ApplicationLaunched");
                    }
                })
                .build(this.application, apphash);
    }

     // start the trackers
     private void startTrackers() {
         Logger.log("Starting Trackers");
        // Flurry is started before Amplitude.
        this.startFlurry();
        this.startAmplitude();
    }

    // sets the user id in Amplitude and New Relic
    public synchronized void setUserId(long id) {
        // The same decimal string goes to both services, e.g. id 42 becomes "42".
        Amplitude.getInstance().setUserId(String.valueOf(id));
        NewRelic.setUserId(String.valueOf(id));
    }

    public synchronized void clearUserId() {
        Amplitude.getInstance().setUserId(null);
        // Amplitude's id is cleared with null, while New Relic is given the literal "Anonymous".
        NewRelic.setUserId("Anonymous");
    }

    /**
     * Builds the string properties sent with every legacy Flurry event. It calls getClient on the
     * session without a null check, so it expects getCredentialsManager to return a session. It
     * also sets the Flurry user id as a side effect.
     */
    private synchronized Map<String, String> buildCommonProperties() {
        Session sess = application.getCredentialsManager();
        Contact contact = this.application.getContact();
        Map<String, String> p = new HashMap<String, String>();
        p.put("Package", Application.packageName);
        p.put("AppName", this.application.getString(R.string.app_name));
        
        // SiteID and LocationID are added only when a contact is present.
        if(contact != null) {
            p.put("SiteID", contact.getSiteid());
            p.put("LocationID", contact.getLocationid());    
        }
        
        String clientID = null;
        if(sess.getClient() != null) {
            clientID = sess.getClient().getId();
        }

        // A session with no client, or a client with a null id, is reported as "Anonymous".
        if(clientID != null) {
            p.put("ClientID", clientID);
        }
        else {
            p.put("ClientID", "Anonymous");
        }

        if (SessionManager.getUser() != null) {
            FlurryAgent.setUserId(String.valueOf(SessionManager.getUser().getId()));
        }
        return p;
    }

    /**
     * Starts NewRelic and sets custom attributes
     */
    public static void initNewRelic(Context context) {
        // Both network features are enabled before start, and the ownerId attribute is set only
        // after the agent has started.
        String token = context.getString(R.string.newrelic_application_token);
        NewRelic.enableFeature(FeatureFlag.NetworkErrorRequests);
        NewRelic.enableFeature(FeatureFlag.NetworkRequests);
        NewRelic.withApplicationToken(token)
                .withLogLevel(com.newrelic.agent.android.logging.AgentLog.ERROR)
                .start(context);
        NewRelic.setAttribute("ownerId", AppSettings.ownerId);
    }

    /**
     * Name the current UI interaction in New Relic
     * @param interactionName Name the current UI interaction in New Relic (Higher Level of categorization)
     */
    public static void setInteractionName(String interactionName) {
        NewRelic.setInteractionName(interactionName);
    }

    /**
     * DEPRECATED DO NOT ADD MORE THESE
     *
     *
     * @param eventName the event name
     * @param eventParams values that can be associated with an event for additional filtering
     *                    (Maps to event properties in Flurry)
     */
    @Deprecated
    public synchronized void trackLegacyEvent(String eventName, @Nullable Map<String, String> eventParams) {

        // Caller values are added after the common ones, so a caller key such as "ClientID"
        // replaces the common value.
        Map<String, String> p = buildCommonProperties();
        if(eventParams != null) {
            p.putAll(eventParams);
        }

        Logger.log("TrackEvent (%1$s): %2$s", eventName, JsonUtils.toJson(p));

        logFlurryEvent(eventName, p);
    }

    /**
     * Adds standard properties like owner id and site id to tracked events
     *
     * @param p Property bag to add standard properties to
     */
    private void addStandardProperties(@NonNull Map<String, Object> p) {
        // Mutates the caller's map in place. Because it runs after the caller's values are in the
        // map, these keys override any caller values with the same names.
        p.put("OwnerID", AppSettings.ownerId);
        Session sess = Application.getInstance().getCredentialsManager();
        Gym gym = Application.getInstance().getSelectedGym();
        if (sess != null && sess.getSiteId() != null) {
            p.put("SiteID", sess.getSiteId());
        }
        // The gym's name, id and location are added only when the studio name is non-empty. A
        // selected gym without a studio name contributes nothing.
        if (gym != null && !TextUtils.isEmpty(gym.getStudio())) {
            if (!TextUtils.isEmpty(gym.getStudio())) {
                p.put("Studio Name", gym.getStudio());
            }
            p.put("GymID", gym.getId());
            p.put("LocationID", gym.getLocationID());
        }
        // Every Amplitude event and user property carries this same fixed package name.
        p.put("Package Name", "com.example.studioapp");
    }


    public void trackCheckout(Cart cart, boolean error) {
        // A null cart sends no event.
        if (cart == null) {
            return;
        }
        int numberOfGiftCards = CartPayments.getPaymentsOfType(cart, "GiftCard").size();
        int numberOfAccountCredits = CartPayments.getPaymentsOfType(cart, "Account").size();
        boolean usedAccountCredit = numberOfAccountCredits > 0;

        List<CartPaymentItem> creditCards = CartPayments.getPaymentsOfType(cart, "CreditCard");
        int size = creditCards.size();
        int exchangeCards = 0;
        for (CartPaymentItem creditCard : creditCards) {
            if (creditCard.getPaymentMethod().isExchangeCard()) {
                exchangeCards++;
            }
        }

        // With 0 or 1 credit cards the text stays "No split". With 2 it is "User split 2 credit
        // cards", and with 3 or more it is "User split more than 2 credit cards".
        String splitCardDescription = "No split";
        switch (size) {
            case 2:
                splitCardDescription = "User split 2 credit cards";
                break;
            default:
                if (size > 2){
                    splitCardDescription = "User split more than 2 credit cards";
                }
        }

        String splitGiftCardDescription = "No split";
        switch (numberOfGiftCards) {
            case 2:
                splitGiftCardDescription = "User split 2 gift cards";
                break;
            default:
                if (numberOfGiftCards > 2) {
                    splitGiftCardDescription = "User split more than 2 gift cards";
                }
        }

        boolean redeemedGiftCard = numberOfGiftCards > 0;
        // Later checks override earlier ones. One exchange card plus one gift card gives size 1
        // and gift count 1, so "No split" becomes the gift-card text, and the next check replaces
        // it with "User split exchange card".
        if (redeemedGiftCard && size > 0) {
            splitCardDescription = "User split gift card with credit card";
        }

        if (exchangeCards > 0 && (size > 1 || numberOfGiftCards > 0)) {
            splitCardDescription = "User split exchange card";
        }

        boolean usedMBCard = exchangeCards > 0;

        CartPackage cartPackage = null;
        CatalogItem catalogItem = null;
        // Only one of cartPackage and catalogItem is set. A cart without packages must contain at
        // least one item, because element 0 is read.
        if(cart.getPackages() != null && cart.getPackages().length > 0) {
            cartPackage = cart.getPackages()[0];
        }
        else {
            catalogItem = cart.getItems()[0].getItem();
        }

        boolean isContract = false;
        boolean isNonContract = false;
        // isContract is true only for a package whose catalog package is a contract. isNonContract
        // is true for any other package, including one with no catalog package. Both are false
        // when the cart holds items only.
        if (cartPackage != null &&
            cartPackage.getCatalogPackage() != null &&
            cart.getPackages()[0].getCatalogPackage().isContract()) {
            isContract = true;
        } else {
            isNonContract = cartPackage != null;
        }

        // Sent to Amplitude only. When a package was chosen, every catalog-based field is null. An
        // intro offer type of None is reported as "n/a", and any other type is reported by its
        // enum name.
        getInstance().trackEventArgs("Checkout | Complete",
                "Split cards",    splitCardDescription,
                "Split gift cards",       splitGiftCardDescription,
                "Number of gift cards used",      numberOfGiftCards,
                "Number of credit cards used", size,
                "Is contract",        isContract,
                "Is non-contract package", isNonContract,
                "Redeemed gift card",  redeemedGiftCard,
                "Used account credit", usedAccountCredit,
                "Cart total amount",   cart.getCartTotal(),
                "Currency",          CurrencyFormats.getInstance().getCurrencyCode(),
                "Used MINDBODY card",        usedMBCard,
                "Program type",       catalogItem == null ? null : catalogItem.getServiceCategoryType(),
                "Item type",          catalogItem == null ? null : catalogItem.getType(),
                "Error",             error,
                "Free",              BigDecimal.ZERO.equals(cart.getCartTotal()),
                "Intro Offer",        catalogItem == null ? null : catalogItem.isIntroOffer(),
                "Intro Offer Type",    catalogItem == null ? null :
                        (catalogItem.getIntroOfferType() == CatalogItem.IntroOfferType.None ? "n/a"
                                : catalogItem.getIntroOfferType().name()),
                "Promoted",          catalogItem == null ? null : catalogItem.isPromotedInConnect(),
                "Pricing option activation type", catalogItem == null ? null : catalogItem.getMetadataFromSeriesTemplate("ActivationType"),
                "Duration value",      catalogItem == null ? null : catalogItem.getMetadataFromSeriesTemplate("DurationValue"),
                "Duration type",       catalogItem == null ? null : catalogItem.getMetadataFromSeriesTemplate("DurationType"),
                "Session count",       catalogItem == null ? null : catalogItem.getMetadataFromSeriesTemplate("SessionCount"),
                "Subscriber ID",       cart.getLocation().getSubscriberId());
    }

    /**
     * Logs the event to Flurry
     *
     * @param eventName the event name (will show up in the events tab in Flurry)
     * @param eventParams values that can be associated with an event for additional filtering
     */
    private void logFlurryEvent(String eventName,  @NonNull Map<String, String> eventParams) {
        FlurryAgent.logEvent(eventName, eventParams);
    }

    /**
     * Copies each entry into a JSONObject. If JSONObject.put throws, copying stops and the entries
     * added so far are returned. A null value removes the key, so null fields such as "Program
     * type" for package carts are absent from the JSON.
     */
    private static JSONObject toJson(Map<String, ?> p) {
        JSONObject json = new JSONObject();

        try {
            for (String key : p.keySet()) {
                json.put(key, p.get(key));
            }
        } catch (JSONException e) {

        }

        return json;
    }

    /**
     * @param eventName the event name
     */
    @Deprecated
    public synchronized void trackEvent(String eventName){
        // Sends only the common properties and reaches Flurry, not Amplitude.
        trackLegacyEvent(eventName, null);
    }

    /**
     * trackEvent in Amplitude
     * @param eventName Name of event to categorize
     * @param params Properties to associate with event for additional filters
     */
    public void trackAmplitudeEvent(String eventName, @Nullable Map<String, Object> params) {
        // A null map is replaced with an empty one so the standard properties are still sent. A
        // non-null map passed in is modified by addStandardProperties.
        if (params == null) {
            params = new ArrayMap<>();
        }
        addStandardProperties(params);
        JSONObject json = toJson(params);
        Logger.log("TrackAmplitudeEvent (%1$s): %2$s", eventName, JsonUtils.toJson(json));
        Amplitude.getInstance().logEvent(eventName, json);
    }

    /**
     * Variadic argument version of trackAmplitudeEvent. Must pass arguments in
     * key (String) value (Object) pairs:
     *     ex. trackEventArgs("Event Name", "Some String Property", "Some String Value");
     */
    public void trackEventArgs(String eventName, Object... properties) {
        // A null or empty event name sends nothing.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        if (properties != null) {
            int len = properties.length;
            // Reads the arguments as key/value pairs; an unpaired last key is dropped, so ("a", 1,
            // "b") gives {a=1}. Keys pass through String.valueOf, so a null key becomes "null".
            // For duplicate keys the later value wins.
            for (int idx = 0; idx < len - 1; idx += 2) {
                if (idx + 1 >= len) {
                    break;
                }
                params.put(String.valueOf(properties[idx]), properties[idx + 1]);
            }
        }
        trackAmplitudeEvent(eventName, params);
    }

    /**
     * Clears associated user properties from current and future events
     */
    public void clearUserProperties() {
        Amplitude.getInstance().clearUserProperties();
    }

    /**
     * Sets custom user properties in Amplitude
     * @param p properties collection
     */
    public void setUserProperties(@Nullable Map<String, Object> p)  {
        // Like trackAmplitudeEvent, a null map becomes empty, and the standard properties are also
        // stored as user properties.
        if (p == null) {
            p = new ArrayMap<>();
        }

        addStandardProperties(p);

        JSONObject json = toJson(p);

        Logger.log("SetUserProperties: %1$s", JsonUtils.toJson(json));

        Amplitude.getInstance().setUserProperties(json);
    }

    /**
     * Variadic argument version of the underlying setUserProperties call.
     * Must pass in String, Object pairs:
     *     ex. setUserPropertiesArgs("Some Property", "Some Value");
     */
    public void setUserPropertiesArgs(Object... properties) {
        // Uses the same pairing rules as trackEventArgs: an unpaired last key is dropped and a
        // later duplicate wins, but there is no event-name check.
        Map<String, Object> params = new HashMap<>();
        if (properties != null) {
            int len = properties.length;
            for (int idx = 0; idx < len - 1; idx += 2) {
                if (idx + 1 >= len) {
                    break;
                }
                params.put(String.valueOf(properties[idx]), properties[idx + 1]);
            }
        }
        setUserProperties(params);
    }
        
}
