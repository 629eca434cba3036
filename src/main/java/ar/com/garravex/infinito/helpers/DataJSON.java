/*
 * Turns a sync response from the server, parsed with org.json, into app model objects and writes
 * them to local storage. Each get method reads one JSON array field by field into a list of
 * models. setDatosUsuarios drives the whole sync: it calls those parsers section by section,
 * upserts or deletes rows through Controlador, and saves the user's figures in SessionManager.
 * After each section it sends a progress broadcast through enviarProgreso. Errors gather in the
 * static logErrorList, which setDatosUsuarios resets on entry and returns, so a caller can check
 * the result with isExisteErrorGeneric.
 */
package ar.com.garravex.infinito.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Banco;
import ar.com.garravex.infinito.classes.Cuenta;
import ar.com.garravex.infinito.classes.CuentaRol;
import ar.com.garravex.infinito.classes.Factura;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.IngresoManual;
import ar.com.garravex.infinito.classes.LogError;
import ar.com.garravex.infinito.classes.Mensaje;
import ar.com.garravex.infinito.classes.Novedad;
import ar.com.garravex.infinito.classes.Proveedor;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.classes.Rubro;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataJSON {

    /**
     * Shared by every static method here. setDatosUsuarios swaps in a new list on entry and hands
     * this same list back. getArticulos appends its per-record failures to whichever list is
     * current when it is called.
     */
    private static ArrayList<LogError> logErrorList = new ArrayList<>();

    /**
     * Receivers must filter on this action. The step value and a section label travel as the
     * extras "progress" and "action".
     */
    public static final String ACTION_PROGRESS_BAR = "dataJSON.progress";

    /**
     * Sends a broadcast with the given percentage and section label. In setDatosUsuarios the
     * values rise from 20 to 99, and the label names a section just finished or about to start.
     * For example, 30 with "bancos" is sent after payment types and before banks.
     */
    public static void enviarProgreso(Context context, int progreso, String action) {
        Intent intentProgress = new Intent();
        intentProgress.setAction(ACTION_PROGRESS_BAR);
        intentProgress.putExtra("progress", progreso);
        intentProgress.putExtra("action", action);
        context.sendBroadcast(intentProgress);
    }

    /**
     * Each element becomes one Articulo tied to idCliente. A record is skipped when a key is
     * missing, idestado is not numeric, or a nested parse throws; the failure is logged as a
     * LogError with operation "setDatosUsuarios" and the loop moves on to the next element.
     */
    public static List<Articulo> getArticulos (JSONArray jaArticulos, String idCliente){
        ArrayList<Articulo> artList = new ArrayList<Articulo>();
        for (int i = 0; i < jaArticulos.length(); i++) {
            try {
                JSONObject jo = jaArticulos.getJSONObject(i);
                String idRubro = jo.getString("idrubro");
                String idProov = jo.getString("idproveedor");
                String idEstado = jo.getString("idestado");
                String idTipoProd = jo.getString("idtipoproducto");
                String abrev = jo.getString("abrev");
                String imagen = jo.getString("imagen");
                String idTipoForm = jo.getString("idtipoformulario");
                String id = jo.getString("id");
                String name = jo.getString("name");
                String ordenStr = jo.getString("orden");
                // Default position when orden is absent or unreadable. "7" gives 7, while "null"
                // skips parsing and "abc" throws NumberFormatException, both of which leave 1000.
                Integer orden = 1000;

                // The literal text "null" is treated as no value, so no parse is attempted.
                if (!ordenStr.equals("null")) {
                    try {
                        orden = Integer.parseInt(ordenStr);
                    } catch (NumberFormatException nfe){
                        // se mantiene el orden por defecto
                    }
                }

                // Both nested arrays are required keys. If either is missing, getJSONArray throws
                // and the whole article is skipped.
                JSONArray jaIngresoManual = jo.getJSONArray("ingresosmanuales");
                List<IngresoManual> ingresoManualList = getIngresosManuales(jaIngresoManual, id);

                JSONArray jaMontosFijos = jo.getJSONArray("montosfijos");
                String montos = getMontosFijos(jaMontosFijos);

                // The cast holds because getIngresosManuales always builds an ArrayList. idestado
                // must parse as an integer here, or the article is dropped.
                Articulo a = new Articulo(idRubro, idProov, Integer.parseInt(idEstado), idTipoProd, abrev, imagen, (ArrayList<IngresoManual>) ingresoManualList, montos, idTipoForm, id , name, idCliente, orden);
                artList.add(a);
            } catch (Exception ex) {
                // The catch takes any Exception, including NumberFormatException, so one bad
                // article never ends the loop.
                LogError error = new LogError(ex.getMessage(), "setDatosUsuarios", "List<Articulo> getArticulos(JSONArray jaArticulos, String idCliente)", "DataJson");
                logErrorList.add(error);
                ex.printStackTrace();
            }
        }
        return artList;
    }

    /**
     * A record missing habilitado, id or name, or with a non-integer habilitado, is printed and
     * skipped while the rest are still returned. An empty array yields an empty list.
     */
    public static List<Banco> getBancos (JSONArray jaBancos){
        ArrayList<Banco> bancoList = new ArrayList<Banco>();
        for (int i = 0; i < jaBancos.length(); i++) {
            try {
                JSONObject jo = jaBancos.getJSONObject(i);
                int habilitado = jo.getInt("habilitado");
                String id = jo.getString("id");
                String name = jo.getString("name");
                Banco b = new Banco(habilitado, id, name);
                bancoList.add(b);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bancoList;
    }

    /**
     * roles is comma-separated text of role ids. It is split into one CuentaRol per entry, each
     * linked to the account's id. A bad record is skipped and the loop continues.
     */
    public static List<Cuenta> getCuentas (JSONArray jaCuentas){
        ArrayList<Cuenta> cuentaList = new ArrayList<Cuenta>();
        for (int i = 0; i < jaCuentas.length(); i++) {
            try {
                JSONObject jo = jaCuentas.getJSONObject(i);
                String cbu = jo.getString("cbu");
                int habilitada = jo.getInt("habilitada");
                String idBanco = jo.getString("idbanco");
                String id = jo.getString("id");
                String name = jo.getString("name");
                String roles = jo.getString("roles");

                ArrayList<CuentaRol> cuentaRolList = new ArrayList<CuentaRol>();
                // An empty roles text gives an account with no links. "2, 5" splits to "2" and "
                // 5", which are trimmed to CuentaRol(id, "2") and CuentaRol(id, "5").
                if (roles.length() > 0) {
                    String[] sRoles = roles.split(",");
                    for (int k = 0; k < sRoles.length; k++) {
                        CuentaRol cuentaRol = new CuentaRol(id, sRoles[k].trim());
                        cuentaRolList.add(cuentaRol);
                    }
                }

                Cuenta c = new Cuenta(cbu, habilitada, id, idBanco, name, cuentaRolList);
                cuentaList.add(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cuentaList;
    }

    /**
     * Unlike the per-record parsers, the try here wraps the whole loop. The first bad element
     * stops parsing, and the errors read before it are returned. The list is never null because it
     * is created before any JSON read.
     */
    public static List<ar.com.garravex.infinito.classes.Error> getErrorList (JSONArray jaErrors){
        List<ar.com.garravex.infinito.classes.Error> errores = null;
        try {
            errores = new ArrayList<ar.com.garravex.infinito.classes.Error>();
            for (int i = 0; i < jaErrors.length(); i++) {
                JSONObject jo = jaErrors.getJSONObject(i);
                ar.com.garravex.infinito.classes.Error e = new ar.com.garravex.infinito.classes.Error(jo.getString("codigo"), jo.getString("mensaje"));
                errores.add(e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errores;
    }

    /**
     * Account, bank and client ids come from the caller and are copied into every Factura. The
     * JSON keys here are capitalized, unlike the other sections. A bad element ends the loop and
     * keeps the invoices already read.
     */
    public static List<Factura> getFacturas (JSONArray jaFacturas, String idCliente, String idCuenta, String idBanco){
        ArrayList<Factura> factList = new ArrayList<Factura>();
        try {
            for (int i = 0; i < jaFacturas.length(); i++) {
                JSONObject jo = jaFacturas.getJSONObject(i);
                String importe = jo.getString("Importe");
                String hash = jo.getString("Hash");
                String codBarra = jo.getString("CodBarra");
                String textoAMostrar = jo.getString("TextoAMostrar");
                Factura f = new Factura(idCliente, idCuenta, textoAMostrar, importe, hash, idBanco, codBarra);
                factList.add(f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return factList;
    }

    /**
     * Each entry is stamped with idArticulo. An exception at any element stops the loop and
     * returns the entries read so far; getArticulos then stores that partial list on the article.
     */
    public static List<IngresoManual> getIngresosManuales (JSONArray jaIngresoManuales, String idArticulo){
        ArrayList<IngresoManual> imList = new ArrayList<IngresoManual>();
        try {
            for (int i = 0; i < jaIngresoManuales.length(); i++) {
                JSONObject jo = jaIngresoManuales.getJSONObject(i);
                String tipodato = jo.getString("tipodato");
                String codigo = jo.getString("codigo");
                String id = jo.getString("id");
                String name = jo.getString("name");
                IngresoManual im = new IngresoManual(tipodato, codigo, id, idArticulo, name);
                imList.add(im);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imList;
    }

    /**
     * Joins the integer amounts into comma-separated text with no trailing comma. [10, 20, 50]
     * gives "10,20,50" and [] gives "". A non-integer element stops the loop and returns what was
     * built before it: if the third element fails, the result is "10,20,".
     */
    public static String getMontosFijos (JSONArray montosFijos){
        String ret = "";
        try {
            for (int i = 0; i < montosFijos.length(); i++) {
                int mf = montosFijos.getInt(i);
                Log.i("",mf+"");
                // Every element but the last gets a trailing comma, so there is always one comma
                // fewer than there are elements.
                if (i < montosFijos.length() - 1) {
                    ret+=mf+",";
                } else {
                    ret+=mf;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds a fresh list of three identical fixed entries on every call and leaves logErrorList
     * untouched.
     */
    public static ArrayList<LogError> getLogErrorTest (){
        ArrayList<LogError> logErrors = new ArrayList<>();
        logErrors.add(new LogError("ERROR LOG TEST", "ERROR LOG TEST", "ERROR LOG TEST", "ERROR LOG TEST"));
        logErrors.add(new LogError("ERROR LOG TEST", "ERROR LOG TEST", "ERROR LOG TEST", "ERROR LOG TEST"));
        logErrors.add(new LogError("ERROR LOG TEST", "ERROR LOG TEST", "ERROR LOG TEST", "ERROR LOG TEST"));
        return logErrors;
    }

    /**
     * Reads id/name pairs; setDatosUsuarios uses it for payment types. The first bad element ends
     * the loop and returns the pairs read before it.
     */
    public static List<Generic> getGenericList (JSONArray jaItems){
        List<Generic> lista = null;
        try {
            lista = new ArrayList<Generic>();
            for (int i = 0; i < jaItems.length(); i++) {
                JSONObject jo = jaItems.getJSONObject(i);
                Generic item = new Generic(jo.getString("id"), jo.getString("name"));
                lista.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lista;
    }

    /**
     * Each message is bound to idCliente. idmail and idestado must be integers; a record that
     * fails any read is skipped and the rest are kept.
     */
    public static List<Mensaje> getMensajes (JSONArray jaMensajes, String idCliente){
        ArrayList<Mensaje> msjList = new ArrayList<Mensaje>();
        for (int i = 0; i < jaMensajes.length(); i++) {
            try {
                JSONObject jo = jaMensajes.getJSONObject(i);
                int idMail = jo.getInt("idmail");
                String textoAceptacion = jo.getString("textoaceptacion");
                String fechaVencimiento = jo.getString("fechavencimiento");
                String fechaEntrega = jo.getString("fechaentrega");
                String terminal = jo.getString("terminal");
                String texto = jo.getString("texto");
                String usuario = jo.getString("usuario");
                String asunto = jo.getString("asunto");
                String tipomensaje = jo.getString("tipomensaje");
                String tipolectura = jo.getString("tipolectura");
                String emisor = jo.getString("emisor");
                String fechaEnvio = jo.getString("fechaenvio");
                int idEstado = jo.getInt("idestado");
                Mensaje m = new Mensaje(idMail, textoAceptacion, fechaVencimiento, fechaEntrega, terminal, texto, usuario, asunto, tipomensaje, tipolectura, emisor, fechaEnvio, idCliente, idEstado);
                msjList.add(m);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msjList;
    }

    /**
     * Reads the three ids as text. setDatosUsuarios parses idtipooperacion and idtipoentidad to
     * int later, so a non-numeric value throws there rather than here.
     */
    public static List<Novedad> getNovedades (JSONArray jaNovedades){
        List<Novedad> nList = new ArrayList<Novedad>();
        for (int i = 0; i < jaNovedades.length(); i++) {
            try {
                JSONObject jo = jaNovedades.getJSONObject(i);
                String idTipoOp = jo.getString("idtipooperacion");
                String idEntidad = jo.getString("identidad");
                String idTipoEntidad = jo.getString("idtipoentidad");
                Novedad n = new Novedad(idTipoOp, idEntidad, idTipoEntidad);
                nList.add(n);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return nList;
    }

    /**
     * Returns null, not an empty list, when the array is empty, so callers must check the length
     * first, as setDatosUsuarios does. Bad elements are skipped.
     */
    public static List<Proveedor> getProveedores (JSONArray jaProov){
        ArrayList<Proveedor> provList = null;
        if (jaProov.length() > 0) {
            provList = new ArrayList<Proveedor>();
            for (int i = 0; i < jaProov.length(); i++) {
                try {
                    JSONObject jo = jaProov.getJSONObject(i);
                    String idEstado = jo.getString("idestado");
                    String id = jo.getString("id");
                    String name = jo.getString("name");
                    Proveedor prov = new Proveedor(idEstado, id, name);
                    provList.add(prov);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return provList;
    }

    /**
     * Follows the same null-on-empty rule as getProveedores. nivel goes through Integer.parseInt,
     * so a role whose nivel is not a whole number is skipped.
     */
    public static List<Rol> getRoles (JSONArray jaRoles){
        ArrayList<Rol> provList = null;
        if (jaRoles.length() > 0) {
            provList = new ArrayList<Rol>();
            for (int i = 0; i < jaRoles.length(); i++) {
                try {
                    JSONObject jo = jaRoles.getJSONObject(i);
                    String nivel = jo.getString("nivel");
                    String id = jo.getString("id");
                    String name = jo.getString("name");
                    Rol prov = new Rol(id, name, Integer.parseInt(nivel));
                    provList.add(prov);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return provList;
    }

    public static List<Rubro> getRubros (JSONArray jaRubros){
        ArrayList<Rubro> rubList = new ArrayList<Rubro>();
        for (int i = 0; i < jaRubros.length(); i++) {
            try {
                JSONObject jo = jaRubros.getJSONObject(i);
                String idEstado = jo.getString("idestado");
                String idProveedor = jo.getString("idproveedor");
                String id = jo.getString("id");
                String name = jo.getString("name");
                Rubro r = new Rubro(idEstado, idProveedor, id, name);
                rubList.add(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rubList;
    }

    /**
     * Returns true when any entry carries operation "genericExcepcion", which setDatosUsuarios
     * adds only when it aborts the sync. An empty list gives false.
     */
    public static boolean isExisteErrorGeneric(ArrayList<LogError> logErrors){
        boolean ret = false;
        for (LogError le: logErrors) {
            if (le.getOperacion().equals("genericExcepcion")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Applies one sync response in a fixed order: user figures, messages, payment types, banks,
     * accounts and their role links, articles and their manual entries, rubros, suppliers, roles,
     * then deletions from novedades. Any exception not caught inside a parser aborts the remaining
     * sections, and the returned list then holds a "genericExcepcion" entry.
     */
    public static ArrayList<LogError> setDatosUsuarios(JSONObject responseJSONObj, Context context) {
        // Each sync starts a list of its own, so errors of an earlier sync are neither re-sent nor
        // count against this one.
        logErrorList = new ArrayList<>();
        try {
            SessionManager sessionManager = new SessionManager(context);
            Controlador controlador= new Controlador(context);

            // The same value from Util.getK is passed to Util.enc for each figure below. fechaDif,
            // the logo and the terminal id are stored exactly as read.
            String k = Util.getK(context);

            // datos de usuario
            NumberFormat formatter = new DecimalFormat("#0.00");
            String saldo = Util.enc(k, formatter.format(responseJSONObj.getDouble("saldo")));
            String saldoReal = Util.enc(k, formatter.format(responseJSONObj.getDouble("saldoreal")));
            String credito = Util.enc(k, formatter.format(responseJSONObj.getDouble("credito")));
            String userFullName = Util.enc(k,responseJSONObj.getString("userfullname"));
            String mensajesNoLeidos =Util.enc(k, String.valueOf(responseJSONObj.getInt("mensajesnoleidos")));
            String ventasDiarias = Util.enc(k,responseJSONObj.getString("ventasdiarias"));
            // Held back until the very end, so the update date is saved only when every section
            // finished without an uncaught exception.
            String fechaDif = responseJSONObj.getString("fechaactualizacion");

            String idRolProfile = Util.enc(k,responseJSONObj.getString("idrolprofile"));
            String logoAplicacion = responseJSONObj.getString("logoaplicacion");
            String idTerminal = responseJSONObj.getString("idterminal");

            // A "null" logo leaves the previously stored logo in place.
            if (!logoAplicacion.equals("null")) {
                sessionManager.setLogoBase64(logoAplicacion);
            }

            sessionManager.setDatosDeRol(mensajesNoLeidos, ventasDiarias, "" , userFullName, saldo, credito, idRolProfile, saldoReal);
            sessionManager.setIdTerminal(idTerminal);

            // mensajes
            JSONArray jaMensajes = responseJSONObj.getJSONArray("mensajes");
            // Messages are only inserted, never updated; one whose id is already stored is left as
            // it was.
            if(jaMensajes.length() > 0) {
                List<Mensaje> msjList = getMensajes(jaMensajes, sessionManager.getIdCliente());
                for (Mensaje msj : msjList) {
                    if (!controlador.isExisteMensaje(msj.getId())) {
                        controlador.insertMensaje(msj);
                        Log.i("INSERTANDO MENSAJE", msj.getAsunto());
                    }
                }
            }
            // Progress goes out even when a section is empty, so every step value is sent on each
            // successful sync. 45 and 85 appear only when accounts or articles were present.
            enviarProgreso(context, 20, "mensajes");
            // tipopago
            JSONArray jaTiposPagos = responseJSONObj.getJSONArray("tipopago");
            if(jaTiposPagos.length() > 0) {
                List<Generic> gList = getGenericList(jaTiposPagos);
                for (Generic tp : gList) {
                    // Payment types, banks and articles are upserted by id. Only insert failures
                    // come back as a LogError and are collected; the results of update calls are
                    // not read.
                    if (!controlador.isExisteTipoPago(tp.getId())) {
                        LogError error = controlador.insertarTipoPago(tp);
                        if (error != null){
                            Log.i("EEROR!! insertTipoPago", tp.getName() + " - " + error.getMensaje());
                            logErrorList.add(error);
                        } else {
                            Log.i("INSERTANDO TIPO PAGO", tp.getName());
                        }
                    } else {
                        Log.i("ACTUALIZANDO tipoPago", tp.getName());
                        controlador.updateTipoPago(tp);
                    }
                }
            }

            enviarProgreso(context, 30, "bancos");
            // bancos
            JSONArray jaBancos = responseJSONObj.getJSONArray("bancos");
            if(jaBancos.length() > 0) {
                List<Banco> bList = getBancos(jaBancos);
                for (Banco b : bList) {
                    if (!controlador.isExisteBanco(b.getId())) {
                        LogError error = controlador.insertBanco(b);
                        if (error != null){
                            Log.i("EEROR!! insertBanco", b.getName() + " - " + error.getMensaje());
                            logErrorList.add(error);
                        } else{
                            Log.i("INSERTANDO BANCO", b.getName());
                        }

                    } else {
                        Log.i("ACTUALIZANDO BANCO", b.getName());
                        controlador.updateBanco(b);
                    }
                }
            }
            enviarProgreso(context, 40, "bancos");
            // cuentas
            JSONArray jaCuentas = responseJSONObj.getJSONArray("cuentasbancarias");
            if(jaCuentas.length() > 0) {
                // The cast holds because getCuentas always returns an ArrayList. Accounts are
                // upserted by id.
                ArrayList<Cuenta> cList = (ArrayList<Cuenta>) getCuentas(jaCuentas);

                for (Cuenta cu : cList) {
                    if (!controlador.isExisteCuenta(cu.getId())) {
                        controlador.insertCuenta(cu);
                        Log.i("INSERTANDO CUENTA", cu.getName());
                    } else {
                        controlador.updateCuenta(cu);
                        Log.i("ACTUALIZANDO CUENTA", cu.getName());
                    }
                }

                enviarProgreso(context, 45, "bancos");
                // This second pass runs after every account has been written, so each role link is
                // stored once all accounts of this response are in place.
                for (Cuenta cu : cList) {
                    for (CuentaRol cr : cu.getCuentaRolList()) {
                        if (!controlador.isExisteCuentaRol(cr)) {
                            controlador.insertCuentaRol(cr);
                            Log.i("INSERTANDO CUENTA ROL", cr.getRol());
                        } else {
                            controlador.updateCuentaRol(cr);
                            Log.i("ACTUALIZANDO CUENTA ROL", cr.getRol());
                        }
                    }
                }
            }
            enviarProgreso(context, 60, "bancos");
            // articulos
            JSONArray jaArticulos = responseJSONObj.getJSONArray("articulos");
            if(jaArticulos.length() > 0) {
                // getArticulos adds its own per-record errors to the current logErrorList, so they
                // reach the caller together with the insert errors below.
                ArrayList<Articulo> aList =  (ArrayList<Articulo>) getArticulos(jaArticulos, sessionManager.getIdCliente());
                for (Articulo ar : aList) {
                    if (!controlador.isExisteArticulo(ar.getId())) {
                        LogError error = controlador.insertArticulo(ar);
                        if (error != null) {
                            Log.e("ERROR!! INSERT ARTICULO", ar.getNombre() + " -" + error.getMensaje());
                            logErrorList.add(error);
                        } else {
                            Log.i("INSERTANDO ARTICULO", ar.getNombre());
                        }
                    } else {
                        controlador.updateArticulo(ar);
                        Log.i("ACTUALIZANDO ARTICULO", ar.getNombre());
                    }
                }
                enviarProgreso(context, 85, "articulos");
                // Manual entries are written in a separate pass after all articles. They are
                // looked up by their own id, not the article's.
                for (Articulo ar : aList) {
                    for (IngresoManual im : ar.getImList()) {
                        if (!controlador.isExisteIngresoManual(im.getId())) {
                            controlador.insertIngresoManual(im);
                            Log.i("INSERTANDO ING MANUAL", ar.getNombre());
                        } else {
                            controlador.updateIngresoManual(im);
                            Log.i("ACTUALIZANDO ING MANUAL", ar.getNombre());
                        }
                    }
                }
            }
            enviarProgreso(context, 90, "articulos");
            // rubros
            JSONArray jaRubros = responseJSONObj.getJSONArray("rubros");
            // Rubros and, further down, roles are upserted by id without collecting errors.
            if(jaRubros.length() > 0) {
                List<Rubro> rList = getRubros(jaRubros);
                for (Rubro r : rList) {
                    if (!controlador.isExisteRubro(r.getId())) {
                        controlador.insertRubro(r);
                        Log.i("INSERTANDO RUBRO", r.getName());
                    } else {
                        controlador.updateRubro(r);
                        Log.i("ACTUALIZANDO RUBRO", r.getName());
                    }
                }
            }
            enviarProgreso(context, 95, "rubros");
            // proveedores
            JSONArray jaProv = responseJSONObj.getJSONArray("proveedores");
            if(jaProv.length() > 0) {
                List<Proveedor> pList = getProveedores(jaProv);
                // idestado 1 upserts the supplier and 2 deletes it; any other number is ignored. A
                // non-numeric value throws NumberFormatException and aborts the rest of the sync.
                for (Proveedor p : pList) {
                    int idEstadoProv = Integer.parseInt(p.getIdEstado());
                    if (idEstadoProv == 1) {
                        if (!controlador.isExisteProveedor(p.getId())) {
                            controlador.insertProveedor(p);
                            Log.i("INSERTANDO PROOVEDOR", p.getName());
                        } else {
                            controlador.updateProveedor(p);
                            Log.i("ACTUALIZANDO PROOVEDOR", p.getName());
                        }
                    } else if (idEstadoProv == 2) {
                        controlador.deleteProveedorById(p.getId());
                        Log.i("ELIMINANDO PROOVEDOR", p.getName());
                    }
                }
            }
            enviarProgreso(context, 96, "proveedores");
            // roles
            JSONArray jaRoles = responseJSONObj.getJSONArray("roles");
            if(jaRoles.length() > 0) {
                List<Rol> rList = getRoles(jaRoles);
                for (Rol r : rList) {
                    if (!controlador.isExisteRol(r.getId())) {
                        Log.i("INSERTANDO ROL", r.getNombre());
                        controlador.insertRol(r);
                    } else {
                        Log.i("ACTUALIZANDO ROL", r.getNombre());
                        controlador.updateRol(r);

                    }
                }
            }
            enviarProgreso(context, 97, "roles");
            // novedades
            JSONArray jaNovedades = responseJSONObj.getJSONArray("novedades");
            // Deletions run last, so an entity that is both sent for update and marked for removal
            // in the same response ends up deleted.
            if(jaNovedades.length() > 0) {
                List<Novedad> nList = getNovedades(jaNovedades);
                for (Novedad n : nList) {
                    // A non-numeric operation or entity type here aborts the remaining novedades
                    // and the final date update.
                    int idTipoOp = Integer.parseInt(n.getIdTipoOperacion());
                    int idTipoEntidad = Integer.parseInt(n.getIdTipoEntidad());
                    String idEntidad = n.getIdEntidad();

                    // Only BAJA operations act. Other operations and unlisted entity types fall
                    // through with no change.
                    switch (idTipoEntidad) {
                        case Novedad.ARTICULO:
                            if (idTipoOp == Novedad.BAJA) {
                                controlador.deleteArticuloById(idEntidad);
                                Log.i("ELIMINANDO ARTICULO", "idEntidad " + idEntidad);
                            }
                            break;
                        case Novedad.RUBRO: //rubros
                            if (idTipoOp == Novedad.BAJA) {
                                controlador.deleteRubroById(idEntidad);
                                Log.i("ELIMINANDO RUBRO", "idEntidad " + idEntidad);
                            }
                            break;
                        case Novedad.TIPO_PAGO:
                            if (idTipoOp == Novedad.BAJA) {
                                controlador.deleteTipoPagoById(idEntidad);
                                Log.i("ELIMINANDO RUBRO", "idEntidad " + idEntidad);
                            }
                            break;

                        case Novedad.ARTICULO_PINES:
                            if (idTipoOp == Novedad.BAJA) {
                                controlador.deleteArticuloById(idEntidad);
                                Log.i("ELIMINANDO ART PINES", "idEntidad " + idEntidad);
                            }
                            break;

                        // Removing an account also removes its role links, using the same id.
                        case Novedad.CUENTA_BANCARIA: //cta
                            if (idTipoOp == Novedad.BAJA) {
                                controlador.deleteCuentaBancariaById(idEntidad);
                                controlador.deleteCuentaRol(idEntidad);
                                Log.i("ELIMINANDO CUE BANCARIA", "idEntidad " + idEntidad);
                            }
                            break;
                        // For this entity type, the entity id is used as a rubro id, deleting
                        // every article under that rubro.
                        case Novedad.ARTICULO_COBRO_EXPRESS: //art ce
                            if (idTipoOp == Novedad.BAJA) {
                                controlador.deleteArticuloByIdRubro(idEntidad);
                                Log.i("ELIMINANDO ART CE", "idEntidad " + idEntidad);
                            }
                            break;
                    }
                }
            }
            enviarProgreso(context, 99, "novedades");
            // Reached only when no section threw, so a failed sync keeps the previous date for
            // this client.
            sessionManager.setFechaDifIdCliente(sessionManager.getIdCliente(), fechaDif);
        } catch (Exception ex) {
            // Whatever threw, exactly one entry with operation "genericExcepcion" is added, which
            // isExisteErrorGeneric looks for. Entries added earlier in this sync stay in the list.
            LogError error = new LogError(ex.getMessage(), "genericExcepcion", "setDatosUsuario", "DataJson");
            logErrorList.add(error);
            Log.i("ERROR SET DATOS USUARIO", Log.getStackTraceString(ex));
        }
        // Returns the list instance held in the static field. A later call replaces the field but
        // does not clear the list already returned.
        return logErrorList;
    }

}
