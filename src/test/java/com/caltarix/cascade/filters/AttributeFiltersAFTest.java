/*
 * Builds filter-chain configs as strings and compares the output of FilterChainFilterTest.run for
 * each attribute filter. filter() wraps one filter, p() makes one parameter and group() makes a
 * compound parameter with one parameter-group per string, so a config reads as nested calls. The
 * expected outputs show empty elements written as start-end tag pairs and attribute values in
 * double quotes.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/** The attribute filters, each run through FilterChainFilter on a config of its own. */
class AttributeFiltersAFTest {

    /**
     * The package prefix is prepended to every filter class name passed to filter().
     */
    static final String F = "com.caltarix.cascade.filters.";

    @TempDir
    File dir;

    static String filter(String name, String params) {
        return "<filterchain><filter class='" + F + name + "'>" + params + "</filter></filterchain>";
    }

    static String p(String name, String value) {
        // The value is placed between single quotes without escaping, so values passed here must
        // not contain a single quote.
        return "<parameter name='" + name + "' value='" + value + "'/>";
    }

    /**
     * Each vararg string becomes one parameter-group, so two strings give two independent groups
     * under the same name.
     */
    static String group(String name, String... groups) {
        StringBuilder sb = new StringBuilder("<compound-parameter name='" + name + "'>");
        for (String g : groups) {
            sb.append("<parameter-group>").append(g).append("</parameter-group>");
        }
        return sb.append("</compound-parameter>").toString();
    }

    @Test
    void addEditAttributesSetsOrReplacesByPosition() throws Exception {
        // Elements and values pair by position in the semicolon lists: p gets P1 and q gets Q1.
        // The existing x='1' on q is replaced, and the p that has y keeps it, with x added after
        // it.
        String cfg = filter("AddEditAttributesFilter", group("attributes",
                p("in-scope-elements", "p;q") + p("attribute-name", "x") + p("attribute-value-list", "P1;Q1")));
        assertEquals("<doc><p x=\"P1\">a</p><q x=\"Q1\">b</q><p y=\"2\" x=\"P1\">c</p></doc>",
                FilterChainFilterTest.run(dir, cfg, "<doc><p>a</p><q x='1'>b</q><p y='2'>c</p></doc>"));
    }

    @Test
    void attributeCopyAndAggregatorKeepOutputOutsideTheScopeIntact() throws Exception {
        // a destination outside every scope gets nothing, and the next scope element is not touched
        String copy = filter("AttributeCopyFilter", p("scope_element", "doc/sec")
                + group("groups", p("source", "sec/src@id") + p("destination", "dst@ref")));
        assertEquals("<doc><dst></dst><sec><src id=\"S1\"></src></sec></doc>",
                FilterChainFilterTest.run(dir, copy, "<doc><dst/><sec><src id='S1'/></sec></doc>"));
        // the reference repeats after the buffer was replayed: the rest of the document is still written
        String agg = filter("AttributeElementAggregatorFilter", group("groups",
                p("scope_element", "doc/rec") + p("in_scope_content", "rec/a;rec/b@x") + p("separation_character", ",")
                + p("name", "agg") + p("type", "element") + p("reference", "rec/c") + p("relation", "sibling")
                + p("position", "after")));
        String out = FilterChainFilterTest.run(dir, agg, "<doc><rec><c>C1</c><a>A1</a><b x='B1'/><c>C2</c></rec><tail>T</tail></doc>");
        // Only the first c gets an agg, yet the agg holds A1 and B1, which come after that c in
        // the source, so the record is buffered before anything is written.
        assertTrue(out.startsWith("<doc><rec><c>C1</c><agg>A1,B1</agg><a>A1</a><b x=\"B1\"></b><c>C2</c>"), out);
        assertTrue(out.endsWith("</rec><tail>T</tail></doc>"), out);
    }

    @Test
    void attributeAnalysisReportListsEachContextOnce() throws Exception {
        // output_date is set to false.
        String out = FilterChainFilterTest.run(dir, filter("AttributeAnalysisReportFilter", p("output_date", "false")),
                "<doc xmlns:x='urn:x' id='d1'><p x:k='a'>x</p><p x:k='b'>y</p><p x:k='a'>z</p></doc>");
        assertTrue(out.startsWith("<html"), out);
        // the contexts are p x:k=a and p x:k=b, each once, even with the prefixed attribute
        String contexts = out.substring(out.indexOf("Unique Element/Attribute Contexts"));
        // Splitting with -1 keeps trailing pieces, so the piece count minus one is the number of p
        // cells after the contexts heading: two, for k=a and k=b.
        assertEquals(2, contexts.split("<td width=\"25%\">p</td>", -1).length - 1, out);
        assertTrue(out.contains("<td width=\"75%\">a</td><td width=\"25%\">p</td></tr><tr valign=\"top\"><td width=\"75%\">b</td>"), out);
        // The three characters are the text x, y and z of the three p elements.
        assertTrue(out.contains("Number of Characters:</td><td width=\"75%\">3<"), out);
        assertTrue(out.contains("Number of Unique Attributes:</td><td width=\"75%\">2<"), out);
    }

    @Test
    void attributeCopyCopiesWithinEachScope() throws Exception {
        String cfg = filter("AttributeCopyFilter", p("scope_element", "doc/sec")
                + group("groups", p("source", "sec/src@id") + p("destination", "sec/dst@ref")));
        // Each sec copies its own src id, whether the dst comes before the src or after it, and no
        // value leaks into the other sec.
        assertEquals("<doc><sec><dst ref=\"S1\"></dst><src id=\"S1\"></src></sec><sec><src id=\"S2\"></src><dst ref=\"S2\"></dst></sec></doc>",
                FilterChainFilterTest.run(dir, cfg, "<doc><sec><dst/><src id='S1'/></sec><sec><src id='S2'/><dst/></sec></doc>"));
    }

    @Test
    void attributeCopyKeepsGroupsAlignedPastABareDestinationAttribute() throws Exception {
        // The first group's destination is a bare @ref with no element path. The second group must
        // still pair its own source with sec/dst@to, and no ref appears anywhere.
        String cfg = filter("AttributeCopyFilter", p("scope_element", "doc/sec")
                + group("groups", p("source", "sec/src@id") + p("destination", "@ref"),
                        p("source", "sec/src@id") + p("destination", "sec/dst@to")));
        assertEquals("<doc><sec><src id=\"S1\"></src><dst to=\"S1\"></dst></sec></doc>",
                FilterChainFilterTest.run(dir, cfg, "<doc><sec><src id='S1'/><dst/></sec></doc>"));
    }

    @Test
    void attributeElementAggregatorJoinsValuesAfterTheReference() throws Exception {
        String cfg = filter("AttributeElementAggregatorFilter", group("groups",
                p("scope_element", "doc/rec") + p("in_scope_content", "rec/a;rec/b@x;*lit_Z") + p("separation_character", ",")
                + p("name", "agg") + p("type", "element") + p("reference", "rec/c") + p("relation", "sibling")
                + p("position", "after")));
        // The *lit_Z entry adds the literal Z after the gathered values. In the second record c
        // comes first, so its agg holds A2 and B2, which only appear later.
        assertEquals("<doc><rec><a>A1</a><b x=\"B1\"></b><c>C</c><agg>A1,B1,Z</agg></rec>"
                + "<rec><c>C2</c><agg>A2,B2,Z</agg><a>A2</a><b x=\"B2\"></b></rec></doc>",
                FilterChainFilterTest.run(dir, cfg, "<doc><rec><a>A1</a><b x='B1'/><c>C</c></rec><rec><c>C2</c><a>A2</a><b x='B2'/></rec></doc>"));
    }

    @Test
    void attributeElementAggregatorTakesTheTypeInAnyCaseAndRequiresContent() throws Exception {
        String rest = p("separation_character", ",") + p("name", "agg") + p("type", "Element") + p("reference", "rec/c")
                + p("relation", "sibling") + p("position", "after");
        String cfg = filter("AttributeElementAggregatorFilter", group("groups",
                p("scope_element", "doc/rec") + p("in_scope_content", "rec/a;rec/b@x;*lit_Z") + rest));
        // The empty a contributes no slot to the join, leaving B2,Z. The type Element is accepted
        // in mixed case.
        assertEquals("<doc><rec><a></a><b x=\"B2\"></b><c>C</c><agg>B2,Z</agg></rec></doc>",
                FilterChainFilterTest.run(dir, cfg, "<doc><rec><a></a><b x='B2'/><c>C</c></rec></doc>"));
        // With no in_scope_content the filter fails as soon as it is configured, even on an empty
        // document, and the SAXException names the missing parameter.
        SAXException e = assertThrows(SAXException.class, () -> FilterChainFilterTest.run(dir,
                filter("AttributeElementAggregatorFilter", group("groups", p("scope_element", "doc/rec") + rest)), "<doc/>"));
        assertTrue(e.getMessage().contains("'in_scope_content' is required"), e.getMessage());
    }

    @Test
    void attrsToElementsMovesAttributesIntoAContainer() throws Exception {
        String cfg = filter("AttrsToElementsFilter", p("elements", "Rasset") + p("attributes", "amsState;id")
                + p("prefix", "attribute-") + p("before-or-after", "after"));
        // The listed attributes move, with the prefix, into an attrs-container placed after their
        // element, while the unlisted keep stays on it. The second Rasset has only id, so its
        // container holds attribute-id alone.
        assertEquals("<RassetList><Rasset keep=\"k\">t</Rasset><attrs-container><attribute-amsState>MISC.LOAD</attribute-amsState>"
                + "<attribute-id>4</attribute-id></attrs-container><Rasset>u</Rasset><attrs-container><attribute-id>5</attribute-id></attrs-container></RassetList>",
                FilterChainFilterTest.run(dir, cfg, "<RassetList><Rasset amsState='MISC.LOAD' id='4' keep='k'>t</Rasset><Rasset id='5'>u</Rasset></RassetList>"));
    }
}
