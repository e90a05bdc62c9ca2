/*
 * Loads app-wide settings from AppConfig once, when the class is first initialized: URLs, a
 * flurryKey, boolean switches, numeric tuning values and comma-separated ID filters. Every field
 * except ownerId is final, so its value is fixed for the life of the process. Static initializers
 * run in textual order, so ownerId is assigned before the static block runs.
 */
package com.weldaza.fma.settings;

import com.weldaza.fma.util.AppConfig;

public class AppSettings
{
	public static final String faqUrl;
	public static final String termsUrl;
	public static final String serviceCloudUrl;

	public static final String flurryKey;

	/**
	 * Not final, so other code may overwrite it after load.
	 */
	public static String ownerId = AppConfig.getString("fma.customizations.ownerId");
	public static final boolean hideCalendarAddress;
	public static final boolean showUnavailableEnrollments;
	public static final boolean disableCheckout;
	public static final boolean disablePhoneFormatting;
	public static final boolean showSessionTypeName;
	public static final boolean disableCoppaAgeRestriction;
	public static final boolean homeLocationRequired;
	public static final float timeBoxDarkening;
	public static final int maxQuickPickerItems;
	public static final boolean useCustomShareMessage;

	public static final String[] excludeProgramIds;
	public static final String[] excludeProgramIdsOnEnrollmentTab;
	public static final String[] buyServicesFilter;


	static
	{
		AppConfig.getString("mbo.application.web_payment");
		AppConfig.getString("mbo.application.web_logout");
		faqUrl = AppConfig.getString("fma.settings.faq", null);
		// The second argument is the fallback passed to AppConfig. faqUrl passes null, so code
		// reading it must handle a missing link, while the two URLs below get fixed fallbacks.
		termsUrl = AppConfig.getString("fma.settings.mb_login_tos", "https://legal.example/privacy-policy");
		serviceCloudUrl = AppConfig.getString("fma.settings.mb_service_cloud", "https://support.example/faq/brandedapp/Android/");
		flurryKey = AppConfig.getString("fma.flurry_key");
		AppConfig.getString("fma.gcm_project_id");

		//customizations
		hideCalendarAddress = AppConfig.getBoolean("fma.customizations.hideCalendarAddress");
		showUnavailableEnrollments = AppConfig.getBoolean("fma.customizations.showUnavailableEnrollments");
		disableCheckout = AppConfig.getBoolean("fma.customizations.disableCheckout");
		disablePhoneFormatting = AppConfig.getBoolean("fma.customizations.disablePhoneFormatting");
		showSessionTypeName = AppConfig.getBoolean("fma.customizations.showSessionTypeNameInSchedule");
		disableCoppaAgeRestriction = AppConfig.getBoolean("fma.customizations.disableCOPPAAgeRestriction");
		homeLocationRequired = AppConfig.getBoolean("fma.customizations.homeLocationRequired");
		// Fallbacks here are a 0.9 darkening factor and 30 quick-picker items.
		timeBoxDarkening = AppConfig.getFloat("fma.customizations.scheduleTimeBoxDarkening", 0.9f);
		maxQuickPickerItems = AppConfig.getInt("fma.customizations.maxItemsInQuickPicker", 30);
		useCustomShareMessage = AppConfig.getBoolean("fma.customizations.useCustomShareMessage");
		// An empty string splits into one empty element, and a string without commas into one
		// element, so these arrays are never empty. Trailing empty entries, as in "a,b,", are
		// dropped by split.
		excludeProgramIds = AppConfig.getString("fma.customizations.excludeProgramIDs").split(",");
		excludeProgramIdsOnEnrollmentTab = AppConfig.getString("fma.customizations.excludeProgramIDsOnEnrollmentTab").split(",");
		// Entries are lowercased before splitting, so values compared against this filter must be
		// lowercased too.
		buyServicesFilter = AppConfig.getString("fma.customizations.buyServicesFilter").toLowerCase().split(",");
	}
}
