// Stand-in for the server's node (stubs/): reports how it was started, then prints the
// prepend class path and the patch report as the server does when it boots.
package jeus.server;

import java.util.Arrays;

import jeus.util.logging.JeusLogRecord;
import jeus.util.logging.SimpleFormatter;
import jeus.util.properties.JeusPropertyValues;

public class JeusServer {
    public static void main(String[] args) {
        System.out.println("JeusServer category=" + JeusPropertyValues.JEUS_CATEGORY + " jvmId=" + JeusLogRecord.JVM_ID
                + " build=" + SimpleFormatter.BUILD_VERSION + " args=" + Arrays.toString(args));
        Bootstrapper.printPrependClasspath();
        Bootstrapper.printPatchInfo();
    }
}
