/*
 * Lists favourite goods and loads their images only for the rows that are currently visible. A
 * scroll listener tracks the visible range and asks GoodsAdapter to load images for it when
 * scrolling stops, when rows first appear, or when the row count changes. Results come back
 * through the handler: one message per bitmap, plus a batch-done message that sets needFlush
 * again. Tapping a row opens MainActivity on that item's URL only if its area/server label matches
 * the logged-in account's; otherwise a toast explains the mismatch.
 */
package com.snail.market.main.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.snail.market.R;
import com.snail.market.main.adapter.GoodsAdapter;
import com.snail.market.modem.Goods;
import com.snail.market.util.AccountInfo;
import com.snail.market.util.AppLog;
import com.snail.market.util.FavoriteStorage;
import com.snail.market.widget.ListViewCompat;

/**
 * 收藏夹
 */
public class CollectionActivity extends AppCompatActivity {

    private ListView listView;//列表
    private GoodsAdapter goodsAdapter;//列表的Adapter

    /**
     * True means the next onScroll with visible rows starts an image load. It is cleared when that
     * load starts and set again by MSG_BATCH_DONE, so visible rows alone start at most one batch
     * at a time.
     */
    private boolean needFlush = true;//是否需要刷新

    /**
     * MSG_BITMAP carries a loaded bitmap in obj for list position arg1. MSG_BATCH_DONE re-arms
     * needFlush so that the next onScroll with visible rows loads images.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GoodsAdapter.MSG_BITMAP) {//图片刷新消息
                // The handler is created on the main thread with the no-argument constructor, so
                // this runs on the UI thread. arg1 is the list position and obj the Bitmap.
                goodsAdapter.setBitmap(msg.arg1, (Bitmap) msg.obj);
            } else if (msg.what == GoodsAdapter.MSG_BATCH_DONE) {//重置刷新标识
                AppLog.debug("重置needFlush");
                needFlush = true;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        setupToolbar(getString(R.string.menu_collection));

        // Saved favourites are only written to the log here; the rows shown come from
        // GoodsAdapter.
        for (String str : FavoriteStorage.loadAll(this)) {
            AppLog.info(str);
        }
        initViews();
    }
    /**初始化控件**/
    private void initViews() {
        // setupToolbar already set a listener on this same view; this call replaces it, and both
        // finish the activity.
        findViewById(R.id.arrow_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The layout view must be a ListViewCompat for this cast to succeed.
        listView = (ListViewCompat) findViewById(R.id.list_collection);
        // The adapter receives the handler above so its image results are handled on the UI
        // thread.
        goodsAdapter = new GoodsAdapter(this, handler);
        listView.setAdapter(goodsAdapter);

        //设置列表滚动监听，按可见范围加载图片
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // A value of -1 means no count has been seen yet, so the first onScroll never counts
            // as a change in size.
            private int previousTotal = -1;
            private int firstVisible;
            private int lastVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//空闲，刷新列表
                    AppLog.debug("---------onScroll,state_idle");
                    goodsAdapter.setFirstVisible(firstVisible);
                    goodsAdapter.loadImages(firstVisible, lastVisible);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                this.firstVisible = firstVisibleItem;
                // lastVisible is exclusive: first 3 with 5 visible gives 8, covering rows 3 to 7.
                this.lastVisible = firstVisibleItem + visibleItemCount;
                // && binds tighter than ||. Example: the first layout with 6 visible rows and
                // needFlush true loads once. A later change from 10 to 12 rows loads again even
                // while needFlush is false.
                if (visibleItemCount > 0 && needFlush ||
                        previousTotal != -1 && previousTotal != totalItemCount) {
                    needFlush = false;
                    goodsAdapter.loadImages(firstVisible, lastVisible);
                }
                // Stored after the test so the next call compares against this call's count.
                previousTotal = totalItemCount;
                AppLog.debug("---------onScroll,firstVisibleItem:" + firstVisibleItem + ",visibleItemCount:" +
                        visibleItemCount + ",total:" + totalItemCount);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Goods goods = goodsAdapter.getGoods(position);
                // Rows with no goods or no item id are ignored. The label must match area + "：" +
                // server, for example area "A" and server "B" give "A：B". getAreaServerName must
                // not be null.
                if (goods != null && goods.getItemId() != null) {
                    //物品区服须与当前所选区服相同
                    if (goods.getAreaServerName().equals(AccountInfo.getInstance().area + "：" + AccountInfo.getInstance().server)) {
                        Intent intent = new Intent(CollectionActivity.this, MainActivity.class);
                        intent.putExtra("url_webview", goods.getUrl());
                        startActivity(intent);
                        // The activity finishes after starting MainActivity, so Back does not
                        // return to the favourites list.
                        finish();
                    } else {
                        Toast.makeText(CollectionActivity.this, "所选物品与当前登录区服不符，\n请重新选择或退出登录选择区服", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Sets the title text and installs the toolbar as the action bar without the up arrow. Any
     * exception thrown while turning the arrow off is printed and ignored so onCreate continues.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView header = (TextView) findViewById(R.id.toolbar_title);
        LinearLayout backView = (LinearLayout) findViewById(R.id.arrow_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header.setText(title);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
