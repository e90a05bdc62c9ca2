/*
 * Hosts the studio's screens under a toolbar and a navigation drawer. The drawer is rebuilt from
 * the session on each resume. Picking an entry either replaces the screen in fragment_container
 * after clearing the back stack, starts another activity or target, or logs out. The starting
 * intent can name the first screen and its arguments, and any intent can carry an int result that
 * screens share through getFragmentResult and setFragmentResult. While resumed, the activity
 * registers a logout callback that clears the client, fetches a guest token and returns to the
 * class schedule.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.api.request.RequestManager;
import app.session.SessionManager;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.PrivacyPolicyStore;
import com.weldaza.fma.views.dialogs.PrivacyPolicyDialog;
import com.weldaza.fma.views.adapters.MenuDrawerAdapter;
import com.weldaza.fma.views.fragments.EnrollmentsFragment;
import com.weldaza.fma.views.fragments.MainScheduleFragment;
import com.weldaza.fma.views.fragments.MemberCardFragment;
import com.weldaza.fma.views.fragments.MyAccountFragment;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.fma.views.fragments.PerkvilleSubscribeFragment;
import com.weldaza.fma.views.fragments.PerkvilleVouchersFragment;
import com.weldaza.fma.views.fragments.PosCategoriesFragment;
import com.weldaza.fma.views.fragments.ScheduleClassesFragment;
import com.weldaza.fma.views.fragments.ScheduleFragment;
import com.weldaza.mightypilates.R;

import java.util.ArrayList;

/**
 * The main screen: the studio's screens, chosen from the navigation drawer.
 */
public class MainNavigationActivity extends FMAActivity {

    /**
     * Names the fragment class to show first; without it the class schedule is shown.
     */
    public static final String EXTRA_FRAGMENT = "MainNavigationActivity.EXTRA_FRAGMENT";
    /**
     * A bundle passed as that fragment's arguments; when absent the fragment gets null arguments.
     */
    public static final String EXTRA_ARGUMENTS = "MainNavigationActivity.EXTRA_ARGUMENTS";

    /**
     * Drawer entry ids. onMenuSelected matches the id the list reports for a clicked group against
     * these, so each must stay distinct.
     */
    private static final long MENU_MEMBER = 0;
    private static final long MENU_SCHEDULE = 1;
    private static final long MENU_MY_CLASSES = 2;
    private static final long MENU_MY_ACCOUNT = 3;
    private static final long MENU_BUY = 4;
    private static final long MENU_REWARDS = 5;
    private static final long MENU_MESSAGES = 6;
    private static final long MENU_SETTINGS = 7;
    private static final long MENU_CHANGE_STUDIO = 8;
    private static final long MENU_SIGN_IN = 9;
    private static final long MENU_SIGN_OUT = 10;
    private static final long MENU_APPOINTMENTS = 11;
    private static final long MENU_ENROLLMENTS = 12;
    private static final long MENU_REDEEM = 13;
    private static final long MENU_INVITE = 14;
    private static final long MENU_JOIN_REWARDS = 15;
    private static final long MENU_MY_SCHEDULE = 16;

    private DrawerLayout drawer;
    private MenuDrawerAdapter menuAdapter;
    private int fragmentResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        // The toolbar's navigation button opens the drawer from the start edge.
        toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));

        ExpandableListView menu = findViewById(R.id.left_drawer);
        menuAdapter = new MenuDrawerAdapter(this, new ArrayList<>());
        menu.setAdapter(menuAdapter);
        // Returning true consumes the click, so groups never expand and each entry acts as a plain
        // button.
        menu.setOnGroupClickListener((parent, view, position, id) -> {
            onMenuSelected(id);
            return true;
        });

        // The studio's contact title becomes the screen title only when the session has gym info
        // with a contact.
        GymInfo gymInfo = getApp().getCredentialsManager().getGymInfo();
        if (gymInfo != null && gymInfo.getContact() != null) {
            setTitle(gymInfo.getContact().getTitle());
        }

        readFragmentResult(getIntent());
        // Only on first creation. After recreation the fragment manager restores the shown screen
        // itself, and showing another here would replace it.
        if (savedInstanceState == null) {
            String fragment = getIntent().getStringExtra(EXTRA_FRAGMENT);
            if (fragment != null) {
                showFragment(fragment, getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            } else {
                navigateToDefaultScreen();
            }
        }
        // This runs on every creation, recreation included, and so does the privacy check below.
        getApp().runTutorialUpdate();
        // The dialog is shown on each creation while the store does not report the policy as
        // dismissed.
        if (!PrivacyPolicyStore.isPrivacyPolicyDismissed(this)) {
            new PrivacyPolicyDialog().show(getSupportFragmentManager(), "PrivacyPolicyDialog");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later intent only updates the shared result; it does not change the shown screen, even
        // if it names one.
        readFragmentResult(intent);
    }

    /** A screen that started this one for a result leaves it as the extra "FRAGMENT_TAG_RESULT". */
    private void readFragmentResult(Intent intent) {
        // The current value is the default, so an intent without the extra keeps the earlier
        // result: from 0, an intent carrying 3 sets 3, and a later plain intent leaves 3.
        fragmentResult = intent.getIntExtra("FRAGMENT_TAG_RESULT", fragmentResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so a sign-in or sign-out done in another activity shows in the
        // drawer.
        refreshDrawerMenu();
        // signed out, or logged out by a refused refresh: go on as a guest, with the app's own token
        TaskCallback<String> asGuest = new TaskCallback<String>() {
            @Override
            public void onTaskComplete(String result) {
                // Clearing the client and rebuilding the drawer right away removes the member
                // entries before the guest token arrives.
                getApp().getCredentialsManager().setClient(null);
                refreshDrawerMenu();
                RequestManager.getInstance().getTokenService().loginAsEngageUser(token -> {
                    if (getSupportFragmentManager().isStateSaved()) {
                        return; // the member left meanwhile: asked for again on return, as the token is still missing
                    }
                    SessionManager.setUser(null);
                    SessionManager.setAccessToken(token);
                    navigateToDefaultScreen();
                }, error -> new DialogHelper(MainNavigationActivity.this).showError(error));
            }
        };
        // Registered only while resumed, since onPause removes it. The token check below catches a
        // session lost meanwhile.
        SessionManager.setLogoutCallback(asGuest);
        // the session was lost while another screen was in front
        if (SessionManager.getToken() == null) asGuest.onTaskComplete(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While another activity is in front this one doesn't answer a logout; the null-token
        // check in onResume handles it on return.
        SessionManager.setLogoutCallback(null);
    }

    /** Rebuilds the drawer, for example after the member signed in or out. */
    public void refreshDrawerMenu() {
        Session session = getApp().getCredentialsManager();
        GymInfo gymInfo = session.getGymInfo();
        // The member card hides the photo only when the studio's settings ask for it; missing gym
        // info or settings show the photo.
        boolean hidePhoto = gymInfo != null && gymInfo.getSettings() != null && gymInfo.getSettings().getHideUserPhoto();
        ArrayList<MenuDrawerItem> items = new ArrayList<>();
        // The member card heads the list only for a logged-in member, as do the schedule, classes,
        // account and reward entries below.
        if (SessionManager.isLoggedIn()) {
            items.add(new MenuDrawerItemClient(MENU_MEMBER, SessionManager.getUser(), session.getClient(), hidePhoto,
                    false, v -> showFragment(MemberCardFragment.class.getName())));
        }
        items.add(section(MENU_SCHEDULE, R.string.drawer_schedule, FontAwesomeIcons.fa_calendar));
        items.add(section(MENU_APPOINTMENTS, R.string.drawer_appointments, FontAwesomeIcons.fa_clock_o));
        items.add(section(MENU_ENROLLMENTS, R.string.drawer_enrollments, FontAwesomeIcons.fa_list));
        if (SessionManager.isLoggedIn()) {
            items.add(section(MENU_MY_SCHEDULE, R.string.drawer_my_schedule, FontAwesomeIcons.fa_calendar_check_o));
            items.add(section(MENU_MY_CLASSES, R.string.drawer_my_classes, FontAwesomeIcons.fa_check_square_o));
            items.add(section(MENU_MY_ACCOUNT, R.string.drawer_my_account, FontAwesomeIcons.fa_user));
        }
        items.add(section(MENU_BUY, R.string.drawer_buy, FontAwesomeIcons.fa_shopping_cart));
        if (SessionManager.isLoggedIn()) {
            items.add(section(MENU_REWARDS, R.string.drawer_rewards, FontAwesomeIcons.fa_gift));
            items.add(section(MENU_REDEEM, R.string.pkv_redeem_points, FontAwesomeIcons.fa_ticket));
            items.add(section(MENU_INVITE, R.string.pkv_invite_title, FontAwesomeIcons.fa_user_plus));
            items.add(section(MENU_JOIN_REWARDS, R.string.pkv_subscribe_button, FontAwesomeIcons.fa_star));
        }
        items.add(section(MENU_MESSAGES, R.string.drawer_messages, FontAwesomeIcons.fa_envelope));
        items.add(section(MENU_SETTINGS, R.string.drawer_settings, FontAwesomeIcons.fa_cog));
        // Changing studio is offered only when hasSingleGym reports false.
        if (!getApp().hasSingleGym()) {
            items.add(section(MENU_CHANGE_STUDIO, R.string.drawer_change_studio, FontAwesomeIcons.fa_building));
        }
        // The last entry is sign out when logged in and sign in otherwise, so the two never appear
        // together.
        items.add(SessionManager.isLoggedIn()
                ? section(MENU_SIGN_OUT, R.string.drawer_sign_out, FontAwesomeIcons.fa_sign_out)
                : section(MENU_SIGN_IN, R.string.drawer_sign_in, FontAwesomeIcons.fa_sign_in));
        // The adapter's items are replaced whole, in the order built here.
        menuAdapter.clearItems();
        menuAdapter.addItems(items);
    }

    private MenuDrawerItem section(long id, int title, FontAwesomeIcons icon) {
        return new MenuDrawerItem(MenuDrawerItem.MenuDrawerItemType.section, id, getString(title), icon);
    }

    private void onMenuSelected(long id) {
        // Closed first, for every entry, before the chosen action starts.
        drawer.closeDrawer(GravityCompat.START);
        if (id == MENU_SCHEDULE) {
            navigateToDefaultScreen();
        } else if (id == MENU_APPOINTMENTS) {
            showFragment(ScheduleFragment.class.getName());
        } else if (id == MENU_ENROLLMENTS) {
            showFragment(EnrollmentsFragment.class.getName());
        } else if (id == MENU_MY_SCHEDULE) {
            showFragment(MainScheduleFragment.class.getName());
        } else if (id == MENU_MY_CLASSES) {
            showFragment(MyClassesFragment.class.getName());
        } else if (id == MENU_MY_ACCOUNT) {
            showFragment(MyAccountFragment.class.getName());
        } else if (id == MENU_BUY) {
            showFragment(PosCategoriesFragment.class.getName());
        } else if (id == MENU_REWARDS) {
            showFragment(PerkvilleVouchersFragment.class.getName());
        } else if (id == MENU_REDEEM || id == MENU_INVITE) {
            // Redeem and invite open the same perks target; the flag is true for redeem and false
            // for invite.
            NavigationTargets.openPerks(this, id == MENU_REDEEM);
        } else if (id == MENU_JOIN_REWARDS) {
            showFragment(PerkvilleSubscribeFragment.class.getName());
        } else if (id == MENU_MESSAGES) {
            showFragment(NotificationFragment.class.getName());
        } else if (id == MENU_SETTINGS) {
            showFragment(SettingsFragment.class.getName());
        } else if (id == MENU_CHANGE_STUDIO) {
            NavigationTargets.startSiteSelection(this);
        } else if (id == MENU_SIGN_IN) {
            // Sign-in is a separate activity; when it returns, onResume rebuilds the drawer.
            startActivity(new Intent(this, AuthenticationActivity.class));
        } else if (id == MENU_SIGN_OUT) {
            // The drawer is not rebuilt here; a later refresh, at the latest on the next resume,
            // shows the guest entries.
            SessionManager.logout();
        }
    }

    /** Shows the screen named by its fragment class, in place of the current one. */
    public void showFragment(String fragmentClassName) {
        showFragment(fragmentClassName, null);
    }

    private void showFragment(String fragmentClassName, Bundle arguments) {
        // The fragment factory builds the screen from its class name, so every drawer screen needs
        // a constructor the factory can call, a no-argument one for the default factory.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), fragmentClassName);
        fragment.setArguments(arguments);
        // The back stack is emptied, and this replace is not added to it, so back from a drawer
        // screen leaves the activity instead of returning to the previous drawer screen.
        popToRoot();
        // Tagged with the class name, the same tag navigateTo uses, so the screen can be found by
        // its class.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragmentClassName)
                .commit();
    }

    /** Leaves every screen opened over the current drawer screen. */
    public void popToRoot() {
        // Pops every entry, the first included. The pop is queued, so a transaction committed
        // afterwards runs after it.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** The class schedule. */
    public void navigateToDefaultScreen() {
        showFragment(ScheduleClassesFragment.class.getName());
    }

    /** Shows the layout in the toolbar, beside the title; the screen shows and hides it. */
    public void setActionBarLayout(int layout) {
        // Only sets the view; it stays hidden until showActionBarExtra turns custom display on.
        getSupportActionBar().setCustomView(layout);
    }

    public View getActionBarCustomView() {
        return getSupportActionBar().getCustomView();
    }

    public void showActionBarExtra() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    public void hideActionBarExtra() {
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    /** A result a screen leaves for the screen shown after it. */
    public int getFragmentResult() {
        // One int shared by the screens, set by a screen or taken from an intent's extra, and read
        // by the screen shown next.
        return fragmentResult;
    }

    public void setFragmentResult(int fragmentResult) {
        this.fragmentResult = fragmentResult;
    }
}
