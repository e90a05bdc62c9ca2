/*
 * Shows one staff member's picture, name and bio, and lets the user tap the picture to zoom it
 * over the screen. The Staff object comes from the fragment arguments in onCreate. Views are
 * looked up in onCreateView, and bindStaff fills them on every resume. Zooming becomes possible
 * only after the image has loaded. zoomImage then animates an overlay ImageView from the
 * thumbnail's bounds to the container's bounds. Tapping the overlay runs the reverse animation.
 * The running animation is kept in currentAnimator, so a new tap can cancel it before starting its
 * own.
 */
package com.weldaza.fma.views.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weldaza.fma.imaging.ImageLoader;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.Staff;

public class StaffInfoFragment extends BaseFragment {

    private Staff staff;

    private ImageView pictureView;
    private TextView nameView;
    private TextView bioView;

    /**
     * Package-private so StaffInfoAnimationListener can hide it after the collapse animation.
     */
    ImageView expandedImage;

    private View container;

    /**
     * Holds the zoom or collapse set that is still running, or null once it has ended or been
     * cancelled.
     */
    protected Animator currentAnimator;

    private void bindStaff() {

        String imageUrl = staff.getImageUrl();

        // Returning false from both callbacks lets the image loader go on with its normal handling
        // of the result.
        ImageLoader.with(pictureView.getContext())
                .load(imageUrl)
                .placeholder(pictureView.getContext(), R.color.classDetailTextColor)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The zoom click handler is attached only after a successful load, so a
                        // failed load leaves the picture not tappable; it passes whatever drawable
                        // the view holds at tap time.
                        pictureView.setOnClickListener(view -> zoomImage(pictureView, pictureView.getDrawable()));
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(pictureView);

        nameView.setText(Html.fromHtml(staff.getName()));
        bioView.setText(staff.getFormattedBio());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // Leaves staff unset when no arguments were supplied.
            staff = extras.getParcelable("ScheduleStaffInfo.ARGS_STAFF_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_staff_info, container, false);
        pictureView = view.findViewById(R.id.instructor_pic);
        nameView = view.findViewById(R.id.class_instructor);
        bioView = view.findViewById(R.id.staff_description);

        // Hidden view that will appear on top when picture is tapped
        expandedImage = view.findViewById(R.id.expanded_image);

        this.container = view.findViewById(R.id.container);

        View bg = view.findViewById(R.id.classDetailBackground);

        @ColorInt int bgColor = ContextCompat.getColor(getActivity(), R.color.classDetailTextBackground);
        // Passes 0.8 to ColorUtils.applyAlpha so the background colour is drawn partly
        // transparent.
        int color = ColorUtils.applyAlpha(bgColor, .8f);
        bg.setBackgroundDrawable(new ColorDrawable(color));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding in onResume reloads the image and resets the texts each time the fragment comes
        // back to the foreground.
        bindStaff();
    }

    private void zoomImage(final View view, Drawable pictureDrawable) {
        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (currentAnimator != null) {
            // Cancelling first matters when a collapse is running: its listener hides the overlay,
            // and the visibility is set back to VISIBLE below.
            currentAnimator.cancel();
        }

        // Assign an image drawable to the image view of the bigger
        // image.
        expandedImage.setImageDrawable(pictureDrawable);
        // The ARGB value is black with alpha 0xbb, so the screen behind the enlarged picture shows
        // through a dark tint.
        expandedImage.setBackgroundColor(0xbb000000);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        view.getGlobalVisibleRect(startBounds);
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        // Subtracting the container's screen origin makes both rectangles relative to the
        // container, which is the frame the overlay's x and y animate in.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // The start rectangle is widened or heightened to the container's aspect ratio so the
        // scaled overlay exactly covers the thumbnail. Example: a 200x200 thumbnail and a
        // 1000x2000 container give 1.0 against 0.5, so the else branch runs. startScale = 200/1000
        // = 0.2, startHeight = 400, deltaHeight = 100. The start rectangle grows to 200x400. The
        // float deltas are truncated when subtracted from the int edges.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Hides the thumbnail while the overlay is shown; StaffInfoAnimationListener restores it
        // after the collapse.
        ViewCompat.setAlpha(view, 0f);
        expandedImage.setVisibility(View.VISIBLE);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        try {
            // With the pivot at the top-left, the scaled overlay's corner stays at its animated x
            // and y. Without this, scaling around the centre would offset it from startBounds.
            expandedImage.setPivotX(0f);
            expandedImage.setPivotY(0f);
        } catch (NoSuchMethodError ignore) {
        }

        // Construct and run the parallel animation of the four
        // translation and scale properties
        // (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expandedImage, "x", startBounds.left,
                        finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImage, "y", startBounds.top,
                        finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImage, "scaleX", startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImage, "scaleY", startScale, 1f));
        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        // Clearing the field when the set stops keeps a later tap from cancelling an animation
        // that has already finished.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;

        // When the zoomed-in image is tapped, it zooms down to the original
        // bounds and shows the thumbnail instead of the expanded image.
        expandedImage.setOnClickListener(view1 -> {
            if (currentAnimator != null) {
                currentAnimator.cancel();
            }

            // Animate the four positioning/sizing properties in parallel,
            // back to their original values.
            AnimatorSet set1 = new AnimatorSet();
            // These are the zoom animators with start and end values swapped: from the container
            // bounds at scale 1 back to the thumbnail bounds at startScale.
            set1
                    .play(ObjectAnimator
                            .ofFloat(expandedImage, "x", finalBounds.left,
                                    startBounds.left))
                    .with(ObjectAnimator
                            .ofFloat(expandedImage,
                                    "y", finalBounds.top, startBounds.top))
                    .with(ObjectAnimator
                            .ofFloat(expandedImage, "scaleX", 1f,
                                    startScale))
                    .with(ObjectAnimator
                            .ofFloat(expandedImage,
                                    "scaleY", 1f, startScale));
            set1.setDuration(200);
            set1.setInterpolator(new DecelerateInterpolator());
            // Inside the lambda, this is the fragment, and view is the tapped thumbnail passed to
            // zoomImage.
            set1.addListener(new StaffInfoAnimationListener(this, view));
            set1.start();
            currentAnimator = set1;
        });
    }
}
