/*
 * Covers table and stylesheet filters. The tbldrvr filter turns table markup into row records. Two
 * stylesheet filters each replace every matched subtree with the stylesheet's result. A last
 * filter writes each document body to a file named after the document guid. Most tests run a
 * one-filter chain through ChildJvm.runChain; the file-writing test starts the driver through
 * ChildJvm.run instead.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableAndStylesheetFiltersTest {

    static final String F = "com.caltarix.cascade.filters.";
    /**
     * Replaces a table with a div holding its string value, so a nested table shows up as its text
     * inside the outer div.
     */
    static final String XSLT = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='table'><div class='t'><xsl:value-of select='.'/></div></xsl:template>"
            + "</xsl:stylesheet>";

    @TempDir
    File dir;

    private String run(String input, String chain) throws Exception {
        return ChildJvm.runChain(dir, input, chain);
    }

    @Test
    void tbldrvrRecordsKeepCellTextAndPairTheirTags() throws Exception {
        // The first table uses tgroup and tbody and has mixed cell content; the second has its
        // rows directly under table.
        String out = run("<doc><table class='x'><tgroup cols='2'><tbody>"
                + "<tr><td>a</td><td>b</td></tr>"
                + "<tr><td><p>c</p></td><td><para-text>d <link>L</link></para-text></td></tr>"
                + "</tbody></tgroup></table><p>after</p><table><tr><td>e</td></tr></table></doc>",
                "<filter class='" + F + "XhtmltoTbldrvrFilter'/>");
        // Cells in a row are joined with ' %ac '. tgroup keeps only its cols value, as text. The
        // class on table is dropped. A p inside a cell disappears, while para-text becomes TBLDR.
        // A table without tgroup gets a starttable record holding ??.
        assertTrue(out.endsWith("<doc><table><tgroup web2-class=\"mnemonic-STBL\">2</tgroup>"
                + "<tr web2-class=\"mnemonic-B\">a %ac b</tr>"
                + "<tr web2-class=\"mnemonic-B\">c %ac <TBLDR web2-class=\"DELETE\">d <link web2-class=\"CENT-Y\">L</link></TBLDR></tr>"
                + "<endTable web2-class=\"mnemonic-ETBL\">%b6</endTable></table><p>after</p>"
                + "<table><starttable web2-class=\"mnemonic-STBL\">??</starttable><tr web2-class=\"mnemonic-B\">e</tr>"
                + "<endTable web2-class=\"mnemonic-ETBL\">%b6</endTable></table></doc>"), out);
    }

    @Test
    void stylesheetFiltersTransformANestedMatchWithItsOuterSubtree() throws Exception {
        ChildJvm.write(new File(dir, "t.xsl"), XSLT);
        String xsl = new File(dir, "t.xsl").getPath();
        // The inner table lies inside the outer one, so only the outer match is passed to the
        // stylesheet.
        String input = "<r><table><tr>x</tr><table><tr>y</tr></table><tr>z</tr></table><p>w</p></r>";
        String out = run(input, "<filter class='" + F + "RunStylesheetFilter'><parameter name='myXSLT' value='" + xsl
                + "'/><parameter name='myElements' value='table'/></filter>");
        // xyz is the outer table's full text in document order, which shows the inner table was
        // not transformed on its own.
        assertTrue(out.endsWith("<r><div class=\"t\">xyz</div><p>w</p></r>"), out);

        out = run(input, "<filter class='" + F + "TablesToXHTMLFilter'><parameter name='tableXSLT' value='" + xsl
                + "'/><parameter name='tableElements' value='table'/></filter>");
        assertTrue(out.endsWith("<r><div class=\"t\">xyz</div><p>w</p></r>"), out);
    }

    @Test
    void tbldrvrTgroupWithSeveralAttributesAndPrefixedColspecStayWellFormed() throws Exception {
        // tgroup has two attributes, and colspec carries a namespace prefix.
        String out = run("<doc xmlns:x='urn:x'><table><tgroup colsep='1' cols='2'><x:colspec colname='a'/><tbody>"
                + "<tr><td>a</td><td>b</td></tr></tbody></tgroup></table></doc>", "<filter class='" + F + "XhtmltoTbldrvrFilter'/>");
        // cols still becomes the tgroup text. The colspec loses its prefix but keeps its
        // attribute, and gets an explicit end tag.
        assertTrue(out.endsWith("<table><tgroup web2-class=\"mnemonic-STBL\">2</tgroup><colspec colname=\"a\"></colspec>"
                + "<tr web2-class=\"mnemonic-B\">a %ac b</tr><endTable web2-class=\"mnemonic-ETBL\">%b6</endTable></table></doc>"), out);
    }

    @Test
    void stylesheetFiltersReplaceEachMatchedSubtree() throws Exception {
        ChildJvm.write(new File(dir, "t.xsl"), XSLT);
        String xsl = new File(dir, "t.xsl").getPath();
        String input = "<r><table><tr>x</tr></table><p>y</p><table><tr>z</tr></table></r>";
        // Each sibling table becomes its own div, with the p between them kept.
        String expected = "<r><div class=\"t\">x</div><p>y</p><div class=\"t\">z</div></r>";

        String out = run(input, "<filter class='" + F + "RunStylesheetFilter'><parameter name='myXSLT' value='" + xsl
                + "'/><parameter name='myElements' value='table'/></filter>");
        assertTrue(out.endsWith(expected), out);

        out = run(input, "<filter class='" + F + "TablesToXHTMLFilter'><parameter name='tableXSLT' value='" + xsl
                + "'/><parameter name='tableElements' value='table'/></filter>");
        assertTrue(out.endsWith(expected), out);
    }

    @Test
    void tableImageFilterWritesEachDocbodyToItsGuidFile() throws Exception {
        // Two documents, each with one table in its docbody.
        ChildJvm.write(new File(dir, "in.xml"), "<n-load><n-document guid='G1'><n-docbody><table><tr><td>x</td></tr></table>"
                + "</n-docbody></n-document><n-document guid='G2'><n-docbody><table><tr><td>y</td></tr></table>"
                + "</n-docbody></n-document></n-load>");
        ChildJvm.write(new File(dir, "chain.cascade"),
                "<filterchain><filter class='" + F + "XMLToHTMLTableImageFileFilter'/></filterchain>");
        // the .html files go to the working folder, so the driver runs in the temporary folder
        ChildJvm.run(dir, null, "com.caltarix.cascade.drivers.DefaultDriver", "in.xml", "out.xml", "chain.cascade");

        // The docbody of each document is replaced by a blob reference to guid plus .html.
        assertTrue(ChildJvm.read(new File(dir, "out.xml")).endsWith("<n-load><n-document guid=\"G1\">"
                + "<n-blobref filename=\"G1.html\" type=\"text/html\"></n-blobref></n-document><n-document guid=\"G2\">"
                + "<n-blobref filename=\"G2.html\" type=\"text/html\"></n-blobref></n-document></n-load>"));
        // The file holds the docbody content without the n-docbody wrapper.
        assertEquals("<table><tr><td>x</td></tr></table>", ChildJvm.read(new File(dir, "G1.html")));
        assertEquals("<table><tr><td>y</td></tr></table>", ChildJvm.read(new File(dir, "G2.html")));
    }
}
