/*
 * Bridges page calls to CoAP through Californium. request sends one blocking exchange and answers
 * once. on opens an observation whose notifications keep flowing to the same page callback, and
 * end and close cancel observations. Live observations are kept in a concurrent map keyed by full
 * URI, so one URI has at most one observation and a new on replaces the old. Answers use
 * ResultJSON: 200 for success, -1 for timeouts, missing subscriptions and observe errors, and -2
 * for exceptions.
 */
package com.privilin.xp.socket.coap;

import com.privilin.xp.util.ResultJSON;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面的 CoAP 请求：para 中 address（host:port）、path、method、payload。
 * request 一次请求，on 订阅（observe），end 取消订阅，close 关闭该地址的所有订阅
 */
public class CoAPWorker {

    /**
     * Milliseconds a one-shot request waits for a response; observation clients do not set it.
     */
    public static long timeout = 5000;

    private static final Map<String, Observation> observations = new ConcurrentHashMap<>();

    static {
        // Californium needs its configuration modules registered before any client is built, and
        // the standard configuration is created without a properties file.
        CoapConfig.register();
        UdpConfig.register();
        Configuration.setStandard(Configuration.createStandardWithoutFile());
    }

    private static class Observation {
        CoapClient client;
        CoapObserveRelation relation;
        /**
         * Set before cancelling, and volatile because the handler runs on Californium threads, so
         * notifications or errors arriving after end, close or replacement are not forwarded.
         */
        volatile boolean ended = false;

        void cancel() {
            ended = true;
            // relation is assigned only after the observation is already in the map, so a
            // concurrent end or close can find it still null.
            if (relation != null) {
                relation.proactiveCancel();
            }
            client.shutdown();
        }
    }

    private static String base(String address) {
        return (address.startsWith("coap") ? address : "coap://" + address) + "/";
    }

    private static String uri(JSONObject para) {
        String path = para.optString("path");
        return base(para.optString("address")) + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static JSONObject data(CoapResponse response) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("code", response.getCode().toString());
        data.put("payload", response.getResponseText());
        return data;
    }

    public static void request(JSONObject para, CallbackContext callbackContext) {
        CoapClient client = new CoapClient(uri(para));
        client.setTimeout(timeout);
        try {
            // The method defaults to GET, and an unknown name makes valueOf throw, which is
            // answered as -2.
            Request request = new Request(CoAP.Code.valueOf(para.optString("method", "GET").toUpperCase()));
            if (para.has("payload")) {
                request.setPayload(para.optString("payload"));
            }
            // Blocks the calling thread for up to timeout; a null response means no answer arrived
            // in time.
            CoapResponse response = client.advanced(request);
            if (response == null) {
                callbackContext.error(ResultJSON.result(-1, "CoAP请求超时"));
            } else {
                callbackContext.success(ResultJSON.result(200, "OK", data(response)));
            }
        } catch (Exception e) {
            callbackContext.error(ResultJSON.result(-2, e.getMessage()));
        } finally {
            client.shutdown();
        }
    }

    public static void on(JSONObject para, CallbackContext callbackContext) {
        final String key = uri(para);
        final Observation observation = new Observation();
        observation.client = new CoapClient(key);
        // Because the new entry replaces the old one in the map, end and close can no longer find
        // the replaced observation, so it is cancelled here.
        Observation old = observations.put(key, observation);
        if (old != null) {
            old.cancel();
        }
        observation.relation = observation.client.observe(new CoapHandler() {
            @Override
            public void onLoad(CoapResponse response) {
                if (observation.ended) {
                    return;
                }
                try {
                    send(callbackContext, PluginResult.Status.OK, ResultJSON.result(200, "OK", data(response)));
                } catch (JSONException e) {
                    send(callbackContext, PluginResult.Status.ERROR, ResultJSON.result(-2, e.getMessage()));
                }
            }

            @Override
            public void onError() {
                if (!observation.ended) {
                    send(callbackContext, PluginResult.Status.ERROR, ResultJSON.result(-1, "CoAP订阅出错"));
                }
            }
        });
    }

    private static void send(CallbackContext callbackContext, PluginResult.Status status, JSONObject message) {
        PluginResult result = new PluginResult(status, message);
        // Keeping the callback open lets every notification reach the same page callback.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    public static void end(JSONObject para, CallbackContext callbackContext) {
        Observation observation = observations.remove(uri(para));
        if (observation == null) {
            callbackContext.error(ResultJSON.result(-1, "未订阅"));
            return;
        }
        observation.cancel();
        callbackContext.success(ResultJSON.result(200, "OK"));
    }

    public static void close(JSONObject para, CallbackContext callbackContext) {
        String address = para.optString("address");
        String prefix = address.isEmpty() ? "" : base(address);
        Iterator<Map.Entry<String, Observation>> it = observations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Observation> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().cancel();
                it.remove();
            }
        }
        callbackContext.success(ResultJSON.result(200, "OK"));
    }
}
