/*
 * Runs each Ampex mapping filter alone through DefaultDriver and compares the document it writes.
 * run() writes the input and a one-filter chain, then cuts the output after the XML declaration.
 * classMap() writes a mapping from web2-class values to Ampex types and names, which the Percent
 * and Mnemonic tests share. Every call reuses the names in.xml, chain.cascade and out.xml inside
 * the test's temporary directory, so one call's files replace the previous call's.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmpexMappingFiltersTest {

    @TempDir
    File dir;

    /** Runs DefaultDriver over the input with a chain of one filter and returns the document after the prolog. */
    private String run(String filter, String params, String input) throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), input);
        File config = ChildJvm.write(new File(dir, "chain.cascade"),
                "<filterchain><filter class='com.caltarix.cascade.filters." + filter + "'>" + params + "</filter></filterchain>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        String text = ChildJvm.read(out);
        // The cut is made after the first ?> of the declaration, and trim removes the line
        // separator the driver writes after it.
        return text.substring(text.indexOf("?>") + 2).trim();
    }

    private String classMap() throws Exception {
        // There is one mapping per ampexType the tests use: title to MNEMONIC TI, wrap to IGNORE
        // W, skip to IGNORE-RECURSIVE NO and bold to PERCENT BF.
        return ChildJvm.write(new File(dir, "classmap.xml"), "<m>"
                + "<classMap web2-class='title' ampexType='MNEMONIC' ampexName='TI'/>"
                + "<classMap web2-class='wrap' ampexType='IGNORE' ampexName='W'/>"
                + "<classMap web2-class='skip' ampexType='IGNORE-RECURSIVE' ampexName='NO'/>"
                + "<classMap web2-class='bold' ampexType='PERCENT' ampexName='BF'/></m>").getPath();
    }

    @Test
    void percentFilterReplacesTheElementWithItsMnemonicText() throws Exception {
        // The bold-mapped b element is replaced by its Ampex name in lower case around its text,
        // %bf X %bf. The unmapped i element stays as it is.
        assertEquals("<doc>%bfX%bf y<i>z</i></doc>", run("PercentAmpexMappingFilter",
                "<parameter name='ampexMappingFilename' value='" + classMap() + "'/>",
                "<doc><b web2-class='bold'>X</b> y<i>z</i></doc>"));
    }

    @Test
    void centFilterKeepsTheTextOfAnInlineElementInItsPlaceInTheLink() throws Exception {
        // The link's co value and the target's clb value are both x1, so both get the same number,
        // IN;1. Tags are stripped before comparing so only the text and markers are checked, while
        // the message shows the full output.
        String out = run("CentAmpexMappingFilter",
                "<parameter name='documentElement' value='doc'/><parameter name='centO' value='co'/><parameter name='cent#' value='clb'/>",
                "<doc><p>see <a web2-class='cent-y' co='x1'>here <i>is</i> it</a> and <t web2-class='cent-y' clb='x1'>target</t></p></doc>");
        // The text of the nested i element, "is", stays in its place between "here" and "it"
        // inside the link markers.
        assertEquals("see %4Ayhere is it%4Ay%4AoIN;1%4Ao and target%4A#IN;1%4A#", out.replaceAll("<[^>]*>", ""), out);
    }

    @Test
    void mnemonicFilterKeepsNestedNamesakesAndDropsMnemonicsOfIgnoredSubtrees() throws Exception {
        // The inner title has no web2-class, so its text joins the TI mnemonic as A B C. The
        // nested doc and its text x are dropped. The NO mnemonic inside the skip subtree is
        // dropped, and the existing CS mnemonic is kept.
        assertEquals("<doc><mnemonic ampexName=\"TI\">A B C</mnemonic><mnemonic ampexName=\"CS\">1</mnemonic></doc>",
                run("MnemonicAmpexMappingFilter",
                "<parameter name='ampexMappingFilename' value='" + classMap() + "'/>",
                "<doc><title web2-class='title'>A <title>B</title> C</title><doc>x</doc>"
                + "<n web2-class='skip'><mnemonic ampexName='NO'>2</mnemonic></n><mnemonic ampexName='CS'>1</mnemonic></doc>"));
    }

    @Test
    void aClassMapWithoutTypeOrNameDoesNotStopTheMappingLoad() throws Exception {
        // The first classMap has neither ampexType nor ampexName. Loading must carry on past it so
        // the bold mapping after it still applies.
        String map = ChildJvm.write(new File(dir, "partial.xml"), "<m><classMap web2-class='note'/>"
                + "<classMap web2-class='bold' ampexType='PERCENT' ampexName='BF'/></m>").getPath();
        assertEquals("<doc>%bfX%bf y</doc>", run("PercentAmpexMappingFilter",
                "<parameter name='ampexMappingFilename' value='" + map + "'/>", "<doc><b web2-class='bold'>X</b> y</doc>"));
    }

    @Test
    void mnemonicFilterKeepsOnlyMappedTextAndDropsIgnoredSubtrees() throws Exception {
        // The wrap element is IGNORE, so its tag goes and its content is kept. The skip subtree is
        // IGNORE-RECURSIVE, so it goes whole, including the nested n. The unmapped p is dropped
        // with its text.
        assertEquals("<doc><mnemonic ampexName=\"TI\">Hello world</mnemonic><mnemonic ampexName=\"CS\">1</mnemonic></doc>",
                run("MnemonicAmpexMappingFilter",
                "<parameter name='ampexMappingFilename' value='" + classMap() + "'/>",
                "<doc><s web2-class='wrap'><title web2-class='title'>Hello <n web2-class='skip'>hidden <n>deep</n></n>world</title></s>"
                + "<p>dropped</p><mnemonic ampexName='CS'>1</mnemonic></doc>"));
    }

    @Test
    void centFilterNumbersInternalLinksAndTheirTargets() throws Exception {
        assertEquals("<doc><p>see %4Ayhere%4Ay%4AoIN;1%4Ao and target%4A#IN;1%4A#</p></doc>", run("CentAmpexMappingFilter",
                "<parameter name='documentElement' value='doc'/><parameter name='centO' value='co'/><parameter name='cent#' value='clb'/>",
                "<doc><p>see <a web2-class='cent-y' co='x1'>here</a> and <t web2-class='cent-y' clb='x1'>target</t></p></doc>"));
    }

    @Test
    void metadataFilterWritesMnemonicsForEveryBlockWithAnEmptyCaseSlugWhereMissing() throws Exception {
        // The metadata map matches by element name, and CS;TI fixes the order of the mnemonics
        // appended to each block. The second block has no md.case.slug, so its CS mnemonic is
        // written empty.
        String map = ChildJvm.write(new File(dir, "md.xml"),
                "<m><classMap element='md.case.slug' ampexName='CS'/><classMap element='md.title' ampexName='TI'/></m>").getPath();
        String out = run("MetadataToXAmpexFilter",
                "<parameter name='metadataMappingFilename' value='" + map + "'/><parameter name='orderedListofHeaderMnemonics' value='CS;TI'/>",
                "<r><metadata.block><md.case.slug>S1</md.case.slug><md.title>One</md.title></metadata.block>"
                + "<metadata.block><md.title>Two</md.title></metadata.block></r>");
        assertEquals("<r><metadata.block><md.case.slug>S1</md.case.slug><md.title>One</md.title>"
                + "<mnemonic ampexName=\"CS\">S1</mnemonic><mnemonic ampexName=\"TI\">One</mnemonic></metadata.block>"
                + "<metadata.block><md.title>Two</md.title>"
                + "<mnemonic ampexName=\"CS\"></mnemonic><mnemonic ampexName=\"TI\">Two</mnemonic></metadata.block></r>", out);
    }

    @Test
    void ampexWriterFilterWritesANumberedSideFile() throws Exception {
        // The prefix sits inside the temporary directory, so listFiles below finds the side file
        // there.
        String prefix = new File(dir, "side").getPath();
        String input = "<doc><mnemonic ampexName='TI'>Big\nNews</mnemonic></doc>";
        // The document itself passes through unchanged; only the side file receives Ampex text.
        assertEquals("<doc><mnemonic ampexName=\"TI\">Big\nNews</mnemonic></doc>", run("AmpexWriterFilter",
                "<parameter name='filePrefix' value='" + prefix + "'/><parameter name='fileSuffix' value='amp'/>", input));
        File[] sides = dir.listFiles((d, name) -> name.startsWith("side-") && name.endsWith(".amp"));
        assertEquals(1, sides.length);
        // The side file holds one line: the name TI, %9C, and the text with its newline turned
        // into a space.
        assertEquals("TI%9CBig News" + System.lineSeparator(), ChildJvm.read(sides[0]));
        // The side file's name puts a number between the prefix and the suffix.
        assertTrue(sides[0].getName().matches("side-\\d+\\.amp"));
    }
}
