/*
 * Static helpers for a point-of-sale checkout. They rank, filter and total a customer's payment
 * methods, derive a numeric payment state and a prorate message for a cart, pick card icons, and
 * call the payment API. Applied amounts live in a CartSnapshot map from method to amount: the
 * state, balance and owed-message helpers read that map, and applyOrRemoveGiftCards and
 * applyAccountCredit toggle entries in it. Exchange approval is read from the current session and
 * user, and it feeds the method status used by both the comparator and the filters.
 * loadPaymentConfiguration chains configuration requests and then refreshes saved gift cards,
 * while submitPayments turns the amount map into add, update or remove calls that report back
 * through a countdown of pending callbacks.
 */
package app.api;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.content.res.AppCompatResources;

import app.session.SessionManager;
import app.api.request.ApiManager;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.settings.FeatureFlags;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CurrencyFormats;
import com.weldaza.fma.util.CartSnapshot;
import com.weldaza.mightypilates.R;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.MBApiErrorResponse;
import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.util.api.request.Cancellable;
import com.mindbodyonline.domain.Location;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import app.shared.sales.api.client.PaymentApi;
import app.shared.sales.api.client.util.CartPayments;
import app.shared.sales.api.client.util.TemplateValues;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentUtils {

    /**
     * Reads exchange approval once, when the comparator is built, so every comparison within one
     * sort uses the same flag.
     */
    public static Comparator<PaymentMethod> comparatorFor(PaymentConfiguration configuration) {
        return methodComparator(hasExchangeApproval(), configuration);
    }

    /**
     * True only when the signed-in user is an exchange user and the first non-null location in the
     * session is exchange approved; the check itself is done by isUserExchangeApproved.
     */
    public static boolean hasExchangeApproval() {
        Session session = Application.getInstance().getCredentialsManager();
        return isUserExchangeApproved(SessionManager.getUser(), session);
    }

    /**
     * Returns the first key that isMethodUsable rejects, in the map's iteration order. For
     * example, a rewards method with a minimum consumption of 10 paired with an applied 5 is
     * returned. A null map, an empty map, or a map where every entry passes gives null.
     */
    @Nullable
    public static PaymentMethod findInvalidMethod(@Nullable Map<PaymentMethod, BigDecimal> paymentMethods) {
        if (paymentMethods != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> entry : paymentMethods.entrySet()) {
                PaymentMethod method = entry.getKey();
                if (!isMethodUsable(method, entry.getValue())) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new CartSnapshot from the cart on each call and asks it whether it balances.
     */
    public static boolean isCartBalanced(Cart cart) {
        CartSnapshot snapshot = new CartSnapshot(cart);
        return snapshot.isBalanced();
    }

    /**
     * Only a cart with a contract package whose template has a prorate date gets a prorate string.
     * The string then depends on pay-now versus later and on whether any non-autopay item is
     * present. For example, pay-now with one autopay item and one one-time item yields the
     * one-time due-today string. Every other cart gets the generic total message.
     */
    @StringRes
    public static int getProrateMessageRes(@NonNull Cart cart) {
        CartPackage cartPackage = findContractPackage(cart);
        if (cartPackage != null) {
            // No null check is needed on the template: findContractPackage only returns packages
            // whose contract template is non-null.
            ContractItemMetadataTemplate template = cartPackage.getCatalogPackage().getContractTemplate();
            if (template.getProrateDate() != null) {
                if (template.isProratePayNow()) {
                    if (PaymentUtils.hasOneTimeItems(cart)) {
                        return R.string.prorate_message_one_time_due_today;
                    }
                    return R.string.prorate_message_due_today;
                } else {
                    if (PaymentUtils.hasOneTimeItems(cart)) {
                        return R.string.prorate_message_one_time_due_later;
                    }
                    return R.string.prorate_message_due_later;
                }
            }
        }
        return R.string.total_dialog_message;
    }

    /**
     * Wraps computePaymentState. It derives both the contract package and a new snapshot from the
     * same cart.
     */
    public static int getPaymentState(@NonNull Cart cart) {
        CartPackage cartPackage = findContractPackage(cart);
        CartSnapshot cartBalance = new CartSnapshot(cart);
        return computePaymentState(cartBalance, cartPackage, cart);
    }

    /**
     * The loop keeps overwriting its pick, so with several contract packages the last one in the
     * array is returned. A null cart, null packages or no contract package gives null.
     */
    public static CartPackage findContractPackage(Cart cart) {
        CartPackage contractPackage = null;
        if (cart != null && cart.getPackages() != null) {
            for (CartPackage pack : cart.getPackages()) {
                if (pack.getCatalogPackage().getContractTemplate() != null) {
                    contractPackage = pack;
                }
            }
        }
        return contractPackage;
    }

    /**
     * Resulting order is status 0 first, then 2, then 1, then 3. Equal statuses compare as 0, so a
     * stable sort keeps their incoming order.
     */
    private static Comparator<PaymentMethod> methodComparator(final boolean canExchangeProduct, final PaymentConfiguration configuration) {
        // method statuses: 0 valid, 2 expired, 3 not accepted
        return (lhs, rhs) -> {
            int lhsStatus = getMethodStatus(canExchangeProduct, configuration, lhs);
            int rhsStatus = getMethodStatus(canExchangeProduct, configuration, rhs);
            // Worked case: an expired card (2) as lhs against a valid card (0) reaches the case 2
            // branch and returns 1, so the expired card sorts after the valid one.
            switch (lhsStatus) {
                case 0:
                    switch (rhsStatus) {
                        case 0:
                            return 0;
                        default:
                            return -1;
                    }
                case 1:
                    switch (rhsStatus) {
                        case 0:
                        case 2:
                            return 1;
                        case 1:
                            return 0;
                        case 3:
                            return -1;
                        default:
                            return 0;
                    }
                case 2:
                    switch (rhsStatus) {
                        case 0:
                            return 1;
                        case 2:
                            return 0;
                        default:
                            return -1;
                    }
                // Any lhs status outside 0, 1 and 2 lands here. It sorts after every rhs status
                // except 3, with which it ties.
                default:
                    switch (rhsStatus) {
                        case 3:
                            return 0;
                        default:
                            return 1;
                    }
            }
        };
    }

    /**
     * Toggle behaviour: if no gift card is applied on the snapshot, all eligible gift cards are
     * applied; if any is applied, every GiftCard-type method is removed. Each branch logs a tap
     * analytics event.
     */
    public static void applyOrRemoveGiftCards(@NonNull List<PaymentMethod> eligibleMethods, @NonNull CartSnapshot snapshot) {
        List<PaymentMethod> eligibleGiftCards = getGiftCardMethods(eligibleMethods);
        // Sorts the new list built by filterMethods, not the caller's list. LOWEST_BALANCE puts
        // smaller balances first and null balances last.
        Collections.sort(eligibleGiftCards, PaymentMethodComparator.LOWEST_BALANCE);
        if (getGiftCardMethods(snapshot.getPaymentMethods()).isEmpty()) {
            snapshot.applyPaymentMethods(eligibleGiftCards);
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Apply gift cards"});
        } else {
            snapshot.removePaymentMethodsOfType("GiftCard");
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Remove gift cards"});
        }
    }

    /**
     * Returns the first discount whose catalog discount type equals "PromotionCode", ignoring
     * case. A null cart, null discounts or no such discount gives null.
     */
    @Nullable
    public static CartDiscountItem findPromotionCodeItem(Cart cart) {
        if (cart != null && cart.getDiscounts() != null) {
            for (CartDiscountItem cartDiscountItem : cart.getDiscounts()) {
                if (cartDiscountItem.getCatalogDiscountItem().getDiscountType().equalsIgnoreCase("PromotionCode")) {
                    return cartDiscountItem;
                }
            }
        }
        return null;
    }

    /**
     * Only the first non-null location decides the result; later locations are never read. False
     * for a null user, a non-exchange user, a null session, null locations, or a list holding only
     * nulls.
     */
    public static boolean isUserExchangeApproved(@Nullable User user, @Nullable Session session) {
        List<Location> locations = session == null ? null : session.getLocations();
        if (user != null && user.isExchangeUser() && locations != null) {
            for (Location location : locations) {
                if (location == null) continue;
                return location.isExchangeApproved();
            }
        }
        return false;
    }

    // Returns the summary state of the payment section for the given snapshot
    public static int computePaymentState(CartSnapshot snapshot, CartPackage cartPackage, Cart cart) {
        // Checks run in a fixed order and the first match wins: 4 means money is owed with no
        // method applied. 6 means a contract package has no contract payment method while the cart
        // has autopay items. 3 means a method is underfunded, 2 means overpaid, 1 means underpaid.
        // 5 means the sums match but a method is unusable, and 0 means none of these apply. For
        // example, a total of 50 with one gift card applied for 30 gives 1.
        BigDecimal total = snapshot.getTotal();
        // A zero total with no methods skips state 4. It falls through to 0, because both sums are
        // zero and the empty map has no invalid method.
        if (snapshot.getPaymentMethods().isEmpty() && total.compareTo(BigDecimal.ZERO) > 0) {
            return 4;
        }
        if (cartPackage != null && cartPackage.getContractPaymentMethod() == null && cartHasAutoPayItems(cart)) {
            return 6;
        }
        // Underfunding is tested before the sums. A card with balance 20 asked for 25 yields 3
        // even when the applied amounts add up exactly to the total.
        PaymentMethod underfundedMethod = findFirstUnderfundedMethod(snapshot.getPaymentAmounts());
        if (underfundedMethod != null) {
            return 3;
        } else if (total.compareTo(sumMapBalances(snapshot.getPaymentAmounts())) < 0) {
            return 2;
        } else if (total.compareTo(sumMapBalances(snapshot.getPaymentAmounts())) > 0) {
            return 1;
        } else if (findInvalidMethod(snapshot.getPaymentAmounts()) != null) {
            return 5;
        }
        return 0;
    }

    /**
     * Starts at zero and adds every map value; a null map gives zero. A null value would make
     * BigDecimal.add throw NullPointerException.
     */
    public static BigDecimal sumMapBalances(@Nullable  Map<PaymentMethod, BigDecimal> paymentMethods) {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        if (paymentMethods != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> cartEntry : paymentMethods.entrySet()) {
                bigDecimal = bigDecimal.add(cartEntry.getValue());
            }
        }
        return bigDecimal;
    }

    @NonNull
    public static List<PaymentMethod> getMethodsOfType(Collection<PaymentMethod> methods, String methodType) {
        // No configuration is passed, so status is not checked. The exchange-card feature-flag
        // filter inside filterMethods still applies.
        return filterMethods(null, methods, methodType, null, hasExchangeApproval());
    }

    /**
     * Here balance is the amount being applied. A rewards method passes only when that amount is
     * at least its minimum consumption: with a minimum of 10, an amount of 10 passes and 9.99
     * fails. Any non-rewards method with non-null arguments passes.
     */
    public static boolean isMethodUsable(PaymentMethod pm, BigDecimal balance) {
        if (pm == null || balance == null) {
            return false;
        } else if (pm.isRewards()) {
            return pm.getMinimumConsumptionAmount().compareTo(balance) <= 0;
        } else {
            return true;
        }
    }

    public static List<PaymentMethod> getGiftCardMethods(Collection<PaymentMethod> methods) {
        // Returns a new list containing only methods of type "GiftCard", compared without case,
        // with exchange cards dropped while the exchange flag is off.
        return getMethodsOfType(methods, "GiftCard");
    }

    /**
     * Checks to see if the Payment Method value is False.
     * This indicates that the gift card was not purchased in Consumer mode
     * and cannot be used in the app.
     */
    public static boolean isPurchasedOutsideConsumerMode(PaymentMethod method) {
        // A missing template value returns false; only a value equal to "False", ignoring case,
        // marks the card.
        String consumerModePurchase = method.getValueFromGiftCardTemplate("PurchasedInConsumerMode");
        return (consumerModePurchase != null && consumerModePurchase.equalsIgnoreCase("False"));
    }

    /**
     * Toggles the first account method from accountMethods: it is applied when the snapshot has no
     * account method and removed when it has one. If accountMethods holds no account method,
     * nothing changes, even when account credit is already applied.
     */
    public static void applyAccountCredit(@NonNull List<PaymentMethod> accountMethods, @NonNull CartSnapshot snapshot) {
        PaymentMethod accountMethod = findAccountMethod(accountMethods);
        boolean isAccountCreditApplied = findAccountMethod(snapshot.getPaymentMethods()) != null;
        if (accountMethod != null) {
            if (!isAccountCreditApplied) {
                snapshot.applyPaymentMethod(accountMethod);
                AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Apply account credit"});
            } else {
                snapshot.removePaymentMethod(accountMethod);
                AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Remove account credit"});
            }
        }
    }

    /**
     * A null cart gives false; otherwise the result is whether any cart item is autopay.
     */
    public static boolean cartHasAutoPayItems(@Nullable Cart cart) {
        if (cart == null) {
            return false;
        }
        return hasAutoPayCartItems(cart.getItems());
    }

    /**
     * With inverse set, the sum covers every applied method whose type is not "CreditCard". The
     * result is therefore what credit cards still have to cover. For example, a total of 80 with a
     * gift card at 30, account credit at 10 and a card at 40 sums 40 and returns 40.
     */
    public static BigDecimal getRemainingBalance(CartSnapshot snapshot) {
        BigDecimal giftCardTotal = sumMapAmountByType(snapshot.getPaymentAmounts(), "CreditCard", true);
        return snapshot.getTotal().subtract(giftCardTotal);
    }

    /**
     * Returns the first payment method associated with the cart snapshot whose balance
     * is lower than the amount applied from it
     **/
    public static PaymentMethod findFirstUnderfundedMethod(@Nullable Map<PaymentMethod, BigDecimal> paymentMethods) {
        if (paymentMethods != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> cartEntry : paymentMethods.entrySet()) {
                PaymentMethod paymentMethod = cartEntry.getKey();
                // Methods with a null balance are never flagged. A balance of 20 with 25 applied
                // is flagged; equal amounts are not.
                BigDecimal balance = paymentMethod.getBalance();
                if ((balance != null) && (balance.compareTo(cartEntry.getValue()) < 0)) {
                    return paymentMethod;
                }
            }
        }
        return null;
    }

    /**
     * Order matters: an expired credit card reports 2 before acceptance is checked. It returns 3
     * for a credit card that the configuration rejects under the given exchange flag. It also
     * returns 3 for an exchange card when exchange is accepted but the exchange feature flag is
     * off. Everything else, including every other non-credit-card method, is 0.
     */
    @VisibleForTesting
    protected static int getMethodStatus(boolean isExchangeAccepted, @NonNull PaymentConfiguration config, PaymentMethod paymentMethod) {
        if (paymentMethod.isCreditCard() && paymentMethod.isExpired()) {
            return 2;
        } else if ((paymentMethod.isCreditCard() && !config.isCardAccepted(isExchangeAccepted, paymentMethod)) ||
                (isExchangeAccepted && paymentMethod.isExchangeCard() && !FeatureFlags.exchangeCardsEnabled)) {
            return 3;
        }
        return 0;
    }

    public static int getMethodStatusFor(@NonNull PaymentConfiguration config, PaymentMethod paymentMethod) {
        // Same status as getMethodStatus, with exchange approval taken from the current session
        // and user.
        return getMethodStatus(hasExchangeApproval(), config, paymentMethod);
    }

    /**
     * Builds a new formatter on each call from the current session's location settings, using the
     * studio locale and the region-currency flag.
     */
    public static NumberFormat getCurrencyFormat() {
        LocationMBOSettings mboSettings = Application.getInstance().getCredentialsManager().getLocationSettings();
        return CurrencyFormats.create(mboSettings.getStudioLocale(), mboSettings.getUseRegionCurrency());
    }

    @NonNull
    public static List<PaymentMethod> getFilteredMethods(
            @Nullable PaymentConfiguration config, @Nullable Collection<PaymentMethod> methods,
            @Nullable String methodType, String defaultIdentifier) {
        // Wraps filterMethods, reading exchange approval from the current session.
        return filterMethods(config, methods, methodType, defaultIdentifier, hasExchangeApproval());
    }

    /**
     * Keeps non-null methods whose type equals methodType, ignoring case. When config is non-null,
     * a kept method must also have status 0. A null methodType or null methods gives an empty
     * list. Kept methods stay in input order, except that a method whose unique identifier matches
     * defaultIdentifier moves to the front; with several matches, the last one wins.
     */
    @NonNull
    @VisibleForTesting
    public static List<PaymentMethod> filterMethods(
            @Nullable PaymentConfiguration config, @Nullable Collection<PaymentMethod> methods,
            @Nullable String methodType, String defaultIdentifier, boolean isExchangeApproved) {
        List<PaymentMethod> result = new ArrayList<>();
        if (methods != null) {
            PaymentMethod defaultMethod = null;
            for (PaymentMethod method : methods) {
                if (method != null && methodType != null && method.getType().equalsIgnoreCase(methodType)) {
                    if (config == null || PaymentUtils.getMethodStatus(isExchangeApproved, config, method) == 0) {
                        // True for every non-exchange method. For exchange cards it is true only
                        // while the exchange-cards feature flag is on.
                        if (FeatureFlags.exchangeCardsEnabled == method.isExchangeCard() || !method.isExchangeCard()) {
                            result.add(method);
                            if (defaultIdentifier != null && method.getUniqueIdentifier().equalsIgnoreCase(defaultIdentifier)) {
                                defaultMethod = method;
                            }
                        }
                    }
                }
            }
            // Removing and reinserting at index 0 moves the default method to the front without
            // changing the relative order of the others.
            if (defaultMethod != null) {
                result.remove(defaultMethod);
                result.add(0, defaultMethod);
            }
        }
        return result;
    }

    @Nullable
    public static PaymentMethod findCreditCard(@Nullable PaymentConfiguration config,
                                               @NonNull Collection<PaymentMethod> methods, String defaultId) {
        // Returns the first credit card left after filtering. That is the default card when it
        // matches defaultId and survived the status filter, and otherwise the first accepted card
        // in input order.
        List<PaymentMethod> creditCards = getFilteredMethods(config, methods, "CreditCard", defaultId);
        return !creditCards.isEmpty() ? creditCards.get(0) : null;
    }

    /**
     * Finds the PaymentMethod referring to account credit.
     */
    @Nullable
    public static PaymentMethod findAccountMethod(@Nullable Collection<PaymentMethod> accountMethods) {
        // Returns the first non-null element whose isAccount is true. A null or empty collection
        // gives null.
        if (accountMethods != null) {
            for (PaymentMethod paymentMethod : accountMethods) {
                if (paymentMethod != null && paymentMethod.isAccount()) {
                    return paymentMethod;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first method with the given billing info item id, or null for a
     * null list or no match.
     */
    public static PaymentMethod findByBillingId(@Nullable List<PaymentMethod> methods, long billingInfoId) {
        if (methods != null) {
            for (int index = 0; index < methods.size(); index++) {
                PaymentMethod paymentMethod = methods.get(index);
                if (paymentMethod.getBillingInfoItemId() == billingInfoId) {
                    return paymentMethod;
                }
            }
        }
        return null;
    }

    public static BigDecimal sumBalanceOfType(@Nullable Collection<PaymentMethod> methods, String methodType) {
        // Sums the balances of methods whose type equals methodType, ignoring case.
        return sumBalanceByType(methods, methodType, false);
    }

    /**
     * The local flag is true for methods to skip. With isInverse false, matching types are summed;
     * with isInverse true, all other types are summed. Example: gift cards with balances 20 and 15
     * plus a card with 100 give 35 for "GiftCard" and 100 with inverse. Null methods and null
     * balances are skipped.
     */
    public static BigDecimal sumBalanceByType(@Nullable Collection<PaymentMethod> methods, String methodType, boolean isInverse) {
        BigDecimal total = BigDecimal.ZERO;
        if (methods != null) {
            for (PaymentMethod method : methods) {
                boolean typeMatch = isInverse == (method != null && method.getType().equalsIgnoreCase(methodType));
                if (method != null && method.getBalance() != null && !typeMatch) {
                    total = total.add(method.getBalance());
                }
            }
        }
        return total;
    }

    public static BigDecimal sumCartBalanceByType(Cart cart, String methodType, boolean inverse) {
        // Sums the applied amounts from a new snapshot of the cart, not the methods' own balances.
        CartSnapshot snapshot = new CartSnapshot(cart);
        return sumMapAmountByType(snapshot.getPaymentAmounts(), methodType, inverse);
    }

    /**
     * this sums up the apply values in the map that correspond to a certain type
     * if inverse is checked the sum covers all methods that do not match the type
     */
    public static BigDecimal sumMapAmountByType(Map<PaymentMethod, BigDecimal> map, String methodType, boolean inverse) {
        BigDecimal total = BigDecimal.ZERO;
        if (map != null) {
            for (Map.Entry<PaymentMethod, BigDecimal> cartEntry : map.entrySet()) {
                PaymentMethod paymentMethod = cartEntry.getKey();
                BigDecimal paymentAmount = cartEntry.getValue();
                // Trace for inverse false and type "GiftCard": the flag is true for non-gift
                // cards, so only gift-card amounts are added. A null methodType keeps the flag
                // false, so every non-null amount is added whatever inverse is.
                boolean typeMatch = methodType != null && inverse == paymentMethod.getType().equalsIgnoreCase(methodType);
                if (paymentAmount != null && !typeMatch) {
                    total = total.add(paymentAmount);
                }
            }
        }
        return total;
    }

    /**
     * Only a ServerError with a response body is examined. The body is decoded with the platform
     * default charset and parsed by Gson as a list of error responses, and only the first error's
     * code is read. "NotFound" and "CartInvalidDiscounts" map to promo-code messages. Every other
     * case returns 0, meaning no matching message.
     */
    @StringRes
    public static int getErrorMessageRes(Exception exception) {
        if (exception != null && exception instanceof ServerError) {
            ServerError serverError = (ServerError) exception;
            if (serverError.networkResponse != null && serverError.networkResponse.data != null) {
                Type listType = new TypeToken<List<MBApiErrorResponse>>() {
                }.getType();
                List<MBApiErrorResponse> errors =
                        JsonUtils.fromJson(new String(serverError.networkResponse.data), listType);
                if (errors != null) {
                    MBApiErrorResponse apiError = errors.get(0);
                    if (apiError != null) {
                        switch (apiError.getCode()) {
                            case "NotFound":
                                return R.string.shoppingcart_promo_code_not_found;
                            case "CartInvalidDiscounts":
                                return R.string.shoppingcart_promo_code_no_matched;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * ANDs the autopay flag across items, so any one non-autopay item makes the result true. A
     * null cart, null items or an empty array gives false.
     */
    public static boolean hasOneTimeItems(@Nullable Cart cart) {
        boolean allAutoPay = true;
        if (cart != null && cart.getItems() != null) {
            for (CartItem item : cart.getItems()) {
                allAutoPay &= item.getItem().isAutoPayItem();
            }
        }
        return !allAutoPay;
    }

    /**
     * ORs a bit per item, so a single autopay item makes the result true. A null or empty array
     * gives false.
     */
    public static boolean hasAutoPayCatalogItems(@Nullable com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem[] items) {
        int hasAutoPayItems = 0;
        if (items != null) {
            for (com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem item : items) {
                hasAutoPayItems |= (item.isAutoPayItem()) ? 0x1 : 0x0;
            }
        }
        return (hasAutoPayItems & 0x1) != 0;
    }

    /**
     * Same bit test as hasAutoPayCatalogItems, but each cart item is checked through its catalog
     * item.
     */
    public static boolean hasAutoPayCartItems(@Nullable com.mindbodyonline.android.api.sales.model.pos.cart.CartItem[] items) {
        int hasAutoPayItems = 0;
        if (items != null) {
            for (com.mindbodyonline.android.api.sales.model.pos.cart.CartItem item : items) {
                hasAutoPayItems |= (item.getItem().isAutoPayItem()) ? 0x1 : 0x0;
            }
        }
        return (hasAutoPayItems & 0x1) != 0;
    }

    /**
     * Null gives 0, which getCardDrawable maps to null. An exchange card gives 5, and other
     * methods are mapped from their card type by CartPayments.
     */
    public static int getCardIconType(@Nullable PaymentMethod method) {
        if (method == null) {
            return 0;
        } else if (method.isExchangeCard()) {
            return 5;
        } else {
            return CartPayments.iconTypeFor(method.getCardType(true));
        }
    }

    // type: 1 Visa, 2 American Express, 3 MasterCard, 4 Discover, 5 exchange card
    public static Drawable getCardDrawable(int type, Context context, boolean disabled, boolean forCart) {
        // Disabled takes precedence over forCart; otherwise the large icon is chosen for the cart
        // and the small one elsewhere. Type 0 and any unlisted type return null, so callers must
        // handle a null drawable.
        switch (type) {
            case 1:
                return AppCompatResources.getDrawable(context,
                        disabled
                                ? R.drawable.cc_visa_disabled
                                : forCart
                                ? R.drawable.cc_visa_lg
                                : R.drawable.cc_visa_sm);
            case 3:
                return AppCompatResources.getDrawable(context,
                        disabled
                                ? R.drawable.cc_mc_disabled
                                : forCart
                                ? R.drawable.cc_mc_lg
                                : R.drawable.cc_mc_sm);
            case 2:
                return AppCompatResources.getDrawable(context,
                        disabled
                                ? R.drawable.cc_amex_disabled
                                : forCart
                                ? R.drawable.cc_amex_lg
                                : R.drawable.cc_amex_sm);
            case 4:
                return AppCompatResources.getDrawable(context,
                        disabled
                                ? R.drawable.cc_disc_disabled
                                : forCart
                                ? R.drawable.cc_disc_lg
                                : R.drawable.cc_disc_sm);
            case 5:
                return AppCompatResources.getDrawable(context,
                        disabled
                                ? R.drawable.ic_mb_card_disabled
                                : forCart
                                ? R.drawable.ic_mb_card_large
                                : R.drawable.ic_mb_card_small);
            default:
                return null;
        }
    }

    public static Drawable getCardDrawableDefault(int type, Context context) {
        // Uses the enabled, small icon variant.
        return getCardDrawable(type, context, false, false);
    }

    /**
     * When a gift card or account credit is applied, the plural message uses the count of those
     * kinds (1 or 2) as its quantity and their lowercased labels as format arguments. For example,
     * both applied gives quantity 2 with the gift card label first. With neither applied, it
     * reports the formatted remaining balance from getRemainingBalance instead.
     */
    public static String buildOwedMessage(Context context, CartSnapshot snapshot, @PluralsRes int messageId) {
        String err;
        List<String> remainingMethodNames = new ArrayList<>();
        if (!getGiftCardMethods(snapshot.getPaymentMethods()).isEmpty()) {
            remainingMethodNames.add(context.getString(R.string.gift_card_label).toLowerCase());
        }
        if (findAccountMethod(snapshot.getPaymentMethods()) != null) {
            remainingMethodNames.add(context.getString(R.string.account_credit_label).toLowerCase());
        }
        if (!remainingMethodNames.isEmpty()) {
            // The array is passed as the varargs format arguments of getQuantityString, in the
            // order the labels were added.
            String[] remainingArray = remainingMethodNames.toArray(new String[remainingMethodNames.size()]);
            err = context.getResources().getQuantityString(messageId, remainingMethodNames.size(), remainingArray);
        } else {
            err = context.getString(R.string.still_owe_error, getCurrencyFormat().format(getRemainingBalance(snapshot)));
        }
        return err;
    }

    /**
     * Makes multiple calls to initialize the payment configuration, including any applied
     * gift cards.
     */
    public static Cancellable loadPaymentConfiguration(final int locationId,
                                                       final Response.Listener<PaymentConfiguration> callback,
                                                       final Response.ErrorListener errorListener) {
        // The configuration is requested only inside the success listener of the payment-methods
        // request. Errors from either request go to errorListener. The returned Cancellable is the
        // one from the first request.
        return PaymentApi.getPaymentMethods(locationId, paymentMethods -> PaymentApi.getPaymentConfiguration(locationId, paymentConfiguration -> {
            ArrayList<PaymentMethod> paymentMethodList = new ArrayList<>(Arrays.asList(paymentMethods));
            // In legacy mode, each exchange card's "Balance" template is set to "0.00" before the
            // list is stored on the configuration.
            if (FeatureFlags.legacyMode) {
                for (PaymentMethod paymentMethod : paymentMethodList) {
                    if (paymentMethod.isExchangeCard()) {
                        for (ItemMetadataTemplate template : paymentMethod.getTemplates()) {
                            if (template.getName().equalsIgnoreCase("Balance")) {
                                TemplateValues.setValue(template, "Balance", "0.00");
                            }
                        }
                    }
                }
            }
            paymentConfiguration.setPaymentMethods(paymentMethodList);

            // Saved gift cards are read from ApiManager for this location and user, and their
            // count seeds the countdown. With none saved, the configuration is delivered at once.
            List<GiftCard> cards = ApiManager.getInstance().getGiftCards(locationId, SessionManager.getUser().getId());
            AtomicInteger referenceCount = new AtomicInteger(cards != null ? cards.size() : 0);
            if (referenceCount.get() > 0) {
                final List<PaymentMethod> giftCardPayments = new ArrayList<>();
                // Delivers the configuration once every gift card has been looked up
                TaskCallback<Void> countdown = new TaskCallback<Void>() {
                    @Override
                    public void onTaskComplete(Void result) {
                        // The callback fires once the counter reaches zero, after the looked-up
                        // gift card methods are added to the configuration. Every card counts down
                        // once on its success path. A failed lookup goes to errorListener instead
                        // and does not count down.
                        if (referenceCount.decrementAndGet() <= 0) {
                            paymentConfiguration.addPaymentMethods(giftCardPayments);
                            callback.onResponse(paymentConfiguration);
                        }
                    }
                };
                if (cards != null) {
                    for (GiftCard card : cards) {
                        // A card whose number already matches a gift card's external id in the
                        // configuration is not looked up; it only counts down.
                        if (!isGiftCardApplied(card, paymentConfiguration.getPaymentMethods())) {
                            PaymentApi.getGiftCardPaymentMethod(card.getNumber(), locationId, method -> {
                                // Check if the card was purchased outside the app, we have to remove it and move on.
                                if (isPurchasedOutsideConsumerMode(method)) {
                                    ApiManager.getInstance().removeGiftCard(card);
                                    countdown.onTaskComplete(null);
                                    return;
                                }
                                // With a positive balance, the saved card's name and balance are
                                // refreshed from the lookup, the card is saved, and the method is
                                // queued for the configuration. A zero or negative balance removes
                                // the saved card, and the method is not added.
                                if (method.getBalance().compareTo(BigDecimal.ZERO) > 0) {
                                    card.setName(getCurrencyFormat().format(method.getBalance()) + " " + Application.getInstance().getString(R.string.gift_card));
                                    card.setBalance(CartPayments.toGiftCardBalance(method.getBalance()));
                                    ApiManager.getInstance().saveGiftCard(card);
                                    giftCardPayments.add(method);
                                } else {
                                    ApiManager.getInstance().removeGiftCard(card);
                                }
                                countdown.onTaskComplete(null);
                            }, errorListener);
                        } else {
                            countdown.onTaskComplete(null);
                        }
                    }
                }
            } else {
                callback.onResponse(paymentConfiguration);
            }
        }, errorListener), errorListener);
    }

    /**
     * submits payments to sales api according to the map
     */
    public static void submitPayments(Cart cart, Map<PaymentMethod, BigDecimal> paymentAmounts, int locationId, TaskCallback<Boolean> callback) {
        // A cart with no payments takes the new-cart path. Otherwise, existing payments are
        // reconciled against paymentAmounts. In both paths the callback receives true only if no
        // request failed.
        if (cart == null || cart.getPayments() == null || cart.getPayments().length == 0) {
            // NEW CART
            final AtomicInteger pendingPaymentCallbacks = new AtomicInteger(paymentAmounts.size());
            final AtomicBoolean isSuccess = new AtomicBoolean(true);
            // Without this early return, an empty map would never call back, since no request
            // would count down.
            if (pendingPaymentCallbacks.get() == 0) {
                if (callback != null) {
                    callback.onTaskComplete(true);
                }
                return;
            }
            // Every key is submitted here, including zero amounts. applyPaymentAmount rounds each
            // amount to two decimals before updating.
            for (PaymentMethod paymentMethod : paymentAmounts.keySet()) {
                applyPaymentAmount(locationId, paymentMethod, paymentAmounts.get(paymentMethod),
                        paymentItem -> {
                            if ((pendingPaymentCallbacks.decrementAndGet() == 0) && (callback != null)) {
                                callback.onTaskComplete(isSuccess.get());
                            }
                        },
                        error -> {
                            isSuccess.set(false);
                            if ((pendingPaymentCallbacks.decrementAndGet() == 0) && (callback != null)) {
                                callback.onTaskComplete(isSuccess.get());
                            }
                        }
                );
            }
        } else {
            // OLD CART UPDATING PAYMENT AMOUNT
            final AtomicInteger pendingPaymentCallbacks = new AtomicInteger(0);
            final AtomicBoolean isSuccess = new AtomicBoolean(true);
            // Success responses count down only after this flag is set at the end of the method.
            // Error responses always count down.
            final AtomicBoolean paymentApiCallCompleted = new AtomicBoolean(false);
            // Response listener
            Response.Listener responseListener = response -> {
                if (paymentApiCallCompleted.get()) {
                    if (pendingPaymentCallbacks.decrementAndGet() == 0 && callback != null) {
                        callback.onTaskComplete(isSuccess.get());
                    }
                }
            };
            // Error listener
            Response.ErrorListener errorListener = error -> {
                isSuccess.set(false);
                if (pendingPaymentCallbacks.decrementAndGet() == 0 && callback != null) {
                    callback.onTaskComplete(isSuccess.get());
                }
            };
            // Each existing payment either gets a new amount and an update, when a non-zero
            // matching method is found, or is removed. The counter is incremented before each
            // request is sent.
            for (CartPaymentItem item : cart.getPayments()) {
                PaymentMethod paymentMethod = findPaidMethod(paymentAmounts, item);
                if (paymentMethod != null) {
                    item.getConsumption().setAmount(paymentAmounts.get(paymentMethod));
                    pendingPaymentCallbacks.getAndIncrement();
                    PaymentApi.updateCartPayment(locationId, item, responseListener, errorListener);
                } else {
                    pendingPaymentCallbacks.getAndIncrement();
                    PaymentApi.removeCartPayment(locationId, item.getId(), responseListener, errorListener);
                }
            }
            // Non-zero amounts with no matching existing payment are added and then updated. Only
            // the update's success counts down, while an error from either the add or the update
            // counts down once.
            for (PaymentMethod paymentMethod : paymentAmounts.keySet()) {
                if ((paymentAmounts.get(paymentMethod) != null) && (paymentAmounts.get(paymentMethod).compareTo(BigDecimal.ZERO) != 0)) {
                    boolean isPaymentNew = true;
                    for (CartPaymentItem item : cart.getPayments()) {
                        PaymentMethod cartItemPayment = item.getPaymentMethod();
                        // Because && binds tighter than ||, a payment matches in three cases: both
                        // are gift cards with equal external ids, both are account methods, or
                        // both have the same non-null token.
                        if (cartItemPayment.isGiftCard() && paymentMethod.isGiftCard() && cartItemPayment.getExternalId().equals(paymentMethod.getExternalId()) ||
                                cartItemPayment.isAccount() && paymentMethod.isAccount() ||
                                (cartItemPayment.getToken() != null && paymentMethod.getToken() != null && cartItemPayment.getToken().equals(paymentMethod.getToken()))) {
                            isPaymentNew = false;
                        }
                    }
                    if (isPaymentNew) {
                        pendingPaymentCallbacks.getAndIncrement();
                        PaymentApi.addCartPayment(locationId, paymentMethod,
                                paymentItem -> {
                                    paymentItem.getConsumption().setAmount(paymentAmounts.get(paymentMethod));
                                    PaymentApi.updateCartPayment(locationId, paymentItem, responseListener, errorListener);
                                }, errorListener);
                    }
                }
            }
            // Set only after every request above has been sent, which arms the success listener's
            // countdown.
            paymentApiCallCompleted.set(true);
        }
    }

    // Looks up the given cartPayment in a map of payment methods. If found, ensures the payment amount
    // is non-zero, and returns the matched payment method. If not found,
    // or amount is zero, returns null.
    private static PaymentMethod findPaidMethod(Map<PaymentMethod, BigDecimal> paymentMethods, CartPaymentItem cartPayment) {
        for (PaymentMethod paymentMethod : paymentMethods.keySet()) {
            PaymentMethod cartItemPayment = cartPayment.getPaymentMethod();
            // Uses the same three matching rules as submitPayments. A matching key with a zero
            // amount returns null at once without checking later keys, so submitPayments removes
            // that payment.
            if (cartItemPayment.isGiftCard() && paymentMethod.isGiftCard() && cartItemPayment.getExternalId().equals(paymentMethod.getExternalId()) ||
                    cartItemPayment.isAccount() && paymentMethod.isAccount() ||
                    (cartItemPayment.getToken() != null && paymentMethod.getToken() != null && cartItemPayment.getToken().equals(paymentMethod.getToken()))) {
                // If the amount is zero, return null. Otherwise, indicate that we found a matching
                // payment method that should be applied.
                return paymentMethods.get(paymentMethod).compareTo(BigDecimal.ZERO) != 0 ? paymentMethod : null;
            }
        }
        return null;
    }

    /**
     * Two chained requests: add the payment for the method, then set its consumption amount
     * rounded to two decimals and update it. The listener receives the update's result, and errors
     * from either request go to errorListener.
     */
    public static Cancellable applyPaymentAmount(int locationId, @NonNull PaymentMethod paymentMethod, @NonNull BigDecimal amount, Response.Listener<CartPaymentItem> listener, Response.ErrorListener errorListener) {
        return PaymentApi.addCartPayment(locationId, paymentMethod, paymentItem -> {
            paymentItem.getConsumption().setAmount(CartPayments.round(amount, 2));
            PaymentApi.updateCartPayment(locationId, paymentItem, listener, errorListener);
        }, errorListener);
    }

    /**
     * Compares the gift card number to a list of associated gift
     * cards and determines if the selected gift card has already
     * been applied to the member's account.
     *
     * @return true if exists, otherwise false
     */
    @VisibleForTesting
    public static boolean isGiftCardApplied(GiftCard giftCard, List<PaymentMethod> paymentMethods) {
        // Non-gift-card methods are ignored. External id and card number are compared without
        // case.
        for (PaymentMethod paymentMethod : paymentMethods) {
            if (paymentMethod.isGiftCard() && paymentMethod.getExternalId().equalsIgnoreCase(giftCard.getNumber())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The subscriber-card test is done by CartItemUtil for each method; a null list gives false.
     */
    public static boolean hasSubscriberCard(List<PaymentMethod> paymentMethods) {
        if (paymentMethods != null) {
            for (PaymentMethod paymentMethod : paymentMethods) {
                if (CartItemUtil.isSubscriberCard(paymentMethod)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * LOWEST_BALANCE orders by ascending balance, with null balances last and two nulls equal.
     * PRIORITY orders by the rank from getPriority and breaks ties with LOWEST_BALANCE. For
     * example, a gift card with 50 against account credit with 10 gives 0 - 1 = -1, so the gift
     * card comes first.
     */
    public enum PaymentMethodComparator implements Comparator<PaymentMethod> {
        LOWEST_BALANCE {
            public int compare(PaymentMethod lhs, PaymentMethod rhs) {
                if ((lhs.getBalance() != null) && (rhs.getBalance() != null)) {
                    return lhs.getBalance().compareTo(rhs.getBalance());
                } else if ((lhs.getBalance() != null) && (rhs.getBalance() == null)) {
                    return -1;
                } else if ((lhs.getBalance() == null) && (rhs.getBalance() != null)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        },
        PRIORITY {
            public int compare(PaymentMethod lhs, PaymentMethod rhs) {
                // Priorities range from -1 to 2, so the difference cannot overflow.
                int priorityDifference = getPriority(lhs) - getPriority(rhs);
                if (priorityDifference == 0) {
                    return LOWEST_BALANCE.compare(lhs, rhs);
                }
                return priorityDifference;
            }

            // Gift cards rank 0, then account, exchange and rewards methods rank 1, then credit
            // cards rank 2. Null or unrecognised methods rank -1 and sort before all others. The
            // credit-card test runs first, so a method that is also flagged as another kind ranks
            // 2.
            public int getPriority(PaymentMethod paymentMethod) {
                if (paymentMethod != null) {
                    if (paymentMethod.isCreditCard()) { // Credit Cards
                        return 2;
                    } else if (paymentMethod.isGiftCard()) { // Gift Cards
                        return 0;
                    } else if (paymentMethod.isAccount() || paymentMethod.isExchangeCard() || paymentMethod.isRewards()) {
                        return 1;
                    }
                }
                return -1;
            }
        };
    }
}
