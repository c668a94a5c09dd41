package jeus.util;

import java.net.MalformedURLException;
import java.net.URL;

public class JeusBootstrapPropertyValues {
    /**
     * The JVM's working directory, read once at class load.
     */
    public static final String CURRENT_DIRECTORY = System.getProperty("user.dir");

    /**
     * A file: URL with the path as it is: a trailing "/" stays and nothing is percent-encoded.
     */
    public static URL makeUrlFromPath(String path) throws MalformedURLException {
        return new URL("file", "", path);
    }
}
