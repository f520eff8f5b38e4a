/*
 * Runs text-rewriting filters through one-filter chains and compares the end of each output.
 * Search and replace is checked in four modes: element, sub-element, element attribute and
 * sibling. Further tests cover element reordering, marker and text insertion, wrapping of
 * private-use characters, cleanup of sentence markers and a well-formedness pass.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFiltersTest {

    static final String F = "com.caltarix.cascade.filters.";

    @TempDir
    File dir;

    private String run(String input, String chain) throws Exception {
        return ChildJvm.runChain(dir, input, chain);
    }

    /**
     * Returns a SearchAndReplaceFilter already scoped to p elements; each test adds the parameters
     * of the mode it checks.
     */
    private static String searchAndReplace(String params) {
        return "<filter class='" + F + "SearchAndReplaceFilter'><parameter name='elementName' value='p'/>" + params + "</filter>";
    }

    @Test
    void elementModeRewritesOnlyTheNamedElementAndKeepsNestedEndTags() throws Exception {
        // In the first p only the lowercase foo changes. In the nested case every p end tag
        // survives, and the q outside the named element is left alone.
        String out = run("<r><p>foo Foo</p><p>a<p>foo</p>b</p><q>foo</q></r>", searchAndReplace(
                "<parameter name='elementSearchString' value='foo'/><parameter name='elementReplaceString' value='bar'/>"));
        assertTrue(out.endsWith("<r><p>bar Foo</p><p><p>abar</p>b</p><q>foo</q></r>"), out);
    }

    @Test
    void reorderAfterTheScopeElementItselfKeepsTheMovedElement() throws Exception {
        // The reference is the scope element itself, so media is placed after the article's end
        // tag instead of being dropped.
        String out = run("<r><article><media><img ref='i1'/></media><data/></article></r>",
                "<filter class='" + F + "ReorderElementsFilter'><compound-parameter name='moveElementGroup'><parameter-group>"
                + "<parameter name='scopeElement' value='article'/><parameter name='moveElement' value='article/media'/>"
                + "<parameter name='position' value='after'/><parameter name='reference' value='article'/>"
                + "</parameter-group></compound-parameter></filter>");
        assertTrue(out.endsWith("<r><article><data></data></article><media><img ref=\"i1\"></img></media></r>"), out);
    }

    @Test
    void subElementModeRewritesOnlyInsideTheNamedElement() throws Exception {
        // With replaceAll false only the first foo in the t changes; the t under other is outside
        // p and stays as it is.
        String out = run("<r><p><t>foo foo</t></p><other><t>foo</t></other></r>", searchAndReplace(
                "<parameter name='subElementName' value='t'/><parameter name='subElementSearchString' value='foo'/>"
                + "<parameter name='subElementReplaceString' value='bar'/><parameter name='replaceAll' value='false'/>"));
        assertTrue(out.endsWith("<r><p><t>bar foo</t></p><other><t>foo</t></other></r>"), out);
    }

    @Test
    void attributeModeRewritesTheSubElementOfAMatchingElement() throws Exception {
        // caseSensitive false lets X match type='x' and FOO match foo; the p with type y is not
        // touched.
        String out = run("<r><p type='x'><t>foo</t></p><p type='y'><t>foo</t></p></r>", searchAndReplace(
                "<parameter name='subElementName' value='t'/><parameter name='elementAttributeName' value='type'/>"
                + "<parameter name='elementAttributeValue' value='X'/><parameter name='caseSensitive' value='false'/>"
                + "<parameter name='subElementSearchString' value='FOO'/><parameter name='subElementReplaceString' value='bar'/>"));
        assertTrue(out.endsWith("<r><p type=\"x\"><t>bar</t></p><p type=\"y\"><t>foo</t></p></r>"), out);
    }

    @Test
    void siblingModeRewritesTheSiblingOfAMatchingSubElement() throws Exception {
        // A key that does not match must not leave its text to the next key.
        String out = run("<r><p><k>A</k><v>foo</v></p><p><k>B</k><v>foo</v></p><p><k>A</k><v>foo</v></p></r>", searchAndReplace(
                "<parameter name='subElementName' value='k'/><parameter name='subElementValue' value='A'/>"
                + "<parameter name='subElementSiblingName' value='v'/>"
                + "<parameter name='subElementSiblingSearchString' value='foo'/>"
                + "<parameter name='subElementSiblingReplaceString' value='bar'/>"));
        // Only a v that follows a k with text A is rewritten; the middle p, keyed B, keeps foo.
        assertTrue(out.endsWith("<r><p><k>A</k><v>bar</v></p><p><k>B</k><v>foo</v></p><p><k>A</k><v>bar</v></p></r>"), out);
    }

    @Test
    void markerAndTextFiltersWrapTheNamedElements() throws Exception {
        // An empty bop and eop are put inside each named element, around its whole content, child
        // elements included.
        String out = run("<doc><para>text <b>bold</b></para><x>y</x><para>two</para></doc>",
                "<filter class='" + F + "ParagraphMarkerFilter'><parameter name='elements' value='para'/></filter>");
        assertTrue(out.endsWith("<doc><para><bop></bop>text <b>bold</b><eop></eop></para><x>y</x>"
                + "<para><bop></bop>two<eop></eop></para></doc>"), out);

        // The before and after text goes inside each p that matches, and q is not touched.
        out = run("<r><p>x</p><q>y</q><p>z</p></r>", "<filter class='" + F + "TextGenerationFilter'>"
                + "<compound-parameter name='elements'><parameter-group><parameter name='element-match' value='p'/>"
                + "<parameter name='before-content' value='['/><parameter name='after-content' value=']'/>"
                + "</parameter-group></compound-parameter></filter>");
        assertTrue(out.endsWith("<r><p>[x]</p><q>y</q><p>[z]</p></r>"), out);
    }

    @Test
    void privateCharactersAreWrappedByTheirMappedNames() throws Exception {
        // Two private-use code points are given names; E005, used in the input, is not in the map.
        File map = ChildJvm.write(new File(dir, "pua.xml"),
                "<map><character hexValue='E000' charName='cir'/><character hexValue='E001' charName='sq'/></map>");
        String out = run("<p>a&#xE000;b&#xE001;c&#xE005;</p>", "<filter class='" + F + "PrivateCharactersFilter'>"
                + "<parameter name='puaMappingFilename' value='" + map.getPath() + "'/></filter>");
        // A mapped character is wrapped in n-private-char carrying its name; an unmapped one stays
        // as bare text.
        assertTrue(out.endsWith("<p>a<n-private-char charName=\"cir\">\uE000</n-private-char>b"
                + "<n-private-char charName=\"sq\">\uE001</n-private-char>c\uE005</p>"), out);
    }

    @Test
    void reorderMovesTheElementInEachScope() throws Exception {
        // Two scopes, each of which must move its own media.
        String out = run("<r><article><data><intro/></data><media><img ref='i1'/></media></article>"
                + "<article><data><intro/></data><media><img ref='i2'/></media></article></r>",
                "<filter class='" + F + "ReorderElementsFilter'><compound-parameter name='moveElementGroup'><parameter-group>"
                + "<parameter name='scopeElement' value='article'/><parameter name='moveElement' value='article/media'/>"
                + "<parameter name='position' value='after'/><parameter name='reference' value='article/data/intro'/>"
                + "</parameter-group></compound-parameter></filter>");
        // After intro places media inside data as the next sibling of intro, separately in each
        // article.
        assertTrue(out.endsWith("<r><article><data><intro></intro><media><img ref=\"i1\"></img></media></data></article>"
                + "<article><data><intro></intro><media><img ref=\"i2\"></img></media></data></article></r>"), out);
    }

    @Test
    void sentenceCleanupDropsTheMarkersOfOneWordSentences() throws Exception {
        // Three sentences; Hi is a single word.
        String out = run("<p><bos/>Hello world.<eos/><bos/>Hi<eos/><bos/>Two words here<eos/></p>",
                "<filter class='" + F + "SentenceProximityCleanupFilter'/>");
        // Only the markers around the one-word Hi are removed; sentences of two or more words keep
        // theirs.
        assertTrue(out.endsWith("<p><bos></bos>Hello world.<eos></eos>Hi<bos></bos>Two words here<eos></eos></p>"), out);
    }

    @Test
    void wellFormedFilterPassesTheDocumentOn() throws Exception {
        // The input has an internal entity in a DOCTYPE, a comment and an empty element.
        String out = run("<!DOCTYPE r [<!ENTITY e 'E'>]><r><!-- c --><p a='1'>x &e;</p><p/></r>",
                "<filter class='" + F + "WellFormedXMLFilter'/>");
        // The entity is expanded, the DOCTYPE and the comment are gone, and a bare newline follows
        // the declaration.
        assertTrue(out.endsWith("?>\n<r><p a=\"1\">x E</p><p></p></r>"), out);
    }
}
