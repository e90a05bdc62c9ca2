package com.weldaza.fma.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.PaymentUtils;

import com.google.gson.Gson;
import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The payment selection for a cart: which payment methods pay how much of its total.
 * <p>
 * Built from a cart it holds the cart's payments. When methods are applied or removed, the total is
 * spread over the selected methods again: gift cards first (lowest balance first), then account
 * credit and rewards, each up to its balance, and the first credit card pays the rest. Methods that
 * are left paying nothing drop out of the selection.
 */
public class CartSnapshot {

    private static final Gson GSON = new Gson();

    private final BigDecimal total;
    private final LinkedHashMap<PaymentMethod, BigDecimal> paymentAmounts = new LinkedHashMap<>();

    public CartSnapshot(@NonNull BigDecimal total) {
        this.total = total;
    }

    /** The cart's total and the amounts of its payments. */
    public CartSnapshot(@NonNull Cart cart) {
        this(cart.getTotals().getTotal());
        for (CartPaymentItem payment : cart.getPayments()) {
            PaymentMethod method = payment.getPaymentMethod();
            if (method != null) {
                BigDecimal amount = payment.getConsumption().getAmount();
                BigDecimal previous = paymentAmounts.get(method);
                paymentAmounts.put(method, previous == null ? amount : previous.add(amount));
            }
        }
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Whether the payments are spread over their methods as {@link #reset()} would spread them, so
     * that nothing has to be sent again. A cart without payments is balanced.
     */
    public boolean isBalanced() {
        CartSnapshot spread = new CartSnapshot(total);
        spread.paymentAmounts.putAll(paymentAmounts);
        spread.reset();
        if (!spread.paymentAmounts.keySet().equals(paymentAmounts.keySet())) {
            return false;
        }
        for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentAmounts.entrySet()) {
            if (entry.getValue().compareTo(spread.paymentAmounts.get(entry.getKey())) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return paymentAmounts.isEmpty();
    }

    /** The selected payment methods, in the order they pay. */
    public List<PaymentMethod> getPaymentMethods() {
        return new ArrayList<>(paymentAmounts.keySet());
    }

    /** The amount each selected method pays. */
    public Map<PaymentMethod, BigDecimal> getPaymentAmounts() {
        return new LinkedHashMap<>(paymentAmounts);
    }

    /** The amount the method pays, or null when it isn't selected. */
    @Nullable
    public BigDecimal getAppliedAmount(@Nullable PaymentMethod method) {
        return method == null ? null : paymentAmounts.get(method);
    }

    /** Lets the method pay the given amount, as it is. */
    public void addPayment(@NonNull PaymentMethod method, @NonNull BigDecimal amount) {
        paymentAmounts.put(method, amount);
    }

    public void applyPaymentMethod(@NonNull PaymentMethod method) {
        if (!paymentAmounts.containsKey(method)) {
            paymentAmounts.put(method, BigDecimal.ZERO);
        }
        reset();
    }

    public void applyPaymentMethods(@NonNull List<PaymentMethod> methods) {
        for (PaymentMethod method : methods) {
            if (!paymentAmounts.containsKey(method)) {
                paymentAmounts.put(method, BigDecimal.ZERO);
            }
        }
        reset();
    }

    public void removePaymentMethod(@Nullable PaymentMethod method) {
        paymentAmounts.remove(method);
        reset();
    }

    public void removePaymentMethodsOfType(String methodType) {
        Iterator<PaymentMethod> methods = paymentAmounts.keySet().iterator();
        while (methods.hasNext()) {
            if (methods.next().getType().equalsIgnoreCase(methodType)) {
                methods.remove();
            }
        }
        reset();
    }

    /** Makes the card the one credit card that pays the rest. */
    public void selectMethod(@NonNull PaymentMethod card) {
        Iterator<PaymentMethod> methods = paymentAmounts.keySet().iterator();
        while (methods.hasNext()) {
            PaymentMethod method = methods.next();
            if (method.isCreditCard() && !method.equals(card)) {
                methods.remove();
            }
        }
        paymentAmounts.put(card, BigDecimal.ZERO);
        reset();
    }

    /** Spreads the total over the selected methods again. */
    public void reset() {
        List<PaymentMethod> methods = new ArrayList<>(paymentAmounts.keySet());
        Collections.sort(methods, PaymentUtils.PaymentMethodComparator.PRIORITY);
        paymentAmounts.clear();

        BigDecimal remaining = total;
        PaymentMethod payingCard = null;
        for (PaymentMethod method : methods) {
            if (method.isCreditCard()) {
                if (payingCard == null) {
                    payingCard = method;
                }
                continue;
            }
            BigDecimal amount = remaining;
            if (method.getBalance() != null && method.getBalance().compareTo(amount) < 0) {
                amount = method.getBalance();
            }
            amount = amount.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
            if (amount.signum() > 0) {
                paymentAmounts.put(method, amount);
                remaining = remaining.subtract(amount);
            }
        }
        if (payingCard != null && remaining.signum() > 0) {
            paymentAmounts.put(payingCard, remaining.setScale(2, RoundingMode.HALF_UP));
        }
    }

    // region saving

    String toJson() {
        Saved saved = new Saved();
        saved.total = total;
        saved.methods = new ArrayList<>(paymentAmounts.keySet());
        saved.amounts = new ArrayList<>(paymentAmounts.values());
        return GSON.toJson(saved);
    }

    static CartSnapshot fromJson(@Nullable String json) {
        Saved saved = json == null ? null : GSON.fromJson(json, Saved.class);
        if (saved == null || saved.total == null) {
            return new CartSnapshot(BigDecimal.ZERO);
        }
        CartSnapshot snapshot = new CartSnapshot(saved.total);
        for (int i = 0; saved.methods != null && i < saved.methods.size(); i++) {
            snapshot.paymentAmounts.put(saved.methods.get(i), saved.amounts.get(i));
        }
        return snapshot;
    }

    private static class Saved {
        BigDecimal total;
        List<PaymentMethod> methods;
        List<BigDecimal> amounts;
    }

    // endregion
}
