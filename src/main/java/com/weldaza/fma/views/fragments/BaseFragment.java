/*
 * Abstract base for the app's fragments. It lazily creates and caches a DialogHelper, reaches the
 * Application even when detached, hides the soft keyboard on every pause, and reports start and
 * stop to the New Relic gesture observer.
 */
package com.weldaza.fma.views.fragments;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.util.DialogHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.gestures.GestureObserver;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public abstract class BaseFragment extends Fragment implements TraceFieldInterface {

    private DialogHelper dialogHelper;

    /**
     * Built on first call from the activity attached at that moment, then reused for later calls.
     */
    public DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(getActivity());
        }
        return dialogHelper;
    }

    protected Application getApp() {
        // With no attached activity, falls back to the static Application instance.
        return (Application) (getActivity() != null ? getActivity().getApplication() : Application.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onStart() {
        // The observer hears of the start before super.onStart, but of the stop only after
        // super.onStop.
        GestureObserver.getInstance().onActivityOrFragmentStarted(this);
        super.onStart();
    }

    public void hideKeyboard() {
        // Expects an attached activity, since getActivity() is dereferenced directly.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void _nr_setTrace(Trace newtrace) {
    }

    @Override
    public void onStop() {
        super.onStop();
        GestureObserver.getInstance().onActivityOrFragmentStopped(this);
    }
}
