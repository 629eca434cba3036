/*
 * Static helpers shared across the app. They cover AES encryption and decryption of Base64 text
 * with a caller-supplied key, money formatting, fixed code/label lists that back spinners and
 * filters, and converters that turn model lists into name lists for spinner adapters. The role
 * names returned by getRoles are the same strings that setStyleButton, setStyleCardViewSaldo and
 * setThemeRol compare against to pick drawables, colors and themes. showAlertDialog reacts to
 * specific server messages by clearing the session through SessionManager and sending the user to
 * a login screen or to the store listing. The class keeps no state apart from constants, and every
 * method is static.
 */
package ar.com.garravex.infinito.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.login.LoginTerminalActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Banco;
import ar.com.garravex.infinito.classes.ClienteAsigCredito;
import ar.com.garravex.infinito.classes.ClienteAsigDescubierto;
import ar.com.garravex.infinito.classes.Cuenta;
import ar.com.garravex.infinito.classes.Error;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.Proveedor;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.classes.Rubro;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Numeric terminal-type codes; getTipoTerminal turns three of them into string codes for a
     * picker.
     */
    public static final int TERMINAL_DTE = 4;
    public static final int TERMINAL_ANDROID = 5;
    public static final int TERMINAL_WEB_PC = 7;
    public static final int TERMINAL_WAP = 10;

    /**
     * Reverses enc: Base64-decodes data, decrypts it with AES-CBC using the 16-byte key derived
     * from keyText, and reads the bytes as UTF-8. Any failure, such as bad Base64, a wrong key or
     * bad padding, is swallowed and the original data string is returned unchanged, so a caller
     * cannot tell a failed decryption from text that was passed through.
     */
    public static String dec(String keyText, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Key bytes are truncated or zero-padded to 16 and also used as the IV
            byte[] key = new byte[16];
            // Key handling must match enc exactly for a round trip: a 20-byte key keeps its first
            // 16 bytes, while a 5-byte key gets 11 zero bytes appended.
            byte[] secretKey = keyText.getBytes("UTF-8");
            int len = secretKey.length;
            if (len > key.length)
                len = key.length;
            System.arraycopy(secretKey, 0, key, 0, len);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(key);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // Ciphertext whose decoded length is not a multiple of 16 bytes fails in doFinal and
            // ends in the catch, returning data as is.
            byte[] results = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));

            String result = new String(results, "UTF-8");
            // Non-empty plaintext is trimmed, so spaces or newlines at the ends of the original
            // text do not survive a round trip.
            if (result.length() > 0)
                return result.trim();

            return result;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Encrypts the UTF-8 bytes of data with AES-CBC and PKCS5 padding and returns Base64 text; on
     * any exception the plaintext itself is returned. Padding rounds up to the next 16-byte block,
     * so a 5-byte input becomes 16 bytes of ciphertext (24 Base64 characters), and a 16-byte input
     * gains a full extra block, giving 32 bytes (44 characters).
     */
    public static String enc(String keyText, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Key bytes are truncated or zero-padded to 16 and also used as the IV
            byte[] key = new byte[16];
            byte[] secretKey = keyText.getBytes("UTF-8");
            int len = secretKey.length;
            if (len > key.length)
                len = key.length;
            System.arraycopy(secretKey, 0, key, 0, len);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(key);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] results = cipher.doFinal(data.getBytes("UTF-8"));
            // Base64.DEFAULT wraps lines and ends the text with a newline; the trim below removes
            // only the ends, so long outputs keep their inner line breaks.
            String result = Base64.encodeToString(results, Base64.DEFAULT);

            if (result != null)
                return result.trim();

            return result;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Parses s as a double and renders it with at least one integer digit and exactly two
     * decimals, so "1234.5" gives "1234.50", "-3" gives "-3.00" and "0.126" gives "0.13". The
     * separator comes from the default locale's symbols, so it may be a comma. Text that is not a
     * number makes parseDouble throw NumberFormatException, which is not caught here.
     */
    public static String formatImporte (String s) {
        String str=null;
        double dImporte = Double.parseDouble(s);

        if (dImporte >= 0) {
            DecimalFormat formatter = new DecimalFormat("#0.00");
            try {
                str = formatter.format(dImporte);
            } catch (Exception e) {
                str = s;
            }
        } else {
            str = new DecimalFormat("#0.00").format(dImporte);
        }

        return str;
    }

    /**
     * Fixed business-activity choices with codes "1" to "32" in ascending order; a new list is
     * built on each call, so callers may change it freely.
     */
    public static ArrayList<Generic> getActividadesComerciales() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1", "SUPERMERCADO / HIPERMERCADO"));
        lista.add(new Generic("2", "OTRO"));
        lista.add(new Generic("3", "KIOSCO / MAXIKIOSCO / DRUGSTORE"));
        lista.add(new Generic("4", "ESTACION DE SERVICIO"));
        lista.add(new Generic("5", "AGENCIA DE LOTERIA / QUINIELA"));
        lista.add(new Generic("6", "DISTRIBUIDORA / RETAIL"));
        lista.add(new Generic("7", "MERCADO / ALMACEN / AUTOSERVICIO"));
        lista.add(new Generic("8", "LOCUTORIO"));
        lista.add(new Generic("9", "AGENTE TELEFONIA CELULAR"));
        lista.add(new Generic("10", "INTERNET / CIBER"));
        lista.add(new Generic("11", "LIBRERIA / CENTRO DE COPIADO"));
        lista.add(new Generic("12", "FARMACIA / PERFUMERIA"));
        lista.add(new Generic("13", "INDUMENTARIA / CALZADO"));
        lista.add(new Generic("14", "FERRETERIA / ELECTRICIDAD / PINTURERIA"));
        lista.add(new Generic("15", "CENTRO DE COBRO"));
        lista.add(new Generic("16", "SERVICIO TECNICO / COMPUTACION"));
        lista.add(new Generic("17", "ARTICULOS REGIONALES"));
        lista.add(new Generic("18", "OFICINA COMERCIAL / GESTORIA / SEGUROS"));
        lista.add(new Generic("19", "DIARIOS Y REVISTAS"));
        lista.add(new Generic("20", "ARTICULOS DEL HOGAR"));
        lista.add(new Generic("21", "BAZAR / ARTICULOS / REGALERIA"));
        lista.add(new Generic("22", "BAR / RESTAURANT / CAFETERIA / COMIDAS"));
        lista.add(new Generic("23", "VERDULERIA / CARNICERIA / GRANJA"));
        lista.add(new Generic("24", "PANADERIA / CONFITERIA"));
        lista.add(new Generic("25", "CELULARES / ACCESORIOS / TELEFONIA"));
        lista.add(new Generic("26", "HELADERIA"));
        lista.add(new Generic("27", "VIAJES / TURISMO / HOTELERIA"));
        lista.add(new Generic("28", "H2H"));
        lista.add(new Generic("29", "JUGUETERIA"));
        lista.add(new Generic("30", "ASOCIACION / MUTUAL"));
        lista.add(new Generic("31", "AGENCIA DE PROMOCIONES / PUBLICIDAD"));
        lista.add(new Generic("32", "OFICINA DE CORREO"));

        return lista;
    }

    /**
     * Selectable backend base addresses, each paired with a display label; a fresh list is built
     * per call.
     */
    public static List<Generic> getAmbientesHttp() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("http://interior.api-alpha.example/api/", "Interior"));
        lista.add(new Generic("http://testing.api-alpha.example/api/", "Testing"));
        lista.add(new Generic("http://192.168.100.194/ReVirtual/api/", "PC local dev"));
        lista.add(new Generic("http://metro.api-alpha.example/api/", "AMBA"));
        lista.add(new Generic("https://api.partner-one.example/api/", "Cliente A"));
        lista.add(new Generic("https://api.partner-two.example/api/", "Cliente B"));

        return lista;
    }

    public static List<Generic> getAmbientesHttps() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        // Only this first entry can be changed at run time, through the system property
        // infinito.url; when that property is unset, the built-in HTTPS address is used.
        lista.add(new Generic(System.getProperty("infinito.url", "https://interior.api-alpha.example/api/"), "Interior"));
        lista.add(new Generic("http://testing.api-alpha.example/api/" , "Testing"));
        lista.add(new Generic("http://192.168.100.81:6030/api/", "PC local dev"));
        lista.add(new Generic("https://metro.api-alpha.example/api/", "AMBA"));
        lista.add(new Generic("https://api.partner-one.example/api/", "Cliente A"));
        lista.add(new Generic("https://api.partner-two.example/api/", "Cliente B"));

        return lista;
    }

    /**
     * Maps each article to its name in input order; an empty list gives an empty list, and a null
     * list throws NullPointerException.
     */
    public static ArrayList<String> getArticulosSpinner(List<Articulo> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Articulo item : list) {
            listNombres.add(item.getNombre());
        }

        return listNombres;
    }

    /**
     * Bank names in input order, for a spinner adapter.
     */
    public static ArrayList<String> getBancosSpinner(List<Banco> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Banco item : list) {
            listNombres.add(item.getName());
        }

        return listNombres;
    }

    /**
     * Three filter choices with codes "0", "1" and "2".
     */
    public static List<Generic> getComboVer() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("0", "Todas"));
        lista.add(new Generic("1", "Asignadas"));
        lista.add(new Generic("2", "No asignadas"));

        return lista;
    }

    /**
     * Account names in input order, for a spinner adapter.
     */
    public static ArrayList<String> getCuentasSpinner(List<Cuenta> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Cuenta item : list) {
            listNombres.add(item.getName());
        }

        return listNombres;
    }

    /**
     * Deposit status codes "1" to "4" with their labels.
     */
    public static List<Generic> getEstadoDepositos() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1", "Pendiente"));
        lista.add(new Generic("2", "Procesado"));
        lista.add(new Generic("3", "Anulado"));
        lista.add(new Generic("4", "Conciliado"));

        return lista;
    }

    /**
     * Balance-request status codes "1" to "3" with their labels.
     */
    public static List<Generic> getEstadoSolicitudesSaldo() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1", "Pendiente"));
        lista.add(new Generic("2", "Aprobada"));
        lista.add(new Generic("3", "Rechazada"));

        return lista;
    }

    /**
     * Takes each entry's getName in input order.
     */
    public static ArrayList<String> getGenericSpinner(List<Generic> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Generic item : list) {
            listNombres.add(item.getName());
        }

        return listNombres;
    }

    /**
     * Produces the same output as getGenericSpinner.
     */
    public static ArrayList<String> getGenricSpinner(List<Generic> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Generic item : list) {
            listNombres.add(item.getName());
        }

        return listNombres;
    }

    /**
     * Reads the device identifier from the telephony service. getDeviceId needs the
     * READ_PHONE_STATE permission and can return null, for example on devices without telephony.
     */
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getDeviceId();

    }

    // Builds the key from several string resource fragments
    public static String getK (Context context) {

        // The five resource strings are joined in exactly this order, so reordering or editing any
        // of them changes the resulting string.
        return context.getResources().getString(R.string.a) +
                context.getResources().getString(R.string.B) +
                context.getResources().getString(R.string.y) +
                context.getResources().getString(R.string.Z) +
                context.getResources().getString(R.string.c);
    }

    /**
     * Appends a newline after every message, so two errors "a" and "b" give "a\nb\n" and an empty
     * list gives "".
     */
    public static String getMsjError(ArrayList<Error> listaError) {
        StringBuilder msj = new StringBuilder();

        for(Error item : listaError){
            String mensaje = item.getMensaje();
            msj.append(mensaje + "\n");
        }

        return msj.toString();
    }

    /**
     * Builds an Error from each element's "codigo" and "mensaje" fields and joins their messages
     * through the list overload. msj is assigned only after the whole array has been read, so a
     * missing field or a non-object element anywhere makes the result "", even if earlier entries
     * were valid. A null array throws NullPointerException, which the catch does not handle.
     */
    public static String getMsjError(JSONArray jsonArray) {
        String msj="";

        try{
            ArrayList<Error> listaError = new ArrayList<Error>();
            if (jsonArray.length() > 0) {
                for(int i =0 ; i < jsonArray.length(); i++ ) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Error error = new Error(jsonObject.getString("codigo"), jsonObject.getString("mensaje"));
                    listaError.add(error);
                }
            }

            if(listaError.size() > 0)
                msj = Util.getMsjError(listaError);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return msj.toString();
    }

    /**
     * Client names in input order, for a spinner adapter.
     */
    public static ArrayList<String> getNombresClientesAsignacion(List<ClienteAsigDescubierto> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (ClienteAsigDescubierto item : list) {
            listNombres.add(item.getNombre());
        }

        return listNombres;
    }

    /**
     * Builds a transaction number from the terminal id and then the client id, each zero-padded to
     * six digits, followed by the current time in milliseconds. For example, terminal "7" and
     * client "42" give "000007000042" followed by the clock digits. Ids longer than six digits are
     * not cut, and non-numeric ids make parseInt throw. The same value is stored in the session as
     * the last transaction number before it is returned.
     */
    public static String getNroTransaccion(SessionManager session) {

        String prefijo = String.format("%06d", Integer.parseInt(session.getIdCliente()));
        String suffijo = String.format("%06d", Integer.parseInt(session.getIdTerminal()));
        String timeStamp = String.valueOf(new Date().getTime()) ;

        session.setLastNroTransaccion(suffijo + prefijo + timeStamp);

        return suffijo + prefijo + timeStamp;
    }

    /**
     * Fixed set of 24 integer prefixes in ascending order, returned as a new list.
     */
    public static ArrayList<Integer> getPrefijos() {
        ArrayList<Integer> prefArea = new ArrayList<Integer>();

        prefArea.add(11);
        prefArea.add(221);
        prefArea.add(223);
        prefArea.add(236);
        prefArea.add(237);
        prefArea.add(249);
        prefArea.add(260);
        prefArea.add(261);
        prefArea.add(263);
        prefArea.add(266);
        prefArea.add(280);
        prefArea.add(291);
        prefArea.add(299);
        prefArea.add(336);
        prefArea.add(341);
        prefArea.add(342);
        prefArea.add(351);
        prefArea.add(362);
        prefArea.add(364);
        prefArea.add(370);
        prefArea.add(376);
        prefArea.add(379);
        prefArea.add(380);
        prefArea.add(381);

        return prefArea;

    }

    /**
     * Supplier names in input order, for a spinner adapter.
     */
    public static ArrayList<String> getProveedoresSpinner(List<Proveedor> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Proveedor item : list) {
            listNombres.add(item.getName());
        }

        return listNombres;
    }

    /**
     * The role names here are the exact strings that setStyleButton, setStyleCardViewSaldo and
     * setThemeRol test for. H2H and Administración Central have no branch in those methods, so
     * their screens keep whatever styling they already have. The list is not in id order.
     */
    public static List<Rol> getRoles() {
        ArrayList<Rol> lista = new ArrayList<Rol>();

        lista.add(new Rol("11", "H2H", 10));
        lista.add(new Rol("1", "Administración Central", 100));
        lista.add(new Rol("9", "Vendedor de Zona", 25));
        lista.add(new Rol("10", "Responsable de Region", 50));
        lista.add(new Rol("3", "Punto de Venta", 10));
        lista.add(new Rol("7", "Distribuidor", 90));

        return lista;
    }

    /**
     * Role names in input order, for a spinner adapter.
     */
    public static ArrayList<String> getRolesSpinner(List<Rol> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Rol item : list) {
            listNombres.add(item.getNombre());
        }

        return listNombres;
    }

    /**
     * Category names in input order, for a spinner adapter.
     */
    public static ArrayList<String> getRubrosSpinner(List<Rubro> list) {
        ArrayList<String> listNombres = new ArrayList<String>();

        for (Rubro item : list) {
            listNombres.add(item.getName());
        }

        return listNombres;
    }

    /**
     * Terminal types offered as choices, whose codes are the TERMINAL_ constants as strings: "7",
     * "4" and "5", in that order.
     */
    public static List<Generic> getTipoTerminal() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic(String.valueOf(TERMINAL_WEB_PC), "Web PC"));
        lista.add(new Generic(String.valueOf(TERMINAL_DTE), "DTE"));
        lista.add(new Generic(String.valueOf(TERMINAL_ANDROID), "Movil Aadroid"));

        return lista;
    }

    public static List<Generic> getTiposDePago() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1","Ventanilla"));
        lista.add(new Generic("2", "Buzon"));
        lista.add(new Generic("3", "Tarjeta"));

        return lista;
    }

    /**
     * Billing type codes "1", "2" and "4"; there is no code "3".
     */
    public static ArrayList<Generic> getTiposFacturacion() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1","Retribuciones propias"));
        lista.add(new Generic("2", "Incluir descendientes"));
        lista.add(new Generic("4", "No Factura"));

        return lista;
    }

    public static ArrayList<Generic> getTiposIva() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1","Monotributo"));
        lista.add(new Generic("2", "Responsable Inscripto"));
        lista.add(new Generic("3", "Responsable No Inscripto"));

        return lista;
    }

    public static ArrayList<Generic> getTiposNegocios() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("1","Oficina"));
        lista.add(new Generic("2", "Local"));

        return lista;
    }

    /**
     * Product-type filter where code "0" is listed ahead of the four product kinds.
     */
    public static ArrayList<Generic> getTiposProducto() {
        ArrayList<Generic> lista = new ArrayList<Generic>();

        lista.add(new Generic("0", "TODOS"));
        lista.add(new Generic("1", "Recarga a Celulares"));
        lista.add(new Generic("2", "Pines"));
        lista.add(new Generic("3", "Otras recargas"));
        lista.add(new Generic("4", "Cobro de facturas"));

        return lista;
    }

    /**
     * Looks up this app's own package to read its versionName.
     */
    public static String getVersionName(Context context) {
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    /**
     * Returns false both when the device has no Bluetooth adapter (getDefaultAdapter returns null)
     * and when the adapter is switched off.
     */
    public static boolean isBluetoothActivate() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }else {
            // Is Bluetooth turned on?
            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            }
        }

        return true;
    }

    /**
     * getActiveNetworkInfo is null when no network is active, as in airplane mode, so the null
     * check comes first. A network that exists but is still connecting also counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Opens this app's store page through the store app's market scheme. When no installed app
     * handles that scheme, startActivity throws ActivityNotFoundException, and the same page is
     * opened as a web address instead.
     */
    public static void sendUrlAppPlayStore(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }

    /**
     * Picks the button background from the role name using exact, case-sensitive matches; a null
     * role or any other name leaves the button untouched.
     */
    public static void setStyleButton (Context ctx, String rol, Button btn) {

        if (rol != null && rol.equals("Punto de Venta")) {

            // setBackground exists only from API 16 (Jelly Bean), so older devices go through the
            // deprecated setBackgroundDrawable.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                btn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_pdv));
            } else {
                btn.setBackground(ctx.getResources().getDrawable(R.drawable.button_pdv));
            }

        } else if (rol != null && rol.equals("Vendedor de Zona")) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                btn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_vendedor));
            } else {
                btn.setBackground(ctx.getResources().getDrawable(R.drawable.button_vendedor));
            }

        } else if (rol != null && rol.equals("Responsable de Region")){
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                btn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_resp_region));
            } else {
                btn.setBackground(ctx.getResources().getDrawable(R.drawable.button_resp_region));
            }

        } else if (rol != null && rol.equals("Distribuidor")) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                btn.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.button_distribuidor));
            } else {
                btn.setBackground(ctx.getResources().getDrawable(R.drawable.button_distribuidor));
            }
        }
    }

    /**
     * Uses the same role matching as setStyleButton and sets a fixed light background color for
     * each of the four styled roles; other roles keep the layout's current background.
     */
    public static void setStyleCardViewSaldo (Context ctx, String rol, LinearLayout linearLayout) {

        if (rol != null && rol.equals("Punto de Venta")) {

            linearLayout.setBackgroundColor(Color.parseColor("#FFE0B2"));

        } else if (rol != null && rol.equals("Vendedor de Zona")) {

            linearLayout.setBackgroundColor(Color.parseColor("#DCEDC8"));


        } else if (rol != null && rol.equals("Responsable de Region")){

            linearLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));

        } else if (rol != null && rol.equals("Distribuidor")) {

            linearLayout.setBackgroundColor(Color.parseColor("#FFF9C4"));
        }
    }

    /**
     * setTheme only affects views inflated afterwards, so this has to run before the activity sets
     * its content view. Unmatched or null roles keep the current theme.
     */
    public static void setThemeRol(Context ctx, String rol)
    {
        if (rol != null && rol.equals("Punto de Venta")) {
            ctx.setTheme(R.style.AppThemePuntoDeVentaConActionBar);
        } else if (rol != null && rol.equals("Vendedor de Zona")) {
            ctx.setTheme(R.style.AppThemeVendedorConActionBar);
        } else if (rol != null && rol.equals("Distribuidor")) {
            ctx.setTheme(R.style.AppThemeDistribuidorConActionBar);
        }else if (rol != null && rol.equals("Responsable de Region")){
            ctx.setTheme(R.style.AppThemeResponsableDeRegionConActionBar);
        }
    }

    /**
     * The street of an address: all but its last space-separated word, e.g. "San Martin 123" gives
     * "San Martin". A one-word address is all street.
     */
    public static String getCalle(String direccion) {
        // lastIndexOf returns -1 when there is no space and 0 for a leading space; both fail corte
        // > 0, so the whole text is the street. A trailing space, as in "Mitre 50 ", makes the
        // street "Mitre 50".
        int corte = direccion.lastIndexOf(" ");
        return corte > 0 ? direccion.substring(0, corte) : direccion;
    }

    /**
     * The number of an address: its last space-separated word, e.g. "San Martin 123" gives "123".
     * A one-word address has none, so "" is returned.
     */
    public static String getNumero(String direccion) {
        // With a trailing space, the text after the last space is empty, so "Mitre 50 " yields "".
        int corte = direccion.lastIndexOf(" ");
        return corte > 0 ? direccion.substring(corte + 1) : "";
    }

    /**
     * Cancels a screen's loading task and closes its progress dialog, so that neither outlives the
     * screen when it is destroyed while the task runs.
     */
    public static void cancelarTarea(AsyncTask<?, ?, ?> tarea, Dialog dialog) {
        // cancel(true) also interrupts the worker thread if the task is running. A null task
        // throws NullPointerException, while a null dialog is simply skipped.
        tarea.cancel(true);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a one-button alert whose OK action depends on the message text. logo_error selects the
     * icon: true shows the app launcher icon, false shows a red error icon, and null shows no
     * icon. activity is used only when the message leads back to a login screen, and it is
     * finished then.
     */
    public static void showAlertDialog(final Context context, String title, final String message, Boolean logo_error, final Activity activity) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        if(logo_error != null) {
            Drawable error = context.getResources().getDrawable(R.drawable.ic_error_black_24dp);
            // LightingColorFilter multiplies each color channel by black, which zeroes it, and
            // then adds red_900, so every drawn pixel of the icon takes that red while keeping its
            // alpha.
            error.setColorFilter(new LightingColorFilter(context.getResources().getColor(R.color.black),
                    context.getResources().getColor(R.color.red_900)));
            Drawable infinito = context.getResources().getDrawable( R.mipmap.ic_launcher_infinito);
            alertDialogBuilder.setIcon(logo_error ? infinito : error);
        }

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Messages are matched by substring, so server text that merely contains one of
                // these phrases triggers the action. The checks run in order and only the first
                // match acts; any other message just closes the dialog.
                if(message.contains("Sesion expirada. Debe ingresar nuevamente")
                        || message.contains("La terminal se encuentra inhabilitada")
                        || message.contains("No se encuentra logueado. Debe ingresar nuevamente")) {

                    // Session-ending messages clear the session with removeSesion and reopen the
                    // user login screen, whereas the reinstall branch below calls destroySesion
                    // and opens the terminal login instead.
                    SessionManager session = new SessionManager(context);
                    session.removeSesion();
                    context.startActivity(new Intent(context, LoginActivity.class));
                    // Finishing the current screen keeps Back from returning to a screen that
                    // relied on the cleared session.
                    activity.finish();

                }else if(message.contains("El terminal tiene una versión inferior a la requerida")) {

                    Util.sendUrlAppPlayStore(context);

                }else if(message.contains("Debe reinstalar la terminal")) {

                    SessionManager session = new SessionManager(context);
                    session.destroySesion();
                    context.startActivity(new Intent(context, LoginTerminalActivity.class));
                    activity.finish();
                }

            }
        });

        // show builds and displays the dialog in one call, and like any dialog it must be called
        // on the UI thread.
        alertDialogBuilder.show();
    }

    /**
     * The alert is not cancelable, so Back or a tap outside cannot dismiss it; the only way out is
     * OK, which finishes the given activity.
     */
    public static void showAlertDialogAndFinish(final Activity activity, Context context, String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher_infinito);
        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                activity.finish();
            }
        });

        alertDialogBuilder.show();

    }

    /**
     * Returns a new list with the same client objects ordered by name; the input list keeps its
     * order. Names are sorted as strings, and then each sorted name is matched back to the first
     * client with that name that has not yet been placed, so clients sharing a name all appear, in
     * their original relative order. The matching scans the whole list for each name, so the work
     * grows with the square of the list size.
     */
    public static ArrayList<ClienteAsigCredito> sortClientesACByName(ArrayList<ClienteAsigCredito> list){

        final Pattern pattern = Pattern.compile("^\\d+");
        ArrayList<String> listNames = new ArrayList<String>();
        ArrayList<ClienteAsigCredito> listSort = new ArrayList<ClienteAsigCredito>();

        for (int i=0; i<list.size(); i++) {

            listNames.add(list.get(i).getName());
        }

        // Names with a leading number are ordered numerically by that number first
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Numeric order applies only when both names start with digits: "9 Bar" comes
                // before "10 Kiosco" because 9 < 10, while plain string order would put "10"
                // first. If either name lacks leading digits, or both numbers are equal, compareTo
                // decides. A leading digit run beyond int range makes parseInt throw
                // NumberFormatException, which aborts the sort.
                Matcher mo1 = pattern.matcher(o1);
                if (!mo1.find()) {
                    return o1.compareTo(o2);
                }
                Integer i1 = Integer.parseInt(mo1.group());
                Matcher mo2 = pattern.matcher(o2);
                if (!mo2.find()) {
                    return o1.compareTo(o2);
                }
                int result = i1.compareTo(Integer.parseInt(mo2.group()));

                if (result != 0) {
                    return result;
                }

                return o1.compareTo(o2);
            }
        };


        List<String> copy = new ArrayList<String>(listNames);
        Collections.sort(copy, comparator);

        for (int i = 0; i < copy.size(); i++) {

            for (int j = 0; j < list.size(); j++) {

                    // The identity check through containsSame keeps an object from being placed
                    // twice when names repeat: with two clients named "Ana", the first sorted
                    // "Ana" takes the first of them and the second takes the other.
                    if(copy.get(i).equals(list.get(j).getName()) && !containsSame(listSort, list.get(j))){
                        listSort.add(list.get(j));
                        break;
                    }
            }

        }
        return listSort;
    }

    /**
     * Same algorithm as sortClientesACByName, applied to the getNombre value of each client, with
     * the same leading-number ordering and duplicate-name handling.
     */
    public static ArrayList<ClienteAsigDescubierto> sortClientesADByName(ArrayList<ClienteAsigDescubierto> list){

        final Pattern pattern = Pattern.compile("^\\d+");

        ArrayList<String> listNames = new ArrayList<String>();
        ArrayList<ClienteAsigDescubierto> listSort = new ArrayList<ClienteAsigDescubierto>();

        for (int i=0; i<list.size(); i++) {

            listNames.add(list.get(i).getNombre());
        }

        // Names with a leading number are ordered numerically by that number first
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Matcher mo1 = pattern.matcher(o1);
                if (!mo1.find()) {
                    return o1.compareTo(o2);
                }
                Integer i1 = Integer.parseInt(mo1.group());
                Matcher mo2 = pattern.matcher(o2);
                if (!mo2.find()) {
                    return o1.compareTo(o2);
                }
                int result = i1.compareTo(Integer.parseInt(mo2.group()));

                if (result != 0) {
                    return result;
                }

                return o1.compareTo(o2);
            }
        };


        List<String> copy = new ArrayList<String>(listNames);
        Collections.sort(copy, comparator);

        for (int i = 0; i < copy.size(); i++) {

            for (int j = 0; j < list.size(); j++) {

                if(copy.get(i).equals(list.get(j).getNombre()) && !containsSame(listSort, list.get(j))){
                    listSort.add(list.get(j));
                    break;
                }
            }

        }
        return listSort;
    }

    public static void writeFileLog(Context context, String info) {
    }

    /**
     * Compares by reference rather than equals, so distinct objects that compare as equal still
     * count as separate entries.
     */
    private static boolean containsSame(List<?> list, Object item) {
        for (Object o : list) {
            if (o == item)
                return true;
        }
        return false;
    }


}
