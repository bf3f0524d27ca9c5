/*
 * Loads the game, district and server lists from the server list service and passes them to the
 * LoginView, one level after another. Games load at construction, districts load for a game, and
 * servers load for the stored game and a district. Every request does its post on one executor
 * shared by all instances, then handles the reply on the main thread, where any failure becomes a
 * message. The last server list is kept by name so getServerItem can return a copy, and the game
 * set by selectGame or loadDistricts is the one sent with loadServers.
 */
package com.snail.market.login.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.snail.market.R;
import com.snail.market.login.LoginView;
import com.snail.market.modem.ServerItem;
import com.snail.market.presenter.AccountPresenter;
import com.snail.market.util.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game / district / server lists from the server list service. Requests run one after another
 * off the main thread, so the answers arrive in the order asked.
 */
public class ServerPresenter {
    /**
     * The placeholder shown when a district has no servers. It is never put in the map, so
     * getServerItem returns null for it.
     */
    private static final String NO_SERVER = "没有服务器";

    private final LoginView view;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so one worker thread serves every instance and requests from different screens also
     * wait in line.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Map<String, ServerItem> servers = new HashMap<>();
    private String game;

    /** The view is the screen itself. The game list is loaded at once. */
    public ServerPresenter(LoginView view) {
        this.view = view;
        // The view must also be a Context, or this cast throws at construction.
        this.context = (Context) view;
        // The answer comes back later through the handler, so the screen finishes its own setup
        // before showGames runs.
        loadGames(context.getString(R.string.toast_game_list_error));
    }

    private interface Answer {
        void onAnswer(JSONObject answer) throws Exception;
    }

    /**
     * params are key and value pairs in order, such as "game", game.
     */
    private void request(final String path, final String error, final Answer answer, final String... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    // Any exception from the post leaves result null, which is shown as the
                    // caller's error text.
                    result = AccountPresenter.post(context, path, params);
                } catch (Exception e) {
                    AppLog.debug(path + ": " + e);
                }
                final JSONObject reply = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only code 0 counts as success. Otherwise the reply's msg is shown,
                            // falling back to the error text; for example, {"code":3} without msg
                            // shows error. A reply without code throws and lands in the catch.
                            if (reply == null || reply.getInt("code") != 0) {
                                view.showMessage(reply == null ? error : reply.optString("msg", error));
                            } else {
                                answer.onAnswer(reply);
                            }
                        } catch (Exception e) {
                            // This also catches parse failures thrown inside onAnswer, such as a
                            // missing array.
                            view.showMessage(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies the items in order; any failure reaches request's catch.
     */
    private static List<String> names(JSONArray array) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    public void loadGames(String error) {
        request("games", error, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws Exception {
                view.showGames(names(answer.getJSONArray("games")));
            }
        });
    }

    public void selectGame(String game) {
        this.game = game;
        // No request is made; the view is only told of the new game.
        view.onGameChanged(game);
    }

    public void loadDistricts(String game) {
        // Kept so a later loadServers sends the same game.
        this.game = game;
        request("districts", context.getString(R.string.toast_network_error), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws Exception {
                view.showDistricts(names(answer.getJSONArray("districts")));
            }
        }, "game", game);
    }

    /** A district with no server gives the single entry "没有服务器". */
    public void loadServers(String district) {
        request("servers", context.getString(R.string.toast_network_error), new Answer() {
            @Override
            public void onAnswer(JSONObject answer) throws Exception {
                JSONArray array = answer.getJSONArray("servers");
                List<String> names = new ArrayList<>();
                // Cleared only when a reply succeeds, so a failed request keeps the previous
                // servers for getServerItem.
                servers.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject server = array.getJSONObject(i);
                    ServerItem item = new ServerItem(null, null, server.getString("gameId"),
                            server.getString("areaId"), server.getString("serverId"), server.getString("ip"),
                            server.getString("areaName"), server.getString("serverName"));
                    // Servers sharing a name each get a list entry, but the map keeps only the
                    // last of them.
                    servers.put(item.getServerName(), item);
                    names.add(item.getServerName());
                }
                if (names.isEmpty()) {
                    names.add(NO_SERVER);
                }
                view.showServers(names);
            }
        }, "game", game, "district", district);
    }

    /** A copy of the server of that name in the last list, or null. */
    public ServerItem getServerItem(String serverName) {
        ServerItem item = servers.get(serverName);
        // A new ServerItem built from the stored fields, so callers never receive the map's own
        // entry.
        return item == null ? null : new ServerItem(null, null, item.getGameId(), item.getAreaId(),
                item.getServerId(), item.getIp(), item.getAreaName(), item.getServerName());
    }
}
