/*
 * A mutable holder for the server address mode and a separate host/port draft for each of the
 * three modes, so that switching modes keeps the values typed for the others. The mode is never
 * null: both the constructor and the setter fall back to AUTO_IP.
 */
package com.landador.querypriceproject.server;

public class ServerAddressConfig {
    private ServerAddressMode mode;

    private String domainHost;
    private String domainPort;

    private String lanIp;
    private String lanPort;

    private String autoIp;
    private String autoPort;

    public ServerAddressConfig() {
        this.mode = ServerAddressMode.AUTO_IP;
    }

    public ServerAddressMode getMode() { return mode; }

    public void setMode(ServerAddressMode mode) {
        // A null mode becomes AUTO_IP, so callers comparing getMode() with == never see null.
        this.mode = mode == null ? ServerAddressMode.AUTO_IP : mode;
    }

    public String getDomainHost() { return domainHost; }

    public void setDomainHost(String domainHost) { this.domainHost = domainHost; }

    public String getDomainPort() { return domainPort; }

    public void setDomainPort(String domainPort) { this.domainPort = domainPort; }

    public String getLanIp() { return lanIp; }

    public void setLanIp(String lanIp) { this.lanIp = lanIp; }

    public String getLanPort() { return lanPort; }

    public void setLanPort(String lanPort) { this.lanPort = lanPort; }

    public String getAutoIp() { return autoIp; }

    public void setAutoIp(String autoIp) { this.autoIp = autoIp; }

    public String getAutoPort() { return autoPort; }

    public void setAutoPort(String autoPort) { this.autoPort = autoPort; }

    /**
     * getDomain and setDomain are aliases that read and write the same domainHost field.
     */
    public String getDomain() { return getDomainHost(); }

    public void setDomain(String domain) { setDomainHost(domain); }
}
