/*
 * Checks ValidateBirthDate: validate accepts a real past day, and validateAge also requires the
 * member to be at least thirteen today.
 */
package com.weldaza.fma.model.views.createaccount;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;

import org.junit.Test;

import java.time.LocalDate;

public class ValidateBirthDateTest {

    private static CreateAccountFieldInfo field(String value) {
        CreateAccountFieldInfo info = new CreateAccountFieldInfo();
        info.setValue(value);
        return info;
    }

    @Test
    public void aBirthDateIsAPastDayAndMakesTheMemberThirteen() {
        ValidateBirthDate rule = new ValidateBirthDate();
        String thirteen = LocalDate.now().minusYears(13).toString();
        // One day short of thirteen: a valid past day that validateAge must refuse, while exactly
        // thirteen years ago passes.
        String twelve = LocalDate.now().minusYears(13).plusDays(1).toString();
        assertTrue(rule.validate(field(twelve)) && ValidateBirthDate.validateAge(field(thirteen)));
        assertFalse(ValidateBirthDate.validateAge(field(twelve)));
        // Tomorrow, an impossible day such as February 30 and an empty value are all invalid.
        assertFalse(rule.validate(field(LocalDate.now().plusDays(1).toString())));
        assertFalse(rule.validate(field("1990-02-30")) || rule.validate(field("")));
    }
}
