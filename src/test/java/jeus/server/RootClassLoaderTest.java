/*
 * Checks RootClassLoader with an EJB root loader registered and then removed: which loader
 * supplies classes and resources each way, and what its URL accessors return.
 */
package jeus.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RootClassLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * OTHER lies outside package jeus and SERVER inside it; both are copied into the EJB
     * directory, yet only OTHER is served from there.
     */
    private static final String OTHER = "junit.runner.Version";
    private static final String SERVER = "jeus.util.CompoundEnumeration";

    private static void copyClass(String name, File dir) throws Exception {
        // Copies the class file from the test class path so an unrelated loader can define it.
        String path = name.replace('.', '/') + ".class";
        File target = new File(dir, path);
        target.getParentFile().mkdirs();
        try (InputStream in = RootClassLoaderTest.class.getClassLoader().getResourceAsStream(path)) {
            Files.copy(in, target.toPath());
        }
    }

    @Test
    public void registeredEjbRootLoaderServesOtherClassesAndResources() throws Exception {
        File own = tmp.newFolder("own");
        File ejb = tmp.newFolder("ejb");
        Files.write(new File(own, "r.txt").toPath(), "own".getBytes());
        Files.write(new File(ejb, "r.txt").toPath(), "ejb".getBytes());
        copyClass(OTHER, ejb);
        copyClass(SERVER, ejb);
        URL ownUrl = own.toURI().toURL();
        URL ejbResource = new File(ejb, "r.txt").toURI().toURL();
        URL ownResource = new File(own, "r.txt").toURI().toURL();

        RootClassLoader root = new RootClassLoader(new URL[] { ownUrl }, getClass().getClassLoader());
        // A null parent leaves this loader with only its directory and the bootstrap classes.
        URLClassLoader ejbLoader = new URLClassLoader(new URL[] { ejb.toURI().toURL() }, null);
        root.registerEJBRootClassLoader(ejbLoader);

        assertSame(ejbLoader, root.loadClass(OTHER).getClassLoader());
        assertSame(getClass().getClassLoader(), root.loadClass(SERVER).getClassLoader());
        // With the EJB loader registered, getResource prefers its copy, getResourceFromSuper keeps
        // to the own URLs, and findResources lists own first, then EJB.
        assertEquals(ejbResource, root.getResource("r.txt"));
        assertEquals(ownResource, root.getResourceFromSuper("r.txt"));
        assertEquals(List.of(ownResource, ejbResource), Collections.list(root.findResources("r.txt")));

        // Removing returns the registered loader and restores the plain lookups.
        assertSame(ejbLoader, root.removeEJBRootClassLoader());
        assertSame(getClass().getClassLoader(), root.loadClass(OTHER).getClassLoader());
        assertEquals(ownResource, root.getResource("r.txt"));
        assertEquals(List.of(ownResource), Collections.list(root.findResources("r.txt")));

        // getURLs reports none while getOriginalURLs keeps the constructor's URLs, and an unknown
        // class gives null rather than an exception.
        assertEquals(0, root.getURLs().length);
        assertArrayEquals(new URL[] { ownUrl }, root.getOriginalURLs());
        assertNull(root.loadClassFromSuper("no.such.Clazz", false));
    }
}
