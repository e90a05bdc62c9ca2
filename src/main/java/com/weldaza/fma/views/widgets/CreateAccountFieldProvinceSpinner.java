/*
 * Provides a spinner of states or provinces that stays empty until setUpProvinces supplies a list.
 * Each call replaces all items, and each item stores the province code.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.List;

/**
 * The state or province, from those of the chosen country; stored as its code.
 */
public class CreateAccountFieldProvinceSpinner extends CreateAccountFieldSpinner {

    public CreateAccountFieldProvinceSpinner(Context context) {
        super(context);
    }

    public void setUpProvinces(WorldRegionProvince[] provinces) {
        List<Item> list = new ArrayList<>();
        for (WorldRegionProvince province : provinces) {
            Item item = new Item();
            // A province with no name shows its code instead, so no item label is null.
            item.setName(province.getName() != null ? province.getName() : province.getCode());
            item.setCode(province.getCode());
            list.add(item);
        }
        setItems(list);
    }
}
