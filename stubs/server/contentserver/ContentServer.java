/*
 * Stand-in for the content server behind SwpConfig.basePath (http://ele.example/), which can't be
 * had. It is no part of the app: it is compiled with the tests and the start. It answers the
 * version document for the version it is started with, and serves under /web/resource/ the zip
 * it makes from a content folder. Made this JVM's HTTP proxy, it takes the app's requests to
 * ele.example, answering proxy-form requests by their path.
 */
package contentserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

public class ContentServer extends NanoHTTPD {

    public static final String VERSION_PATH = "/swp/version/update/SwpDown/lastAppInfoNew.do";
    public static final String RESOURCE_PATH = "/web/resource/";
    public static final String BASE_URL = "http://ele.example";

    private final String version;
    private final byte[] zip;
    private int downloads = 0;

    public ContentServer(String version, File contentDir) throws IOException {
        super("127.0.0.1", 0);
        this.version = version;
        this.zip = zip(contentDir.toPath());
    }

    /** Points this JVM's HTTP proxy at the server. Requests to localhost stay direct. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getListeningPort()));
    }

    public String zipName() {
        return "html-" + version + ".zip";
    }

    public synchronized int getDownloads() {
        return downloads;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = URI.create(session.getUri()).getPath();
        if (VERSION_PATH.equals(path)) {
            String json = "{\"data\":{"
                    + "\"android\":{\"version\":\"1.0\",\"path\":\"" + BASE_URL + RESOURCE_PATH + "app.apk\",\"autoupdate\":\"0\"},"
                    + "\"android_html\":{\"version\":\"" + version + "\",\"path\":\"" + BASE_URL + RESOURCE_PATH + zipName()
                    + "\",\"autoupdate\":\"1\"}}}";
            return newFixedLengthResponse(Response.Status.OK, "application/json", json);
        }
        if ((RESOURCE_PATH + zipName()).equals(path)) {
            synchronized (this) {
                downloads++;
            }
            return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(zip), zip.length);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    private static byte[] zip(Path contentDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(contentDir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(contentDir.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
