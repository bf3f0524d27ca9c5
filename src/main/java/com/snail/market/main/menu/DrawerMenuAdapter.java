/*
 * Supplies drawer rows to an AdapterView as two row types. Separators get a bare layout and cannot
 * be clicked. Entries get an icon-and-title layout filled from their DrawerMenuItem. The list is
 * held by reference, so changes to it show only after the adapter is told to refresh.
 */
package com.snail.market.main.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.snail.market.R;

import java.util.List;

/**
 * Drawer menu rows: entries with icon and title, and separators that cannot be clicked.
 */
public class DrawerMenuAdapter extends BaseAdapter {

    /**
     * Type values must lie from 0 to getViewTypeCount() - 1, and the count of 2 matches these two.
     */
    private static final int TYPE_ENTRY = 0;
    private static final int TYPE_SEPARATOR = 1;

    private final LayoutInflater inflater;
    private final List<DrawerMenuItem> items;

    public DrawerMenuAdapter(Context context, List<DrawerMenuItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when rows move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isSeparator() ? TYPE_SEPARATOR : TYPE_ENTRY;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled row by row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSeparator();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerMenuItem item = getItem(position);
        if (item.isSeparator()) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_drawer_separator, parent, false);
            }
            // A recycled view always has this row's type, because getItemViewType keeps the two
            // types apart, so it is returned unchanged.
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_drawer_menu, parent, false);
        }
        // Views are looked up on every bind. Icon and title are always reset, so a recycled row
        // never keeps old values.
        ImageView icon = (ImageView) convertView.findViewById(R.id.menu_icon);
        TextView title = (TextView) convertView.findViewById(R.id.menu_title);
        icon.setImageResource(item.getIconRes());
        title.setText(item.getTitle());
        return convertView;
    }
}
