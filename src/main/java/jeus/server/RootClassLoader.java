/*
 * A URL class loader that can hand class and resource lookups to one optionally registered second
 * loader. The register, remove and get methods share that single field. While it is null, every
 * lookup goes through the normal URLClassLoader path. Resource enumeration merges both sources.
 * getURLs reports no URLs, while getOriginalURLs returns the array given to the constructor.
 */
package jeus.server;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import jeus.util.CompoundEnumeration;

/*
 * When an EJB root class loader is registered, classes outside the
 * java., jeus. and javax. packages are loaded through it.
 */

public class RootClassLoader extends URLClassLoader {
    /**
     * Each override reads this field on every call, so registering or removing a loader changes
     * later lookups at once.
     */
    private URLClassLoader loader;
    public static final URL[] DUMMY_URL = new URL[0];

    public RootClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        // Field initializers run before the rest of the constructor body, so the null initializer
        // on originalURLs does not overwrite this assignment.
        this.originalURLs = urls;
    }

    public void registerEJBRootClassLoader(URLClassLoader eloader) {
        this.loader = eloader;
    }

    /**
     * Returns the loader that was registered, or null if there was none, and clears the field so
     * lookups fall back to super.
     */
    public URLClassLoader removeEJBRootClassLoader() {
        URLClassLoader tmp = this.loader;
        this.loader = null;
        return tmp;
    }

    public URLClassLoader getEJBRootClassLoader() {
        return loader;
    }

    @Override
    public Class loadClass(String className, boolean resolve)
            throws ClassNotFoundException {
        // For example, with a loader registered, java.util.List goes to super and org.x.Foo goes
        // to the registered loader.
        if (loader == null || className.startsWith("java.") || className.startsWith("jeus.")
                ||className.startsWith("javax.")) {
            Class c = super.loadClass(className, resolve);
            if (resolve)
                resolveClass(c);
            return c;
        } else {
            // The registered loader is called without the resolve flag, so resolving is done here
            // through this loader's resolveClass.
            Class c =  loader.loadClass(className);
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /**
     * Returns null instead of throwing when super cannot find the class.
     */
    public Class loadClassFromSuper(String name, boolean resolve) {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public URL getResource(String name) {
        // Unlike loadClass, there is no package check here, so every resource name goes to the
        // registered loader.
        if(loader == null){
            return super.getResource(name);
        } else {
            return loader.getResource(name);
        }
    }

    /**
     * Looks up the resource only through the super class loader,
     * bypassing the registered EJB root class loader.
     */
    public URL getResourceFromSuper(String name){
        return super.getResource(name);
    }

    @Override
    public Enumeration findResources(String name) throws IOException {
        if(loader == null){
            return super.findResources(name);
        } else {
            // The enumeration yields super's results first, then the registered loader's.
            Enumeration[] temp = new Enumeration[2];
            temp[0] = super.findResources(name);
            temp[1] = loader.findResources(name);
            return new CompoundEnumeration(temp);
        }
    }

    /*
     * Always returns an empty array; the real URLs are kept in originalURLs.
     */
    public URL[] getURLs(){
        return DUMMY_URL;
    }

    private URL[] originalURLs = null;

    public URL[] getOriginalURLs() {
        return originalURLs;
    }
}
