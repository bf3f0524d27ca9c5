package com.snail.market.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.snail.market.R;
import com.snail.market.modem.Goods;
import com.snail.market.util.AppLog;
import com.snail.market.util.FavoriteStorage;
import com.snail.market.widget.SlideView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The favorite goods of the collection screen. Pictures are downloaded on demand for the visible
 * rows; each bitmap is posted to the handler (what 555, arg1 position, obj bitmap) and the end of
 * a batch is posted as what 666.
 */
public class GoodsAdapter extends BaseAdapter {

    public static final int MSG_BITMAP = 555;
    public static final int MSG_BATCH_DONE = 666;

    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final Handler handler;
    private final List<Goods> goodsList;
    /** Loaded pictures by list position. Touched on the main thread only. */
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();
    private int firstVisible;

    public GoodsAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.goodsList = FavoriteStorage.loadFavorites(context);
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    @Override
    public Goods getItem(int position) {
        return getGoods(position);
    }

    /**
     * Returns the goods at position, or null when the position is out of range.
     */
    public Goods getGoods(int position) {
        if (position < 0 || position >= goodsList.size()) {
            return null;
        }
        return goodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Records the first visible list position.
     */
    public void setFirstVisible(int first) {
        this.firstVisible = first;
    }

    /**
     * Downloads, on a background thread, the pictures not loaded yet for the positions first to
     * last - 1. Call it on the main thread.
     */
    public void loadImages(int first, int last) {
        final List<Integer> positions = new ArrayList<>();
        final List<String> addresses = new ArrayList<>();
        int end = Math.min(last, goodsList.size());
        for (int i = Math.max(first, 0); i < end; i++) {
            if (bitmaps.get(i) == null) {
                positions.add(i);
                addresses.add(goodsList.get(i).getImg());
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < positions.size(); i++) {
                    Bitmap bitmap = download(addresses.get(i));
                    if (bitmap != null) {
                        handler.obtainMessage(MSG_BITMAP, positions.get(i), 0, bitmap).sendToTarget();
                    }
                }
                handler.sendEmptyMessage(MSG_BATCH_DONE);
            }
        }).start();
    }

    /**
     * Keeps the bitmap for the position and shows it in that row if the row is on screen.
     */
    public void setBitmap(int position, Bitmap bitmap) {
        Goods goods = getGoods(position);
        if (goods == null || bitmap == null) {
            return;
        }
        bitmaps.put(position, bitmap);
        SlideView row = goods.getSlideView();
        if (row != null) {
            ImageView image = (ImageView) row.findViewById(R.id.goods_img);
            image.setImageBitmap(bitmap);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SlideView row;
        if (convertView instanceof SlideView) {
            row = (SlideView) convertView;
        } else {
            row = new SlideView(context);
            LayoutInflater.from(context).inflate(R.layout.item_goods, row, true);
        }
        Goods goods = goodsList.get(position);
        // A recycled row no longer belongs to the goods it showed before.
        Object previous = row.getTag();
        if (previous instanceof Goods && previous != goods) {
            ((Goods) previous).setSlideView(null);
        }
        row.setTag(goods);
        goods.setSlideView(row);

        ((TextView) row.findViewById(R.id.goods_name)).setText(goods.getItemName());
        ((TextView) row.findViewById(R.id.goods_price)).setText(goods.getPrice());
        ((TextView) row.findViewById(R.id.goods_time)).setText(goods.getRemarnTime());
        ((TextView) row.findViewById(R.id.goods_area)).setText(goods.getAreaServerName());
        ((ImageView) row.findViewById(R.id.goods_img)).setImageBitmap(bitmaps.get(position));
        return row;
    }

    /** Returns the decoded picture, or null when the download or decoding fails. */
    private static Bitmap download(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                AppLog.debug("图片解码失败:" + address);
            }
            return bitmap;
        } catch (Exception e) {
            AppLog.debug("图片下载失败:" + address + "," + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
