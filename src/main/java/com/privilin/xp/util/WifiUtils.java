/*
 * Wraps the system Wi-Fi and connectivity services behind a lazily created singleton that can
 * toggle Wi-Fi, scan, read the current SSID and connect to or forget networks. Older connection
 * paths work through saved WifiConfiguration entries: isExist finds a saved entry by quoted SSID,
 * and getWifiConfig builds a new one when none exists. The newer paths connect through a
 * WifiNetworkSpecifier network request or a WifiNetworkSuggestion, and their results arrive later
 * through callbacks. Several methods need fine location permission and ask for it by casting the
 * stored Context to an Activity.
 */
package com.privilin.xp.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.PatternMatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.privilin.xp.device.callback.WifiNetworkCallback;
import com.privilin.xp.device.handler.WifiStateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiUtils {

    /**
     * Created on the first getInstance call and kept for the life of the process, so the Context
     * passed on that first call is the only one ever used.
     */
    private static WifiUtils utils;

    /**
     * Must be an Activity whenever location permission is missing, because getNetConfListForSSID
     * and isExist cast it to Activity to request that permission.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Obtained from the application context, not from the stored context.
     */
    public WifiManager wifiManager;

    private WifiUtils(Context context) {
        this.context = context;

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils getInstance(Context context) {
        if (utils == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (WifiUtils.class) {
                if (utils == null) {
                    utils = new WifiUtils(context);
                }
            }
        }
        return utils;
    }

    /**
     * Returns without doing anything if fine location permission is missing or the system returns
     * no list. Every saved entry whose SSID matches is removed, and the configuration is saved
     * after each removal.
     */
    public void removeWifiBySsid(String ssid) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList == null) {
            return;
        }
        for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
            // Saved SSIDs carry surrounding quotes, so "\"Cafe\"" becomes "Cafe" before it is
            // compared with the plain argument.
            String configuredSsid = wifiConfiguration.SSID.replace("\"", "");
            if (configuredSsid.equals(ssid)) {
                wifiManager.removeNetwork(wifiConfiguration.networkId);
                wifiManager.saveConfiguration();
            }
        }
    }

    public boolean isWifiEnable() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Returns true when Wi-Fi is already on or no manager exists. When Wi-Fi is off it requests
     * enabling and returns false, so false means a switch was requested, not that it failed.
     */
    public boolean openWifi() {
        if (wifiManager != null && !isWifiEnable()) {
            wifiManager.setWifiEnabled(true);
            return false;
        }
        return true;
    }

    public void closeWifi() {
        if (wifiManager != null && isWifiEnable()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Blocks the calling thread for three seconds after starting a scan and then reads whatever
     * results the system holds. It returns an empty list when Wi-Fi is off. An interrupt during
     * the wait is swallowed and the results are read anyway.
     */
    public List<ScanResult> getWifiList() {
        List<ScanResult> wifiList = new ArrayList<>();
        if (wifiManager != null && isWifiEnable()) {
            wifiManager.startScan();
            try {
                Thread.sleep(3 * 1000);
            } catch (Exception e) {
            }
            wifiList.addAll(wifiManager.getScanResults());
        }
        return wifiList;
    }

    public boolean isWifiConnected(String ssid) {
        // getNetConfListForSSID can also return the codes "1" or "2", or an empty string, so only
        // a real SSID match gives true.
        return ssid != null && ssid.equals(getNetConfListForSSID()) ;
    }

    @SuppressLint("NewApi")
    public String getWIFISSID() {
        // The range check admits only API 27, so the inner check always holds there. On that level
        // the SSID comes from the active network's extra info, with quotes stripped, or null when
        // nothing is connected.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // 8.1
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
                if (nwInfo != null && nwInfo.isConnected()) {
                    if (nwInfo.getExtraInfo() != null) {
                        return nwInfo.getExtraInfo().replace("\"", "");
                    }
                }
            }
            return null;
        }
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Below KitKat the SSID is returned with any quotes it carries. From KitKat on, every
        // quote character is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return connectionInfo.getSSID();
        } else {
            return connectionInfo.getSSID().replace("\"", "");
        }
    }

    /**
     * Resolves the SSID by finding the saved configuration whose networkId equals the current
     * connection's networkId. It returns "1" after starting a permission request without waiting
     * for the answer, "2" when the system gives no saved list, "" when no entry matches, and
     * otherwise the unquoted SSID.
     */
    public String getNetConfListForSSID() {

        // 已配置连接的网络包括密码等等信息
        // Retrieves a list of all configured networks.(WifiConfiguration)
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int networkId = wifiInfo.getNetworkId();
        String ssid = "";
        if (!Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Activity activity = (Activity) context;
            // Request code 1 is the value the activity's permission result handler will receive.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return "1";
        } else {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks == null) {
                return "2";
            }
            // The loop has no break, so if several entries share the id, the last one wins.
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration.networkId == networkId) {
                    ssid = configuration.SSID;
                }
            }
            // Strips one leading and one trailing quote separately, e.g. "\"Home\"" becomes
            // "Home".
            if (ssid != null && ssid.startsWith("\"")) {
                ssid = ssid.substring(1);
            }
            if (ssid != null && ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }


            return ssid;
        }

    }

    public boolean connectWifi(String ssid) {
        return connectWifi(ssid, null);
    }

    public boolean connectWifi(String ssid, String pwd) {
        int networkId;
        boolean pwdExist;
        // A null or empty password selects an open network configuration, with key management set
        // to NONE.
        if (pwd == null || pwd.length() <= 0) {
            pwdExist = false;
            pwd = "";
        } else {
            pwdExist = true;
        }

        WifiConfiguration exist = isExist(ssid);

        // A saved entry for this SSID is reused as it is, so a new password passed here is ignored
        // for networks that are already saved.
        if (exist != null) {
            networkId = exist.networkId;
            return wifiManager.enableNetwork(networkId, true);
        } else {
            // addNetwork returns -1 when the system rejects the configuration, and that id is then
            // passed to enableNetwork.
            networkId = wifiManager.addNetwork(getWifiConfig(ssid, pwd, pwdExist));
            return wifiManager.enableNetwork(networkId, true);
        }
    }

    public void connectWifi_10(String ssid, @Nullable final WifiStateHandler handler) {
        connectWifi_10(ssid, null, handler);
    }

    /**
     * Asks the platform for a Wi-Fi network matching the exact SSID, allowing networks without
     * internet access. The outcome is delivered to a WifiNetworkCallback built with the
     * ConnectivityManager and the handler. WifiNetworkSpecifier requires API 29 or later.
     */
    public void connectWifi_10(String ssid, String pwd, final WifiStateHandler handler) {

        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL));

        // Only a null password gives an open network here; an empty string is still passed to the
        // WPA2 builder.
        if (pwd != null) {
            builder.setWpa2Passphrase(pwd);
        }

        WifiNetworkSpecifier specifier = builder.build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        ConnectivityManager.NetworkCallback networkCallback = new WifiNetworkCallback(manager, handler);
        manager.requestNetwork(request, networkCallback);

    }

    /**
     * Builds a configuration with a quoted SSID. As a side effect, it removes any saved network
     * with the same SSID before returning, even though the new configuration is not added here.
     */
    public WifiConfiguration getWifiConfig(String ssid, String password, boolean pwdExist) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        wifiConfig.SSID = "\"" + ssid + "\"";

        WifiConfiguration tempConfig = isExist(ssid);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        // A secured network uses WPA-PSK with both TKIP and CCMP ciphers. It is marked hidden so
        // the device probes for the SSID instead of waiting for a broadcast beacon.
        if (pwdExist) {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;

        } else {
            // 开放网络
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        }
        return wifiConfig;
    }

    /**
     * Returns the saved configuration whose quoted SSID equals the argument in quotes. It returns
     * null when permission is missing (a request is started, not awaited), when the system gives
     * no list, or when nothing matches.
     */
    private WifiConfiguration isExist(String ssid) {
        if (!Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Activity activity = (Activity) context;
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
            if (existingConfigs == null) {
                return null;
            }
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Reports the current SSID through the callback, or null when Wi-Fi is off or not associated.
     * Up to API 30 it answers at once from the connection info. Later levels read the SSID from a
     * network request's capabilities.
     */
    public static void getCurrentWiFiSsid(@Nullable final Activity activity, final GetWiFiSsidCallback callback) {

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            callback.callback(null);
            return;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            int networkId = wifiInfo.getNetworkId();
            // A negative network id means the device is not associated with any network.
            if (networkId < 0) {
                callback.callback(null);
                return;
            }

            String ssid = wifiInfo.getSSID();

            // Quotes are removed only when both ends carry them, e.g. "\"Office\"" becomes
            // "Office".
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            callback.callback(ssid);
            return;
        }

        NetworkRequest networkRequest =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();

        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);

        // The request is released at the first answer.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                // Unregistering before reading makes sure the caller gets at most one answer from
                // this path.
                connectivityManager.unregisterNetworkCallback(this);
                WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();

                // The transport info is null or has a negative id when the platform withholds the
                // connection details.
                if (wifiInfo == null || wifiInfo.getNetworkId() <= -1) {
                    callback.callback(null);
                    return;
                }

                String ssid = wifiInfo.getSSID();

                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                callback.callback(ssid);
            }

            @Override
            public void onUnavailable() {
                callback.callback(null);
            }
        };

        // The 800 ms timeout is the window in which the answer must arrive before onUnavailable is
        // called.
        connectivityManager.requestNetwork(networkRequest, networkCallback, 800);
    }

    public interface GetWiFiSsidCallback {
        void callback(@Nullable String ssid);
    }

    // AndroidQ特性
    public static void connectWiFiBySpecifier(Context context, String ssid, @Nullable String pwd, ConnectivityManager.NetworkCallback networkCallback) {

        // Builds the same exact-SSID, no-internet request as connectWifi_10, but the caller
        // supplies and owns the network callback.
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL));

        if (pwd != null) {
            builder.setWpa2Passphrase(pwd);
        }

        WifiNetworkSpecifier specifier = builder.build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // If no matching network is provided within 60 seconds, the caller's callback receives
        // onUnavailable.
        manager.requestNetwork(request, networkCallback, 60 * 1000);
    }

    // AndroidQ特性
    public static void connectWiFiBySuggestion(Context context, String ssid, @Nullable String pwd, ConnectivityManager.NetworkCallback networkCallback) {

        // Marking app interaction as required is what makes the platform send the post-connection
        // broadcast this method waits for.
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setIsAppInteractionRequired(true);

        if (pwd != null) {
            builder.setWpa2Passphrase(pwd);
        }

        WifiNetworkSuggestion networkSuggestion = builder.build();

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> list = Collections.singletonList(networkSuggestion);
        int status = wifiManager.addNetworkSuggestions(list);

        // On a rejected suggestion, failure is reported immediately and neither the timer nor the
        // receiver is created.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            networkCallback.onUnavailable();
            return;
        }

        // After 20 seconds the timer thread reports onUnavailable unless the broadcast cancels it
        // first. Either way the timer and the receiver are released.
        final Timer timer = new Timer();

        IntentFilter intentFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

        final BroadcastReceiver postConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (!action.equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                    return;
                }
                // Cancelling first stops the timer task from also unregistering the receiver and
                // reporting failure after success.
                timer.cancel();
                context.unregisterReceiver(this);
                // onAvailable gets a null Network, so the supplied callback must handle a null
                // argument.
                networkCallback.onAvailable(null);
            }
        };
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer's own thread, so onUnavailable is delivered off the main
                // thread.
                timer.cancel();
                context.unregisterReceiver(postConnectionReceiver);
                networkCallback.onUnavailable();
            }
        }, 20 * 1000);

        // The receiver is registered right after the 20-second task is scheduled, and it is
        // unregistered by whichever side fires first.
        context.registerReceiver(postConnectionReceiver, intentFilter);
    }
}
