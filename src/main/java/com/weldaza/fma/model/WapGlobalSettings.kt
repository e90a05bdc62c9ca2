/*
 * Carries three boolean flags that Gson fills from snake_case JSON keys; being Serializable, an
 * instance can go through Java serialization.
 */
package com.weldaza.fma.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WapGlobalSettings(
    @SerializedName("show_signedin_visits_only") val showSignedInVisitsOnly: Boolean,
    @SerializedName("show_visit_class_count") val showVisitClassCount: Boolean,
    @SerializedName("defer_add_user") val deferAddUser: Boolean
) : Serializable
