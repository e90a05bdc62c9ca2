package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Valid when the field holds a birth date ("yyyy-MM-dd") that is not in the future.
 */
public class ValidateBirthDate implements ValidateField<CreateAccountFieldInfo> {

    /** The youngest age at which a member may keep an account of their own. */
    public static final int MINIMUM_AGE = 13;

    private static Date parse(CreateAccountFieldInfo field) {
        if (field == null || field.getValue() == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(field.getValue().trim());
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        Date date = parse(field);
        return date != null && !date.after(new Date());
    }

    /** Whether the birth date makes the member at least {@link #MINIMUM_AGE} years old today. */
    public static boolean validateAge(CreateAccountFieldInfo field) {
        Date date = parse(field);
        if (date == null) {
            return false;
        }
        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -MINIMUM_AGE);
        return !date.after(latest.getTime());
    }
}
