package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.weldaza.mightypilates.R;

/**
 * An agreement (the studio's liability release): its text, a way to sign it, and the box that says
 * the member agrees, stored as "true" or "false".
 */
public class CreateAccountFieldAgreeText extends CreateAccountFieldView<CheckBox> {

    private final WebView webView;
    private final Button signButton;

    public CreateAccountFieldAgreeText(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        signButton = new Button(context);
        signButton.setText(R.string.liability_release_sign);
        signButton.setVisibility(GONE);
        addView(signButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        getWidget().setOnCheckedChangeListener((button, checked) -> updateValue(String.valueOf(checked)));
    }

    @Override
    protected CheckBox createWidget(Context context) {
        CheckBox agree = new CheckBox(context);
        agree.setText(R.string.liability_release_agree);
        return agree;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setAgreementText(String text) {
        webView.loadDataWithBaseURL(null, text == null ? "" : text, "text/html", "utf-8", null);
    }

    /** Shows the "sign" button, which runs the listener (it opens the signature screen). */
    public void setSignatureOnClickListener(View.OnClickListener listener) {
        signButton.setOnClickListener(listener);
        signButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    @Override
    public void setWidgetValue(String value) {
        boolean agreed = Boolean.parseBoolean(value);
        getWidget().setChecked(agreed);
        updateValue(String.valueOf(agreed));
    }
}
