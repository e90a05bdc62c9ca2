/*
 * Drawer row for the signed-in member. It fixes the row kind to user and passes no title or icon
 * to the base row. It also carries the User, the subscriber's Client record, flags that hide the
 * photo and the member-card button, and the click handler for that button. Every field is final
 * and set once in the constructor.
 */
package com.weldaza.fma.model.views;

import android.view.View;

import com.mindbodyonline.domain.User;
import com.weldaza.fma.model.Client;

/**
 * The drawer's member row: name, e-mail, photo and the member-card button.
 */
public class MenuDrawerItemClient extends MenuDrawerItem {

    private final User user;
    private final Client subscriberClient;
    private final boolean hideUserPhoto;
    private final boolean hideMembershipCard;
    private final View.OnClickListener membershipCardOnClickListener;

    public MenuDrawerItemClient(long menuID, User user, Client subscriberClient, boolean hideUserPhoto,
                                boolean hideMembershipCard, View.OnClickListener membershipCardOnClickListener) {
        // Title and icon are passed as null, so getTitle and getMenuItemDescription return null
        // for this row.
        super(MenuDrawerItemType.user, menuID, null, null);
        this.user = user;
        this.subscriberClient = subscriberClient;
        this.hideUserPhoto = hideUserPhoto;
        this.hideMembershipCard = hideMembershipCard;
        this.membershipCardOnClickListener = membershipCardOnClickListener;
    }

    public User getUser() {
        return user;
    }

    public Client getSubscriberClient() {
        return subscriberClient;
    }

    public boolean hideUserPhoto() {
        return hideUserPhoto;
    }

    public boolean hideMembershipCard() {
        return hideMembershipCard;
    }

    public View.OnClickListener getMembershipCardOnClickListener() {
        // Returned exactly as given; the constructor does not check it for null.
        return membershipCardOnClickListener;
    }
}
