/*
 * Sends a referral invite by email and shows how many points the user could earn for it. onCreate
 * picks the refer-a-friend perk from the argument list, and onCreateView builds the form, whose
 * send button is enabled only while the email field has text. Tapping send hides the keyboard,
 * replaces any pending invite request with a new one built from the site id, access token and
 * email, and shows progress until a callback reports success, an error or a network failure. The
 * request is kept in a field so that a later send or onDestroy can cancel it.
 */
package com.weldaza.fma.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.session.SessionManager;

import com.weldaza.fma.api.request.rest.perkville.PkvInviteRequest;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

public class PerkvilleInviteFragment extends AccountBaseFragment {

    /**
     * Bundle key under which newInstance stores the perk list and onCreate reads it back.
     */
    private static final String ARGS_PERKS = "PerkvilleInviteFragment.ARGS_PERKS";

    private EditText inviteEmailField;
    /**
     * Holds the latest invite request; a new send cancels the previous one, and onDestroy cancels
     * it and sets it to null.
     */
    private PkvInviteRequest inviteRequest;
    private Button sendButton;
    /**
     * Set in onCreate and read in onCreateView; it stays null when no perk passes the
     * refer-a-friend filter.
     */
    private Perk referralPerk;

    private void sendInvite() {
        if (getActivity() != null) {
            // The keyboard is hidden before the progress dialog appears; it is skipped if the
            // fragment has no activity.
            InputMethodManager imm = (InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(inviteEmailField.getWindowToken(), 0);
            }
        }

        // Any invite still pending is cancelled before the new one is built.
        if (inviteRequest != null) {
            inviteRequest.cancel();
        }

        String email = inviteEmailField.getText().toString();
        String siteId = Session.getInstance(getContext()).getSiteId();
        // Without a session token an empty string is sent as the token rather than stopping here.
        String token = SessionManager.getToken() != null ? SessionManager.getToken().getAccessToken() : "";

        getDialogHelper().showProgress();

        // A non-null response closes progress and leads to success, the server's first error, or a
        // generic failure text; a null response shows a server data error.
        inviteRequest = new PkvInviteRequest(siteId, token, email, response -> {
            if (response != null) {
                getDialogHelper().hideProgress();

                if (response.isSuccess()) {
                    // Dismissing the success message pops navigation back to the root; the
                    // activity check skips this if the fragment is no longer attached.
                    getDialogHelper().showMessage(getString(R.string.pkv_invite_success),
                            (dialog, which) -> {
                                MainNavigationActivity a = (MainNavigationActivity) getActivity();
                                if (a != null) {
                                    a.popToRoot();
                                }
                            });
                } else if (response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0){
                    PKVErrorCode err = response.getErrors().get(0);
                    getDialogHelper().showError(getString(R.string.dialog_error_title), new Throwable(err.getMessage()));
                } else {
                    getDialogHelper().showError(getString(R.string.dialog_error_title), new Throwable(getString(R.string.pkv_invite_failed)));
                }
            } else {
                getDialogHelper().hideProgress();
                getDialogHelper().showError(getString(R.string.dialog_error_title), new Throwable(getString(R.string.server_data_error)));
            }
        }, error -> {
            getDialogHelper().hideProgress();
            getDialogHelper().showNetworkError(error);
        });
        inviteRequest.addToQueue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reset first so the field depends only on the current arguments.
        referralPerk = null;

        if (args != null && args.containsKey(ARGS_PERKS)) {
            List<Perk> perksList = args.getParcelableArrayList(ARGS_PERKS);
            if (perksList != null) {
                for (Perk perk : perksList) {
                    // The first matching perk wins; for a list [A, referral B, referral C], B is
                    // used.
                    if (PerkFilters.filterByTitleReferAFriend(perk)) {
                        referralPerk = perk;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (inviteRequest != null) {
            inviteRequest.cancel();
            inviteRequest = null;
            // Progress is hidden only when a request existed, since sendInvite shows it just
            // before creating one.
            getDialogHelper().hideProgress();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_invite, parent, false);
        inviteEmailField = v.findViewById(R.id.invite_email);

        TextView pointsEarnedInfo = v.findViewById(R.id.pkv_points_to_earn);

        int successColor = ContextCompat.getColor(v.getContext(), R.color.successAction);

        View.OnClickListener listener = view -> onSendClicked((Button) view);
        sendButton = v.findViewById(R.id.send_email);
        ViewUtils.setButtonColor(sendButton, successColor);
        sendButton.setOnClickListener(listener);
        // Starts disabled; onTextChanged enables it for any non-empty text, including text that is
        // only spaces.
        sendButton.setEnabled(false);

        // Envelope icon at 16dp, tinted with the field's default text color and placed at the
        // field's start.
        IconDrawable iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .color(inviteEmailField.getTextColors().getDefaultColor()).sizeDp(16);

        inviteEmailField.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        inviteEmailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        String parentGym = getApp().getSelectedGym().getStudio();
        if (referralPerk != null) {
            // With a referral perk of 50 points, "50" and the gym's studio name fill the text;
            // otherwise the default text gets only the studio name.
            pointsEarnedInfo.setText(getString(R.string.pkv_invite_you_earn, String.valueOf(referralPerk.getPoints()), parentGym));
        } else {
            pointsEarnedInfo.setText(getString(R.string.pkv_invite_you_earn_default, parentGym));
        }
        return v;
    }

    private void onSendClicked(Button v) {
        switch (v.getId()) {
            case R.id.send_email:
                sendInvite();
                break;
        }
    }

    /**
     * Stores the perks as arguments so onCreate can find the referral perk.
     */
    public static PerkvilleInviteFragment newInstance(ArrayList<Perk> perkList) {
        PerkvilleInviteFragment fragment = new PerkvilleInviteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_PERKS, perkList);
        fragment.setArguments(args);
        return fragment;
    }
}
