/*
 * Helpers shared by the plugin code: Cordova callbacks, toasts, the device's IPv4 address,
 * permission checks and lower-case hex encoding.
 */
package com.privilin.xp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    /**
     * 定位权限请求码，MainActivity 收到结果后交给当前的 DeviceTask.backFromSystemPage
     */
    public static final int REQUEST_LOCATION_PERMISSION = 2;

    /**
     * Process-wide, so the location dialog is requested at most once per process, even after a
     * denial.
     */
    private static boolean locationPermissionAsked = false;

    public static void doCallback(CallbackContext callbackContext, boolean keepCallback, String msg) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
        // keepCallback true leaves the page callback open for further results; false makes this
        // the last one.
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    public static void showToast(final Activity activity, final String msg) {
        // Posted to the UI thread so that callers on worker threads can show toasts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 本机的 IPv4 地址（非回环），没有时返回 null
     */
    public static String getIpAddressString() {
        try {
            // Returns the first non-loopback IPv4 address in the system's interface order; with
            // several interfaces up, which one wins depends on that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during enumeration ends in null, the same result as finding no address.
            e.printStackTrace();
        }
        return null;
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 已有定位权限返回 true；否则只请求一次（请求码 2）并返回 false
     */
    public static boolean requestLocationPermission(Activity activity) {
        if (checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        if (!locationPermissionAsked) {
            locationPermissionAsked = true;
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
        return false;
    }

    public static String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return "";
        }
        for (byte b : bytes) {
            // Masking gives 0 to 255, written as two lower-case digits per byte: {0x0A, (byte)
            // 0xFF} becomes "0aff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
