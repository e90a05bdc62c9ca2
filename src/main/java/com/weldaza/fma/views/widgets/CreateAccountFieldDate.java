/*
 * A date field whose widget is a non-focusable text styled like an edit box. After
 * updateDialogListener is called, a tap opens the helper's date picker. The picked day is
 * formatted as yyyy-MM-dd and passed through setWidgetValue, which shows it in the locale's medium
 * format and stores the yyyy-MM-dd string.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.widget.TextView;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.util.DialogHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date, picked from a date dialog and stored as "yyyy-MM-dd".
 */
public class CreateAccountFieldDate extends CreateAccountFieldView<TextView> {

    /**
     * Locale.US keeps the stored digits in Western form whatever the device locale.
     */
    private final SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private DialogHelper dialogHelper;
    private Calendar defaultDate = Calendar.getInstance();

    public CreateAccountFieldDate(Context context) {
        super(context);
    }

    @Override
    protected TextView createWidget(Context context) {
        // Not focusable, so no keyboard appears; clickable, so a tap can open the picker.
        TextView text = new TextView(context, null, android.R.attr.editTextStyle);
        text.setFocusable(false);
        text.setClickable(true);
        return text;
    }

    @Override
    public void setInfo(CreateAccountFieldInfo info) {
        super.setInfo(info);
        if (info.getHint() != 0) {
            getWidget().setHint(info.getHint());
        }
    }

    public void setDialogHelper(DialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    /** The date the dialog opens on. */
    public void setDefaultDate(Calendar defaultDate) {
        this.defaultDate = defaultDate;
    }

    /** Makes a tap open the date dialog (on the default date) through the dialog helper. */
    public void updateDialogListener() {
        getWidget().setOnClickListener(v -> {
            if (dialogHelper != null) {
                dialogHelper.showDatePicker(defaultDate, (picker, year, month, day) -> {
                    Calendar picked = Calendar.getInstance();
                    // clear drops the current time of day, so the stored value depends only on the
                    // date.
                    picked.clear();
                    picked.set(year, month, day);
                    // The picker opens on the last picked day the next time.
                    defaultDate = picked;
                    setWidgetValue(storedFormat.format(picked.getTime()));
                });
            }
        });
    }

    @Override
    public void setWidgetValue(String value) {
        // An empty or unparsable value clears both the shown text and the stored value to an empty
        // string.
        Date date = null;
        if (value != null && !value.isEmpty()) {
            try {
                date = storedFormat.parse(value);
            } catch (ParseException e) {
                date = null;
            }
        }
        getWidget().setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        // The parsed date is formatted again before it is stored. Because the parser is lenient, a
        // day out of range is stored as the day it rolls over to.
        updateValue(date == null ? "" : storedFormat.format(date));
    }
}
