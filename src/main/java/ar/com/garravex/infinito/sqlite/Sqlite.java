package ar.com.garravex.infinito.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

/**
 * The local database. Controlador reads rows by column index, so the column order of each table
 * is fixed. Text columns hold Util.enc values.
 */
public class Sqlite extends SQLiteOpenHelper {

    // The folder that holds the database file (LoginTerminalActivity empties it)
    public static String DB_PATH = Environment.getDataDirectory().getPath() + "/data/ar.com.garravex.infinito/databases/";
    private static final String DB_NAME = "infinito.db";
    private static final int DB_VERSION = 1;

    public Sqlite(Context context) {
        super(context, DB_PATH + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ARTICULOS (idRubro TEXT, idProveedor TEXT, estado INTEGER, idTipoProducto TEXT, abreviatura TEXT, imagen TEXT, montosFijos TEXT, idTipoFormulario TEXT, id TEXT, nombre TEXT, idCliente TEXT, orden INTEGER)");
        db.execSQL("CREATE TABLE POSICIONESPENDIENTES (idUsuario TEXT, idCliente TEXT, latitud TEXT, longitud TEXT, estado INTEGER, idCurrentProfile TEXT)");
        db.execSQL("CREATE TABLE IMAGENESPENDIENTES (idUsuario TEXT, idCliente TEXT, estado INTEGER, idCurrentProfile TEXT)");
        db.execSQL("CREATE TABLE MENSAJES (id INTEGER, textoAceptacion TEXT, fechaVencimiento TEXT, fechaEntrega TEXT, terminal TEXT, texto TEXT, usuario TEXT, asunto TEXT, tipoMensaje TEXT, tipoLectura TEXT, emisor TEXT, fechaEnvio TEXT, idCliente TEXT, estado INTEGER)");
        db.execSQL("CREATE TABLE PROVEEDORES (estado TEXT, id TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE RUBROS (estado TEXT, idProveedor TEXT, id TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE TIPOSPAGO (id TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE CUENTAS (cbu TEXT, habilitado INTEGER, id TEXT, idBanco TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE BANCOS (habilitado INTEGER, id TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE INGRESOMANUAL (tipoDato TEXT, codigo TEXT, id TEXT, idArticulo TEXT, nombre TEXT)");
        db.execSQL("CREATE TABLE CUENTAROL (idCuenta TEXT, ROL TEXT)");
        db.execSQL("CREATE TABLE ROLES (id TEXT, nombre TEXT, nivel INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
