/*
 * Immutable description of one navigation-drawer row: its kind, menu id, title and Font Awesome
 * icon, all fixed in the constructor. The icon resource, colour and submenu getters return fixed
 * defaults here (0, NO_COLOR, null) and can be overridden by subclasses for richer rows.
 * canCollapse is derived from getSubmenu, so a subclass that supplies a submenu becomes
 * collapsible without overriding it.
 */
package com.weldaza.fma.model.views;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

/**
 * One row of the navigation drawer.
 */
public class MenuDrawerItem {

    /**
     * Zero means no tint; getIconColor returns it unless overridden.
     */
    public static final int NO_COLOR = 0;

    public enum MenuDrawerItemType {
        header, section, user, logo
    }

    private final MenuDrawerItemType type;
    private final long menuID;
    private final CharSequence title;
    private final FontAwesomeIcons awesomeIcon;

    public MenuDrawerItem(MenuDrawerItemType type, long menuID, CharSequence title, FontAwesomeIcons awesomeIcon) {
        this.type = type;
        this.menuID = menuID;
        this.title = title;
        this.awesomeIcon = awesomeIcon;
    }

    public MenuDrawerItemType getType() {
        return type;
    }

    public long getMenuID() {
        return menuID;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Reads the field directly, so an override of getTitle does not change this value.
     */
    public CharSequence getMenuItemDescription() {
        return title;
    }

    public FontAwesomeIcons getAwesomeIcon() {
        return awesomeIcon;
    }

    /** A drawable icon instead of a font icon; none by default. */
    public int getIconResource() {
        return 0;
    }

    public int getIconColor() {
        return NO_COLOR;
    }

    /** The rows under this one; none by default. */
    public List<MenuDrawerItem> getSubmenu() {
        return null;
    }

    /**
     * True only when getSubmenu returns a list, even an empty one. Because the base getSubmenu
     * returns null, a plain MenuDrawerItem never collapses.
     */
    public boolean canCollapse() {
        return getSubmenu() != null;
    }
}
