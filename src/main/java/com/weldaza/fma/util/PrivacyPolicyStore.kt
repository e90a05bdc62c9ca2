package com.weldaza.fma.util

import android.content.Context
import android.content.SharedPreferences

import java.util.Date

internal object PrivacyPolicyStore {

    private fun getPreferences(context: Context) : SharedPreferences {
        return context.getSharedPreferences("FMAPref", Context.MODE_PRIVATE)
    }

    /**
     * Gets the timestamp of when the privacy policy notification was dismissed.
     * @param context A reference to a Context object
     * @return A long representing number of milliseconds since January 1, 1970, 00:00:00.0
     */
    @JvmStatic
    fun getPrivacyPolicyDismissalTime(context: Context) : Long {
        return getPreferences(context).getLong("privacy_policy_dismissal_time", 0L)
    }

    /**
     * Checks if the privacy policy notification has been dismissed by the user.
     * @param context A reference to a Context object
     * @return A Boolean indicating if the privacy policy was dismissed
     */
    @JvmStatic
    fun isPrivacyPolicyDismissed(context: Context) : Boolean {
        return getPrivacyPolicyDismissalTime(context) != 0L
    }

    /**
     * Updates the value that determines if the privacy policy notification has been dismissed.
     * @param context A reference to a Context object
     * @param dismissed `true` if the user has dismissed the notification, `false` to reset the
     * flag (used to mark the current privacy policy as unacknowledged)
     */
    @JvmStatic
    fun updatePrivacyPolicyDismissal(context: Context, dismissed: Boolean = true) {
        val time = if (dismissed) {
            Date().time
        } else {
            // When marking the privacy policy as not acknowledged, we need to reset the dismissal
            // time to ensure it's in the past.
            0L
        }
        getPreferences(context).edit().putLong("privacy_policy_dismissal_time", time).apply()
    }
}
