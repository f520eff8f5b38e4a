/*
 * Loads a lookup table file into JAXBFactory and finds rows by a normalized key. Case and
 * whitespace in the key are ignored, so " part\tone " finds the row keyed Part One. The found
 * row's column names are joined in the order of their values. A file with a different root element
 * makes the constructor throw JAXBException.
 */
package com.caltarix.cascade.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltarix.cascade.ChildJvm;

import java.io.File;

import javax.xml.bind.JAXBException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JAXBFactoryKeyFinderTest {

    @TempDir
    File dir;

    @Test
    void normalizedKeyFindsTheRowAndNamesComeOrderedByValue() throws Exception {
        File tables = ChildJvm.write(new File(dir, "headings.xml"), "<tables><table><tableName>top</tableName>"
                + "<row><rowKey>Part One</rowKey><columns><name>Book </name><value>1</value></columns>"
                + "<columns><name>Part I</name><value>3</value></columns><columns><name>Title A </name><value>2</value></columns></row>"
                + "<row><rowKey>Part Two</rowKey><columns><name>Other</name><value>1</value></columns></row></table></tables>");
        JAXBFactory factory = new JAXBFactory(tables.getPath());

        TransferObjectImpl found = factory.findByKeyNormalized(" part\tone ");
        assertEquals(1, found.size());
        // Sorted by value 1, 2, 3, the names are "Book ", "Title A " and "Part I", which read as
        // Book Title A Part I.
        assertEquals("Book Title A Part I", found.getConcatenatedNamesSortByValue(0).toString());

        // An unknown key gives an empty result rather than null.
        assertEquals(0, factory.findByKeyNormalized("Part Three").size());
    }

    @Test
    void aFileThatIsNoLookupTableIsRefused() throws Exception {
        File notTables = ChildJvm.write(new File(dir, "other.xml"), "<trips><trip/></trips>");
        assertThrows(JAXBException.class, () -> new JAXBFactory(notTables.getPath()));
    }
}
