/*
 * Drives a checkout screen for one purchase: it builds the cart, applies payments and checks out.
 * onCreate reads the item to buy from the intent extras or the saved state and gets a
 * CheckoutController, which is reused when a retained instance exists. onResume registers this
 * activity as the controller's listener and either redraws the views or loads the payment
 * configuration. The configuration callback loads or refreshes the cart, and onCartLoaded picks a
 * default card, then recalculates or redraws. Promo code, gift card, account credit and card
 * choices each change cartState and send the cart back out. The needsRefresh flag marks a pending
 * update until updateAllViews clears it.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;

import app.session.SessionManager;
import app.api.request.ApiManager;
import app.api.PaymentUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.CheckoutController;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppConfig;
import com.weldaza.fma.util.CardDialogHelper;
import com.weldaza.fma.util.CartSnapshot;
import com.weldaza.fma.util.CartState;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableHelper;
import com.weldaza.fma.util.KeyboardUtils;
import com.weldaza.fma.views.dialogs.ConfirmationDialogFragment;
import com.weldaza.fma.views.dialogs.TextInputDialogFragment;
import com.weldaza.fma.views.widgets.BookAndBuyHeader;
import com.weldaza.fma.views.widgets.MiniContractSummaryView;
import com.weldaza.fma.views.widgets.SuccessButton;
import com.weldaza.fma.views.widgets.custom.TotalsRowView;
import com.weldaza.mightypilates.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItemDiscount;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.views.dialogs.base.BaseDialogFragment;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.mindbodyonline.domain.pos.util.CartItemUtil;
import app.shared.sales.api.client.util.CartPayments;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checkout screen for a cart. Shows applied promo codes, gift cards and account credit, the
 * selected payment method and the totals, and checks the cart out through the controller.
 */
public class POSCheckoutActivity extends FMAActionBarActivity
        implements CheckoutController.CartLoadListener,
        CheckoutController.PaymentConfigListener,
        CheckoutController.CheckoutResultListener,
        CheckoutController.GiftCardListener,
        AppConfig.AppConfigListener {

    /**
     * Used only to build the saved-state key below, so renaming the class changes that key.
     */
    private static final String logTag = POSCheckoutActivity.class.getSimpleName();
    /**
     * Stores needsRefresh in saved state so an update still in flight before recreation keeps
     * refreshIfNeeded from starting a second load.
     */
    private static final String uploadsOngoingStateKey = logTag + ".SAVED_INSTANCE_UPLOADS_ONGOING";

    /**
     * The same keys are written by the newIntent builders and by onSaveInstanceState, so
     * restoreFromBundle can read an intent extras bundle or a saved-state bundle the same way.
     */
    private static final String ARG_SERVICE = "ShoppingCart.ARG_SERVICE";
    private static final String ARG_CLASS = "ShoppingCart.ARG_CLASS";
    private static final String ARG_APPOINTMENT = "ShoppingCart.ARG_APPOINTMENT";
    private static final String ARG_ENROLLMENT = "ShoppingCart.ARG_ENROLLMENT";
    private static final String ARG_PACKAGE = "ShoppingCart.ARG_PACKAGE";
    private static final String ARG_CONTRACT = "ShoppingCart.ARG_CONTRACT";
    private static final String ARG_PRODUCT_ID = "ShoppingCart.ARG_PRODUCT_ID";

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing main navigation activity in the task is brought
     * forward and the activities above it are removed, instead of a new copy being stacked on top.
     */
    private static final int POST_PURCHASE_INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    /**
     * Each newIntent variant sets one of catalogItem, catalogPackage, productId or cartPackage.
     * These values travel as JSON strings and are parsed again in restoreFromBundle.
     */
    @Nullable
    private CatalogItem catalogItem;
    @Nullable
    private CatalogPackage catalogPackage;

    /**
     * Comes from a contract intent, and onCartLoaded then replaces it with the contract package
     * found in the loaded cart, which may be null. A non-null value drives the contract summary,
     * the autopay checks and the today's-total dialog, and at creation it decides whether the
     * controller is owned.
     */
    @Nullable
    private CartPackage cartPackage;

    /**
     * If any of the three booking objects is non-null, hasBookableItem is true. That shows the
     * booking header and makes a successful checkout run pendingAction.
     */
    @Nullable
    private ClassTypeObject classTypeObject;
    @Nullable
    private Appointment appointment;
    @Nullable
    private ClassSchedule classSchedule;

    /**
     * Used as the purchase target only when no package or catalog item is set. In that case
     * getItemName takes the name of the cart's first item.
     */
    @Nullable
    Long productId;

    /**
     * Holds the state of the cart and related information. This model should represent the current
     * logical state, such as the cart and payment methods selected.
     */
    private CartState cartState;

    /**
     * All three helpers are created in onCreate. dialogHelper is set to null in onDestroy, which
     * is why showProgress checks it for null.
     */
    private DrawableHelper drawableHelper;
    private DialogHelper dialogHelper;
    private SharedPreferences preferences;

    /**
     * Most dialogs are first looked up by tag in the fragment manager, so a dialog that survived
     * recreation is reused and only gets its listener attached again.
     */
    private TextInputDialogFragment promoCodeDialog;
    private TextInputDialogFragment giftCardDialog;
    private BaseDialogFragment errorDialog;
    private BaseDialogFragment accountCreditDialog;
    private BaseDialogFragment giftCardConfirmDialog;
    private BaseDialogFragment todaysTotalDialog;
    private BaseDialogFragment addCardDialog;
    private ConfirmationDialogFragment cardAddedDialog;
    private BaseDialogFragment cartFailureDialog;
    private BaseDialogFragment checkoutFailureDialog;

    /**
     * The studio locale from the session, passed to the contract summary. numberFormat is the
     * currency format for every amount shown on this screen.
     */
    private Locale locale;
    private Session siteSession;
    private NumberFormat numberFormat;
    /**
     * Reads the cart totals, so cartState must already hold a cart. Every totals helper below has
     * the same precondition.
     */
    private BigDecimal getTotalAmount() {
        return cartState.getCart().getTotals().getTotal();
    }
    /**
     * Subtracts what PaymentUtils sums for "CreditCard" from the cart total. For example, a total
     * of 50 with 20 summed gives 30 due. A negative result is possible, and hasBalanceDue treats
     * it as nothing due.
     */
    private BigDecimal getAmountDue() {
        return getTotalAmount().subtract(PaymentUtils.sumCartBalanceByType(cartState.getCart(), "CreditCard", true));
    }
    private BigDecimal getSubtotal() {
        return cartState.getCart().getTotals().getSub();
    }
    /**
     * Helper for getting the promo code discount amount
     * @return the promo code discount in BigDecimal
     */
    private BigDecimal getPromoDiscountAmount() {
        // Adds up, across every cart item, each item discount whose discount item id matches the
        // promo code item's id. For example, discounts of 5 and 3 on two items give 8. With no
        // promo item the result is zero.
        CartDiscountItem promoCode = PaymentUtils.findPromotionCodeItem(cartState.getCart());
        if (promoCode != null) {
            BigDecimal totalDiscount = BigDecimal.ZERO;
            for (CartItem item : cartState.getCart().getItems()) {
                for (CartItemDiscount discount : item.getPricing().getDiscounts()) {
                    if (discount.getCartDiscountItemId().equals(promoCode.getId())) {
                        totalDiscount = totalDiscount.add(discount.getAmount());
                    }
                }
            }
            return totalDiscount;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Set by every path that sends the cart out (recalculateCart, checkoutCart,
     * refreshContractPayment, a newly added card) and cleared only in updateAllViews. While it is
     * true, refreshIfNeeded neither redraws nor reloads.
     */
    private boolean needsRefresh;

    /**
     * Decides whether onDestroy calls release on the controller. It starts false for contract
     * checkouts and is forced to false when the controller is handed over as a retained instance.
     */
    private boolean ownsController;

    // Action to run after a successful checkout. Set when checking out with a bookable item.
    private Runnable pendingAction;

    /**
     * Either newly created or taken from the previous instance's retained object, so a request
     * started before a rotation can report to the new activity.
     */
    private CheckoutController checkoutController;

    private View contentView;
    private BookAndBuyHeader bookingHeader;
    private TextView cartTextView;
    private MiniContractSummaryView contractSummaryView;

    private TotalsRowView totalsRow;
    private TextView addPromoCodeText;
    private RelativeLayout appliedPromoCodeLayout;
    private TextView appliedPromoCodeText;
    private TextView appliedPromoCodeAmount;
    private TextView addGiftCardText;
    private RelativeLayout appliedGiftCardLayout;
    private TextView appliedGiftCardText;
    private TextView appliedGiftCardAmount;
    private RelativeLayout appliedAccountBalanceLayout;
    private TextView appliedAccountBalanceText;
    private TextView appliedAccountBalanceAmount;

    private TextView newPaymentMethodText;
    private View paymentMethodLayout;
    private TextView changePaymentMethodText;
    private TextView paymentMethodText;
    private View buyMessageView;
    private SuccessButton checkoutButton;

    /**
     * Attached to every snackbar this screen shows, so checkout cannot be pressed while an error
     * message is visible and becomes pressable again when it goes away.
     */
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {

        // The checkout button is disabled while a snackbar is shown.
        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) {
            super.onDismissed(transientBottomBar, event);
            checkoutButton.setEnabled(true);
        }

        @Override
        public void onShown(Snackbar transientBottomBar) {
            super.onShown(transientBottomBar);
            checkoutButton.setEnabled(false);
        }
    };

    /**
     * Only a strictly positive amount due counts. Zero or a negative result means no balance is
     * due.
     */
    private boolean hasBalanceDue() {
        return getAmountDue().compareTo(BigDecimal.ZERO) > 0;
    }
    /**
     * True only for a contract package whose autopay price is above zero. The payment-method views
     * use this to ask for a card even when nothing is due today.
     */
    private boolean hasAutopayPrice() {
        return cartPackage != null && cartPackage.getPricing().getAutopayPrice().compareTo(BigDecimal.ZERO) > 0;
    }
    /**
     * Any one non-null booking object is enough. The header decides which one to show in a fixed
     * order.
     */
    private boolean hasBookableItem() {
        return classTypeObject != null || appointment != null || classSchedule != null;
    }

    /**
     * Sets up the applied view for account credit.
     */
    private void setupAccountCredit() {
        // The row shows the account method's full balance while credit is not applied, and the
        // amount applied once it is. For example, a balance of 40 shows 40 until it is used, and
        // after applying against a cart of 15 it shows the applied 15.
        PaymentMethod accountBalance = PaymentUtils.findAccountMethod(cartState.getPaymentMethods());
        boolean isAppliedAccountBalance = PaymentUtils.findAccountMethod(
                cartState.getPaymentSelection().getPaymentMethods()) != null;
        BigDecimal balance = accountBalance != null ? accountBalance.getBalance() : BigDecimal.ZERO;
        if (isAppliedAccountBalance) {
            balance = cartState.getPaymentSelection().getAppliedAmount(accountBalance);
        }
        setAppliedRow(appliedAccountBalanceLayout, appliedAccountBalanceText, appliedAccountBalanceAmount,
                R.string.account_credit_label, balance,
                isAppliedAccountBalance);

        // Rebuilt on every redraw so the dialog found in or added to the fragment manager carries
        // a listener that points at this instance.
        createAccountCreditDialog();

        // Re-checks the selection at click time instead of using the value from the last redraw.
        // Tapping while credit is not applied asks for confirmation first, and tapping while it is
        // applied calls applyAccountCredit straight away.
        appliedAccountBalanceLayout.setOnClickListener(v -> {
            boolean isApplied = PaymentUtils.findAccountMethod(
                    cartState.getPaymentSelection().getPaymentMethods()) != null;
            if (!isApplied) {
                createAccountCreditDialog();
                accountCreditDialog.showDialog(getSupportFragmentManager());
            } else {
                applyAccountCredit();
            }
        });
    }

    private void createAccountCreditDialog() {
        // Confirming dismisses the dialog and then applies the credit, which in turn starts a cart
        // recalculation.
        accountCreditDialog = CardDialogHelper.createConfirmationDialog(
                getSupportFragmentManager(),
                "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG",
                R.string.message_account_credit_usage,
                new BaseDialogFragment.DialogButtonListener() {
                    @Override
                    public void onClick(BaseDialogFragment dialog, View view) {
                        dialog.dismiss();
                        applyAccountCredit();
                    }
                });
    }

    private void setupAddCardDialog() {
        // The boolean argument is true only for contract checkouts. The positive button opens the
        // add-card screen with request code 444, and onActivityResult picks that result up.
        addCardDialog = CardDialogHelper.createAddCardDialog(getSupportFragmentManager(), cartPackage != null,
                "ADD_A_CARD_DIALOG_TAG");
        addCardDialog.setPositiveListener((dialog, v) -> {
            startActivityForResult(AddPaymentCardActivity.newIntent(POSCheckoutActivity.this,
                    cartState.getPaymentConfiguration(), false), 444);
            dialog.dismiss();

            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event",
                    new Object[]{"Tap Event", "Add credit card"});
        });
    }

    private void updateCartSummary() {
        // Cart Summary
        String itemName = getItemName();
        // A null name leaves whatever text the view already shows. This happens in onCreate before
        // the cart has loaded for a product-id purchase.
        if (itemName != null) {
            cartTextView.setText(itemName);
        }

        contractSummaryView.setVisibility(cartPackage != null ? View.VISIBLE : View.GONE);

        if (cartPackage != null) {
            // Needs the payment configuration from cartState. In onCreate this may not have loaded
            // yet, and the call is repeated from updateAllViews once it has.
            contractSummaryView.setContractTemplate(
                    cartPackage.getCatalogPackage().getContractTemplate(),
                    cartPackage.getPricing().getAutopayPrice(),
                    locale,
                    cartState.getPaymentConfiguration());
        }
    }

    private void setupCartFailureDialog() {
        // Reuses a dialog restored under the same tag. The retry listener is set in both cases.
        cartFailureDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(CART_FAILURE_DIALOG_TAG);
        if (cartFailureDialog == null) {
            cartFailureDialog = new BaseDialogFragment();
            cartFailureDialog.setMessageRes(R.string.generic_messsage_cart_error);
            cartFailureDialog.setNegativeTextRes(android.R.string.cancel);
            cartFailureDialog.setPositiveTextRes(R.string.try_again);
            cartFailureDialog.setCancelableDialog(true);
            cartFailureDialog.setDialogTag(CART_FAILURE_DIALOG_TAG);
        }

        cartFailureDialog.setPositiveListener((dialog, v) -> {
            // Retrying starts again from the payment configuration, which leads through
            // onPaymentConfiguration to a cart load or refresh.
            dialog.dismiss();
            dialogHelper.showProgress();
            checkoutController.loadPaymentConfiguration();
        });
    }

    private void setupCheckoutFailureDialog() {
        // Only an OK button and no listener, so dismissing it leaves the screen as it was. The
        // failed checkout can be tried again with the checkout button.
        checkoutFailureDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(CHECKOUT_FAILURE_DIALOG_TAG);
        if (checkoutFailureDialog == null) {
            checkoutFailureDialog = new BaseDialogFragment();
            checkoutFailureDialog.setPositiveTextRes(android.R.string.ok);
            checkoutFailureDialog.setTitleRes(R.string.error_checkout_failed_title);
            checkoutFailureDialog.setMessageRes(R.string.error_checkout_failed_message);
            checkoutFailureDialog.setDialogTag(CHECKOUT_FAILURE_DIALOG_TAG);
        }
    }

    private void setupDialogs() {
        setupCartFailureDialog();
        setupCheckoutFailureDialog();
    }

    private void setupGiftCard() {
        // Applied means the payment selection holds at least one gift card method.
        boolean isAppliedGiftCard = !PaymentUtils.getGiftCardMethods(cartState.getPaymentSelection().getPaymentMethods()).isEmpty();
        Cart cart = cartState.getCart();
        // When a gift card is applied, the row shows the amount the cart reports as applied.
        // Otherwise it shows the summed balance of all known gift card methods.
        BigDecimal giftCardTotal = isAppliedGiftCard ?
                cart.getTotalAppliedGiftCardBalance() :
                PaymentUtils.sumBalanceOfType(cartState.getPaymentMethods(), "GiftCard");
        setAppliedRow(appliedGiftCardLayout, appliedGiftCardText, appliedGiftCardAmount,
                R.string.gift_card_label, giftCardTotal, isAppliedGiftCard);

        createGiftCardDialog();
        appliedGiftCardLayout.setOnClickListener(v -> {
            boolean isApplied = !PaymentUtils.getGiftCardMethods(cartState.getPaymentSelection().getPaymentMethods()).isEmpty();
            BigDecimal balanceTotal = PaymentUtils.sumBalanceOfType(cartState.getPaymentMethods(), "GiftCard");
            // Applies or removes directly when a card is already applied or when gift card
            // balances exceed the amount due, and otherwise asks first. For example, balances of
            // 60 against 50 due apply at once, while 30 against 50 due shows the confirmation.
            if (isApplied || balanceTotal.compareTo(getAmountDue()) > 0) {
                applyGiftCard();
            } else {
                createGiftCardDialog();
                giftCardConfirmDialog.showDialog(getSupportFragmentManager());
            }
        });
    }

    private void createGiftCardDialog() {
        giftCardConfirmDialog = CardDialogHelper.createConfirmationDialog(getSupportFragmentManager(),
                "GIFT_CARD_CONFIRMATION_DIALOG_TAG",
                R.string.message_gift_card_usage,
                new BaseDialogFragment.DialogButtonListener() {
            @Override
            public void onClick(BaseDialogFragment dialog, View view) {
                dialog.dismiss();
                applyGiftCard();
            }
        });
    }

    private void updateBookingHeader() {
        // The visibility is set before inflating. The header then shows the class, else the
        // appointment, else the enrollment, so when more than one is set only the first counts.
        bookingHeader.setVisibility(hasBookableItem() ? View.VISIBLE : View.GONE);
        bookingHeader.inflate();
        if (classTypeObject != null) {
            bookingHeader.initWithClass(classTypeObject);
        } else if (appointment != null) {
            bookingHeader.initWithAppointment(appointment);
        } else if (classSchedule != null) {
            bookingHeader.initWithEnrollment(classSchedule);
        }
    }

    private void updatePromoCode() {
        CartDiscountItem cartDiscountItem = PaymentUtils.findPromotionCodeItem(cartState.getCart());
        // The displayed code is the "PromoCode" property of the catalog discount item. A cart with
        // no promotion item leaves it null, which hides the applied row and shows the add link
        // instead.
        String promoCodeString = cartDiscountItem != null ?
                (String) cartDiscountItem.getCatalogDiscountItem().getProperties().get("PromoCode")
                : null;

        boolean isAppliedPromo = promoCodeString != null;
        appliedPromoCodeLayout.setVisibility(isAppliedPromo ? View.VISIBLE : View.GONE);
        addPromoCodeText.setVisibility(isAppliedPromo ? View.GONE : View.VISIBLE);
        if (isAppliedPromo) {
            // The applied amount is recomputed from the item discounts on each redraw, not taken
            // from the cart's overall discount total.
            String formattedPromoAmount = getString(R.string.applied_amount_format, numberFormat.format(getPromoDiscountAmount()));
            appliedPromoCodeAmount.setText(formattedPromoAmount);
            appliedPromoCodeText.setText(CardDialogHelper.buildStyledText(this,
                    promoCodeString,
                    getString(R.string.applied),
                    SUBTEXT_FONT_SIZE_SP,
                    true,
                    R.color.serviceLabelNormal));
        }
    }

    /**
     * Used only for the promo code subtext. setAppliedRow takes its subtext size from a dimension
     * resource instead.
     */
    private static final int SUBTEXT_FONT_SIZE_SP = 12;

    /**
     * Skips the call when progress is already showing, so nested operations do not stack
     * indicators. It also does nothing after onDestroy has set dialogHelper to null.
     */
    private void showProgress() {
        if (dialogHelper != null && !dialogHelper.isShowingProgress()) {
            dialogHelper.showProgress();
        }
    }

    /**
     * Called in onResume and paired with removeListeners in onPause, so results are delivered to
     * the activity in the foreground.
     */
    private void registerCheckoutListeners() {
        checkoutController.setCartLoadListener(this);
        checkoutController.setPaymentConfigListener(this);
        checkoutController.setCheckoutResultListener(this);
        checkoutController.setGiftCardListener(this);
    }

    private boolean applyBalancePayment() {
        // The stored identifier is written by applyContractPaymentMethod and passed to
        // PaymentUtils.findCreditCard as the preferred card.
        String lastUsedPaymentMethod = preferences.getString(getString(R.string.last_used_contract_payment_method), null);
        PaymentMethod creditCardToDebit = PaymentUtils.findCreditCard(
                cartState.getPaymentConfiguration(),
                cartState.getPaymentMethods(),
                lastUsedPaymentMethod);
        // Only fills an empty selection, so a card chosen by the user is never replaced. Nothing
        // happens when no card can be found or nothing is due.
        if (getAmountDue().compareTo(BigDecimal.ZERO) > 0
                && cartState.getPaymentSelection().isEmpty() && creditCardToDebit != null) {
            // The snapshot records the total and the card is given the full total, not the amount
            // due. For example, with a total of 50 the card is set to pay 50 and the method
            // returns true.
            cartState.setSnapshot(new CartSnapshot(getTotalAmount()));
            cartState.getPaymentSelection().addPayment(creditCardToDebit, getTotalAmount());
            return true;
        }
        return false;
    }

    private void applyAccountCredit() {
        // Every change to a payment selection goes through recalculateCart, so the shown totals
        // come from the recalculated cart and are not computed here.
        PaymentUtils.applyAccountCredit(cartState.getPaymentMethods(), cartState.getPaymentSelection());
        recalculateCart();
    }

    private void applyGiftCard() {
        PaymentUtils.applyOrRemoveGiftCards(cartState.getPaymentMethods(), cartState.getPaymentSelection());
        recalculateCart();
    }

    private void updateAllViews() {
        // Cleared first so a refreshIfNeeded call that happens during the redraw can start a new
        // load if it needs one.
        needsRefresh = false;
        dialogHelper.hideProgress();

        // Each step reads the current cart and payment selection. setupAddCardDialog comes last so
        // the dialog is built with the cartPackage that the loaded cart produced.
        updatePromoCode();
        setupGiftCard();
        setupAccountCredit();
        updateCartSummary();
        updatePaymentMethodViews();
        updateTotalsViews();

        setupAddCardDialog();
    }

    private boolean applyContractPaymentMethod() {
        // Shares the preference key with applyBalancePayment, so the same card is chosen for both.
        String lastUsedPaymentMethod = preferences.getString(getString(R.string.last_used_contract_payment_method), null);
        PaymentMethod ccPayment = PaymentUtils.findCreditCard(
                cartState.getPaymentConfiguration(),
                cartState.getPaymentMethods(),
                lastUsedPaymentMethod);
        // Sets a contract card only once: it needs a contract package with no method yet, a card
        // found and at least one autopay item in the cart. The chosen card's identifier is then
        // saved as the new preferred card.
        if (cartPackage != null
                && ccPayment != null
                && cartPackage.getContractPaymentMethod() == null
                && PaymentUtils.cartHasAutoPayItems(cartState.getCart())) {
            cartPackage.setContractPaymentMethod(ccPayment);
            preferences.edit().putString(
                    getString(R.string.last_used_contract_payment_method),
                    cartPackage.getContractPaymentMethod().getUniqueIdentifier()).apply();
            return true;
        }
        return false;
    }

    private void initAccountBalanceViews() {
        // These views are filled later in setupAccountCredit. Here only the add icon is attached.
        appliedAccountBalanceLayout = (RelativeLayout) findViewById(R.id.layout_applied_account_balance);
        appliedAccountBalanceAmount = (TextView) findViewById(R.id.text_applied_account_balance_amount);
        appliedAccountBalanceText = (TextView) findViewById(R.id.text_applied_account_balance);
        Drawable addIcon = drawableHelper.getTintedDrawable(this,
                R.drawable.ic_mb_add_24dp_green,
                R.color.successAction);

        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(appliedAccountBalanceText, addIcon, null, null, null);
    }

    private void initGiftCardViews() {
        // Uses a number keyboard. A restored dialog keeps its settings and only gets the redeem
        // listener again.
        giftCardDialog = (TextInputDialogFragment) getSupportFragmentManager().findFragmentByTag(GIFT_CARD_DIALOG_TAG);
        if (giftCardDialog == null) {
            giftCardDialog = new TextInputDialogFragment()
                    .setHintRes(R.string.gift_card_hint)
                    .setTitleRes(R.string.gift_card_label)
                    .setMessageRes(R.string.gift_card_message)
                    .setPositiveTextRes(R.string.redeem)
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setDialogTag(GIFT_CARD_DIALOG_TAG);
        }

        BaseDialogFragment.DialogButtonListener<TextInputDialogFragment> onRedeem = (dialog, v) -> {
            // Empty input is ignored without contacting the controller. The field is cleared and
            // the dialog closed either way, and the result comes back through onGiftCardAdded or
            // onGiftCardError.
            String cardNumber = dialog.getText();
            if (!TextUtils.isEmpty(cardNumber)) {
                showProgress();
                checkoutController.redeemGiftCard(cardNumber);
            }
            dialog.setText(null);
            dialog.dismiss();
        };
        giftCardDialog.setPositiveListener(onRedeem);

        addGiftCardText = (TextView) findViewById(R.id.text_add_gc);
        Drawable addIcon = drawableHelper.getTintedDrawable(this,
                R.drawable.ic_mb_add_24dp_green,
                R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addGiftCardText, addIcon, null, null, null);
        addGiftCardText.setOnClickListener(v -> {
            giftCardDialog.showDialog(getSupportFragmentManager());
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Add gift card"});
        });
        appliedGiftCardLayout = (RelativeLayout) findViewById(R.id.layout_applied_gift_card);
        appliedGiftCardAmount = (TextView) findViewById(R.id.text_applied_gift_card_amount);
        appliedGiftCardText = (TextView) findViewById(R.id.text_applied_gift_card);
    }

    private void initPromoCodeViews() {
        // Built the same way as the gift card dialog but with text input. An applied code is
        // removed from the applied row, not from this dialog.
        promoCodeDialog = (TextInputDialogFragment) getSupportFragmentManager().findFragmentByTag(POSCheckoutActivity.PROMO_CODE_DIALOG_TAG);
        if (promoCodeDialog == null) {
            promoCodeDialog = new TextInputDialogFragment()
                    .setHintRes(R.string.promo_code_hint)
                    .setTitleRes(R.string.promo_code_title)
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setMessageRes(R.string.promo_code_message)
                    .setPositiveTextRes(R.string.redeem)
                    .setDialogTag(POSCheckoutActivity.PROMO_CODE_DIALOG_TAG);
        }

        BaseDialogFragment.DialogButtonListener<TextInputDialogFragment> onRedeem = (dialog, v) -> {
            // The keyboard is hidden before the dialog closes. Progress stays visible until the
            // controller reports back.
            KeyboardUtils.hideKeyboard(v.getContext(), v);
            String promoCode = dialog.getText();
            if (!TextUtils.isEmpty(promoCode)) {
                showProgress();
                checkoutController.applyPromoCode(promoCode);
            }
            dialog.setText(null);
            dialog.dismiss();
        };
        promoCodeDialog.setPositiveListener(onRedeem);

        //PromoText
        addPromoCodeText = (TextView) findViewById(R.id.text_add_promo_code);
        Drawable addIcon = drawableHelper.getTintedDrawable(this,
                R.drawable.ic_mb_add_24dp_green,
                R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addPromoCodeText, addIcon, null, null, null);
        addPromoCodeText.setOnClickListener(v -> {
            promoCodeDialog.showDialog(getSupportFragmentManager());
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Add promo code"});
        });

        appliedPromoCodeLayout = (RelativeLayout) findViewById(R.id.layout_applied_promo_code);
        appliedPromoCodeAmount = (TextView) findViewById(R.id.text_applied_promo_code_amount);
        appliedPromoCodeText = (TextView) findViewById(R.id.text_applied_promo_code);
        Drawable removeIcon = drawableHelper.getTintedDrawable(this,
                R.drawable.ic_mb_remove_24dp_grey,
                R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(appliedPromoCodeText, removeIcon, null, null, null);
        // Passes the promotion item found in the cart when the tap happens. The controller's cart
        // callbacks then redraw the row.
        appliedPromoCodeLayout.setOnClickListener(v -> {
            showProgress();
            CartDiscountItem promoCodeItem = PaymentUtils.findPromotionCodeItem(cartState.getCart());
            checkoutController.removePromoCode(promoCodeItem);
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Remove promo code"});
        });
    }

    private void initToolbar() {
        // The close icon sits in the up position, and onOptionsItemSelected finishes the activity
        // when it is tapped.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            Drawable closeIcon = drawableHelper.getTintedDrawable(this, R.drawable.ic_close_white_24dp, android.R.color.white);
            getSupportActionBar().setHomeAsUpIndicator(closeIcon);
            getSupportActionBar().setTitle(R.string.checkout_title);
        }
    }

    /**
     * Three cases: with nothing pending and a cart loaded, it only redraws. With nothing pending
     * and no cart, it starts from the payment configuration. With an update pending, it just keeps
     * the progress indicator up.
     */
    private void refreshIfNeeded() {
        if (!needsRefresh) {
            if (cartState.getCart() != null) {
                updateAllViews();
            } else {
                showProgress();
                checkoutController.loadPaymentConfiguration();
            }
        } else {
            // An update is still in progress.
            if (cardAddedDialog != null && !cardAddedDialog.isAdded()) {
                showProgress();
            }
        }
    }

    /**
     * The order of preference is the contract package, then the catalog item, then the catalog
     * package, then the first cart item for a product-id purchase. The result is null until one of
     * them is available.
     */
    @Nullable
    private String getItemName() {
        String name = null;
        if (cartPackage != null) {
            name = cartPackage.getCatalogPackage().getName();
        } else if (catalogItem != null) {
            name = catalogItem.getName();
        } else if (catalogPackage != null) {
            name = catalogPackage.getName();
        } else if (productId != null && cartState.getCart() != null && cartState.getCart().getItems().length > 0) {
            name = cartState.getCart().getItems()[0].getItem().getName();
        }
        return name;
    }

    protected void onCheckoutClicked() {
        // Branches on the number PaymentUtils derives from the cart. State 0 checks out, state 1
        // shows the owed message, states 4 and 6 offer to add a card, and any other value does
        // nothing.
        int paymentState = PaymentUtils.getPaymentState(cartState.getCart());
        switch (paymentState) {
            case 0:
                showProgress();
                if (hasBookableItem()) {
                    // Set only for bookable items. onCheckoutSucceeded runs it if set and
                    // otherwise makes the same openMainWithResult call.
                    pendingAction = () -> openMainWithResult("FRAGMENT_TAG_RESULT", 555);
                }
                checkoutController.checkout();
                break;
            case 1:
                showErrorDialog(R.plurals.pay_multiple_error_message);
                return;
            case 4:
            case 6:
                setupAddCardDialog();
                addCardDialog.showDialog(getSupportFragmentManager());
                break;
        }
    }

    public void updatePaymentMethodViews() {
        // hasPaymentDue also counts an autopay price above zero, so a contract with nothing due
        // today still asks for a card.
        List<PaymentMethod> methods = cartState.getPaymentSelection().getPaymentMethods();
        boolean hasPaymentDue = hasBalanceDue() || hasAutopayPrice();
        PaymentMethod contractPaymentMethod = cartPackage != null ? cartPackage.getContractPaymentMethod() : null;
        boolean hasPaymentMethod = !methods.isEmpty() || contractPaymentMethod != null;
        // The add link and the selected-method row are never both visible. With no payment due,
        // both are hidden.
        newPaymentMethodText.setVisibility(hasPaymentMethod || !hasPaymentDue ? View.GONE : View.VISIBLE);
        newPaymentMethodText.setOnClickListener(v -> {
            // With at least one saved credit card it opens the selection screen with request code
            // 0. Otherwise it goes straight to adding a card with 444.
            if (!PaymentUtils.getMethodsOfType(cartState.getPaymentMethods(), "CreditCard").isEmpty()) {
                startActivityForResult(POSSelectPaymentsActivity.newIntent(this, cartState), 0);
            } else {
                startActivityForResult(AddPaymentCardActivity.newIntent(
                        this, cartState.getPaymentConfiguration(), false), 444);
            }
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Add credit card"});
        });
        // View that displays selected payment method.
        paymentMethodLayout.setVisibility(hasPaymentMethod && hasPaymentDue ? View.VISIBLE : View.GONE);
        // A contract card takes priority. If there is none, the first credit card in the selection
        // is shown, and a selection holding only gift cards or credit leaves the previous text.
        if (contractPaymentMethod != null) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                    PaymentUtils.getCardDrawableDefault(PaymentUtils.getCardIconType(contractPaymentMethod), this),
                    null,
                    null,
                    null);
            paymentMethodText.setText(getString(R.string.pos_card_format, contractPaymentMethod.getCardLastFour()));
        } else if (hasPaymentMethod && hasPaymentDue) {
            for (PaymentMethod method : methods) {
                if (method.isCreditCard()) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                            PaymentUtils.getCardDrawableDefault(PaymentUtils.getCardIconType(method), this),
                            null,
                            null,
                            null);
                    paymentMethodText.setText(getString(R.string.pos_card_format, method.getCardLastFour()));
                    break;
                }
            }
        }

        // Listeners are set again on each redraw so they always use the current cartState.
        changePaymentMethodText.setOnClickListener(v -> {
            startActivityForResult(POSSelectPaymentsActivity.newIntent(POSCheckoutActivity.this, cartState), 0);
            AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Change payment method"});
        });
    }

    public void updateTotalsViews() {
        // The totals come from the last cart returned by the server. Only the account payment
        // comes from the local selection, and it becomes zero when nothing is applied.
        BigDecimal amountDue = getAmountDue();
        BigDecimal subtotal = getSubtotal();
        BigDecimal tax = cartState.getCart().getTotals().getTax();
        BigDecimal discount = cartState.getCart().getTotals().getDiscount();
        PaymentMethod accountBalance = PaymentUtils.findAccountMethod(cartState.getPaymentMethods());
        BigDecimal acctPayment = cartState.getPaymentSelection().getAppliedAmount(accountBalance) != null
                ? cartState.getPaymentSelection().getAppliedAmount(accountBalance)
                : BigDecimal.ZERO;

        totalsRow.setTotals(
                amountDue,
                subtotal,
                tax,
                discount,
                acctPayment,
                cartState.getCart().getTotalAppliedGiftCardBalance(),
                cartState.getPaymentConfiguration());

        // The info icon shows only for contract checkouts where CartItemUtil finds one-time items
        // next to the package.
        boolean hasOneTimeItemsOfNote = cartPackage != null && CartItemUtil.hasOneTimeItems(cartState.getCart(), cartPackage);
        totalsRow.setInfoIcon(hasOneTimeItemsOfNote);

        boolean hasBalanceDue = amountDue.compareTo(BigDecimal.ZERO) > 0;
        // The buy message appears only when more than zero is still due.
        buyMessageView.setVisibility(hasBalanceDue ? View.VISIBLE : View.GONE);

        if (cartPackage != null) {
            // The prorate message is set only when the dialog is first created, so a restored
            // dialog keeps the message it was built with.
            todaysTotalDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(TODAYS_TOTAL_DIALOG_TAG);
            if (todaysTotalDialog == null) {
                todaysTotalDialog = new BaseDialogFragment();
                todaysTotalDialog.setDialogTag(TODAYS_TOTAL_DIALOG_TAG);
                todaysTotalDialog.setMessageRes(PaymentUtils.getProrateMessageRes(cartState.getCart()));
                todaysTotalDialog.setPositiveTextRes(android.R.string.ok);
            }

            totalsRow.getTodaysTotalLabel().setOnClickListener(v -> {
                todaysTotalDialog.showDialog(getSupportFragmentManager());
                AnalyticsTracker.getInstance().trackEventArgs("(POS) | Tap Event", new Object[]{"Tap Event", "Today's total info button"});
            });
        }
    }

    /**
     * Recalculate the current cart with the selected payments.
     */
    protected void recalculateCart() {
        // Marks an update as pending before submitting, so onResume does not start another load
        // while the server works.
        needsRefresh = true;
        showProgress();

        // The site id is stored as a string and parsed here. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int siteId = Integer.valueOf(Application.getInstance().getCredentialsManager().getSite().getSiteid());

        // The selection's payment amounts are sent with the cart. The result comes back through
        // the POSCheckoutCallback wrapping this activity, not through the controller listeners.
        PaymentUtils.submitPayments(cartState.getCart(), cartState.getPaymentSelection().getPaymentAmounts(), siteId, new POSCheckoutCallback(this));
    }

    /**
     * Sends the current cart with the selected payments to the controller.
     */
    protected void checkoutCart() {
        // Unlike recalculateCart, this goes through the controller's updatePayments and does not
        // call checkout on the controller. The cart callbacks finish the update.
        needsRefresh = true;
        showProgress();
        checkoutController.updatePayments(cartState.getCart(), cartState.getPaymentSelection().getPaymentAmounts());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Request 0 returns a complete state bundle. The whole cartState is replaced, and the
            // new selection is then sent.
            Bundle bundle = data.getExtras().getBundle(POSSelectPaymentsActivity.CART_STATE_EXTRA);
            cartState = new CartState(bundle);
            checkoutCart();
        } else if (requestCode == 444 && resultCode == RESULT_OK) {
            // Request 444 returns the new card as JSON. It is added and selected, and it also
            // becomes the contract card when the cart has autopay items.
            PaymentMethod cardToUse = JsonUtils.fromJson(data.getStringExtra(AddPaymentCardActivity.ADD_CARD_EXTRA), PaymentMethod.class);
            if (cardToUse != null) {
                cartState.addPaymentMethod(cardToUse);
                cartState.getPaymentSelection().selectMethod(cardToUse);
                if (cartPackage != null && PaymentUtils.cartHasAutoPayItems(cartState.getCart())){
                    cartPackage.setContractPaymentMethod(cardToUse);
                }
                needsRefresh = true;
                // The cart is sent only when this dialog is dismissed, through the listener set in
                // onCreate.
                cardAddedDialog.show(getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_checkout);

        // cartState comes only from the saved state. On a first launch savedInstanceState is null,
        // and CartState.fromBundle gets that null.
        cartState = CartState.fromBundle(savedInstanceState);
        numberFormat = PaymentUtils.getCurrencyFormat();
        locale = LocationMBOSettings.getLocale(Session.getInstance(this).getLocationSettings().getStudioLocale());
        siteSession = Session.getInstance(this);
        dialogHelper = new DialogHelper(this);
        drawableHelper = new DrawableHelper();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle bundle = getIntent().getExtras();
        // Intent extras are read first and saved state second, so saved values overwrite the
        // intent's for every field except a productId missing from saved state.
        if (bundle != null) {
            restoreFromBundle(bundle);
        }

        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        }

        // The controller is owned here unless a contract package is being checked out.
        ownsController = cartPackage == null;

        // A controller retained across a configuration change is reused along with its work in
        // progress. Otherwise a new one is created.
        checkoutController = (CheckoutController) getLastCustomNonConfigurationInstance();
        if (checkoutController == null) {
            checkoutController = new CheckoutController();
        }

        contentView = findViewById(android.R.id.content);

        // The header is looked up only for bookings. updateBookingHeader would fail on a null
        // header.
        if (hasBookableItem()) {
            bookingHeader = (BookAndBuyHeader) findViewById(R.id.view_item_header_info);
            updateBookingHeader();
        }

        // Toolbar
        initToolbar();

        // Cart Summary
        cartTextView = (TextView) findViewById(R.id.text_cart);
        contractSummaryView = (MiniContractSummaryView) findViewById(R.id.view_contract_details_summary);

        // Called this early, it can only show names from the intent. The contract summary needs
        // the payment configuration, and updateAllViews repeats the call after the cart loads.
        updateCartSummary();

        // Promo Code
        initPromoCodeViews();

        // Gift Card
        initGiftCardViews();

        // Account Balance
        initAccountBalanceViews();

        // Payment Method
        newPaymentMethodText = (TextView) findViewById(R.id.text_new_payment_method);
        paymentMethodLayout = findViewById(R.id.layout_payment_method);
        paymentMethodText = (TextView) findViewById(R.id.text_payment_method);
        changePaymentMethodText = (TextView) findViewById(R.id.text_change_payment_method);

        // Totals
        totalsRow = (TotalsRowView) findViewById(R.id.view_totals_row);
        buyMessageView = findViewById(R.id.text_buy_message);

        // Checkout
        checkoutButton = (SuccessButton) findViewById(R.id.button_checkout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutClicked();
            }
        });

        // Dismissing the dialog sends the updated payment selection. This is the only place a
        // newly added card reaches the server.
        cardAddedDialog = CardDialogHelper.createCardAddedDialog(getSupportFragmentManager(),
                "CARD_ADDED_DIALOG_TAG",
                dialog -> {
                    // Once the dialog is dismissed, send the cart with the new card.
                    checkoutCart();
                });

        setupDialogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skipped when the controller was handed to the next instance or belongs to a contract
        // flow.
        if (ownsController) {
            checkoutController.release();
        }
        // Set to null so a late callback's showProgress does nothing. Callbacks that call
        // hideProgress directly do not check it.
        dialogHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home item finishes the activity. The superclass call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is hidden because the resumed activity shows it again as needed in
        // refreshIfNeeded.
        checkoutController.removeListeners();
        dialogHelper.hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerCheckoutListeners();
        refreshIfNeeded();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The retained controller must not be released when this instance is destroyed.
        ownsController = false;
        return checkoutController;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Catalog objects are saved as JSON and booking objects as parcelables. productId is
        // written only when set, so the containsKey check in restoreFromBundle works.
        outState.putString(ARG_SERVICE, JsonUtils.toJson(catalogItem));
        if (productId != null) {
            outState.putLong(ARG_PRODUCT_ID, productId);
        }
        outState.putString(ARG_PACKAGE, JsonUtils.toJson(catalogPackage));
        outState.putString(ARG_CONTRACT, JsonUtils.toJson(cartPackage));
        outState.putParcelable(ARG_CLASS, classTypeObject);
        outState.putParcelable(ARG_APPOINTMENT, appointment);
        outState.putParcelable(ARG_ENROLLMENT, classSchedule);
        // The cart state and the pending-update flag are saved with the purchase target, so after
        // a restore refreshIfNeeded can redraw without loading again.
        outState.putBundle(CartState.BUNDLE_KEY, cartState.toBundle());
        outState.putBoolean(uploadsOngoingStateKey, needsRefresh);
    }

    protected void refreshContractPayment() {
        // Sends the contract package with its new card through the controller. Like the other
        // update paths, it keeps needsRefresh set until views redraw.
        needsRefresh = true;
        showProgress();
        checkoutController.updateContractPackage(cartPackage);
    }

    @Override
    public void onCartLoadFailed(Exception error) {
        dialogHelper.hideProgress();
        // A resource id of 0 means PaymentUtils has no specific message, so a generic toast is
        // shown instead of a snackbar.
        @StringRes int errorMessage = PaymentUtils.getErrorMessageRes(error);
        if (errorMessage != 0) {
            Snackbar snackbar = Snackbar.make(contentView, errorMessage, Snackbar.LENGTH_SHORT);
            snackbar.addCallback(snackbarCallback);
            snackbar.show();
        } else {
            // If item cannot be purchased.
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCartUpdateFailed(Exception e) {
        dialogHelper.hideProgress();
        // Failed updates and failed syncs both show the retry dialog, which reloads starting from
        // the payment configuration.
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onCartRefreshRequested() {
        // Triggered by the controller. It shows progress and refreshes through reloadCart.
        reloadCart();
    }

    @Override
    public void onCartSyncFailed(Exception e) {
        dialogHelper.hideProgress();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override // PaymentConfigListener
    public void onPaymentConfiguration(PaymentConfiguration paymentConfig) {
        // The configuration's method list is stored as the available methods. The selection is
        // left as it is.
        cartState.setPaymentConfiguration(paymentConfig);
        cartState.setPaymentMethods((ArrayList)paymentConfig.getPaymentMethods());

        // Only a first purchase with no cart and no contract calls loadCartFor with the intent's
        // item. A contract checkout or an existing cart is refreshed instead.
        if (cartState.getCart() == null && cartPackage == null) {
            checkoutController.loadCartFor(catalogItem, productId, catalogPackage, this);
        } else {
            checkoutController.refreshCart();
        }
    }

    @Override // CartLoadListener
    public void onCartLoaded(Cart cart) {
        // The snapshot is taken from the newly loaded cart before a default card may overwrite it
        // with the total.
        cartState.setCart(cart);
        cartState.setSnapshot(new CartSnapshot(cart));

        // Any contract package in the loaded cart replaces the one from the intent, so later
        // contract checks use the server's copy.
        cartPackage = PaymentUtils.findContractPackage(cartState.getCart());

        // Both are always evaluated, so a default card and a contract card can be set in the same
        // load.
        boolean balanceApplied = applyBalancePayment();
        boolean contractApplied = applyContractPaymentMethod();

        // The condition is true when the cart is not balanced or a card was just applied. For
        // example, a balanced cart with no card applied goes to contractApplied or a direct
        // redraw.
        boolean hasBalanceDue = !(PaymentUtils.isCartBalanced(cartState.getCart()) && !balanceApplied);
        if (hasBalanceDue) {
            // The selection's reset is called before recalculating. A recalculation has priority
            // over a contract refresh.
            cartState.getPaymentSelection().reset();
            recalculateCart();
        } else if (contractApplied) {
            refreshContractPayment();
        } else {
            updateAllViews();
        }
    }

    @Override
    public void reloadCart() {
        // Shared by the controller's refresh request and app-config updates. The result returns
        // through the cart callbacks.
        showProgress();
        checkoutController.refreshCart();
    }

    @Override
    public void onVolleyError(VolleyError error) {
        // Volley errors are handled like any other failed cart update.
        onCartUpdateFailed(error);
    }

    @Override // CheckoutResultListener
    public void onCheckoutError(final Exception error) {
        // The failure dialog is set up again in case it was never created or was restored.
        dialogHelper.hideProgress();
        setupCheckoutFailureDialog();
        checkoutFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override // CheckoutResultListener
    public void onCheckoutSucceeded() {
        Map<String, String> analyticsParams = new HashMap<>();
        // The analytics event records the client id and whether account credit was part of the
        // final selection, before the screen is left.
        analyticsParams.put("clientID", String.valueOf(SessionManager.getUser().getId()));
        boolean useAccountBalance = PaymentUtils.findAccountMethod(cartState.getPaymentSelection().getPaymentMethods()) != null;
        analyticsParams.put("UseAccountBalance", String.valueOf(useAccountBalance));
        AnalyticsTracker.getInstance().trackLegacyEvent("CheckoutShoppingCartWithClient", analyticsParams);

        dialogHelper.hideProgress();
        // Both branches open the main screen with the same tag and result. pendingAction is set
        // only for bookable items.
        if (pendingAction != null) {
            pendingAction.run();
        } else {
            openMainWithResult("FRAGMENT_TAG_RESULT", 555);
        }
    }

    @Override // GiftCardListener
    public void onGiftCardAdded(PaymentMethod paymentMethod, String giftCardNumber) {
        // Cards purchased outside consumer mode and cards with no balance left are rejected with a
        // snackbar before anything is stored.
        if (PaymentUtils.isPurchasedOutsideConsumerMode(paymentMethod)) {
            dialogHelper.hideProgress();
            Snackbar snackbar = Snackbar.make(contentView, getString(R.string.error_not_consumer_mode_gift_card_message), Snackbar.LENGTH_SHORT);
            snackbar.addCallback(snackbarCallback);
            snackbar.show();
        } else if (paymentMethod.getBalance().compareTo(BigDecimal.ZERO) <= 0) {
            dialogHelper.hideProgress();
            Snackbar snackbar = Snackbar.make(contentView, getString(R.string.gift_card_no_money_left_error_message), Snackbar.LENGTH_SHORT);
            snackbar.addCallback(snackbarCallback);
            snackbar.show();
        } else {
            GiftCard giftCardToStore = new GiftCard();
            // The stored record's name is the formatted balance followed by the gift card label,
            // and the amount and balance are both converted by CartPayments.
            giftCardToStore.setName(numberFormat.format(paymentMethod.getBalance()) + " " + getString(R.string.gift_card));
            giftCardToStore.setNumber(giftCardNumber);
            giftCardToStore.setAmount(CartPayments.toGiftCardBalance(paymentMethod.getBalance()));
            giftCardToStore.setBalance(CartPayments.toGiftCardBalance(paymentMethod.getBalance()));
            giftCardToStore.setSiteID(siteSession.getSiteId());
            giftCardToStore.setBusinessName(Application.getInstance().getSelectedGym().getStudio());
            giftCardToStore.setUserId(SessionManager.getUser().getId());
            // The card is saved through ApiManager even when the method turns out to be in the
            // list already.
            ApiManager.getInstance().saveGiftCard(giftCardToStore);

            // Only when addPaymentMethod returns true does it go on to apply the card and
            // recalculate. Otherwise it just stops the progress.
            if (cartState.addPaymentMethod(paymentMethod)) {
                applyGiftCard();
            } else {
                dialogHelper.hideProgress();
            }
        }
    }

    @Override // GiftCardListener
    public void onGiftCardError(Exception error) {
        dialogHelper.hideProgress();
        // A server 404 means the number was not found and gets a specific snackbar. Every other
        // failure gets the generic toast.
        if (error instanceof ServerError) {
            NetworkResponse networkResponse = ((ServerError) error).networkResponse;
            // Display snackbar if the gift card number is not found.
            if (networkResponse != null && networkResponse.statusCode == 404) {
                String errorMessage = getString(R.string.error_invalid_gift_card_number);
                Snackbar snackbar = Snackbar.make(contentView, errorMessage, Snackbar.LENGTH_SHORT);
                snackbar.addCallback(snackbarCallback);
                snackbar.show();
            } else {
                Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tags for fragment-manager lookups, so dialogs restored after recreation are found again
     * instead of being duplicated.
     */
    private static final String TODAYS_TOTAL_DIALOG_TAG = "TODAYS_TOTAL_DIALOG_TAG";
    private static final String ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG";
    private static final String CART_FAILURE_DIALOG_TAG = "CART_FAILURE_DIALOG_TAG";
    private static final String CHECKOUT_FAILURE_DIALOG_TAG = "CHECKOUT_FAILURE_DIALOG_TAG";

    private static final String GIFT_CARD_DIALOG_TAG = "GIFT_CARD_DIALOG_TAG";
    private static final String PROMO_CODE_DIALOG_TAG = "PROMO_CODE_DIALOG_TAG";

    /**
     * Build the intent to start the activity.
     * @param context the current context
     * @param catalogPackage the package item for purchase
     *
     * @return an intent to start the activity
     */
    public static Intent newIntent(@NonNull Context context,
                                   @NonNull CatalogPackage catalogPackage,
                                   @Nullable ClassTypeObject classTypeObject,
                                   @Nullable Appointment appointment,
                                   @Nullable ClassSchedule enrollment) {
        // Each builder puts exactly one purchase target plus the optional booking extras. The
        // target's key decides which cart onPaymentConfiguration loads.
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_PACKAGE, JsonUtils.toJson(catalogPackage));
        return putCheckoutExtras(intent, classTypeObject, appointment, enrollment);
    }

    public static Intent newIntent(@NonNull Context context,
                                   @NonNull CatalogItem catalogItem,
                                   @Nullable ClassTypeObject classTypeObject,
                                   @Nullable Appointment appointment,
                                   @Nullable ClassSchedule enrollment) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_SERVICE, JsonUtils.toJson(catalogItem));
        return putCheckoutExtras(intent, classTypeObject, appointment, enrollment);
    }

    public static Intent newIntent(@NonNull Context context,
                                   @NonNull Long productId,
                                   @Nullable ClassTypeObject classTypeObject,
                                   @Nullable Appointment appointment,
                                   @Nullable ClassSchedule enrollment) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_PRODUCT_ID, productId);
        return putCheckoutExtras(intent, classTypeObject, appointment, enrollment);
    }

    /**
     * Build the intent to check out an existing contract package.
     */
    public static Intent newContractIntent(@NonNull Context context, @NonNull CartPackage cartPackage) {
        // Adds no booking extras, so a contract checkout never has a bookable item and the
        // controller is not owned by the activity.
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_CONTRACT, JsonUtils.toJson(cartPackage));
        return intent;
    }

    private static Intent putCheckoutExtras(@NonNull Intent intent,
                                            @Nullable ClassTypeObject classTypeObject,
                                            @Nullable Appointment appointment,
                                            @Nullable ClassSchedule enrollment) {
        // Nulls are put as well, and reading those keys back gives null, which keeps
        // hasBookableItem false.
        intent.putExtra(ARG_CLASS, classTypeObject);
        intent.putExtra(ARG_APPOINTMENT, appointment);
        intent.putExtra(ARG_ENROLLMENT, enrollment);
        return intent;
    }

    private void showErrorDialog(@PluralsRes int errorRes) {
        // The message comes from the owed amounts in the current payment selection and the given
        // plurals resource.
        String errorText = PaymentUtils.buildOwedMessage(this, cartState.getPaymentSelection(), errorRes);
        errorDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
        if (errorDialog == null) {
            errorDialog = new BaseDialogFragment();
            errorDialog.setMessageText(errorText);
            errorDialog.setPositiveTextRes(android.R.string.ok);
            errorDialog.setDialogTag(ERROR_DIALOG_TAG);
        }
        errorDialog.showDialog(getSupportFragmentManager());
    }

    private void restoreFromBundle(Bundle bundle) {
        // Every field except productId is overwritten on each call, so a value missing from the
        // bundle becomes whatever JsonUtils returns for a null string.
        catalogItem = JsonUtils.fromJson(
                bundle.getString(ARG_SERVICE),
                new TypeToken<CatalogItem>(){}.getType());
        if (bundle.containsKey(ARG_PRODUCT_ID)) {
            productId = bundle.getLong(ARG_PRODUCT_ID);
        }
        catalogPackage = JsonUtils.fromJson(
                bundle.getString(ARG_PACKAGE),
                new TypeToken<CatalogPackage>(){}.getType());
        cartPackage = JsonUtils.fromJson(
                bundle.getString(ARG_CONTRACT),
                new TypeToken<CartPackage>(){}.getType());
        classTypeObject = bundle.getParcelable(ARG_CLASS);
        appointment = bundle.getParcelable(ARG_APPOINTMENT);
        classSchedule = bundle.getParcelable(ARG_ENROLLMENT);
        // The flag defaults to false when absent, as it is in intent extras.
        needsRefresh = bundle.getBoolean(uploadsOngoingStateKey, false);
    }

    private void openMainWithResult(String resultTag, int result) {
        // The result value goes into the intent under the given tag, and a null tag adds no extra.
        // 555 is also set as this activity's result before it finishes.
        Intent mainIntent = new Intent(this, MainNavigationActivity.class);
        if (resultTag != null) {
            mainIntent.putExtra(resultTag, result);
        }
        mainIntent.setFlags(POST_PURCHASE_INTENT_FLAGS);
        setResult(555);
        startActivity(mainIntent);

        finish();
    }

    /**
     * Main utility for the applied fees. Used for gift card and account credit rows.
     *
     * @param row The layout containing the views to display
     * @param currencyText The text for displaying the label and balance on the left
     * @param appliedText The amount and/or text on the right
     * @param labelRes The text label to use (e.g. gift card, account credit)
     * @param balanceAppliedToCard The balance that has been applied to the card
     * @param isApplied Whether the charge has been applied
     */
    private void setAppliedRow(View row,
                               TextView currencyText,
                               TextView appliedText,
                               @StringRes int labelRes,
                               @NonNull BigDecimal balanceAppliedToCard,
                               boolean isApplied) {
        // The row is visible when the amount is positive or when the payment is applied. For
        // example, an unapplied amount of zero hides the row.
        boolean hasEnoughBalance = balanceAppliedToCard.compareTo(BigDecimal.ZERO) > 0;

        String formattedBalance = numberFormat.format(balanceAppliedToCard);

        row.setVisibility(hasEnoughBalance || isApplied ? View.VISIBLE : View.GONE);

        String label = getString(labelRes);
        String text = getString(R.string.applied);

        // The left text is the label followed by either the applied word or the formatted balance.
        // The icon switches to remove when applied and to add when not.
        currencyText.setText(CardDialogHelper.buildStyledText(this,
                label,
                isApplied ? text : getString(R.string.balance, formattedBalance),
                getResources().getDimensionPixelSize(R.dimen.subtext_font_size),
                false,
                R.color.serviceLabelNormal));

        int iconRes = isApplied ? R.drawable.ic_mb_remove_24dp_grey : R.drawable.ic_mb_add_24dp_green;
        int colorRes = isApplied ? R.color.serviceLabelNormal : R.color.successAction;
        Drawable icon = drawableHelper.getTintedDrawable(this, iconRes, colorRes);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(currencyText, icon, null, null, null);

        // The right-hand amount is only visible while applied. It shows the same formatted amount
        // passed in.
        appliedText.setVisibility(isApplied ? View.VISIBLE : View.GONE);
        appliedText.setText(getString(R.string.applied_amount_format, formattedBalance));
    }

    /**
     * Any app-config update reloads the cart, whether the Boolean is true or false.
     */
    public void onAppConfigUpdated(Boolean updated) {
        reloadCart();
    }
}
