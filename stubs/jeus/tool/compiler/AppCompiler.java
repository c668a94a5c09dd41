// Stand-in for the server's application compiler (stubs/): reports how it was started.
package jeus.tool.compiler;

import java.util.Arrays;

import jeus.util.logging.JeusLogRecord;
import jeus.util.logging.SimpleFormatter;
import jeus.util.properties.JeusPropertyValues;

public class AppCompiler {
    public static void main(String[] args) {
        System.out.println("AppCompiler category=" + JeusPropertyValues.JEUS_CATEGORY + " jvmId=" + JeusLogRecord.JVM_ID
                + " build=" + SimpleFormatter.BUILD_VERSION + " args=" + Arrays.toString(args));
    }
}
