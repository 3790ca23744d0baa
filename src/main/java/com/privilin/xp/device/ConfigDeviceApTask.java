/*
 * Configures a device's Wi‑Fi by handing it the JSON "message" from para. It uses BLE GATT when
 * "bleaddr" is set, and otherwise joins the device's own access point and sends the message over
 * UDP; a failed BLE attempt falls back to the access point. run picks the path, and each path
 * blocks its thread in startWaitResponse while GATT, network, Wi‑Fi-state and UDP callbacks set
 * hasResponse under monitor and notify. Replies are kept in retStr and mostly reported by
 * taskDone, while failures go out as error JSON with negative codes. getInstance quits any earlier
 * task before creating a new one.
 */
package com.privilin.xp.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.privilin.xp.Constants;
import com.privilin.xp.IoManager;
import com.privilin.xp.device.protocol.BleGattMessageBuilder;
import com.privilin.xp.device.protocol.BleGattMessageParser;
import com.privilin.xp.device.protocol.message.BleGattAckMessage;
import com.privilin.xp.device.protocol.message.BleGattBaseMessage;
import com.privilin.xp.device.protocol.message.BleGattNormalMessage;
import com.privilin.xp.socket.udp.UdpClient;
import com.privilin.xp.socket.udp.UdpMessageHandler;
import com.privilin.xp.util.ResultJSON;
import com.privilin.xp.util.Utils;
import com.privilin.xp.util.WifiUtils;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDeviceApTask extends DeviceTask implements UdpMessageHandler {
    private static final String TAG = "ConfigDeviceApTask";
    /**
     * Used both as the Context for system services and to run the GATT connect on the UI thread.
     */
    Activity context;
    /**
     * Request parameters; the code reads "ssid", "message" and, for BLE, "bleaddr".
     */
    JSONObject para;
    CallbackContext callbackContext;
    WifiUtils wifiUtils;

    private ConfigDeviceApTask(Activity activity, JSONObject para, CallbackContext callbackContext) {
        super();
        context = activity;
        this.para = para;
        this.callbackContext = callbackContext;
        wifiUtils = WifiUtils.getInstance(activity);
        listenWifiState(activity);
    }

    /**
     * The earlier task is quit before the new one is built, so the static instance only ever
     * points at the newest task.
     */
    public static synchronized DeviceTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
        if (instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ConfigDeviceApTask(context, para, callbackContext);
        return instance;
    }

    String curAction = null;     //正在等待的系统事件
    int expectingTaskStatus = -1;//等待的目标状态
    String retStr = null;   //结果字符串
    /**
     * Lock shared by the waiting task thread and every callback; hasResponse is the flag they
     * exchange under it.
     */
    Object monitor = new Object();
    /**
     * Set to true by a callback when the awaited event succeeded, and cleared by startWaitResponse
     * when it consumes it.
     */
    boolean hasResponse = false;

    /**
     * 返回json  rescode
     *
     * @param resCode
     */
    void doCallback(int resCode) {
        // Wraps the code as {"rescode": resCode} and always passes false to Utils.doCallback.
        JSONObject ret = new JSONObject();
        try {
            ret.put("rescode", resCode);
        } catch (Exception ignore) {
        }
        Utils.doCallback(callbackContext, false, ret.toString());
    }

    void doCallback(int resCode, String msg) {
        // Only resCode 1 is passed on with true; any other code goes out with false.
        if (resCode == 1) {
            Utils.doCallback(callbackContext, true, msg);
        } else {
            Utils.doCallback(callbackContext, false, msg);
        }
    }

    /**
     * Called after a successful BLE exchange, after the pre-Q doTask, and at the end of send.
     */
    @Override
    public void taskDone() {
        // With retStr still null, finishing only clears the instance (when it is still this task)
        // and sends no callback.
        if (instance == this) {
            instance = null;
        }
        if (retStr != null) {
            //用户是否进行了配网操作
            callbackContext.success(retStr);
        }
    }

    public void doTask() {
        IoManager.getInstance().stopIo();

        Log.i(TAG, "doTask-----thread=" + this.toString());
        // statusChange only wakes the wait for this action, and reports success only when the new
        // state equals WIFI_STATE_ENABLED.
        curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
        // The wait result is ignored and openWifi is retried after each wake-up or 15 s timeout,
        // so this loops until it returns true.
        while (false == wifiUtils.openWifi()) {
            //等待收到wifi打开的消息
            startWaitResponse(15 * 1000);
        }
        Log.i(TAG, "doTask-----after openWifi");
        try {
            String ssid = para.getString("ssid");

            if (!wifiUtils.connectWifi(ssid)) { //连接打开的wifi
                callbackContext.error(ResultJSON.result(-5, "WIFI连接失败"));
                return;
            }
            int i = 0;
            String netSSID = "";
            // i is 101 only when all 100 checks failed: on the last pass 100 < 100 is false but i
            // still increments, while a match breaks with i at most 100.
            while (i++ < 100) {
                netSSID = wifiUtils.getNetConfListForSSID();
                if (ssid.equals(netSSID)) {
                    break;
                }
                //每次间隔3百毫秒,100次超时
                Thread.sleep(300);
            }

            Utils.showToast(this.context, "重试次数:" + i + "，配网ssid:" + netSSID);
            if (i > 100) {
                callbackContext.error(ResultJSON.result(-3, "WIFI连接失败33"));
                return;
            }
        } catch (Exception e) {
            callbackContext.error(ResultJSON.result(-3, e.getMessage()));
            return;
        }

        Log.i(TAG, "-------after connectWifi");


        UdpClient udpClient = null;
        int i = 0;
        //检测UDP连接最多30秒
        while (i++ < 60) {
            // Each pass closes the previous client and creates a new one, then stops once the
            // local address starts with 192.168.4.; 60 passes of 500 ms give the 30 s limit.
            if (null != udpClient) {
                udpClient.close();
            }
            udpClient = new UdpClient(Constants.deviceApHost, Constants.deviceApPort, this);
            String localIp = Utils.getIpAddressString();
            if (localIp != null && localIp.startsWith("192.168.4.")) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
        }
        // As above, i reaches 61 only when every check failed; udpClient is non-null here because
        // the first pass always creates it.
        if (i > 60) {
            udpClient.close();
            callbackContext.error(ResultJSON.result(-6, "WIFI连接超时"));
            return;
        }

        Log.i(TAG, "-------local ip=" + Utils.getIpAddressString());
        int sendcount = 5;
        // Sends the same message five times, 100 ms apart; the inner catch swallows send and JSON
        // errors, so only an interrupted sleep reaches the outer handler.
        while (sendcount-- > 0) {

            try {
                Thread.sleep(100);
                try {
                    udpClient.sendMsg(para.getString("message").getBytes());
                } catch (Exception ignore) {
                }
            } catch (Exception e) {
                Log.i(TAG, "doTask-----send udp msg error2," + e.getMessage());
                callbackContext.error(ResultJSON.result(-3, e.getMessage()));
                udpClient.close();
                return;
            }
        }
        Log.i(TAG, "doTask-----after send udp msg");
        // handleMessage wakes this wait only for a reply whose params.code is 1, but any reply
        // still leaves its text in retStr for taskDone.
        if (!startWaitResponse(60 * 1000)) {//收udp配网的返回信息
            callbackContext.error(ResultJSON.result(-4, "接收模组数据超时"));
        }
        udpClient.close();
    }


    public void doTask10() {
        // Returns at once below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        Log.i(TAG, "-----thread=" + this.toString());
        // Polls every 200 ms until the location permission request reports success.
        while (false == Utils.requestLocationPermission(context)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "-----after requestLocationPermission");
        while (false == wifiUtils.openWifi()) {
            // Unlike doTask, this waits on network state changes and sets the expected status
            // inside the loop before each wait.
            curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
            expectingTaskStatus = 12;//表示打开了
            //等待收到wifi打开的消息
            startWaitResponse(1000 * 15);
        }
        Log.i(TAG, "-----after openWifi");
        try {
            String ssid = para.getString("ssid");

            if (!wifiUtils.connectWifi(ssid)) {
                callbackContext.error(ResultJSON.result(-2, "WIFI连接失败"));
                return;
            }
            int i = 0;
            // Same counting as in doTask: i ends at 61 only after 60 failed one-second checks.
            while (i++ < 60) {
                String netSSID = wifiUtils.getNetConfListForSSID();
                if (ssid.equals(netSSID))
                    break;
                //每次间隔1秒,60次超时
                Thread.sleep(1000);
            }
            if (i > 60) {
                callbackContext.error(ResultJSON.result(-5, "WIFI连接超时"));
                return;
            }
            // Pauses 10 s after the SSID matches, before the UDP client is created.
            Thread.sleep(10000);
        } catch (Exception e) {
            callbackContext.error(ResultJSON.result(-2, e.getMessage()));
            return;
        }
        // Created once, without doTask's local-address check.
        UdpClient udpClient = new UdpClient(Constants.deviceApHost, Constants.deviceApPort, this);
        int sendcount = 5;
        while (sendcount-- > 0) {

            try {
                Thread.sleep(100);
                try {
                    udpClient.sendMsg(para.getString("message").getBytes());
                } catch (Exception ignore) {
                }
            } catch (Exception e) {
                callbackContext.error(ResultJSON.result(-2, e.getMessage()));
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                udpClient.close();
                return;
            }
        }
        if (!startWaitResponse(60 * 1000)) {//收udp配网的返回信息
            callbackContext.error(ResultJSON.result(-2, "数据包发送超时"));
        }
        udpClient.close();
    }

    public void connectWifi() {
        String ssid = para.optString("ssid");
        // Passed to the network-specifier connection; onAvailable runs when the requested network
        // becomes available and onUnavailable when it cannot be obtained.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // 如果是同步阻塞代码, 请新开线程
                Log.d(TAG, "onAvailable: 当前线程：" + Thread.currentThread());
                // send blocks for up to about a minute, so it runs on its own thread rather than
                // on the callback thread.
                new Thread(() -> {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Routes this process's sockets over the device network during the UDP
                    // exchange. Inside the lambda, this still refers to the NetworkCallback, so
                    // the callback unregisters itself afterwards.
                    manager.bindProcessToNetwork(network);
                    Log.d(TAG, "send: 网络绑定");
                    send();
                    // 有借必有还
                    manager.bindProcessToNetwork(null);
                    Log.d(TAG, "send: 网络解绑");
                    // 取消请求
                    manager.unregisterNetworkCallback(this);
                }).start();

            }

            @Override
            public void onUnavailable() {
                // Reports failure with code -2 when the requested network cannot be obtained.
                callbackContext.error(ResultJSON.result(-2, "WIFI连接失败"));
            }
        };

        WifiUtils.connectWiFiBySpecifier(context, ssid, null, networkCallback);
    }

    public void send() {
        // Used by the Android Q and later path; it sends twice instead of five times and calls
        // taskDone itself.
        UdpClient udpClient = new UdpClient(Constants.deviceApHost, Constants.deviceApPort, this);
        int sendcount = 2;
        while (sendcount-- > 0) {
            try {
                Thread.sleep(100);
                try {
                    udpClient.sendMsg(para.getString("message").getBytes());
                } catch (Exception e) {
                    Log.e(TAG, "发送配网 UDP: ", e);
                }
            } catch (Exception e) {
                callbackContext.error(ResultJSON.result(-2, e.getMessage()));
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                udpClient.close();
                return;
            }
        }
        // Times out after 60 s unless handleMessage sees params.code 1; taskDone still runs
        // afterwards and reports retStr if any reply arrived.
        if (!startWaitResponse(60 * 1000)) {//收udp配网的返回信息
            callbackContext.error(ResultJSON.result(-2, "数据包发送超时"));
        }
        udpClient.close();
        taskDone();
    }

    void connectAp() {
        // Picks the network-specifier flow from Android Q on and the doTask flow below it; the
        // doTask path finishes the task here, the newer one in send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifi();
        } else {
            doTask();
            taskDone();
        }
    }

    /**
     * The finally block closes GATT even when false is returned; taskDone runs only on success,
     * since run() then falls back to the AP path, which finishes the task itself.
     */
    boolean connectBle() {
        // Stops any ongoing scan before connecting; a missing adapter is skipped.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (null != adapter) {
            adapter.cancelDiscovery();
        }
        Log.d("ble", "-----stop scan");
        try {
            // Only a device cached under "bleDevice" whose name equals the ssid and whose address
            // equals bleaddr can be used.
            final BluetoothDevice device = getDevice();
            if (null == device) {
                Log.d("ble", "-----device is null");
                return false;
            }

            //连接ble
            this.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread, so bleGatt is assigned asynchronously while the task
                    // thread waits on monitor.
                    bleGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });

            //等待连接完成
            if (!startWaitResponse(30 * 1000)) {
                // onServicesDiscovered always notifies but sets hasResponse only when both
                // characteristics were found, so a missing characteristic fails here at once; a
                // failed connection only closes GATT and ends in the 30 s timeout.
                return false;
            }
            //请求最大传输单元
            bleGatt.requestMtu(BleGattMessageBuilder.MTU);
            if (!startWaitResponse(3 * 1000)) {
                return false;
            }
            //发送ble配网 message
            if (!sendBleMessage()) {
                return false;
            }
            Log.e(TAG, "发送配网消息成功");
            // Set only after all frames are sent, because sendSingleFrame overwrites it with
            // TYPE_ACK for each frame; handleBleMessage then wakes the 30 s wait only for reply
            // codes 0 and 3.
            this.waitingMessageType = BleGattBaseMessage.TYPE_NORMAL;//表示等待配网返回，此时不是通讯返回和确认包
            //等待配网完成返回消息,超时30秒
            if (!startWaitResponse(30 * 1000)) {
                Log.e(TAG, "配网超时失败");
                return false;
            }
        } finally {
            this.bleGattClose();
        }
        this.taskDone();
        return true;
    }

    BluetoothDevice getDevice() {
        try {
            String ssid = para.getString("ssid");
            String mac = para.getString("bleaddr");

            // The list comes from shared storage; a missing list or a missing para key yields
            // null.
            List<BluetoothDevice> dlist = (List<BluetoothDevice>) getStorage("bleDevice");
            if (null != dlist) {
                for (BluetoothDevice d : dlist) {
                    if (ssid.equals(d.getName()) && mac.equals(d.getAddress())) {
                        return d;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    BluetoothGatt bleGatt;
    BluetoothGattService bleGattService;
    BluetoothGattCharacteristic bleGattServiceCharacteristic_out;
    BluetoothGattCharacteristic bleGattServiceCharacteristic_in;


    /**
     * sendingMessage lasts from an accepted writeCharacteristic until onCharacteristicWrite resets
     * the status to idle.
     */
    static final int BleStatus_idle = 0;
    static final int BleStatus_sendingMessage = 1;
    int bleCurStatus = BleStatus_idle;
    byte waitingMessageType = -1;//0: 确认包，1: 普通数据包
    /**
     * Sequence byte of the frame awaiting acknowledgement, taken from the frame's second byte; -1
     * when nothing is expected.
     */
    byte waitingSeqNumber = -1;

    boolean sendBleMessage() {
        try {
            // BleGattMessageBuilder splits the message into frames, and each frame must be
            // acknowledged before the next goes out; the first failure aborts the rest.
            List<byte[]> rawlist = BleGattMessageBuilder.buildNormalMessage(para.getString("message"));
            int index = 1;
            for (byte[] raw : rawlist) {
                if (!sendSingleFrame(raw)) {
                    Log.e(TAG, "发送单包消息失败，包号：" + index);
                    return false;
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    boolean sendSingleFrame(byte[] datas) {
        // Allows a first try plus three resends: resendcount-- <= 0 is false at 3, 2 and 1 and
        // true at 0, so the fourth failure returns false.
        int resendcount = 3;
        while (true) {
            int i = 0;
            // Waits up to 100 × 10 ms, about 1 s, for the previous write's onCharacteristicWrite;
            // if the link is still busy after that, it gives up without resending.
            while (bleCurStatus == BleStatus_sendingMessage && i++ < 100) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (bleCurStatus == BleStatus_sendingMessage) {
                Log.i("ble", "sendSingleFrame bleCurStatus == BleStatus_sendingMessage, length-" + datas.length);
                return false;
            }
            // Expectations are set before the write, so an acknowledgement that arrives quickly
            // still matches in handleBleMessage.
            this.waitingMessageType = BleGattBaseMessage.TYPE_ACK;//表单确认包
            this.waitingSeqNumber = datas[1];
            if (writeGattCharacteristic(datas)) {
                // A write that is not accepted skips the wait and counts as a failed attempt.
                if (startWaitResponse(1000)) {
                    return true;
                }
            } else {
                Log.e(TAG, "writeGattCharacteristic false");
            }
            if (resendcount-- <= 0) {
                return false;
            }
        }
    }

    boolean writeGattCharacteristic(byte[] val) {
        this.bleGattServiceCharacteristic_out.setValue(val);
        boolean rv = this.bleGatt.writeCharacteristic(bleGattServiceCharacteristic_out);
        // Only an accepted write marks the link busy, so a rejected one leaves sendSingleFrame
        // free to retry at once.
        if (rv) {
            bleCurStatus = BleStatus_sendingMessage;
        }
        Log.i("ble", "bleGatt.writeCharacteristic-" + val.length + ":" + rv);
        return rv;
    }


    void handleBleMessage(byte[] data) {

        // Frames the parser cannot decode are dropped.
        BleGattBaseMessage bleGattBaseMessage = BleGattMessageParser.parse(data);
        if (null == bleGattBaseMessage) {
            return;
        }
        switch (bleGattBaseMessage.getType()) {
            case BleGattBaseMessage.TYPE_ACK://确认包

                // An acknowledgement counts only when a frame awaits one and the sequence numbers
                // match; both expectations are reset so a repeated ack cannot wake a later wait.
                if ((bleGattBaseMessage.getType() == waitingMessageType)
                        && (waitingSeqNumber == ((BleGattAckMessage) bleGattBaseMessage).getSeqNumber())) {//单包发送的确认包，唤醒等待任务
                    synchronized (this.monitor) {
                        this.waitingMessageType = -1;
                        this.waitingSeqNumber = -1;
                        this.hasResponse = true;
                        this.monitor.notify();
                    }
                }

                break;
            // Normal frames are ignored until connectBle has finished sending and set
            // waitingMessageType to TYPE_NORMAL.
            case BleGattBaseMessage.TYPE_NORMAL:
                //收到模组返回的配网消息

                if (waitingMessageType == BleGattBaseMessage.TYPE_NORMAL) {
                    byte[] raw = ((BleGattNormalMessage) bleGattBaseMessage).getData();
                    String s = new String(raw);

                    Log.i("Handler", "Recive Handle Message: [" + s + "]");
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        JSONObject params = jsonObject.getJSONObject("params");

                        int code = params.getInt("code");
                        // The reported code is shifted by 4 before it is stored; for example,
                        // module code 0 goes out as 4 and 3 as 7.
                        params.put("code", code + 4);

                        retStr = jsonObject.toString();
                        // Codes 0 and 3 wake connectBle, which then lets taskDone send retStr;
                        // other codes go straight to the callback without waking it.
                        if (code == 0 || 3 == code) {
                            synchronized (this.monitor) {
                                this.hasResponse = true;
                                this.monitor.notify();
                            }
                        } else {
                            //其他结果直接回调
                            doCallback(1, retStr);
                        }
                    } catch (Exception e) {
                        // A reply that is not the expected JSON is passed on with the exception
                        // text appended.
                        doCallback(1, s + "--" + e.getMessage());
                    }

                }
                break;
        }
    }

    public void bleGattClose() {
        // Returns at once if already closed, so both the finally block in connectBle and the
        // connection callbacks can call it.
        if (null == bleGatt) {
            return;
        }
        bleGatt.disconnect();
        bleGatt.close();
        bleGatt = null;
    }

    /**
     * Callbacks from the GATT connection; their wake-ups drive the waits in connectBle and
     * sendSingleFrame.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications on the in characteristic are enabled both on the peer, through the
                // client config descriptor, and locally, so replies reach onCharacteristicChanged.
                BluetoothGattDescriptor bd = bleGattServiceCharacteristic_in.getDescriptor(Constants.uuid_client_config);
                if (null != bd) {
                    bd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bleGatt.writeDescriptor(bd);
                }
                bleGatt.setCharacteristicNotification(bleGattServiceCharacteristic_in, true);
                // The default write type asks the peer to respond to each write.
                bleGattServiceCharacteristic_out.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                synchronized (monitor) {
                    hasResponse = true;
                    monitor.notify();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("ble", "onConnectionStateChange status:" + status + "  newState:" + newState);
            // A successful connect starts service discovery; a disconnect or any non-success
            // status closes GATT without waking the waiter.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i("ble", "Connected to GATT server.");
                        // Attempts to discover services after successful connection.

                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        bleGattClose();
                        break;
                }
            } else {
                Log.d("ble", "onConnectionStateChange received: " + status);
                bleGattClose();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("ble", "onServicesDiscovered status" + status);

            bleGattService = gatt.getService(Constants.uuid_service);
            if (null != bleGattService) {
                Log.i("ble", "Services Discovered");
                bleGatt = gatt;

                bleGattServiceCharacteristic_out = bleGattService.getCharacteristic(Constants.uuid_characteristics_out);
                bleGattServiceCharacteristic_in = bleGattService.getCharacteristic(Constants.uuid_characteristics_in);
                if (null != bleGattServiceCharacteristic_out && null != bleGattServiceCharacteristic_in) {
                    hasResponse = true;
                    Log.i("ble", "Characteristic Discovered");
                }
            }
            // Notifies even when the service or characteristics are missing, so connectBle fails
            // at once instead of waiting out 30 s.
            synchronized (monitor) {
                monitor.notify();
            }
        }

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] rec = characteristic.getValue();
            Log.i("ble", "Recive :" + Utils.byteToHex(rec));

            // Each notified frame goes to handleBleMessage, which checks it against what the task
            // is waiting for.
            handleBleMessage(rec);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {

            // Resets to idle whatever the status, so a failed write still frees sendSingleFrame; a
            // missing acknowledgement is then handled by its retry.
            bleCurStatus = BleStatus_idle;
            if (BluetoothGatt.GATT_SUCCESS == status) {
                Log.i("ble", "onCharacteristicWrite ok");
            } else {
                Log.i("ble", "onCharacteristicWrite fail " + status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.i("ble", "onCharacteristicRead");

            Log.e(TAG, "onCharacteristicRead,status=" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.d("ble", "onDescriptorWrite");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onDescriptorRead读取数据成功");
            } else {
                Log.i("ble", "onDescriptorRead读取数据失败");
            }
        }

    };

    @Override
    public void run() {
        try {
            // getString throws when bleaddr is absent, so the task then only logs; an empty
            // bleaddr takes the access-point path.
            String ble_mac = para.getString("bleaddr");
            if (null != ble_mac && ble_mac.length() > 0) {
                //ble
                if (!connectBle()) {

                    // A BLE failure falls back to the access-point flow with the same para.
                    connectAp();
                }
            } else {
                //ap
                connectAp();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "run: ", e);
        }

    }

    @Override
    public void statusChange(String action, int status) {
        // Events for other actions are ignored; for the awaited action, the flag records whether
        // status equals expectingTaskStatus.
        if (action.equals(this.curAction)) {
            synchronized (monitor) {
                if (status == expectingTaskStatus) {
                    hasResponse = true;
                } else {
                    hasResponse = false;
                }
                monitor.notify();
            }
        }
    }

    @Override
    public void handleMessage(byte[] data) {

        String s = new String(data);

        Log.i("Handler", "Recive Handle Message: [" + s + "]");
        try {

            // Stored before parsing, so the reply text reaches taskDone even when its code is not
            // 1 or the JSON does not parse.
            retStr = s;

            JSONObject jsonObject = new JSONObject(s);
            JSONObject params = jsonObject.getJSONObject("params");

            int code = params.getInt("code");
            if (code == 1) {
                // 表示配网成功
                synchronized (monitor) {
                    this.hasResponse = true;
                    this.monitor.notify();
                }
            }


        } catch (Exception e) {
            // Parsing errors report code -2 but do not wake the waiting thread.
            callbackContext.error(ResultJSON.result(-2, e.getMessage()));
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
    }

    @Override
    public void backFromSystemPage(int resultCode) {
        // Returning from a system screen wakes any pending wait with success.
        synchronized (monitor) {
            hasResponse = true;
            monitor.notify();
        }
    }

    /**
     * A response set before the wait starts is kept, and each wait takes the flag and clears it.
     * Interruption is treated like a wake-up, and a timeout returns false unless a callback set
     * the flag meanwhile.
     */
    boolean startWaitResponse(long timeout) {
        synchronized (this.monitor) {//等着返回数据
            try {
                if (!this.hasResponse) {
                    this.monitor.wait(timeout);
                }
            } catch (Exception ignore) {
            }
            // Reading and clearing under the lock means one event satisfies at most one wait.
            boolean ret = this.hasResponse;
            this.hasResponse = false;
            return ret;
        }
    }
}
