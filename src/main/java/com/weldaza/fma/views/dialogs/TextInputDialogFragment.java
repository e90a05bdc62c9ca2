/*
 * A base-class dialog fragment whose content is a single EditText for text entry, with an optional
 * hint, input type and per-keystroke listener. Setters are chained before the view exists;
 * onViewCreated then sets the layout, takes the base class's contentView as the EditText, applies
 * the hint and input type and attaches any stored listener. The hint and input type go into the
 * saved instance state and come back through onRestoreState; the listener does not.
 */
package com.weldaza.fma.views.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.views.dialogs.base.BaseDialogFragment;

public final class TextInputDialogFragment extends BaseDialogFragment<TextInputDialogFragment> {
    private static final String HINT_STATE_KEY = KEY_PREFIX + ".SIS_HINT";
    private static final String INPUT_TYPE_STATE_KEY = KEY_PREFIX + ".SIS_INPUT_TYPE";

    @StringRes
    private int hintRes;

    @Nullable
    private String hint;

    private int inputType;

    private EditText editText;

    @Nullable
    private OnTextChangedListener listener;

    private TextWatcher textWatcher;

    /**
     * An explicit hint string wins; otherwise a nonzero hintRes is resolved. The resolved text is
     * stored back so the saved state holds the text rather than the resource id.
     */
    private void applyHint() {
        String hint = TextUtils.isEmpty(this.hint) && hintRes != 0 ? getString(hintRes) : this.hint;
        editText.setHint(hint);
        this.hint = hint;
    }

    @Override
    protected void onRestoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            super.onRestoreState(savedInstanceState);
            hint = savedInstanceState.getString(HINT_STATE_KEY);
            inputType = savedInstanceState.getInt(INPUT_TYPE_STATE_KEY);
        }
    }

    public TextInputDialogFragment setHintRes(@StringRes int hintRes) {
        this.hintRes = hintRes;
        return this;
    }

    public TextInputDialogFragment setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(HINT_STATE_KEY, hint);
        outState.putInt(INPUT_TYPE_STATE_KEY, inputType);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setLayoutRes(R.layout.dialog_material_input);

        super.onViewCreated(view, savedInstanceState);
        editText = (EditText) contentView;
        applyHint();

        // A listener set before the view existed was only stored, because setTextChangedListener
        // skips the watcher while editText is null, so it is attached now.
        if (textWatcher == null && listener != null) {
            setTextChangedListener(listener);
        }

        // 0 means no input type was set, which keeps the type from the layout.
        if (inputType != 0) {
            editText.setInputType(inputType);
        }

        // When contentFlag is 0, focuses the field and asks the window to show the soft keyboard.
        if (contentFlag == 0) {
            editText.requestFocus();
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Nullable
    public String getText() {
        // Returns null until the view has been created.
        return editText != null ? editText.getText().toString() : null;
    }

    public void setText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    /**
     * Removes any earlier watcher first so that only one watcher forwards changes. The new watcher
     * calls the listener passed in here on every text change, and a null listener makes it do
     * nothing.
     */
    public void setTextChangedListener(@Nullable OnTextChangedListener listener) {
        this.listener = listener;
        if (editText != null) {
            if (textWatcher != null) {
                editText.removeTextChangedListener(textWatcher);
            }
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        listener.onTextChanged(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            };
            editText.addTextChangedListener(textWatcher);
        }
    }

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }
}
