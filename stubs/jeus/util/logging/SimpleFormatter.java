// Stand-in for the server's class of this name (stubs/): only what the launcher uses.
package jeus.util.logging;

public class SimpleFormatter {
    public static String BUILD_VERSION;
}
