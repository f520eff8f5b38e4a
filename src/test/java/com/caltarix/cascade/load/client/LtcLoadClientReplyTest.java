/*
 * Sends LoadRequests through LtcLoadClient to a LoadTrafficController HTTP server whose pickup is
 * the temporary folder, where only here.xml exists. A send that names only present files returns
 * one result. Adding a request for the absent gone.xml must make sendRequest throw LoadException.
 */
package com.caltarix.cascade.load.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltarix.cascade.exception.LoadException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ltc.LoadTrafficController;

class LtcLoadClientReplyTest {

    @TempDir
    File pickup;

    @Test
    void aReplyThatIsNotSuccessFailsTheSend() throws Exception {
        new File(pickup, "here.xml").createNewFile();
        // Port 0 picks a free port, and the url below reads it back from the server address.
        HttpServer server = LoadTrafficController.start(0, new File[] {pickup});
        try {
            HashMap cmd = new HashMap();
            cmd.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ltc");
            cmd.put("ow", "CASCADE_CLIENT");
            LtcLoadClient client = new LtcLoadClient(cmd);
            LoadRequest found = new LoadRequest(new String[] {"here.xml"}, new String[0], "", "coll", "v");
            LoadRequest missing = new LoadRequest(new String[] {"gone.xml"}, new String[0], "", "coll", "v");

            assertEquals(1, client.sendRequest(new LoadRequest[] {found}, "key", null, null, null).length);
            // The failure reply carries no request.id; it must still fail the send.
            assertThrows(LoadException.class, () -> client.sendRequest(new LoadRequest[] {found, missing}, "key", null, null, null));
        } finally {
            server.stop(0);
        }
    }
}
