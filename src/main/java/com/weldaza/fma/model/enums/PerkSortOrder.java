/*
 * Perk orderings, each of which carries the Comparator that a caller passes to a sort.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Perk;

import java.util.Comparator;

/**
 * Orders in which a list of perks is shown.
 */
public enum PerkSortOrder {
    POINT_ASC(new Comparator<Perk>() {
        @Override
        public int compare(Perk a, Perk b) {
            // Fewest points first, so a perk worth 5 sorts before one worth 20; Integer.compare
            // cannot overflow the way a subtraction could.
            return Integer.compare(a.getPoints(), b.getPoints());
        }
    });

    private final Comparator<Perk> comparator;

    PerkSortOrder(Comparator<Perk> comparator) {
        this.comparator = comparator;
    }

    public Comparator<Perk> getComparator() {
        return comparator;
    }
}
