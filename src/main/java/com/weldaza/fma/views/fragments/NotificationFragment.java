/*
 * Lists the push messages for the current gym and user, and reloads them on every resume.
 * loadMessages cancels any request still in flight, shows the progress, and queues an
 * AndroidMessagesRequest. Its callbacks clear the field, hide the progress, and then either bind a
 * GcmMessageAdapter or show a network error. onPause cancels a pending request and hides the
 * progress.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.session.SessionManager;

import com.weldaza.fma.api.request.AndroidMessagesRequest;
import com.weldaza.fma.model.GCMMessage;
import com.weldaza.fma.views.adapters.GcmMessageAdapter;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.User;

import java.util.List;

/**
 * The push messages the studio sent to the member. SplashActivity opens it when a message's
 * notification is tapped.
 */
public class NotificationFragment extends BaseFragment {

    private ListView listView;
    private View emptyView;
    /**
     * The request in flight, or null when none is pending.
     */
    private AndroidMessagesRequest messagesRequest;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        // Hidden until the first result so the empty text does not show while loading; after
        // setEmptyView the ListView shows or hides it.
        emptyView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (messagesRequest != null) {
            messagesRequest.cancel();
            messagesRequest = null;
        }
        getDialogHelper().hideProgress();
    }

    private void loadMessages() {
        String gymId = getApp().getCredentialsManager().getGymId();
        User user = SessionManager.getUser();
        // Without a signed-in user, an empty string is sent as the user id.
        String userId = user != null ? String.valueOf(user.getId()) : "";

        // Cancelling first keeps a single request pending when resumes overlap.
        if (messagesRequest != null) {
            messagesRequest.cancel();
        }
        getDialogHelper().showProgress();

        messagesRequest = new AndroidMessagesRequest(gymId, userId, 0, response -> {
            // Cleared so onPause does not cancel a request that has already finished.
            messagesRequest = null;
            getDialogHelper().hideProgress();
            showMessages(response.getMessages());
        }, error -> {
            messagesRequest = null;
            getDialogHelper().hideProgress();
            getDialogHelper().showNetworkError(error);
        });
        messagesRequest.addToQueue();
    }

    private void showMessages(List<GCMMessage> messages) {
        // A reply that arrives after the fragment has detached is dropped, since the adapter needs
        // the activity.
        if (getActivity() == null) {
            return;
        }
        listView.setAdapter(new GcmMessageAdapter(getActivity(), messages));
        listView.setEmptyView(emptyView);
    }
}
