package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server: answers POST {base}/api/Area/Method with a JSON object, always
 * with HTTP 200. Endpoints live in per-area classes that register themselves in the static block
 * below; paths are matched lower-cased.
 */
public class Backend {

    private static final String SESSION_EXPIRED = "Sesion expirada. Debe ingresar nuevamente";
    private static final String VERSION_INFERIOR = "El terminal tiene una versión inferior a la requerida";

    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Set<String> OPEN = new HashSet<>();
    private static Data data;

    static {
        LoginEndpoints.register();
        InicioEndpoints.register();
        CuentasEndpoints.register();
        VentasEndpoints.register();
        ClientesEndpoints.register();
        ReportesEndpoints.register();
        RecargasEndpoints.register();
    }

    private final HttpServer server;

    private Backend(HttpServer server) {
        this.server = server;
    }

    /** Adds an endpoint that needs the Token header of a user session. */
    public static void add(String path, Handler handler) {
        ROUTES.put(path.toLowerCase(), handler);
    }

    /** Adds an endpoint called without a token; its handler gets a null caller. */
    public static void addOpen(String path, Handler handler) {
        add(path, handler);
        OPEN.add(path.toLowerCase());
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. Loads the seed on first use. */
    public static synchronized Backend start(int port) throws IOException {
        if (data == null) {
            reset();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::serve);
        server.start();
        return new Backend(server);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Reloads the seed file, dropping every session and change. */
    public static synchronized void reset() {
        Path seed = Path.of("stubs/backend/seed.json");
        try {
            data = Data.load(seed);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read seed " + seed.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed " + seed.toAbsolutePath(), e);
        }
    }

    public static synchronized Data data() {
        if (data == null) {
            reset();
        }
        return data;
    }

    /** What the app posted to usuario/LogError since the last reset. */
    public static synchronized List<JSONObject> loggedErrors() {
        return new ArrayList<>(data().loggedErrors);
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("respuesta", "OK");
    }

    static JSONObject error(String codigo, String mensaje) {
        try {
            JSONObject e = new JSONObject().put("codigo", codigo).put("mensaje", mensaje);
            return new JSONObject().put("respuesta", "ERROR").put("errores", new JSONArray().put(e));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath().toLowerCase();
        JSONObject reply = dispatch(path.startsWith("/api/") ? path.substring(5) : path, body, exchange.getRequestHeaders().getFirst("Token"));
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized JSONObject dispatch(String path, String text, String token) {
        try {
            Handler handler = ROUTES.get(path);
            if (handler == null) {
                throw new Fail("-404", "Metodo inexistente: " + path);
            }
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (body.has("version") && Data.anterior(body.getString("version"), data().versionMinima)) {
                throw new Fail(VERSION_INFERIOR);
            }
            Session caller = null;
            if (!OPEN.contains(path)) {
                caller = data().session(token);
                if (caller == null) {
                    throw new Fail("-401", SESSION_EXPIRED);
                }
            }
            return handler.handle(body, caller);
        } catch (Fail f) {
            return error(f.getCodigo(), f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return error("-500", "Solicitud invalida: " + e.getMessage());
        }
    }
}
