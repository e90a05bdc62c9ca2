package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;
import com.weldaza.fma.api.request.rest.perkville.PKVPerksRequest;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.ForgotPasswordFragment;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.SiteSelectionActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.UpdateProfileActivity;
import com.weldaza.fma.views.fragments.AppointmentDetailFragment;
import com.weldaza.fma.views.fragments.BillingInfoFragment;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.fma.views.fragments.MemberCardFragment;
import com.weldaza.fma.views.fragments.PerkvilleInviteFragment;
import com.weldaza.fma.views.fragments.PerkvilleRedeemFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleClassSignupFragment;
import com.weldaza.fma.views.fragments.StaffInfoFragment;
import com.weldaza.fma.views.fragments.UpdateAccountFragment;

import app.api.request.RequestManager;
import app.session.SessionManager;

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
        // Finishing means back does not return to the screen that started site selection.
        activity.finish();
    }

    /** Opens the main screen on the given fragment class, or on its default screen for null. */
    public static void startMain(Context context, String fragmentClassName) {
        startMainWithArguments(context, fragmentClassName, null);
    }

    public static void startMainWithArguments(Context context, String fragmentClassName, Bundle arguments) {
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so back from the main screen leaves
        // the app. NEW_TASK also lets a non-activity context start it.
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
    public static void showTutorial(Context context) {
        // NEW_TASK lets a non-activity context start the tutorial. It opens above whatever is
        // showing.
        context.startActivity(new Intent(context, TutorialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static Intent createWebIntent(Context context, String url) {
        // The context is not used. Uri.parse does not check the url, and starting the intent
        // throws if no app can view it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
    // endregion

    /** The member's Perkville vouchers. */
    public static Fragment getVouchersTarget() {
        return new PerkvilleVouchersFragment();
    }

    /** Loads the studio's perks and the member's points, then opens Redeem points (or Invite a friend) with them. */
    public static void openPerks(MainNavigationActivity activity, boolean redeem) {
        DialogHelper dialogHelper = new DialogHelper(activity);
        // Progress shows until the request ends, and both callbacks hide it before moving on.
        dialogHelper.showProgress();
        new PKVPerksRequest(
                Session.getInstance(activity).getSessionToken(),
                SessionManager.getToken() != null ? SessionManager.getToken().getAccessToken() : "",
                response -> {
                    dialogHelper.hideProgress();
                    // Redeem also needs the member's connection. Invite needs only the perks.
                    activity.navigateTo(redeem
                            ? PerkvilleRedeemFragment.newInstance(response.getPerks(), response.getConnection())
                            : PerkvilleInviteFragment.newInstance(response.getPerks()));
                }, error -> {
                    dialogHelper.hideProgress();
                    dialogHelper.showNetworkError(error);
                }).addToQueue();
    }

    /** "Update my info": the member's profile form. */
    public static Fragment editProfile() {
        return new UpdateAccountFragment();
    }

    /** The member card with the member's barcode. */
    public static Fragment memberCard() {
        return new MemberCardFragment();
    }

    /** The log-in screen, for {@link AuthenticationActivity#openFragment}. */
    public static Fragment login() {
        // null is passed as the log-in screen's argument.
        return LoginFragment.newInstance(null);
    }

    /** The create-account screen, for {@link AuthenticationActivity#openFragment}. */
    public static Fragment createAccount() {
        return new CreateAccountFragment();
    }

    /** The forgot-password screen, for {@link FMAActivity#navigateTo}. */
    public static Fragment forgotPassword() {
        return new ForgotPasswordFragment();
    }

    /** The studio's required profile fields and liability release, for a member who has not completed them. */
    public static Intent updateProfile(Context context) {
        return new Intent(context, UpdateProfileActivity.class);
    }

    /** Asks the member to sign in; the fragment gets RESULT_OK under the request code once they are. */
    public static void loginForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(
                new Intent(fragment.getContext(), AuthenticationActivity.class), requestCode);
    }

    /** The recurring booking of the class's schedule (ScheduleClassSignupFragment). */
    public static Fragment recurringBookingFragment(ClassTypeObject classObject) {
        Bundle arguments = new Bundle();
        // The key string must match the one ScheduleClassSignupFragment reads.
        arguments.putParcelable("ScheduleClassSignupFragment.ARG_CLASS", classObject);
        Fragment fragment = new ScheduleClassSignupFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** An appointment slot to book, or with the member's visit, their booked appointment to cancel. */
    public static Fragment scheduleDetail(ScheduleItem item,
                                                              Visit visit) {
        return AppointmentDetailFragment.newInstance(item, visit);
    }

    /** The member's stored credit cards (billing info). */
    public static Fragment billingInfoFragment() {
        return new BillingInfoFragment();
    }

    /**
     * The services and pricing options of a category, to buy one. The extras may hold the category
     * ("POSServicesFragment.ARG_CATEGORY", all services without it) and the class the purchase is for
     * ("POSServicesFragment.ARG_CLASS").
     */
    public static Intent posServicesIntent(Context context, Bundle extras) {
        return POSServicesActivity.newIntent(context, extras);
    }

    /** The class detail; with autoBook it books the class as soon as it has loaded. */
    public static Fragment classDetail(ClassTypeObject classObject,
                                                           boolean autoBook) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ScheduleClassDetail.ARGS_CLASS", classObject);
        if (autoBook) {
            // Set only when true, so a missing key means no auto-booking.
            arguments.putBoolean("ScheduleClassDetail.ARGS_AUTO_BOOK", true);
        }
        Fragment fragment = new ScheduleClassDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** Loads the class of the member's visit, then opens its detail. */
    public static void openClass(MainNavigationActivity activity, int classId) {
        DialogHelper dialogHelper = new DialogHelper(activity);
        dialogHelper.showProgress();
        RequestManager.getInstance().getClassService().getFavoriteClassesByType(
                Session.getInstance(activity).getSite().getSiteid(), classId,
                classes -> {
                    dialogHelper.hideProgress();
                    // A null or empty answer shows the generic error. Otherwise only the first
                    // class returned is opened.
                    if (classes == null || classes.length == 0) {
                        dialogHelper.showGenericError();
                    } else {
                        activity.navigateTo(classDetail(classes[0], false));
                    }
                }, error -> {
                    dialogHelper.hideProgress();
                    dialogHelper.showNetworkError(error);
                });
    }

    /** The instructor's profile. */
    public static Fragment staffInfo(Staff staff) {
        Bundle arguments = new Bundle();
        // The key string must match the one StaffInfoFragment reads.
        arguments.putParcelable("ScheduleStaffInfo.ARGS_STAFF_DATA", staff);
        Fragment fragment = new StaffInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
