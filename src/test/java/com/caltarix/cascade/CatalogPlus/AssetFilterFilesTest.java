/*
 * Runs AssetFilter through DefaultDriver on a two-asset catalog and checks the files it writes
 * beside the output. The first test expects, for the complete asset, a properties-style .asset
 * file and a .overview.txt, and for the asset without a description only an entry in
 * assetFilter.err. The second test checks that a line break inside a description cannot inject
 * another property line.
 */
package com.caltarix.cascade.CatalogPlus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;
import com.caltarix.cascade.drivers.DefaultDriver;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetFilterFilesTest {

    /**
     * The first asset carries every field the assertions read, with a colon in its name; the
     * second has only a name and a type.
     */
    static final String CATALOG = "<Catalog><Asset><AssetName>Alpha:One</AssetName><Description>First</Description>"
            + "<AssetType>service</AssetType><Overview>Alpha overview</Overview><Keywords><Keyword>k1</Keyword></Keywords>"
            + "<ContactInfo><ContactName>Ann</ContactName></ContactInfo><Relationships><Predecessor>Zero</Predecessor>"
            + "</Relationships></Asset><Asset><AssetName>Beta</AssetName><AssetType>library</AssetType></Asset></Catalog>";

    @TempDir
    File dir;

    @Test
    void assetAndOverviewFilesGoBesideTheOutput() throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), CATALOG);
        File config = ChildJvm.write(new File(dir, "chain.cascade"),
                "<filterchain><filter class='com.caltarix.cascade.CatalogPlus.AssetFilter'/></filterchain>");
        File outDir = new File(dir, "out");
        outDir.mkdirs();
        File out = new File(outDir, "out.xml");
        DefaultDriver.main(new String[] {in.getPath(), out.getPath(), config.getPath()});

        // endsWith allows text before the catalog, but the catalog itself must pass through
        // unchanged.
        assertTrue(ChildJvm.read(out).endsWith(CATALOG));
        // The colon is dropped from the asset name, so Alpha:One becomes the file base AlphaOne.
        assertEquals("Alpha overview", ChildJvm.read(new File(outDir, "AlphaOne.overview.txt")));
        // Entries end with CRLF, and contact info is rendered as an HTML table with a
        // by-description artifact entry.
        assertEquals("asset.name=AlphaOne\r\nasset.template=generic\r\nasset.version=1.0\r\nasset.description=First\r\n"
                + "artifact.overview=AlphaOne.overview.txt,by-value, 1.0\r\nclassifier.asset-type=service\r\n"
                + "classifier.keyword=k1\r\n"
                + "artifact.contact-info=<table><tr><td><b>Contact Name:</b></td><td>Ann</td></tr></table>"
                + ",by-description, 1.0, Contact Info\r\nrelatedasset.predecessor=Zero,1.0\r\n",
                ChildJvm.read(new File(outDir, "AlphaOne.asset")));
        // the second asset has no description: it is reported, not written
        assertTrue(ChildJvm.read(new File(outDir, "assetFilter.err")).contains("Asset: Beta missing Description"));
        // The four entries are out.xml, the two AlphaOne files and assetFilter.err, so nothing is
        // written for Beta.
        assertEquals(4, outDir.list().length);
    }

    @Test
    void aDescriptionOverSeveralLinesStaysOneEntry() throws Exception {
        File in = ChildJvm.write(new File(dir, "in.xml"), CATALOG.replace("<Description>First</Description>",
                "<Description>First line\nclassifier.keyword=fake</Description>"));
        File config = ChildJvm.write(new File(dir, "chain.cascade"),
                "<filterchain><filter class='com.caltarix.cascade.CatalogPlus.AssetFilter'/></filterchain>");
        new File(dir, "out").mkdirs();
        DefaultDriver.main(new String[] {in.getPath(), new File(dir, "out/out.xml").getPath(), config.getPath()});
        String asset = ChildJvm.read(new File(dir, "out/AlphaOne.asset"));
        // The newline turns into a space, so the fake keyword text stays inside asset.description
        // instead of becoming a line of its own.
        assertTrue(asset.contains("\r\nasset.description=First line classifier.keyword=fake\r\n"), asset);
    }
}
