/*
 * Shows the signed-in client's account screen by gathering profile, balance, unpaid-visit, program
 * and client-service data in parallel, then building one adapter from it. loadData starts four
 * loaders and waits on loadLatch, whose four slots stand for programs with client services,
 * balances with visits, the user's region, and the user. A second latch, balanceLatch, holds the
 * region lookup back until both the country list and the balance call have reported. A background
 * thread waits for loadLatch and then runs buildAccountItems on the UI thread. CheckoutController
 * callbacks feed balances and payment configuration, and the Facebook callbacks link a Facebook
 * login to the existing account.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.PaymentUtils;
import core.common.sales.api.model.util.DecimalUtils;
import app.session.SessionManager;
import app.api.request.RequestManager;
import core.logging.Logger;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.CheckoutController;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.soap.client.requests.GetClientServicesRequest;
import com.weldaza.fma.soap.client.requests.GetClientVisitsRequest;
import com.weldaza.fma.soap.client.requests.GetProgramsRequest;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAccountItem;
import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ClientBalanceItem;
import com.weldaza.fma.model.views.MyAccountItem;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CartState;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.BaseListAdapter;
import com.weldaza.fma.views.adapters.MyAccountAdapter;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.domain.ThirdPartyProviderSignUpModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Shows the client's account: profile, balance, unpaid classes and pricing options
 */
public class MyAccountFragment extends VerifiedGateFragment implements CheckoutController.PaymentConfigListener, CheckoutController.AccountListener, RetainedFragment.Retainable {

    /**
     * Each in-flight request is kept so a reload can cancel the previous one before issuing
     * another, and so onPause can cancel all of them.
     */
    private Request<WorldRegionCountry[]> countriesRequest;
    private Request<WorldRegionProvince[]> provincesRequest;
    private GetClientServicesRequest clientServicesRequest;
    private GetProgramsRequest programsRequest;
    private GetClientVisitsRequest visitsRequest;

    /**
     * Cached across reloads: once non-empty, loadCountries skips the network and just counts down
     * balanceLatch.
     */
    private Set<WorldRegionCountry> countries;

    private Session account;
    private CheckoutController viewModel;

    private WorldRegionCountry country;
    private WorldRegionProvince province;

    /**
     * These lists are reused rather than replaced, so the responses clear and refill them in
     * place.
     */
    private List<ClientService> clientServices = new ArrayList<>();
    private List<Program> programs = new ArrayList<>();
    private List<Visit> visits = new ArrayList<>();
    /**
     * Restored from the saved bundle in onCreate and filled by onPaymentConfiguration; supplies
     * the credit-account balance when accountBalance is null or zero.
     */
    private CartState savedState;

    /**
     * Null on a fresh start; after a restore it holds the saved value, which defaults to 0.
     */
    private Double accountBalance;
    /**
     * Starts at 4 per load; every success, failure and no-client path of each loader must count
     * down exactly once or the build thread waits forever.
     */
    private CountDownLatch loadLatch;
    /**
     * Starts at 2 per load: one count for the country list and one for the balance call.
     */
    private CountDownLatch balanceLatch;

    /**
     * Receives the result of the email-permission login started from the sync-Facebook button; a
     * successful login goes straight to linkFacebookAccount.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onCancel() {
            ApiException exception = new ApiException(getString(R.string.dialog_facebook_user_cancel));
            getDialogHelper().showError(exception);
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            linkFacebookAccount(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onError(FacebookException exception) {
            getDialogHelper().showError(exception);
        }
    };
    /**
     * Registered with LoginManager in onCreate and fed by onActivityResult, which is how the login
     * result reaches facebookCallback.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Takes the user slot of loadLatch; it counts down on success, on error and when nobody is
     * logged in.
     */
    private void loadUser() {
        if (SessionManager.isLoggedIn()) {
            RequestManager
                    .getInstance()
                    .getUserService()
                    .getUser(
                            user -> {
                                SessionManager.setUser(user);
                                // The sync result is ignored; only the fetched user matters to
                                // this screen.
                                RequestManager.getInstance().getUserService().syncUser(response -> {}, error -> {});
                                loadLatch.countDown();
                            },
                            error -> loadLatch.countDown()
                    );
        } else {
            loadLatch.countDown();
        }
    }

    /**
     * Takes both the balances/visits slot of loadLatch and the balance slot of balanceLatch; with
     * a client, these are released by the CheckoutController callbacks instead.
     */
    private void loadUnpaidClasses() {
        if (!account.hasClient()) {
            if (visits != null) {
                visits.clear();
            }
            loadLatch.countDown();
            balanceLatch.countDown();
            return;
        }

        viewModel.loadAccountBalances();
    }

    /**
     * Second half of the programs slot of loadLatch, called only after programs arrive.
     */
    private void loadClientServices() {
        if (clientServicesRequest != null) {
            clientServicesRequest.cancel();
        }

        if (!account.hasClient()) {
            if (clientServices != null) {
                clientServices.clear();
            }
            loadLatch.countDown();
            return;
        }

        // The window runs from two months before now up to now.
        Calendar startDate = new GregorianCalendar();
        startDate.add(GregorianCalendar.MONTH, -2);
        final Date start = startDate.getTime();

        final Date end = Calendar.getInstance().getTime();

        // Copies the ids of the programs just loaded into the request; an empty program list
        // yields an empty array.
        int[] programIds = new int[programs.size()];
        for (int i = 0; i < programs.size(); i++) {
            programIds[i] = programs.get(i).getId();
        }
        clientServicesRequest = new GetClientServicesRequest(start, end, programIds, null, false,
                error -> {
                    clientServicesRequest = null;
                    loadLatch.countDown();
                },
                response -> {
                    clientServicesRequest = null;
                    if (response.isSuccess()) {
                        clientServices.clear();
                        clientServices.addAll(response.getClientServices());
                        Collections.sort(clientServices, GetClientServicesResponse.getSaleItemComparatorByDate());
                    }
                    loadLatch.countDown();
                });
        clientServicesRequest.enqueue();
    }

    /**
     * Called from onBalancesLoaded and counts down the balances/visits slot of loadLatch; covers
     * the last six months.
     */
    private void loadVisits() {
        if (visitsRequest != null) {
            visitsRequest.cancel();
        }

        Calendar startDate = new GregorianCalendar();
        startDate.add(GregorianCalendar.MONTH, -6);
        final Date start = startDate.getTime();

        final Date end = Calendar.getInstance().getTime();

        visitsRequest = new GetClientVisitsRequest(start, end, true,
                error -> {
                    visitsRequest = null;
                    visits.clear();
                    loadLatch.countDown();
                },
                response -> {
                    visitsRequest = null;
                    // Cleared on both outcomes, so a failed reload shows no unpaid classes instead
                    // of stale ones.
                    visits.clear();
                    if (response.isSuccess()) {
                        List<Visit> visitRecords = response.getVisits();
                        // The visits are sorted with the response's date comparator and then
                        // reversed, so they appear in the opposite of that comparator's order.
                        Collections.sort(visitRecords, GetVisitsResponse.getVisitComparatorByDate());
                        Collections.reverse(visitRecords);
                        visits.addAll(visitRecords);
                    }
                    loadLatch.countDown();
                });
        visitsRequest.enqueue();
    }

    /**
     * Holds the programs slot of loadLatch until loadClientServices finishes. Only a successful
     * response chains into that call, so every other path counts down here.
     */
    private void loadPrograms() {
        if (programsRequest != null) {
            programsRequest.cancel();
        }

        if (!account.hasClient()) {
            if (programs != null) {
                programs.clear();
            }

            // Client services are tied to program ids, so they are cleared as well when there is
            // no client.
            if (clientServices != null) {
                clientServices.clear();
            }

            loadLatch.countDown();
            return;
        }

        programsRequest = new GetProgramsRequest(false,
                error -> {
                    if (programs != null) {
                        programs.clear();
                    }

                    programsRequest = null;
                    loadLatch.countDown();
                },
                response -> {
                    programsRequest = null;
                    if (response.isSuccess()) {
                        programs.clear();
                        programs.addAll(response.getPrograms());

                        // Client Services depend on the program IDs, so start them when they arrive
                        loadClientServices();
                    } else {
                        loadLatch.countDown();
                    }
                });
        programsRequest.enqueue();
    }

    /**
     * Takes the country slot of balanceLatch, counting down from the cache, the success callback
     * or the error callback.
     */
    private void loadCountries() {
        if (countriesRequest != null) {
            countriesRequest.cancel();
        }

        if (countries != null && countries.size() > 0) {
            balanceLatch.countDown();
            return;
        }

        countriesRequest = RequestManager
                .getInstance()
                .getUserService()
                .getCountries(
                        countries -> {
                            MyAccountFragment.this.countries = new HashSet<>(Arrays.asList(countries));
                            balanceLatch.countDown();
                        },
                        error -> balanceLatch.countDown()
                );
    }

    /**
     * Takes the region slot of loadLatch. Each exit of the worker thread counts down once,
     * including the interrupt, a missing country or state, no matching country, and both province
     * callbacks.
     */
    private void loadRegion() {
        // Load the countries, then look up the user's province
        loadCountries();

        // Runs on its own thread because it blocks on balanceLatch, which is released by the
        // countries call and the balance callbacks.
        new Thread(() -> {
            try {
                balanceLatch.await();
            } catch (InterruptedException e) {
                Logger.log("Caught InterruptedException waiting to begin province request");
                // The region slot is still released so the build thread is not left waiting; the
                // interrupt flag is then restored.
                loadLatch.countDown();
                Thread.currentThread().interrupt();
                return;
            }

            User user = SessionManager.getUser();
            String countryName = user == null ? null : user.getCountry();
            String provinceName = user == null ? null : user.getState();
            if (countryName == null || countryName.isEmpty() ||
                    provinceName == null || provinceName.isEmpty()) {
                loadLatch.countDown();
                return;
            }

            if (countries != null) {
                for (WorldRegionCountry retrievedCountry : countries) {
                    // The user's stored country matches either a country code or a country name;
                    // the first match wins.
                    if (retrievedCountry.getCode().equals(countryName) || retrievedCountry.getName().equals(countryName)) {
                        country = retrievedCountry;
                        break;
                    }
                }
            }

            if (country == null) {
                Logger.log("Couldn't identify user's country");
                loadLatch.countDown();
                return;
            }

            // Cancel any earlier province request
            if (provincesRequest != null) {
                provincesRequest.cancel();
            }
            provincesRequest = RequestManager
                    .getInstance()
                    .getUserService()
                    .getProvinces(
                            country,
                            provinces -> {
                                for (int idx = 0; idx < provinces.length; idx++) {
                                    // Provinces are matched by code only; if none matches,
                                    // province keeps its previous value.
                                    if (provinces[idx].getCode().equals(provinceName)) {
                                        province = provinces[idx];
                                        break;
                                    }
                                }
                                loadLatch.countDown();
                            },
                            error -> loadLatch.countDown()
                    );
        }).start();
    }

    /**
     * Builds the account items that are shown in the adapter
     */
    private void buildAccountItems() {
        // Runs on the UI thread once loadLatch reaches zero and reads the lists and fields the
        // loaders filled. Profile editing stays off when gym settings are missing.
        final GymSettings gymSettings = account.getGymInfo() != null ? account.getGymInfo().getSettings() : null;
        final Client client = account.getClient();
        final boolean showEdit = gymSettings != null ? gymSettings.getAllowEditProfile() : false;

        final List items = new ArrayList<>();

        final List accountItems = MyAccountItem.createList(clientServices, MyAccountItem.MyAccountType.AccountService);

        if (SessionManager.getUser() != null) {
            final ClientAccountItem clientAccountItem = new ClientAccountItem();
            clientAccountItem.setMboUser(SessionManager.getUser());
            // Both listeners cast the host activity to MainNavigationActivity to navigate.
            clientAccountItem.setMemberShipCardOnClickListener(v -> ((MainNavigationActivity) getActivity()).navigateTo(NavigationTargets.memberCard()));
            clientAccountItem.setSyncFacebookOnClickListener(v -> {
                getDialogHelper().showFacebookLinkConfirmation((dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                            // An existing unexpired token that already has the email permission is
                            // linked directly. Otherwise a login asking for email starts, and its
                            // result comes back through onActivityResult to facebookCallback.
                            if (currentAccessToken != null && !currentAccessToken.isExpired() &&
                                    currentAccessToken.getPermissions().contains("email")) {
                                linkFacebookAccount(currentAccessToken.getToken());
                            } else {
                                LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
                            }
                            break;
                        default:
                            break;
                    }
                });
            });

            if (showEdit) {
                clientAccountItem.setClientEditOnClickListener(v -> ((MainNavigationActivity) getActivity()).navigateTo(NavigationTargets.editProfile()));
            }

            final MyAccountItem<ClientAccountItem> myAccountItem = new MyAccountItem<>();
            myAccountItem.setData(clientAccountItem);
            myAccountItem.setType(MyAccountItem.MyAccountType.ClientInfo);
            items.add(myAccountItem);
        }

        if (client != null) {
            final ClientBalanceItem clientBalanceItem = new ClientBalanceItem();
            // A zero balance counts as unknown. For example, a balance restored as 0.0 falls
            // through to the credit-account payment method; if that method's balance is 12.50, the
            // item shows 12.5. With no such method or no balance, it shows 0.
            if (accountBalance != null && accountBalance != 0) {
                clientBalanceItem.setBalance(accountBalance);
            } else {
                PaymentMethod creditAccount = PaymentUtils.findAccountMethod(savedState.getPaymentMethods());
                BigDecimal balance = BigDecimal.ZERO;
                if (creditAccount != null && creditAccount.getBalance() != null) {
                    balance = creditAccount.getBalance();
                }
                clientBalanceItem.setBalance(DecimalUtils.toDouble(balance));
            }

            // The same visits list the loader refills is passed in.
            clientBalanceItem.setUnpaidClasses(visits);

            final MyAccountItem<ClientBalanceItem> myAccountItem = new MyAccountItem<>();
            myAccountItem.setData(clientBalanceItem);
            myAccountItem.setType(MyAccountItem.MyAccountType.BalanceInfo);
            items.add(myAccountItem);
        }
        // Item order: profile (only when a user is in the session), then balance (only when a
        // client exists), then the client services.
        items.addAll(accountItems);

        // Tapping an item with extra data shows those entries in a plain list dialog titled for
        // unpaid classes; the resolved province is handed to the adapter.
        final BaseListAdapter adapter =
                new MyAccountAdapter(getActivity(), account, items, extra -> {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(R.string.profile_myaccount_unpaid_classes);
                    dialog.setItems(extra, null).show();
                }, province);

        // The pricing-options section title is set only when there are no client services.
        if (clientServices.size() == 0) {
            adapter.setSectionTitles(
                    new String[]{getString(R.string.profile_myaccount_pricing_options)}
            );
        }

        setAdapter(adapter);
        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    /**
     * Used for the first load and for pull-to-refresh. It shows a blocking progress dialog when no
     * adapter exists yet, or the refresh indicator otherwise.
     */
    @Override
    protected void loadData() {
        if (getAdapter() == null) {
            getDialogHelper().showProgress();
        } else {
            setRefreshing(true);
        }

        // Both latches must exist before any loader starts, because loaders count them down and
        // loadRegion's thread waits on balanceLatch.
        loadLatch = new CountDownLatch(4);
        balanceLatch = new CountDownLatch(2);

        loadPrograms();
        loadUnpaidClasses();
        loadRegion();
        loadUser();

        // Waits off the UI thread. If interrupted, it still goes on to build; if the fragment has
        // left its activity by then, nothing is built.
        new Thread(() -> {
            try {
                loadLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(MyAccountFragment.this::buildAccountItems);
        }).start();
    }

    // region LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session supplies client, site and gym data to the loaders and the adapter.
        account = getApp().getCredentialsManager();

        FacebookSdk.sdkInitialize(Application.getInstance().getApplicationContext());
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        savedState = CartState.fromBundle(savedInstanceState);
        // Without a saved bundle the balance stays null, so buildAccountItems falls back to the
        // payment method balance.
        accountBalance = savedInstanceState != null ? savedInstanceState.getDouble(".SAVED_INSTANCE_STATE_ACCOUNT_BALANCE", 0) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_myaccount, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The controller is released and every pending request is cancelled; onResume attaches the
        // listeners again.
        viewModel.release();

        if (getAdapter() != null) setAdapter(null);

        if (programsRequest != null) {
            programsRequest.cancel();
            programsRequest = null;
        }
        if (clientServicesRequest != null) {
            clientServicesRequest.cancel();
            clientServicesRequest = null;
        }
        if (visitsRequest != null) {
            visitsRequest.cancel();
            visitsRequest = null;
        }
        if (countriesRequest != null) {
            countriesRequest.cancel();
            countriesRequest = null;
        }
        if (provincesRequest != null) {
            provincesRequest.cancel();
            provincesRequest = null;
        }

        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onResume() {
        // Listeners are set on every resume, before the superclass resumes, pairing with the
        // release in onPause.
        viewModel.setPaymentConfigListener(this);
        viewModel.setAccountListener(this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cart state and balance are saved, with a null balance stored as 0.0.
        outState.putBundle(CartState.BUNDLE_KEY, savedState.toBundle());
        outState.putDouble(".SAVED_INSTANCE_STATE_ACCOUNT_BALANCE", accountBalance == null ? 0.0 : accountBalance);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A controller handed back through restoreRetained is kept; a new one is made only when
        // none was retained.
        if (viewModel == null) {
            viewModel = new CheckoutController();
        }
    }

    // endregion

    // region RETAINED

    @Override
    public Map<String, Object> getRetainedObjects() {
        // The controller is stored under its class's simple name, the same key restoreRetained
        // reads.
        HashMap<String, Object> map = new HashMap<>();
        if (viewModel != null) {
            map.put(viewModel.getClass().getSimpleName(), viewModel);
        }
        return map;
    }

    @Override
    public void restoreRetained(Map<String, Object> retained) {
        viewModel = (CheckoutController) retained.get(CheckoutController.class.getSimpleName());
    }

    // endregion

    // region VERIFIED GATE

    @Override
    protected boolean requiresVerification() {
        // This screen opens without verification.
        return false;
    }

    // endregion

    // region ON ACTIVITY RESULT

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is what delivers Facebook login results to facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // endregion

    // region CHECKOUT PRESENTER CALLBACKS

    @Override
    public void onAccountError(Exception error) {
        // A balance failure releases both the balances/visits slot and the balance slot, since
        // loadVisits will not run.
        loadLatch.countDown();
        balanceLatch.countDown();
    }

    @Override
    public void onBalancesLoaded(GetClientAccountBalancesResponse response) {
        // The balance slot is released first, then the visits request takes over the
        // balances/visits slot of loadLatch.
        balanceLatch.countDown();

        accountBalance = response.getClient().getAccountBalance();
        loadVisits();
    }

    @Override
    public void onVisitsError(Exception value) {
        // Counts down both latches.
        loadLatch.countDown();
        balanceLatch.countDown();
    }

    @Override
    public void onPaymentConfiguration(PaymentConfiguration config) {
        // The payment methods stored here are what buildAccountItems reads when falling back to
        // the credit-account balance.
        savedState.setPaymentConfiguration(config);
        savedState.setPaymentMethods((ArrayList<PaymentMethod>) config.getPaymentMethods());
        viewModel.loadPaymentMethods();
    }

    // endregion

    // region FACEBOOK

    protected void linkFacebookAccount(String accessToken) {
        // Does nothing without a session token. On either outcome the progress dialog is hidden,
        // and the same analytics event is recorded with its Error flag set to true only in the
        // error callback.
        if (SessionManager.getToken() != null) {
            getDialogHelper().showProgress();
            String domain = account.getSite().getSiteid();
            Token token = SessionManager.getToken();
            RequestManager.getInstance().getUserService().linkProvider(domain, token,
                    ThirdPartyProviderSignUpModel.TypeEnum.FACEBOOK, accessToken,
                    response -> {
                        getDialogHelper().hideProgress();

                        if (response.isSuccess()) {
                            getDialogHelper().showMessage(getString(R.string.profile_link_facebook_success), null);

                            AnalyticsTracker.getInstance().trackEventArgs("(My Info) | Connected Facebook to existing account", new Object[]{"Error", false});
                        } else {
                            ApiException exception = new ApiException(getString(R.string.profile_link_facebook_error));
                            getDialogHelper().showError(exception);
                        }
                    },
                    apiException -> {
                        // Show error dialog
                        getDialogHelper().hideProgress();
                        getDialogHelper().showError(apiException);
                        AnalyticsTracker.getInstance().trackEventArgs("(My Info) | Connected Facebook to existing account", new Object[]{"Error", true});
                    });
        }
    }

    // endregion
}
