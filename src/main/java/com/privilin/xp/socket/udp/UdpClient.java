/*
 * Sends datagrams from an ephemeral local port to one host and port, and hands every reply to the
 * handler on a daemon thread started by the constructor. If the socket can't be created, the error
 * is only logged and sendMsg later throws.
 */
package com.privilin.xp.socket.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * 向固定地址发送 UDP 消息，在自己的线程里接收回复并交给 UdpMessageHandler
 */
public class UdpClient {
    private static final String TAG = "UdpClient";

    private final String host;
    private final int port;
    private final UdpMessageHandler handler;
    private DatagramSocket socket;

    public UdpClient(String host, int port, UdpMessageHandler handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
        try {
            socket = new DatagramSocket();
            Thread receiver = new Thread(this::receive, "UdpClient-" + port);
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException e) {
            Log.e(TAG, "创建 UDP socket 失败", e);
        }
    }

    private void receive() {
        byte[] buffer = new byte[4096];
        // The loop ends when close makes receive throw, and as a daemon the thread does not keep
        // the process alive.
        DatagramSocket s = socket;
        while (s != null && !s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                break;
            }
            // The buffer is reused, so each datagram is copied out before the handler sees it;
            // datagrams longer than 4096 bytes arrive truncated.
            handler.handleMessage(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
        }
    }

    public void sendMsg(byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException("socket not open");
        }
        // The host name is resolved again on every send.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
