/*
 * Builds the {code, msg, data} object carried by plugin answers. data is left out when null, and
 * on a JSON error the stack trace is printed and the partly filled object is returned.
 */
package com.privilin.xp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer the plugin hands to the web layer: {code, msg[, data]}.
 */
public class ResultJSON {

    public static JSONObject result(int code, String msg) {
        return result(code, msg, null);
    }

    public static JSONObject result(int code, String msg, Object data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
            if (data != null) {
                jsonObject.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
