/*
 * Shows the member's saved payment cards in a list and fetches them again each time the screen
 * resumes. onViewCreated wires a RecyclerView to a CardsAdapter. onResume shows a progress dialog
 * and asks the user service for the billing info. On success, showCards fills the adapter and
 * shows or hides the empty text; on failure, the error is shown. The adapter keeps its own copy of
 * the cards and binds each row's number text, brand icon and an expired label worked out from the
 * card's expiry month and year.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PaymentUtils;
import app.api.request.RequestManager;
import app.shared.sales.api.client.util.CartPayments;

import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The member's stored credit cards (billing info): brand, last four digits, and whether a card has
 * expired.
 */
public class BillingInfoFragment extends BaseFragment {

    /**
     * Created in onViewCreated, which runs before onResume starts the request, so showCards always
     * finds it set.
     */
    private CardsAdapter adapter;
    /**
     * Visible only while the adapter holds zero cards.
     */
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_billing_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.billing_info_title);
        emptyView = view.findViewById(R.id.billing_info_empty);
        RecyclerView list = view.findViewById(R.id.billing_info_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CardsAdapter();
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialogHelper().showProgress();
        // Runs on every resume, so coming back to this screen reloads the cards; showCards is the
        // success callback.
        RequestManager.getInstance().getUserService().getBillingInfo(this::showCards, error -> {
            // The reply can arrive after the fragment has left its activity; the check keeps the
            // error dialog from being shown then.
            if (isAdded()) {
                getDialogHelper().showError(error);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().hideProgress();
    }

    private void showCards(BillingInfoItem[] cards) {
        // Returning early on a late reply keeps the code from touching the dialog helper and views
        // of a detached fragment.
        if (!isAdded()) {
            return;
        }
        getDialogHelper().hideProgress();
        // A null array counts as no cards, so the empty text shows instead of failing; setCards
        // copies the items into the adapter's own list.
        adapter.setCards(cards == null ? new ArrayList<>() : Arrays.asList(cards));
        // Read after setCards, so the count is that of the new list.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Calendar months are zero-based, hence the +1. With the current month March of year Y, a card
     * expiring 2/Y or in any year before Y is expired, while 3/Y is not, so a card stays valid
     * through its expiry month.
     */
    private static boolean isExpired(BillingInfoItem card) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return card.getExpirationYear() < year
                || (card.getExpirationYear() == year && card.getExpirationMonth() < now.get(Calendar.MONTH) + 1);
    }

    private static class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardHolder> {

        private final List<BillingInfoItem> cards = new ArrayList<>();

        void setCards(List<BillingInfoItem> newCards) {
            // The old cards are replaced wholesale, and every row is redrawn because no per-item
            // change is reported.
            cards.clear();
            cards.addAll(newCards);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        @NonNull
        @Override
        public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CardHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_available_credit_card, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CardHolder holder, int position) {
            BillingInfoItem card = cards.get(position);
            holder.numberView.setText(holder.itemView.getContext().getString(R.string.pos_card_format, card.getLastFour()));
            // The card type is first mapped to an icon type, and that is then turned into a
            // drawable.
            holder.iconView.setImageDrawable(PaymentUtils.getCardDrawableDefault(
                    CartPayments.iconTypeFor(card.getCardType()), holder.itemView.getContext()));
            holder.expiredView.setVisibility(isExpired(card) ? View.VISIBLE : View.GONE);
        }

        /**
         * Holds the three views of a row, looked up once when the row is inflated.
         */
        static class CardHolder extends RecyclerView.ViewHolder {
            final TextView numberView;
            final ImageView iconView;
            final View expiredView;

            CardHolder(View itemView) {
                super(itemView);
                numberView = itemView.findViewById(R.id.cc_number);
                iconView = itemView.findViewById(R.id.cc_icon);
                expiredView = itemView.findViewById(R.id.text_expired);
            }
        }
    }
}
