/*
 * Builds a spinner with one item per Gender value, in the enum's declared order. Each item shows
 * the localised display string and stores the API string as its code, so the field info receives
 * the API form.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.mindbodyonline.domain.Gender;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's gender, stored as the API's name for it.
 */
public class CreateAccountFieldGender extends CreateAccountFieldSpinner {

    public CreateAccountFieldGender(Context context) {
        super(context);
        List<Item> genders = new ArrayList<>();
        for (Gender gender : Gender.values()) {
            Item item = new Item();
            item.setName(context.getString(gender.getDisplayResource()));
            item.setCode(gender.getApiString());
            genders.add(item);
        }
        setItems(genders);
    }
}
