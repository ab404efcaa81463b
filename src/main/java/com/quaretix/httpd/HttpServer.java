package com.quaretix.httpd;

import com.quaretix.mobile.config.SwpApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Local file server: serves the unpacked content packages in files/swp_html/ on this device.
 */
public class HttpServer extends NanoHTTPD {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18088;

    public HttpServer() {
        super(HOST, PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        File root = new File(SwpApp.getAppContext().getFilesDir(), "swp_html");
        File file = new File(root, session.getUri());
        // isFile is false both for a missing path and for a folder, so a folder URI gets 404
        // rather than a listing.
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        try {
            // The response sends file.length() bytes read from the stream.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                    new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
