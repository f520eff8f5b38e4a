/*
 * Runs the counting and sampling filters through DefaultDriver on a fixed three-document input. It
 * checks the end of the written output.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplingFiltersTest {

    /**
     * Three doc elements, matching the population given to the random samplers below.
     */
    static final String DOCS = "<r><doc>a</doc><doc>b</doc><doc>c</doc></r>";

    @TempDir
    File dir;

    /**
     * Each call rewrites in.xml, chain.cascade and out.xml in one folder, so a test can run two
     * chains one after the other.
     */
    private String run(String chain) throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), DOCS);
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>" + chain + "</filterchain>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        return ChildJvm.read(out);
    }

    @Test
    void counterPassesTheDocumentOnToTheWriter() throws Exception {
        String out = run("<filter class='com.caltarix.cascade.filters.ElementCounterFilter'><parameter name='elements' value='doc'/></filter>");
        // Counting leaves the stream unchanged, so the input is the tail of the output.
        assertTrue(out.endsWith(DOCS), out);
    }

    @Test
    void randomSampleOfASmallPopulationIncludesTheFirstElement() throws Exception {
        // Random access over a population of 3 with a sample size of 2. Both grabbers write every
        // doc, the first included, under an ampexfile root.
        String params = "<parameter name='access' value='random'/><parameter name='population' value='3'/>"
                + "<parameter name='samplesize' value='2'/>";
        String out = run("<filter class='com.caltarix.cascade.filters.ElementGrabberFilter'>" + params
                + "<parameter name='element' value='doc'/></filter>");
        assertTrue(out.endsWith("<ampexfile><doc>a</doc><doc>b</doc><doc>c</doc></ampexfile>"), out);

        // The path-based grabber must give the same result as the grabber keyed on the element
        // name.
        out = run("<filter class='com.caltarix.cascade.filters.ContextElementGrabberFilter'>" + params
                + "<parameter name='elementpath' value='doc'/></filter>");
        assertTrue(out.endsWith("<ampexfile><doc>a</doc><doc>b</doc><doc>c</doc></ampexfile>"), out);
    }
}
