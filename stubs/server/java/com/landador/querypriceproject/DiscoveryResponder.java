/*
 * Stand-in (stubs/, see README) for the shop server's UDP discovery responder, which is outside the
 * app and is not rebuilt: run by the tests and the kiosk start on 127.0.0.1.
 */
package com.landador.querypriceproject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The shop server's discovery responder on 127.0.0.1:8886: answers each DISCOVER_STANDARD_EDITION
 * datagram with the given replies, in order.
 */
public class DiscoveryResponder implements AutoCloseable {
    private final DatagramSocket socket;

    public DiscoveryResponder(String... replies) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8886));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    if (!"DISCOVER_STANDARD_EDITION".equals(
                            new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8))) {
                        continue;
                    }
                    for (String reply : replies) {
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
