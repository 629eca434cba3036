/*
 * Keeps the app's session, role and terminal settings in the private SharedPreferences file
 * "infinito", with one string value per key. Every getter passes the stored string, or its per-key
 * default when the key is absent, through Util.dec. The key for that call is fetched once in the
 * constructor. The single-value setters pass their value through Util.enc before storing it, and
 * every writing method ends with a commit on one shared Editor. destroySesion wipes the whole
 * file, while removeSesion only turns the two login flags to "false".
 */
package ar.com.garravex.infinito.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

	/**
	 * Handle on the "infinito" preferences file; every getter reads from it directly.
	 */
	private SharedPreferences pref;    
    /**
     * One Editor shared by every writing method, so puts build up on it until the next commit.
     */
    private SharedPreferences.Editor editor;    
    private Context context;    
    /**
     * Key passed to Util.enc and Util.dec on every access; it is set once in the constructor, so
     * all reads and writes of one instance use the same key.
     */
    private String encryptionKey = "";
    
    /**
     * 0 is Context.MODE_PRIVATE, so the file belongs to this app only.
     */
    private int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "infinito";
    
    // Keys
    private static final String KEY_IS_LOGIN = "isLoggedIn";
    private static final String KEY_IS_SESION_GUARDADA = "isSesionGuardada";
    private static final String KEY_NAME_PRINT = "namePrint";
    private static final String KEY_ADDRESS_PRINT = "adress_print";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_ID_CLIENTE = "idCliente";
    private static final String KEY_NOMBRE_CUENTA = "key_nombrecuenta";
    private static final String KEY_ID_USUARIO = "idUsuario";
    private static final String KEY_RAZON_SOCIAL = "razonSocial";
    private static final String KEY_ULTIMO_ACCESO = "ultimo_acceso";
    private static final String KEY_ID_TERMINAL = "idTerminal";
    private static final String KEY_NOMBRE_TERMINAL = "nombreTerminal";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_URL_AMBIENTE = "urlAmbiente";
    private static final String KEY_MENSAJES_NO_LEIDOS = "msjsNoLeidos";
    private static final String KEY_VENTAS_DIARIAS = "ventasDiarias";
    private static final String KEY_CURRENT_USER = "currentUser";
    private static final String KEY_FULL_NAME = "fullName";
    private static final String KEY_SALDO = "saldo";
    private static final String KEY_CREDITO = "credito";
    private static final String KEY_SALDO_REAL = "saldoReal";
    private static final String KEY_ID_ROL_PROFILE = "idRolProfile";
    private static final String KEY_ROL_ACTIVO = "rolActivo";
    private static final String KEY_ID_ROL_ACTIVO = "idRolActivo";
    private static final String KEY_NUM_TRANSACCION = "numTransaccion";
    private static final String KEY_COD_TERMINAL = "codTerminal";
    private static final String KEY_LOGO_CUENTA_B64 = "logoCuenta";
    private static final String KEY_FECHA_DIF = "fechaDif";
    private static final String KEY_IS_API_RETRY = "key_isapiretry";
    private static final String KEY_LAST_NRO_TRANSACCION = "key_lastnrotransaccion";
	// Constructor    
	public SessionManager(Context context){        
		// Kept so getContext can hand it out; Connection uses it to write its file log.
		this.context = context;
		encryptionKey = Util.getK(context);
		pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);        
		// The Editor is taken once here, so no later method calls edit() again.
		editor = pref.edit();
	}
	
	/**  Creando una sesion de usuario */  
	public void crearLogin(String isSesionGuardada, String userName, String idCliente, String nombreCuenta, String idUsario, String razonSocial,
			String ultimoAcceso, String token){        
		//Guardando login
		editor.putString(KEY_IS_SESION_GUARDADA, isSesionGuardada);
		editor.putString(KEY_USER_NAME, userName);
		// The login flag is set to the literal "true", not to a parameter; removeSesion later
		// flips this same key to "false" through setIsLogin.
		editor.putString(KEY_IS_LOGIN, "true");
		editor.putString(KEY_ID_CLIENTE, idCliente);
		editor.putString(KEY_NOMBRE_CUENTA, nombreCuenta);
		editor.putString(KEY_ID_USUARIO, idUsario);
		editor.putString(KEY_RAZON_SOCIAL, razonSocial);
		editor.putString(KEY_ULTIMO_ACCESO, ultimoAcceso);
		editor.putString(KEY_TOKEN, token);		
		// All nine puts above reach disk in one synchronous commit, so the login data is stored as
		// a group; the boolean that commit returns is ignored.
		editor.commit();
    	}

	/** Limpiando detalles de sesion del usuario*/
	public void destroySesion() {
		//Limpiando todos los datos de las preferencias
		editor.clear();
		// clear() removes every key in the file once committed, not only login data. That includes
		// the printer name and address, the environment URL and the transaction numbers, so
		// afterwards each getter receives its getString default.
		editor.commit();
	}
	
	public String getAddressPrint(){
		// Each getter works the same way: it reads the raw stored string, or the default when the
		// key is missing, and returns what Util.dec makes of it. The defaults differ per key:
		// null, "", "0", "false" or "impresora".
		return Util.dec(encryptionKey, pref.getString(KEY_ADDRESS_PRINT, null));
	}

	public String getCodigoTerminal(){
		return Util.dec(encryptionKey, pref.getString(KEY_COD_TERMINAL, null));
	}

	public Context getContext(){        
		return context;    
	}
	
	public String getCredito(){
		return Util.dec(encryptionKey, pref.getString(KEY_CREDITO, null));
	}

	public String getFechaDif(){
		// Default is "" rather than null, so Util.dec receives an empty string until setFechaDif
		// has stored a value.
		return Util.dec(encryptionKey, pref.getString(KEY_FECHA_DIF, ""));
	}

	public String getFechaDifIdCliente(String key){
		// Reads under a caller-chosen key, so one value can be kept per client. The key must
		// differ from every fixed KEY_ constant, or this reads that entry instead.
		return Util.dec(encryptionKey, pref.getString(key, null));
	}

	public String getIdCliente(){
		return Util.dec(encryptionKey, pref.getString(KEY_ID_CLIENTE, null));
	}

	public String getIdRolActivo(){
		return Util.dec(encryptionKey, pref.getString(KEY_ID_ROL_ACTIVO, null));
	}

	public String getIdTerminal(){
		return Util.dec(encryptionKey, pref.getString(KEY_ID_TERMINAL, null));
	}

	public String getIdUsuario(){
		return Util.dec(encryptionKey, pref.getString(KEY_ID_USUARIO, null));
	}
	
	public String getIsLogin(){
		return Util.dec(encryptionKey, pref.getString(KEY_IS_LOGIN, "false"));
	}

	public String getLastNroTransaccion(){
		return Util.dec(encryptionKey, pref.getString(KEY_LAST_NRO_TRANSACCION, ""));
	}

	public String getLogoBase64(){
		return Util.dec(encryptionKey, pref.getString(KEY_LOGO_CUENTA_B64, null));
	}

	public String getMensajesNoLeidos(){
		return Util.dec(encryptionKey, pref.getString(KEY_MENSAJES_NO_LEIDOS, "0"));
	}

	public String getNamePrint(){
		// Falls back to the printer name "impresora" until setNamePrint stores one.
		return Util.dec(encryptionKey, pref.getString(KEY_NAME_PRINT, "impresora"));
	}

	public String getNombreCuenta(){
		return Util.dec(encryptionKey, pref.getString(KEY_NOMBRE_CUENTA, ""));
	}

	public String getNombreTerminal(){
		return Util.dec(encryptionKey, pref.getString(KEY_NOMBRE_TERMINAL, null));
	}

	public String getNumTransaccion(){
		return Util.dec(encryptionKey, pref.getString(KEY_NUM_TRANSACCION, null));
	}

	public String getRolActivo(){
		return Util.dec(encryptionKey, pref.getString(KEY_ROL_ACTIVO, null));
	}

	public String getRolProfile(){
		return Util.dec(encryptionKey, pref.getString(KEY_ID_ROL_PROFILE, null));
	}

	public String getSaldo(){
		return Util.dec(encryptionKey, pref.getString(KEY_SALDO, null));
	}

	public String getSaldoReal(){
		return Util.dec(encryptionKey, pref.getString(KEY_SALDO_REAL, null));
	}
	
	public String getToken(){
		return Util.dec(encryptionKey, pref.getString(KEY_TOKEN, null));
	}

	public String getUrlAmbiente(){
		return Util.dec(encryptionKey, pref.getString(KEY_URL_AMBIENTE, null));
	}

	public String getUserName(){
		return Util.dec(encryptionKey, pref.getString(KEY_USER_NAME, null));
	}
	
	public String getVentasDiarias(){
		return Util.dec(encryptionKey, pref.getString(KEY_VENTAS_DIARIAS, null));
	}
	
	public String getisSesionGuardada(){
		return Util.dec(encryptionKey, pref.getString(KEY_IS_SESION_GUARDADA, "false"));
	}
	
	public String isAPiRetry(){
		// Connection compares this result with "true" to decide whether to reuse the last
		// transaction number as RequestID.
		return Util.dec(encryptionKey, pref.getString(KEY_IS_API_RETRY, ""));
	}
	
	public void removeSesion (){
		// Only the two flags are rewritten, each with its own commit. Unlike destroySesion, the
		// token, ids, balances and settings stay stored.
		setIsSesionGuardada("false");
		setIsLogin("false");
	}

	public void setAddessPrint(String valor){
		// Each single-value setter follows this pattern: Util.enc the value, put it on the shared
		// editor and commit at once, so the value is on disk before the method returns.
		editor.putString(KEY_ADDRESS_PRINT, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setCodigoTerminal(String valor){
		editor.putString(KEY_COD_TERMINAL, Util.enc(encryptionKey, valor));
		editor.commit();
	}
	
	public void setCredito(String valor){
		editor.putString(KEY_CREDITO, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	/**
	 * Stores eight role values in one commit. KEY_SALDO, KEY_CREDITO and KEY_SALDO_REAL are also
	 * written one at a time by setSaldo, setCredito and setSaldoReal, so whichever call runs last
	 * decides the stored value.
	 */
	public void setDatosDeRol(String msjsNoLeidos, String ventasDiarias, String currentUser, String fullName, 
			String saldo, String credito, String idRol, String saldoReal){
		//Guardando datos del rol
		editor.putString(KEY_MENSAJES_NO_LEIDOS, msjsNoLeidos);
		editor.putString(KEY_VENTAS_DIARIAS, ventasDiarias);
		editor.putString(KEY_CURRENT_USER, currentUser);
		editor.putString(KEY_FULL_NAME, fullName);
		editor.putString(KEY_SALDO, saldo);
		editor.putString(KEY_CREDITO, credito);
		editor.putString(KEY_ID_ROL_PROFILE, idRol);
		editor.putString(KEY_SALDO_REAL, saldoReal);
		editor.commit();
	}

	public void setFechaDif(String fechaDif){
		editor.putString(KEY_FECHA_DIF, Util.enc(encryptionKey, fechaDif));
		editor.commit();
	}

	public void setFechaDifIdCliente(String key, String fechaDif){
		// Writes under the caller's key, with the same rule as getFechaDifIdCliente: a key equal
		// to a fixed KEY_ constant would overwrite that entry.
		editor.putString(key, Util.enc(encryptionKey, fechaDif));
		editor.commit();
	}

	public void setIdRolActivo(String valor){
		editor.putString(KEY_ID_ROL_ACTIVO, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setIdTerminal(String valor){
		editor.putString(KEY_ID_TERMINAL, Util.enc(encryptionKey, valor));
		editor.commit();
	}
	
	public void setIsApiRetry(String valor){
		// "true" makes the next token request in Connection resend the last transaction number;
		// Connection sets it back to "false" after that one use.
		editor.putString(KEY_IS_API_RETRY, Util.enc(encryptionKey, valor));
		editor.commit();
	}
	
	public void setIsLogin(String valor){
		editor.putString(KEY_IS_LOGIN, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setIsSesionGuardada(String valor){
		editor.putString(KEY_IS_SESION_GUARDADA, Util.enc(encryptionKey, valor));
		editor.commit();
	}
	
	public void setLastNroTransaccion(String valor){
		// Read by Connection as the RequestID for a retried call.
		editor.putString(KEY_LAST_NRO_TRANSACCION, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setLogoBase64(String valor){
		editor.putString(KEY_LOGO_CUENTA_B64, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setNamePrint(String valor){
		editor.putString(KEY_NAME_PRINT, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setNombreTerminal(String valor){
		editor.putString(KEY_NOMBRE_TERMINAL, Util.enc(encryptionKey, valor));
		editor.commit();
	}
	
	public void setNumTransaccion(String valor){
		editor.putString(KEY_NUM_TRANSACCION, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setRolActivo(String valor){
		editor.putString(KEY_ROL_ACTIVO, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setSaldo(String valor){
		editor.putString(KEY_SALDO, Util.enc(encryptionKey, valor));
		editor.commit();
	}

	public void setSaldoReal(String valor){
		editor.putString(KEY_SALDO_REAL, Util.enc(encryptionKey, valor));
		editor.commit();
	}
	
	public void setUrlAmbiente(String valor){
		// Base URL that Connection puts in front of every service path, so it must be stored
		// before any request is made.
		editor.putString(KEY_URL_AMBIENTE, Util.enc(encryptionKey, valor));
		editor.commit();
	}
}
