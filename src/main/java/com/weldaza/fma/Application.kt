/*
 * Application subclass that prepares the app at process start. onCreate wipes leftover legacy
 * data, publishes the instance, calls the onBootstrap hook, loads the Session, fills the
 * companion's package, locale and version fields, starts the SDKs, applies the saved language and
 * registers the notification channel. The gym and contact lookups read through credentialsManager,
 * so they only work after onCreate has assigned it. The tutorial methods share a single flag in
 * the "FMAPref" preferences, and a language choice goes through setLanguage into applyLocale.
 */
package com.weldaza.fma

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.preference.PreferenceManager
import android.provider.Settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import com.weldaza.fma.data.Session
import com.weldaza.fma.geofence.GeofenceNotifications
import com.weldaza.fma.model.Contact
import com.weldaza.fma.model.Gym
import com.weldaza.fma.util.AnalyticsTracker
import com.weldaza.fma.util.NavigationTargets
import com.weldaza.mightypilates.R
import com.facebook.FacebookSdk
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.mindbodyonline.android.util.setup.UtilSetup
import com.mindbodyonline.android.util.toggles.ToggleStore
import com.mindbodyonline.android.util.toggles.Toggles

import core.logging.Logger

import app.session.EngageConfig
import app.session.SessionManager
import app.api.request.RequestManager
import sdk.core.engage.client.api.AppointmentReminder
import sdk.core.engage.client.api.Engage

import java.util.Locale

@SuppressLint("Registered")
open class Application : android.app.Application() {
    /**
     * Assigned in onCreate only after onBootstrap returns, so an onBootstrap override that calls
     * getContact, getSelectedGym or hasSingleGym throws UninitializedPropertyAccessException.
     */
    lateinit var credentialsManager: Session

    companion object {

        /**
         * Stays 0 when the package info lookup in onCreate fails.
         */
        @JvmField
        var versionCode: Long = 0
        lateinit var packageName: String
        lateinit var systemLocale: String
        /**
         * Left uninitialized if the package info lookup fails, so reading it afterwards throws.
         */
        lateinit var versionName: String

        private lateinit var instance: Application

        /**
         * Throws until onCreate has set instance.
         */
        @JvmStatic
        fun getInstance(): Application {
            return instance
        }
    }

    /**
     * Deletes the app data files when the legacy preferences hold an app id but no gym has been
     * selected yet.
     */
    private fun deleteLegacyData()
    {
        // Both sets of preferences are read before any other startup step touches stored data.
        val oldSharedPrefs = getSharedPreferences("Fitmetrix_Pref", Context.MODE_PRIVATE)
        val newSharedPrefs = getSharedPreferences("FMAPref", Context.MODE_PRIVATE)
        if (oldSharedPrefs.getString("appid", null) != null
                && newSharedPrefs.getString("gymId", null) == null)
        {
            // This removes the whole parent of filesDir, not just files. Once "gymId" is saved in
            // "FMAPref", the condition is false and the wipe no longer runs.
            filesDir.parentFile.deleteRecursively()
        }
    }

    private fun initSdks() {
        UtilSetup.init(this)
        FacebookSdk.sdkInitialize(this)
        // SessionManager must be initialized before getToken below. The reminder token is read
        // once here and is not refreshed by this class.
        SessionManager.init(this)

        val requestManager = RequestManager.getInstance()

        Engage.init(this, requestManager.queue, EngageConfig())
        AppointmentReminder.setToken(SessionManager.getToken())
        AppointmentReminder.setRequestManager(RequestManager.getInstance())

        // Initialize the Feature Toggles
        Toggles.init(ToggleStore(this))
    }

    /**
     * Runs after instance is set but before credentialsManager and the companion fields are
     * filled.
     */
    protected open fun onBootstrap() { }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this)
    }

    fun getContact(): Contact? {
        return credentialsManager.getGymInfo()?.contact
    }

    /**
     * Gets the currently selected Gym.
     *
     * @return [Gym]
     */
    fun getSelectedGym(): Gym? {
        // Returns null when there is no gym list or when no gym's id matches the stored gym id.
        return credentialsManager.getGyms()?.firstOrNull { it.id == credentialsManager.getGymId() }
    }

    /**
     * False for a null list as well as for an empty list or several gyms.
     */
    fun hasSingleGym(): Boolean = credentialsManager.getGyms()?.size == 1

    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(){

        // Only register notification channels on Android O and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // Determine the sound to use for notifications
        val notificationSoundPreferenceKey = this.getString(R.string.preference_key_notification_sound)
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(this)
        val audioUrl = preferenceManager.getString(notificationSoundPreferenceKey, null)
        Logger.log("Registering Notification Channel with sound %1\$s", audioUrl)

        // null: never chosen (the default sound); "": silent
        val soundUri = if (audioUrl == null) Settings.System.DEFAULT_NOTIFICATION_URI else if (audioUrl.isEmpty()) null else Uri.parse(audioUrl)

        // Create the NotificationChannel.
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(GeofenceNotifications.channelId(this), getString(R.string.notification_channel_name), importance)
        mChannel.description = getString(R.string.notification_channel_description)
        mChannel.enableVibration(true)
        mChannel.setSound(soundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        // a channel keeps the sound it was created with: the channel of an earlier sound goes
        notificationManager?.notificationChannels?.filter { it.id != mChannel.id }?.forEach { notificationManager.deleteNotificationChannel(it.id) }
        // Other channel ids were removed just above; the current one is created or kept.
        notificationManager?.createNotificationChannel(mChannel)
    }

    fun applySavedLanguage() {
        val appContext = applicationContext

        val key = getString(R.string.preference_key_language)
        val preferenceManager = PreferenceManager.getDefaultSharedPreferences(appContext)
        // The "" default makes setLanguage fall back to the system locale.
        val language = preferenceManager.getString(key, "")
        Logger.log("Language selected: %s", language)
        setLanguage(language)
    }

    // region Tutorial methods
    fun dismissTutorial() {
        // Writes false only while the flag is still true, so repeated calls do nothing.
        ifTutorialPending {
            preferences -> preferences.edit().putBoolean(
                    "com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", false).apply()
        }
    }

    fun runTutorialUpdate() {
        // This does not clear the flag, so every call shows the tutorial again until
        // dismissTutorial runs.
        ifTutorialPending {
            NavigationTargets.showTutorial(this)
        }
    }
    // endregion

    override fun onCreate() {
        super.onCreate()

        deleteLegacyData()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        instance = this

        onBootstrap()

        credentialsManager = Session.getInstance(applicationContext)

        val pm: PackageManager?
        var info: PackageInfo? = null

        // Qualified because the unqualified name here is the Context property.
        Companion.packageName = this.packageName

        // Taken from system resources rather than the app's resources, so applySavedLanguage does
        // not change it.
        systemLocale = getSystemLocale().toString()

        initSdks()

        pm = packageManager
        try {
            info = pm.getPackageInfo(packageName, 0)
            versionName = info.versionName ?: ""
            // On P and above the long code is read. Older releases only expose the int code, which
            // is widened.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError(e, "PackageInfo Not Found")
        }

        applySavedLanguage()

        // Called only for the side effect of creating the tracker.
        AnalyticsTracker.getInstance()

        //Add FontAwesome to Iconify
        Iconify.with(FontAwesomeModule())

        // Runs after applySavedLanguage, so the channel name and description come from the chosen
        // language.
        createNotificationChannel()

    }

    @Suppress("DEPRECATION")
    private fun getSystemLocale(): Locale {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the first entry of the system locale list is used.
            return Resources.getSystem().configuration.locales.get(0)
        } else {
            return Resources.getSystem().configuration.locale
        }
    }

    // region Tutorial helper methods
    private fun ifTutorialPending(callback: (SharedPreferences) -> Unit) {
        val preferences = getSharedPreferences("FMAPref",
                Context.MODE_PRIVATE)
        // A missing key counts as true, so the tutorial stays pending until dismissTutorial stores
        // false.
        if (preferences.getBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", true)) {
            callback(preferences)
        }
    }
    // endregion

    @Suppress("DEPRECATION")
    private fun applyLocale(locale: Locale) {
        Logger.log("Locale selected: %s", locale)
        // Changes the process-wide default used by locale-dependent formatting.
        Locale.setDefault(locale)

        val configuration = Configuration()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(LocaleList(locale))
        } else {
            configuration.locale = locale
        }

        val resources = resources
        // Only the application's Resources is updated here.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun setLanguage(language: String?) {
        // A null or empty value follows the device locale.
        val locale : Locale = if (language.isNullOrEmpty()) {
                getSystemLocale()
            } else {
                // Codes with a region map to a locale that has a country. Any other value becomes
                // the language part alone, e.g. "es" gives Locale("es") with no country.
                when (language) {
                    "fr_CA" -> Locale.CANADA_FRENCH
                    "zh_CN" -> Locale.SIMPLIFIED_CHINESE
                    "zh_TW" -> Locale.TRADITIONAL_CHINESE
                    "de_CH" -> Locale("de", "CH")
                    "pt_BR" -> Locale("pt", "BR")
                    else -> Locale(language)
                }
            }
        applyLocale(locale)
    }
}
