/*
 * Entry point that calls Bootstrapper.callMain, which takes JEUS_CONTAINER before the
 * EngineContainer class name, the reverse of main's order.
 */
package jeus.server.enginecontainer;

import jeus.server.Bootstrapper;

public class EngineContainerBootstrapper extends Bootstrapper {
    public static void main(String[] args) {
        callMain("JEUS_CONTAINER", "jeus.server.enginecontainer.EngineContainer", args);
    }
}
