// Stand-in for the host's server context (com.ebay.kernel.context.ServerContext): this machine's name, and
// the DNS region from a system property.
package com.ebay.kernel.context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ServerContext {
    private ServerContext() {
    }

    public static String getFullHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String getDnsRegion() {
        return System.getProperty("server.dnsRegion", "DEV");
    }
}
