/*
 * Holds one fixed integer resource identifier as a public constant.
 */
package app.resources;

public final class ResourceIds {

    public static final int dates_with_ordinal_indicators = 2130903041;

}
