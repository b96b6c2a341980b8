package com.landador.querypriceproject.udp;

/**
 * The shop server's address as its discovery reply gives it.
 */
public class DiscoveryResult {
    private final String ip;
    private final int port;

    public DiscoveryResult(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() { return ip; }

    public int getPort() { return port; }
}
