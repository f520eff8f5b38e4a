/*
 * Runs XMLToWeb2TOCDriver and checks its fixed-width table-of-contents output. The output is a
 * header line naming the collection, records of 469 characters each, and a trailer with the record
 * count. records() checks that envelope and returns the body lines, while parent() and guid() cut
 * fixed columns out of a record. The first test feeds a hand-written interchange file. The second
 * sends the example headings through the example chain and checks each parent link by finding the
 * parent's record by label and comparing its guid.
 */
package com.caltarix.cascade.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLToWeb2TOCDriverTest {

    @TempDir
    File dir;

    /**
     * The collection name is padded to 16 characters, and every record starts with exactly this
     * text.
     */
    private static final String COLL = "BOOKCOLL        ";
    private static final String BLANK60 = " ".repeat(60);

    /** The records between the header and the trailer. */
    private static String[] records(String text) {
        // split drops trailing empty strings, so a final line separator leaves the trailer as the
        // last element.
        String[] lines = text.split(System.lineSeparator());
        assertTrue(lines[0].startsWith("AAA-CONTROL-RECORD-HEADER-" + COLL + "-"), lines[0]);
        // The count excludes header and trailer and is right-aligned in 14 places. For example, 3
        // records give ZZZ-RECORD-COUNT- followed by 13 spaces and 3.
        assertEquals("ZZZ-RECORD-COUNT-" + String.format("%14d", lines.length - 2), lines[lines.length - 1]);
        String[] recs = new String[lines.length - 2];
        System.arraycopy(lines, 1, recs, 0, recs.length);
        for (String r : recs) {
            assertEquals(469, r.length(), r);
            assertTrue(r.startsWith(COLL), r);
        }
        return recs;
    }

    private static String parent(String rec) {
        // Columns 31 to 90 hold the parent id, padded to 60.
        return rec.substring(31, 91);
    }

    private static String guid(String rec) {
        // Columns 96 to 155 hold the record's own id; in the first test that column shows D1 for
        // the node that references a document.
        return rec.substring(96, 156).trim();
    }

    @Test
    void interchangeFileBecomesFixedWidthRecords() throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), "<toc>"
                + "<toc-node uuid='G1'><parentID/><rank>1</rank><depth>1</depth><referencedDocID/><label>Part One</label></toc-node>"
                + "<toc-node><parentID>G1</parentID><rank>12</rank><depth>2</depth>"
                + "<referencedDocID tuuid='D1' wlserial='123' ttype='T' pubid='9'/><label>Section 1</label></toc-node>"
                + "<toc-node uuid='G2'><parentID></parentID><rank>2</rank><depth>1</depth><referencedDocID/><label>Part Two</label></toc-node>"
                + "</toc>");
        ChildJvm.run(dir, null, XMLToWeb2TOCDriver.class.getName(), "in.xml", "out.toc", "BOOKCOLL");
        String[] recs = records(ChildJvm.read(new File(dir, "out.toc")));
        assertEquals(3, recs.length);
        assertEquals(BLANK60, parent(recs[0]));
        // From column 31 the record holds these fields in order. Parent G1 is padded to 60, rank
        // 12 is zero-padded to 00012, and D1 fills the 60-wide id. The label fills 160, TC_ plus
        // the wlserial 123 fills 70, and the link text built from wlserial, ttype and pubid fills
        // 80. Depth 2 ends the record as 002.
        assertEquals(String.format("%-60s00012%-60s%-160s%-70s%-80s002", "G1", "D1", "Section 1", "TC_123", "%4Ar;;123;T;;9;%4Ar"),
                recs[1].substring(31));
        assertEquals(BLANK60, parent(recs[2]), "an empty parentID keeps no earlier text");
        // Without a referenced document, the 70-wide column at 316 holds TC_ followed by the
        // node's own uuid.
        assertEquals("TC_G2", recs[2].substring(316, 386).trim());
    }

    @Test
    void configChainTurnsPropagatedHeadingsIntoRecords() throws Exception {
        // The example paths are relative to the test's working directory. They are made absolute
        // because the driver runs with the temporary directory as its base.
        File ex = new File("examples/toc");
        ChildJvm.run(dir, null, XMLToWeb2TOCDriver.class.getName(), new File(ex, "headings.xml").getAbsolutePath(), "out.toc",
                "BOOKCOLL", new File(ex, "interchange.cascade").getAbsolutePath());
        String[] recs = records(ChildJvm.read(new File(dir, "out.toc")));
        assertEquals(8, recs.length);
        String[] labels = {"Part One", "Chapter 1", "Section 1", "Section 2", "Chapter 2", "Section 3", "Part Two", "Section 4"};
        // A null parent marks a top-level heading, whose parent column must be all blanks.
        String[] parents = {null, "Part One", "Chapter 1", "Chapter 1", "Part One", "Chapter 2", null, "Part Two"};
        for (int i = 0; i < recs.length; i++) {
            assertEquals(labels[i], recs[i].substring(156, 316).trim());
            String expected = BLANK60;
            // The parent's record is found by label, so the labels in the example must be unique
            // for this lookup to pick the right guid.
            for (int j = 0; parents[i] != null && j < recs.length; j++) {
                if (labels[j].equals(parents[i])) {
                    expected = String.format("%-60s", guid(recs[j]));
                }
            }
            assertEquals(expected, parent(recs[i]), labels[i]);
        }
        // The fourth record is Section 2, the second section under Chapter 1, so its rank is 00002
        // and its depth 003.
        assertEquals("00002", recs[3].substring(91, 96));
        assertEquals("003", recs[3].substring(466));
    }
}
