package com.weldaza.fma.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.weldaza.fma.error.VolleyApiException;
import com.weldaza.mightypilates.R;

/**
 * Shows the app's dialogs over one activity: progress, errors, messages and choices.
 */
public class DialogHelper {

    private final Activity activity;
    /**
     * Non-null exactly while the progress dialog is up, so at most one is ever shown.
     */
    private ProgressDialog progress;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    private AlertDialog.Builder builder(CharSequence title, CharSequence message) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
    }

    private boolean canShow() {
        // Every show is skipped while the activity is finishing, so callers cannot rely on a
        // dialog, or its listener, ever appearing.
        return !activity.isFinishing();
    }

    // region progress
    public void showProgress() {
        // A second call while progress is already showing keeps the first dialog and its message.
        if (progress == null && canShow()) {
            // Indeterminate and not cancelable: the member cannot close it, only hideProgress can.
            progress = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
        }
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
    // endregion

    // region errors and messages
    public void showError(Throwable error) {
        showError(activity.getString(R.string.error_title), error);
    }

    public void showError(String title, Throwable error) {
        // Progress is closed first so the error is not left under it.
        hideProgress();
        // A VolleyError is described by VolleyApiException. A null error, or one without a
        // message, gets the generic network message. Any other error shows its own message.
        String message = error instanceof VolleyError ? new VolleyApiException((VolleyError) error).getMessage()
                : error == null || error.getMessage() == null ? activity.getString(R.string.network_operation_error)
                : error.getMessage();
        if (canShow()) {
            builder(title, message).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * null is accepted here and shows the generic network message.
     */
    public void showNetworkError(VolleyError error) {
        showError(error);
    }

    /** The start-up error: the only way on is the listener (for example, leaving the app). */
    public void showErrorDialog(DialogInterface.OnClickListener listener) {
        hideProgress();
        if (canShow()) {
            // Not cancelable, so back cannot bypass the listener.
            builder(activity.getString(R.string.error_title), activity.getString(R.string.network_operation_error))
                    .setCancelable(false).setPositiveButton(R.string.ok, listener).show();
        }
    }

    public void showMessage(int titleRes, int messageRes, DialogInterface.OnDismissListener listener) {
        if (canShow()) {
            builder(activity.getString(titleRes), activity.getString(messageRes))
                    .setPositiveButton(R.string.ok, null).setOnDismissListener(listener).show();
        }
    }

    /** A message the member can silence: once "don't show again" is chosen, only the listener runs. */
    public void showDismissibleMessage(int titleRes, int messageRes, final String dontShowAgainKey,
                                       final DialogInterface.OnDismissListener listener) {
        // These flags live in "FMAPref", not in the default preferences. The same key must be used
        // each time for the same message.
        final SharedPreferences preferences = activity.getSharedPreferences("FMAPref", Activity.MODE_PRIVATE);
        if (preferences.getBoolean(dontShowAgainKey, false) || !canShow()) {
            // When the message is skipped the listener gets a null dialog, so it must cope with
            // null.
            listener.onDismiss(null);
            return;
        }
        builder(activity.getString(titleRes), activity.getString(messageRes))
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.dont_show_again,
                        (dialog, which) -> preferences.edit().putBoolean(dontShowAgainKey, true).apply())
                .setOnDismissListener(listener)
                .show();
    }

    public void showConfirmation(String title, String message, DialogInterface.OnClickListener listener) {
        if (canShow()) {
            // Cancelable, so back closes it without calling the listener.
            builder(title, message).setPositiveButton(R.string.ok, listener).show();
        }
    }
    // endregion

    // region choices
    /** Button labels keyed by DialogInterface.BUTTON_NEGATIVE, BUTTON_POSITIVE and BUTTON_NEUTRAL; null leaves a button out. */
    public static SparseArray<CharSequence> createButtonLabels(CharSequence negative, CharSequence positive,
                                                               CharSequence neutral) {
        SparseArray<CharSequence> labels = new SparseArray<>();
        if (negative != null) {
            labels.put(DialogInterface.BUTTON_NEGATIVE, negative);
        }
        if (positive != null) {
            labels.put(DialogInterface.BUTTON_POSITIVE, positive);
        }
        if (neutral != null) {
            labels.put(DialogInterface.BUTTON_NEUTRAL, neutral);
        }
        return labels;
    }

    public void showButtonDialog(String title, String message, SparseArray<CharSequence> labels,
                                 DialogInterface.OnClickListener listener) {
        if (!canShow()) {
            return;
        }
        // Not cancelable, so the labels must hold at least one button or the dialog cannot be
        // closed.
        AlertDialog.Builder dialog = builder(title, message).setCancelable(false);
        if (labels.get(DialogInterface.BUTTON_POSITIVE) != null) {
            // The listener gets the button's DialogInterface constant as "which".
            dialog.setPositiveButton(labels.get(DialogInterface.BUTTON_POSITIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.setNegativeButton(labels.get(DialogInterface.BUTTON_NEGATIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEUTRAL) != null) {
            dialog.setNeutralButton(labels.get(DialogInterface.BUTTON_NEUTRAL), listener);
        }
        dialog.show();
    }
    // endregion

    // region start-up
    public void showServiceUnavailableDialog(DialogInterface.OnClickListener listener) {
        hideProgress();
        // Not cancelable: the listener is the only way on.
        if (canShow()) {
            builder(activity.getString(R.string.service_unavailable_title),
                    activity.getString(R.string.service_unavailable_message))
                    .setCancelable(false).setPositiveButton(R.string.ok, listener).show();
        }
    }

    /** Update or skip: BUTTON_POSITIVE updates, BUTTON_NEGATIVE goes on. */
    public void showUpdateRecommendedDialog(DialogInterface.OnClickListener listener) {
        if (canShow()) {
            builder(activity.getString(R.string.update_recommended_title),
                    activity.getString(R.string.update_recommended_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.update_now, listener)
                    .setNegativeButton(R.string.update_later, listener).show();
        }
    }

    /** Update is the only way on. */
    public void showUpdateRequiredDialog(DialogInterface.OnClickListener listener) {
        if (canShow()) {
            builder(activity.getString(R.string.update_required_title),
                    activity.getString(R.string.update_required_message))
                    .setCancelable(false).setPositiveButton(R.string.update_now, listener).show();
        }
    }

    public void showNotificationPermissionDialog(DialogInterface.OnClickListener listener) {
        if (canShow()) {
            builder(activity.getString(R.string.notification_permission_title),
                    activity.getString(R.string.notification_permission_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.allow, listener)
                    .setNegativeButton(R.string.dont_allow, listener).show();
        }
    }

    /** Offers to upgrade a legacy account: BUTTON_POSITIVE upgrades. */
    public static void showAccountUpgradeDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Unlike the instance methods, this does not check whether the activity is finishing.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.account_upgrade_title)
                .setMessage(R.string.account_upgrade_prompt)
                .setCancelable(false)
                .setPositiveButton(R.string.account_upgrade_accept_title, listener)
                .setNegativeButton(R.string.account_upgrade_decline_title, listener)
                .show();
    }

    /** Tells the member their e-mail already has an account. */
    public static void showAccountExistsDialog(Activity activity, DialogInterface.OnClickListener listener,
                                               boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.account_exists_title)
                .setMessage(R.string.account_exists_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
    // endregion

    /** A message with an OK button; the listener hears the button. */
    public void showMessage(String message, DialogInterface.OnClickListener listener) {
        // Progress is closed first so the message is not left under it.
        hideProgress();
        if (canShow()) {
            builder(null, message).setPositiveButton(R.string.ok, listener).show();
        }
    }

    /** Shows a dialog fragment over the activity, tagged with its class name. */
    public static void showDialogFragment(androidx.fragment.app.FragmentActivity activity,
                                          androidx.fragment.app.DialogFragment fragment) {
        if (activity != null && !activity.isFinishing()) {
            // Does nothing for a null or finishing activity.
            fragment.show(activity.getSupportFragmentManager(), fragment.getClass().getName());
        }
    }

    /** A builder for the app's alert dialogs. */
    public static AlertDialog.Builder createBuilder(android.content.Context context) {
        // This uses FMAAlertDialogTheme, whereas the instance methods build with the activity's
        // default dialog theme.
        return new AlertDialog.Builder(context, R.style.FMAAlertDialogTheme);
    }

    /** Asks whether to link the member's Facebook account; the listener hears BUTTON_POSITIVE to link. */
    public void showFacebookLinkConfirmation(DialogInterface.OnClickListener listener) {
        if (canShow()) {
            builder(activity.getString(R.string.profile_link_facebook_title),
                    activity.getString(R.string.profile_link_facebook_message))
                    .setPositiveButton(R.string.profile_link_facebook_confirm, listener)
                    .setNegativeButton(R.string.cancel, listener)
                    .show();
        }
    }

    /** The dialog fragment the activity shows (as {@link #showDialogFragment} shows them), or null. */
    public static androidx.fragment.app.DialogFragment findShownDialog(androidx.fragment.app.FragmentActivity activity) {
        if (activity == null) {
            return null;
        }
        // Returns the first DialogFragment the manager holds, whatever its tag.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.fragment.app.DialogFragment) {
                return (androidx.fragment.app.DialogFragment) fragment;
            }
        }
        return null;
    }

    /** An error that says no more than that the request failed. */
    public void showGenericError() {
        // A null error takes the generic network message path in showError.
        showError((Throwable) null);
    }

    /** A date dialog opening on the given date. */
    public void showDatePicker(java.util.Calendar date, android.app.DatePickerDialog.OnDateSetListener listener) {
        if (canShow()) {
            // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects.
            new android.app.DatePickerDialog(activity, listener, date.get(java.util.Calendar.YEAR),
                    date.get(java.util.Calendar.MONTH), date.get(java.util.Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * Offers to create an account with the given Facebook token. "Sign up" reports
     * {@link com.weldaza.fma.views.dialogs.DialogButtonListener#BUTTON_ACTION} to the fragment tagged
     * targetTag, which reads the token from the dialog.
     */
    public static void showMessageDialog(androidx.fragment.app.FragmentManager fragmentManager, String targetTag,
                                         String dialogTag, String facebookToken) {
        // The application context is used, so no activity is needed, only the fragment manager.
        android.content.Context context = com.weldaza.fma.Application.getInstance();
        com.weldaza.fma.views.dialogs.DialogButtonListener dialog =
                com.weldaza.fma.views.dialogs.DialogButtonListener.newInstance(
                        context.getString(R.string.account_create_from_facebook_title),
                        context.getString(R.string.account_create_from_facebook_message),
                        new int[]{com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_ACTION,
                                com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_CANCEL},
                        new CharSequence[]{context.getString(R.string.account_create_from_facebook_sign_up),
                                context.getString(R.string.cancel)},
                        targetTag);
        // The token travels with the dialog, and the target fragment reads it back on "Sign up".
        dialog.setFacebookToken(facebookToken);
        dialog.show(fragmentManager, dialogTag);
    }

    /** Tells the member a new activation (verification) e-mail went to their address. */
    public static void showActivationSentDialog(androidx.fragment.app.FragmentManager fragmentManager,
                                                android.content.Context context, String username, String targetTag) {
        // "OK" is wired as BUTTON_CANCEL, so the target fragment hears only a cancel.
        com.weldaza.fma.views.dialogs.DialogButtonListener.newInstance(
                context.getString(R.string.activation_sent_title),
                context.getString(R.string.activation_sent_message, username),
                new int[]{com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_CANCEL},
                new CharSequence[]{context.getString(R.string.ok)},
                targetTag).show(fragmentManager, "DIALOG_TAG_ACTIVATION_SENT");
    }

    /** Whether the progress dialog is showing. */
    public boolean isShowingProgress() {
        return progress != null && progress.isShowing();
    }

    /** The progress dialog with the given message. */
    public void showProgress(int messageRes) {
        // If progress is already showing, that dialog stays and this message is not used.
        if (progress == null && canShow()) {
            progress = ProgressDialog.show(activity, null, activity.getString(messageRes), true, false);
        }
    }

    /** The error of a request that failed without an answer to show. */
    public void showNetworkError() {
        // The null error goes through showError and shows the generic network message.
        showNetworkError(null);
    }

    /** A yes/no question: BUTTON_POSITIVE (OK) or BUTTON_NEGATIVE (Cancel) reaches the listener. */
    public void showConfirm(String title, String message, DialogInterface.OnClickListener listener) {
        hideProgress();
        if (canShow()) {
            builder(title, message).setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, listener).show();
        }
    }

    /** Why the app asks for a permission, with the permission's icon; the listener runs when it closes. */
    public void showRationale(String title, String message, com.joanzapata.iconify.fonts.FontAwesomeIcons icon,
                              int colorRes, DialogInterface.OnDismissListener listener) {
        hideProgress();
        if (canShow()) {
            builder(title, message)
                    .setIcon(new com.joanzapata.iconify.IconDrawable(activity, icon).colorRes(colorRes).sizeDp(32))
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(listener)
                    .show();
        }
    }

    /**
     * A message with the labelled buttons (keyed by DialogInterface.BUTTON_*), which reach the listener;
     * once it closes, the callback is offered to share.
     */
    public void showButtons(String message, SparseArray<CharSequence> labels, DialogInterface.OnClickListener listener,
                            com.weldaza.fma.views.fragments.BookingSuccess.Callback onClosed) {
        hideProgress();
        if (!canShow()) {
            return;
        }
        AlertDialog.Builder dialog = builder(null, message);
        if (labels.get(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.setPositiveButton(labels.get(DialogInterface.BUTTON_POSITIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.setNegativeButton(labels.get(DialogInterface.BUTTON_NEGATIVE), listener);
        }
        if (labels.get(DialogInterface.BUTTON_NEUTRAL) != null) {
            dialog.setNeutralButton(labels.get(DialogInterface.BUTTON_NEUTRAL), listener);
        }
        if (onClosed != null) {
            // shareClass runs on every close, including after a button's listener has run.
            dialog.setOnDismissListener(onClosed::shareClass);
        }
        dialog.show();
    }

    /**
     * The member must activate their account first; "Resend e-mail" reports
     * {@link com.weldaza.fma.views.dialogs.DialogButtonListener#BUTTON_SECOND_ACTION} to the fragment tagged targetTag.
     */
    public static void showActivateAccount(androidx.fragment.app.FragmentManager fragmentManager, String targetTag,
                                           String dialogTag) {
        showScheduleButtonDialog(fragmentManager, targetTag, dialogTag, R.string.activate_account_title,
                R.string.activate_account_message,
                com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_SECOND_ACTION, R.string.activate_account_resend);
    }

    /**
     * The studio needs more of the member's details; "Update my info" reports
     * {@link com.weldaza.fma.views.dialogs.DialogButtonListener#BUTTON_ACTION} to the fragment tagged targetTag.
     */
    public static void showRequiredFields(androidx.fragment.app.FragmentManager fragmentManager, String targetTag,
                                          String dialogTag) {
        showScheduleButtonDialog(fragmentManager, targetTag, dialogTag, R.string.required_fields_title,
                R.string.required_fields_message,
                com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_ACTION, R.string.required_fields_update);
    }

    /**
     * The booking needs the member's billing information; "Add billing info" reports
     * {@link com.weldaza.fma.views.dialogs.DialogButtonListener#BUTTON_ACTION} to the fragment tagged targetTag.
     */
    public static void showBillingInfo(androidx.fragment.app.FragmentManager fragmentManager, String targetTag,
                                       String dialogTag) {
        showScheduleButtonDialog(fragmentManager, targetTag, dialogTag, R.string.billing_info_required_title,
                R.string.billing_info_required_message,
                com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_ACTION, R.string.billing_info_required_add);
    }

    /**
     * The action button comes first and cancel second. The id and label arrays are matched by
     * index.
     */
    private static void showScheduleButtonDialog(androidx.fragment.app.FragmentManager fragmentManager, String targetTag,
                                                 String dialogTag, int title, int message, int action, int actionLabel) {
        android.content.Context context = com.weldaza.fma.Application.getInstance();
        com.weldaza.fma.views.dialogs.DialogButtonListener.newInstance(
                context.getString(title), context.getString(message),
                new int[]{action, com.weldaza.fma.views.dialogs.DialogButtonListener.BUTTON_CANCEL},
                new CharSequence[]{context.getString(actionLabel), context.getString(R.string.cancel)},
                targetTag).show(fragmentManager, dialogTag);
    }
}
