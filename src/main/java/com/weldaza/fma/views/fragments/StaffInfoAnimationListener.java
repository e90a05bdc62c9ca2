/*
 * Undoes the zoomed state once a collapse animation from StaffInfoFragment stops. It shows the
 * thumbnail again, hides the fragment's expanded image and clears its tracked animator.
 */
package com.weldaza.fma.views.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.core.view.ViewCompat;

class StaffInfoAnimationListener extends AnimatorListenerAdapter {
    final View view;
    final StaffInfoFragment fragment;

    StaffInfoAnimationListener(StaffInfoFragment staffInfoFragment, View view) {
        super();
        this.fragment = staffInfoFragment;
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancel and end do the same work, so a collapse cut short by a new zoom still leaves the
        // thumbnail visible and the overlay hidden.
        view.setAlpha(1f);
        fragment.expandedImage.setVisibility(View.GONE);
        fragment.currentAnimator = null;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ViewCompat.setAlpha(view, 1f);
        fragment.expandedImage.setVisibility(View.GONE);
        fragment.currentAnimator = null;
    }

}
