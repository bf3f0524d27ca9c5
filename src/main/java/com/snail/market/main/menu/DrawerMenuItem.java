package com.snail.market.main.menu;

/**
 * One row of the drawer menu: an entry with an icon and a title, or a separator.
 */
public class DrawerMenuItem {

    private final int iconRes;
    private final String title;
    private final boolean separator;

    /**
     * An entry with an icon and a title.
     */
    public DrawerMenuItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
        this.separator = false;
    }

    /**
     * A separator line.
     */
    public DrawerMenuItem() {
        this.iconRes = 0;
        this.title = null;
        this.separator = true;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSeparator() {
        return separator;
    }
}
