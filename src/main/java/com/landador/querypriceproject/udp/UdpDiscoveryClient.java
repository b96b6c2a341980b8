package com.landador.querypriceproject.udp;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Finds the shop server on the local network: one UDP datagram out, the first valid reply back.
 */
public final class UdpDiscoveryClient {
    /** When set, this address replaces the one the caller names; runs and tests set it to 127.0.0.1. */
    public static final String ADDRESS_PROPERTY = "querypriceproject.discovery.address";
    private static final String TAG = "UdpDiscoveryClient";

    public interface DiscoveryCallback {
        void onResult(DiscoveryResult result);
    }

    private UdpDiscoveryClient() {
    }

    /**
     * Sends message to address:port (broadcast allowed) off the main thread, inside scope, and calls
     * back once on the main thread with the ip and port of the first reply that reads
     * replyPrefix + "ip:port", or with null when none comes within timeoutMs or the socket fails.
     * Nothing is called back once scope has been cancelled.
     */
    public static void discoverFromJava(CoroutineScope scope, String message, long timeoutMs, int port,
                                        String address, String replyPrefix, DiscoveryCallback callback) {
        String target = System.getProperty(ADDRESS_PROPERTY, address);
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (ioScope, ioContinuation) -> {
            DiscoveryResult result = discover(message, timeoutMs, port, target, replyPrefix);
            BuildersKt.launch(ioScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, (mainScope, mainContinuation) -> {
                callback.onResult(result);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private static DiscoveryResult discover(String message, long timeoutMs, int port, String address, String replyPrefix) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] request = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), port));
            byte[] buffer = new byte[1024];
            long left;
            while ((left = deadline - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                DiscoveryResult result = parseReply(
                        new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim(), replyPrefix);
                if (result != null) {
                    return result;
                }
            }
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "No discovery reply within " + timeoutMs + " ms");
        } catch (Exception e) {
            Log.e(TAG, "Discovery failed", e);
        }
        return null;
    }

    // "SERVER_IP:192.168.1.20:8069" -> 192.168.1.20, 8069; anything else -> null
    private static DiscoveryResult parseReply(String reply, String replyPrefix) {
        if (!reply.startsWith(replyPrefix)) {
            return null;
        }
        String address = reply.substring(replyPrefix.length());
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            int port = Integer.parseInt(address.substring(colon + 1).trim());
            return port > 0 && port <= 65535 ? new DiscoveryResult(address.substring(0, colon).trim(), port) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
