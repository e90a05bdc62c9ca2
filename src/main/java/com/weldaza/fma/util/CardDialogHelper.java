package com.weldaza.fma.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.weldaza.fma.views.dialogs.ConfirmationDialogFragment;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.views.dialogs.base.BaseDialogFragment;

/**
 * Builds the card-style dialogs of the buying screens. A dialog that is already in the fragment
 * manager under the tag is reused, so that it survives re-creation with its new listener.
 */
public final class CardDialogHelper {

    private CardDialogHelper() {
    }

    /** A yes/no question; the positive button runs the listener. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static BaseDialogFragment createConfirmationDialog(FragmentManager fragmentManager, String tag,
                                                              @StringRes int message,
                                                              BaseDialogFragment.DialogButtonListener listener) {
        BaseDialogFragment dialog = (BaseDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new BaseDialogFragment();
            dialog.setMessageRes(message);
            dialog.setPositiveTextRes(R.string.apply);
            dialog.setNegativeTextRes(android.R.string.cancel);
            dialog.setDialogTag(tag);
        }
        dialog.setPositiveListener(listener);
        return dialog;
    }

    /** Asks the member to add a credit card; the caller sets the positive listener. */
    @SuppressWarnings("rawtypes")
    public static BaseDialogFragment createAddCardDialog(FragmentManager fragmentManager, boolean isContract, String tag) {
        BaseDialogFragment dialog = (BaseDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new BaseDialogFragment();
            dialog.setTitleRes(R.string.add_card_dialog_title);
            dialog.setMessageRes(isContract ? R.string.add_card_dialog_contract_message : R.string.add_card_dialog_message);
            dialog.setPositiveTextRes(R.string.add_card);
            dialog.setNegativeTextRes(android.R.string.cancel);
            dialog.setDialogTag(tag);
        }
        return dialog;
    }

    /** Confirms that a card was added; the listener runs when it is dismissed. */
    public static ConfirmationDialogFragment createCardAddedDialog(FragmentManager fragmentManager, String tag,
                                                                   DialogInterface.OnDismissListener listener) {
        return createCardDialog(fragmentManager, tag, R.string.card_added_title, R.string.card_added_message, listener);
    }

    /** Confirms that something succeeded (a purchase, saved changes); the listener runs when it is dismissed. */
    public static ConfirmationDialogFragment getSuccessDialog(FragmentManager fragmentManager, String tag,
                                                              DialogInterface.OnDismissListener listener) {
        return createCardDialog(fragmentManager, tag, R.string.success_dialog_title, R.string.success_dialog_message, listener);
    }

    private static ConfirmationDialogFragment createCardDialog(FragmentManager fragmentManager, String tag,
                                                               @StringRes int title, @StringRes int message,
                                                               DialogInterface.OnDismissListener listener) {
        ConfirmationDialogFragment dialog = (ConfirmationDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ConfirmationDialogFragment()
                    .setTitleRes(title)
                    .setMessageRes(message)
                    .setPositiveTextRes(android.R.string.ok)
                    .setDialogTag(tag);
        }
        return dialog.setOnDismissListener(listener);
    }

    /**
     * A label with a smaller, coloured line below it.
     *
     * @param size the size of the sub text, in dip when {@code sizeIsDip}, else in pixels
     */
    public static CharSequence buildStyledText(Context context, String label, String subText, int size,
                                               boolean sizeIsDip, @ColorRes int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (label != null) {
            builder.append(label);
        }
        if (!TextUtils.isEmpty(subText)) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            int start = builder.length();
            builder.append(subText);
            builder.setSpan(new AbsoluteSizeSpan(size, sizeIsDip), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
