package com.weldaza.fma.util;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of a checkout: the cart, the location's payment configuration, the member's payment
 * methods and the payment selection. It travels as a {@link Bundle} between the checkout screens
 * and into saved instance state (under {@link #BUNDLE_KEY}).
 */
public class CartState {

    /** The key the state's bundle is kept under in a saved instance state. */
    public static final String BUNDLE_KEY = "CartState.BUNDLE_KEY";

    private static final String CART_KEY = "CartState.CART";
    private static final String CONFIGURATION_KEY = "CartState.CONFIGURATION";
    private static final String METHODS_KEY = "CartState.METHODS";
    private static final String SELECTION_KEY = "CartState.SELECTION";

    private static final Gson GSON = new Gson();

    @Nullable
    private Cart cart;
    @Nullable
    private PaymentConfiguration paymentConfiguration;
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private CartSnapshot paymentSelection = new CartSnapshot(BigDecimal.ZERO);

    public CartState() {
    }

    /** Reads a state written by {@link #toBundle()}. */
    public CartState(@Nullable Bundle bundle) {
        if (bundle != null) {
            cart = GSON.fromJson(bundle.getString(CART_KEY), Cart.class);
            paymentConfiguration = GSON.fromJson(bundle.getString(CONFIGURATION_KEY), PaymentConfiguration.class);
            ArrayList<PaymentMethod> methods = GSON.fromJson(bundle.getString(METHODS_KEY),
                    new TypeToken<ArrayList<PaymentMethod>>() { }.getType());
            if (methods != null) {
                paymentMethods = methods;
            }
            paymentSelection = CartSnapshot.fromJson(bundle.getString(SELECTION_KEY));
        }
    }

    /** The state kept in a saved instance state, or a new, empty state. */
    @NonNull
    public static CartState fromBundle(@Nullable Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState == null ? null : savedInstanceState.getBundle(BUNDLE_KEY);
        return new CartState(bundle);
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(CART_KEY, cart == null ? null : GSON.toJson(cart));
        bundle.putString(CONFIGURATION_KEY, paymentConfiguration == null ? null : GSON.toJson(paymentConfiguration));
        bundle.putString(METHODS_KEY, GSON.toJson(paymentMethods));
        bundle.putString(SELECTION_KEY, paymentSelection.toJson());
        return bundle;
    }

    @Nullable
    public Cart getCart() {
        return cart;
    }

    public void setCart(@Nullable Cart cart) {
        this.cart = cart;
    }

    /** Which payment methods pay how much of the cart. */
    public CartSnapshot getPaymentSelection() {
        return paymentSelection;
    }

    public void setSnapshot(@NonNull CartSnapshot snapshot) {
        this.paymentSelection = snapshot;
    }

    @Nullable
    public PaymentConfiguration getPaymentConfiguration() {
        return paymentConfiguration;
    }

    public void setPaymentConfiguration(@Nullable PaymentConfiguration paymentConfiguration) {
        this.paymentConfiguration = paymentConfiguration;
    }

    /** All the member's payment methods at the location. */
    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(@Nullable ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods == null ? new ArrayList<>() : paymentMethods;
    }

    /** Adds a payment method the member doesn't have yet; returns whether it was added. */
    public boolean addPaymentMethod(@Nullable PaymentMethod method) {
        if (method == null || paymentMethods.contains(method)) {
            return false;
        }
        paymentMethods.add(method);
        return true;
    }
}
