// Stand-in for the server's class of this name (stubs/): only what the launcher uses.
package jeus.util.logging;

public class JeusLogRecord {
    public static String JVM_ID;
}
