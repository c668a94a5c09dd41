/*
 * Tests the launchers end to end. Each test builds a fresh home in a temporary folder holding
 * lib/system/jeus.jar and adds jars as needed. It then starts a separate java process on
 * target/classes with -Djeus.home set to that home. Tests assert on the merged output: category,
 * jvmId, build, arguments, patch report and class path.
 */
package jeus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each launcher as a user does: a child java process on the built launcher classes, with a
 * home around the built stand-in server jar.
 */
public class LaunchersTest {
    /**
     * The path is relative, so the tests must run with the project root as working directory; the
     * first test reads this jar's manifest Implementation-Version and expects it as the reported
     * build.
     */
    private static final File STUB_JAR = new File("target/home/lib/system/jeus.jar");

    /**
     * Each test gets a new temporary folder that is deleted afterwards, so no home leaks between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @Before
    public void makeHome() throws Exception {
        home = tmp.newFolder("home");
        // Every home needs this jar under lib/system; each test gets its own copy.
        Files.copy(STUB_JAR.toPath(), new File(dir("lib/system"), "jeus.jar").toPath());
    }

    private File dir(String path) {
        File dir = new File(home, path);
        dir.mkdirs();
        return dir;
    }

    /** Writes a jar whose only entry is the given one. */
    private File jar(String path, String entry, String text) throws Exception {
        File jar = new File(home, path);
        jar.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes());
        }
        return jar;
    }

    private void patch(String path, String content, String files) throws Exception {
        // Writes the description file the launcher reads: fixed header lines, then content
        // carrying the '# Content :' section, then '# Files :' with one class path per line; empty
        // content yields 'Invalid Description Format'.
        jar(path, "META-INF/patch-contents.txt", "# Target : server\n# Fixed : 1\n# IMS number : 7\n"
                + "# Made by : dev\n# Date : 2026-01-01\n" + content + "# Solution :\n# replace\n# Files :\n" + files);
    }

    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-classpath");
        command.add("target/classes");
        command.add("-Djeus.home=" + home);
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets tests assert on error messages too.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a child with a full pipe from blocking; the exit
        // code is not checked.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @Test
    public void serverNodeReportsPatchesAndPrependClasspath() throws Exception {
        String version;
        try (JarFile stub = new JarFile(STUB_JAR)) {
            version = stub.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        // Both patches list a/B.class, so the report lists jext_0002 first and marks it as the
        // loaded copy, with jext_0001 after it.
        patch("lib/jext/jext_0001.jar", "# Content :\n# first fix\n# shared fix\n", "a/B.class\nc/D.class\n");
        patch("lib/jext/jext_0002.jar", "# Content :\n# second fix\n", "a/B.class\n");
        File prepend = dir("lib/system/pre");
        // Prepend entries are relative: 'pre' resolves under lib/system and is printed, while
        // 'missing' does not exist and is left out of the report.
        String out = run("-Djeus.prepend.classpath=pre" + File.pathSeparator + "missing", "jeus.server.JeusBootstrapper", "x");

        // For the server node the jvmId is the local host name.
        assertTrue(out, out.contains("JeusServer category=1 jvmId=" + InetAddress.getLocalHost().getHostName()
                + " build=" + version + " args=[x]"));
        assertTrue(out, out.contains("PATCHES : \njext/jext_0002.jar\n   - second fix\njext/jext_0001.jar\n"
                + "   - first fix\n   - shared fix\nWARNINGS : \na/B.class overlapped, check following files :\n"
                + "   - jext/jext_0002.jar(loaded)\n   - jext/jext_0001.jar\n===="));
        assertTrue(out, out.contains("PREPEND CLASSPATH ===================\n" + prepend + "\n===="));
    }

    @Test
    public void undescribedPatchLeavesOverlapsUnchecked() throws Exception {
        // Besides the described jext_0001, jext_0002 has no Content section, lib/system/jext.jar
        // has no description file, and jext_0003 is not a zip, so reading it fails with an
        // IOException message.
        patch("lib/jext/jext_0001.jar", "# Content :\n# fix\n", "a/B.class\n");
        patch("lib/jext/jext_0002.jar", "", "a/B.class\n");
        jar("lib/system/jext.jar", "a/B.class", "");
        Files.write(new File(home, "lib/jext/jext_0003.jar").toPath(), "not a jar".getBytes());
        String out = run("jeus.server.JeusBootstrapper");

        assertTrue(out, out.contains("IOException occured while composing patch info of " + home + "/lib/jext/jext_0003.jar\n"));
        assertTrue(out, out.contains("jext/jext_0002.jar\n   - Invalid Description Format\n"));
        assertTrue(out, out.contains("system/jext.jar\n   - No Description\n"));
        // Because some patches lack a description, no copy is marked loaded and the overlap list
        // ends with a note instead.
        assertFalse(out, out.contains("(loaded)"));
        assertTrue(out, out.contains("   - jext/jext_0001.jar\nFor patches with no description, overlapping classes not checked"));
    }

    @Test
    public void engineContainerTakesJvmIdFromItsName() throws Exception {
        // The jvmId is the part of the first argument after the underscore, and all arguments
        // still reach the program.
        String out = run("jeus.server.enginecontainer.EngineContainerBootstrapper", "node1_container1", "y");
        assertTrue(out, out.contains("EngineContainer category=2 jvmId=container1 build="));
        assertTrue(out, out.contains(" args=[node1_container1, y]"));

        out = run("jeus.server.enginecontainer.EngineContainerBootstrapper");
        assertTrue(out, out.startsWith("Error: Bootstrapping Failed"));
    }

    @Test
    public void compilersTurnOptionsIntoSystemProperties() throws Exception {
        File fromArg = tmp.newFolder("fromArg");
        File fromFile = tmp.newFolder("fromFile");
        File overridden = tmp.newFolder("overridden");
        File properties = tmp.newFile("p.properties");
        Files.write(properties.toPath(), ("jeus.server.classpath.a=" + overridden + "\njeus.server.classpath.b=" + fromFile)
                .getBytes());
        // The -D argument after the main class becomes a system property, and the -properties=
        // file is loaded; both are removed from the program's arguments. For key a the
        // command-line value wins over the file's, so 'overridden' never appears.
        String out = run("-Djeus.print.classpath=true", "jeus.tool.compiler.AppCompilerBootstrapper",
                "-Djeus.server.classpath.a=" + fromArg, "one", "-properties=" + properties, "two");

        assertTrue(out, out.contains("AppCompiler category=3 jvmId=client build="));
        assertTrue(out, out.contains(" args=[one, two]"));
        assertTrue(out, out.contains("jeus classpath : file:" + fromArg + "/\n"));
        assertTrue(out, out.contains("jeus classpath : file:" + fromFile + "/\n"));
        assertFalse(out, out.contains(overridden.getPath()));

        out = run("jeus.ejb.manager.EJBCompilerBootstrapper", "ejb.jar");
        assertTrue(out, out.contains("AppCompiler category=3 jvmId=client build="));
        assertTrue(out, out.contains(" args=[ejb.jar]"));
    }

    @Test
    public void genericLauncherRunsTheNamedClass() throws Exception {
        // The main class comes as the first argument: none gives usage, an unknown class fails,
        // and a known one gets the remaining arguments.
        String out = run("jeus.server.Bootstrapper");
        assertTrue(out, out.startsWith("Error: It needs main class name as the first argument.\nusage:\n"));

        out = run("jeus.server.Bootstrapper", "no.such.Main");
        assertTrue(out, out.startsWith("Error: Bootstrapping Failed"));

        out = run("jeus.server.Bootstrapper", "jeus.tool.compiler.AppCompiler", "q", "r");
        assertTrue(out, out.contains("AppCompiler category=3 jvmId=client build="));
        assertTrue(out, out.contains(" args=[q, r]"));
    }

    @Test
    public void classPathFollowsTheBootstrapOrder() throws Exception {
        File prepend = dir("prepend");
        File jext2 = jar("lib/jext/jext_0002.jar", "x", "");
        File jext1 = jar("lib/jext/jext_0001.jar", "x", "");
        File system = jar("lib/system/other.jar", "x", "");
        File application = jar("lib/application/sub/app.jar", "x", "");
        File thirdparty = jar("lib/thirdparty/t.jar", "x", "");
        File datasource = jar("lib/datasource/d.jar", "x", "");
        File server = dir("server");
        File lib = jar("libpath/l.jar", "x", "");
        String out = run("-Djeus.print.classpath=true", "-Djdk.home=/jdk", "-Djeus.prepend.classpath=" + prepend,
                "-Djeus.server.classpath=" + server, "-Djeus.server.libpath=" + lib.getParent(),
                "jeus.server.Bootstrapper", "jeus.tool.compiler.AppCompiler");

        List<String> printed = new ArrayList<String>();
        for (String line : out.split("\n")) {
            if (line.startsWith("jeus classpath : file:")) {
                printed.add(line.substring("jeus classpath : file:".length()));
            }
        }
        // The expected order runs: prepend dir, jext jars from highest number down, jeus.jar, then
        // tools.jar under jdk.home, and other system jars. The application directory and its
        // nested jars follow, then thirdparty, datasource, the server class path dir, and lib path
        // jars.
        List<String> expected = Arrays.asList(prepend + "/", jext2.getPath(), jext1.getPath(), home + "/lib/system/jeus.jar",
                "/jdk/lib/tools.jar", system.getPath(), home + "/lib/application/", application.getPath(), thirdparty.getPath(),
                datasource.getPath(), server + "/", lib.getPath());
        assertEquals(expected, printed);
    }
}
