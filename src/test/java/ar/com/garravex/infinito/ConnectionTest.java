/*
 * Checks two rules of Connection.executeMethod against a real local HttpServer: a status other
 * than 200 makes both overloads return null, and a call made with the session's retry flag set
 * sends the same RequestID header as the call before it. Each test must call sessionOn first,
 * since it creates the server that stop() shuts down and returns the SessionManager aimed at it.
 * The server's handler appends every request's RequestID to requestIds, and the retry test
 * compares those entries.
 */
package ar.com.garravex.infinito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server calls' rules: only an HTTP 200 is an answer, and a retry carries the last RequestID. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Filled by the server's handler in arrival order, one entry per request; a request without
     * the header is recorded as null, since getFirst gives null for an absent header.
     */
    private final List<String> requestIds = new ArrayList<>();
    private HttpServer server;

    /** A session pointed at a local server that answers every call with this status. */
    private SessionManager sessionOn(int status) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the session's base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestIds.add(exchange.getRequestHeaders().getFirst("RequestID"));
            // The same small JSON body goes out whatever the status, so the status is the only
            // thing that changes between tests.
            byte[] body = "{\"respuesta\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setUrlAmbiente("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        return session;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aReplyOtherThan200IsNoAnswer() throws Exception {
        SessionManager session = sessionOn(500);

        // Both overloads, without and with a token, must give null for the 500 even though a JSON
        // body arrives.
        assertNull(Connection.executeMethod(new JSONObject(), "Terminal/Login", "POST", session));
        assertNull(Connection.executeMethod(new JSONObject(), "Inicio/DatosUsuario", "POST", "token", session));
    }

    @Test
    public void aRetrySendsTheRequestIdOfTheCallBefore() throws Exception {
        SessionManager session = sessionOn(200);
        String k = Util.getK(RuntimeEnvironment.getApplication());
        // The login values are encrypted with the key from Util.getK before being stored; the 1004
        // among them reappears in the expected RequestID below.
        session.crearLogin(Util.enc(k, "false"), Util.enc(k, "kiosco"), Util.enc(k, "1004"), Util.enc(k, "Kiosco"),
                Util.enc(k, "4"), Util.enc(k, "Kiosco"), Util.enc(k, ""), Util.enc(k, "token"));
        session.setIdTerminal("101");

        assertNotNull(Connection.executeMethod(new JSONObject(), "Operaciones/VenderPin", "POST", "token", session));
        Thread.sleep(5);
        // From here on the retry flag is set and the test never clears it; the second call must
        // repeat the first ID, and the third must still get a new one.
        session.setIsApiRetry("true");
        Connection.executeMethod(new JSONObject(), "Operaciones/VenderPin", "POST", "token", session);
        Thread.sleep(5);
        Connection.executeMethod(new JSONObject(), "Operaciones/VenderPin", "POST", "token", session);

        assertEquals(requestIds.get(0), requestIds.get(1));
        // The first twelve characters, 000101001004, contain the terminal id 101 set above and the
        // 1004 given to crearLogin, each padded with zeros to six digits.
        assertEquals("000101001004", requestIds.get(0).substring(0, 12));
        assertNotEquals(requestIds.get(0), requestIds.get(2));
    }
}
