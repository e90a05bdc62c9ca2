// Stand-in for the sales API's model: one catalog entry, either a single item or a package.
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;

import java.math.BigDecimal;

public class CatalogItemOrPackageContainer {

    private CatalogItem Item;
    private CatalogPackage Package;

    public CatalogItem getItem() {
        return Item;
    }

    public CatalogPackage getPackage() {
        return Package;
    }

    public boolean isPackage() {
        return Package != null;
    }

    public String getName() {
        return isPackage() ? Package.getName() : Item != null ? Item.getName() : null;
    }

    public BigDecimal getPrice() {
        return isPackage() ? Package.getPrice() : Item != null ? Item.getPrice() : null;
    }

    public int getServiceCategoryId() {
        return isPackage() ? Package.getServiceCategoryId() : Item != null ? Item.getServiceCategoryId() : 0;
    }
}
