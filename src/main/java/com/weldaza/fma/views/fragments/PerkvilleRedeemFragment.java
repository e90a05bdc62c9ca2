/*
 * Shows the perks that can be redeemed, cheapest first, and redeems the one the user picks after a
 * confirmation dialog. newInstance stores the perk list and account entity in the arguments.
 * onCreateView reads them back and wires the redeem button. Each onResume rebuilds the adapter
 * from that list. Picking a perk enables the button, which opens the confirmation; a positive
 * answer calls redeemPerk, which sends the request and, on success, leads to the vouchers screen.
 * The one pending request is kept in redeemRequest, so a new redeem replaces it and onPause
 * cancels it.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldaza.fma.api.request.rest.perkville.PKVRedeemRequest;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.PerkAdapter;
import com.weldaza.fma.views.fragments.adapters.PerkRedeemAdapter;
import com.weldaza.fma.views.fragments.dialogs.PerkRedeemDialogFragment;
import com.weldaza.mightypilates.R;

import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerkvilleRedeemFragment extends RefreshableListFragment implements PerkAdapter.PerkListener<Perk> {
    /**
     * The full perk list from the arguments; the redeemable subset is filtered out of it again on
     * every resume.
     */
    private ArrayList<Perk> perks;
    private PKVEntity pkvEntity;
    private Button redeemButton;

    /**
     * The redeem call in flight, or null; holding it lets redeemPerk and onPause cancel it.
     */
    private PKVRedeemRequest redeemRequest;

    /**
     * Only the positive button leads to redeemPerk; any other button closes the dialog without
     * sending a request.
     */
    private void showRedeemDialog(Perk perk) {
        PerkRedeemDialogFragment fragment = PerkRedeemDialogFragment.newInstance(
                R.string.pkv_redeem_points,
                pkvEntity,
                perk,
                (dialog, i) -> {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        redeemPerk(perk);
                    }
                }
        );

        DialogHelper.showDialogFragment(getActivity(), fragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_perkville_redeem, container, false);

        redeemButton = view.findViewById(R.id.pkv_redeem_points);

        final Bundle extras = getArguments();
        // Both keys must be present, otherwise perks and pkvEntity keep their current values; the
        // keys are the ones newInstance writes.
        if (extras != null && extras.containsKey("PerkvillePerksFragment.ARGS_PERKS") && extras.containsKey("PerkvillePerksFragment.ARGS_PKV_ENTITY")) {
            perks = extras.getParcelableArrayList("PerkvillePerksFragment.ARGS_PERKS");
            pkvEntity = (PKVEntity) extras.getSerializable("PerkvillePerksFragment.ARGS_PKV_ENTITY");
        }

        int successColor = ContextCompat.getColor(view.getContext(), R.color.successAction);
        ViewUtils.setButtonColor(redeemButton, successColor);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is the PerkRedeemAdapter set in loadRedeemablePerks; with no
                // selected perk the click does nothing.
                Perk perk = ((PerkRedeemAdapter) getAdapter()).getSelectedPerk();
                if (perk != null) {
                    showRedeemDialog(perk);
                }
            }
        });
        // Stays disabled until onPerkSelected reports a choice.
        redeemButton.setEnabled(false);

        // a confirmation that the system re-created with this screen redeems for it again
        Fragment shown = requireActivity().getSupportFragmentManager().findFragmentByTag(PerkRedeemDialogFragment.class.getName());
        if (shown instanceof PerkRedeemDialogFragment) {
            // Reads the perk back from the dialog and attaches a listener bound to this instance,
            // so a positive answer redeems through this fragment.
            Perk perk = ((PerkRedeemDialogFragment) shown).getPerk();
            ((PerkRedeemDialogFragment) shown).setListener((dialog, i) -> {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    redeemPerk(perk);
                }
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any pending redeem when the screen pauses and clears the field, so redeemPerk has
        // nothing left to cancel.
        if (redeemRequest != null) {
            redeemRequest.cancel();
            redeemRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list on every resume from the perks read in onCreateView.
        loadRedeemablePerks(perks);
    }

    /**
     * Perks go in as a parcelable list and the entity as a serializable, under the same keys
     * onCreateView checks.
     */
    public static PerkvilleRedeemFragment newInstance(ArrayList<Perk> perks, PKVEntity pkvEntity) {
        final PerkvilleRedeemFragment fragment = new PerkvilleRedeemFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("PerkvillePerksFragment.ARGS_PERKS", perks);
        args.putSerializable("PerkvillePerksFragment.ARGS_PKV_ENTITY", pkvEntity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps only perks flagged for redeem and sorts them by point cost, lowest first; perks
     * costing 500, 100 and 250 show as 100, 250, 500. This fragment becomes the adapter's listener
     * so that a selection enables the button.
     */
    private void loadRedeemablePerks(List<Perk> perks) {
        List<Perk> redeemablePerks = new ArrayList<>();
        for (Perk perk : perks) {
            if (perk.isRedeem()) {
                redeemablePerks.add(perk);
            }
        }
        Collections.sort(redeemablePerks, PerkSortOrder.POINT_ASC.getComparator());

        PerkAdapter<Perk> perkAdapter = new PerkRedeemAdapter(getActivity(), redeemablePerks);
        perkAdapter.setPerkListener(this);
        setAdapter(perkAdapter);
    }


    /**
     * Cancels any earlier redeem and shows progress, which both callbacks hide again. On success a
     * message is shown, and dismissing it returns to the root screen and opens vouchers. A failed
     * response shows its first error, a null or error-free response a generic server-data error,
     * and a request error is shown as it is.
     */
    private void redeemPerk(Perk perk) {
        if (redeemRequest != null) {
            redeemRequest.cancel();
        }

        getDialogHelper().showProgress();

        String sessionToken = Session.getInstance(getContext()).getSessionToken();
        // Stays empty when SessionManager holds no token.
        String accessToken = "";
        if (SessionManager.getToken() != null) {
            accessToken = SessionManager.getToken().getAccessToken();
        }

        // The numeric id goes out as decimal text, so 42 becomes "42".
        String perkID = String.valueOf(perk.getId());

        redeemRequest = new PKVRedeemRequest(sessionToken, accessToken, perkID, response -> {
            getDialogHelper().hideProgress();
            if (response != null) {
                if (response.isSuccess()) {
                    String message = getString(R.string.pkv_voucher_created);
                    getDialogHelper().showMessage(message, (dialog, which) -> {
                        // The activity can be gone by the time the message is dismissed, so
                        // nothing is navigated then.
                        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                        if (activity != null) {
                            activity.popToRoot();
                            activity.navigateTo(NavigationTargets.getVouchersTarget());
                        }
                    });
                } else if (response.getErrors() != null && response.getErrors().size() > 0) {
                    // Only the first error is reported.
                    PKVErrorCode errorCode = response.getErrors().get(0);
                    String messageStr = errorCode.getMessage();

                    // The not-enough-points case shows a local message in place of the server's
                    // text.
                    if (errorCode.getCodeType() == PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError) {
                        messageStr = getString(R.string.pkv_voucher_message_not_enough);
                    }

                    Throwable message = new Throwable(messageStr);
                    getDialogHelper().showError(getString(R.string.dialog_error_title), message);
                } else {
                    Throwable message = new Throwable(getString(R.string.server_data_error));
                    getDialogHelper().showError(getString(R.string.dialog_error_title), message);
                }
            } else {
                Throwable message = new Throwable(getString(R.string.server_data_error));
                getDialogHelper().showError(getString(R.string.dialog_error_title), message);
            }
        }, error -> {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(error);
        });
        // The request is only sent once it is queued.
        redeemRequest.addToQueue();
    }

    /**
     * Ignores the submitted text and returns false for every query.
     */
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onPerkSelected(Perk perk) {
        redeemButton.setEnabled(true);
    }

}
