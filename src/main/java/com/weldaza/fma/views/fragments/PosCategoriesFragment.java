/*
 * Lists service categories obtained through a CheckoutController and opens POSServicesActivity for
 * the category the user taps. The controller is created in onViewCreated unless one was handed
 * back through restoreRetained, and getRetainedObjects returns it for the next instance. On each
 * resume the fragment either shows a checkout success dialog or calls reloadCategories, which
 * registers the fragment as listener, shows any cached categories and starts onRefresh when data
 * is stale or a clear was requested. Load results arrive in onCategoriesLoaded or onError, and
 * both hide the progress dialog and stop the refresh indicator.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.weldaza.fma.domain.view.CheckoutController;
import com.weldaza.fma.util.CardDialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.adapters.BaseListAdapter;
import com.weldaza.fma.views.adapters.ServiceCategoryAdapter;
import com.weldaza.fma.views.dialogs.ConfirmationDialogFragment;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.domain.ServiceCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosCategoriesFragment extends RefreshableListFragment implements
        CheckoutController.CategoriesListener, RetainedFragment.Retainable,
        BaseListAdapter.OnItemClickListener<ServiceCategory> {

    private CheckoutController presenter;
    private ConfirmationDialogFragment checkoutDialog;

    /**
     * Argument key whose presence alone asks for a cache clear; its value is never read.
     */
    private static final String ARG_CLEAR_ITEMS = "POSCategoriesFragment.ARG_CLEAR_ITEMS";

    @Override
    public Map<String, Object> getRetainedObjects() {
        HashMap<String, Object> map = new HashMap<>();
        if (presenter != null) {
            // The key is the runtime class's simple name, while restoreRetained looks up
            // CheckoutController's simple name, so the two match only when the presenter is
            // exactly a CheckoutController.
            map.put(presenter.getClass().getSimpleName(), presenter);
        }
        return map;
    }

    @Override
    public void restoreRetained(Map<String, Object> retained) {
        // A map without that key sets presenter to null.
        presenter = (CheckoutController) retained.get(CheckoutController.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps a retained controller instead of replacing it.
        if (presenter == null) {
            presenter = new CheckoutController();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        getDialogHelper().hideProgress();

        // The controller is released on every pause, and reloadCategories registers this fragment
        // as listener again on resume.
        presenter.release();
    }

    @Override
    public void onRefresh() {
        // Shows the progress dialog only when the swipe indicator is not already running, so only
        // one indicator is visible.
        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }
        presenter.loadCategories();
        presenter.loadCatalog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is rebuilt on each resume, and dismissing it calls reloadCategories, so the
        // success path still reloads the list afterwards.
        checkoutDialog = CardDialogHelper.getSuccessDialog(getChildFragmentManager(), "CHECKOUT_SUCCESS_TAG", di -> reloadCategories());
        // Show success if coming back from cart
        if (((MainNavigationActivity) getActivity()).getFragmentResult() == 555) {
            checkoutDialog.show(getChildFragmentManager(), "CHECKOUT_SUCCESS_TAG");
            ((MainNavigationActivity) getActivity()).setFragmentResult(0);
        } else {
            reloadCategories();
        }
    }

    private void reloadCategories() {
        // Always update presenter view to be self
        presenter.setCategoriesListener(this);

        Bundle args = getArguments();
        boolean shouldClear = false;
        if (args != null && args.containsKey(ARG_CLEAR_ITEMS)) {
            shouldClear = true;
            // Removing the key means the clear happens on one resume only, not on every later one.
            args.remove(ARG_CLEAR_ITEMS);
        }

        ServiceCategory[] cats = presenter.getCategories();
        // A null or empty cache leaves whatever the list already shows.
        if (cats != null && cats.length > 0) {
            showCategories(cats);
        }

        // Refresh when the data is stale or when the items were asked to be cleared
        if (shouldRefresh() || shouldClear) {
            // The cache is cleared before onRefresh so that both loads fetch fresh data.
            presenter.clearCache();

            onRefresh();
        }
    }

    private ServiceCategoryAdapter showCategories(ServiceCategory[] categories) {
        ArrayList<ServiceCategory> categoryList = new ArrayList<>(Arrays.asList(categories));
        ServiceCategoryAdapter adapter = (ServiceCategoryAdapter) getAdapter();
        // On the first call this creates the adapter and attaches the click listener once. Later
        // calls replace the items in the existing adapter.
        if (adapter == null) {
            adapter = new ServiceCategoryAdapter(getActivity(), categoryList);
            setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        } else {
            adapter.clearItems();
            adapter.addItems(categoryList);
        }

        updateVisibility();

        return adapter;
    }

    // region ADAPTER PRESENTER INTERACTIONS

    @Override
    public void onCategoriesLoaded(ServiceCategory[] content) {
        showCategories(content);
        getDialogHelper().hideProgress();
        setRefreshing(false);
        // The timestamp is updated only after a successful load, never in onError.
        updateTimestamp();
    }

    @Override
    // Category contents are not shown on this screen
    public void onCategoryItemsLoaded(ServiceCategory category, List<CatalogItemOrPackageContainer> items) {

    }

    // endregion

    // region CATEGORY ADAPTER CALLBACKS

    @Override
    public void onItemClick(ServiceCategory category) {
        Intent intent = new Intent(getContext(), POSServicesActivity.class);
        // Category 42096 is replaced by the presenter's default category
        if (category.getId() == 42096) {
            intent.putExtra("POSServicesFragment.ARG_CATEGORY", CheckoutController.getDefaultCategory());
        } else {
            intent.putExtra("POSServicesFragment.ARG_CATEGORY", category);
        }
        startActivity(intent);
    }

    public boolean onSearchSubmit(String query) {
        // Always returns false and does nothing with the query.
        return false;
    }

    @Override
    public void onError(Exception value) {
        getDialogHelper().hideProgress();
        setRefreshing(false);
        // Shows only a generic message; no retry is started.
        Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    // endregion
}
