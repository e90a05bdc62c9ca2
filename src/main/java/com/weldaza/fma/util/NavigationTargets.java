package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SiteSelectionActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.TutorialActivity;

/**
 * Where the app's navigation leads: the screens (activities, or fragments for the activity that shows
 * them) that other screens open.
 */
public final class NavigationTargets {

    private NavigationTargets() {
    }

    // region start-up
    public static void startSiteSelection(Activity activity) {
        activity.startActivity(new Intent(activity, SiteSelectionActivity.class));
        activity.finish();
    }

    /** Opens the main screen on the given fragment class, or on its default screen for null. */
    public static void startMain(Context context, String fragmentClassName) {
        startMainWithArguments(context, fragmentClassName, null);
    }

    public static void startMainWithArguments(Context context, String fragmentClassName, Bundle arguments) {
        Intent intent = new Intent(context, MainNavigationActivity.class)
                .putExtra(MainNavigationActivity.EXTRA_FRAGMENT, fragmentClassName)
                .putExtra(MainNavigationActivity.EXTRA_ARGUMENTS, arguments)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Runs start-up again, from the launcher screen. */
    public static void navigateToStart(Context context, Bundle extras) {
        Intent intent = new Intent(context, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /** The tutorial overlay. */
    public static void update(Context context) {
        context.startActivity(new Intent(context, TutorialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static Intent createWebIntent(Context context, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
    // endregion

    // perkville-settings
    /** The member's Perkville vouchers. */
    public static androidx.fragment.app.Fragment getVouchersTarget() {
        return new com.weldaza.fma.views.fragments.PerkvilleVouchersFragment();
    }

    /** Loads the studio's perks and the member's points, then opens Redeem points (or Invite a friend) with them. */
    public static void openPerks(MainNavigationActivity activity, boolean redeem) {
        DialogHelper dialogHelper = new DialogHelper(activity);
        dialogHelper.showProgress();
        new com.weldaza.fma.api.request.rest.perkville.PKVPerksRequest(
                com.weldaza.fma.data.Session.getInstance(activity).getSessionToken(),
                app.session.SessionManager.getToken() != null ? app.session.SessionManager.getToken().getAccessToken() : "",
                response -> {
                    dialogHelper.hideProgress();
                    activity.navigateTo(redeem
                            ? com.weldaza.fma.views.fragments.PerkvilleRedeemFragment.newInstance(response.getPerks(), response.getConnection())
                            : com.weldaza.fma.views.fragments.PerkvilleInviteFragment.newInstance(response.getPerks()));
                }, error -> {
                    dialogHelper.hideProgress();
                    dialogHelper.showNetworkError(error);
                }).addToQueue();
    }

    // account
    /** "Update my info": the member's profile form. */
    public static androidx.fragment.app.Fragment editProfile() {
        return new com.weldaza.fma.views.fragments.UpdateAccountFragment();
    }

    /** The member card with the member's barcode. */
    public static androidx.fragment.app.Fragment memberCard() {
        return new com.weldaza.fma.views.fragments.MemberCardFragment();
    }

    // sign-in
    /** The log-in screen, for {@link com.weldaza.fma.views.AuthenticationActivity#openFragment}. */
    public static androidx.fragment.app.Fragment login() {
        return com.weldaza.fma.views.LoginFragment.newInstance(null);
    }

    /** The create-account screen, for {@link com.weldaza.fma.views.AuthenticationActivity#openFragment}. */
    public static androidx.fragment.app.Fragment createAccount() {
        return new com.weldaza.fma.views.fragments.CreateAccountFragment();
    }

    /** The forgot-password screen, for {@link com.weldaza.fma.views.FMAActivity#navigateTo}. */
    public static androidx.fragment.app.Fragment forgotPassword() {
        return new com.weldaza.fma.views.ForgotPasswordFragment();
    }

    /** The studio's required profile fields and liability release, for a member who has not completed them. */
    public static Intent updateProfile(Context context) {
        return new Intent(context, com.weldaza.fma.views.UpdateProfileActivity.class);
    }

    /** Asks the member to sign in; the fragment gets RESULT_OK under the request code once they are. */
    public static void loginForResult(androidx.fragment.app.Fragment fragment, int requestCode) {
        fragment.startActivityForResult(
                new Intent(fragment.getContext(), com.weldaza.fma.views.AuthenticationActivity.class), requestCode);
    }

    // recurring
    /** The recurring booking of the class's schedule (ScheduleClassSignupFragment). */
    public static androidx.fragment.app.Fragment recurringBookingFragment(com.mindbodyonline.domain.ClassTypeObject classObject) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ScheduleClassSignupFragment.ARG_CLASS", classObject);
        androidx.fragment.app.Fragment fragment = new com.weldaza.fma.views.fragments.ScheduleClassSignupFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** An appointment slot to book, or with the member's visit, their booked appointment to cancel. */
    public static androidx.fragment.app.Fragment scheduleDetail(com.weldaza.fma.model.ScheduleItem item,
                                                              com.weldaza.fma.model.Visit visit) {
        return com.weldaza.fma.views.fragments.AppointmentDetailFragment.newInstance(item, visit);
    }

    // buy
    /** The member's stored credit cards (billing info). */
    public static androidx.fragment.app.Fragment billingInfoFragment() {
        return new com.weldaza.fma.views.fragments.BillingInfoFragment();
    }

    /**
     * The services and pricing options of a category, to buy one. The extras may hold the category
     * ("POSServicesFragment.ARG_CATEGORY", all services without it) and the class the purchase is for
     * ("POSServicesFragment.ARG_CLASS").
     */
    public static Intent posServicesIntent(android.content.Context context, Bundle extras) {
        return com.weldaza.fma.views.POSServicesActivity.newIntent(context, extras);
    }

    // schedule
    /** The class detail; with autoBook it books the class as soon as it has loaded. */
    public static androidx.fragment.app.Fragment classDetail(com.mindbodyonline.domain.ClassTypeObject classObject,
                                                           boolean autoBook) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ScheduleClassDetail.ARGS_CLASS", classObject);
        if (autoBook) {
            arguments.putBoolean("ScheduleClassDetail.ARGS_AUTO_BOOK", true);
        }
        androidx.fragment.app.Fragment fragment = new com.weldaza.fma.views.fragments.ScheduleClassDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The instructor's profile. */
    public static androidx.fragment.app.Fragment staffInfo(com.mindbodyonline.domain.Staff staff) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ScheduleStaffInfo.ARGS_STAFF_DATA", staff);
        androidx.fragment.app.Fragment fragment = new com.weldaza.fma.views.fragments.StaffInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
