/*
 * Fragment showing an editable profile form whose fields come from CreateAccountViewDomain, and
 * which submits changes as an account update. onCreate builds the view domain with this fragment
 * as both its callback and its world-region listener. showContent asks the domain for countries
 * and fields, and onFieldsRequired picks the client, then builds one view per field into
 * fieldContainer. Country and province widgets are filled both when their data arrives and when
 * their view is created, and each fill does nothing until both exist. Submission runs
 * confirmAndSubmit, then validation, then submitUpdate, then onAccountCreated, and a liability
 * signature from a separate activity is applied to the client on the next field load.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.session.SessionState;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFieldType;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.util.CardDialogHelper;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.LiabilitySignatureActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner.Item;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.UserHelper;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.session.SessionManager;
import core.logging.Logger;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UpdateAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UpdateAccountFragment extends BaseGatedFragment implements
        CreateAccountViewDomain.CreateAccountCallback,
        CreateAccountViewDomain.WorldRegionListener {

    /**
     * Only the presence of this key is tested, in onCreateView, not its value.
     */
    private static final String ARG_SHOW_SUBSCRIBER_HEADER = "ARG_SHOW_SUBSCRIBER_HEADER";
    /**
     * Holds the edited client across recreation. onSaveInstanceState writes it and onCreateView
     * reads it.
     */
    private static final String SAVED_MODIFIED_CLIENT = "SAVED_MODIFIED_CLIENT";
    private static final String SUCCESS_DIALOG_TAG = "SUCCESS_DIALOG_TAG";
    private CreateAccountViewDomain viewDomain;
    private ViewGroup fieldContainer;
    private CreateAccountFieldCountry countryField;
    private CreateAccountFieldProvinceSpinner provinceSpinner;
    /**
     * The last loaded province list; it stays null until onProvincesLoaded.
     */
    private WorldRegionProvince[] provinces;
    /**
     * Position in countries of the default country, matched by index in populateCountries.
     */
    private int defaultCountryIndex;
    private WorldRegionCountry[] countries;

    private View subscriberHeader;
    private WebView liabilityWebView;
    /**
     * Set from the signature activity's result and consumed once by applyLiabilityRelease.
     */
    private boolean liabilityReleased;
    /**
     * The client being edited. It is restored from saved state or resolved in onFieldsRequired,
     * and refreshed from the fields before saving.
     */
    private Client client;
    private WorldRegionCountry selectedCountry;
    /**
     * Set when a State field view is built. It decides whether onCountrySelected loads provinces.
     */
    private boolean hasProvinceField = false;

    public UpdateAccountFragment() {
        super();
    }

    /**
     * Arguments are set only for true. Otherwise getArguments() returns null and onCreateView
     * hides the header and the skip button.
     */
    public static UpdateAccountFragment newInstance(boolean showSubscriberHeader) {
        UpdateAccountFragment fragment = new UpdateAccountFragment();
        if(showSubscriberHeader){
            Bundle args = new Bundle();
            args.putBoolean(ARG_SHOW_SUBSCRIBER_HEADER, true);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /** Removes and disables all fields that "Update my info" leaves out. */
    private void removeUnusedFields(List<CreateAccountFieldType> fields) {
        // The iterator's remove is needed because removing from the list inside a for-each would
        // throw ConcurrentModificationException. Any type not in the switch, which has no default,
        // keeps isUnusedField true and is disabled on the shared enum constant itself.
        Iterator<CreateAccountFieldType> fieldsIter = fields.iterator();
        while(fieldsIter.hasNext()){
            CreateAccountFieldType type = fieldsIter.next();
            boolean isUnusedField = true;
            switch(type) {
                case FirstName:
                case LastName:
                case Gender:
                case AddressLine1:
                case City:
                case Country:
                case State:
                case BirthDate:
                case EmailOptIn:
                case MobilePhone:
                    isUnusedField = false;
            }
            if(isUnusedField){
                type.setEnabled(false);
                fieldsIter.remove();
            }
        }
    }

    /**
     * Imports the liability release if the user has signed one.
     */
    private void applyLiabilityRelease(){
        // If client is null the flag stays set, so the release is applied on a later call.
        // Clearing it afterwards applies it once.
        if(liabilityReleased && client != null){
            client.setLiabilityRelease(true);
            liabilityReleased = false;
        }
    }

    private void resetFieldContainer(){
        // Removing every view and then re-adding the header keeps the header first and stops
        // repeated loads from duplicating fields.
        fieldContainer.removeAllViews();
        if(subscriberHeader != null){
            fieldContainer.addView(subscriberHeader);
        }
    }

    private void submitUpdate() {
        // The progress shown here is hidden by onAccountCreated or onSubmitError.
        getDialogHelper().showProgress();

        viewDomain.createAccount(countries);
    }

    @Override
    public void onLoadError(Exception e) {
        getDialogHelper().hideProgress();
        // Load failures show the exception itself, while the submit, country and province failures
        // below show a generic error.
        getDialogHelper().showError(e);
    }

    @Override
    public void onSubmitError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void onCountriesError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 900 is the request code used when the signature activity is started from the liability
        // field. Result codes other than OK or CANCELED leave the flag unchanged.
        if(requestCode == 900){
            switch(resultCode){
                case Activity.RESULT_OK:
                    liabilityReleased = true;
                    break;
                case Activity.RESULT_CANCELED:
                    liabilityReleased = false;
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session credentialsManager = getApp().getCredentialsManager();
        // Passing this fragment as the callback routes all load, submit and error results back to
        // its overrides.
        viewDomain = new CreateAccountViewDomain(credentialsManager, this);
        viewDomain.setWorldRegionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);

        fieldContainer = rootView.findViewById(R.id.field_container);

        final Button skip = rootView.findViewById(R.id.skip);

        // The header and the skip button appear only when the factory argument is present. The
        // button backs out of the screen.
        if (getArguments() != null && getArguments().containsKey(ARG_SHOW_SUBSCRIBER_HEADER)) {
            subscriberHeader = inflater.inflate(R.layout.update_info_subscriber_header, fieldContainer, false);
            TextView header = subscriberHeader.findViewById(R.id.header);
            header.setText(getString(R.string.update_profile_subscriber_text, getApp().getSelectedGym().getStudio()));
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            skip.setVisibility(View.VISIBLE);
        }
        else {
            skip.setVisibility(View.GONE);
            subscriberHeader = null;
        }

        Button submitBtn = rootView.findViewById(R.id.create_account);
        submitBtn.setText(R.string.profile_updatemyinfo_update_account);
        ViewUtils.setButtonColor(submitBtn, ContextCompat.getColor(getContext(), R.color.successAction));
        // Every submit goes through the confirmation dialog first.
        submitBtn.setOnClickListener(view -> confirmAndSubmit());

        if(savedInstanceState != null) {
            // onFieldsRequired fetches a client only when this field is null, so a restored client
            // keeps the user's unsaved edits.
            client = savedInstanceState.getParcelable(SAVED_MODIFIED_CLIENT);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if(liabilityWebView != null){
            // Destroying the WebView along with the view releases it once the fragment's view is
            // gone.
            liabilityWebView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if(liabilityWebView != null){
            // WebView.pauseTimers affects all WebViews in the process, so it is paired with
            // resumeTimers in onResume.
            liabilityWebView.pauseTimers();
            liabilityWebView.onPause();
        }
        super.onPause();

        getDialogHelper().hideProgress();
        // Pending domain requests are cancelled while paused, and the progress dialog is hidden
        // along with them.
        viewDomain.cancelRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(liabilityWebView != null) {
            liabilityWebView.onResume();
            liabilityWebView.resumeTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Copies the current field values into client before it is parcelled, so edits survive
        // recreation.
        viewDomain.populateClient(client);
        savedInstanceState.putParcelable(SAVED_MODIFIED_CLIENT, client);
    }

    @Override
    protected void showContent() {
        // The progress shown here is hidden at the end of onFieldsRequired or by a load error
        // callback.
        getDialogHelper().showProgress();

        resetFieldContainer();
        // Countries and fields load separately. Whichever arrives second completes the country
        // widget through populateCountries.
        viewDomain.loadCountries();
        viewDomain.load();
    }

    protected void confirmAndSubmit() {
        hideKeyboard();
        String title = getString(R.string.profile_updatemyinfo_update_account);
        String message = getString(R.string.profile_updatemyinfo_confirmation_message);
        getDialogHelper().showConfirmation(title, message, (dialog, which) -> {
            // Only the positive button acts; any other choice dismisses without submitting.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (viewDomain.validateFields()) {
                    // Check birthday if applicable.
                    if (CreateAccountFieldType.BirthDate.isEnabled() && !ValidateBirthDate.validateAge(CreateAccountFieldType.BirthDate.getInfo())) {
                        ApiException exception = new ApiException(getString(R.string.create_account_birthday_validation_error));
                        getDialogHelper().showError(exception);
                        return;
                    }
                    // Good to go
                    submitUpdate();
                } else {
                    // Walks the container's children and considers only views tagged with a field
                    // type, so header rows are skipped. A hidden field is not highlighted, but its
                    // label is still listed, one per line.
                    StringBuilder invalidFields = new StringBuilder();
                    int fieldCount = fieldContainer.getChildCount();
                    for (int i = 0; i < fieldCount; i++) {
                        View view = fieldContainer.getChildAt(i);
                        Object tag = view.getTag();
                        if (tag instanceof CreateAccountFieldType) {
                            CreateAccountFieldType field = (CreateAccountFieldType) tag;
                            if (view instanceof CreateAccountFieldView) {
                                ((CreateAccountFieldView) view).setFieldViewAsInvalid(!field.isValid() && !field.isHidden());
                            }
                            // If the field is not valid, add the label to the error message
                            if (!field.isValid()) {
                                invalidFields.append(getString(field.getLabelResId())).append("\n");
                            }
                        }
                    }
                    ApiException exception = new ApiException(getString(R.string.create_account_invalid_fields, invalidFields.toString()));
                    getDialogHelper().showError(exception);
                }
            }
        });

    }

    @Override
    public void onProvincesError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showGenericError();
    }

    @Override
    public void onFieldsRequired(List<CreateAccountFieldType> fields) {
        // The client is resolved in order: an existing or restored one, then the credentials
        // manager, then one built from the session user. Only the user-derived path trims the
        // fields to the update subset, and if every source is null the client stays null.
        if(client == null) {
            client = getApp().getCredentialsManager().getClient();
            if (client == null && SessionManager.getUser() != null) {
                // Fall back on info from the User when no Client is available.
                client = UserHelper.clientFromUser(SessionManager.getUser(), client);
                removeUnusedFields(fields);
            }
        }

        // Runs before loadFromClient so that a just-signed release is part of what the fields
        // load.
        applyLiabilityRelease();

        viewDomain.loadFromClient(client);
        resetFieldContainer();

        // Load content according to fields value
        for (CreateAccountFieldType field : fields) {
            // The view can be null, as the check before adding it shows. The casts in each branch
            // assume the view class that field type creates.
            View v = field.createView(getActivity());
            if (field.equals(CreateAccountFieldType.ReferredBy)) {
                CreateAccountFieldSpinner cafv = (CreateAccountFieldSpinner) v;
                cafv.setStringItems(viewDomain.getReferralTypes());
                // The ReferredBy selection comes from the value the field already holds after
                // loadFromClient.
                cafv.setWidgetValue(CreateAccountFieldType.ReferredBy.getInfo().getValue());
            } else if (field.equals(CreateAccountFieldType.HomeLocation)) {
                CreateAccountFieldSpinner cafv = (CreateAccountFieldSpinner) v;
                List<Item> locationItemList = new ArrayList<>();
                for (Location location : viewDomain.getLocations()) {
                    Item item = new Item();
                    item.setName(location.getName());
                    // The location id, as a string, is the item code and the name is its label.
                    item.setCode(String.valueOf(location.getId()));
                    locationItemList.add(item);
                }
                cafv.setItems(locationItemList);
                cafv.setWidgetValue(CreateAccountFieldType.HomeLocation.getInfo().getValue());
            } else if (field.equals(CreateAccountFieldType.BirthDate)) {
                Calendar calendar = Calendar.getInstance();
                // Expects values such as "1990-04-15". If parsing fails the calendar keeps the
                // current time, which becomes the picker's default date.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    calendar.setTime(formatter.parse(CreateAccountFieldType.BirthDate.getInfo().getValue()));
                } catch (ParseException e) {
                    Logger.log("Failed to parse birthdate");
                }
                CreateAccountFieldDate cafd = (CreateAccountFieldDate) v;
                cafd.setDialogHelper(getDialogHelper());
                cafd.setDefaultDate(calendar);
                cafd.updateDialogListener();
            } else if (field.equals(CreateAccountFieldType.EmergencyContactInfoName)) {
                // The section header is added before the field view, which is appended after the
                // branch, so the header sits above the field.
                View sectionHeader = getActivity().getLayoutInflater().inflate(R.layout.collapsible_header_row, fieldContainer, false);
                TextView sectionHeaderText = sectionHeader.findViewById(android.R.id.text1);
                sectionHeaderText.setText(R.string.create_account_label_emergency_contact_info_header);
                fieldContainer.addView(sectionHeader);
            } else if (field.equals(CreateAccountFieldType.LiabilityRelease)) {
                View sectionHeader = getActivity().getLayoutInflater().inflate(R.layout.collapsible_header_row, fieldContainer, false);
                TextView sectionHeaderText = sectionHeader.findViewById(android.R.id.text1);
                sectionHeaderText.setText(R.string.create_account_label_liability_release);
                fieldContainer.addView(sectionHeader);
                // Liability Release
                final SessionState session = Session.getInstance(getContext()).getSite();
                CreateAccountFieldAgreeText cft = (CreateAccountFieldAgreeText) v;
                // Kept so that onPause, onResume and onDestroyView can manage this WebView.
                liabilityWebView = cft.getWebView();
                cft.setAgreementText(viewDomain.getLiabilityRelease().getText());
                cft.setSignatureOnClickListener(view1 -> {
                    Intent intent = new Intent(getContext(), LiabilitySignatureActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("KEY_BUNDLE_LIABILITY_RELEASE", viewDomain.getLiabilityRelease());
                    bundle.putInt("KEY_BUNDLE_SITEID", Integer.valueOf(session.getSiteid()));
                    intent.putExtras(bundle);
                    // Its result comes back through onActivityResult with request code 900.
                    startActivityForResult(intent, 900);
                });
            } else if (field.equals(CreateAccountFieldType.State)) {
                // populateProvinces does nothing until provinces have been loaded for a selected
                // country.
                hasProvinceField = true;
                provinceSpinner = (CreateAccountFieldProvinceSpinner) v;
                populateProvinces();
            } else if (field.equals(CreateAccountFieldType.Country)) {
                countryField = (CreateAccountFieldCountry) v;
                // Does nothing if countries have not arrived yet; onCountriesLoaded fills the
                // widget later.
                populateCountries();
            }
            if (v != null) {
                fieldContainer.addView(v);
            }
        }

        // Enable Done key ending entry.
        for (int i = fieldContainer.getChildCount() - 1; i > 0; i--) {
            View v = fieldContainer.getChildAt(i);
            if (v instanceof CreateAccountFieldView) {
                if (((CreateAccountFieldView) v).getWidget() instanceof TextView) {
                    TextView bottomText = (TextView) ((CreateAccountFieldView) v).getWidget();
                    bottomText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    break;
                }
            }
        }

        // Closes the progress opened in showContent.
        getDialogHelper().hideProgress();
    }

    @Override
    public void onCountriesLoaded(WorldRegionCountry[] countries, int defaultCountry) {
        this.countries = countries;
        this.defaultCountryIndex = defaultCountry;
        // Does nothing when the country view has not been built yet.
        populateCountries();
    }

    private void populateCountries() {
        if (countryField != null && countries != null) {
            List<Item> countryList = new ArrayList<>();
            int index = 0;
            // Stays "" when defaultCountryIndex matches no position, and then no default is
            // applied.
            String defaultName = "";
            for (WorldRegionCountry worldRegionCountry : countries) {
                Item countryItem = new Item();
                countryItem.setName(worldRegionCountry.getName());
                countryItem.setCode(worldRegionCountry.getCode());
                countryList.add(countryItem);

                if (index == defaultCountryIndex) {
                    defaultName = worldRegionCountry.getName();
                }
                ++index;
            }
            countryField.setItems(countryList);
            countryField.setCountries(countries);

            String currentValue = CreateAccountFieldType.Country.getInfo().getValue();
            // A value already on the field, for example from the client, wins over the default
            // country.
            if (currentValue != null && !currentValue.isEmpty()) {
                countryField.setWidgetValueOrName(currentValue);
            } else if (!defaultName.isEmpty()) {
                countryField.setWidgetValue(defaultName);
            }

            countryField.setOnCountryChangedListener(this);
        }
    }

    @Override
    public void onCountrySelected(WorldRegionCountry country) {
        this.selectedCountry = country;

        if (hasProvinceField) {
            // The progress shown here is hidden by onProvincesLoaded or onProvincesError.
            getDialogHelper().showProgress();
            viewDomain.loadProvinces(country);
        } else {
            // Changed countries, but has no province, continue
            viewDomain.resetStateIfInvalid(selectedCountry, provinces);
        }
    }

    @Override
    public void onProvincesLoaded(WorldRegionProvince[] provinces) {
        this.provinces = provinces;

        // The state is corrected before populateProvinces so the spinner shows the corrected
        // value.
        viewDomain.resetStateIfInvalid(selectedCountry, provinces);

        populateProvinces();
        getDialogHelper().hideProgress();
    }

    private void populateProvinces() {
        if(provinceSpinner != null && provinces !=null) {
            provinceSpinner.setUpProvinces(provinces);
            // The State field is enabled only with more than one province. With exactly one it is
            // disabled, and with zero the spinner value is "".
            CreateAccountFieldType.State.setEnabled(provinces.length > 1);
            String defaultName = provinces.length > 0 ? CreateAccountFieldType.State.getInfo().getValue() : "";
            provinceSpinner.setWidgetValue(defaultName);
        }
    }

    @Override
    public void onAccountCreated(AddOrUpdateClientResponse response) {
        getDialogHelper().hideProgress();
        if (response.isSuccess()) {
            // On success the dialog's dismiss callback hands control back to the host, through
            // setFragmentResult on MainNavigationActivity or finishActivity on any other activity.
            CardDialogHelper.getSuccessDialog(getActivity().getSupportFragmentManager(), SUCCESS_DIALOG_TAG, dialog -> {
                if (getActivity() instanceof MainNavigationActivity) {
                    ((MainNavigationActivity) getActivity()).setFragmentResult(4095);
                } else {
                    getActivity().finishActivity(45232);
                }
            }).show(getActivity().getSupportFragmentManager(), SUCCESS_DIALOG_TAG);
        } else {
            // On failure, the response's message resource is inserted into the update error text.
            String reason = getString(response.getHumanizedMessageResource());
            ApiException exception = new ApiException(getString(R.string.profile_updatemyinfo_error_updating, reason));
            getDialogHelper().showError(exception);
        }
    }
}
