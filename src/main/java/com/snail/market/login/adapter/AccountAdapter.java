/*
 * Lists the accounts returned by AccountManager, showing each one's name in the platform's
 * one-line list row.
 */
package com.snail.market.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.snail.market.modem.Account;
import com.snail.market.util.AccountManager;

import java.util.List;

/**
 * Lists the saved accounts by name, for the account drop-down of the login screen.
 */
public class AccountAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Account> accounts;

    public AccountAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // Fetched only here; getCount, getItem and getView all read this same list.
        this.accounts = AccountManager.getSavedAccounts(context);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Account getItem(int position) {
        return getAccount(position);
    }

    public Account getAccount(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id names a row, not a particular account.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled one is handed in; a recycled row just gets its
        // text replaced.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getAccount(position).getName());
        return convertView;
    }
}
