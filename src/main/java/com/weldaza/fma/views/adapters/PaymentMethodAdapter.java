/*
 * Shows a customer's stored payment methods in a RecyclerView list, followed by one "add a card"
 * row at the end. setMethods keeps only gift cards, account credit, credit cards and exchange
 * cards, and orders them in that sequence of groups. getItemViewType maps each position to a row
 * kind, onCreateViewHolder picks the matching holder, and onBindViewHolder fills it from the
 * filtered list. Taps on a card row go to PaymentMethodListener, and taps on the add row or its
 * info icon go to CardActionListener.
 */
package com.weldaza.fma.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PaymentUtils;

import com.weldaza.fma.util.DrawableUtilsKt;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentViewHolder> {

    private final CardActionListener cardListener;
    private final PaymentMethodListener listener;
    private ArrayList<PaymentMethod> paymentMethods;

    /**
     * These values also set the display order, since setMethods sorts ascending by them. Zero is
     * left free to mean "not shown".
     */
    private static final int TYPE_GIFT_CARD = 1;
    private static final int TYPE_ACCOUNT = 2;
    private static final int TYPE_CARD = 3;
    private static final int TYPE_ADD_CARD = 4;

    public PaymentMethodAdapter(PaymentConfiguration configuration, PaymentMethodListener listener, CardActionListener cardListener) {
        setMethods(configuration.getPaymentMethods());
        this.listener = listener;
        this.cardListener = cardListener;
    }

    /**
     * Returns 0 for any method that is not a gift card, account, credit card or exchange card, so
     * setMethods drops it. The checks run in order, so a method that matches more than one test
     * gets the first matching type.
     */
    private int getMethodViewType(PaymentMethod method) {
        if (method.isGiftCard()) {
            return TYPE_GIFT_CARD;
        } else if (method.isAccount()) {
            return TYPE_ACCOUNT;
        } else if (method.isCreditCard() || method.isExchangeCard()) {
            return TYPE_CARD;
        } else {
            return 0;
        }
    }

    public void removeMethod(PaymentMethod method) {
        // The index has to be read before the removal, because afterwards the method is no longer
        // in the list to look up.
        int removedPosition = paymentMethods.indexOf(method);
        paymentMethods.remove(method);
        notifyItemRemoved(removedPosition);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the "add a card" row, which always comes after every payment method,
        // even when the list is empty.
        return paymentMethods.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the list size is past the last method, which is where the add row
        // sits.
        if (position == paymentMethods.size()) {
            return TYPE_ADD_CARD;
        } else {
            PaymentMethod method = paymentMethods.get(position);
            return getMethodViewType(method);
        }
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Gift card and account rows share the header-and-subtext layout. Any other view type,
        // which here can only be TYPE_ADD_CARD, gets the add-card row.
        if (viewType == TYPE_CARD) {
            return new CreditCardHolder(inflater.inflate(R.layout.view_available_credit_card, parent, false), listener);
        } else if (viewType == TYPE_GIFT_CARD) {
            return new HeaderHolder(inflater.inflate(R.layout.view_simple_header_subtext, parent, false));
        } else if (viewType == TYPE_ACCOUNT) {
            return new HeaderHolder(inflater.inflate(R.layout.view_simple_header_subtext, parent, false));
        } else {
            return new AddCardHolder(inflater.inflate(R.layout.view_add_card_list_row, parent, false), cardListener);
        }
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        // The add row has no backing method, so it is bound with null. AddCardHolder ignores its
        // argument.
        holder.bind((position >= paymentMethods.size()) ? null : paymentMethods.get(position));
    }

    public void setMethods(List<PaymentMethod> methods) {
        // A new list is built, so the caller's list is never changed. setMethods itself does not
        // notify the adapter.
        ArrayList<PaymentMethod> validMethods = new ArrayList<>();

        for (PaymentMethod method : methods) {
            if (getMethodViewType(method) > 0) {
                validMethods.add(method);
            }
        }

        // Collections.sort is stable, so methods of the same type keep their incoming order. For
        // example, an input of [card A, gift G, account X, card B] becomes [G, X, A, B].
        Collections.sort(validMethods, (lhs, rhs) -> getMethodViewType(lhs) - getMethodViewType(rhs));
        paymentMethods = validMethods;
    }

    /**
     * Each holder fills its row in bind and returns the row's root view.
     */
    abstract static class PaymentViewHolder extends RecyclerView.ViewHolder {
        final View itemView;

        PaymentViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        abstract View bind(PaymentMethod paymentMethod);
    }

    private static class HeaderHolder extends PaymentViewHolder {
        private final TextView headerView;
        private final TextView subtextView;

        HeaderHolder(View itemView) {
            super(itemView);
            headerView = (TextView) itemView.findViewById(R.id.header);
            subtextView = (TextView) itemView.findViewById(R.id.subtext);
        }

        @Override
        View bind(PaymentMethod method) {
            // The header text depends on the kind of row. The subtext is set the same way for both
            // gift cards and account credit.
            if (method.isGiftCard()) {
                headerView.setText(itemView.getContext().getString(R.string.gift_card_label_with_number, method.getExternalId()));
            } else if (method.isAccount()) {
                headerView.setText(itemView.getContext().getString(R.string.account_credit_label));
            }

            // Shows the method's balance in the currency format from PaymentUtils.
            subtextView.setText(itemView.getContext().getString(R.string.balance, PaymentUtils.getCurrencyFormat().format(method.getBalance())));

            return itemView;
        }
    }

    private static class CreditCardHolder extends PaymentViewHolder {
        private final ImageView iconView;
        private final TextView cardNumberView;
        private final View expiredView;
        private PaymentMethodListener listener;

        /**
         * When built with this constructor alone, the listener stays null and taps on the row do
         * nothing.
         */
        CreditCardHolder(View itemView) {
            super(itemView);
            cardNumberView = (TextView) itemView.findViewById(R.id.cc_number);
            iconView = (ImageView) itemView.findViewById(R.id.cc_icon);
            expiredView = itemView.findViewById(R.id.text_expired);
        }

        CreditCardHolder(View itemView, PaymentMethodListener listener) {
            this(itemView);
            this.listener = listener;
        }

        @Override
        public View bind(PaymentMethod method) {
            cardNumberView.setText(method.getCardLastFour());
            iconView.setImageDrawable(PaymentUtils.getCardDrawableDefault(PaymentUtils.getCardIconType(method), iconView.getContext()));
            expiredView.setVisibility(method.isExpired() ? View.VISIBLE : View.GONE);
            // The click handler is replaced on every bind. This lets a recycled holder report the
            // method it now shows, not the one it was first bound to.
            itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onPaymentMethodSelected(method);
                }
            });
            return itemView;
        }
    }

    private static class AddCardHolder extends PaymentViewHolder {
        private final ImageView infoIcon;
        private CardActionListener listener;

        AddCardHolder(View itemView) {
            super(itemView);
            infoIcon = (ImageView) itemView.findViewById(R.id.info_icon);
            // The tint is applied once, when the holder is created, so it is not redone on each
            // bind.
            infoIcon.setImageDrawable(DrawableUtilsKt.getTintedDrawable(itemView.getContext(), ContextCompat.getColor(itemView.getContext(), R.color.primaryAction), R.drawable.ic_mb_info_24dp_green));
        }

        AddCardHolder(View itemView, CardActionListener listener) {
            this(itemView);
            this.listener = listener;

        }

        @Override
        View bind(PaymentMethod method) {
            // Both handlers check for null, so an AddCardHolder built without a listener ignores
            // taps.
            itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onCardRowClicked();
                }
            });

            infoIcon.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onInfoClicked();
                }
            });

            return itemView;
        }
    }

    /**
     * Interface to capture events on the "Add a card" row in the list
     */
    public interface CardActionListener {
        void onInfoClicked();
        void onCardRowClicked();
    }

    public interface PaymentMethodListener {
        void onPaymentMethodSelected(PaymentMethod paymentMethod);
    }
}
