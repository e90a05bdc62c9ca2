// Stand-in for the sales API's model: a pricing option (service) that can be put in a cart.
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class CatalogItem {

    public enum IntroOfferType {
        None,
        NewConsumer,
        NewToLocation
    }

    private long Id;
    private String Name;
    private String Description;
    private BigDecimal Price;
    private String Type;
    private int ServiceCategoryId;
    private String ServiceCategoryType;
    private boolean AutoPayItem;
    private boolean IntroOffer;
    @SerializedName("IntroOfferType")
    private IntroOfferType introOfferType;
    private boolean PromotedInConnect;
    private List<ItemMetadataTemplate> Templates;

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    /** The kind of item, e.g. "Service" or "Product". */
    public String getType() {
        return Type;
    }

    public int getServiceCategoryId() {
        return ServiceCategoryId;
    }

    /** The program type of the item's service category, e.g. "Class" or "Appointment". */
    public String getServiceCategoryType() {
        return ServiceCategoryType;
    }

    public boolean isAutoPayItem() {
        return AutoPayItem;
    }

    public boolean isIntroOffer() {
        return IntroOffer;
    }

    public IntroOfferType getIntroOfferType() {
        return introOfferType == null ? IntroOfferType.None : introOfferType;
    }

    public boolean isPromotedInConnect() {
        return PromotedInConnect;
    }

    public List<ItemMetadataTemplate> getTemplates() {
        return Templates;
    }

    /** A value of the item's "Series" template (ActivationType, DurationValue, DurationType, SessionCount). */
    public String getMetadataFromSeriesTemplate(String key) {
        if (Templates != null) {
            for (ItemMetadataTemplate template : Templates) {
                if (template != null && "Series".equalsIgnoreCase(template.getName())) {
                    return template.getValue(key);
                }
            }
        }
        return null;
    }
}
