/*
 * Declares an empty package-private class in the server package, with no members.
 */
package jeus.server;

class Bootstrapper$1 {}
