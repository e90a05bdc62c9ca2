/*
 * Shows a liability release's HTML text above a pad the member signs with a finger. Submitting
 * writes the drawing as a PNG in the cache directory and uploads it with the site id through the
 * request manager's site service. The result stays RESULT_CANCELED from creation until that upload
 * succeeds; then it becomes RESULT_OK and the screen finishes. The pad keeps one Path for all
 * strokes, plus an empty flag that clear resets and any move or lift sets.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.api.request.RequestManager;

import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.LiabilityRelease;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the studio's liability release and takes the member's signature, which is uploaded to the
 * studio. Answers RESULT_OK once the signed release is stored, RESULT_CANCELED otherwise.
 * Extras: "KEY_BUNDLE_LIABILITY_RELEASE" (the release) and "KEY_BUNDLE_SITEID" (the studio's site id).
 */
public class LiabilitySignatureActivity extends FMAActivity {

    public static final String KEY_BUNDLE_LIABILITY_RELEASE = "KEY_BUNDLE_LIABILITY_RELEASE";
    public static final String KEY_BUNDLE_SITEID = "KEY_BUNDLE_SITEID";

    private SignatureView signatureView;
    private DialogHelper dialogHelper;
    /**
     * Taken from the extras; it is 0 when there are no extras or the key is missing, since getInt
     * defaults to 0.
     */
    private int siteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liability_signature);
        // Set first, so leaving by back or after a failed upload reports a cancel.
        setResult(Activity.RESULT_CANCELED);
        dialogHelper = new DialogHelper(this);

        Bundle extras = getIntent().getExtras();
        LiabilityRelease release = extras == null ? null : extras.getParcelable(KEY_BUNDLE_LIABILITY_RELEASE);
        siteId = extras == null ? 0 : extras.getInt(KEY_BUNDLE_SITEID);

        TextView text = findViewById(R.id.liability_text);
        // A missing release or missing text shows an empty text.
        String html = release == null || release.getText() == null ? "" : release.getText();
        text.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));

        signatureView = new SignatureView(this);
        FrameLayout container = findViewById(R.id.signature_container);
        container.addView(signatureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button clear = findViewById(R.id.clear_signature);
        Button submit = findViewById(R.id.submit_signature);
        ViewUtils.setButtonColor(clear, ContextCompat.getColor(this, R.color.neutralAction));
        ViewUtils.setButtonColor(submit, ContextCompat.getColor(this, R.color.successAction));
        clear.setOnClickListener(v -> signatureView.clear());
        submit.setOnClickListener(v -> submitSignature());
    }

    private void submitSignature() {
        // An untouched pad gets an error dialog before any file is written.
        if (signatureView.isEmpty()) {
            dialogHelper.showError(new ApiException(getString(R.string.liability_release_signature_missing)));
            return;
        }
        // The file name is the same each time, so a later submission overwrites the earlier image.
        File file = new File(getCacheDir(), "liability_release_signature.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole view is drawn, white background included; PNG is lossless and ignores the
            // quality value.
            signatureView.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            dialogHelper.showError(e);
            return;
        }
        // The progress dialog stays until one of the callbacks hides it. After a failure the
        // screen stays open, keeping the drawing, so the member can submit again.
        dialogHelper.showProgress();
        RequestManager.getInstance().getSiteService().uploadWaiver(file, siteId, response -> {
            dialogHelper.hideProgress();
            setResult(Activity.RESULT_OK);
            finish();
        }, error -> {
            dialogHelper.hideProgress();
            dialogHelper.showError(error);
        });
    }

    /** A pad the member signs on with a finger. */
    static class SignatureView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * True until a stroke moves or lifts; a touch-down alone leaves it true.
         */
        private boolean empty = true;

        SignatureView(Context context) {
            super(context);
            setId(R.id.signature_pad);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // The line is 4 dp wide; at density 2 that is 8 pixels.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap toBitmap() {
            // Width and height are at least 1, because Bitmap.createBitmap rejects zero, and a
            // view that has not been laid out reports zero.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            // draw paints the white background and then onDraw's path, so the bitmap matches what
            // the member sees.
            draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Handling ACTION_DOWN and returning true makes the view receive the rest of the
            // gesture. Each later point adds a straight segment, and each new touch-down starts a
            // separate stroke in the same path.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    empty = false;
                    break;
                default:
                    // Other actions, such as a cancel, are not consumed and don't redraw.
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
