package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A message with a column of buttons. Each button has a number of the caller's choosing; a tap
 * dismisses the dialog and reports that number, with the dialog's tag, to the
 * {@link DialogButtonListener}: the fragment whose tag was given, else the activity.
 */
public class ButtonDialogFragment extends DialogFragment {

    public interface DialogButtonListener {
        void onDialogButtonClicked(ButtonDialogFragment dialog, String tag, int button);
    }

    private static final String ARG_TITLE = "ButtonDialogFragment.ARG_TITLE";
    private static final String ARG_MESSAGE = "ButtonDialogFragment.ARG_MESSAGE";
    private static final String ARG_BUTTON_IDS = "ButtonDialogFragment.ARG_BUTTON_IDS";
    private static final String ARG_BUTTON_LABELS = "ButtonDialogFragment.ARG_BUTTON_LABELS";
    private static final String ARG_LISTENER_TAG = "ButtonDialogFragment.ARG_LISTENER_TAG";

    /**
     * @param buttons     the button labels by the number each button reports, in the order shown
     * @param listenerTag the tag of the fragment that listens, or null for the activity
     */
    public static ButtonDialogFragment newInstance(CharSequence title, CharSequence message,
                                                   SparseArray<CharSequence> buttons, @Nullable String listenerTag) {
        int[] ids = new int[buttons.size()];
        ArrayList<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < buttons.size(); i++) {
            ids[i] = buttons.keyAt(i);
            labels.add(buttons.valueAt(i));
        }

        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putIntArray(ARG_BUTTON_IDS, ids);
        args.putCharSequenceArrayList(ARG_BUTTON_LABELS, labels);
        args.putString(ARG_LISTENER_TAG, listenerTag);

        ButtonDialogFragment fragment = new ButtonDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] ids = args.getIntArray(ARG_BUTTON_IDS);
        ArrayList<CharSequence> labels = args.getCharSequenceArrayList(ARG_BUTTON_LABELS);

        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < ids.length; i++) {
            final int button = ids[i];
            Button view = new Button(requireContext(), null, android.R.attr.borderlessButtonStyle);
            view.setText(labels.get(i));
            view.setOnClickListener(v -> onButton(button));
            column.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_MESSAGE))
                .setView(column)
                .create();
    }

    private void onButton(int button) {
        DialogButtonListener listener = findListener();
        dismiss();
        if (listener != null) {
            listener.onDialogButtonClicked(this, getTag(), button);
        }
    }

    @Nullable
    private DialogButtonListener findListener() {
        String listenerTag = requireArguments().getString(ARG_LISTENER_TAG);
        Fragment fragment = listenerTag == null ? null : getParentFragmentManager().findFragmentByTag(listenerTag);
        if (fragment instanceof DialogButtonListener) {
            return (DialogButtonListener) fragment;
        }
        if (getActivity() instanceof DialogButtonListener) {
            return (DialogButtonListener) getActivity();
        }
        return null;
    }
}
