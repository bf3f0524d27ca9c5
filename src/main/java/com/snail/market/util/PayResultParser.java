package com.snail.market.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the payment SDK's result text, "resultStatus={9000};memo={...};result={...}", into the
 * JSON object that the market page's aliPayResult receives.
 */
public class PayResultParser {
    private final String result;

    public PayResultParser(String result) {
        this.result = result;
    }

    public String getResult() {
        JSONObject json = new JSONObject();
        try {
            for (String part : result.split(";")) {
                int open = part.indexOf("={");
                if (open > 0 && part.endsWith("}")) {
                    json.put(part.substring(0, open).trim(), part.substring(open + 2, part.length() - 1));
                }
            }
        } catch (JSONException e) {
            AppLog.debug("PayResultParser: " + e);
        }
        return json.toString();
    }
}
