package com.weldaza.fma.model;

import android.view.View;

import com.mindbodyonline.domain.User;

/**
 * The profile row of My Account: the member and what its buttons do.
 */
public class ClientAccountItem {

    private User mboUser;
    private View.OnClickListener memberShipCardOnClickListener;
    private View.OnClickListener syncFacebookOnClickListener;
    private View.OnClickListener clientEditOnClickListener;

    public User getMboUser() {
        return mboUser;
    }

    public void setMboUser(User mboUser) {
        this.mboUser = mboUser;
    }

    /** Opens the member card; null hides the member-card button. */
    public View.OnClickListener getMemberShipCardOnClickListener() {
        return memberShipCardOnClickListener;
    }

    public void setMemberShipCardOnClickListener(View.OnClickListener memberShipCardOnClickListener) {
        this.memberShipCardOnClickListener = memberShipCardOnClickListener;
    }

    public View.OnClickListener getSyncFacebookOnClickListener() {
        return syncFacebookOnClickListener;
    }

    public void setSyncFacebookOnClickListener(View.OnClickListener syncFacebookOnClickListener) {
        this.syncFacebookOnClickListener = syncFacebookOnClickListener;
    }

    /** Opens the profile editor; null hides the edit button. */
    public View.OnClickListener getClientEditOnClickListener() {
        return clientEditOnClickListener;
    }

    public void setClientEditOnClickListener(View.OnClickListener clientEditOnClickListener) {
        this.clientEditOnClickListener = clientEditOnClickListener;
    }
}
