package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A message with up to three buttons, each with a number of the caller's choosing. A tap dismisses the
 * dialog and reports the number, with the dialog's tag, to the {@link Callback}: the fragment whose tag
 * was given, else the activity. It can carry a Facebook token for the screen it reports to.
 */
public class DialogButtonListener extends DialogFragment {

    public interface Callback {
        void onDialogButtonClick(DialogButtonListener listener, String dialogTag, int buttonId);
    }

    /** Buttons that go on with what the dialog offers. */
    public static final int BUTTON_ACTION = 3;
    public static final int BUTTON_SECOND_ACTION = 4;
    /** The button that only closes the dialog. */
    public static final int BUTTON_CANCEL = 1;

    private static final String ARG_TITLE = "DialogButtonListener.ARG_TITLE";
    private static final String ARG_MESSAGE = "DialogButtonListener.ARG_MESSAGE";
    private static final String ARG_BUTTON_IDS = "DialogButtonListener.ARG_BUTTON_IDS";
    private static final String ARG_BUTTON_LABELS = "DialogButtonListener.ARG_BUTTON_LABELS";
    private static final String ARG_TARGET_TAG = "DialogButtonListener.ARG_TARGET_TAG";
    private static final String ARG_FACEBOOK_TOKEN = "DialogButtonListener.ARG_FACEBOOK_TOKEN";

    /**
     * @param buttonIds    the buttons' numbers: the first is the positive button, then the negative
     *                     and the neutral one
     * @param buttonLabels their labels, in the same order
     * @param targetTag    the tag of the fragment that listens, or null for the activity
     */
    public static DialogButtonListener newInstance(CharSequence title, CharSequence message, int[] buttonIds,
                                                   CharSequence[] buttonLabels, @Nullable String targetTag) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putIntArray(ARG_BUTTON_IDS, buttonIds);
        args.putCharSequenceArray(ARG_BUTTON_LABELS, buttonLabels);
        args.putString(ARG_TARGET_TAG, targetTag);
        DialogButtonListener dialog = new DialogButtonListener();
        dialog.setArguments(args);
        return dialog;
    }

    public void setFacebookToken(String facebookToken) {
        requireArguments().putString(ARG_FACEBOOK_TOKEN, facebookToken);
    }

    public String getFacebookToken() {
        return requireArguments().getString(ARG_FACEBOOK_TOKEN);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] ids = args.getIntArray(ARG_BUTTON_IDS);
        CharSequence[] labels = args.getCharSequenceArray(ARG_BUTTON_LABELS);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_MESSAGE));
        for (int i = 0; i < ids.length && i < 3; i++) {
            final int id = ids[i];
            DialogInterface.OnClickListener click = (dialog, which) -> report(id);
            if (i == 0) {
                builder.setPositiveButton(labels[i], click);
            } else if (i == 1) {
                builder.setNegativeButton(labels[i], click);
            } else {
                builder.setNeutralButton(labels[i], click);
            }
        }
        return builder.create();
    }

    private void report(int buttonId) {
        String targetTag = requireArguments().getString(ARG_TARGET_TAG);
        Fragment target = targetTag == null ? null : getParentFragmentManager().findFragmentByTag(targetTag);
        Object callback = target != null ? target : getActivity();
        if (callback instanceof Callback) {
            ((Callback) callback).onDialogButtonClick(this, getTag(), buttonId);
        }
    }
}
