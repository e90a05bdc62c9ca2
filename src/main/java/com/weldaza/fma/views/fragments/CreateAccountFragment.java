/*
 * Runs a two-stage sign-up whose stage is the RegistrationPresenter's mode. In EMAIL_CHECK mode
 * only the e-mail and Next are shown. checkEmail validates the address and asks the presenter to
 * verify it. A known address leads to a login offer; an unknown one switches to CREATE_ACCOUNT,
 * which reveals the password, the dynamic fields and Create, and loads countries through the
 * presenter and the required fields through CreateAccountViewDomain. submit validates locally and
 * calls presenter.createAccount; onAccountCreated() then hands the field values to
 * viewDomain.createAccount, and onAccountCreated(response) finishes the activity on success. The
 * mode is saved and restored through the presenter so it survives recreation.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFieldType;
import com.weldaza.fma.domain.view.RegistrationPresenter;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Creates a MINDBODY account: first the e-mail is checked (a known one is sent to log in), then the
 * password and the fields the studio requires are asked for. The member ends signed in, and the screen
 * closes with RESULT_OK.
 */
public class CreateAccountFragment extends BaseFragment implements RegistrationPresenter.RegistrationListener,
        CreateAccountViewDomain.CreateAccountCallback, CreateAccountViewDomain.WorldRegionListener {

    /**
     * Holds the current mode and makes the e-mail, country and account requests; the view domain
     * supplies the studio's required fields, referral types, locations and liability text.
     */
    private RegistrationPresenter presenter;
    private CreateAccountViewDomain viewDomain;

    private TextInputLayout emailLayout;
    private EditText emailField;
    private TextInputLayout passwordLayout;
    private EditText passwordField;
    private ViewGroup fieldContainer;
    private Button nextButton;
    private Button createButton;

    /**
     * Cached from onCountriesLoaded so populateCountries can run again when the field views are
     * built later.
     */
    private WorldRegionCountry[] countries;
    private int defaultCountry;
    /**
     * Set only while the current form has a country field; reset to null each time the fields are
     * rebuilt.
     */
    private CreateAccountFieldCountry countryField;
    /**
     * Set only while the form has a state field; province loading and filling are skipped while it
     * is null.
     */
    private CreateAccountFieldProvinceSpinner provinceField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new RegistrationPresenter(this);
        // EMAIL_CHECK is set first so a fresh start begins with the e-mail check, and restoreState
        // runs after it so a saved mode can take its place.
        presenter.setMode(RegistrationPresenter.RegistrationMode.EMAIL_CHECK);
        presenter.restoreState(savedInstanceState);
        viewDomain = new CreateAccountViewDomain(getApp().getCredentialsManager(), this);
        viewDomain.setWorldRegionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        emailLayout = view.findViewById(R.id.registrationEmailLayout);
        emailField = view.findViewById(R.id.registration_email);
        passwordLayout = view.findViewById(R.id.registrationPasswordLayout);
        passwordField = view.findViewById(R.id.registration_password);
        fieldContainer = view.findViewById(R.id.field_container);
        nextButton = view.findViewById(R.id.next);
        createButton = view.findViewById(R.id.create_account);
        ViewUtils.setButtonColor(nextButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ViewUtils.setButtonColor(createButton, ContextCompat.getColor(getContext(), R.color.successAction));
        nextButton.setOnClickListener(v -> checkEmail());
        createButton.setOnClickListener(v -> submit());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The field views are not kept across recreation, so a restored CREATE_ACCOUNT mode must
        // load the form again.
        showMode();
        if (presenter.getMode() == RegistrationPresenter.RegistrationMode.CREATE_ACCOUNT) {
            loadForm();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the presenter's state, including the mode that onCreate restores.
        presenter.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the progress dialog from staying over a paused screen.
        getDialogHelper().hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        viewDomain.onDestroy();
    }

    private void showMode() {
        boolean creating = presenter.getMode() == RegistrationPresenter.RegistrationMode.CREATE_ACCOUNT;
        // The e-mail is locked once the form is shown, so the address that was checked is the one
        // submitted.
        emailField.setEnabled(!creating);
        nextButton.setVisibility(creating ? View.GONE : View.VISIBLE);
        passwordLayout.setVisibility(creating ? View.VISIBLE : View.GONE);
        fieldContainer.setVisibility(creating ? View.VISIBLE : View.GONE);
        createButton.setVisibility(creating ? View.VISIBLE : View.GONE);
    }

    private String getEmail() {
        // Trimmed, so validation, verification, the dialog text, the login screen and account
        // creation all see the same value.
        return emailField.getText().toString().trim();
    }

    private void checkEmail() {
        hideKeyboard();
        // An invalid address only marks the field; no request is made.
        if (!presenter.isValidEmail(getEmail())) {
            emailLayout.setError(getString(R.string.registration_invalid_email));
            return;
        }
        // Clears the error left by an earlier invalid attempt.
        emailLayout.setError(null);
        getDialogHelper().showProgress();
        presenter.verifyEmailAddress(getEmail());
    }

    private void loadForm() {
        // Countries and required fields load at the same time; onFieldsRequired or one of the
        // error callbacks hides the progress.
        getDialogHelper().showProgress();
        presenter.loadCountries();
        viewDomain.load();
    }

    // region RegistrationListener
    @Override
    public void onEmailVerified() {
        // The positive button opens the login screen with the address filled in; cancel leaves the
        // screen in e-mail check mode.
        getDialogHelper().hideProgress();
        // The address has an account already: offer to log in with it.
        getDialogHelper().showButtonDialog(getString(R.string.registration_account_exists_title),
                getString(R.string.registration_account_exists_message, getEmail()),
                DialogHelper.createButtonLabels(getString(R.string.cancel), getString(R.string.registration_log_in), null),
                (dialog, button) -> {
                    // Login opens only inside AuthenticationActivity; in any other host the dialog
                    // just closes.
                    if (button == DialogInterface.BUTTON_POSITIVE && getActivity() instanceof AuthenticationActivity) {
                        ((AuthenticationActivity) getActivity()).openFragment(LoginFragment.newInstance(getEmail()));
                    }
                });
    }

    @Override
    public void onEmailNotFound() {
        getDialogHelper().hideProgress();
        // The mode changes before showMode so the password, fields and Create button become
        // visible before loading starts.
        presenter.setMode(RegistrationPresenter.RegistrationMode.CREATE_ACCOUNT);
        showMode();
        loadForm();
    }

    @Override
    public void onRegistrationError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onCountriesLoaded(WorldRegionCountry[] countries, int defaultSelection) {
        // Progress is not hidden here; populateCountries does nothing if the country field has not
        // been built yet, and onFieldsRequired calls it again later.
        this.countries = countries;
        this.defaultCountry = defaultSelection;
        populateCountries();
    }

    @Override
    public void onCountriesError(Exception error) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(error);
    }

    @Override
    public void onAccountCreated() {
        // The account exists and the member is signed in: store the studio's fields in their profile and,
        // through a new (blank) client record, as their client record at the studio.
        getApp().getCredentialsManager().setClient(new Client());
        // A missing country list is passed as an empty array rather than null.
        viewDomain.createAccount(countries == null ? new WorldRegionCountry[0] : countries);
    }
    // endregion

    // region CreateAccountCallback
    @Override
    public void onFieldsRequired(List<CreateAccountFieldType> fields) {
        // The form is rebuilt from scratch, and the saved field references are reset so views that
        // were removed are not used.
        fieldContainer.removeAllViews();
        countryField = null;
        provinceField = null;
        for (CreateAccountFieldType field : fields) {
            // A field view that comes back null is left out of the container.
            View view = field.createView(getActivity());
            if (field == CreateAccountFieldType.ReferredBy) {
                ((CreateAccountFieldSpinner) view).setStringItems(viewDomain.getReferralTypes());
            } else if (field == CreateAccountFieldType.HomeLocation) {
                List<CreateAccountFieldSpinner.Item> items = new ArrayList<>();
                for (Location location : viewDomain.getLocations()) {
                    CreateAccountFieldSpinner.Item item = new CreateAccountFieldSpinner.Item();
                    item.setName(location.getName());
                    // The location's numeric id becomes the item's string code.
                    item.setCode(String.valueOf(location.getId()));
                    items.add(item);
                }
                ((CreateAccountFieldSpinner) view).setItems(items);
            } else if (field == CreateAccountFieldType.BirthDate) {
                CreateAccountFieldDate date = (CreateAccountFieldDate) view;
                Calendar defaultDate = Calendar.getInstance();
                // The picker opens at the date exactly ValidateBirthDate.MINIMUM_AGE years before
                // today.
                defaultDate.add(Calendar.YEAR, -ValidateBirthDate.MINIMUM_AGE);
                date.setDialogHelper(getDialogHelper());
                date.setDefaultDate(defaultDate);
                date.updateDialogListener();
            } else if (field == CreateAccountFieldType.LiabilityRelease && viewDomain.getLiabilityRelease() != null) {
                ((CreateAccountFieldAgreeText) view).setAgreementText(viewDomain.getLiabilityRelease().getText());
            } else if (field == CreateAccountFieldType.State) {
                provinceField = (CreateAccountFieldProvinceSpinner) view;
            } else if (field == CreateAccountFieldType.Country) {
                countryField = (CreateAccountFieldCountry) view;
            }
            if (view != null) {
                // Each field view gets its own id within the container.
                view.setId(View.generateViewId());
                fieldContainer.addView(view);
            }
        }
        // Fills the country field here in case the countries arrived before the fields.
        populateCountries();
        // Hidden here even if the countries are still loading.
        getDialogHelper().hideProgress();
    }

    @Override
    public void onLoadError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(e);
    }

    @Override
    public void onSubmitError(Exception e) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(e);
    }

    @Override
    public void onAccountCreated(AddOrUpdateClientResponse response) {
        getDialogHelper().hideProgress();
        // On success the screen closes with RESULT_OK; otherwise the response's message is shown
        // and the form stays open.
        if (response.isSuccess()) {
            Activity activity = getActivity();
            // The activity is null if the fragment has been detached by the time the reply
            // arrives.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        } else {
            getDialogHelper().showError(new ApiException(getString(response.getHumanizedMessageResource())));
        }
    }
    // endregion

    // region WorldRegionListener
    @Override
    public void onCountrySelected(WorldRegionCountry country) {
        // Provinces are fetched only when the form has a state field to receive them.
        if (provinceField != null) {
            viewDomain.loadProvinces(country);
        }
    }

    @Override
    public void onProvincesLoaded(WorldRegionProvince[] provinces) {
        if (provinceField != null) {
            provinceField.setUpProvinces(provinces);
        }
    }

    @Override
    public void onProvincesError(Exception e) {
        getDialogHelper().showError(e);
    }
    // endregion

    private void populateCountries() {
        // Called from both onCountriesLoaded and onFieldsRequired; whichever of the two runs
        // second fills the field.
        if (countryField == null || countries == null) {
            return;
        }
        List<CreateAccountFieldSpinner.Item> items = new ArrayList<>();
        for (WorldRegionCountry country : countries) {
            CreateAccountFieldSpinner.Item item = new CreateAccountFieldSpinner.Item();
            item.setName(country.getName());
            item.setCode(country.getCode());
            items.add(item);
        }
        countryField.setItems(items);
        countryField.setCountries(countries);
        // A value already held for the Country field type wins, so an earlier choice is kept when
        // the form is rebuilt. Only a blank value falls back to the default index, and only when
        // that index is in range: with five countries, index 0 picks countries[0], while index 5
        // leaves the value blank.
        String current = CreateAccountFieldType.Country.getInfo().getValue();
        if ((current == null || current.isEmpty()) && defaultCountry < countries.length) {
            current = countries[defaultCountry].getCode();
        }
        countryField.setWidgetValue(current);
        countryField.setOnCountryChangedListener(this);
    }

    private String fieldValue(CreateAccountFieldType field) {
        // Disabled fields and blank values both become null, so fields that were not filled are
        // sent as null.
        String value = field.isEnabled() ? field.getInfo().getValue() : null;
        return value == null || value.isEmpty() ? null : value;
    }

    private void submit() {
        hideKeyboard();
        String password = passwordField.getText().toString();
        // The password is only checked for non-blank after trimming, but it is sent untrimmed.
        boolean passwordValid = !password.trim().isEmpty();
        passwordLayout.setError(passwordValid ? null : getString(R.string.dialog_invalid_password_message));

        StringBuilder invalidFields = new StringBuilder();
        // Only children tagged with a field type that are also field views are checked; each one
        // is marked valid or invalid, and the labels of invalid ones are collected.
        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
            View view = fieldContainer.getChildAt(i);
            if (view.getTag() instanceof CreateAccountFieldType && view instanceof CreateAccountFieldView) {
                CreateAccountFieldType field = (CreateAccountFieldType) view.getTag();
                ((CreateAccountFieldView<?>) view).setFieldViewAsInvalid(!field.isValid());
                if (!field.isValid()) {
                    invalidFields.append(getString(field.getLabelResId())).append("\n");
                }
            }
        }
        // The view domain's own validation can fail too; in that case the dialog lists only the
        // labels collected here, which may be none.
        if (!viewDomain.validateFields() || invalidFields.length() > 0) {
            getDialogHelper().showError(new ApiException(
                    getString(R.string.registration_invalid_fields, invalidFields.toString())));
            return;
        }
        // The age check applies only when the birth date field is enabled.
        if (CreateAccountFieldType.BirthDate.isEnabled()
                && !ValidateBirthDate.validateAge(CreateAccountFieldType.BirthDate.getInfo())) {
            getDialogHelper().showError(new ApiException(
                    getString(R.string.registration_too_young, ValidateBirthDate.MINIMUM_AGE)));
            return;
        }
        // Checked last; its error is already on the password layout, so no dialog is shown.
        if (!passwordValid) {
            return;
        }

        Session session = getApp().getCredentialsManager();
        // With no site selected, the site id is null.
        String siteId = session.getSite() == null ? null : session.getSite().getSiteid();
        getDialogHelper().showProgress();
        // On success the presenter calls onAccountCreated(), which goes on to save the studio's
        // fields.
        presenter.createAccount(siteId,
                fieldValue(CreateAccountFieldType.FirstName),
                fieldValue(CreateAccountFieldType.LastName),
                getEmail(),
                password,
                fieldValue(CreateAccountFieldType.Gender),
                fieldValue(CreateAccountFieldType.PostalCode));
    }
}
