/*
 * Tests LookupTableFilter through DefaultDriver.main, which takes the input, output and
 * configuration paths. Each test writes table files, a chain configuration and an input file into
 * a temporary directory, then compares the output file exactly, including the XML declaration and
 * the platform line separator. As the expected outputs show, the text of each record's
 * inputElementCheck element is looked up against the tables' code column. The listed columns are
 * then written as new elements after the record's insertAtThisElement, and nothing is written when
 * no row matches.
 */
package com.caltarix.cascade.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookupTableFilterTwoTablesTest {

    /**
     * Each row has a key and two columns, code and name; values are not escaped, so callers pass
     * entities already escaped, as in A&amp;B.
     */
    static String row(String key, String code, String name) {
        return "<row><rowKey>" + key + "</rowKey><columns><name>code</name><value>" + code + "</value></columns>"
                + "<columns><name>name</name><value>" + name + "</value></columns></row>";
    }

    @TempDir
    File dir;

    @Test
    void insertsColumnsFoundInEitherTableFileAndNothingForAMiss() throws Exception {
        // The first file holds two tables, and the second file another; the test expects matches
        // from both files, AMS from the first and RTM from the second.
        File one = ChildJvm.write(new File(dir, "one.xml"), "<tables>"
                + "<table><tableName>airports</tableName>" + row("a1", "AMS", "Schiphol") + row("a2", "LHR", "Heathrow") + "</table>"
                + "<table><tableName>stations</tableName>" + row("s1", "PAD", "Paddington") + "</table></tables>");
        File two = ChildJvm.write(new File(dir, "two.xml"),
                "<tables><table><tableName>ports</tableName>" + row("p1", "RTM", "Rotterdam") + "</table></tables>");
        // Both table paths are given in one tableName parameter, separated by a semicolon.
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.LookupTableFilter'>"
                + "<parameter name='startDocument' value='trip'/>"
                + "<parameter name='tableName' value='" + one.getPath() + ";" + two.getPath() + "'/>"
                + "<parameter name='inputElementCheck' value='code'/>"
                + "<parameter name='insertAtThisElement' value='title'/>"
                + "<parameter name='insertAtThisElementLoc' value='after'/>"
                + "<parameter name='tableMatchElement' value='code'/>"
                + "<parameter name='tableElementsToCheck' value='name'/>"
                + "<parameter name='outElements' value='desc'/></filter></filterchain>");
        // XYZ is in no table, so its trip is expected unchanged.
        File in = ChildJvm.write(new File(dir, "in.xml"), "<trips>"
                + "<trip><code>AMS</code><title>a</title></trip>"
                + "<trip><code>XYZ</code><title>b</title></trip>"
                + "<trip><code>RTM</code><title>c</title></trip></trips>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + "<trips>"
                + "<trip><code>AMS</code><title>a</title><desc>Schiphol</desc></trip>"
                + "<trip><code>XYZ</code><title>b</title></trip>"
                + "<trip><code>RTM</code><title>c</title><desc>Rotterdam</desc></trip></trips>", ChildJvm.read(out));
    }

    @Test
    void aLastTableFileThatFailsToBindLeavesTheOthersInUse() throws Exception {
        File one = ChildJvm.write(new File(dir, "one.xml"),
                "<tables><table><tableName>airports</tableName>" + row("a1", "AMS", "Schiphol") + "</table></tables>");
        // The second file is cut off and cannot be parsed, yet the run is expected to complete and
        // still use the rows of the first file.
        File bad = ChildJvm.write(new File(dir, "two.xml"), "<tables><table>");
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.LookupTableFilter'>"
                + "<parameter name='startDocument' value='trip'/><parameter name='tableName' value='" + one.getPath() + ";" + bad.getPath() + "'/>"
                + "<parameter name='inputElementCheck' value='code'/><parameter name='insertAtThisElement' value='title'/>"
                + "<parameter name='insertAtThisElementLoc' value='after'/><parameter name='tableMatchElement' value='code'/>"
                + "<parameter name='tableElementsToCheck' value='name'/><parameter name='outElements' value='desc'/></filter></filterchain>");
        File in = ChildJvm.write(new File(dir, "in.xml"), "<trips><trip><code>AMS</code><title>a</title></trip></trips>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator()
                + "<trips><trip><code>AMS</code><title>a</title><desc>Schiphol</desc></trip></trips>", ChildJvm.read(out));
    }

    @Test
    void findsAnEntityKeyMapsSpacedListsAndKeepsALastRecordWithoutInsertElement() throws Exception {
        // The parsed key is A&B, which matches the parsed input text; the writer escapes it again
        // on output.
        File table = ChildJvm.write(new File(dir, "t.xml"),
                "<tables><table><tableName>t</tableName>" + row("r1", "A&amp;B", "Amp") + "</table></tables>");
        // The lists "code; name" and "id; desc" have a space after the semicolon and pair up by
        // position: code is written as id, name as desc.
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.LookupTableFilter'>"
                + "<parameter name='startDocument' value='trip'/><parameter name='tableName' value='" + table.getPath() + "'/>"
                + "<parameter name='inputElementCheck' value='code'/><parameter name='insertAtThisElement' value='title'/>"
                + "<parameter name='insertAtThisElementLoc' value='after'/><parameter name='tableMatchElement' value='code'/>"
                + "<parameter name='tableElementsToCheck' value='code; name'/><parameter name='outElements' value='id; desc'/>"
                + "</filter></filterchain>");
        // The second trip has no title, where the insertion would go, and its code matches
        // nothing; it must still be written out unchanged.
        File in = ChildJvm.write(new File(dir, "in.xml"),
                "<trips><trip><code>A&amp;B</code><title>a</title></trip><trip><code>XYZ</code></trip></trips>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + "<trips>"
                + "<trip><code>A&amp;B</code><title>a</title><id>A&amp;B</id><desc>Amp</desc></trip>"
                + "<trip><code>XYZ</code></trip></trips>", ChildJvm.read(out));
    }

    @Test
    void aRecordWithoutInsertElementKeepsItsValuesFromTheNextRecord() throws Exception {
        // Each row's code holds a hyphen, and each item's sku must match it in full.
        File table = ChildJvm.write(new File(dir, "t.xml"), "<tables><table><tableName>t</tableName>"
                + row("r1", "KW-2", "Kiwi") + row("r2", "FG-3", "Fig") + "</table></tables>");
        File config = ChildJvm.write(new File(dir, "chain.cascade"), "<filterchain>"
                + "<filter class='com.caltarix.cascade.filters.LookupTableFilter'>"
                + "<parameter name='startDocument' value='item'/><parameter name='tableName' value='" + table.getPath() + "'/>"
                + "<parameter name='inputElementCheck' value='sku'/><parameter name='insertAtThisElement' value='line'/>"
                + "<parameter name='insertAtThisElementLoc' value='after'/><parameter name='tableMatchElement' value='code'/>"
                + "<parameter name='tableElementsToCheck' value='name'/><parameter name='outElements' value='name'/></filter></filterchain>");
        // The first item has no line element, so nothing is inserted into it; in the second item,
        // line comes before sku.
        File in = ChildJvm.write(new File(dir, "in.xml"),
                "<order><item><sku>KW-2</sku><qty>3</qty></item><item><line>c</line><sku>FG-3</sku></item></order>");
        File out = new File(dir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});
        // The second item gets Fig, though its sku is read only after its line, and not Kiwi from
        // the first item, whose value found no place to go.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator() + "<order>"
                + "<item><sku>KW-2</sku><qty>3</qty></item>"
                + "<item><line>c</line><name>Fig</name><sku>FG-3</sku></item></order>", ChildJvm.read(out));
    }
}
