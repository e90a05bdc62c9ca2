/*
 * Spinner field that, when an item with a code is chosen, finds the country with that code in the
 * array from setCountries and passes that country to the listener.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.mindbodyonline.domain.WorldRegionCountry;

/**
 * The country, stored as its code; choosing one tells the listener, which loads its provinces.
 */
public class CreateAccountFieldCountry extends CreateAccountFieldSpinner {

    /**
     * Never null, so before countries are set the search loop runs over an empty array.
     */
    private WorldRegionCountry[] countries = new WorldRegionCountry[0];
    private CreateAccountViewDomain.WorldRegionListener listener;
    private String chosenCode;

    public CreateAccountFieldCountry(Context context) {
        super(context);
    }

    public void setCountries(WorldRegionCountry[] countries) {
        this.countries = countries == null ? new WorldRegionCountry[0] : countries;
    }

    public void setOnCountryChangedListener(CreateAccountViewDomain.WorldRegionListener listener) {
        this.listener = listener;
        int position = getWidget().getSelectedItemPosition();
        // A selection beyond the first item, made before the listener was set, is reported now.
        if (position > 0) {
            onItemChosen(getItems().get(position));
        }
    }

    /** Selects the country whose code or name is the value. */
    public void setWidgetValueOrName(String value) {
        setWidgetValue(value);
    }

    @Override
    protected void onItemChosen(Item item) {
        String code = item.getCode();
        // Stops on an empty code, a missing listener, or the code chosen last time, so the same
        // code is not reported twice in a row.
        if (code == null || code.isEmpty() || listener == null || code.equals(chosenCode)) {
            return;
        }
        // The code is stored before the search, so a code with no matching country is also skipped
        // the next time it is chosen.
        chosenCode = code;
        for (WorldRegionCountry country : countries) {
            if (code.equals(country.getCode())) {
                listener.onCountrySelected(country);
                return;
            }
        }
    }
}
