/*
 * Entry point that passes the JeusServer class name, JEUS_NODE, the arguments and 0 to
 * Bootstrapper.main.
 */
package jeus.server;

public class JeusBootstrapper extends Bootstrapper {
    public static void main(String[] args) {
        Bootstrapper.main("jeus.server.JeusServer", "JEUS_NODE", args, 0);
    }
}
