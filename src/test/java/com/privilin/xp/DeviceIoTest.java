/*
 * Tests the plugin's device and socket actions over real loopback sockets. A DatagramSocket plays
 * the device: it reports to the app's IO port, receives the app's commands, and replies to the
 * address it last received from. A Californium CoapServer with one observable resource serves the
 * CoAP actions. The static block picks the app's IO port before any app start. The teardown
 * restores the two static timeouts that some tests lower, and closes the device socket and any
 * CoAP server.
 */
package com.privilin.xp;

import static org.junit.Assert.*;

import com.privilin.xp.socket.coap.CoAPWorker;

import org.apache.cordova.PluginResult;
import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class DeviceIoTest extends AppTest {
    static {
        // Runs before any @Before, so before AppTest builds the activity. It binds a free port,
        // records it and releases it, leaving that port for the app to bind.
        try (DatagramSocket s = new DatagramSocket()) {
            Constants.localIoPort = s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static final InetAddress LO = InetAddress.getLoopbackAddress();
    /**
     * dev plays the device; from holds the sender of the last datagram dev received, so replies go
     * back to the app's sending socket.
     */
    DatagramSocket dev;
    SocketAddress from;
    CoapServer server;

    @Before
    public void device() throws Exception {
        dev = new DatagramSocket(0, LO);
        // receive() throws after 5 s instead of blocking the test forever.
        dev.setSoTimeout(5000);
    }

    @After
    public void closeDevice() {
        dev.close();
        if (server != null) server.destroy();
        // Both timeouts are statics that outlive a test, so values lowered in a test are put back
        // here.
        IoManager.replyTimeout = 5000;
        CoAPWorker.timeout = 5000;
    }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments are key/value pairs; keys must be strings, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    void send(String text, SocketAddress to) throws Exception {
        byte[] b = text.getBytes();
        dev.send(new DatagramPacket(b, b.length, to));
    }

    void report(String text) throws Exception {
        send(text, new InetSocketAddress(LO, Constants.localIoPort));
    }

    String receive() throws Exception {
        // Datagrams longer than 2048 bytes are cut to the buffer.
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        dev.receive(p);
        from = p.getSocketAddress();
        return new String(p.getData(), 0, p.getLength());
    }

    /** The device reports itself and the app has saved it. */
    void known(String devId) throws Exception {
        // A page is registered only so that page.next can wait until the report has been handled,
        // and is unregistered so later reports do not reach it.
        Callback page = call("registerCallback", o("pageId", "w"));
        report("{\"devId\":\"" + devId + "\"}");
        page.next(5);
        call("unregisterCallback", o("pageId", "w"));
    }

    @Test
    public void reportReachesPageIsSavedAndStopsAfterUnregister() throws Exception {
        Callback page = call("registerCallback", o("pageId", "p1"));
        report("{\"devId\":\"d1\",\"name\":\"lamp\",\"onoff\":1}");
        // The report reaches the page with keepCallback set, so the same callback keeps receiving
        // later reports.
        assertTrue(page.next(5).getKeepCallback());
        // loadUserDevice answers a JSON array text; the saved entry records the sender's address
        // and dev's port as ip and port, and isOnline 1.
        JSONObject d = new JSONArray(call("loadUserDevice", o()).next(5).getStrMessage()).getJSONObject(0);
        assertEquals("{\"id\":\"d1\",\"name\":\"lamp\",\"ip\":\"127.0.0.1\",\"port\":" + dev.getLocalPort()
                + ",\"isOnline\":1,\"onoff\":1}", d.toString());
        call("unregisterCallback", o("pageId", "p1"));
        Callback other = call("registerCallback", o("pageId", "p2"));
        report("{\"devId\":\"d1\",\"onoff\":0}");
        // The second report reaches only the newly registered page.
        assertEquals(0, other.json(5).getJSONObject("data").getInt("onoff"));
        // page already gave up its one result through next(5), so an empty queue shows p1 got
        // nothing after unregistering.
        assertTrue(page.results.isEmpty());
    }

    @Test
    public void getDeviceIpAnswersSavedIp() throws Exception {
        known("d2");
        JSONObject r = new JSONObject(call("getDeviceIp", o("devId", "d2")).next(5).getStrMessage());
        assertEquals("{\"code\":200,\"data\":{\"devId\":\"d2\",\"devIp\":\"127.0.0.1\"}}", r.toString());
        r = new JSONObject(call("getDeviceIp", o("devId", "none")).next(5).getStrMessage());
        assertEquals(-1, r.getInt("code"));
    }

    @Test
    public void toDeviceGetsReply() throws Exception {
        known("d3");
        Callback cb = call("toDevice", o("devId", "d3", "data", o("cmd", "on")));
        // The data object reaches the device's saved address as JSON text.
        assertEquals("{\"cmd\":\"on\"}", receive());
        // The reply goes to the app socket that sent the command, and its data comes back in the
        // toDevice answer.
        send("{\"devId\":\"d3\",\"onoff\":1}", from);
        JSONObject r = cb.json(5);
        assertEquals(200, r.getInt("code"));
        assertEquals(1, r.getJSONObject("data").getInt("onoff"));
    }

    @Test
    public void toCloudReachesDevice() throws Exception {
        known("d4");
        // Data given as a string reaches the device unchanged.
        Callback cb = call("toCloud", o("devId", "d4", "data", "{\"cmd\":\"off\"}"));
        assertEquals("{\"cmd\":\"off\"}", receive());
        send("{\"devId\":\"d4\",\"onoff\":0}", from);
        assertEquals(200, cb.json(5).getInt("code"));
    }

    @Test
    public void toDeviceFailures() throws Exception {
        // An unknown device is refused at once with -1, without any datagram.
        assertEquals(-1, call("toDevice", o("devId", "none", "data", "x")).json(5).getInt("code"));
        known("d5");
        // With a 300 ms reply wait, the timeout answer comes well inside next(5).
        IoManager.replyTimeout = 300;
        Callback cb = call("toDevice", o("devId", "d5", "data", "x"));
        // The command is read but never answered.
        receive();
        PluginResult r = cb.next(5);
        // Status 9 is the ordinal of PluginResult.Status.ERROR.
        assertEquals(9, r.getStatus());
        assertEquals(-2, new JSONObject(r.getMessage()).getInt("code"));
        // After IO is stopped, a send to a known device answers -3.
        IoManager.getInstance().stopIo();
        assertEquals(-3, call("toDevice", o("devId", "d5", "data", "x")).json(5).getInt("code"));
    }

    @Test
    public void udpSocketSendsReceivesAndCloses() throws Exception {
        String id = call("createUdpSocket", o()).json(5).getString("data");
        Callback s = call("sendUdpMessage", o("socket", id, "msg", "hi", "ip", "127.0.0.1", "port", dev.getLocalPort()));
        assertEquals(200, s.json(5).getInt("code"));
        assertEquals("hi", receive());
        send("yo", from);
        Callback r = call("receiveUdpMessage", o("socket", id));
        PluginResult res = r.next(5);
        // keepCallback stays set, so the receive callback can deliver further datagrams.
        assertTrue(res.getKeepCallback());
        // Each received datagram is reported with its text and the sender's address and port.
        assertEquals("{\"message\":\"yo\",\"ip\":\"127.0.0.1\",\"port\":" + dev.getLocalPort() + "}",
                new JSONObject(res.getMessage()).getJSONObject("data").toString());
        assertEquals(200, call("closeUdp", o("socket", id)).json(5).getInt("code"));
    }

    @Test
    public void udpErrors() throws Exception {
        String id = call("createUdpSocket", o()).json(5).getString("data");
        Callback err = call("onUdpError", o("socket", id));
        // Without a port the send is refused with -1.
        Callback s = call("sendUdpMessage", o("socket", id, "msg", "hi", "ip", "127.0.0.1"));
        assertEquals(-1, s.json(5).getInt("code"));
        // 70000 characters is more than one UDP datagram can carry (at most 65,535 bytes), so the
        // send fails with -2, and the onUdpError listener gets the same code.
        String big = new String(new char[70000]).replace('\0', 'x');
        s = call("sendUdpMessage", o("socket", id, "msg", big, "ip", "127.0.0.1", "port", dev.getLocalPort()));
        assertEquals(-2, s.json(5).getInt("code"));
        PluginResult e = err.next(5);
        assertTrue(e.getKeepCallback());
        assertEquals(-2, new JSONObject(e.getMessage()).getInt("code"));
        call("closeUdp", o("socket", id)).next(5);
        // Closing a socket id that was already closed answers -3.
        assertEquals(-3, call("closeUdp", o("socket", id)).json(5).getInt("code"));
    }

    /**
     * CoAP resource at path "dev": GET returns the state, POST replaces it and answers 2.04
     * Changed with the new text, and set() calls changed() so observers are notified.
     */
    static class Res extends CoapResource {
        /**
         * Written by the test thread and read by Californium's threads, hence volatile.
         */
        volatile String state = "0";

        Res() {
            super("dev");
            setObservable(true);
        }

        @Override
        public void handleGET(CoapExchange ex) {
            ex.respond(state);
        }

        @Override
        public void handlePOST(CoapExchange ex) {
            state = ex.getRequestText();
            ex.respond(ResponseCode.CHANGED, state);
        }

        void set(String s) {
            state = s;
            changed();
        }
    }

    Res res = new Res();

    String coapServer() {
        // Both config modules are registered before the standard Configuration is created, so it
        // has CoAP and UDP definitions.
        CoapConfig.register();
        UdpConfig.register();
        Configuration c = Configuration.createStandardWithoutFile();
        server = new CoapServer(c);
        server.addEndpoint(new CoapEndpoint.Builder().setConfiguration(c).setInetSocketAddress(new InetSocketAddress(LO, 0)).build());
        server.add(res);
        server.start();
        // The plugin takes a host:port address; the port is the one the endpoint actually bound.
        return "127.0.0.1:" + server.getEndpoints().get(0).getAddress().getPort();
    }

    @Test
    public void requestCoapGetAndPost() throws Exception {
        String a = coapServer();
        JSONObject d = call("requestCoap", o("address", a, "path", "dev")).json(5).getJSONObject("data");
        // GET answers 2.05 Content with the resource's initial state.
        assertEquals("{\"code\":\"2.05\",\"payload\":\"0\"}", d.toString());
        // A path with a leading slash reaches the same resource.
        d = call("requestCoap", o("address", a, "path", "/dev", "method", "post", "payload", "7")).json(5).getJSONObject("data");
        assertEquals("{\"code\":\"2.04\",\"payload\":\"7\"}", d.toString());
    }

    @Test
    public void onCoapNotifiesUntilEndAndClose() throws Exception {
        String a = coapServer();
        JSONObject p = o("address", a, "path", "dev");
        // The first answer is the current state; each change then comes as another result with
        // keepCallback set.
        Callback on = call("onCoap", p);
        assertEquals("0", on.json(5).getJSONObject("data").getString("payload"));
        for (String v : new String[]{"1", "2"}) {
            res.set(v);
            PluginResult n = on.next(5);
            assertTrue(n.getKeepCallback());
            assertEquals(v, new JSONObject(n.getMessage()).getJSONObject("data").getString("payload"));
        }
        assertEquals(200, call("endCoap", p).json(5).getInt("code"));
        // Once observation has ended, a second endCoap finds nothing and answers -1.
        assertEquals(-1, call("endCoap", p).json(5).getInt("code"));
        Callback on2 = call("onCoap", p);
        on2.next(5);
        // closeCoap for the address also ends the new observation, so the endCoap after it answers
        // -1.
        assertEquals(200, call("closeCoap", o("address", a)).json(5).getInt("code"));
        assertEquals(-1, call("endCoap", p).json(5).getInt("code"));
        res.set("3");
        // Half a second is given to any stray notification before the queues are checked as empty.
        Thread.sleep(500);
        assertTrue(on.results.isEmpty() && on2.results.isEmpty());
    }

    @Test
    public void requestCoapTimesOut() throws Exception {
        // dev is a plain UDP socket that never answers CoAP, so the request times out after 300 ms
        // and answers -1.
        CoAPWorker.timeout = 300;
        String a = "127.0.0.1:" + dev.getLocalPort();
        assertEquals(-1, call("requestCoap", o("address", a, "path", "dev")).json(5).getInt("code"));
    }
}
