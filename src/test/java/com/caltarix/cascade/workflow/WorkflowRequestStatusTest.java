/*
 * Checks how WorkflowRequest loads and rebuilds requests, and how TLRExportTask fetches files from
 * a ContentService. load writes the given XML to request.xml in the temporary folder and loads it
 * into a new WorkflowRequest. Loading gives each file the INITIAL status and makes parameters
 * readable by name. It throws a WorkflowException whose message contains "missing" when a required
 * attribute is absent. getWorkflowRequestXML writes the request back out with file statuses and
 * messages. The export test works through the static TLRBaseTask.workflowRequest, so the request
 * must be loaded into it before each execute.
 */
package com.caltarix.cascade.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarix.cascade.ChildJvm;

import contentservice.ContentService;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The request and file status rules that the workflow tasks rest on. */
class WorkflowRequestStatusTest {

    @TempDir
    File dir;

    /**
     * Returns a fresh request on each call, but always writes the same request.xml path.
     */
    WorkflowRequest load(String xml) throws Exception {
        WorkflowRequest request = new WorkflowRequest();
        request.loadRequest(ChildJvm.write(new File(dir, "request.xml"), xml).getPath());
        return request;
    }

    @Test
    void aLoadedRequestStartsItsFilesInitialAndRebuildsWithTheirStatusAndMessages() throws Exception {
        WorkflowRequest request = load("<request userId='u1' userGroup='g1' transactionID='T1' requestAction='act' email='u1@localhost'>"
                + "<parameter name='p' value='v'/><parameter name='noValue'/><files><file uri='a.xml'/><file uri='b.xml'/></files></request>");

        assertEquals(2, request.getFileRequestList().size());
        FileRequest a = (FileRequest) request.getFileRequestList().get(0);
        FileRequest b = (FileRequest) request.getFileRequestList().get(1);
        assertEquals(FileRequest.INITIAL, a.getCurrentStatus());
        assertEquals("v", request.getParameterValue("p"));
        // A parameter without a value attribute reads back as null.
        assertEquals(null, request.getParameterValue("noValue"));

        a.setCurrentStatus(FileRequest.OK);
        // The message text is wrapped in CDATA, so x < y keeps its bare < in the rebuilt XML.
        a.addProcessingUpdate(FileRequest.PROCESSED, "x < y", "T");
        b.setCurrentStatus(FileRequest.FAILED);
        // The WithoutCDATA variant writes the text as markup, so the exception element shows up as
        // an element inside content.
        b.addProcessingUpdateWithoutCDATA(FileRequest.FAILED, "<exception>gone</exception>", "T");
        String xml = request.getWorkflowRequestXML();
        // The attribute order of file is not fixed, so both orders are allowed. The valueless
        // parameter noValue does not appear in parameters, and the request attributes other than
        // transactionID are not checked.
        assertTrue(xml.matches("<request [^>]*transactionID='T1'[^>]*><parameters><parameter name='p' value='v'></parameter></parameters><files>"
                + "<file (uri='a.xml' status='OK'|status='OK' uri='a.xml')><message [^>]*result='PROCESSED'[^>]*><content><!\\[CDATA\\[x < y]]></content></message></file>"
                + "<file (uri='b.xml' status='FAILED'|status='FAILED' uri='b.xml')><message [^>]*><content><exception>gone</exception></content></message></file>"
                + "</files></request>"), xml);

        // A later load replaces the files and parameters of the earlier one.
        request.loadRequest(ChildJvm.write(new File(dir, "next.xml"),
                "<request userId='u2' userGroup='g1' transactionID='T2' requestAction='act' email='u2@localhost'><file uri='c.xml'/></request>").getPath());
        // c.xml sits directly under request without a files element and is still read as a file.
        assertEquals(1, request.getFileRequestList().size());
        assertEquals(FileRequest.INITIAL, ((FileRequest) request.getFileRequestList().get(0)).getCurrentStatus());
        assertEquals(null, request.getParameterValue("p"));
    }

    @Test
    void exportFetchesAUriWithReservedCharactersAndARerunFetchesAFileThatFailedBefore() throws Exception {
        File content = new File(dir, "content");
        // The & in r&d.xml must survive from the escaped uri attribute through the fetch to the
        // checkout file name.
        ChildJvm.write(new File(content, "r&d.xml"), "<r/>");
        ContentService service = new ContentService(content, new File(dir, "pushed"));
        String xml = "<request userId='u1' userGroup='g1' transactionID='T1' requestAction='act' email='e'>"
                + "<file uri='r&amp;d.xml'/><file uri='late.xml'/></request>";
        try {
            TLRExportTask export = new TLRExportTask();
            export.setUrl(service.start(0));
            export.setWorkingDirectory(new File(dir, "work").getPath());
            export.setReadOnly("true");
            // The task reads the request shared through TLRBaseTask, so the request is loaded
            // there before each execute.
            TLRBaseTask.workflowRequest.loadRequest(ChildJvm.write(new File(dir, "request.xml"), xml).getPath());
            export.execute();
            // late.xml is not held at first: it fails, and the rerun of the request fetches it.
            ChildJvm.write(new File(content, "late.xml"), "<late/>");
            // Reloading the same file gives every file a fresh INITIAL status, so late.xml is
            // tried again.
            TLRBaseTask.workflowRequest.loadRequest(new File(dir, "request.xml").getPath());
            export.execute();
        } finally {
            service.stop();
        }
        // Fetched files land under work/<transactionID>/checkout, named by their uri.
        assertEquals("<r/>", ChildJvm.read(new File(dir, "work/T1/checkout/r&d.xml")));
        assertEquals("<late/>", ChildJvm.read(new File(dir, "work/T1/checkout/late.xml")));
    }

    @Test
    void theRebuiltRequestIsWellFormedAndKeepsMarkupCharactersOfItsValues() throws Exception {
        WorkflowRequest request = load("<request userId='u&amp;1' userGroup='g1' transactionID='T1' requestAction='act' email='u1@localhost'>"
                + "<parameter name='p' value='BOOKS &amp; MAPS &lt;1&gt; &apos;x&apos;'/><file uri='r&amp;d.xml'/></request>");

        // Parsing the rebuilt text with a DOM parser shows that it is well formed and that its
        // escapes decode back to the loaded values.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(request.getWorkflowRequestXML()))).getDocumentElement();
        assertEquals("u&1", root.getAttribute("userId"));
        assertEquals("BOOKS & MAPS <1> 'x'", ((Element) root.getElementsByTagName("parameter").item(0)).getAttribute("value"));
        assertEquals("r&d.xml", ((Element) root.getElementsByTagName("file").item(0)).getAttribute("uri"));
    }

    @Test
    void aRequestMissingARequiredAttributeDoesNotLoad() {
        // In turn these lack userId, lack email, and hold a file without a uri; each of them must
        // fail the load.
        String[] broken = {
            "<request userGroup='g' transactionID='T' requestAction='a' email='e'/>",
            "<request userId='u' userGroup='g' transactionID='T' requestAction='a'/>",
            "<request userId='u' userGroup='g' transactionID='T' requestAction='a' email='e'><file/></request>",
        };
        for (String xml : broken) {
            WorkflowException e = assertThrows(WorkflowException.class, () -> load(xml));
            assertTrue(e.getMessage().contains("missing"), e.getMessage());
        }
    }
}
