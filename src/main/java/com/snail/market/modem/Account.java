/*
 * Holds an account's aid, name, alias and password, lower-casing name and alias when they are set.
 * equals and hashCode use all four fields, so two accounts match only when every field matches,
 * password included. alias is never null: it starts as "", and every way of setting it keeps the
 * empty string for null or empty input.
 */
package com.snail.market.modem;

import android.text.TextUtils;

/**
 * 用户账号信息，包含用户登录账号、密码以及唯一id
 */
public class Account {
    private String aid;
    /**
     * Starts as "" and is only replaced by a non-empty lower-cased value, which is why equals and
     * getAlias never meet a null alias.
     */
    private String alias = "";
    private String name;
    private String password;

    public Account() {
    }

    public Account(String password) {
        this.password = password;
    }

    /**
     * Name and alias are lower-cased only when non-empty, so a null or empty name leaves name
     * null. Example: ("7", "Bob", "", "p") gives name "bob" and alias "".
     */
    public Account(String aid, String name, String alias, String password) {
        this.aid = aid;
        if (!TextUtils.isEmpty(name)) {
            this.name = name.toLowerCase();
        }
        if (!TextUtils.isEmpty(alias)) {
            this.alias = alias.toLowerCase();
        }
        this.password = password;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the fields null-safely: two nulls match, null against a value fails, and
        // otherwise String.equals decides.
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Account other = (Account) obj;
        if (null == aid) {
            if (null != other.aid) {
                return false;
            }
        } else if (!aid.equals(other.aid)) {
            return false;
        }
        if (null == alias) {
            if (null != other.alias) {
                return false;
            }
        } else if (!alias.equals(other.alias)) {
            return false;
        }
        if (null == name) {
            if (null != other.name) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (null == password) {
            if (null != other.password) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        return true;
    }

    /**
     * 获取用户的唯一识别id
     */
    public String getAid() {
        return aid;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal accounts always hash equally.
        int prime = 31;
        int result = 1;
        result = prime * result + ((null == aid) ? 0 : aid.hashCode());
        result = prime * result + ((null == alias) ? 0 : alias.hashCode());
        result = prime * result + ((null == name) ? 0 : name.hashCode());
        result = prime * result + ((null == password) ? 0 : password.hashCode());
        return result;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAlias(String alias) {
        this.alias = TextUtils.isEmpty(alias) ? "" : alias.toLowerCase();
    }

    public void setName(String name) {
        // Unlike the constructor, this lower-cases without an empty check.
        this.name = name.toLowerCase();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Prints all four fields in a JSON-like form; a null field appears as null inside the
        // quotes.
        return "{" + "aid:\"" + aid + "\"" +
                ", name:\"" + name + "\""
                + ", alias:\"" + alias + "\""
                + ", password:\"" + password + "\"}";
    }
}
