// Stand-in for the maker's dialog base: a DialogFragment with a title, a message, optional content and two buttons.
package com.mindbodyonline.android.views.dialogs.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog that keeps its texts across re-creation. Setters return the dialog itself ({@code T}) so
 * that they chain. Content is either a layout ({@link #setLayoutRes}) or a view ({@link #setCustomView});
 * once the view exists it is {@link #contentView}.
 */
public class BaseDialogFragment<T extends BaseDialogFragment<T>> extends DialogFragment {

    protected static final String KEY_PREFIX = "BaseDialogFragment";

    private static final String TITLE_RES_KEY = KEY_PREFIX + ".TITLE_RES";
    private static final String TITLE_TEXT_KEY = KEY_PREFIX + ".TITLE_TEXT";
    private static final String MESSAGE_RES_KEY = KEY_PREFIX + ".MESSAGE_RES";
    private static final String MESSAGE_TEXT_KEY = KEY_PREFIX + ".MESSAGE_TEXT";
    private static final String POSITIVE_RES_KEY = KEY_PREFIX + ".POSITIVE_RES";
    private static final String NEGATIVE_RES_KEY = KEY_PREFIX + ".NEGATIVE_RES";
    private static final String CANCELABLE_KEY = KEY_PREFIX + ".CANCELABLE";
    private static final String TAG_KEY = KEY_PREFIX + ".TAG";
    private static final String LAYOUT_KEY = KEY_PREFIX + ".LAYOUT";
    private static final String CONTENT_FLAG_KEY = KEY_PREFIX + ".CONTENT_FLAG";

    @StringRes
    private int titleRes;
    private String titleText;
    @StringRes
    private int messageRes;
    private String messageText;
    @StringRes
    private int positiveTextRes;
    @StringRes
    private int negativeTextRes;
    private boolean cancelableDialog = true;
    private String dialogTag;
    @LayoutRes
    private int layoutRes;
    private View customView;

    private DialogButtonListener<T> positiveListener;
    private DialogButtonListener<T> negativeListener;

    private FrameLayout contentContainer;

    /** The dialog's content: the inflated {@link #setLayoutRes layout} or the {@link #setCustomView custom view}. */
    protected View contentView;

    /** Flags of the content; 0 means the content takes the input focus when shown. */
    protected int contentFlag;

    public interface DialogButtonListener<T extends BaseDialogFragment> {
        void onClick(T dialog, View view);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setTitleRes(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return self();
    }

    public T setMessageRes(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return self();
    }

    public T setMessageText(String messageText) {
        this.messageText = messageText;
        return self();
    }

    public T setPositiveTextRes(@StringRes int positiveTextRes) {
        this.positiveTextRes = positiveTextRes;
        return self();
    }

    public T setNegativeTextRes(@StringRes int negativeTextRes) {
        this.negativeTextRes = negativeTextRes;
        return self();
    }

    public T setCancelableDialog(boolean cancelable) {
        this.cancelableDialog = cancelable;
        setCancelable(cancelable);
        return self();
    }

    public T setDialogTag(String dialogTag) {
        this.dialogTag = dialogTag;
        return self();
    }

    public T setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
        return self();
    }

    public T setCustomView(View customView) {
        this.customView = customView;
        return self();
    }

    public T setPositiveListener(DialogButtonListener<T> listener) {
        this.positiveListener = listener;
        return self();
    }

    /** Shows the dialog under its dialog tag, unless it is already showing. */
    public void showDialog(FragmentManager fragmentManager) {
        if (!isAdded() && !fragmentManager.isStateSaved()) {
            show(fragmentManager, dialogTag);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onRestoreState(savedInstanceState);
        setCancelable(cancelableDialog);
    }

    protected void onRestoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt(TITLE_RES_KEY, titleRes);
            titleText = savedInstanceState.getString(TITLE_TEXT_KEY, titleText);
            messageRes = savedInstanceState.getInt(MESSAGE_RES_KEY, messageRes);
            messageText = savedInstanceState.getString(MESSAGE_TEXT_KEY, messageText);
            positiveTextRes = savedInstanceState.getInt(POSITIVE_RES_KEY, positiveTextRes);
            negativeTextRes = savedInstanceState.getInt(NEGATIVE_RES_KEY, negativeTextRes);
            cancelableDialog = savedInstanceState.getBoolean(CANCELABLE_KEY, cancelableDialog);
            dialogTag = savedInstanceState.getString(TAG_KEY, dialogTag);
            layoutRes = savedInstanceState.getInt(LAYOUT_KEY, layoutRes);
            contentFlag = savedInstanceState.getInt(CONTENT_FLAG_KEY, contentFlag);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TITLE_RES_KEY, titleRes);
        outState.putString(TITLE_TEXT_KEY, titleText);
        outState.putInt(MESSAGE_RES_KEY, messageRes);
        outState.putString(MESSAGE_TEXT_KEY, messageText);
        outState.putInt(POSITIVE_RES_KEY, positiveTextRes);
        outState.putInt(NEGATIVE_RES_KEY, negativeTextRes);
        outState.putBoolean(CANCELABLE_KEY, cancelableDialog);
        outState.putString(TAG_KEY, dialogTag);
        outState.putInt(LAYOUT_KEY, layoutRes);
        outState.putInt(CONTENT_FLAG_KEY, contentFlag);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(8));

        TextView title = new TextView(inflater.getContext());
        title.setId(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dp(12));
        root.addView(title);

        TextView message = new TextView(inflater.getContext());
        message.setId(android.R.id.message);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(message);

        contentContainer = new FrameLayout(inflater.getContext());
        contentContainer.setId(android.R.id.content);
        root.addView(contentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button negative = new Button(inflater.getContext());
        negative.setId(android.R.id.button2);
        buttons.addView(negative);
        Button positive = new Button(inflater.getContext());
        positive.setId(android.R.id.button1);
        buttons.addView(positive);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindText(view.findViewById(android.R.id.title), titleText, titleRes);
        bindText(view.findViewById(android.R.id.message), messageText, messageRes);

        if (contentContainer != null) {
            contentContainer.removeAllViews();
            if (layoutRes != 0) {
                contentView = LayoutInflater.from(view.getContext()).inflate(layoutRes, contentContainer, false);
            } else {
                contentView = customView;
            }
            if (contentView != null) {
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                contentContainer.addView(contentView);
            }
        }

        Button positive = view.findViewById(android.R.id.button1);
        positive.setVisibility(positiveTextRes != 0 ? View.VISIBLE : View.GONE);
        if (positiveTextRes != 0) {
            positive.setText(positiveTextRes);
        }
        positive.setOnClickListener(v -> onButtonClicked(positiveListener, v));

        Button negative = view.findViewById(android.R.id.button2);
        negative.setVisibility(negativeTextRes != 0 ? View.VISIBLE : View.GONE);
        if (negativeTextRes != 0) {
            negative.setText(negativeTextRes);
        }
        negative.setOnClickListener(v -> onButtonClicked(negativeListener, v));
    }

    private void bindText(TextView textView, String text, @StringRes int textRes) {
        CharSequence value = !TextUtils.isEmpty(text) ? text : textRes != 0 ? getString(textRes) : null;
        textView.setText(value);
        textView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /** A button without a listener just closes the dialog. */
    private void onButtonClicked(DialogButtonListener<T> listener, View view) {
        if (listener != null) {
            listener.onClick(self(), view);
        } else {
            dismiss();
        }
    }
}
