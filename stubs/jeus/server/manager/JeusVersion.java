// Stand-in for the server's class of this name (stubs/): the stand-in jar's own version.
package jeus.server.manager;

public class JeusVersion {
    public static String getBuildVersion() {
        return JeusVersion.class.getPackage().getImplementationVersion();
    }
}
