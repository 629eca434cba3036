package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's in-memory state, loaded from the seed file. Accounts, users and terminals are
 * typed; the catalogue and the messages are kept in the shape the app reads them.
 */
public class Data {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The commission (percent) an account has on an article nobody assigned to it. */
    private static final double RETRIBUCION_INICIAL = 10;

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static class Account {
        public final String id;
        public final String name;
        public final String parent;
        public double saldo;
        public double saldoReal;
        public double credito;

        Account(JSONObject o) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            parent = o.getString("parent");
            saldo = o.getDouble("saldo");
            saldoReal = o.getDouble("saldoreal");
            credito = o.getDouble("credito");
            cuit = o.optString("cuit", "");
            razonSocial = o.optString("razonsocial", name);
            email = o.optString("email", "");
            telefono = o.optString("telefono", "");
            calle = o.optString("calle", "");
            numero = o.optString("numero", "");
            idLocalidad = o.optInt("idlocalidad", 0);
            idTipoNegocio = o.optInt("idtiponegocio", 1);
            idTipoIva = o.optInt("idtipoiva", 1);
            idTipoFacturacion = o.optInt("idtipofacturacion", 1);
            idTipoActividad = o.optInt("idtipoactividad", 3);
        }

        // The client record (Cliente/GetDetalleCliente, cliente/asistente); coordinates and photo
        // come from the survey (Cliente/GuardarGeoposicion, Cliente/GuardarImagen), null until then.
        public String cuit, razonSocial, email, telefono, calle, numero;
        public int idLocalidad, idTipoNegocio, idTipoIva, idTipoFacturacion, idTipoActividad;
        public String latitud, longitud, imagen;
    }

    public static class User {
        public final String id;
        public String username;
        public final String idCliente;
        public String fullName;
        public final List<String> profiles;
        public String password;
        public String ultimoAcceso = "";

        User(JSONObject o) throws JSONException {
            id = o.getString("id");
            username = o.getString("username").toLowerCase();
            password = o.getString("password").toLowerCase();
            idCliente = o.getString("idcliente");
            fullName = o.getString("fullname");
            profiles = strings(o.getJSONArray("profiles"));
            email = o.optString("email", "");
        }

        // Self-management (Autogestion/GuardarUsuario, DesbloquearUsuario); a blocked or
        // disabled user can't log in.
        public String email;
        public boolean habilitado = true, bloqueado, debeCambiarClave;
        public int tipoUsuario, idTerminal;
    }

    public static class Terminal {
        public final String id;
        public final String name;
        public String clave;
        public final String imei;
        public final List<String> cuentas;

        Terminal(JSONObject o) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            clave = o.getString("clave");
            imei = o.getString("imei");
            cuentas = strings(o.getJSONArray("cuentas"));
            tipo = o.optInt("idtipoterminal", 5);
        }

        // Self-management (Autogestion/GuardarTerminal): type (7 Web PC, 4 DTE, 5 Android),
        // printer, state and the address (keys as the app reads them).
        public int tipo, impresora = 1;
        public boolean habilitada = true, corteAutomatico;
        public String fechaAlta = now();
        /** The time of the terminal's last Terminal/Login; "null" (as the app reads it) before one. */
        public String ultimoAcceso = "null";
        public JSONObject domicilio = new JSONObject();
    }

    public static class BalanceRequest {
        public final int id;
        public final String idCliente;
        public final String idUsuario;
        public final double monto;
        public final String motivo;
        public final String fecha;
        public String estado = "Pendiente";
        /** Set when approved or rejected (Cliente/AprobarSolicitudSaldo, RechazarSolicitudSaldo). */
        public String clienteAprobo, observaciones;
        public Double montoAprobo;

        BalanceRequest(int id, String idCliente, String idUsuario, double monto, String motivo) {
            this.id = id;
            this.idCliente = idCliente;
            this.idUsuario = idUsuario;
            this.monto = monto;
            this.motivo = motivo;
            this.fecha = now();
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Terminal> terminals = new LinkedHashMap<>();
    public final JSONArray roles;
    public final JSONArray proveedores;
    public final JSONArray rubros;
    public final JSONArray articulos;
    public final JSONArray bancos;
    public final JSONArray cuentasBancarias;
    public final JSONArray tiposPago;
    /** Messages in reply shape plus "idcliente"; idestado 1 new, 2 delivered, 4 read. */
    public final List<JSONObject> mensajes = new ArrayList<>();
    public final String logo;
    public final List<JSONObject> loggedErrors = new ArrayList<>();
    public final List<BalanceRequest> balanceRequests = new ArrayList<>();
    /** The current-account ledger: every movement of any account's balance, oldest first. */
    public final List<JSONObject> movimientos = new ArrayList<>();
    /** Vouchers issued by credit/overdraft assignments and receipts (CuentasEndpoints), numbered by nuevoComprobante. */
    public final List<JSONObject> comprobantes = new ArrayList<>();
    /** Overdraft {descubierto, maximo por deposito} assigned per account id. */
    public final Map<String, double[]> descubiertos = new HashMap<>();
    /** Commission (percent) assigned per "idcliente/idarticulo", first from the seed's "retribuciones". */
    public final Map<String, Double> retribuciones = new HashMap<>();
    /** Bills to pay (Operaciones/ValidarDatosFacturaCobroExpress), from the seed's "facturas"; "pendiente" drops as paid. */
    public final List<JSONObject> facturas = new ArrayList<>();
    /** The price of each PIN article by its id, from the seed's "preciospines". */
    public final Map<String, Double> preciosPines = new HashMap<>();
    /** Every sale (registrarVenta): id, idcliente, idterminal, idusuario, idarticulo, articulo, importe, fecha, tipo, nrocomprobante, estado, idestado, detalle, ticket. */
    public final List<JSONObject> operaciones = new ArrayList<>();
    /** Localities the address pickers search (Cliente/BuscarLocalidades): {id int, name, provincia, codpostal}. */
    public final JSONArray localidades;
    /** Client data change requests (Cliente/GuardarCliente), waiting for approval: the "cliente" sent plus idusuario, fecha. */
    public final List<JSONObject> cambiosCliente = new ArrayList<>();
    /** Deposits declared by the accounts (seed "depositos"): id, idcliente, idusuario, fecha, idbanco, idcuentabancaria, idtipopago, importe, importeanulado, idestado, referencia, trn, tarjeta. */
    public final List<JSONObject> depositos = new ArrayList<>();
    /** Every credit change (moverCredito): id (the voucher), idcliente (the account credited), idusuario (who assigned), importe, fecha. */
    public final List<JSONObject> asignaciones = new ArrayList<>();
    /** Junín parking zones (seed "zonasjunin"): id, ZonaNombre, ZonaIdExterno, preciohora. */
    public final JSONArray zonasJunin;
    /** Document holders that Operaciones/ValidarOtrasRecargas knows (seed "titulares"), per provider. */
    public final JSONArray titulares;
    /** The app's latest version (Usuario/Login offers it to older ones) and the lowest one served (seed). */
    public String versionUltima, versionMinima;
    /** The last voucher number given to a sale or a comprobante (nuevoComprobante). */
    private int ultimoComprobante;

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Terminal> terminalCodes = new HashMap<>();
    private final long catalogVersion = System.currentTimeMillis();

    Data(JSONObject seed) throws JSONException {
        JSONArray list = seed.getJSONArray("cuentas");
        for (int i = 0; i < list.length(); i++) {
            Account a = new Account(list.getJSONObject(i));
            accounts.put(a.id, a);
        }
        list = seed.getJSONArray("usuarios");
        for (int i = 0; i < list.length(); i++) {
            User u = new User(list.getJSONObject(i));
            users.put(u.id, u);
        }
        list = seed.getJSONArray("terminales");
        for (int i = 0; i < list.length(); i++) {
            Terminal t = new Terminal(list.getJSONObject(i));
            terminals.put(t.id, t);
        }
        list = seed.getJSONArray("mensajes");
        for (int i = 0; i < list.length(); i++) {
            mensajes.add(list.getJSONObject(i));
        }
        roles = seed.getJSONArray("roles");
        proveedores = seed.getJSONArray("proveedores");
        rubros = seed.getJSONArray("rubros");
        articulos = seed.getJSONArray("articulos");
        bancos = seed.getJSONArray("bancos");
        cuentasBancarias = seed.getJSONArray("cuentasbancarias");
        tiposPago = seed.getJSONArray("tipopago");
        logo = seed.getString("logoaplicacion");
        list = seed.getJSONArray("facturas");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            facturas.add(f.put("pendiente", f.getDouble("importe")));
        }
        list = seed.getJSONArray("preciospines");
        for (int i = 0; i < list.length(); i++) {
            preciosPines.put(list.getJSONObject(i).getString("idarticulo"), list.getJSONObject(i).getDouble("importe"));
        }
        localidades = seed.getJSONArray("localidades");
        list = seed.optJSONArray("depositos");
        for (int i = 0; list != null && i < list.length(); i++) {
            depositos.add(list.getJSONObject(i));
        }
        zonasJunin = seed.getJSONArray("zonasjunin");
        titulares = seed.getJSONArray("titulares");
        versionUltima = seed.getString("versionultima");
        versionMinima = seed.getString("versionminima");
        list = seed.getJSONArray("retribuciones");
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            retribuciones.put(r.getString("idcliente") + "/" + r.getString("idarticulo"), r.getDouble("valor"));
        }
    }

    public static Data load(Path seedFile) throws IOException, JSONException {
        return new Data(new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8)));
    }

    public Account account(String id) {
        return accounts.get(id);
    }

    /**
     * Moves an account's balance by importe (negative for a debit) and records it in the ledger
     * with its concept and the number of the voucher it comes from; returns the movement.
     */
    public JSONObject mover(Account a, double importe, String concepto, String comprobante) throws JSONException {
        a.saldo += importe;
        a.saldoReal += importe;
        return asiento(a, importe, concepto, comprobante);
    }

    private JSONObject asiento(Account a, double importe, String concepto, String comprobante) throws JSONException {
        JSONObject m = new JSONObject().put("id", movimientos.size() + 1).put("idcliente", a.id).put("fecha", now())
                .put("concepto", concepto).put("importe", importe).put("saldo", a.saldo).put("nrocomprobante", comprobante);
        movimientos.add(m);
        return m;
    }

    /** The account's available balance: its balance plus the overdraft assigned to it. */
    public double disponible(Account a) {
        return a.saldo + descubierto(a.id)[0];
    }

    /** Fails unless the account's available balance covers importe. */
    public void cubre(Account a, double importe) {
        if (importe > disponible(a)) {
            throw new Fail("Saldo insuficiente. Saldo disponible: $ " + money(disponible(a)));
        }
    }

    /** The overdraft {descubierto, maximo por deposito} assigned to the account, zeros if none. */
    public double[] descubierto(String idCliente) {
        double[] d = descubiertos.get(idCliente);
        return d == null ? new double[2] : d;
    }

    /**
     * Moves an account's credit by delta: its credit and available balance change, the ledger and
     * the credit assignments (asignaciones) record it with who did it and the voucher.
     */
    public void moverCredito(Account a, double delta, String concepto, String idUsuario, String comprobante)
            throws JSONException {
        a.credito += delta;
        a.saldo += delta;
        asignaciones.add(new JSONObject().put("id", comprobante).put("idcliente", a.id).put("idusuario", idUsuario)
                .put("importe", delta).put("fecha", asiento(a, delta, concepto, comprobante).getString("fecha")));
    }

    /** The next voucher number (eight digits), shared by sales and comprobantes. */
    public String nuevoComprobante() {
        return String.format(Locale.ROOT, "%08d", ++ultimoComprobante);
    }

    /**
     * Records a sale of the caller: debits its account, numbers it with the next voucher and prints
     * its ticket (detalle: the sale's own lines); returns the operation.
     */
    public JSONObject registrarVenta(Session caller, JSONObject art, double importe, String tipo, String detalle)
            throws JSONException {
        cubre(account(caller.idCliente), importe);
        String nro = nuevoComprobante();
        mover(account(caller.idCliente), -importe, "Venta " + art.getString("name"), nro);
        String fecha = now();
        String ticket = "INFINITO\n" + art.getString("name") + "\nTerminal: " + terminals.get(caller.idTerminal).name
                + "\nFecha: " + fecha.replace('T', ' ') + "\nComprobante: " + nro + "\n"
                + (detalle.isEmpty() ? "" : detalle + "\n") + "Importe: $ " + money(importe);
        JSONObject op = new JSONObject().put("id", operaciones.size() + 1).put("idcliente", caller.idCliente)
                .put("idterminal", caller.idTerminal).put("idusuario", caller.idUsuario)
                .put("idarticulo", art.getString("id")).put("articulo", art.getString("name")).put("importe", importe)
                .put("fecha", fecha).put("tipo", tipo).put("nrocomprobante", nro).put("estado", "Aprobada")
                .put("idestado", "3").put("detalle", detalle).put("ticket", ticket);
        operaciones.add(op);
        return op;
    }

    /** The type of the voucher with that number: the sale's (pin, recarga, ...) or the comprobante's (Recibo, ...); "" if none. */
    public String tipoComprobante(String nro) throws JSONException {
        for (JSONObject v : operaciones) {
            if (nro.equals(v.optString("nrocomprobante", null))) {
                return v.getString("tipo");
            }
        }
        for (JSONObject c : comprobantes) {
            if (c.getString("nro").equals(nro)) {
                return c.getString("tipo");
            }
        }
        return "";
    }

    /** The account's sales in the date range tipofecha (enRango). */
    public List<JSONObject> ventas(String idCliente, int tipofecha) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : operaciones) {
            if (v.getString("idcliente").equals(idCliente) && enRango(v.getString("fecha"), tipofecha)) {
                out.add(v);
            }
        }
        return out;
    }

    /** Whether a "yyyy-MM-ddTHH:mm:ss" date falls in the range 1 today, 2 yesterday, 3 last 7 days, 4 this month, 5 last month. */
    public static boolean enRango(String fecha, int tipoFecha) {
        LocalDate dia = LocalDate.parse(fecha.substring(0, 10));
        LocalDate hoy = LocalDate.now();
        switch (tipoFecha) {
            case 1:
                return dia.equals(hoy);
            case 2:
                return dia.equals(hoy.minusDays(1));
            case 3:
                return !dia.isBefore(hoy.minusDays(6)) && !dia.isAfter(hoy);
            case 4:
                return dia.getYear() == hoy.getYear() && dia.getMonth() == hoy.getMonth();
            case 5:
                LocalDate mes = hoy.minusMonths(1);
                return dia.getYear() == mes.getYear() && dia.getMonth() == mes.getMonth();
            default:
                throw new Fail("Rango de fechas invalido");
        }
    }

    /** The commission the account has on an article: the one assigned to it, or RETRIBUCION_INICIAL. */
    public double retribucion(String idCliente, String idArticulo) {
        Double propia = retribuciones.get(idCliente + "/" + idArticulo);
        return propia != null ? propia : RETRIBUCION_INICIAL;
    }

    /** The accounts under idCliente: its children, or every descendant. */
    public List<Account> hijos(String idCliente, boolean descendientes) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.parent.equals(idCliente)) {
                out.add(a);
                if (descendientes) {
                    out.addAll(hijos(a.id, true));
                }
            }
        }
        return out;
    }

    /** Whether the account hangs, at any depth, from the ancestor. */
    public boolean debajo(String idCliente, String ancestro) {
        Account a = account(idCliente);
        for (Account p = a == null ? null : account(a.parent); p != null; p = account(p.parent)) {
            if (p.id.equals(ancestro)) {
                return true;
            }
        }
        return false;
    }

    /** The roles of an account: those its users hold, in the catalogue's order. */
    public List<String> roles(String idCliente) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < roles.length(); i++) {
            String id = roles.getJSONObject(i).getString("id");
            for (User u : users.values()) {
                if (u.idCliente.equals(idCliente) && u.profiles.contains(id) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** The user of that account with that name (names are unique per account only). */
    public User user(String username, String idCliente) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username) && u.idCliente.equals(idCliente)) {
                return u;
            }
        }
        return null;
    }

    public Terminal terminalByName(String name) {
        for (Terminal t : terminals.values()) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public Terminal terminalByImei(String imei) {
        for (Terminal t : terminals.values()) {
            if (t.imei.equals(imei)) {
                return t;
            }
        }
        return null;
    }

    /** The terminal a code from Terminal/Login stands for, or null. */
    public Terminal terminalByCode(String codTerminal) {
        return terminalCodes.get(codTerminal);
    }

    String issueTerminalCode(Terminal t) {
        String code = newToken().substring(0, 16);
        terminalCodes.put(code, t);
        return code;
    }

    Session openSession(User u, Terminal t) {
        Session s = new Session(newToken(), u.id, u.idCliente, t.id);
        sessions.put(s.token, s);
        return s;
    }

    public Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** The user's profiles as [{id,name}], in the order the seed gives them. */
    public JSONArray profiles(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : u.profiles) {
            for (int i = 0; i < roles.length(); i++) {
                JSONObject r = roles.getJSONObject(i);
                if (r.getString("id").equals(id)) {
                    out.put(new JSONObject().put("id", id).put("name", r.getString("name")));
                }
            }
        }
        return out;
    }

    public List<JSONObject> mensajes(String idCliente) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : mensajes) {
            if (m.getString("idcliente").equals(idCliente)) {
                out.add(m);
            }
        }
        return out;
    }

    public BalanceRequest addBalanceRequest(String idCliente, String idUsuario, double monto, String motivo) {
        BalanceRequest r = new BalanceRequest(balanceRequests.size() + 1, idCliente, idUsuario, monto, motivo);
        balanceRequests.add(r);
        return r;
    }

    /** The catalogue version the app keeps as fechaactualizacion. */
    public String catalogStamp() {
        return Long.toString(catalogVersion);
    }

    /** Whether a dotted version is below another, part by part as numbers ("1.9" below "1.10"); a missing part is 0. */
    public static boolean anterior(String version, String otra) {
        String[] a = version.split("\\."), b = otra.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    public static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    public static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** An amount as typed ("12,5" or "12.5"). */
    public static double importe(String texto) {
        try {
            return Double.parseDouble(texto.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new Fail("Importe invalido: " + texto);
        }
    }

    /** The element of the list with that id (as text), or null. */
    public static JSONObject porId(JSONArray lista, String id) throws JSONException {
        for (int i = 0; i < lista.length(); i++) {
            if (lista.getJSONObject(i).optString("id").equals(id)) {
                return lista.getJSONObject(i);
            }
        }
        return null;
    }

    /** The name of the list's element with that id, or "". */
    public static String nombre(JSONArray lista, String id) throws JSONException {
        JSONObject o = porId(lista, id);
        return o == null ? "" : o.getString("name");
    }

    static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }
}
