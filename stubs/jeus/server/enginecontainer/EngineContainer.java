// Stand-in for the server's engine container (stubs/): reports how it was started.
package jeus.server.enginecontainer;

import java.util.Arrays;

import jeus.util.logging.JeusLogRecord;
import jeus.util.logging.SimpleFormatter;
import jeus.util.properties.JeusPropertyValues;

public class EngineContainer {
    public static void main(String[] args) {
        System.out.println("EngineContainer category=" + JeusPropertyValues.JEUS_CATEGORY + " jvmId=" + JeusLogRecord.JVM_ID
                + " build=" + SimpleFormatter.BUILD_VERSION + " args=" + Arrays.toString(args));
    }
}
