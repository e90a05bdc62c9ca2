/*
 * Runs the launch sequence and then sends the user to the right first screen. onCreate reads
 * launch extras (push message, check-in visit, review event) and builds the LoginPresenter and
 * SiteInfoLoader. Each onResume calls requestNotificationPermission, which checks Play services,
 * may ask once for push permission, and then calls fetchUser. fetchUser checks whether the app
 * version is allowed and continues to fetchGymInfo, then handleInitResponse, and then either
 * requestClientInfo or continueToNextScreen. The loader and login callbacks (onUpdated,
 * onLoginFinished, onLoaded) pass control back and forth until continueToNextScreen slides the
 * watermark away and starts the target activity. onPause cancels the requests in flight and
 * detaches both presenters.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.session.SessionManager;
import app.api.request.RequestManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.SiteInfoLoader;
import com.weldaza.fma.api.request.CheckUserRequest;
import com.weldaza.fma.api.request.InitRequest;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.CheckUser;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WapGlobalSettings;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GeofenceUtils;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.PushRegistration;
import com.weldaza.fma.util.UpdatePrompt;
import com.weldaza.fma.views.fragments.dialogs.UpdatePasswordFragmentDialog;
import com.weldaza.fma.views.fragments.BaseListFragment;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.mightypilates.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

import java.util.Locale;

public class SplashActivity extends FMAActivity implements
        LoginPresenter.LoginFlowListener,
        SiteInfoLoader.LoadListener {
    /**
     * Both requests are held in fields only so that onPause can cancel them while they are in
     * flight.
     */
    private CheckUserRequest userRequest;
    private InitRequest gymInfoRequest;
    private SiteInfoLoader autoLoginPresenter;

    private LoginPresenter signInPresenter;
    private DialogHelper dialogHelper;
    private Session session;
    /**
     * startAction comes from the launch extras, and reviewEvent is parsed only when startAction is
     * "visitReview"; otherwise it stays null.
     */
    private String startAction;
    private ReviewEvent reviewEvent;
    private ImageView watermarkView;
    private String pushMessage;
    private Visit checkInVisit;

    /**
     * Starts false, which means the watermark is visible; each animation start flips it, and the
     * animation end applies it as the view's visibility.
     */
    private boolean watermarkHidden = false;

    @Override
    public void onError(Exception exception) {
        showError(exception);
    }

    /**
     * Every failure path ends here with one error dialog, whose button closes the activity through
     * createExitListener.
     */
    protected void showError(Exception e) {
        dialogHelper.showErrorDialog(createExitListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // When the result for this request code is a cancel, the notifications-disabled
            // message is shown; any other request code goes to the superclass.
            case 6293107:
                if (resultCode == Activity.RESULT_CANCELED) {
                    showMessageDialog(R.string.gcm_disabled_notifications);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Analytics is set up before super.onCreate, so it is ready before anything else in the
        // activity runs.
        AnalyticsTracker.initNewRelic(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_page);

        watermarkView = (ImageView) findViewById(R.id.watermark);
        session = getApp().getCredentialsManager();

        watermarkView.setColorFilter(ContextCompat.getColor(this, R.color.watermarkColor), PorterDuff.Mode.MULTIPLY);

        dialogHelper = new DialogHelper(this);

        // Launch extras decide the later routing in continueToNextScreen: a push message, a
        // check-in visit, or a start action with its serialized ReviewEvent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pushMessage = extras.getString("com.weldaza.fma.messaging.EXTRA_MESSAGE");
            if (pushMessage != null) {
                // Tracked here once per creation; onResume tracks a separate event on every resume
                // while pushMessage is set.
                AnalyticsTracker.getInstance().trackEventArgs("(Notifications) | Tapped through notification");
            }
            checkInVisit = extras.getParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
            startAction = extras.getString("StartAction");

            // The review JSON is parsed only for this start action, so continueToNextScreen tests
            // startAction before it reads reviewEvent.
            if("visitReview".equals(startAction)) {
                String reviewJson = extras.getString("ReviewEvent");
                reviewEvent = JsonUtils.fromJson(reviewJson,ReviewEvent.class);
            }
        }

        signInPresenter = new LoginPresenter(session, this, this);
        // savedInstanceState is null on a fresh launch and holds the previous state after the
        // activity is recreated; both presenters restore from it.
        signInPresenter.restoreState(savedInstanceState);

        autoLoginPresenter = new SiteInfoLoader(session, this);
        autoLoginPresenter.restoreState(savedInstanceState);

        AnalyticsTracker.getInstance().trackEventArgs("(Application) | Launched application",
                "App_Version", "4.2.9");
    }

    private boolean checkPlayServices() {
        // Any result other than SUCCESS shows a dismissible message and returns false;
        // user-resolvable problems get the disabled-notifications text and all others get the
        // unsupported text.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                showMessageDialog(R.string.gcm_disabled_notifications);
            } else {
                showMessageDialog(R.string.gcm_unsupported_notifications);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending requests so their listeners do not drive dialogs or navigation while
        // the activity is paused; each onResume starts the chain again.
        if (userRequest != null) {
            userRequest.cancel();
        }

        if (gymInfoRequest != null) {
            gymInfoRequest.cancel();
        }

        signInPresenter.detachListener();
        autoLoginPresenter.cancelRequests();

        // Clears the logout callback while paused; onResume installs it again.
        SessionManager.setLogoutCallback(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(pushMessage != null) {
            AnalyticsTracker.getInstance().trackEvent("LaunchedFromNotification");
        }

        // While the activity is resumed, a logout reported by SessionManager clears the cached
        // client on the session.
        SessionManager.setLogoutCallback(new TaskCallback<String>() {
            @Override
            public void onTaskComplete(String result) {
                session.setClient(null);
            }
        });

        // Starts the launch chain on every resume, so returning to this activity runs fetchUser
        // again.
        requestNotificationPermission();
    }

    private void showMessageDialog(int res) {
        // Shows a message that the user can turn off through the given preference key; its dismiss
        // handler continues the launch with fetchUser, even after a Play services failure.
        dialogHelper.showDismissibleMessage(R.string.sorry, res, "SplashActivity.DONT_SHOW_AGAIN_PREF",
                dialog -> fetchUser());
    }

    private void fetchUser() {
        // Sends the owner id, the version name and the version code so the server can say whether
        // this build is enabled, deprecated or obsolete.
        userRequest = new CheckUserRequest(
                AppSettings.ownerId,
                "v4.2.9",
                Application.versionCode,
                new Response.Listener<CheckUser>() {
                    @Override
                    public void onResponse(CheckUser checkUser) {
                        // Without server settings, a WapGlobalSettings with all three flags false
                        // is stored, so the session always has global settings after a response.
                        if (checkUser.getSettings() != null) {
                            session.setGlobalSettings(checkUser.getSettings());
                        } else {
                            // Fall back to default settings
                            WapGlobalSettings globalSettings = new WapGlobalSettings(false, false, false);
                            session.setGlobalSettings(globalSettings);
                        }

                        // The checks run in a fixed order (disabled, deprecated, obsolete, then
                        // normal), so a build flagged both deprecated and obsolete gets the
                        // optional-update path.
                        if (!checkUser.isEnabled()) {
                            // Builds a local InitResponse with status API_USER_DISABLED, so
                            // handleInitResponse shows the service-unavailable dialog that exits
                            // the app.
                            InitResponse initResponse = new InitResponse();
                            initResponse.setStatus(InitResponse.Status.API_USER_DISABLED);

                            // clear gym info
                            session.setGymInfo(null);
                            handleInitResponse(initResponse);

                        } else if (checkUser.isVersionDeprecated()) {
                            showUpdateRecommendedDialog();
                        } else if (checkUser.isVersionObsolete()) {
                            showUpdateRequiredDialog();
                        } else {
                            // Continue as usual
                            fetchGymInfo();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // clear gym info
                        session.setGymInfo(null);
                        showError(error);
                    }
                });

        userRequest.addToQueue();
    }

    private void fetchGymInfo() {
        gymInfoRequest = new InitRequest(
                AppSettings.ownerId,
                new Response.Listener<InitResponse>() {
                    @Override
                    public void onResponse(InitResponse initResponse) {
                        // Cached gym info is cleared on success too, the same as on both error
                        // paths, before the response is handled.
                        session.setGymInfo(null);

                        handleInitResponse(initResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // clear gym info
                        session.setGymInfo(null);
                        showError(error);
                    }
                });

        gymInfoRequest.addToQueue();
    }

    @Override
    public void onLoginStarted() {
        // Do nothing
    }

    @Override
    public void onLoginFinished() {
        // Gets a token for the engage user, clears the stored user, keeps the new token, and
        // restarts site loading, which reports back through onUpdated and onLoaded.
        RequestManager
                .getInstance()
                .getTokenService()
                .loginAsEngageUser(new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token newToken) {
                        SessionManager.setUser(null);
                        SessionManager.setAccessToken(newToken);

                        autoLoginPresenter.startLoading();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(error);
                    }
                });

    }

    @Override
    public void onLoginRequested() {

    }

    protected void handleInitResponse(InitResponse initResponse) {
        // Stores the gym list on the session singleton before looking at the status.
        Session.getInstance(this).setGyms(initResponse.getGyms());

        switch (initResponse.getStatus()) {
            // With exactly one gym, its id becomes the selected site, so routeToGymSelection finds
            // a site id and requests client info.
            case HAS_EXACTLY_A_GYM:
                String siteId = initResponse.getGyms().get(0).getId();
                session.setSiteId(siteId);
                routeToGymSelection();
                break;
            case HAS_MANY_GYMS:
                // With several gyms, any site id already stored decides whether client info is
                // requested or site selection follows.
                routeToGymSelection();
                break;
            case NO_GYMS_AVAILABLE:
                // Both the no-gyms status and the disabled status show a service-unavailable
                // dialog whose button finishes the activity.
                dialogHelper.showServiceUnavailableDialog(createExitListener());
                break;
            case API_USER_DISABLED:
                dialogHelper.showServiceUnavailableDialog(createExitListener());
                break;
        }
    }

    private void routeToGymSelection() {
        String siteId = session.getSiteId();
        // With a stored site, the client request answers in onClientResult, which starts loading;
        // without one, continueToNextScreen sends the user to site selection.
        if (siteId != null) {
            autoLoginPresenter.requestClientInfo(siteId);

        } else {
            continueToNextScreen();
        }
    }

    @Override
    public void onCredentialsRequired(String email) {
        // A null email gets a plain message, and otherwise the account-exists dialog is shown; in
        // both cases the click continues with onLoginFinished.
        if (email == null) {
            dialogHelper.showMessage(R.string.dialog_account_already_exists_username_title,
                    R.string.dialog_account_already_exists_username_message,
                    dialog -> onLoginFinished()
            );
        } else {
            DialogHelper.showAccountExistsDialog(this,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            onLoginFinished();
                        }
                    },
                    true);
        }
    }

    @Override
    public void onLoaded(Session session) {
        continueToNextScreen();
    }

    private void showUpdateRecommendedDialog() {
        // When UpdatePrompt says not to prompt, the launch goes straight on to fetchGymInfo.
        if (UpdatePrompt.shouldShow(this)) {
            dialogHelper.showUpdateRecommendedDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button opens the store listing and the negative one continues
                    // the launch; any other button does nothing.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            openPlayStore();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            fetchGymInfo();
                            break;
                    }
                }
            });
        } else {
            fetchGymInfo();
        }
    }

    private void showUpdateRequiredDialog() {
        dialogHelper.showUpdateRequiredDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; unlike the recommended-update dialog, no branch
                // here calls fetchGymInfo.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    openPlayStore();
                }
            }
        });
    }

    private void openPlayStore() {
        // Builds a market URI from the package name; Locale.US keeps the formatting independent of
        // the device locale.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, "market://details?id=%1$s", Application.packageName)));

        // If no installed app can open the market URI, the failure is logged and the activity
        // finishes.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            return;
        } else {
            core.logging.Logger.log("No Intent available to handle action", new Object[0]);
            finish();
            return;
        }
    }

    private void continueToNextScreen() {
        User user = SessionManager.getUser();
        // Registers for push with the current user id, or with an empty string when no user is
        // stored.
        PushRegistration.register(this, user == null ? "" : String.valueOf(user.getId()), false);
        // Geofence registration is started by a broadcast to the receiver, and only when
        // geofencing is enabled.
        if (GeofenceUtils.INSTANCE.isGeofencingEnabled(this)) {
            Intent intent = new Intent(this, GeofenceRegistrationReceiver.class);
            intent.setAction(GeofenceRegistrationReceiver.registerAction);
            sendBroadcast(intent);
        }
        // Passing false selects the slide-out animation; routing waits for the animation's end
        // callback.
        animateWatermark(false, new Runnable() {
            @Override
            public void run() {
                // Routing order: with no site, go to site selection; otherwise a push message
                // opens notifications, then a check-in visit opens the list with that visit, then
                // a matching review opens My Classes, and anything else opens the main screen.
                if (session.getSiteId() == null) {
                    NavigationTargets.startSiteSelection(SplashActivity.this);
                } else {
                    if (pushMessage != null) {
                        NavigationTargets.startMain(SplashActivity.this, NotificationFragment.class.getName());
                    } else if (checkInVisit != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN", checkInVisit);
                        NavigationTargets.startMainWithArguments(SplashActivity.this.getApplication(), BaseListFragment.class.getName(), bundle);
                    }
                    else if ("visitReview".equals(startAction)
                        && SessionManager.getUser() != null
                        && SessionManager.getUser().getId() == reviewEvent.getUserId()
                        && Application.getInstance().getCredentialsManager().getMasterLocationId() == reviewEvent.getMasterLocationId()) {

                        Bundle bundle = new Bundle();
                        bundle.putString("ReviewEvent",JsonUtils.toJson(reviewEvent));
                        NavigationTargets.startMainWithArguments(SplashActivity.this.getApplication(), MyClassesFragment.class.getName(), bundle);

                    }
                    else {
                        NavigationTargets.startMain(SplashActivity.this.getApplication(), null);
                    }
                }
            }
        });

    }

    private void animateWatermark(boolean affectsLayout, final Runnable callback) {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Flips visibility state at the start; from the initial false it becomes true, so
                // onAnimationEnd sets the watermark to GONE.
                watermarkHidden = !watermarkHidden;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                watermarkView.setVisibility(watermarkHidden ? View.GONE : View.VISIBLE);
                // The callback runs only after the animation ends, which is what lets navigation
                // wait for the slide-out.
                if (callback != null) {
                    callback.run();
                }
            }
        };

        // affectsLayout picks the direction here; both slide methods are called with false, so
        // they use the platform's medium animation time rather than 1 ms.
        if (affectsLayout) {
            slideWatermarkIn(watermarkView, false, animationListener);
        } else {
            slideWatermarkOut(watermarkView, false, animationListener);
        }
    }

    private void slideWatermarkOut(View watermarkView, boolean affectsLayout, Animation.AnimationListener animationListener) {
        Resources res = this.getResources();
        // Moves the view from its place down by twice its height; a 100 px watermark ends 200 px
        // lower, and a view not yet laid out (height 0) does not move.
        TranslateAnimation translation = new TranslateAnimation(
                0, 0,
                0, watermarkView.getHeight() * 2
        );
        translation.setInterpolator(new DecelerateInterpolator());
        translation.setDuration(affectsLayout ? 1 : res.getInteger(android.R.integer.config_mediumAnimTime));
        translation.setAnimationListener(animationListener);
        watermarkView.startAnimation(translation);
    }

    private void slideWatermarkIn(View watermarkView, boolean affectsLayout, Animation.AnimationListener animationListener) {
        Resources res = this.getResources();
        // The reverse of the slide-out: it starts twice the view's height below and moves back to
        // its place.
        TranslateAnimation translation = new TranslateAnimation(
                0, 0,
                watermarkView.getHeight() * 2, 0
        );
        translation.setInterpolator(new DecelerateInterpolator());
        translation.setDuration(affectsLayout ? 1 : res.getInteger(android.R.integer.config_mediumAnimTime));
        translation.setAnimationListener(animationListener);
        watermarkView.startAnimation(translation);
    }

    @Override
    public void onAuthFailed(String eMessage) {
        // Do nothing
    }

    @Override
    public void onAccountConverted(final String username, final String password, final EngageUser upgradedUser) {
        // Any click dismisses the dialog first. Positive converts the account, and any other
        // button asks a second time: positive on that dialog converts, and every other answer
        // continues with onLoginFinished.
        DialogHelper.showAccountUpgradeDialog(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        signInPresenter.convertToConnectAccount(username, password, upgradedUser);
                        break;

                    default:
                        SparseArray buttons = DialogHelper.createButtonLabels(getString(R.string.account_upgrade_decline_title),
                                getString(R.string.account_upgrade_accept_title), null);

                        dialogHelper.showButtonDialog(getString(R.string.dialog_are_you_sure_title),
                                getString(R.string.account_upgrade_prompt_second_time),
                                buttons,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                signInPresenter.convertToConnectAccount(username, password, upgradedUser);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE: //DO NOT upgrade
                                            default:
                                                onLoginFinished();
                                                break;

                                        }
                                    }
                                });


                        break;
                }
            }
        });
    }

    @Override
    public void onAlreadyLinked(Exception e) {
        // Do nothing
    }

    @Override
    public void onConnectRequired(final String username, String password, final EngageUser user) {

        // Positive takes the typed password, stores it on the user and converts the account with
        // it; negative and any other button dismiss the dialog and continue with onLoginFinished.
        UpdatePasswordFragmentDialog passwordDialog = new UpdatePasswordFragmentDialog();
        passwordDialog.setOnButtonClickListener((dlg, which) -> {
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String pw = dlg.getPasswordText().toString();
                    user.setPassword(pw);
                    signInPresenter.convertToConnectAccount(username,pw, user );
                    dlg.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dlg.dismiss();
                    onLoginFinished();
                    break;
                default:
                    dlg.dismiss();
                    onLoginFinished();
                    break;
            }

        });
        passwordDialog.show(getSupportFragmentManager(), "UpdatePasswordFragmentDialog");
    }

    @Override
    public void onConversionRequired(String username, String password) {
        // Only a continue label is supplied, and any click on the dialog continues with
        // onLoginFinished.
        SparseArray buttons = DialogHelper.createButtonLabels(getString(R.string.button_continue),
                null, null);
        dialogHelper.showButtonDialog(getString(R.string.username_email_address_donotexist_title),
                getString(R.string.username_email_address_donotexist),
                buttons,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onLoginFinished();
            }
        });
    }

    @Override
    public void onUserResult(User user, Exception exception) {
        // On an error, falls back to the same engage-user token flow as onLoginFinished; on
        // success, starts the presenter's login.
        if (exception != null) {
            RequestManager
                    .getInstance()
                    .getTokenService()
                    .loginAsEngageUser(new Response.Listener<Token>() {
                        @Override
                        public void onResponse(Token newToken) {
                            SessionManager.setUser(null);
                            SessionManager.setAccessToken(newToken);

                            autoLoginPresenter.startLoading();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(error);
                        }
                    });
        } else {
            signInPresenter.login();
        }
    }

    @Override
    public void onUserConflict(User user, String password) {
        // Shows the username that was created, and confirming starts a username and password login
        // with it and the original password.
        dialogHelper.showConfirmation(getString(R.string.conversion_success_title),
                getString(R.string.conversion_username_created_email, user.getUsername()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signInPresenter.startUsernamePasswordLogin(user.getUsername(), password);
                    }
                }
        );
    }

    @Override
    public void onClientResult(Client client, Exception e) {
        // Loading starts whether or not a client came back or an error occurred.
        autoLoginPresenter.startLoading();
    }

    @Override
    public void onUpdated(Session session) {

        GymInfo gymInfo = session.getGymInfo();

        // Only a gym whose settings enable Android goes on to resumeOrLogin; otherwise the site id
        // is cleared, so continueToNextScreen sends the user to site selection.
        if(gymInfo != null &&
                (gymInfo.getSettings() != null && gymInfo.getSettings().isAndroidEnabled())) {
            signInPresenter.resumeOrLogin();
        }
        else {
            session.setSiteId(null);
            continueToNextScreen();
        }
    }

    private DialogInterface.OnClickListener createExitListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the splash screen; used by the error and service-unavailable dialogs.
                finish();
            }
        };
    }

    private void requestNotificationPermission() {
        // If Play services are missing, nothing more happens here and the launch continues from
        // that message's dismiss handler.
        if (checkPlayServices()) {

            String userId = "";
            User user = SessionManager.getUser();
            if (user != null) {
                userId = String.valueOf(user.getId());
            }

            final String callbackUserId = userId;

            SharedPreferences preferences = getSharedPreferences("FMAPref", MODE_PRIVATE);
            // The flag lives in the private "FMAPref" preferences and is set by any click on the
            // dialog, so the permission question is asked only once.
            boolean shown = preferences.getBoolean("SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION", false);
            // If this is our first time running, then ask user for notification permission
            if (!shown) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences preferences = getSharedPreferences("FMAPref", MODE_PRIVATE);
                        preferences.edit().putBoolean("SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION", true).apply();
                        boolean allowNotification = true;
                        // Positive registers for push with the captured user id; any other button
                        // unregisters and records notifications as off.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                AnalyticsTracker.getInstance().trackEvent("PushNotificationAccepted");
                                PushRegistration.register(SplashActivity.this, callbackUserId, true);
                                break;
                            default:
                                AnalyticsTracker.getInstance().trackEvent("PushNotificationDenied");
                                PushRegistration.unregister(SplashActivity.this);
                                allowNotification = false;
                                break;
                        }
                        // Store settings for notification
                        PreferenceManager.getDefaultSharedPreferences(SplashActivity.this)
                                .edit()
                                .putBoolean(getString(R.string.preference_key_notification), allowNotification)
                                .apply();

                        // The launch continues only after the user answers the dialog.
                        fetchUser();
                    }
                };
                dialogHelper.showNotificationPermissionDialog(listener);
            } else {
                fetchUser();
            }
        }
    }
}
