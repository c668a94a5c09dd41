// Stand-in for the server's class of this name (stubs/): only what the launcher uses.
package jeus.util.properties;

public class JeusPropertyValues {
    public static final int JEUS_NODE = 1;
    public static final int JEUS_CONTAINER = 2;
    public static final int JEUS_CLIENT = 3;

    public static int JEUS_CATEGORY;
}
