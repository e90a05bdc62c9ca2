// Stand-in for the sales API's model: a package of catalog items, a contract when it carries contract terms.
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;

import java.math.BigDecimal;

public class CatalogPackage {

    private long Id;
    private String Name;
    private BigDecimal Price;
    private int ServiceCategoryId;
    private CatalogItem[] Items;
    private ContractItemMetadataTemplate ContractTemplate;

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public int getServiceCategoryId() {
        return ServiceCategoryId;
    }

    public CatalogItem[] getItems() {
        return Items;
    }

    /** The contract terms, or null when the package is not a contract. */
    public ContractItemMetadataTemplate getContractTemplate() {
        return ContractTemplate;
    }

    public boolean isContract() {
        return ContractTemplate != null;
    }
}
