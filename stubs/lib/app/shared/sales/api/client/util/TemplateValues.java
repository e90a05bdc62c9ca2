// Stand-in for the maker's sales client helpers: writing a metadata template's values.
package app.shared.sales.api.client.util;

import com.mindbodyonline.android.api.sales.model.pos.catalog.ItemMetadataTemplate;

public final class TemplateValues {

    private TemplateValues() {
    }

    public static void setValue(ItemMetadataTemplate template, String key, String value) {
        template.getValues().put(key, value);
    }
}
