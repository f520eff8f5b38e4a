/*
 * Exercises the three filter-chain drivers end to end against one shared chain. DefaultDriver is
 * called in-process with input, output and config paths. StreamDriver and DirectoryDriver are
 * started through ChildJvm.run with flag arguments, so their exit code and printed output can be
 * checked. Every test writes its inputs under the per-test temporary directory. The ChildJvm runs
 * name files by relative paths such as chain.cascade, and those paths resolve against that same
 * directory.
 */
package com.caltarix.cascade.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterChainDriversTest {

    /**
     * Two filters run in order. ElementZapperFilter removes the drop tags but, as the expected
     * outputs show, keeps their text. ElementMapperFilter then renames para to p and its id
     * attribute to key. So <para id='1'>a <drop>b</drop></para> comes out as <p key="1">a b</p>.
     */
    static final String CHAIN = "<filterchain>"
            + "<filter class='com.caltarix.cascade.filters.ElementZapperFilter'><parameter name='elements' value='drop'/></filter>"
            + "<filter class='com.caltarix.cascade.filters.ElementMapperFilter'><compound-parameter name='elements'><parameter-group>"
            + "<parameter name='element-source' value='para'/><parameter name='element-target' value='p'/>"
            + "<parameter name='attributelist-source' value='id'/><parameter name='attributelist-target' value='key'/>"
            + "</parameter-group></compound-parameter></filter></filterchain>";

    @TempDir
    File dir;

    @Test
    void defaultDriverRunsTheChain() throws Exception {
        // The escaped ampersand checks that the chain writes character data back escaped, as &amp;
        // again.
        File in = ChildJvm.write(new File(dir, "in.xml"), "<doc><para id='1'>a &amp; <drop>b</drop></para></doc>");
        File config = ChildJvm.write(new File(dir, "chain.cascade"), CHAIN);
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        // The whole file is compared, so the XML declaration with UTF-8, the platform line
        // separator and the one-line body must all match exactly.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator()
                + "<doc><p key=\"1\">a &amp; b</p></doc>", ChildJvm.read(out));
    }

    @Test
    void defaultDriverWithoutArgumentsPrintsUsage() throws Exception {
        // One argument where three paths are expected: the driver must print its usage and exit
        // with 1 rather than fail on a missing path.
        ChildJvm run = ChildJvm.run(dir, null, DefaultDriver.class.getName(), "only-one");
        assertEquals(1, run.exitCode);
        assertTrue(run.out.contains("Usage:"), run.out);
    }

    @Test
    void streamDriverFiltersStandardInput() throws Exception {
        ChildJvm.write(new File(dir, "chain.cascade"), CHAIN);
        // With only -cf given, the second ChildJvm.run argument is the input. Only the tail is
        // compared because the output starts with a prolog.
        ChildJvm run = ChildJvm.run(dir, "<a><drop>x</drop><para>y</para></a>", StreamDriver.class.getName(), "-cf", "chain.cascade");
        assertTrue(run.out.endsWith("<a>x<p>y</p></a>"), run.out);

        ChildJvm.write(new File(dir, "in.xml"), "<a><para>z</para></a>");
        // -tf and -of move input and output to files, so nothing is passed as input to the run.
        ChildJvm.run(dir, null, StreamDriver.class.getName(), "-cf", "chain.cascade", "-tf", "in.xml", "-of", "out.xml");
        assertTrue(ChildJvm.read(new File(dir, "out.xml")).endsWith("<a><p>z</p></a>"));
    }

    @Test
    void streamDriverReadsAndWritesTheGivenEncoding() throws Exception {
        ChildJvm.write(new File(dir, "chain.cascade"), CHAIN);
        // Written as ISO-8859-1, é is one byte that is not valid UTF-8. -ec must both decode the
        // input and encode the output in that charset for the read-back to match.
        Files.write(new File(dir, "in.xml").toPath(), "<a><para>caf\u00e9</para></a>".getBytes(StandardCharsets.ISO_8859_1));
        ChildJvm.run(dir, null, StreamDriver.class.getName(), "-cf", "chain.cascade", "-ec", "ISO-8859-1", "-tf", "in.xml", "-of", "out.xml");
        String out = new String(Files.readAllBytes(new File(dir, "out.xml").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(out.endsWith("<a><p>caf\u00e9</p></a>"), out);
    }

    @Test
    void directoryDriverProcessesEveryFileAndKeepsExistingOutputs() throws Exception {
        ChildJvm.write(new File(dir, "chain.cascade"), CHAIN);
        ChildJvm.write(new File(dir, "in/one.xml"), "<a><para>1</para></a>");
        ChildJvm.write(new File(dir, "in/two.xml"), "<a><drop>2</drop></a>");
        // A result already exists for two.xml, so a run without -ow must leave its "old" content
        // alone.
        ChildJvm.write(new File(dir, "out/two.res"), "old");
        // -sf res sets the output extension: in/one.xml is written as out/one.res.
        ChildJvm run = ChildJvm.run(dir, null, DirectoryDriver.class.getName(),
                "-id", "in", "-od", "out", "-cf", "chain.cascade", "-sf", "res");
        assertEquals(0, run.exitCode);
        assertTrue(ChildJvm.read(new File(dir, "out/one.res")).endsWith("<a><p>1</p></a>"));
        assertEquals("old", ChildJvm.read(new File(dir, "out/two.res")));

        // With -ow true the existing two.res is replaced by the filtered result, where the drop
        // tag is gone but its text 2 stays.
        ChildJvm.run(dir, null, DirectoryDriver.class.getName(),
                "-id", "in", "-od", "out", "-cf", "chain.cascade", "-sf", "res", "-ow", "true");
        assertTrue(ChildJvm.read(new File(dir, "out/two.res")).endsWith("<a>2</a>"));
        // Even the second run writes no out/one.xml: the -sf suffix replaces the input's .xml
        // extension.
        assertFalse(new File(dir, "out/one.xml").exists());
    }

    @Test
    void directoryDriverTakesExtensionAndBaseNameFromTheFileName() throws Exception {
        ChildJvm.write(new File(dir, "chain.cascade"), CHAIN);
        // The directory v1.2 holds a dot but README has none. Exit code 0 shows the extension and
        // base name are split from the file name, not from the whole path.
        ChildJvm.write(new File(dir, "v1.2/in/README"), "<a><para>r</para></a>");
        ChildJvm.write(new File(dir, "in/README"), "<a><para>s</para></a>");
        assertEquals(0, ChildJvm.run(dir, null, DirectoryDriver.class.getName(),
                "-id", "v1.2/in", "-od", "out", "-cf", "chain.cascade").exitCode);
        // With -ve txt the extension-less README is written as out/README.txt.
        ChildJvm.run(dir, null, DirectoryDriver.class.getName(), "-id", "in", "-od", "out", "-cf", "chain.cascade", "-ve", "txt");
        assertTrue(ChildJvm.read(new File(dir, "out/README.txt")).endsWith("<a><p>s</p></a>"));
        // without -id: the argument error, not a crash
        assertEquals(10, ChildJvm.run(dir, null, DirectoryDriver.class.getName(), "-od", "out", "-cf", "chain.cascade").exitCode);
    }
}
