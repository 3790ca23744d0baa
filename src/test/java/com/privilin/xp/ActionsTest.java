/*
 * Robolectric tests that drive jsBridgePlugin actions through the call helper inherited from
 * AppTest, then check both the JSON answer and the system state behind it, read through shadows. A
 * status of 9 is Cordova's ERROR, so the tests use it for calls that must fail. Order inside tests
 * matters: started pops one launched activity per call, and several tests first deliver the system
 * event an action waits on, then read its answer.
 */
package com.privilin.xp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;
import com.privilin.xp.receiver.MyReceiver;
import com.privilin.xp.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;

public class ActionsTest extends AppTest {
    static final JSONObject NONE = new JSONObject();

    static JSONObject arg(String k, Object v) throws Exception {
        return new JSONObject().put(k, v);
    }

    /**
     * Shorthand for an action called without arguments whose answer's data is an int.
     */
    int data(String action) throws Exception {
        return call(action, NONE).json(5).getInt("data");
    }

    String started() {
        // Consumes the next started activity, so each call checks the following launch.
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    WifiInfo info(String ssid) {
        // Builds the transport info the Wi-Fi code reads, with network id 1 and the SSID bytes in
        // the platform's default charset.
        return new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(1).build();
    }

    /** The media provider with two system tones. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Serves rows only for internal-storage URIs: a URI ending in media lists ids 1 and 2, and
         * one ending in a single id returns that row. Values are positional, so the first
         * requested column gets the id and up to three more get "T1" or "T2"; Arrays.copyOf pads
         * with null or cuts the row to the projection's width.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            String last = u.getLastPathSegment();
            for (int id = 1; id < 3 && u.getPath().contains("internal"); id++)
                if (last.equals("media") || last.equals("" + id))
                    c.addRow(Arrays.copyOf(new Object[]{id, "T" + id, "T" + id, "T" + id}, p.length));
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void copyToClip() throws Exception {
        assertEquals(200, call("copyToClip", arg("text", "abc")).json(5).getInt("code"));
        assertEquals("abc", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Without a text argument the action fails with ERROR.
        assertEquals(9, call("copyToClip", NONE).next(5).getStatus());
    }

    @Test
    public void ringtones() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        // ShadowMediaPlayer needs media info for a data source before it can play, so an empty
        // MediaInfo is supplied for every source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Tone names come from the provider's rows, each paired with a zero-based index.
        assertEquals("[{\"name\":\"T1\",\"index\":0},{\"name\":\"T2\",\"index\":1}]",
                call("getSystemRingtones", NONE).json(5).getString("data"));
        call("playSystemRingtone", arg("index", 1)).next(5);
        Ringtone r = ReflectionHelpers.getStaticField(jsBridgePlugin.class, "ringtone");
        // Index 1 maps to the second row, media id 2.
        assertEquals("content://media/internal/audio/media/2", r.getUri().toString());
        assertTrue(r.isPlaying());
        // Index 2 is past the two tones, so the call fails.
        assertEquals(9, call("playSystemRingtone", arg("index", 2)).next(5).getStatus());
        call("playSystemRingtone", arg("index", 0)).next(5);
        r = ReflectionHelpers.getStaticField(jsBridgePlugin.class, "ringtone");
        // An alarm rung by MyReceiver stops too.
        ReflectionHelpers.setStaticField(MyReceiver.class, "ringtone", r);
        assertEquals(200, call("stopSystemRingtone", NONE).json(5).getInt("code"));
        assertFalse(r.isPlaying());
        assertNull(ReflectionHelpers.getStaticField(MyReceiver.class, "ringtone"));
    }

    @Test
    public void currentWifiSsid() throws Exception {
        Callback cb = call("getCurrentWiFiSSID", NONE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).setTransportInfo(info("Home"));
        // The action answers only through a registered network callback; the test takes that
        // callback from the shadow ConnectivityManager and feeds it capabilities carrying the SSID
        // Home.
        Set<NetworkCallback> requests = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
        NetworkCallback request = requests.iterator().next();
        // without this flag the system hides the SSID from the callback
        assertEquals(NetworkCallback.FLAG_INCLUDE_LOCATION_INFO, (int) ReflectionHelpers.getField(request, "mFlags"));
        request.onCapabilitiesChanged(null, nc);
        assertEquals("Home", cb.json(5).getString("data"));
        // After answering, the action has unregistered its callback.
        assertTrue(requests.isEmpty());
        activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertEquals(9, call("getCurrentWiFiSSID", NONE).next(5).getStatus());
    }

    @Test
    public void bleState() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // 0 means Bluetooth is on and -1 means it is off.
        assertEquals(0, data("getBleState"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-1, data("getBleState"));
    }

    @Test
    public void settingsPages() throws Exception {
        call("openSettings", arg("page", "permission"));
        // Read with peek before started, because started removes the activity together with its
        // data string.
        assertEquals("package:com.privilin.xp", shadowOf(activity).peekNextStartedActivity().getDataString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
        call("openSettings", arg("page", "location"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started());
        call("openLocationSettings", NONE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started());
    }

    @Test
    public void appVersion() throws Exception {
        assertEquals("1.0.0", call("getAppVersion", NONE).json(5).getString("data"));
    }

    @Test
    public void locationEnabled() throws Exception {
        Callback cb = call("getLocationEnabled", NONE);
        // The first call requests location permission; answering with -1,
        // PackageManager.PERMISSION_DENIED, makes the pending call answer -2.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(-2, cb.json(5).getInt("data"));
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        // With the permission granted, the GPS provider state decides between 0 and -1.
        assertEquals(0, data("getLocationEnabled"));
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        assertEquals(-1, data("getLocationEnabled"));
    }

    long wxReceivers() {
        // Counts registered receivers that listen for the refresh action, which shows whether the
        // API registration has run.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")).count();
    }

    @Test
    public void privacyPolicy() throws Exception {
        // Nothing is registered until the user agrees.
        assertEquals(0, wxReceivers());
        call("userAgreedToPrivacyPolicy", NONE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(jsBridgePlugin.USER_AGREED_TO_PRIVACY_POLICY, false));
        assertEquals(1, wxReceivers());
        // Clearing the static api field lets a new MainActivity register again, and the first
        // receiver is still registered, hence 2.
        ReflectionHelpers.setStaticField(WXEntryActivity.class, "api", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, wxReceivers());
    }

    @Test
    public void exitApp() throws Exception {
        call("exitApp", NONE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeWifi() throws Exception {
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info("Dev"));
        Callback cb = call("changeWifi", NONE);
        // The action sets waitForResume from another thread; polling up to 500 × 10 ms = 5 s keeps
        // the test from checking the launch before it happens.
        for (int i = 0; i < 500 && !jsBridgePlugin.waitForResume; i++) Thread.sleep(10);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started());
        // Returning to the app triggers the answer, which reports the SSID set above.
        controller.pause().resume();
        assertEquals("Dev", cb.json(5).getString("data"));
    }

    @Test
    public void manualConnectDeviceAp() throws Exception {
        assertEquals("", call("manualConnectDeviceAp", NONE).next(5).getStrMessage());
    }
}
