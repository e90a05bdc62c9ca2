// Stand-in for the sales API's model: a named set of metadata values attached to a catalog item or payment method.
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemMetadataTemplate {

    private String Name;
    private Map<String, String> Values;

    public ItemMetadataTemplate() {
    }

    public ItemMetadataTemplate(String name, Map<String, String> values) {
        Name = name;
        Values = values;
    }

    public String getName() {
        return Name;
    }

    /** The template's values by key; never null. */
    public Map<String, String> getValues() {
        if (Values == null) {
            Values = new LinkedHashMap<>();
        }
        return Values;
    }

    public String getValue(String key) {
        return Values == null ? null : Values.get(key);
    }
}
