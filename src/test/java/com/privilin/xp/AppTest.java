/*
 * Base for Robolectric tests that boot the whole app. Before each test it clears static
 * singletons, builds MainActivity through setup(), and takes the jsBridgePlugin instance from the
 * activity's Cordova web view. Subclasses call plugin actions through call(), which wraps the
 * argument in a one-element JSONArray. They read answers from the returned Callback, whose next()
 * alternates polling its queue with running the main looper, so results posted to the main thread
 * get delivered. After each test the IoManager singleton's IO is stopped.
 */
package com.privilin.xp;

import static org.junit.Assert.assertNotNull;

import com.privilin.xp.db.DBManager;
import com.privilin.xp.device.DeviceTask;
import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;
import com.privilin.xp.util.Utils;
import com.privilin.xp.util.WifiUtils;
import com.privilin.xp.wxapi.WXEntryActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its host does (MainActivity built by Robolectric) and calls the plugin the
 * activity created, the way the web layer does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected jsBridgePlugin plugin;

    /** A callback that records every result the plugin sends. */
    public static class Callback extends CallbackContext {
        /**
         * Filled from whatever thread the plugin answers on and drained by the test thread, so a
         * blocking, thread-safe queue is used; tests also check it is empty to prove nothing more
         * arrived.
         */
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Callback() {
            // The callback id is "test" and no web view is passed, which works because
            // sendPluginResult below only queues the result.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The next result, waiting up to the given seconds while the main looper runs. */
        public PluginResult next(int seconds) throws InterruptedException {
            // The deadline is computed in long milliseconds; next(5) gives the current time plus
            // 5000.
            long end = System.currentTimeMillis() + seconds * 1000L;
            PluginResult result;
            // Each pass waits at most 20 ms for a result and then runs queued main-looper work, so
            // next(5) makes roughly 250 passes before giving up.
            while ((result = results.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
            }
            // A null here means the deadline passed with an empty queue, and the test fails.
            assertNotNull("no answer", result);
            return result;
        }

        public JSONObject json(int seconds) throws Exception {
            // The result message must be a JSON object text; callers use this only for actions
            // that answer with one.
            return new JSONObject(next(seconds).getMessage());
        }
    }

    @Before
    public void startApp() {
        // Statics outlive an app start: the app starts afresh in each test.
        ReflectionHelpers.setStaticField(DBManager.class, "helper", null);
        ReflectionHelpers.setStaticField(WifiUtils.class, "utils", null);
        ReflectionHelpers.setStaticField(DeviceTask.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceTask.class, "wifiStateReceiver", null);
        ReflectionHelpers.setStaticField(Utils.class, "locationPermissionAsked", false);
        ReflectionHelpers.setStaticField(WXEntryActivity.class, "api", null);
        // setup() drives the activity through create, start, resume and visible, so the web view
        // and its plugins exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The plugin is looked up by its service name.
        plugin = (jsBridgePlugin) webView().getPluginManager().getPlugin("jsBridgePlugin");
    }

    @After
    public void stopApp() {
        // IoManager is not among the statics cleared above, so its IO is stopped here to end each
        // test's sockets.
        IoManager.getInstance().stopIo();
    }

    protected CordovaWebView webView() {
        // appView is read by reflection.
        return ReflectionHelpers.getField(activity, "appView");
    }

    protected Callback call(String action, Object arg) throws Exception {
        Callback callback = new Callback();
        // The plugin receives its single argument at index 0; answers come later through the
        // returned callback.
        plugin.execute(action, new JSONArray().put(arg), callback);
        return callback;
    }
}
