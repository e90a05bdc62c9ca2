/*
 * Builds the checkout totals as six label and value rows stacked vertically. The constructor
 * creates each row with addRow, which returns only the value view, and reaches the rows and the
 * total's label through the view parents. setTotals formats every amount with one currency format.
 * The discount, account credit and gift card rows show their amounts negated and are hidden when
 * the amount is null or zero. The total's label is bold and can carry an info icon.
 */
package com.weldaza.fma.views.widgets.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.widget.TextViewCompat;

import app.api.PaymentUtils;

import com.weldaza.fma.util.DrawableHelper;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * The totals of the checkout: subtotal, discount, tax, what account credit and gift cards pay, and
 * the total due today. The discount, account and gift card lines show only when they are not zero.
 */
public class TotalsRowView extends LinearLayout {

    private final TextView subtotalValue;
    private final View discountRow;
    private final TextView discountValue;
    private final TextView taxValue;
    private final View accountRow;
    private final TextView accountValue;
    private final View giftCardRow;
    private final TextView giftCardValue;
    private final TextView todaysTotalLabel;
    private final TextView todaysTotalValue;

    public TotalsRowView(Context context) {
        this(context, null);
    }

    public TotalsRowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        subtotalValue = addRow(R.string.totals_subtotal);
        discountValue = addRow(R.string.totals_discount);
        // The row is the value view's parent, since addRow returns only the value. It is kept so
        // the whole line can be hidden.
        discountRow = (View) discountValue.getParent();
        taxValue = addRow(R.string.totals_tax);
        accountValue = addRow(R.string.account_credit_label);
        accountRow = (View) accountValue.getParent();
        giftCardValue = addRow(R.string.gift_card_label);
        giftCardRow = (View) giftCardValue.getParent();
        todaysTotalValue = addRow(R.string.totals_todays_total);
        LinearLayout totalRow = (LinearLayout) todaysTotalValue.getParent();
        // The label is the row's first child, because addRow adds the label before the value.
        todaysTotalLabel = (TextView) totalRow.getChildAt(0);
        todaysTotalLabel.setTypeface(Typeface.DEFAULT_BOLD);
        todaysTotalValue.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Adds a "label ... value" line; returns the value's view. */
    private TextView addRow(@StringRes int label) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        // With zero width and weight 1, the label takes all leftover space and pushes the
        // wrap-content value to the end of the line.
        row.addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = new TextView(getContext());
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return valueView;
    }

    public void setTotals(BigDecimal amountDue, BigDecimal subtotal, BigDecimal tax, BigDecimal discount,
                          BigDecimal accountPayment, BigDecimal giftCardPayment,
                          @Nullable PaymentConfiguration configuration) {
        // Starts from the app's currency format and switches currency only when the configuration
        // gives a code, which must be one Currency.getInstance accepts.
        NumberFormat format = PaymentUtils.getCurrencyFormat();
        if (configuration != null && configuration.getCurrencyCode() != null) {
            format.setCurrency(Currency.getInstance(configuration.getCurrencyCode()));
        }
        subtotalValue.setText(format.format(subtotal));
        // isZero treats null as zero, so a missing discount hides the row and clears its text.
        discountRow.setVisibility(isZero(discount) ? View.GONE : View.VISIBLE);
        // Shown negated because it lowers the amount due: a discount of 5.00 appears as minus 5.00
        // in the currency format.
        discountValue.setText(isZero(discount) ? null : format.format(discount.negate()));
        taxValue.setText(format.format(tax));
        accountRow.setVisibility(isZero(accountPayment) ? View.GONE : View.VISIBLE);
        accountValue.setText(isZero(accountPayment) ? null : format.format(accountPayment.negate()));
        giftCardRow.setVisibility(isZero(giftCardPayment) ? View.GONE : View.VISIBLE);
        giftCardValue.setText(isZero(giftCardPayment) ? null : format.format(giftCardPayment.negate()));
        // The amount due is shown as passed in. It is not worked out from the lines above.
        todaysTotalValue.setText(format.format(amountDue));
    }

    private static boolean isZero(BigDecimal amount) {
        return amount == null || amount.signum() == 0;
    }

    /** Shows an info icon beside the total due today, which explains it. */
    public void setInfoIcon(boolean show) {
        // The icon goes in the end slot of the label, tinted with the primary action colour.
        // Passing false removes it.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(todaysTotalLabel, null, null,
                show ? new DrawableHelper().getTintedDrawable(getContext(), R.drawable.ic_mb_info_24dp_green, R.color.primaryAction) : null,
                null);
    }

    /** The "today's total" label, which the checkout makes open the explanation. */
    public View getTodaysTotalLabel() {
        // Returned so the checkout can attach a click listener to the label itself.
        return todaysTotalLabel;
    }
}
