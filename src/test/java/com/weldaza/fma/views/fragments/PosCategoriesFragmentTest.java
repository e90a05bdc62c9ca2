/*
 * Opens Buy from the drawer and checks the category list under its header. It then taps the first
 * category and follows the POSServicesActivity that starts, checking its title and its pricing
 * options with their prices.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class PosCategoriesFragmentTest extends AppTestCase {

    @Test
    public void theStudiosCategoriesOpenTheirPricingOptions() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_buy));
        RecyclerView categories = shownFragment(main).getView().findViewById(android.R.id.list);
        // More than one child means at least one category is listed below the SERVICE CATEGORIES
        // header.
        waitFor("the categories", () -> categories.getChildCount() > 1);
        assertEquals("[SERVICE CATEGORIES, Class passes, Private sessions]", texts(categories).toString());

        // Child 0 is the header, so child 1 is the first category, Class passes.
        categories.getChildAt(1).performClick();
        POSServicesActivity services = follow(main, POSServicesActivity.class);
        RecyclerView options = services.findViewById(R.id.services_list);
        waitFor("the pricing options", () -> options.getChildCount() > 0);
        assertEquals("Class passes", services.getSupportActionBar().getTitle());
        assertEquals("[5 Class Pass, £50.00, Drop-in Class, £12.00, Starter Pack, £60.00]", texts(options).toString());
    }
}
