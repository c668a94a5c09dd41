// Stand-in for the server's class of this name (stubs/): only what the launcher uses.
package jeus.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class VirtualDNS {
    public static String LOCAL_VIRTUALNAME;

    static {
        try {
            LOCAL_VIRTUALNAME = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOCAL_VIRTUALNAME = "localhost";
        }
    }
}
