/*
 * Shows a bottom sheet that offers to open the privacy policy in a browser or close it, and
 * reports its display, viewing and dismissal to analytics. The display time is stamped when the
 * view is built and read again on dismissal to report how long the sheet was shown. Each dismissal
 * is also passed to PrivacyPolicyStore with the current context.
 */
package com.weldaza.fma.views.dialogs

import android.content.DialogInterface
import android.net.Uri
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.weldaza.fma.util.AnalyticsTracker
import com.weldaza.fma.util.PrivacyPolicyStore
import com.weldaza.fma.util.ViewUtils
import com.weldaza.fma.util.getTintedDrawable
import com.weldaza.mightypilates.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PrivacyPolicyDialog : BottomSheetDialogFragment() {

    /**
     * Set at construction and reset in onCreateView, so if the view is rebuilt, the reported time
     * counts only from the last build.
     */
    private var displayStartTime: Long = SystemClock.elapsedRealtime()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Touches outside the sheet don't close it, and with the dim flag cleared the screen
        // behind stays undimmed.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val dialogView: View = inflater.inflate(R.layout.dialog_privacy, container, false)

        ViewUtils.setButtonColor(dialogView.findViewById(R.id.view_button), ContextCompat.getColor(dialogView.context, R.color.successAction))
        dialogView.findViewById<Button>(R.id.view_button)!!.setOnClickListener {
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/legal/privacy-policy")))
            // Dismissing here also runs onDismiss, so viewing the policy reports a dismissal too
            // and updates the store.
            dismiss()

            // Analytics: User viewed privacy notice
            AnalyticsTracker.getInstance().trackEventArgs("(Application) | Viewed MB privacy policy",
                    "Policy version", 0)
        }

        dialogView.findViewById<ImageView>(R.id.close_button)!!.run {
            setImageDrawable(context.getTintedDrawable(ContextCompat.getColor(context, R.color.privacy_policy_dialog_close_button), R.drawable.ic_close_white_24dp))
            setOnClickListener {
                dismiss()
            }
        }
        displayStartTime = SystemClock.elapsedRealtime()

        // Analytics: Privacy policy dialog displayed
        AnalyticsTracker.getInstance().trackEventArgs("(Application) | Displayed MB privacy policy notification",
                "Policy version", 0)

        return dialogView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Elapsed real time keeps counting through deep sleep and ignores wall-clock changes; for
        // example, shown at 10000 ms and dismissed at 14500 ms reports 4500.
        val viewingTime = SystemClock.elapsedRealtime() - displayStartTime
        AnalyticsTracker.getInstance().trackEventArgs("(Application) | Dismissed MB privacy policy notification",
                "Policy version", 0, "Dialog display time", viewingTime)

        // Skipped when the fragment is no longer attached, so no dismissal is stored in that case.
        context?.let {
            PrivacyPolicyStore.updatePrivacyPolicyDismissal(it)
        }
    }
}
