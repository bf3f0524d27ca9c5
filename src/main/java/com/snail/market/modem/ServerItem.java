/*
 * Holds the login and location data for one game server: user name, password, game, area and
 * server ids, ip, and area and server names. Values come from the full constructor or the setters
 * and are stored as given. equals and hashCode cover all eight fields with null-safe comparison.
 * toString packs the six location fields into a single query-style "service" value beside username
 * and password.
 */
package com.snail.market.modem;

/**
 * 区服信息实体类
 */
public class ServerItem {
    private String username;
    private String password;
    private String gameId;
    private String areaId;
    private String serverId;
    private String ip;
    private String areaName;
    private String serverName;

    /**
     * Leaves every field null until the setters fill them.
     */
    public ServerItem() {}

    /**
     * Assigns each argument unchanged, with no trimming, case change or null check.
     */
    public ServerItem(String username, String password, String gameId, String areaId,
            String serverId,
            String ip, String areaName, String serverName) {
        this.username = username;
        this.password = password;
        this.gameId = gameId;
        this.areaId = areaId;
        this.serverId = serverId;
        this.ip = ip;
        this.areaName = areaName;
        this.serverName = serverName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServerItem other = (ServerItem) obj;
        if (null == areaId) {
            if (null != other.areaId) {
                return false;
            }
        } else if (!areaId.equals(other.areaId)) {
            return false;
        }
        if (null == areaName) {
            if (null != other.areaName) {
                return false;
            }
        } else if (!areaName.equals(other.areaName)) {
            return false;
        }
        if (null == gameId) {
            if (null != other.gameId) {
                return false;
            }
        } else if (!gameId.equals(other.gameId)) {
            return false;
        }
        if (null == ip) {
            if (null != other.ip) {
                return false;
            }
        } else if (!ip.equals(other.ip)) {
            return false;
        }
        if (null == password) {
            if (null != other.password) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (null == serverId) {
            if (null != other.serverId) {
                return false;
            }
        } else if (!serverId.equals(other.serverId)) {
            return false;
        }
        if (null == serverName) {
            if (null != other.serverName) {
                return false;
            }
        } else if (!serverName.equals(other.serverName)) {
            return false;
        }
        if (null == username) {
            if (null != other.username) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        return true;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getGameId() {
        return gameId;
    }

    public String getIp() {
        return ip;
    }

    public String getPassword() {
        return password;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        // Folds the same eight fields, in the same order as equals, into one int. For each field
        // it multiplies the running value by 31 and adds the field's hash, or 0 for null, and
        // overflow wraps. Equal items therefore always hash equally. With every field null, the
        // result is 1 multiplied by 31 eight times in wrapping int arithmetic.
        int prime = 31;
        int result = 1;
        result = prime * result + ((null == areaId) ? 0 : areaId.hashCode());
        result = prime * result + ((null == areaName) ? 0 : areaName.hashCode());
        result = prime * result + ((null == gameId) ? 0 : gameId.hashCode());
        result = prime * result + ((null == ip) ? 0 : ip.hashCode());
        result = prime * result + ((null == password) ? 0 : password.hashCode());
        result = prime * result + ((null == serverId) ? 0 : serverId.hashCode());
        result = prime * result + ((null == serverName) ? 0 : serverName.hashCode());
        result = prime * result + ((null == username) ? 0 : username.hashCode());
        return result;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // The service value is built as key=value pairs joined by "&", with values inserted raw.
        // Example: gameId "g", areaId "a", serverId "s", ip "i", areaName "n", serverName "m"
        // gives "gameId=g&areaId=a&serverId=s&ip=i&areaName=n&serverName=m". A null field prints
        // as null.
        return "{" + "\"username\":\"" + username + "\""
                + ",\"password\":\"" + password + "\""
                + ",\"service\":\"gameId=" + gameId + "&areaId=" + areaId + "&serverId=" + serverId
                + "&ip="
                + ip + "&areaName=" + areaName + "&serverName=" + serverName + "\"}";
    }
}
