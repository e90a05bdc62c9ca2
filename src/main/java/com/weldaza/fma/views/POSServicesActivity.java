package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PaymentUtils;

import com.weldaza.fma.domain.view.CheckoutController;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.ServiceCategory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The services of one category: its pricing options (catalog items and packages) with their prices.
 * Choosing one opens the checkout for it, for the class to book when one came along.
 */
public class POSServicesActivity extends FMAActionBarActivity implements CheckoutController.CategoriesListener {

    /** The {@link ServiceCategory} whose services are shown; all services when absent. */
    public static final String ARG_CATEGORY = "POSServicesFragment.ARG_CATEGORY";
    /** The {@link ClassTypeObject} the pricing option is bought to book, if any. */
    public static final String ARG_CLASS = "POSServicesFragment.ARG_CLASS";

    /**
     * Kept across configuration changes through onRetainCustomNonConfigurationInstance, so a load
     * started before a rotation still reports to the new instance.
     */
    private CheckoutController controller;
    private ServiceCategory category;
    @Nullable
    private ClassTypeObject classTypeObject;
    private DialogHelper dialogHelper;
    private ServicesAdapter adapter;
    private TextView emptyView;

    public static Intent newIntent(Context context, @Nullable Bundle extras) {
        Intent intent = new Intent(context, POSServicesActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_services);

        Bundle extras = getIntent().getExtras();
        // A missing extra and a null category both fall back to the default category, so category
        // is set before the toolbar title reads it.
        category = extras != null && extras.getSerializable(ARG_CATEGORY) != null
                ? (ServiceCategory) extras.getSerializable(ARG_CATEGORY)
                : CheckoutController.getDefaultCategory();
        // Null when no class came along; it is passed to checkout unchanged either way.
        classTypeObject = extras != null ? extras.getParcelable(ARG_CLASS) : null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(category.getName());
        }

        dialogHelper = new DialogHelper(this);
        emptyView = findViewById(R.id.services_empty);
        adapter = new ServicesAdapter(PaymentUtils.getCurrencyFormat(), this::openCheckout);
        RecyclerView list = findViewById(R.id.services_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Reuses the controller handed over by the previous instance after a configuration change;
        // a new one is made only on a fresh start.
        controller = (CheckoutController) getLastCustomNonConfigurationInstance();
        if (controller == null) {
            controller = new CheckoutController();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only while resumed means results that arrive while paused are dropped, and
        // onResume loads again if the list is still empty.
        controller.setCategoriesListener(this);
        // Loads only while the list is empty, so returning from checkout keeps the shown list. An
        // empty result also leaves the count at 0, so every resume then loads again.
        if (adapter.getItemCount() == 0) {
            dialogHelper.showProgress();
            controller.loadCategoryItems(category);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.removeListeners();
        // Hidden here because, with the listeners removed, the callback that would hide it never
        // arrives.
        dialogHelper.hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the controller lives on in the next instance, so it is
        // released only when the screen really ends.
        if (!isChangingConfigurations()) {
            controller.release();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return controller;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openCheckout(CatalogItemOrPackageContainer service) {
        // Packages and single items take different checkout overloads; the class to book, possibly
        // null, goes with either.
        Intent intent = service.isPackage()
                ? POSCheckoutActivity.newIntent(this, service.getPackage(), classTypeObject, null, null)
                : POSCheckoutActivity.newIntent(this, service.getItem(), classTypeObject, null, null);
        startActivity(intent);
    }

    // region CategoriesListener

    @Override
    public void onCategoriesLoaded(ServiceCategory[] categories) {
    }

    @Override
    public void onCategoryItemsLoaded(ServiceCategory loadedCategory, List<CatalogItemOrPackageContainer> items) {
        // The loaded category is not checked, and the items replace whatever list was shown.
        dialogHelper.hideProgress();
        adapter.setServices(items);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(Exception error) {
        dialogHelper.hideProgress();
        Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    // endregion

    private interface ServiceClickListener {
        void onServiceClicked(CatalogItemOrPackageContainer service);
    }

    private static class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServiceHolder> {

        private final NumberFormat currencyFormat;
        private final ServiceClickListener listener;
        private final List<CatalogItemOrPackageContainer> services = new ArrayList<>();

        ServicesAdapter(NumberFormat currencyFormat, ServiceClickListener listener) {
            this.currencyFormat = currencyFormat;
            this.listener = listener;
        }

        /**
         * Copies the entries, so later changes to the caller's list do not reach the rows until
         * the next call.
         */
        void setServices(List<CatalogItemOrPackageContainer> newServices) {
            services.clear();
            services.addAll(newServices);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return services.size();
        }

        @NonNull
        @Override
        public ServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pos_service_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ServiceHolder holder, int position) {
            CatalogItemOrPackageContainer service = services.get(position);
            holder.nameView.setText(service.getName());
            // A service without a price shows an empty price.
            holder.priceView.setText(service.getPrice() != null ? currencyFormat.format(service.getPrice()) : null);
            // The click reports the service bound at this moment, so a recycled row reports its
            // new service.
            holder.itemView.setOnClickListener(v -> listener.onServiceClicked(service));
        }

        static class ServiceHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView priceView;

            ServiceHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.service_name);
                priceView = itemView.findViewById(R.id.service_price);
            }
        }
    }
}
