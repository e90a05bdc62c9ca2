package com.weldaza.fma.domain.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.PaymentUtils;
import app.api.request.RequestManager;
import app.shared.sales.api.client.PaymentApi;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.soap.client.requests.GetClientAccountBalancesRequest;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;
import com.mindbodyonline.android.api.sales.model.pos.ODataOrderBy;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.domain.ServiceCategory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import core.logging.Logger;

/**
 * Runs the buying screens' work against the sales API: the service categories and their catalog,
 * the member's cart at the studio, its promo codes, gift cards and payments, and the checkout.
 * <p>
 * It outlives its screens (they retain it across configuration changes). Each result goes to the
 * listener of its kind; a result that arrives while no listener is set is kept and handed to the next
 * listener of that kind.
 */
public class CheckoutController {

    /** Results of loading and changing the cart. */
    public interface CartLoadListener {
        void onCartLoaded(Cart cart);

        /** The cart could not be made for the item, or a promo code was refused. */
        void onCartLoadFailed(Exception error);

        /** The cart's payments could not be updated. */
        void onCartUpdateFailed(Exception error);

        /** The cart or the payment configuration could not be loaded. */
        void onCartSyncFailed(Exception error);

        /** The cart changed on the server and should be loaded again. */
        void onCartRefreshRequested();

        /** Loads the cart again, showing progress. */
        void reloadCart();

        /** A change to the cart (a discount, the contract) was refused. */
        void onVolleyError(VolleyError error);
    }

    public interface PaymentConfigListener {
        void onPaymentConfiguration(PaymentConfiguration paymentConfiguration);
    }

    public interface CheckoutResultListener {
        void onCheckoutError(Exception error);

        void onCheckoutSucceeded();
    }

    public interface GiftCardListener {
        void onGiftCardAdded(PaymentMethod paymentMethod, String giftCardNumber);

        void onGiftCardError(Exception error);
    }

    public interface CategoriesListener {
        void onCategoriesLoaded(ServiceCategory[] categories);

        void onCategoryItemsLoaded(ServiceCategory category, List<CatalogItemOrPackageContainer> items);

        void onError(Exception error);
    }

    public interface AccountListener {
        void onAccountError(Exception error);

        void onBalancesLoaded(GetClientAccountBalancesResponse response);

        void onVisitsError(Exception error);
    }

    /** A result for one kind of listener. */
    private interface Delivery<L> {
        void to(L listener);
    }

    /** Stands for "all the studio's services" (no category filter). */
    private static final int ALL_SERVICES_ID = 0;

    private static final ODataOrderBy CATALOG_ORDER = new ODataOrderBy("Name", true);

    private CartLoadListener cartLoadListener;
    private PaymentConfigListener paymentConfigListener;
    private CheckoutResultListener checkoutResultListener;
    private GiftCardListener giftCardListener;
    private CategoriesListener categoriesListener;
    private AccountListener accountListener;

    private Delivery<CartLoadListener> pendingCartDelivery;
    private Delivery<PaymentConfigListener> pendingConfigDelivery;
    private Delivery<CheckoutResultListener> pendingCheckoutDelivery;
    private Delivery<GiftCardListener> pendingGiftCardDelivery;
    private Delivery<CategoriesListener> pendingCategoriesDelivery;
    private Delivery<AccountListener> pendingAccountDelivery;

    private final List<Request<?>> requests = new ArrayList<>();

    @Nullable
    private ServiceCategory[] categories;
    @Nullable
    private CatalogItemOrPackageContainer[] catalog;
    @Nullable
    private PaymentMethod[] paymentMethods;

    /** The category that stands for all of the studio's services. */
    public static ServiceCategory getDefaultCategory() {
        return new ServiceCategory(ALL_SERVICES_ID, Application.getInstance().getString(R.string.pos_all_services));
    }

    // region listeners

    public void setCartLoadListener(CartLoadListener listener) {
        cartLoadListener = listener;
        // The kept result is cleared before it is handed over. If the delivery queues a new one
        // (as deliverCatalog can), that new one is kept, not wiped.
        if (listener != null && pendingCartDelivery != null) {
            Delivery<CartLoadListener> delivery = pendingCartDelivery;
            pendingCartDelivery = null;
            delivery.to(listener);
        }
    }

    public void setPaymentConfigListener(PaymentConfigListener listener) {
        paymentConfigListener = listener;
        if (listener != null && pendingConfigDelivery != null) {
            Delivery<PaymentConfigListener> delivery = pendingConfigDelivery;
            pendingConfigDelivery = null;
            delivery.to(listener);
        }
    }

    public void setCheckoutResultListener(CheckoutResultListener listener) {
        checkoutResultListener = listener;
        if (listener != null && pendingCheckoutDelivery != null) {
            Delivery<CheckoutResultListener> delivery = pendingCheckoutDelivery;
            pendingCheckoutDelivery = null;
            delivery.to(listener);
        }
    }

    public void setGiftCardListener(GiftCardListener listener) {
        giftCardListener = listener;
        if (listener != null && pendingGiftCardDelivery != null) {
            Delivery<GiftCardListener> delivery = pendingGiftCardDelivery;
            pendingGiftCardDelivery = null;
            delivery.to(listener);
        }
    }

    public void setCategoriesListener(CategoriesListener listener) {
        categoriesListener = listener;
        if (listener != null && pendingCategoriesDelivery != null) {
            Delivery<CategoriesListener> delivery = pendingCategoriesDelivery;
            pendingCategoriesDelivery = null;
            delivery.to(listener);
        }
    }

    public void setAccountListener(AccountListener listener) {
        accountListener = listener;
        if (listener != null && pendingAccountDelivery != null) {
            Delivery<AccountListener> delivery = pendingAccountDelivery;
            pendingAccountDelivery = null;
            delivery.to(listener);
        }
    }

    /**
     * Only one result per kind is kept. A newer one replaces an older one still waiting, so a kept
     * onCartLoaded can be lost behind a later onCartSyncFailed.
     */
    private void toCart(Delivery<CartLoadListener> delivery) {
        if (cartLoadListener != null) {
            delivery.to(cartLoadListener);
        } else {
            pendingCartDelivery = delivery;
        }
    }

    private void toPaymentConfig(Delivery<PaymentConfigListener> delivery) {
        if (paymentConfigListener != null) {
            delivery.to(paymentConfigListener);
        } else {
            pendingConfigDelivery = delivery;
        }
    }

    private void toCheckout(Delivery<CheckoutResultListener> delivery) {
        if (checkoutResultListener != null) {
            delivery.to(checkoutResultListener);
        } else {
            pendingCheckoutDelivery = delivery;
        }
    }

    private void toGiftCard(Delivery<GiftCardListener> delivery) {
        if (giftCardListener != null) {
            delivery.to(giftCardListener);
        } else {
            pendingGiftCardDelivery = delivery;
        }
    }

    private void toCategories(Delivery<CategoriesListener> delivery) {
        if (categoriesListener != null) {
            delivery.to(categoriesListener);
        } else {
            pendingCategoriesDelivery = delivery;
        }
    }

    private void toAccount(Delivery<AccountListener> delivery) {
        if (accountListener != null) {
            delivery.to(accountListener);
        } else {
            pendingAccountDelivery = delivery;
        }
    }

    /** Stops reporting to the current listeners; results that arrive meanwhile are kept for the next ones. */
    public void removeListeners() {
        cartLoadListener = null;
        paymentConfigListener = null;
        checkoutResultListener = null;
        giftCardListener = null;
        categoriesListener = null;
        accountListener = null;
    }

    /** Cancels the requests under way and forgets the listeners and their undelivered results. */
    public void release() {
        // Cancels before clearing. Cancelled requests deliver nothing, so nothing new is kept
        // after the pending fields are reset below.
        for (Request<?> request : requests) {
            request.cancel();
        }
        requests.clear();
        removeListeners();
        pendingCartDelivery = null;
        pendingConfigDelivery = null;
        pendingCheckoutDelivery = null;
        pendingGiftCardDelivery = null;
        pendingCategoriesDelivery = null;
        pendingAccountDelivery = null;
    }

    /** Keeps the request, to cancel it on {@link #release()}; forgets the ones that are done. */
    private <T extends Request<?>> T track(T request) {
        Iterator<Request<?>> tracked = requests.iterator();
        while (tracked.hasNext()) {
            Request<?> done = tracked.next();
            if (done.isCanceled() || done.hasHadResponseDelivered()) {
                tracked.remove();
            }
        }
        requests.add(request);
        return request;
    }

    // endregion

    /** The studio's site, which the sales API knows as the location. */
    private static int getLocationId() {
        // Throws NumberFormatException if the site id is not a whole number, before any request is
        // made.
        return Integer.parseInt(getSiteId());
    }

    private static String getSiteId() {
        return Application.getInstance().getCredentialsManager().getSite().getSiteid();
    }

    // region categories and catalog

    public void loadCategories() {
        track(RequestManager.getInstance().getClassService().getServiceCategories(getSiteId(), result -> {
            categories = result;
            // The categories are sent before deliverCatalog, so a listener always sees them before
            // any per-category items.
            toCategories(listener -> listener.onCategoriesLoaded(result));
            deliverCatalog();
        }, error -> toCategories(listener -> listener.onError(error))));
    }

    @Nullable
    public ServiceCategory[] getCategories() {
        return categories;
    }

    /** Loads the whole catalog; each category's items go to the listener once the categories are known too. */
    public void loadCatalog() {
        track(PaymentApi.getCatalog(getLocationId(), null, CATALOG_ORDER, result -> {
            catalog = result;
            deliverCatalog();
        }, error -> toCategories(listener -> listener.onError(error))));
    }

    /**
     * Runs after both the categories and the catalog have loaded, whichever arrives second. It
     * does nothing while either is missing, which includes after clearCache().
     */
    private void deliverCatalog() {
        if (categories == null || catalog == null) {
            return;
        }
        if (categoriesListener == null) {
            // Kept for the next listener, after the result kept before it
            Delivery<CategoriesListener> earlier = pendingCategoriesDelivery;
            // Wraps the result already kept, such as onCategoriesLoaded, so the next listener gets
            // the categories before their items. The items are grouped at delivery time from the
            // fields as they are then.
            pendingCategoriesDelivery = listener -> {
                if (earlier != null) {
                    earlier.to(listener);
                }
                deliverCatalog();
            };
            return;
        }
        // Each category gets one call, even with an empty list. A catalog item whose category id
        // matches none of the categories is never delivered.
        for (ServiceCategory category : categories) {
            List<CatalogItemOrPackageContainer> items = new ArrayList<>();
            for (CatalogItemOrPackageContainer item : catalog) {
                if (item.getServiceCategoryId() == category.getId()) {
                    items.add(item);
                }
            }
            categoriesListener.onCategoryItemsLoaded(category, items);
        }
    }

    /** Loads the pricing options of one category (all of them for the default category). */
    public void loadCategoryItems(@NonNull ServiceCategory category) {
        // The default category (id 0) sends no filter and gets every item. Category 12 sends the
        // filter "ServiceCategoryId eq 12".
        ODataFilters filter = category.getId() == ALL_SERVICES_ID ? null
                : new ODataFilters("ServiceCategoryId eq " + category.getId());
        track(PaymentApi.getCatalog(getLocationId(), filter, CATALOG_ORDER,
                result -> toCategories(listener -> listener.onCategoryItemsLoaded(category, Arrays.asList(result))),
                error -> toCategories(listener -> listener.onError(error))));
    }

    public void clearCache() {
        categories = null;
        catalog = null;
    }

    // endregion

    // region account

    public void loadAccountBalances() {
        GetClientAccountBalancesRequest request = new GetClientAccountBalancesRequest(
                error -> toAccount(listener -> listener.onAccountError(error)),
                response -> {
                    // A successful answer without a client counts as a failure carrying the
                    // server's message.
                    if (response.isSuccess() && response.getClient() != null) {
                        toAccount(listener -> listener.onBalancesLoaded(response));
                    } else {
                        Exception error = new Exception(response.getMessage());
                        toAccount(listener -> listener.onAccountError(error));
                    }
                });
        // Tracked before it is sent, so release() can cancel it even if it is still queued.
        track(request);
        request.enqueue();
    }

    /** Loads the member's stored cards, account credit and rewards at the studio; see {@link #getPaymentMethods()}. */
    public void loadPaymentMethods() {
        // No listener is told. A failure is only logged, and getPaymentMethods() keeps its earlier
        // value, which is null if nothing has loaded yet.
        track(PaymentApi.getPaymentMethods(getLocationId(), result -> paymentMethods = result,
                error -> Logger.log("Payment methods could not be loaded: %s", error)));
    }

    @Nullable
    public PaymentMethod[] getPaymentMethods() {
        return paymentMethods;
    }

    // endregion

    // region cart

    /** Loads the location's payment configuration with the member's payment methods and stored gift cards. */
    public void loadPaymentConfiguration() {
        track(PaymentUtils.loadPaymentConfiguration(getLocationId(),
                configuration -> toPaymentConfig(listener -> listener.onPaymentConfiguration(configuration)),
                error -> toCart(listener -> listener.onCartSyncFailed(error))));
    }

    /**
     * Starts a new cart holding the catalog item, the product or the package (whichever is given).
     * The listener becomes the cart listener.
     */
    public void loadCartFor(@Nullable CatalogItem catalogItem, @Nullable Long productId,
                            @Nullable CatalogPackage catalogPackage, CartLoadListener listener) {
        // Set first: a cart result kept from before is handed to this listener at once, before the
        // new cart is made.
        setCartLoadListener(listener);
        int locationId = getLocationId();
        // The cart is emptied first so the new cart holds only the given item. If more than one is
        // given, the catalog item wins, then the product, then the package.
        track(PaymentApi.clearCart(locationId, emptyCart -> {
            if (catalogItem != null) {
                track(PaymentApi.addCartItem(locationId, catalogItem.getId(), this::onCartLoaded, this::onCartLoadFailed));
            } else if (productId != null) {
                track(PaymentApi.addCartItem(locationId, productId, this::onCartLoaded, this::onCartLoadFailed));
            } else if (catalogPackage != null) {
                track(PaymentApi.addCartPackage(locationId, catalogPackage.getId(), this::onCartLoaded, this::onCartLoadFailed));
            } else {
                // With nothing given, the emptied cart itself is delivered as loaded.
                onCartLoaded(emptyCart);
            }
        }, this::onCartLoadFailed));
    }

    public void refreshCart() {
        track(PaymentApi.getCart(getLocationId(), this::onCartLoaded,
                error -> toCart(listener -> listener.onCartSyncFailed(error))));
    }

    public void applyPromoCode(String promoCode) {
        track(PaymentApi.addPromoCode(getLocationId(), promoCode, this::onCartLoaded, this::onCartLoadFailed));
    }

    public void removePromoCode(@Nullable CartDiscountItem promoCodeItem) {
        // Without a promo code item there is nothing to remove, so the cart is just loaded again.
        if (promoCodeItem == null) {
            refreshCart();
            return;
        }
        // A failed removal goes to onVolleyError, not onCartLoadFailed, so the cart shown stays
        // usable.
        track(PaymentApi.removeDiscount(getLocationId(), promoCodeItem.getId(), this::onCartLoaded, this::onCartChangeFailed));
    }

    /** Stores the contract package's payment method. */
    public void updateContractPackage(CartPackage cartPackage) {
        track(PaymentApi.updateCartPackage(getLocationId(), cartPackage, this::onCartLoaded, this::onCartChangeFailed));
    }

    /** Looks the gift card up; a card with a balance goes to the gift card listener. */
    public void redeemGiftCard(String giftCardNumber) {
        track(PaymentApi.getGiftCardPaymentMethod(giftCardNumber, getLocationId(),
                method -> toGiftCard(listener -> listener.onGiftCardAdded(method, giftCardNumber)),
                error -> toGiftCard(listener -> listener.onGiftCardError(error))));
    }

    /** Makes the cart's payments match the amounts, then loads the cart again. */
    @SuppressWarnings("unchecked")
    public void updatePayments(Cart cart, Map<PaymentMethod, BigDecimal> paymentAmounts) {
        PaymentUtils.submitPayments(cart, paymentAmounts, getLocationId(), new TaskCallbackForwarder(this));
    }

    /** The outcome of submitting the payments. */
    public void handleResult(Boolean success) {
        // A null outcome counts as a failure.
        if (Boolean.TRUE.equals(success)) {
            toCart(CartLoadListener::onCartRefreshRequested);
        } else {
            Exception error = new Exception("The cart's payments could not be updated");
            toCart(listener -> listener.onCartUpdateFailed(error));
        }
    }

    /** Completes the sale with the cart's payments. */
    public void checkout() {
        track(PaymentApi.checkout(getLocationId(), soldCart -> {
            // Analytics is recorded before the listener hears of the sale.
            AnalyticsTracker.getInstance().trackCheckout(soldCart, false);
            toCheckout(CheckoutResultListener::onCheckoutSucceeded);
        }, error -> toCheckout(listener -> listener.onCheckoutError(error))));
    }

    private void onCartLoaded(Cart cart) {
        toCart(listener -> listener.onCartLoaded(cart));
    }

    private void onCartLoadFailed(VolleyError error) {
        toCart(listener -> listener.onCartLoadFailed(error));
    }

    private void onCartChangeFailed(VolleyError error) {
        toCart(listener -> listener.onVolleyError(error));
    }

    // endregion
}
