/*
 * Entry point that starts AppCompiler through Bootstrapper.main with JEUS_CLIENT, the arguments
 * and 0.
 */
package jeus.tool.compiler;

import jeus.server.Bootstrapper;

public class AppCompilerBootstrapper extends Bootstrapper {
    public static void main(String[] args) {
        Bootstrapper.main("jeus.tool.compiler.AppCompiler", "JEUS_CLIENT", args, 0);
    }
}
