/*
 * Shows three stacked lines summing up a contract's autopay terms: the amount and frequency, the
 * number of payments, and the prorate date. The constructor builds the lines, and
 * setContractTemplate fills them, hiding the whole view when there is no template. Amounts use the
 * currency format of the given locale, switched to the payment configuration's currency when it
 * names one.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * A short summary of a contract's terms in the checkout: the autopay amount and how often it runs,
 * the number of payments and the prorate date.
 */
public class MiniContractSummaryView extends LinearLayout {

    private final TextView autopayView;
    private final TextView paymentsView;
    private final TextView prorateView;

    public MiniContractSummaryView(Context context) {
        this(context, null);
    }

    public MiniContractSummaryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        autopayView = addLine(context);
        paymentsView = addLine(context);
        prorateView = addLine(context);
    }

    /**
     * Lines are stacked in the order they are added, so they read autopay, payments, prorate from
     * top to bottom.
     */
    private TextView addLine(Context context) {
        TextView line = new TextView(context);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }

    public void setContractTemplate(@Nullable ContractItemMetadataTemplate template, BigDecimal autopayPrice,
                                    Locale locale, @Nullable PaymentConfiguration configuration) {
        if (template == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        if (configuration != null && configuration.getCurrencyCode() != null) {
            // Currency.getInstance expects an ISO 4217 code and throws IllegalArgumentException
            // for one it does not know.
            format.setCurrency(Currency.getInstance(configuration.getCurrencyCode()));
        }
        // Lowercased in the given locale to fit the sentence, so a type of MONTH becomes month. A
        // null type becomes an empty string.
        String frequency = template.getFrequencyType() == null ? "" : template.getFrequencyType().toLowerCase(locale);
        autopayView.setText(getContext().getString(R.string.contract_autopay_format,
                format.format(autopayPrice), template.getFrequencyValue(), frequency));
        // A positive count picks the plural form and fills in the count, so 12 gives the "other"
        // form with 12. Zero or less uses the open-ended wording.
        paymentsView.setText(template.getNumberOfAutopays() > 0
                ? getContext().getResources().getQuantityString(R.plurals.contract_autopay_count,
                        template.getNumberOfAutopays(), template.getNumberOfAutopays())
                : getContext().getString(R.string.contract_autopay_open_ended));
        // With no prorate date, the line is hidden and its text cleared, so no old date remains.
        prorateView.setVisibility(template.getProrateDate() != null ? View.VISIBLE : View.GONE);
        prorateView.setText(template.getProrateDate() != null
                ? getContext().getString(R.string.contract_prorate_date, template.getProrateDate()) : null);
    }
}
