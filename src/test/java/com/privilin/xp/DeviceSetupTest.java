/*
 * Tests the device setup actions. These list device access points found by Wi-Fi scan and
 * Bluetooth discovery, send a setup message to a module over its access point's UDP port or over
 * BLE GATT, and join a Wi-Fi network. Robolectric shadows supply the Wi-Fi, Bluetooth and
 * connectivity services. module() runs a thread that acts as the UDP module, and net() finds the
 * NetworkCallback an app class registered, so the test can call onAvailable or onUnavailable
 * itself. The app works on its own threads, so until() polls a condition while running the main
 * looper. waiting() spots the thread blocked in startWaitResponse, so BLE callbacks are fed only
 * while the app waits for them.
 */
package com.privilin.xp;

import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.privilin.xp.device.DeviceTask;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class DeviceSetupTest extends AppTest {

    /**
     * CODE1 is the reply the module sends; MAC is the address of the matching BLE device.
     */
    static final String CODE1 = "{\"params\":{\"code\":1}}", MAC = "AA:BB:CC:DD:EE:01";
    DatagramSocket module;
    /**
     * Written by the module thread and read by the test thread, hence volatile.
     */
    volatile String received;

    @After
    public void closeModule() {
        if (module != null) module.close();
    }

    @Test
    public void listDeviceApListsMatchingDevices() throws Exception {
        // Granted up front; failuresAnswerNegativeCodes covers the refused case.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        // Only XP_A matches the "XP_" key; Home is the network the phone is on.
        shadowOf(wifi).setScanResults(List.of(scan("XP_A"), scan("Home")));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Callback cb = call("listDeviceAp", new JSONObject().put("ssidKey", "XP_"));
        // The found broadcasts are sent only once discovery has started.
        until(adapter::isDiscovering);
        BluetoothDevice ble = ble("XP_B", MAC);
        for (BluetoothDevice d : List.of(ble, ble("Phone", "AA:BB:CC:DD:EE:02"))) {
            // Phone does not match the key and is left out of the answer.
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        // Each entry names the device "dev_" plus its SSID, carries the current SSID as cssid, and
        // gives the MAC only for the Bluetooth find.
        assertEquals("[{\"devName\":\"dev_XP_A\",\"ssid\":\"XP_A\",\"cssid\":\"Home\",\"bleaddr\":\"\"},"
                + "{\"devName\":\"dev_XP_B\",\"ssid\":\"XP_B\",\"cssid\":\"Home\",\"bleaddr\":\"" + MAC + "\"}]", cb.next(10).getStrMessage());
        // Matched Bluetooth devices are kept under "bleDevice", where connectDeviceAp looks them
        // up.
        assertEquals(List.of(ble), DeviceTask.getStorage("bleDevice"));
    }

    @Test
    public void connectDeviceApOverAp() throws Exception {
        module(CODE1);
        Callback cb = call("connectDeviceAp", new JSONObject().put("ssid", "XP_A").put("bleaddr", "").put("message", "{\"ssid\":\"Home\"}"));
        Network network = ShadowNetwork.newInstance(7);
        // The app has requested the device's network; the test reports it available, which lets
        // the app send the message to the module.
        net("ConfigDeviceApTask").onAvailable(network);
        PluginResult r = cb.next(10);
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        assertEquals(CODE1, r.getStrMessage());
        // The module received exactly the message text.
        assertEquals("{\"ssid\":\"Home\"}", received);
        // Once done, the app unregisters its callback and unbinds the process from the device
        // network.
        until(() -> shadowOf(cm()).getNetworkCallbacks().isEmpty() && cm().getBoundNetworkForProcess() == null);
    }

    @Test
    public void connectDeviceApOverBle() throws Exception {
        BluetoothDevice dev = ble("XP_B", MAC);
        // Stored as listDeviceAp would have stored it.
        DeviceTask.setStorage("bleDevice", List.of(dev));
        // A 300-character password makes the message go out in more than one write; the module
        // sees two.
        String msg = "{\"ssid\":\"Home\",\"pwd\":\"" + "p".repeat(300) + "\"}";
        Callback cb = call("connectDeviceAp", new JSONObject().put("ssid", "XP_B").put("bleaddr", MAC).put("message", msg));
        until(() -> !shadowOf(dev).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        // The app's own callback is kept and driven by hand, while the shadow gets a recorder,
        // since the shadow would answer at once.
        BluetoothGattCallback app = sg.getGattCallback();
        // The shadow answers at once on the caller's thread: record, and answer once the app waits.
        List<byte[]> writes = new CopyOnWriteArrayList<>();
        boolean[] mtu = {false};
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onMtuChanged(BluetoothGatt g, int m, int s) {
                // Records whether the app asked for an MTU of 247.
                mtu[0] = m == 247;
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                writes.add(c.getValue());
            }
        });
        BluetoothGattService service = new BluetoothGattService(Constants.uuid_service, 0);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(Constants.uuid_characteristics_out, PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(Constants.uuid_characteristics_in, PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(Constants.uuid_client_config, 0);
        in.addDescriptor(config);
        service.addCharacteristic(out);
        service.addCharacteristic(in);
        sg.addDiscoverableService(service);
        // Connection and discovery are reported only once the app blocks waiting for them.
        until(this::waiting);
        app.onConnectionStateChange(gatt, GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        app.onServicesDiscovered(gatt, GATT_SUCCESS);
        until(() -> mtu[0] && waiting());
        app.onMtuChanged(gatt, 247, GATT_SUCCESS);
        // the module sends acks only once its notifications are switched on
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        for (int i = 0; i < 2; i++) {
            int n = i;
            // For each chunk, the test waits for the write and for the app to wait, acknowledges
            // the write, and notifies an ack echoing byte 1 of that chunk.
            until(() -> writes.size() > n && waiting());
            app.onCharacteristicWrite(gatt, out, GATT_SUCCESS);
            in.setValue(new byte[]{0, writes.get(n)[1]});
            app.onCharacteristicChanged(gatt, in);
        }
        // The field is read by reflection; the final reply is sent only once the app expects
        // message type 1 and is waiting.
        until(() -> (byte) ReflectionHelpers.getField(DeviceTask.getInstance(), "waitingMessageType") == 1 && waiting());
        // Three header bytes followed by the JSON reply.
        in.setValue(("\1\11\0" + "{\"params\":{\"code\":0}}").getBytes());
        app.onCharacteristicChanged(gatt, in);
        // The answer carries code 4, while the module's reply held code 0.
        assertEquals(4, new JSONObject(cb.next(5).getStrMessage()).getJSONObject("params").getInt("code"));
        assertEquals(2, writes.size());
        // No write beyond the two chunks happened, and the GATT connection is closed at the end.
        assertTrue(sg.isClosed());
    }

    @Test
    public void connectWifiJoinsNetwork() throws Exception {
        Callback cb = call("connectWifi", new JSONObject().put("ssid", "Home").put("pwd", "12345678"));
        Network network = ShadowNetwork.newInstance(8);
        net("WifiNetworkCallback").onAvailable(network);
        JSONObject r = cb.json(5);
        assertEquals(200, r.getInt("code"));
        assertEquals("Home", r.getString("data"));
        // On success the process is bound to the joined network.
        assertEquals(network, cm().getBoundNetworkForProcess());
    }

    @Test
    public void failuresAnswerNegativeCodes() throws Exception {
        // location refused in Cordova's permission request
        Callback list = call("listDeviceAp", new JSONObject().put("ssidKey", "XP_"));
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest rq = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT), Arrays.asList(rq.requestedPermissions));
        // -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED, so only location is refused, and
        // listing answers -2.
        activity.onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, new int[]{-1, 0, 0});
        assertEquals(-2, list.json(5).getInt("code"));
        // Wi-Fi network not found
        Callback wifi = call("connectWifi", new JSONObject().put("ssid", "Home"));
        // The requested network was not found, so connectWifi answers -2.
        net("WifiNetworkCallback").onUnavailable();
        assertEquals(-2, wifi.json(5).getInt("code"));
        // a module reply that is not JSON is reported at once; the next reply still ends the task
        module("oops", CODE1);
        Callback ap = call("connectDeviceAp", new JSONObject().put("ssid", "XP_A").put("bleaddr", "").put("message", "m"));
        net("ConfigDeviceApTask").onAvailable(ShadowNetwork.newInstance(9));
        PluginResult r = ap.next(10);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        // The non-JSON reply gives an ERROR result with code -2.
        assertEquals(-2, new JSONObject(r.getMessage()).getInt("code"));
        // The valid reply that follows still arrives and ends the task.
        assertEquals(CODE1, ap.next(10).getStrMessage());
    }

    /** The module at the device access point: answers the first datagram with the replies. */
    void module(String... replies) throws Exception {
        // Bound on loopback at a free port; the app's device access point host and port are
        // pointed at it.
        module = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Constants.deviceApHost = "127.0.0.1";
        Constants.deviceApPort = module.getLocalPort();
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[512], 512);
                module.receive(p);
                received = new String(p.getData(), 0, p.getLength());
                Thread.sleep(800);
                for (String s : replies) {
                    module.send(new DatagramPacket(s.getBytes(), s.length(), p.getSocketAddress()));
                }
            } catch (Exception ignore) {
            }
        }).start();
    }

    /** The network callback a class of the app registered. */
    NetworkCallback net(String owner) throws Exception {
        NetworkCallback[] found = {null};
        // Matching on a part of the class name also finds nested or anonymous classes, since a
        // name like ConfigDeviceApTask$1 contains ConfigDeviceApTask.
        until(() -> (found[0] = shadowOf(cm()).getNetworkCallbacks().stream()
                .filter(c -> c.getClass().getName().contains(owner)).findAny().orElse(null)) != null);
        return found[0];
    }

    ConnectivityManager cm() {
        return activity.getSystemService(ConnectivityManager.class);
    }

    /** Whether the device task waits for an answer. */
    boolean waiting() {
        // True when any thread in timed wait has startWaitResponse anywhere in its stack.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.TIMED_WAITING
                && Arrays.toString(e.getValue()).contains("startWaitResponse"));
    }

    static void until(BooleanSupplier condition) throws Exception {
        // Each wait fails the test with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Main-looper work runs between checks, so broadcasts and posted tasks advance while
            // polling.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static ScanResult scan(String ssid) {
        ScanResult r = new ScanResult();
        // Only the SSID is set; other fields keep their defaults.
        r.SSID = ssid;
        return r;
    }

    static BluetoothDevice ble(String name, String mac) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(name);
        return d;
    }
}
