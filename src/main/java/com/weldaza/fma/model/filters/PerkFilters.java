package com.weldaza.fma.model.filters;

import com.weldaza.fma.model.Perk;

import java.util.Locale;

/**
 * Tests that pick particular perks out of the studio's list.
 */
public final class PerkFilters {

    private static final String REFER_A_FRIEND = "refer a friend";

    private PerkFilters() {
    }

    /** Whether the perk is the one that earns points for referring a friend. */
    public static boolean filterByTitleReferAFriend(Perk perk) {
        return perk != null && perk.getTitle() != null
                && perk.getTitle().toLowerCase(Locale.US).contains(REFER_A_FRIEND);
    }
}
