/*
 * Runs a create-account form. The nested enum holds one shared set of form fields, and each field
 * carries its own value holder, validator, enabled flag and widget class. `load` starts several
 * site fetches at once: locations, liability release, required fields and, when needed, referral
 * types. Countries come separately through `loadCountries`. Each fetch sets a flag, and when every
 * flag is true the callback receives the enabled fields. Values move from a client into the fields
 * through `loadFromClient`, and from the fields into a `Client` through `populateClient`.
 * `createAccount` saves a `User` and then, if the session has a client, sends the enabled field
 * values through `sendClient`. Enum constants are singletons, so field values and enabled flags
 * are shared by every presenter instance until `reset` runs.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.api.request.ApiManager;
import app.api.request.RequestManager;
import app.session.SessionManager;

import com.android.volley.Request;
import com.weldaza.fma.Application;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.soap.api.requests.AddClientRequest;
import com.weldaza.fma.soap.api.requests.LocationsRequest;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.model.views.createaccount.ValidateBoolean;
import com.weldaza.fma.model.views.createaccount.ValidateEmptyText;
import com.weldaza.fma.model.views.createaccount.ValidateNull;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCheckbox;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldGender;
import com.weldaza.fma.views.widgets.CreateAccountFieldLength50;
import com.weldaza.fma.views.widgets.CreateAccountFieldName;
import com.weldaza.fma.views.widgets.CreateAccountFieldPhoneNumber;
import com.weldaza.fma.views.widgets.CreateAccountFieldPostalCode;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldText;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.LiabilityRelease;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.UserHelper;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import core.logging.Logger;

/**
 * Logic associated with the create account view.
 */
public class CreateAccountViewDomain extends BasePresenter {

    /**
     * The form fields, in display order. Each constant owns one `CreateAccountFieldInfo` that
     * holds the field's current value, so the same value is seen by widgets, validation and
     * submission.
     */
    public enum CreateAccountFieldType {

        /**
         * Label and hint use the same resource. `required` is true, so the field is enabled by
         * default and `reset` re-enables it.
         */
        FirstName(R.string.create_account_label_first_name, R.string.create_account_label_first_name, CreateAccountFieldName.class, true),
        MiddleName(R.string.create_account_label_middle_name, R.string.create_account_label_middle_name, CreateAccountFieldName.class, false),
        LastName(R.string.create_account_label_last_name, R.string.create_account_label_last_name, CreateAccountFieldName.class, true),
        /**
         * Uses `ValidateNull` instead of the empty-text check, because `reset` seeds this value
         * with "false" rather than "".
         */
        EmailOptIn(R.string.create_account_label_email_optin, R.string.create_account_label_email_optin, CreateAccountFieldCheckbox.class, true, new ValidateNull()),
        /**
         * Whether home location is required is read from `AppSettings` once, when the enum is
         * initialised.
         */
        HomeLocation(R.string.create_account_label_homelocation, R.string.create_account_label_homelocation, CreateAccountFieldSpinner.class, AppSettings.homeLocationRequired),
        Gender(R.string.create_account_label_gender, R.string.create_account_label_gender, CreateAccountFieldGender.class, false),
        /**
         * Uses the input-type constructor, so `createView` applies these keyboard flags to the
         * text widget.
         */
        AddressLine1(R.string.create_account_label_address_line1, R.string.create_account_label_address_line1, CreateAccountFieldText.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        City(R.string.create_account_label_city, R.string.create_account_label_city, CreateAccountFieldText.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        State(R.string.create_account_label_state, R.string.create_account_label_state, CreateAccountFieldProvinceSpinner.class, false),
        /**
         * Passes 0 as the hint resource, so no hint resource is set for the country widget.
         */
        Country(R.string.create_account_label_country, 0, CreateAccountFieldCountry.class, true),
        PostalCode(R.string.create_account_label_postal_code, R.string.create_account_label_postal_code, CreateAccountFieldPostalCode.class, false),
        MobilePhone(R.string.create_account_label_mobile_phone, R.string.create_account_label_mobile_phone, CreateAccountFieldPhoneNumber.class, false),
        HomePhone(R.string.create_account_label_home_phone, R.string.create_account_label_home_phone, CreateAccountFieldPhoneNumber.class, false),
        WorkPhone(R.string.create_account_label_work_phone, R.string.create_account_label_work_phone, CreateAccountFieldPhoneNumber.class, false),
        /**
         * Checked by `ValidateBirthDate`. Its value is kept as "yyyy-MM-dd" text, the format
         * `loadFromClient` writes and `populateClient` parses.
         */
        BirthDate(R.string.create_account_label_birth_date, R.string.create_account_label_birth_date, CreateAccountFieldDate.class, false, new ValidateBirthDate()),
        ReferredBy(R.string.create_account_label_referred_by, R.string.create_account_label_referred_by, CreateAccountFieldSpinner.class, false),
        EmergencyContactInfoName(R.string.create_account_label_emergency_contact_info_name, R.string.create_account_label_emergency_contact_info_name, CreateAccountFieldLength50.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        EmergencyContactInfoRelationship(R.string.create_account_label_emergency_contact_info_relationship, R.string.create_account_label_emergency_contact_info_relationship, CreateAccountFieldLength50.class, false),
        EmergencyContactInfoPhone(R.string.create_account_label_emergency_contact_info_phone, R.string.create_account_label_emergency_contact_info_phone, CreateAccountFieldPhoneNumber.class, false),
        /**
         * Disabled by default. `loadLiabilityRelease` enables it when the server requires the
         * release in consumer mode, and `ValidateBoolean` checks it.
         */
        LiabilityRelease(R.string.create_account_label_liability_release, R.string.create_account_label_liability_release, CreateAccountFieldAgreeText.class, false, new ValidateBoolean());

        /**
         * Fixed at construction. `enabled` starts equal to it, and `reset` copies it back into
         * `enabled`.
         */
        private boolean required;
        private CreateAccountFieldInfo info;
        private Class<? extends CreateAccountFieldView<?>> viewClass;
        private int labelResId;
        private ValidateField<CreateAccountFieldInfo> validator;
        private boolean hidden;
        private boolean enabled;
        /**
         * -1 means no input type. `createView` applies the value only when it is 0 or more.
         */
        private int inputType = -1;

        /**
         * Base constructor. It builds the field info with label, hint and the constant's name as
         * the parameter name, which `sendClient` later uses as the request key. The validator
         * defaults to `ValidateEmptyText`.
         */
        CreateAccountFieldType(final int labelResId, final int hintResId, final Class<? extends CreateAccountFieldView<?>> viewClass, final boolean required) {
            this.required = required;
            this.enabled = required;
            this.viewClass = viewClass;
            this.info = new CreateAccountFieldInfo();
            this.info.setHint(hintResId);
            this.info.setLabel(labelResId);
            this.info.setParameterName(name());
            this.validator = new ValidateEmptyText();
            this.labelResId = labelResId;
        }

        /**
         * Limited to text widget classes, because the input type is only applied to
         * `CreateAccountFieldText` views.
         */
        CreateAccountFieldType(final int labelResId, final int hintResId, final Class<? extends CreateAccountFieldText> viewClass, final int inputType, final boolean required) {

            this(labelResId, hintResId, viewClass, required);
            this.inputType = inputType;
        }

        /**
         * Same as the base constructor, but replaces the default empty-text validator with the
         * given one.
         */
        CreateAccountFieldType(final int labelResId, final int hintResId, final Class<? extends CreateAccountFieldView<?>> viewClass, final boolean required, final ValidateField<CreateAccountFieldInfo> validator) {

            this(labelResId, hintResId, viewClass, required);
            this.validator = validator;
        }

        public boolean isRequired() {
            return required;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public boolean isHidden() {

            return hidden;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Validates the stored value in `info`, not the widget. `validateFields` calls this only
         * for enabled fields.
         */
        public boolean isValid() {

            return validator.validate(info);
        }

        /**
         * Builds the widget reflectively through its single-`Context` constructor. If there is no
         * class, or construction throws, the stack trace is printed and null is returned, so
         * callers must handle null.
         */
        public View createView(final Context context) {

            // The stored value is read before the view is bound, so it can be written back into
            // the widget after setup.
            final String originalValue = info.getValue();

            CreateAccountFieldView<?> view = null;
            if (viewClass != null) {

                try {

                    view = viewClass.getConstructor(Context.class).newInstance(context);
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }

            if (view != null) {

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                view.setInfo(info);

                // The input type is applied only to text widgets, and only when a type was given.
                if (view instanceof CreateAccountFieldText && inputType >= 0) {

                    ((CreateAccountFieldText) view).setInputType(inputType);
                }

                // Identify the view with the type so we can update it
                view.setTag(this);

                // Restore original value
                view.setWidgetValue(originalValue);
            }

            // Null when `viewClass` is null or its constructor failed.
            return view;
        }

        public CreateAccountFieldInfo getInfo() {
            return info;
        }

        public void setEnabled(final boolean enabled) {

            this.enabled = enabled;
        }
    }

    /**
     * Receives load and submit results. `onFieldsRequired` fires once every load flag is set.
     * `onLoadError` is used for any load failure, including the generic error built by
     * `reportError`.
     */
    public interface CreateAccountCallback {

        void onFieldsRequired(List<CreateAccountFieldType> fields);

        void onLoadError(Exception e);

        void onSubmitError(Exception e);

        void onAccountCreated(AddOrUpdateClientResponse response);
    }

    /**
     * Optional receiver for country and province results. Every call site checks it for null, so
     * results are dropped while it is unset.
     */
    public interface WorldRegionListener {

        void onCountrySelected(WorldRegionCountry country);

        void onCountriesLoaded(WorldRegionCountry[] countries, int selection);

        void onProvincesLoaded(WorldRegionProvince[] provinces);

        void onCountriesError(Exception e);

        void onProvincesError(Exception e);
    }

    /**
     * Pending client add/update request. It is cancelled before a new one is sent and cleared when
     * either callback runs.
     */
    private AddClientRequest addOrUpdateRequest;

    private LiabilityRelease liabilityRelease;

    private WorldRegionListener worldRegionListener;

    /**
     * Set when the server lists State as required. `reset` does not clear it, so it holds for the
     * life of this instance. `populateClient` and `createAccount` read it.
     */
    private boolean stateRequired = false;

    /**
     * Pending user save started by `createAccount`. It is cancelled by `cancelRequests` or by the
     * next `createAccount`.
     */
    private Request<Void> createAccountRequest;

    private LocationsRequest locationRequest;

    private CreateAccountCallback callback;

    private Session session;

    /**
     * Each of these five flags marks one finished load. `checkLoadComplete` dispatches only when
     * all are true.
     */
    private boolean referralTypesLoaded = false;

    private boolean requiredFieldsLoaded = false;

    private boolean liabilityLoaded = false;

    private boolean countriesLoaded = false;

    private boolean locationsLoaded = false;

    /**
     * Replaced wholesale on each referral-type response. The getter returns this live list, not a
     * copy.
     */
    private List<String> referralTypes = new ArrayList<>();

    private List<Location> locations = new ArrayList<>();

    /**
     * `reset` is called here so the shared enum values and enabled flags start fresh for this
     * instance.
     */
    public CreateAccountViewDomain(final Session session, final CreateAccountCallback callback) {

        this.session = session;
        this.callback = callback;
        reset();
    }

    /**
     * Even after every load reports, a missing liability release, or an empty referral list while
     * `ReferredBy` is enabled, is treated as a load failure. For example, if the server requires
     * `ReferredBy` but returns no types, the caller gets `onLoadError` with the generic network
     * message instead of the field list.
     */
    private void dispatchResult() {
        if ((CreateAccountFieldType.ReferredBy.isEnabled() && referralTypes.isEmpty()) || liabilityRelease == null) {
            reportError(null);
        }
        else {
            callback.onFieldsRequired(getEnabledFields());
        }
    }

    /**
     * Synchronized together with `allLoaded`, and called from every load callback, so the flags
     * are read under this object's lock.
     */
    private synchronized void checkLoadComplete() {
        if (allLoaded()) {
            dispatchResult();
        }
    }

    private synchronized boolean allLoaded() {
        return referralTypesLoaded && requiredFieldsLoaded && liabilityLoaded && countriesLoaded && locationsLoaded;
    }

    /**
     * Follows enum declaration order, so the callback, validation and the submit map all see
     * fields in the same order.
     */
    private List<CreateAccountFieldType> getEnabledFields() {

        final List<CreateAccountFieldType> enabledFieldTypeList = new ArrayList<CreateAccountFieldType>();

        // Iterate through all field types and add enabled ones to returned list
        for (CreateAccountFieldType type : CreateAccountFieldType.values()) {

            if (type.isEnabled()) {

                enabledFieldTypeList.add(type);
            }

        }
        return enabledFieldTypeList;
    }

    /**
     * Fetches the site's liability release. On success it may enable the `LiabilityRelease` field,
     * then marks this load done.
     */
    private void loadLiabilityRelease() {
        final Integer siteId = Integer.valueOf(session.getSite().getSiteid());
        ApiManager.getSiteService().fetchLiabilityRelease(siteId, liabilityRelease -> {
            CreateAccountViewDomain.this.liabilityRelease = liabilityRelease;
            // What the server is saying that is required
            if (CreateAccountViewDomain.this.liabilityRelease.isRequireInConsumerMode()) {
                CreateAccountFieldType.LiabilityRelease.setEnabled(true);
            }
            liabilityLoaded = true;
            checkLoadComplete();
        }, error -> {
            // On failure the release is cleared and `liabilityLoaded` stays false, so the success
            // dispatch cannot happen until a new `load`.
            CreateAccountViewDomain.this.liabilityRelease = null;
            reportError(error);
        });
    }

    /**
     * Enables fields whose server names appear in the required list. Names not matched here are
     * ignored. "EmergContact" enables all three emergency-contact fields, and "IsMale" enables
     * Gender.
     */
    private void loadRequiredFields() {
        final Integer siteId = Integer.valueOf(session.getSite().getSiteid());
        ApiManager.getSiteService().fetchRequiredFields(siteId, fieldsResponse -> {
            boolean referredBy = false;
            final List<String> requiredFieldsList = fieldsResponse.getRequiredClientFields();
            for (String requiredField : requiredFieldsList) {
                if ("AddressLine1".equals(requiredField)) {
                    CreateAccountFieldType.AddressLine1.setEnabled(true);
                }
                else if ("State".equals(requiredField)) {
                    stateRequired = true;
                    CreateAccountFieldType.State.setEnabled(true);
                }
                else if ("City".equals(requiredField)) {
                    CreateAccountFieldType.City.setEnabled(true);
                }
                else if ("PostalCode".equals(requiredField)) {
                    CreateAccountFieldType.PostalCode.setEnabled(true);
                }
                else if ("HomePhone".equals(requiredField)) {
                    CreateAccountFieldType.HomePhone.setEnabled(true);
                }
                else if ("MiddleName".equals(requiredField)) {
                    CreateAccountFieldType.MiddleName.setEnabled(true);
                }
                else if ("BirthDate".equals(requiredField)) {
                    CreateAccountFieldType.BirthDate.setEnabled(true);
                }
                else if ("MobilePhone".equals(requiredField)) {
                    CreateAccountFieldType.MobilePhone.setEnabled(true);
                }
                else if ("WorkPhone".equals(requiredField)) {
                    CreateAccountFieldType.WorkPhone.setEnabled(true);
                }
                else if ("EmergContact".equals(requiredField)) {
                    CreateAccountFieldType.EmergencyContactInfoName.setEnabled(true);
                    CreateAccountFieldType.EmergencyContactInfoPhone.setEnabled(true);
                    CreateAccountFieldType.EmergencyContactInfoRelationship.setEnabled(true);
                }
                else if ("IsMale".equals(requiredField)) {
                    CreateAccountFieldType.Gender.setEnabled(true);
                }
                else if ("ReferredBy".equals(requiredField)) {
                    CreateAccountFieldType.ReferredBy.setEnabled(true);
                    // Starts a nested referral-type fetch. Completion then waits for that fetch,
                    // because `referralTypesLoaded` is left false.
                    loadReferralTypes();
                    referredBy = true;
                }
            }
            // When referrals are not required, no fetch runs, so their flag is set here to let
            // completion proceed.
            if (!referredBy) {
                referralTypesLoaded = true;
            }
            // Set after the loop, so the `checkLoadComplete` below sees every enable made from
            // this response.
            requiredFieldsLoaded = true;
            checkLoadComplete();
        }, error -> reportError(error));
    }

    /**
     * Fetches locations only when a home location is required. Otherwise this load is marked done
     * at once.
     */
    private void loadLocations() {

        if (AppSettings.homeLocationRequired) {

            locationsLoaded = false;
            // Load locations
            if (locationRequest != null) {
                // Any earlier locations request is cancelled before being replaced, so only one is
                // pending at a time.
                locationRequest.cancel();
            }

            locationRequest = new LocationsRequest(
                    error -> {
                        locations.clear();
                        reportError(error);
                    },
                    response -> {
                        locations.clear();
                        locations.addAll(response.getLocations());
                        // Only the first response after this load started flips the flag and
                        // triggers the completion check. Later responses just refresh the list.
                        if (!locationsLoaded) {
                            locationsLoaded = true;
                            checkLoadComplete();
                        }
                    });
            locationRequest.enqueue();
        }
        else {
            locationsLoaded = true;
            checkLoadComplete();
        }

    }

    /**
     * Fetches the referral choices. Started only from `loadRequiredFields`, when the server
     * requires `ReferredBy`.
     */
    private void loadReferralTypes() {

        final Integer siteId = Integer.valueOf(session.getSite().getSiteid());

        ApiManager.getSiteService().fetchReferralTypes(siteId,
                response -> {
                    referralTypes.clear();
                    referralTypes.addAll(response.getClientReferralTypes());
                    // Same guard as for locations: only the first success triggers the completion
                    // check.
                    if (!referralTypesLoaded) {
                        referralTypesLoaded = true;
                        checkLoadComplete();
                    }
                },
                error -> {
                    referralTypes.clear();
                    reportError(error);
                }
        );
    }

    /**
     * Clears the load flags and the shared field state. `countriesLoaded` starts true because
     * `load` does not fetch countries; `loadCountries` sets it false while its own fetch runs.
     */
    private void reset() {

        referralTypesLoaded = false;
        countriesLoaded = true;
        locationsLoaded = false;
        liabilityLoaded = false;
        requiredFieldsLoaded = false;

        for (final CreateAccountFieldType field : CreateAccountFieldType.values()) {

            if (CreateAccountFieldType.EmailOptIn.equals(field)) {
                // EmailOptIn starts as "false", which `loadFromClient` treats like empty, so a
                // client's value can still fill it.
                field.getInfo().setValue("false");
            }
            else {
                field.getInfo().setValue("");
            }

            // Undoes any server-driven enabling from an earlier load, leaving only the statically
            // required fields enabled.
            field.setEnabled(field.required);
        }
    }

    /**
     * Copies each non-empty field value onto the given client and returns that same client. Empty
     * fields leave the client's existing values untouched. A null client returns null.
     */
    public Client populateClient(Client client) {
        if (client == null) {
            return null;
        }

        // Gather account info
        for (final CreateAccountFieldType fieldType : CreateAccountFieldType.values()) {

            // When State is required and its value is null, the client's state is cleared. The
            // next check then skips the field.
            if (stateRequired && fieldType.equals(CreateAccountFieldType.State) && fieldType.getInfo().getValue() == null) {

                client.setState("");
            }

            if (fieldType.getInfo().getValue() == null || "".equals(fieldType.getInfo().getValue())) {
                continue;
            }

            switch (fieldType) {

                case EmailOptIn:
                    client.setEmailOptIn(fieldType.getInfo().getValue());
                    break;
                case FirstName:
                    client.setFirstName(fieldType.getInfo().getValue());
                    break;
                case MiddleName:
                    client.setMiddleName(fieldType.getInfo().getValue());
                    break;
                case LastName:
                    client.setLastName(fieldType.getInfo().getValue());
                    break;
                case Gender:
                    client.setGender(fieldType.getInfo().getValue());
                    break;
                case AddressLine1:
                    client.setAddressLine1(fieldType.getInfo().getValue());
                    break;
                case Country:
                    client.setCountry(fieldType.getInfo().getValue());
                    break;
                case City:
                    client.setCity(fieldType.getInfo().getValue());
                    break;
                case State:
                    client.setState(fieldType.getInfo().getValue());
                    break;
                case PostalCode:
                    client.setPostalCode(fieldType.getInfo().getValue());
                    break;
                case MobilePhone:
                    client.setMobilePhone(fieldType.getInfo().getValue());
                    break;
                case HomePhone:
                    client.setHomePhone(fieldType.getInfo().getValue());
                    break;
                case WorkPhone:
                    client.setWorkPhone(fieldType.getInfo().getValue());
                    break;
                case BirthDate:
                    try {
                        // Parses "yyyy-MM-dd" in the US locale, for example "1990-04-15". On a
                        // parse error it only logs, and the client keeps its previous birth date.
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        client.setBirthDate(formatter.parse(fieldType.getInfo().getValue()));
                    }
                    catch (final ParseException e) {
                        Logger.error("Failed to parse birthdate");
                    }
                    break;
                case ReferredBy:
                    client.setReferredBy(fieldType.getInfo().getValue());
                    break;
                case EmergencyContactInfoName:
                    client.setEmergencyContactInfoName(fieldType.getInfo().getValue());
                    break;
                case EmergencyContactInfoRelationship:
                    client.setEmergencyContactInfoRelationship(fieldType.getInfo().getValue());
                    break;
                case EmergencyContactInfoPhone:
                    client.setEmergencyContactInfoPhone(fieldType.getInfo().getValue());
                    break;
                case HomeLocation:
                    Location homeLocation = new Location();
                    // The stored value must be a numeric location id, such as "12" giving id 12.
                    // Non-numeric text makes `Integer.valueOf` throw `NumberFormatException`.
                    homeLocation.setId(Integer.valueOf(fieldType.getInfo().getValue()));
                    client.setHomeLocation(homeLocation);
                    break;
                case LiabilityRelease:
                    // `Boolean.valueOf` gives true only for "true", ignoring case. Any other text
                    // gives false.
                    client.setLiabilityRelease(Boolean.valueOf(fieldType.getInfo().getValue()));
                    break;
            }
        }

        return client;
    }

    /**
     * Populates the empty fields with the specified client's data
     *
     * @param client The client from which to load the fields.
     */
    public void loadFromClient(final Client client) {

        // A null client leaves every field as it is.
        if (client == null) {

            return;
        }

        // Load client info
        for (final CreateAccountFieldType fieldType : CreateAccountFieldType.values()) {

            // Fields already holding text are kept, except "false", which counts as empty. For
            // example, a field holding "Jane" is kept, while "" or "false" is refilled from the
            // client.
            if (!TextUtils.isEmpty(fieldType.getInfo().getValue()) && !fieldType.getInfo().getValue().equals("false")) {

                continue;
            }

            switch (fieldType) {

                case EmailOptIn:

                    if (client.getEmailOptIn() != null) {

                        // Lower-cased so a value such as "True" matches the "true"/"false" text
                        // used elsewhere.
                        fieldType.getInfo().setValue(client.getEmailOptIn().toLowerCase());
                    }

                    break;

                case FirstName:
                    // Client getters may return null here, which leaves the field value null, not
                    // "".
                    fieldType.getInfo().setValue(client.getFirstName());
                    break;
                case MiddleName:
                    fieldType.getInfo().setValue(client.getMiddleName());
                    break;
                case LastName:
                    fieldType.getInfo().setValue(client.getLastName());
                    break;
                case Gender:

                    if (client.getGender() != null) {

                        // Lower-cased before storing, and only when the client has a gender.
                        fieldType.getInfo().setValue(client.getGender().toLowerCase());
                    }

                    break;
                case AddressLine1:
                    fieldType.getInfo().setValue(client.getAddressLine1());
                    break;
                case Country:
                    fieldType.getInfo().setValue(client.getCountry());
                    break;
                case City:
                    fieldType.getInfo().setValue(client.getCity());
                    break;
                case State:
                    fieldType.getInfo().setValue(client.getState());
                    break;
                case PostalCode:
                    fieldType.getInfo().setValue(client.getPostalCode());
                    break;
                case MobilePhone:
                    fieldType.getInfo().setValue(client.getMobilePhone());
                    break;
                case HomePhone:
                    fieldType.getInfo().setValue(client.getHomePhone());
                    break;
                case WorkPhone:
                    fieldType.getInfo().setValue(client.getWorkPhone());
                    break;
                case BirthDate:

                    final Date birthDate = client.getBirthDate();

                    if (birthDate != null) {

                        // Same "yyyy-MM-dd" US-locale format that `populateClient` parses, so
                        // values round-trip.
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        final String dateText = formatter.format(client.getBirthDate());
                        fieldType.getInfo().setValue(dateText);
                    }

                    break;
                case ReferredBy:
                    fieldType.getInfo().setValue(client.getReferredBy());
                    break;
                case EmergencyContactInfoName:
                    fieldType.getInfo().setValue(client.getEmergencyContactInfoName());
                    break;
                case EmergencyContactInfoRelationship:
                    fieldType.getInfo().setValue(client.getEmergencyContactInfoRelationship());
                    break;
                case EmergencyContactInfoPhone:
                    fieldType.getInfo().setValue(client.getEmergencyContactInfoPhone());
                    break;
                case HomeLocation:
                    final Location homeLocation = client.getHomeLocation();
                    // Stores the id as text, or null when there is no home location or it has no
                    // id.
                    final Integer id = homeLocation != null ? client.getHomeLocation().getId() : null;
                    fieldType.getInfo().setValue(id != null ? String.valueOf(id) : null);
                    break;

                case LiabilityRelease:
                    if (client.getLiabilityRelease() != null) {

                        fieldType.getInfo().setValue(client.getLiabilityRelease().toString());

                    }
                    else {
                        // A missing release on the client is stored as "false", keeping the
                        // field's boolean text form.
                        fieldType.getInfo().setValue("false");
                    }

                    break;


            }
        }
    }

    /**
     * Cancels and forgets the three tracked requests. Fetches started through `ApiManager` are not
     * held here, so this does not stop them.
     */
    public void cancelRequests() {

        if (locationRequest != null) {

            locationRequest.cancel();
            locationRequest = null;
        }

        if (addOrUpdateRequest != null) {

            addOrUpdateRequest.cancel();
            addOrUpdateRequest = null;
        }

        if (createAccountRequest != null) {

            createAccountRequest.cancel();
            createAccountRequest = null;
        }
    }

    /**
     * Resets shared state and flags, then starts the three loads. Countries are loaded separately
     * through `loadCountries`.
     */
    public void load() {
        reset();
        loadLocations();
        loadLiabilityRelease();
        loadRequiredFields();
    }

    public List<Location> getLocations() {
        return locations;
    }

    public LiabilityRelease getLiabilityRelease() {
        return liabilityRelease;
    }

    public List<String> getReferralTypes() {
        return referralTypes;
    }

    /**
     * Checks to see if the fields that the user has are acceptable fields for adding or updating a new user
     *
     * @return if the information entered is valid to update/add a user
     */
    public boolean isValid() {
        // Fills still-empty fields from the session client and user before checking, so the result
        // covers merged data.
        updateClientFromFields();
        return validateFields();
    }

    public boolean shouldShowTerms() {
        // True for logged-out sessions and for logged-in ones that have accepted terms. False only
        // when a logged-in session has not accepted them.
        return !session.isLoggedIn() || session.hasAcceptedTerms();
    }

    /**
     * Marks countries as pending, so if the other loads finish first the field dispatch waits for
     * this fetch.
     */
    public void loadCountries() {

        countriesLoaded = false;

        ApiManager.getSiteService().fetchCountries(
                countryList -> {
                    int i = 0;
                    boolean selectionFound = false;

                    // Load the location country if set
                    final LocationMBOSettings locationMBOSettings = session.getLocationSettings();
                    if (locationMBOSettings != null) {

                        // Chooses the preferred country: the location's code, else the studio's
                        // code, else the device locale's country.
                        String locationCountryCode = session.getLocationSettings().getLocationCountryCode();
                        final String studioCountryCode = session.getLocationSettings().getStudioCountryCode();
                        if (locationCountryCode == null || locationCountryCode.isEmpty()) {
                            if (studioCountryCode == null || studioCountryCode.isEmpty()) {
                                locationCountryCode = Locale.getDefault().getCountry();
                            }
                            else {
                                locationCountryCode = studioCountryCode;
                            }
                        }

                        // The locale country can be an empty string, in which case no match is
                        // attempted.
                        if (!locationCountryCode.isEmpty()) {
                            for (final WorldRegionCountry country : countryList) {

                                if (locationCountryCode.equals(country.getCode())) {

                                    selectionFound = true;
                                    break;
                                }

                                // `i` ends at the index of the matching country. For example, a
                                // code "CA" at list position 3 gives i = 3.
                                i++;
                            }
                        }
                    }

                    // With no match, or no location settings, the first country is selected.
                    if (!selectionFound) {
                        i = 0;
                    }

                    final WorldRegionCountry[] countries = new WorldRegionCountry[countryList.size()];
                    if (worldRegionListener != null) {
                        // The array is pre-sized, so `toArray` fills it in place with the list's
                        // countries.
                        worldRegionListener.onCountriesLoaded(countryList.toArray(countries), i);
                    }

                    // Set even when no listener is attached, so load completion does not depend on
                    // the listener.
                    CreateAccountViewDomain.this.countriesLoaded = true;
                    checkLoadComplete();
                },
                error -> {
                    // On error, `countriesLoaded` stays false and `onLoadError` is not called, so
                    // the field dispatch waits until a later successful `loadCountries`.
                    if (worldRegionListener != null) {

                        worldRegionListener.onCountriesError(error);
                    }
                }
        );
    }

    /**
     * Despite its name, this fills empty fields from the data: it takes the session client, or a
     * new one, passes it with the signed-in user to `ClientHelper.updateClient`, then loads it
     * into the fields.
     */
    public void updateClientFromFields() {

        Client client = session.getClient();

        if (client == null) {

            client = new Client();
        }

        final User user = SessionManager.getUser();
        ClientHelper.updateClient(client, user);
        loadFromClient(client);
    }

    public boolean validateFields() {

        // Initial validate to true
        boolean isValid = true;

        // Iterate through all enable field types
        for (final CreateAccountFieldType fieldType : getEnabledFields()) {

            // If we fail any one of them this will be set to false
            isValid &= fieldType.isValid();
        }

        // Built with `&=`, not `&&`, so every enabled field's validator runs even after one fails.
        // The result is true only if all pass.
        return isValid;
    }

    private void reportError(final Exception e) {

        // Pending requests are cancelled first, so a failure in one load stops the tracked others.
        cancelRequests();

        if (callback != null) {

            // A null error, as from `dispatchResult`, is replaced by a generic network-error
            // message.
            callback.onLoadError(e == null ? new Exception(Application.getInstance().getString(R.string.network_operation_error)) : e);
        }
    }

    public void setWorldRegionListener(final WorldRegionListener worldRegionListener) {

        this.worldRegionListener = worldRegionListener;
    }

    /**
     * Clears the client's state and the State field when the client's state code is not a province
     * of the given country. Nothing happens when the session has no client.
     */
    public void resetStateIfInvalid(final WorldRegionCountry country, final WorldRegionProvince[] states) {

        final Client client = session.getClient();

        if (client == null) {

            return;
        }

        final String stateCode = client.getState();
        boolean stateFound = false;

        // Only check if we have some states to compare against
        if (states != null && states.length > 0 && states[0].getCountryCode().equals(country.getCode())) {

            for (final WorldRegionProvince state : states) {

                if (state.getCode().equals(stateCode) && state.getCountryCode().equals(country.getCode())) {

                    stateFound = true;
                }
            }
        }

        if (!stateFound) {

            for (final CreateAccountFieldType field : CreateAccountFieldType.values()) {

                if (field == CreateAccountFieldType.State) {

                    // Clears both the session client's state and the shared field value, so
                    // neither keeps a code from another country.
                    session.getClient().setState("");
                    field.getInfo().setValue("");
                }
            }
        }
    }

    /**
     * Fetches provinces for a country. A null or empty result disables the State field; a
     * non-empty one does not re-enable it.
     */
    public void loadProvinces(final WorldRegionCountry country) {
        ApiManager.getSiteService().fetchProvinces(country,
                provinceList -> {
                    if (provinceList == null || provinceList.isEmpty()) {
                        CreateAccountFieldType.State.setEnabled(false);
                    }

                    if (worldRegionListener != null) {
                        // A null list becomes an empty array, so the listener always receives a
                        // non-null array.
                        WorldRegionProvince[] provinces = new WorldRegionProvince[provinceList == null ? 0 : provinceList.size()];
                        worldRegionListener.onProvincesLoaded(provinceList == null ? provinces : provinceList.toArray(provinces));
                    }
                },
                error -> {
                    if (worldRegionListener != null) {
                        worldRegionListener.onProvincesError(error);
                    }
                });
    }

    /**
     * Sends every enabled field as a map of parameter name to value, where empty fields are sent
     * as "". Any pending send is cancelled first.
     */
    private void sendClient(final boolean forceCreate) {

        if (addOrUpdateRequest != null) {

            addOrUpdateRequest.cancel();
        }

        final Map<String, String> parameterMap = new HashMap<String, String>();

        // Load data into the parameter map that we will send to server
        for (final CreateAccountFieldType fieldType : getEnabledFields()) {

            final CreateAccountFieldInfo info = fieldType.getInfo();
            parameterMap.put(info.getParameterName(), info.getValue());
        }

        final Client client = new Client();
        // With `forceCreate` the id is null; otherwise the session client's id is used, which
        // needs a non-null session client.
        client.setId(forceCreate ? null : session.getClient().getId());

        addOrUpdateRequest = new AddClientRequest(client, parameterMap,
                error -> {
                    addOrUpdateRequest = null;
                    if (callback != null) {
                        callback.onSubmitError(error);
                    }
                },
                response -> {
                    final Client returnedClient = response.getClient();

                    // The returned client is stored only on success, but `onAccountCreated` is
                    // called either way, so receivers must check the response status.
                    if (response.isSuccess()) {

                        session.setClient(returnedClient);
                    }

                    addOrUpdateRequest = null;
                    if (callback != null) {
                        callback.onAccountCreated(response);
                    }
                });
        addOrUpdateRequest.enqueue();
    }

    /**
     * Builds a `User` from the populated client and saves it. After the save, the client record is
     * sent when the session has one. `countries` is read only when the user has a country.
     */
    public void createAccount(final WorldRegionCountry[] countries) {

        if (createAccountRequest != null) {

            createAccountRequest.cancel();
        }
        Client client = session.getClient();

        if (client == null) {

            client = new Client();
        }

        // Load the client object with all the info we have
        client = populateClient(client);

        // Convert it to a User in order to create the account
        final User user = UserHelper.userFromClient(client, SessionManager.getUser());

        // Swaps the stored country code for its display name, matching case-insensitively; for
        // example "us" matches code "US". With no match, the code is kept.
        if (!StringUtils.isEmpty(user.getCountry())) {

            // Replace the country code with the country name (case-insensitive match)
            for (final WorldRegionCountry country : countries) {

                if (user.getCountry().equalsIgnoreCase(country.getCode())) {

                    user.setCountry(country.getName());
                    break;
                }
            }

        }

        // Restores State's enabled flag to the server rule, undoing a disable made by
        // `loadProvinces` for a country without provinces.
        CreateAccountFieldType.State.setEnabled(stateRequired);

        createAccountRequest = RequestManager.getInstance().getUserService().saveUser(user,
                result -> {
                    // The saved user is stored first, so the session holds it before any client
                    // update is sent.
                    SessionManager.setUser(user);
                    if (session.hasClient()) {
                        sendClient(false);
                    }
                    else if (callback != null) {
                        // With no session client there is nothing to update, so a success response
                        // is built locally for the callback.
                        AddOrUpdateClientResponse response = new AddOrUpdateClientResponse();
                        response.setStatus("Success");
                        callback.onAccountCreated(response);
                    }
                },
                error -> {
                    if (callback != null) {
                        callback.onSubmitError(error);
                    }
                });
    }
}
