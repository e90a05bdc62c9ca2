// Stand-in for the maker's sales API client: catalog, the member's cart at a location, its payments and checkout.
package app.shared.sales.api.client;

import android.net.Uri;

import app.api.ApiUrls;
import app.api.request.RequestManager;
import app.odata.ODataQueryBuilder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;
import com.mindbodyonline.android.api.sales.model.pos.ODataOrderBy;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.util.api.request.Cancellable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The sales API. Every call is made for the signed-in member (its bearer token) at one location;
 * the member has one open cart per location.
 */
public final class PaymentApi {

    private PaymentApi() {
    }

    private static String locationUrl(int locationId) {
        return String.format(Locale.US, "%ssales/locations/%d/", ApiUrls.getEnvironment().paymentsUrl, locationId);
    }

    private static <T> Cancellable<T> send(int method, String url, Class<T> type, Object body,
                                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return RequestManager.getInstance().createAndSend(method, url, type, ApiUrls.defaultHeaders(), body,
                listener, errorListener);
    }

    // region payment methods

    /** The member's stored cards, account credit and rewards at the location. */
    public static Cancellable<PaymentMethod[]> getPaymentMethods(int locationId, Response.Listener<PaymentMethod[]> listener,
                                                                 Response.ErrorListener errorListener) {
        return send(Request.Method.GET, locationUrl(locationId) + "paymentmethods", PaymentMethod[].class, null,
                listener, errorListener);
    }

    public static Cancellable<PaymentConfiguration> getPaymentConfiguration(int locationId,
                                                                            Response.Listener<PaymentConfiguration> listener,
                                                                            Response.ErrorListener errorListener) {
        return send(Request.Method.GET, locationUrl(locationId) + "paymentconfiguration", PaymentConfiguration.class, null,
                listener, errorListener);
    }

    /** Looks a gift card up by its number; an unknown number answers 404. */
    public static Cancellable<PaymentMethod> getGiftCardPaymentMethod(String number, int locationId,
                                                                     Response.Listener<PaymentMethod> listener,
                                                                     Response.ErrorListener errorListener) {
        return send(Request.Method.GET, locationUrl(locationId) + "giftcards/" + Uri.encode(number), PaymentMethod.class, null,
                listener, errorListener);
    }

    /** Adds a credit card; with {@code save} it is stored in the member's billing info. */
    public static Cancellable<PaymentMethod> addCreditCard(int locationId, String cardNumber, int expirationMonth,
                                                           int expirationYear, String cardHolder, String postalCode,
                                                           boolean save, Response.Listener<PaymentMethod> listener,
                                                           Response.ErrorListener errorListener) {
        Map<String, Object> body = new HashMap<>();
        body.put("CardNumber", cardNumber);
        body.put("ExpirationMonth", expirationMonth);
        body.put("ExpirationYear", expirationYear);
        body.put("CardHolder", cardHolder);
        body.put("PostalCode", postalCode);
        body.put("Save", save);
        return send(Request.Method.POST, locationUrl(locationId) + "paymentmethods", PaymentMethod.class, body,
                listener, errorListener);
    }

    // endregion

    // region catalog

    /** The location's catalog items and packages, filtered and ordered with OData. */
    public static Cancellable<CatalogItemOrPackageContainer[]> getCatalog(int locationId, ODataFilters filters,
                                                                          ODataOrderBy orderBy,
                                                                          Response.Listener<CatalogItemOrPackageContainer[]> listener,
                                                                          Response.ErrorListener errorListener) {
        Uri.Builder builder = Uri.parse(locationUrl(locationId) + "catalog").buildUpon();
        ODataQueryBuilder.appendOrderBy(ODataQueryBuilder.appendFilter(builder, filters), orderBy);
        return send(Request.Method.GET, builder.build().toString(), CatalogItemOrPackageContainer[].class, null,
                listener, errorListener);
    }

    // endregion

    // region cart

    public static Cancellable<Cart> getCart(int locationId, Response.Listener<Cart> listener,
                                            Response.ErrorListener errorListener) {
        return send(Request.Method.GET, locationUrl(locationId) + "cart", Cart.class, null, listener, errorListener);
    }

    /** Empties the member's cart; answers the new, empty cart. */
    public static Cancellable<Cart> clearCart(int locationId, Response.Listener<Cart> listener,
                                              Response.ErrorListener errorListener) {
        return send(Request.Method.DELETE, locationUrl(locationId) + "cart", Cart.class, null, listener, errorListener);
    }

    public static Cancellable<Cart> addCartItem(int locationId, long catalogItemId, Response.Listener<Cart> listener,
                                                Response.ErrorListener errorListener) {
        Map<String, Object> body = new HashMap<>();
        body.put("CatalogItemId", catalogItemId);
        body.put("Quantity", 1);
        return send(Request.Method.POST, locationUrl(locationId) + "cart/items", Cart.class, body, listener, errorListener);
    }

    public static Cancellable<Cart> addCartPackage(int locationId, long catalogPackageId, Response.Listener<Cart> listener,
                                                   Response.ErrorListener errorListener) {
        Map<String, Object> body = new HashMap<>();
        body.put("CatalogPackageId", catalogPackageId);
        return send(Request.Method.POST, locationUrl(locationId) + "cart/packages", Cart.class, body, listener, errorListener);
    }

    /** Stores the package's contract payment method. */
    public static Cancellable<Cart> updateCartPackage(int locationId, CartPackage cartPackage, Response.Listener<Cart> listener,
                                                      Response.ErrorListener errorListener) {
        return send(Request.Method.PUT, locationUrl(locationId) + "cart/packages/" + cartPackage.getId(), Cart.class,
                cartPackage, listener, errorListener);
    }

    /**
     * Applies a promotion code. An unknown code answers 404 with [{"Code":"NotFound"}], a code that matches
     * nothing in the cart 400 with [{"Code":"CartInvalidDiscounts"}].
     */
    public static Cancellable<Cart> addPromoCode(int locationId, String promoCode, Response.Listener<Cart> listener,
                                                 Response.ErrorListener errorListener) {
        Map<String, Object> body = new HashMap<>();
        body.put("PromoCode", promoCode);
        return send(Request.Method.POST, locationUrl(locationId) + "cart/discounts", Cart.class, body, listener, errorListener);
    }

    public static Cancellable<Cart> removeDiscount(int locationId, long discountId, Response.Listener<Cart> listener,
                                                   Response.ErrorListener errorListener) {
        return send(Request.Method.DELETE, locationUrl(locationId) + "cart/discounts/" + discountId, Cart.class, null,
                listener, errorListener);
    }

    /** Adds a payment method to the cart, paying nothing yet; answers the new payment. */
    public static Cancellable<CartPaymentItem> addCartPayment(int locationId, PaymentMethod paymentMethod,
                                                              Response.Listener<CartPaymentItem> listener,
                                                              Response.ErrorListener errorListener) {
        return send(Request.Method.POST, locationUrl(locationId) + "cart/payments", CartPaymentItem.class, paymentMethod,
                listener, errorListener);
    }

    /** Stores the payment's amount; answers the payment. */
    public static Cancellable<CartPaymentItem> updateCartPayment(int locationId, CartPaymentItem payment,
                                                                 Response.Listener<CartPaymentItem> listener,
                                                                 Response.ErrorListener errorListener) {
        return send(Request.Method.PUT, locationUrl(locationId) + "cart/payments/" + payment.getId(), CartPaymentItem.class,
                payment, listener, errorListener);
    }

    public static Cancellable<Void> removeCartPayment(int locationId, long paymentId, Response.Listener<Void> listener,
                                                      Response.ErrorListener errorListener) {
        return send(Request.Method.DELETE, locationUrl(locationId) + "cart/payments/" + paymentId, Void.class, null,
                listener, errorListener);
    }

    /**
     * Completes the sale with the cart's payments; answers the sold cart. A cart whose payments don't
     * cover its total answers 400 with [{"Code":"CartPaymentsInvalid"}].
     */
    public static Cancellable<Cart> checkout(int locationId, Response.Listener<Cart> listener,
                                             Response.ErrorListener errorListener) {
        return send(Request.Method.POST, locationUrl(locationId) + "cart/checkout", Cart.class, new HashMap<String, Object>(),
                listener, errorListener);
    }

    // endregion
}
