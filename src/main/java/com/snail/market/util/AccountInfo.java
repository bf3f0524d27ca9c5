package com.snail.market.util;

/**
 * What the running app knows of the logged-in player: the chosen district and server, the session
 * token and the device.
 */
public class AccountInfo {
    private static final AccountInfo INSTANCE = new AccountInfo();

    public String area;
    public String server;
    public String model;
    public String deviceId;
    private String token;

    public static AccountInfo getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
