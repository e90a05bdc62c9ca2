package com.weldaza.fma.views.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.mindbodyonline.android.views.dialogs.base.BaseDialogFragment;

/**
 * A card-style dialog that confirms something has happened (a purchase, an added card, saved
 * changes). Whoever shows it learns of its dismissal through {@link #setOnDismissListener}.
 */
public class ConfirmationDialogFragment extends BaseDialogFragment<ConfirmationDialogFragment> {

    @Nullable
    private DialogInterface.OnDismissListener onDismissListener;

    public ConfirmationDialogFragment setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    /** Shows the dialog, unless it is already showing. */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (!isAdded() && !manager.isStateSaved()) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
