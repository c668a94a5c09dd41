/*
 * Entry point that hands its command-line arguments unchanged to AppCompilerBootstrapper's main.
 */
package jeus.ejb.manager;

import jeus.tool.compiler.AppCompilerBootstrapper;

public class EJBCompilerBootstrapper {
    public static void main(String[] args) {
        AppCompilerBootstrapper.main(args);
    }
}
