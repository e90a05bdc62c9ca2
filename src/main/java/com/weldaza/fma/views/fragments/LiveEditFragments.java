package com.weldaza.fma.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.weldaza.fma.model.GymLiveEdit;

/**
 * The studio's own ("live edit") booking page for a class, shown in the app.
 */
public final class LiveEditFragments {

    private static final String ARG_URL = "LiveEditFragments.ARG_URL";

    private LiveEditFragments() {
    }

    /** The booking page of the class: the studio's page with the class, class type and location. */
    public static Fragment create(GymLiveEdit liveEdit, int classId, Integer classTypeId, int locationId) {
        Uri.Builder url = Uri.parse(liveEdit.getScheduleDirectURL()).buildUpon()
                .appendQueryParameter("classId", String.valueOf(classId))
                .appendQueryParameter("locationId", String.valueOf(locationId));
        if (classTypeId != null) {
            url.appendQueryParameter("classTypeId", String.valueOf(classTypeId));
        }
        Bundle args = new Bundle();
        args.putString(ARG_URL, url.build().toString());
        Fragment fragment = new LiveEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows a web page in the app. */
    public static class LiveEditFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView webView = new WebView(inflater.getContext());
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            if (getArguments() != null) {
                webView.loadUrl(getArguments().getString(ARG_URL));
            }
            return webView;
        }
    }
}
