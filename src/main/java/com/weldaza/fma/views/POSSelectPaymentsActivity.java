package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.util.CartState;
import com.weldaza.fma.views.adapters.PaymentMethodAdapter;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.views.dialogs.base.BaseDialogFragment;

/**
 * Lets the member choose the card that pays the checkout, or add one. The chosen card comes back as
 * the checkout's state (a bundle under {@link #CART_STATE_EXTRA}) with the card selected.
 */
public class POSSelectPaymentsActivity extends FMAActionBarActivity
        implements PaymentMethodAdapter.PaymentMethodListener, PaymentMethodAdapter.CardActionListener {

    public static final String CART_STATE_EXTRA = "POSSelectPaymentsActivity.CART_STATE_EXTRA";

    private static final int REQUEST_ADD_CARD = 444;
    private static final String CARD_INFO_DIALOG_TAG = "CARD_INFO_DIALOG_TAG";

    private CartState cartState;
    private PaymentMethodAdapter adapter;

    public static Intent newIntent(Context context, CartState cartState) {
        return new Intent(context, POSSelectPaymentsActivity.class).putExtra(CART_STATE_EXTRA, cartState.toBundle());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_select_payments);

        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(CART_STATE_EXTRA)
                : getIntent().getBundleExtra(CART_STATE_EXTRA);
        cartState = new CartState(state);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.select_payment_title);
        }

        adapter = new PaymentMethodAdapter(cartState.getPaymentConfiguration(), this, this);
        adapter.setMethods(cartState.getPaymentMethods());
        RecyclerView list = findViewById(R.id.payment_methods_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(CART_STATE_EXTRA, cartState.toBundle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        cartState.getPaymentSelection().selectMethod(paymentMethod);
        setResult(RESULT_OK, new Intent().putExtra(CART_STATE_EXTRA, cartState.toBundle()));
        finish();
    }

    @Override
    public void onCardRowClicked() {
        startActivityForResult(AddPaymentCardActivity.newIntent(this, cartState.getPaymentConfiguration(), false),
                REQUEST_ADD_CARD);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void onInfoClicked() {
        BaseDialogFragment dialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(CARD_INFO_DIALOG_TAG);
        if (dialog == null) {
            dialog = new BaseDialogFragment();
            dialog.setMessageRes(R.string.add_card_info_message);
            dialog.setPositiveTextRes(android.R.string.ok);
            dialog.setDialogTag(CARD_INFO_DIALOG_TAG);
        }
        dialog.showDialog(getSupportFragmentManager());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK && data != null) {
            PaymentMethod card = JsonUtils.fromJson(data.getStringExtra(AddPaymentCardActivity.ADD_CARD_EXTRA), PaymentMethod.class);
            if (card != null) {
                cartState.addPaymentMethod(card);
                onPaymentMethodSelected(card);
            }
        }
    }
}
