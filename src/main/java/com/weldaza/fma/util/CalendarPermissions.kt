/*
 * Names the Android calendar and fine-location permissions and checks whether a context holds
 * them; everything sits in a companion object, so callers need no instance.
 */
package com.weldaza.fma.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

class CalendarPermissions {

    companion object {
        /**
         * Each read builds a fresh array, listing write before read, so a caller changing it
         * affects no other caller.
         */
        val calendarPermissions: Array<String>
            get() = arrayOf(
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR
            )

        val calendarPermission: String
            get() = Manifest.permission.WRITE_CALENDAR

        val locationPermission: String
            get() = Manifest.permission.ACCESS_FINE_LOCATION

        /**
         * Tests only WRITE_CALENDAR; READ_CALENDAR from calendarPermissions is not checked here.
         */
        fun hasCalendarPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                calendarPermission
            ) ==
                    PackageManager.PERMISSION_GRANTED
        }

        /**
         * Returns false when only coarse location is granted, since fine location is checked.
         */
        fun hasLocationPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                locationPermission
            ) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

}
