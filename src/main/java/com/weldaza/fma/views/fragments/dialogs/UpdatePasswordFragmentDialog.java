/*
 * Builds an AlertDialog around a password EditText. Both buttons share one click handler, which
 * passes the dialog and the button code to the listener; the listener can then read the typed text
 * through getPasswordText. Without a listener, a click only dismisses the dialog.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldaza.mightypilates.R;

/**
 * Asks for a new password (when a legacy account is upgraded and its password is not accepted).
 * The buttons report {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEGATIVE}
 * to the listener, which dismisses the dialog.
 */
public class UpdatePasswordFragmentDialog extends DialogFragment {

    public interface OnButtonClickListener {
        void onClick(UpdatePasswordFragmentDialog dialog, int button);
    }

    private OnButtonClickListener listener;
    private EditText passwordField;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public CharSequence getPasswordText() {
        // Returns empty before the dialog is created, because the field exists only after
        // onCreateDialog.
        return passwordField == null ? "" : passwordField.getText();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        passwordField = new EditText(requireContext());
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(R.string.dialog_update_password_hint);
        // A fixed id lets the framework save and restore the field's text when the dialog is
        // recreated.
        passwordField.setId(R.id.password);
        // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, and it is passed on
        // unchanged.
        DialogInterface.OnClickListener click = (dialog, which) -> {
            if (listener != null) {
                listener.onClick(this, which);
            } else {
                dismiss();
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_update_password_title)
                .setMessage(R.string.dialog_update_password_message)
                .setView(passwordField)
                .setPositiveButton(R.string.ok, click)
                .setNegativeButton(R.string.cancel, click)
                .create();
    }
}
