package jeus.util;

/**
 * Settings that the bootstrapper reads once when it loads: system properties, and one
 * environment variable.
 */
public class JeusBootstrapProperties {
    /**
     * Each value is read once, when the class initializes, so later System.setProperty calls are
     * not seen. An unset name gives null.
     */
    public static final String JEUS_HOME = System.getProperty("jeus.home");
    public static final String JDK_HOME = System.getProperty("jdk.home");
    public static final String ENV_PREPEND_CLASSPATH = System.getenv("PREPEND_CLASSPATH");
    public static final String PREPEND_CLASSPATH = System.getProperty("jeus.prepend.classpath");
    public static final String SERVER_CLASSPATH = System.getProperty("jeus.server.classpath");
    public static final String SERVER_LIB_PATH = System.getProperty("jeus.server.libpath");
    /**
     * Only the value "true", in any letter case, turns this on.
     */
    public static final boolean PRINT_CLASSPATH = Boolean.getBoolean("jeus.print.classpath");
}
