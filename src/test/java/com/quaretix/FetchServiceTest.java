/*
 * Checks that FetchService.load encodes request parameters so that a NanoHTTPD server on a free
 * local port receives them unchanged. The server echoes the "name" parameter back as the response
 * body.
 */
package com.quaretix;

import static org.junit.Assert.assertEquals;

import com.quaretix.common.http.FetchService;

import java.util.Collections;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchServiceTest {

    @Test
    public void aParameterValueReachesTheServerAsGiven() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back with getListeningPort.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(session.getParms().get("name"));
            }
        };
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getListeningPort() + "/";
            // The value has a space, an ampersand and non-ASCII text; any of these would be split
            // or mangled if not encoded.
            assertEquals("张 三&1", new FetchService<String>().load(url, Collections.singletonMap("name", "张 三&1")));
        } finally {
            server.stop();
        }
    }
}
