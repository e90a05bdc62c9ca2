/*
 * Collects a card's number, expiry, holder name and postal code, checks them on the device, then
 * sends them to the payment API for the studio's site. The studio's payment configuration travels
 * in the intent as JSON and is read back in onCreate. Once the API returns the added card, that
 * card is checked against the configuration. Unless the configuration rejects it, the card goes
 * back to the caller as JSON and the screen finishes; a rejected card leaves the screen open with
 * an error on the number field. The progress dialog shown while the request runs is hidden on
 * success and in onPause.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.api.PaymentUtils;
import app.shared.sales.api.client.PaymentApi;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.widgets.SuccessButton;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.util.JsonUtils;

import java.util.Calendar;

/**
 * Takes a new credit card's details and adds the card at the studio. The added card comes back as
 * the JSON of its {@link PaymentMethod} under {@link #ADD_CARD_EXTRA}.
 */
public class AddPaymentCardActivity extends FMAActionBarActivity {

    public static final String ADD_CARD_EXTRA = "ADD_CARD_EXTRA";

    /**
     * These extra keys are private, so callers build the intent through newIntent rather than
     * filling the extras themselves.
     */
    private static final String ARG_CONFIGURATION = "AddPaymentCardActivity.ARG_CONFIGURATION";
    private static final String ARG_SAVE_CARD = "AddPaymentCardActivity.ARG_SAVE_CARD";

    @Nullable
    private PaymentConfiguration configuration;
    private DialogHelper dialogHelper;

    private EditText numberField;
    private EditText monthField;
    private EditText yearField;
    private EditText holderField;
    private EditText postalCodeField;
    private CheckBox saveCardBox;

    /**
     * @param configuration the studio's payment configuration, which names the cards it accepts
     * @param saveCard      whether "keep this card on file" starts checked
     */
    public static Intent newIntent(Context context, @Nullable PaymentConfiguration configuration, boolean saveCard) {
        // The configuration is turned into a JSON string so it fits in a string extra; a null
        // configuration is stored as a null string, which onCreate reads back as null.
        return new Intent(context, AddPaymentCardActivity.class)
                .putExtra(ARG_CONFIGURATION, configuration == null ? null : JsonUtils.toJson(configuration))
                .putExtra(ARG_SAVE_CARD, saveCard);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_card);

        String configurationJson = getIntent().getStringExtra(ARG_CONFIGURATION);
        configuration = configurationJson == null ? null : JsonUtils.fromJson(configurationJson, PaymentConfiguration.class);
        dialogHelper = new DialogHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.add_card_title);
        }

        numberField = findViewById(R.id.card_number);
        monthField = findViewById(R.id.card_expiration_month);
        yearField = findViewById(R.id.card_expiration_year);
        holderField = findViewById(R.id.card_holder);
        postalCodeField = findViewById(R.id.card_postal_code);
        saveCardBox = findViewById(R.id.card_save);
        // The checkbox is set from the extra only on first creation, so a state the framework
        // restored, for example after rotation, is not overwritten.
        if (savedInstanceState == null) {
            saveCardBox.setChecked(getIntent().getBooleanExtra(ARG_SAVE_CARD, false));
        }

        SuccessButton addButton = findViewById(R.id.button_add_card);
        addButton.setOnClickListener(v -> addCard());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the progress dialog whenever the screen leaves the foreground, so the dialog does
        // not stay up while a request is still running.
        dialogHelper.hideProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns -1 for empty or non-numeric text; validate then rejects -1 as a month because it is
     * below 1, and as a year because it is below the current year.
     */
    private static int parseInt(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Checks the fields, marking the first wrong one; returns whether all are right. */
    private boolean validate(String number, int month, int year) {
        // Spaces have already been stripped, so "4111 1111 1111 1111" becomes 16 digits and
        // passes; dashes or any other characters fail.
        if (!number.matches("\\d{12,19}")) {
            numberField.setError(getString(R.string.add_card_invalid_number));
            numberField.requestFocus();
            return false;
        }
        if (month < 1 || month > 12) {
            monthField.setError(getString(R.string.add_card_invalid_expiration));
            monthField.requestFocus();
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the +1. A card that expires in the current month
        // still passes: in March, month 3 of this year is accepted and month 2 is rejected.
        if (year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
            yearField.setError(getString(R.string.add_card_invalid_expiration));
            yearField.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(holderField.getText().toString().trim())) {
            holderField.setError(getString(R.string.add_card_invalid_holder));
            holderField.requestFocus();
            return false;
        }
        return true;
    }

    private void addCard() {
        String number = numberField.getText().toString().replace(" ", "");
        int month = parseInt(monthField);
        int year = parseInt(yearField);
        // A two-digit year is read as being in the 2000s, so "27" becomes 2027. Four-digit years
        // are kept, and -1 from parseInt is left unchanged.
        if (year >= 0 && year < 100) {
            year += 2000;
        }
        if (!validate(number, month, year)) {
            return;
        }
        dialogHelper.showProgress();
        // The payment API takes the chosen site's string id parsed as an integer location id.
        int locationId = Integer.parseInt(Application.getInstance().getCredentialsManager().getSite().getSiteid());
        PaymentApi.addCreditCard(locationId, number, month, year, holderField.getText().toString().trim(),
                postalCodeField.getText().toString().trim(), saveCardBox.isChecked(), this::onCardAdded,
                error -> dialogHelper.showError(getString(R.string.add_card_error_title), error));
    }

    private void onCardAdded(PaymentMethod card) {
        dialogHelper.hideProgress();
        // The card has already been added at the studio by the time this check runs. A rejection
        // only marks the number field and keeps the screen open.
        if (configuration != null && !configuration.isCardAccepted(PaymentUtils.hasExchangeApproval(), card)) {
            numberField.setError(getString(R.string.add_card_not_accepted, card.getCardType(false)));
            numberField.requestFocus();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(ADD_CARD_EXTRA, JsonUtils.toJson(card)));
        finish();
    }
}
