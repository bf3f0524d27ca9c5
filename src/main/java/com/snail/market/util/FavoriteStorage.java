/*
 * Stores the favourites JSON text exactly as given and parses it into Goods objects, field by
 * field, only on load. A malformed array yields whatever was parsed before the error. loadAll
 * reads back the whole preferences file as key=value text.
 */
package com.snail.market.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.snail.market.modem.Goods;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The favourites that the market page pushes, kept as the JSON array it sends.
 */
public class FavoriteStorage {
    private static final String PREFS = "favorites";
    private static final String KEY_ITEMS = "items";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The text is not checked here. A bad value only shows up when loadFavorites fails to parse
     * it.
     */
    public static void saveFavorites(Context context, String json) {
        prefs(context).edit().putString(KEY_ITEMS, json).apply();
    }

    public static ArrayList<Goods> loadFavorites(Context context) {
        ArrayList<Goods> favorites = new ArrayList<>();
        try {
            // With nothing stored, the default "[]" gives an empty list.
            JSONArray items = new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject throws on an entry that is not an object, which ends the loop;
                // entries already added are kept.
                JSONObject item = items.getJSONObject(i);
                Goods goods = new Goods();
                // The null fallbacks leave a missing field null on Goods, not the empty string
                // optString gives by default.
                goods.setItemName(item.optString("itemName", null));
                goods.setItemId(item.optString("itemId", null));
                goods.setImg(item.optString("img", null));
                goods.setPrice(item.optString("price", null));
                goods.setRemarnTime(item.optString("remarnTime", null));
                goods.setUrl(item.optString("url", null));
                goods.setAreaServerName(item.optString("areaServerName", null));
                favorites.add(goods);
            }
        } catch (JSONException e) {
            AppLog.debug("loadFavorites: " + e);
        }
        return favorites;
    }

    /**
     * Every stored entry as "key=value".
     */
    public static List<String> loadAll(Context context) {
        List<String> entries = new ArrayList<>();
        // getAll covers the whole favorites file, so every key written here appears, items
        // included.
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            entries.add(entry.getKey() + "=" + entry.getValue());
        }
        return entries;
    }
}
