/*
 * Returns the given cloud JSON object unchanged, as the same instance.
 */
package com.privilin.xp;

import org.json.JSONObject;

public class ProtocolTransfer {

    public static JSONObject transferCloudToDevice(JSONObject jsonObject) {
        return jsonObject;
    }
}
