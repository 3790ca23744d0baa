/*
 * Tests the checkUpdate plugin action against a local HTTP server that serves a one-file zip at
 * /lamp.zip. The handler records the token header of every request, which lets a test count
 * downloads. It writes the current body on each request, so a test can swap the bytes between
 * calls. page() builds the request with model, token, expected MD5 and download URL. The tests
 * check that a matching MD5 yields code 200 and a file URL of the unpacked index.html, and that a
 * wrong MD5, a missing path or a non-zip body yields an error result with code -1.
 */
package com.privilin.xp;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ControlPageTest extends AppTest {

    private HttpServer server;
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list is used.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    /**
     * Not final: one test replaces it with non-zip bytes before the next request.
     */
    private byte[] body;

    @Before
    public void serveZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write("<p>lamp</p>".getBytes());
        }
        body = bytes.toByteArray();
        // Port 0 lets the system pick a free port; page() reads the actual one back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lamp.zip", ex -> {
            tokens.add(ex.getRequestHeaders().getFirst("token"));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject page(String md5, String path) throws Exception {
        return new JSONObject().put("model", "lamp").put("token", "tk").put("checkMd5", md5)
                .put("downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private String md5() throws Exception {
        // The digest is taken as a positive number and printed as 32 hex digits, with %032x
        // keeping leading zeros that BigInteger would drop.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
    }

    private void assertFails(JSONObject page) throws Exception {
        PluginResult r = call("checkUpdate", page).next(10);
        // Failures arrive as an ERROR-status result, not through the OK path.
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals(-1, new JSONObject(r.getMessage()).getInt("code"));
    }

    @Test
    public void checkUpdateDownloadsThePageOnce() throws Exception {
        JSONObject r = call("checkUpdate", page(md5(), "/lamp.zip")).json(10);
        assertEquals(200, r.getInt("code"));
        File index = new File(URI.create(r.getString("url")));
        assertEquals("<p>lamp</p>", new String(Files.readAllBytes(index.toPath())));
        assertEquals(List.of("tk"), tokens);
        // The second call with the same MD5 must give the same URL.
        assertEquals(r.getString("url"), call("checkUpdate", page(md5(), "/lamp.zip")).json(10).getString("url"));
        // The server saw only one request, so the second call reused the page already unpacked.
        assertEquals(1, tokens.size());
    }

    @Test
    public void wrongMd5FailedDownloadOrBadZipAnswerMinusOne() throws Exception {
        // Well-formed hex that does not match the served bytes.
        assertFails(page("0123456789abcdef0123456789abcdef", "/lamp.zip"));
        // No context is registered for /none.zip, so the JDK server answers 404.
        assertFails(page(md5(), "/none.zip"));
        // md5() is taken over the new bytes, so the checksum matches and only unpacking can fail.
        body = "not a zip".getBytes();
        assertFails(page(md5(), "/lamp.zip"));
    }
}
