/*
 * Builds a confirmation dialog for redeeming a perk. newInstance packs the title, the optional
 * points holder and the perk into the fragment arguments, and onCreateDialog reads them back to
 * compose the message. The click listener is kept only in a field, so a host that finds the dialog
 * again after the system re-creates it must hand the listener back through setListener.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.Perk;
import com.weldaza.mightypilates.R;

/**
 * Asks the member to confirm spending points on a perk. The listener hears
 * {@link DialogInterface#BUTTON_POSITIVE} when the member confirms.
 */
public class PerkRedeemDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "PerkRedeemDialogFragment.ARG_TITLE";
    private static final String ARG_ENTITY = "PerkRedeemDialogFragment.ARG_ENTITY";
    private static final String ARG_PERK = "PerkRedeemDialogFragment.ARG_PERK";

    /**
     * Not part of the arguments, so it is null after re-creation until setListener is called.
     */
    private DialogInterface.OnClickListener listener;

    public static PerkRedeemDialogFragment newInstance(@StringRes int title, PKVEntity pkvEntity, Perk perk,
                                                       DialogInterface.OnClickListener listener) {
        PerkRedeemDialogFragment fragment = new PerkRedeemDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putSerializable(ARG_ENTITY, pkvEntity);
        args.putParcelable(ARG_PERK, perk);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /** Gives the dialog its listener again once the system re-created it, as after a rotation. */
    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Read from the arguments rather than a field, so it still answers after the fragment is
     * re-created.
     */
    public Perk getPerk() {
        return requireArguments().getParcelable(ARG_PERK);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Perk perk = args.getParcelable(ARG_PERK);
        PKVEntity pkvEntity = (PKVEntity) args.getSerializable(ARG_ENTITY);

        // With a points holder, the message also shows the member's balance as its third format
        // argument. Without one, it shows only the perk's title and cost.
        String message = pkvEntity != null
                ? getString(R.string.pkv_redeem_confirm_balance, perk.getTitle(), perk.getPoints(), pkvEntity.getPoints())
                : getString(R.string.pkv_redeem_confirm, perk.getTitle(), perk.getPoints());

        // Reads the field at click time, so a listener given later through setListener still hears
        // the click. Both buttons go through this wrapper, and which tells them apart.
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        };

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(message)
                .setPositiveButton(R.string.pkv_redeem, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create();
    }
}
