/*
 * Loads the user's vouchers every time the screen resumes or is pulled to refresh, sorts them by
 * expiry date, and shows them in a list. Both paths go through loadVouchers, which keeps at most
 * one request by cancelling the previous one. Success and failure both end by hiding progress and
 * stopping the refresh indicator.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.api.request.rest.perkville.PKVVouchersRequest;
import com.weldaza.fma.model.enums.PKVVoucherSortOrder;
import com.weldaza.fma.views.fragments.adapters.VoucherAdapter;
import com.weldaza.mightypilates.R;

import app.session.SessionManager;

import java.util.Collections;
import java.util.List;

public class PerkvilleVouchersFragment extends RefreshableListFragment {

    private PKVVouchersRequest vouchersRequest;

    private void loadVouchers() {
        // A pull-to-refresh already shows its own indicator, so the progress dialog is only used
        // for other loads.
        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }

        String sessionToken = Session.getInstance(getContext()).getSessionToken();
        String accessToken = "";
        if (SessionManager.getToken() != null) {
            accessToken = SessionManager.getToken().getAccessToken();
        }

        // Cancels the earlier load so only the latest response updates the list.
        if (vouchersRequest != null) {
            vouchersRequest.cancel();
        }

        if (!isRefreshing()) {
            getDialogHelper().showProgress();
        }

        vouchersRequest = new PKVVouchersRequest(sessionToken, accessToken, response -> {
            if (response != null && response.isSuccess()) {
                final List expanded = response.getExpanded();
                // Sorts the returned list in place, earliest expiry first, before it is handed to
                // the adapter.
                Collections.sort(expanded, PKVVoucherSortOrder.EXP_DATE_ASC.getComparator());

                setAdapter(new VoucherAdapter(getActivity(), expanded));
            } else {
                // Shows the first server error message when there is one, otherwise the generic
                // server-data error.
                getDialogHelper().showError(new Throwable(response != null && response.getErrors() != null && response.getErrors().size() > 0
                        ? response.getErrors().get(0).getMessage() : getString(R.string.server_data_error)));
            }
            // Runs after either branch, so a failed load also stops the refresh spinner.
            getDialogHelper().hideProgress();
            setRefreshing(false);
        }, error -> {
            getDialogHelper().hideProgress();
            setRefreshing(false);
            getDialogHelper().showError(error);
        });
        vouchersRequest.addToQueue();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perkville_vouchers, container, false);
    }

    @Override
    public void setupRecyclerView(RecyclerView recyclerView) {
    }


    @Override
    public void onPause() {
        super.onPause();

        if (vouchersRequest != null) {
            vouchersRequest.cancel();
            vouchersRequest = null;
        }
    }

    @Override
    public void onRefresh() {
        loadVouchers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the list through the same path as a pull-to-refresh.
        onRefresh();
    }
}
