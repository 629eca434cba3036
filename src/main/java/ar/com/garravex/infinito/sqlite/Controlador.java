/*
 * Keeps the app's local SQLite data: articles, pending position and image records, messages,
 * providers, rubros, payment types, bank accounts, banks, account-role links, manual entries and
 * roles. Most text columns are passed through Util.enc with the key from Util.getK before they are
 * written and through Util.dec after they are read, and lookups compare columns against the
 * encrypted argument. Numeric states, levels, the article image and the message id and idCliente
 * are stored as they are. Each method gets its own database from instBD and closes it on its
 * normal path, so no connection is held between calls. Client-scoped article queries use the
 * idCliente captured at construction, while message methods read it from the session on every
 * call.
 */
package ar.com.garravex.infinito.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Banco;
import ar.com.garravex.infinito.classes.Cuenta;
import ar.com.garravex.infinito.classes.CuentaRol;
import ar.com.garravex.infinito.classes.DatoPendiente;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.IngresoManual;
import ar.com.garravex.infinito.classes.LogError;
import ar.com.garravex.infinito.classes.Mensaje;
import ar.com.garravex.infinito.classes.Proveedor;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.classes.Rubro;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries are built by string concatenation of encrypted values, so every stored value and every
 * searched value must be encrypted with the same key for equality matches to find rows.
 */
public class Controlador {

    /**
     * Instancia de la base.
     */
    private Sqlite instBD;

    /**
     * Kept so the message methods can read the client id from the session each time they run,
     * rather than using the cached copy.
     */
    private SessionManager session;
    /**
     * Key passed to every Util.enc and Util.dec call; it is read once in the constructor and never
     * changed afterwards.
     */
    private String encryptionKey;
    /**
     * Snapshot of the session's client id taken at construction; a later change in the session is
     * not seen by the article and provider queries that use this field.
     */
    private String idCliente;

    /**
     * Constructor
     */
    public Controlador(Context context)
    {
        // All methods get their SQLiteDatabase from this helper instead of keeping a connection in
        // a field.
        instBD = new Sqlite(context);
        session = new SessionManager(context);
        // The key must be loaded before any method runs, since every read and write depends on it.
        encryptionKey = Util.getK(context);
        // Read after the session is created because the value comes from it.
        idCliente = session.getIdCliente();
    }

    /**
     * Rewrites every column of the article row found by its encrypted id; estado is written
     * unquoted as a number while the other text fields are encrypted and the image string is
     * stored as given.
     */
    public void updateArticulo(Articulo art)
    {
        // Opened before the try so that the close after the catch block runs whether the statement
        // succeeds or throws SQLException.
        SQLiteDatabase db = instBD.getWritableDatabase();
        try
        {
            // The WHERE clause matches on the encrypted id, so the same key used when the row was
            // inserted is needed for the update to touch anything; no match simply changes zero
            // rows.
            db.execSQL("UPDATE ARTICULOS SET  idRubro = '"+Util.enc(encryptionKey, art.getIdRubro()) + "', idProveedor = '"+Util.enc(encryptionKey, art.getIdProveedor()) + "', estado = "+art.getIdEstado()+", idTipoProducto = '"+Util.enc(encryptionKey, art.getIdtipoproducto())
                    +"', abreviatura = '"+Util.enc(encryptionKey, art.getAbrev())+"', imagen = '"+art.getImagenB64() +"', montosFijos = '"+Util.enc(encryptionKey, art.getMontosFijos())+"', idTipoFormulario = '"+Util.enc(encryptionKey, art.getIdTipoFormulario())
                    +"', nombre = '"+Util.enc(encryptionKey, art.getNombre())+"', id = '"+Util.enc(encryptionKey, art.getId())+"' WHERE id = '"+Util.enc(encryptionKey, art.getId())+"'");
        } catch (SQLException ex)
        {
            // A failed update is only printed; the caller receives no signal and the method
            // continues to close the database.
            ex.printStackTrace();
        }
        // Reached on both paths because the catch swallows SQLException.
        db.close();
    }

    /**
     * Only the estado column changes; the int id is turned into text and encrypted so it compares
     * against the stored encrypted id, for example id 7 is matched as Util.enc(key, "7").
     */
    public void updateStateArticulo(int id, int enab)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        try
        {
            // The new state is concatenated as a plain integer, matching how estado is written by
            // insertArticulo.
            db.execSQL("UPDATE ARTICULOS SET  estado = "+enab+" WHERE id = '"+Util.enc(encryptionKey, String.valueOf(id))+"'");
        } catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        db.close();
    }

    //<editor-fold defaultstate="collapsed" desc=" Metodos de articulos ">

    public void deleteArticuloById(String id)
    {
        // Deletes by encrypted id; with no match nothing is removed and no error is raised.
        String sql = "DELETE FROM ARTICULOS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        // Any SQLException from execSQL propagates to the caller because there is no try block
        // here.
        db.execSQL(sql);
        db.close();
    }

    /**
     * Removes every article belonging to the given rubro, however many rows match.
     */
    public void deleteArticuloByIdRubro(String idRubro)
    {
        String sql = "DELETE FROM ARTICULOS WHERE idRubro = '"+Util.enc(encryptionKey, idRubro)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Loads the whole ARTICULOS table with no client or type filter and decrypts each row in
     * column order.
     */
    public List<Articulo> getAllArticulos()
    {
        List<Articulo> all = new ArrayList<Articulo>();
        String sql = "SELECT * FROM ARTICULOS";
        SQLiteDatabase db = instBD.getReadableDatabase();
        // SELECT * means the positional reads below depend on the physical column order of
        // ARTICULOS; adding or reordering columns in the table shifts every index.
        Cursor cursor = db.rawQuery(sql,null);
        // moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst())
        {
            do
            {
                // la imagen (columna 5) se guarda sin cifrar
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        cursor.getString(5),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));
                // Rows are added in the order the cursor yields them; no ORDER BY is used here.
                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return all;
    }

    /**
     * Selects articles by product type only, then optionally narrows them by name in memory; an
     * empty txt returns every article of that type.
     */
    public List<Articulo> getArticulosByText(String txt, String tipoProd)
    {
        List<Articulo> all = new ArrayList<Articulo>();
        // The type is compared in encrypted form, so the caller passes the plain type, for example
        // "1", and it is encrypted here.
        String sql = "SELECT * FROM ARTICULOS WHERE idTipoProducto = '"+Util.enc(encryptionKey, tipoProd)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                // Every text column, including column 5, goes through Util.dec in this method.
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        Util.dec(encryptionKey, cursor.getString(5)),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));
                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // filtra por nombre si se indico un texto
        if(!txt.equals(""))
        {
            // The name column holds Util.enc output, so the substring match runs in Java on
            // decrypted names instead of in SQL.
            List<Articulo> articulosAux = new ArrayList<Articulo>();
            for (Articulo articulo : all)
            {
                // Case-insensitive substring test: with txt "car", a name "Tarjeta CARGA" matches
                // because both sides are lowercased before contains.
                if (articulo.getNombre().toLowerCase().contains(txt.toLowerCase()))
                {
                    articulosAux.add(articulo);
                }
            }
            // The unfiltered list is replaced, so the caller only sees matching articles.
            all = articulosAux;
        }
        return all;
    }

    /**
     * An empty idRubro means no rubro filter, giving all articles of product type 4 for the cached
     * client; a non-empty one adds the rubro condition. A null idRubro or txt throws
     * NullPointerException on equals.
     */
    public List<Articulo> getArticulosCobroExpress(String idRubro, String txt)
    {
        List<Articulo> all = new ArrayList<Articulo>();
        String sql = "";
        // Chooses between the two SQL strings; both restrict to the encrypted type "4" and the
        // client id captured in the constructor.
        if(!idRubro.equals(""))
        {
            String rubro = Util.enc(encryptionKey, idRubro);
            // The rubro is encrypted once into a local and concatenated; for idRubro "12" the
            // query matches idRubro = Util.enc(key, "12").
            sql = "SELECT * FROM ARTICULOS WHERE idTipoProducto = '" + Util.enc(encryptionKey, String.valueOf(4)) + "' AND idRubro = '" + rubro + "' AND idCliente = '"+ Util.enc(encryptionKey, this.idCliente) +"'";
        }else
        {
            // Same query without the rubro condition.
            sql = "SELECT * FROM ARTICULOS WHERE idTipoProducto = '" + Util.enc(encryptionKey, String.valueOf(4)) + "' AND idCliente = '"+ Util.enc(encryptionKey, this.idCliente) +"'";
        }
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        Util.dec(encryptionKey, cursor.getString(5)),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));
                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // filtra por nombre si se indico un texto
        if(!txt.equals(""))
        {
            List<Articulo> articulosAux = new ArrayList<Articulo>();
            for (Articulo articulo : all)
            {
                if (articulo.getNombre().toLowerCase().contains(txt.toLowerCase()))
                {
                    articulosAux.add(articulo);
                }
            }
            all = articulosAux;
        }
        return all;
    }

    /**
     * Returns articles of product type 1 or 3 for the cached client, then applies the optional
     * name filter in memory as the other text searches do.
     */
    public List<Articulo> getArticulosOperaciones(String txt)
    {
        List<Articulo> all = new ArrayList<Articulo>();
        // The OR is wrapped in parentheses so the idCliente condition applies to both product
        // types.
        String sql = "SELECT * FROM ARTICULOS WHERE (idTipoProducto = '"+ Util.enc(encryptionKey, String.valueOf(1)) +"' OR idTipoProducto = '"+ Util.enc(encryptionKey, String.valueOf(3)) +"') AND idCliente = '"+ Util.enc(encryptionKey, this.idCliente) +"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        Util.dec(encryptionKey, cursor.getString(5)),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));
                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // filtra por nombre si se indico un texto
        if(!txt.equals(""))
        {
            List<Articulo> articulosAux = new ArrayList<Articulo>();
            for (Articulo articulo : all)
            {
                if (articulo.getNombre().toLowerCase().contains(txt.toLowerCase()))
                {
                    articulosAux.add(articulo);
                }
            }
            all = articulosAux;
        }
        return all;
    }

    /**
     * Returns type 2 articles of one rubro for the cached client, with no text filter and in
     * cursor order.
     */
    public List<Articulo> getArticulosPinesPorIdRubro(String idRubro)
    {
        List<Articulo> all = new ArrayList<>();
        // Three encrypted equality conditions; any one that does not match leaves the list empty.
        String sql = "SELECT * FROM ARTICULOS WHERE idTipoProducto = '"+Util.enc(encryptionKey, String.valueOf(2))+"' AND idRubro = '"+Util.enc(encryptionKey, idRubro)+"' AND idCliente = '"+Util.enc(encryptionKey, this.idCliente)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        Util.dec(encryptionKey, cursor.getString(5)),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));

                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return all;
    }

    /**
     * Returns articles of types 1, 6, 8 or 3 for the cached client whose estado is 1, 2 or 3,
     * sorted by the orden column; the image in column 5 is kept as stored.
     */
    public List<Articulo> getArticulosRecargas()
    {
        List<Articulo> all = new ArrayList<Articulo>();
        // The IN list holds each type encrypted separately, because the column stores encrypted
        // text and an encrypted value cannot be matched by range.
        String sql = "SELECT * FROM ARTICULOS WHERE idTipoProducto in ('"+Util.enc(encryptionKey, String.valueOf(1))+"','"+Util.enc(encryptionKey, String.valueOf(6))+"','"+Util.enc(encryptionKey, String.valueOf(8))+"','"+Util.enc(encryptionKey, String.valueOf(3))+"') " +
                "AND idCliente = '"+Util.enc(encryptionKey, this.idCliente)+"' AND (estado = 3 OR estado = 1 OR estado = 2) ORDER BY ORDEN ASC";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        cursor.getString(5),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));
                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return all;
    }

    /**
     * Same selection and ordering as getArticulosRecargas but without type 8 in the IN list.
     */
    public List<Articulo> getArticulosRecargasTwo()
    {
        List<Articulo> all = new ArrayList<Articulo>();
        // estado is compared as a plain number since insertArticulo stores it unencrypted.
        String sql = "SELECT * FROM ARTICULOS WHERE idTipoProducto in ('"+Util.enc(encryptionKey, String.valueOf(1))+"','"+Util.enc(encryptionKey, String.valueOf(6))+"','"+Util.enc(encryptionKey, String.valueOf(3))+"') " +
                "AND idCliente = '"+Util.enc(encryptionKey, this.idCliente)+"' AND (estado = 3 OR estado = 1 OR estado = 2) ORDER BY ORDEN ASC";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                Articulo art = new Articulo(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        cursor.getString(5),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        cursor.getInt(11));
                all.add(art);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return all;
    }

    /**
     * Inserts one article; returns null on success and a LogError carrying the exception message
     * when something throws.
     */
    public LogError insertArticulo(Articulo art)
    {
        ContentValues values = new ContentValues();
        values.put("idRubro", Util.enc(encryptionKey, art.getIdRubro()));
        values.put("idProveedor",Util.enc(encryptionKey, art.getIdProveedor()));
        values.put("estado", art.getIdEstado());
        values.put("idTipoProducto", Util.enc(encryptionKey, art.getIdtipoproducto()));
        values.put("abreviatura", Util.enc(encryptionKey, art.getAbrev()));
        values.put("imagen", art.getImagenB64());
        values.put("montosFijos", Util.enc(encryptionKey, art.getMontosFijos()));
        values.put("idTipoFormulario", Util.enc(encryptionKey, art.getIdTipoFormulario()));
        // Both id and idCliente are encrypted here, which is what the lookups that compare against
        // Util.enc of an id rely on.
        values.put("id", Util.enc(encryptionKey, art.getId()));
        values.put("nombre", Util.enc(encryptionKey, art.getNombre()));
        values.put("idCliente", Util.enc(encryptionKey, art.getIdCliente()));
        values.put("orden", art.getOrden());
        LogError logError = null;
        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            // SQLite table names are case-insensitive, so "Articulos" refers to the same table as
            // ARTICULOS in the queries; SQLiteDatabase.insert reports a rejected row by returning
            // -1 rather than throwing, so the LogError is built only for exceptions thrown
            // elsewhere, such as opening the database.
            db.insert("Articulos", null, values);
            db.close();
        } catch (Exception ex)
        {
            // The message from the exception is copied into the LogError along with fixed strings
            // naming the method and class.
            logError = new LogError(ex.getMessage(), "setDatosUsuario", "insertArticulo(Articulo art)", "Controlador");
            ex.printStackTrace();
        }
        return logError;
    }

    /**
     * True when at least one row has this id for the cached client; an id stored under another
     * client gives false.
     */
    public boolean isExisteArticulo(String id)
    {
        boolean result = false;
        String sql = "SELECT id  FROM ARTICULOS WHERE id = '"+Util.enc(encryptionKey, id)+"' AND idCliente = '"+Util.enc(encryptionKey, this.idCliente)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        // The loop sets true for every row, so one match or several give the same result.
        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }
    //</editor-fold>

    // Posiciones
    //<editor-fold defaultstate="collapsed" desc=" Metodos de Posiciones ">
    public void insertarPosicionPendiente(DatoPendiente dpend)
    {
        // Builds the row for PosicionesPendientes; every field except estado is encrypted.
        ContentValues values = new ContentValues();
        values.put("idUsuario", Util.enc(encryptionKey, dpend.getIdUsuario()));
        values.put("idCliente", Util.enc(encryptionKey, dpend.getIdCliente()));
        values.put("latitud", Util.enc(encryptionKey, dpend.getLat()));
        values.put("longitud", Util.enc(encryptionKey, dpend.getLon()));
        // estado stays numeric so getPosicionesPendientes can filter on estado = 0 without
        // encryption.
        values.put("estado", dpend.getEstado());
        values.put("idCurrentProfile", Util.enc(encryptionKey, dpend.getIdCurrentProfile()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            // Exceptions are printed and swallowed, so the caller cannot tell whether the position
            // was stored.
            db.insert("PosicionesPendientes", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the state of every pending position of this client and user pair, not of a single row.
     */
    public void updatePosicionPendiente(String idCliente, String idUsuario, int estado)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        // Both conditions use encrypted ids, so the arguments are passed in plain text and
        // encrypted here.
        db.execSQL("UPDATE POSICIONESPENDIENTES SET estado = "+estado+" " +
                "WHERE idCliente = '"+Util.enc(encryptionKey, idCliente)+"' AND idUsuario = '"+Util.enc(encryptionKey, idUsuario)+"'");
        db.close();
    }

    /**
     * Returns positions with estado 0 for the given user, decrypting the five text columns and
     * reading column 4 as int.
     */
    public List<DatoPendiente> getPosicionesPendientes(String idUsuarioAcceso)
    {
        List<DatoPendiente> pendientes = new ArrayList<>();
        // Only the user is filtered; rows of any client for that user are returned.
        String sql = "SELECT * FROM POSICIONESPENDIENTES WHERE estado = 0 AND idUsuario = '"+Util.enc(encryptionKey, idUsuarioAcceso)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                // Six-argument DatoPendiente constructor, fed in column order; the table layout
                // must keep the int estado at index 4.
                DatoPendiente datoPendiente = new DatoPendiente(
                        Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        Util.dec(encryptionKey, cursor.getString(2)),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        cursor.getInt(4),
                        Util.dec(encryptionKey, cursor.getString(5))
                );
                pendientes.add(datoPendiente);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return pendientes;
    }
    //</editor-fold>

    // Imagenes
    //<editor-fold defaultstate="collapsed" desc=" Metodos de Imagenes ">
    public void insertarImagenPendiente(DatoPendiente dpend)
    {
        // Same shape as the position insert but without latitude and longitude, so the row holds
        // user, client, estado and profile.
        ContentValues values = new ContentValues();
        values.put("idUsuario", Util.enc(encryptionKey, dpend.getIdUsuario()));
        values.put("idCliente", Util.enc(encryptionKey, dpend.getIdCliente()));
        values.put("estado", dpend.getEstado());
        values.put("idCurrentProfile", Util.enc(encryptionKey, dpend.getIdCurrentProfile()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("ImagenesPendientes", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the state of all pending image rows for this client and user, in the same way as
     * updatePosicionPendiente.
     */
    public void updateImagenPendiente(String idCliente, String idUsuario, int estado)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE IMAGENESPENDIENTES SET estado = "+estado+" " +
                "WHERE idCliente = '"+Util.enc(encryptionKey, idCliente)+"' AND idUsuario = '"+Util.enc(encryptionKey, idUsuario)+"'");
        db.close();
    }

    /**
     * Returns image rows with estado 0 for the user; column 2 is the int estado, the others are
     * decrypted.
     */
    public List<DatoPendiente> getImagenesPendientes(String idUsuarioAcceso)
    {
        List<DatoPendiente> pendientes = new ArrayList<>();
        String sql = "SELECT * FROM IMAGENESPENDIENTES WHERE estado = 0 AND idUsuario = '"+Util.enc(encryptionKey, idUsuarioAcceso)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                // Four-argument DatoPendiente constructor, matching the four columns written by
                // insertarImagenPendiente.
                DatoPendiente datoPendiente = new DatoPendiente(
                        Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        cursor.getInt(2),
                        Util.dec(encryptionKey, cursor.getString(3))
                );
                pendientes.add(datoPendiente);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return pendientes;
    }
    //</editor-fold>

    // Mensajes
    //<editor-fold defaultstate="collapsed" desc=" Metodos de Mensaje ">
    public void insertMensaje(Mensaje msj)
    {
        // Message rows keep the numeric id unencrypted so the id-based queries below can compare
        // it as a number.
        ContentValues values = new ContentValues();
        // The id comes from the Mensaje object; this method does not check whether it already
        // exists, so callers use isExisteMensaje first when they need that.
        values.put("id", msj.getId());
        values.put("textoAceptacion", Util.enc(encryptionKey, msj.getTextoAceptacion()));
        values.put("fechaVencimiento", Util.enc(encryptionKey, msj.getFechaVencimiento()));
        values.put("fechaEntrega", Util.enc(encryptionKey, msj.getFechaEntrega()));
        values.put("terminal", Util.enc(encryptionKey, msj.getTerminal()));
        values.put("texto", Util.enc(encryptionKey, msj.getTexto()));
        values.put("usuario", Util.enc(encryptionKey, msj.getUsuario()));
        values.put("asunto", Util.enc(encryptionKey, msj.getAsunto()));
        values.put("tipoMensaje", Util.enc(encryptionKey, msj.getTipoMensaje()));
        values.put("tipoLectura", Util.enc(encryptionKey, msj.getTipoLectura()));
        values.put("emisor", Util.enc(encryptionKey, msj.getEmisor()));
        values.put("fechaEnvio", Util.enc(encryptionKey, msj.getFechaEnvio()));
        // The client id is read live from the session and stored in plain text, unlike the
        // encrypted idCliente of articles; getMensajes compares it in plain text too.
        values.put("idCliente", this.session.getIdCliente());
        // The state is stored as given so the estado filters in the message queries can compare
        // numbers.
        values.put("estado", msj.getEstadoMensaje());

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("Mensajes", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Actualiza el estado de un mensaje.
     */
    public void updateEstadoMensajeById(int id, int est)
    {
        // The id and state are concatenated as integers; a missing id changes no row.
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE MENSAJES SET estado = "+est+" WHERE id= "+id+"");
        db.close();
    }
    /**
     * True when a message row with this numeric id exists, for any client.
     */
    public boolean isExisteMensaje(int id)
    {
        boolean result = false;
        String sql = "SELECT id FROM MENSAJES WHERE id = "+id+"";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Deletes the message with this id; no row matched means nothing happens.
     */
    public void deleteMensaje(int id)
    {
        String sql = "DELETE FROM MENSAJES WHERE id = "+id+"";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Returns the estado of the first row with this id.
     */
    public int getEstadoMensaje(int id)
    {
        // Default returned when the id is not found, so a missing message and a stored estado of 0
        // both give 0.
        int estado = 0;
        String sql = "SELECT estado FROM MENSAJES WHERE id = "+id+"";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // Only the first row is read; ids are expected to be unique per message.
        if (cursor.moveToFirst())
        {
            estado = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return estado;
    }

    /**
     * Collects message ids as ints in cursor order; an empty result gives an empty list.
     */
    public List<Integer> getMensajesNoLeidos()
    {
        List<Integer> idsMsj = new ArrayList<Integer>();
        String sql = "SELECT id FROM MENSAJES WHERE estado = 1 OR estado = 2 AND idCliente = '"+this.session.getIdCliente()+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                int id = cursor.getInt(0);
                idsMsj.add(id);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return idsMsj;
    }

    /**
     * Returns ids of every message with estado 3, for all clients in the table.
     */
    public List<Integer> getMensajesLeidos()
    {
        List<Integer> idsMsj = new ArrayList<Integer>();
        String sql = "SELECT id FROM MENSAJES WHERE estado = 3";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                int id = cursor.getInt(0);
                idsMsj.add(id);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return idsMsj;
    }

    /**
     * Returns ids of every message with estado 1, with no client filter.
     */
    public List<Integer> getMensajesNoEntregados()
    {
        List<Integer> idsMsj = new ArrayList<Integer>();
        String sql = "SELECT id FROM MENSAJES WHERE estado = 1";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                int id = cursor.getInt(0);
                idsMsj.add(id);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return idsMsj;
    }

    /**
     * Returns the messages of the current session client plus any message stored without a client
     * id.
     */
    public List<Mensaje> getMensajes()
    {
        List<Mensaje> msjes = new ArrayList<Mensaje>();
        // The client id is compared in plain text, matching how insertMensaje writes it; IS NULL
        // is needed because a comparison with NULL is never true in SQL.
        String sql = "SELECT * FROM MENSAJES WHERE idCliente = '"+this.session.getIdCliente()+"' OR idCliente IS NULL";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                // Column 0 is the plain int id, columns 1 to 11 are decrypted, column 12 (the
                // plain client id) is read as is and column 13 is the numeric estado.
                Mensaje msj = new Mensaje(cursor.getInt(0),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        Util.dec(encryptionKey, cursor.getString(2)),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)),
                        Util.dec(encryptionKey, cursor.getString(5)),
                        Util.dec(encryptionKey, cursor.getString(6)),
                        Util.dec(encryptionKey, cursor.getString(7)),
                        Util.dec(encryptionKey, cursor.getString(8)),
                        Util.dec(encryptionKey, cursor.getString(9)),
                        Util.dec(encryptionKey, cursor.getString(10)),
                        Util.dec(encryptionKey, cursor.getString(11)),
                        cursor.getString(12),
                        cursor.getInt(13));
                // Adding mensaje to list
                msjes.add(msj);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return msjes;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Metodos de Proveedor ">
    public void insertProveedor(Proveedor prov)
    {
        // Unlike articles, the provider estado is encrypted as text, so any query on it must
        // compare against Util.enc output.
        ContentValues values = new ContentValues();
        // getIdEstado is passed to Util.enc, so it must yield the text form the other columns use.
        values.put("estado", Util.enc(encryptionKey, prov.getIdEstado()));
        values.put("id", Util.enc(encryptionKey, prov.getId()));
        values.put("nombre", Util.enc(encryptionKey, prov.getName()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("Proveedores", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Update proveedor
    public void updateProveedor(Proveedor pr)
    {
        // Rewrites estado and nombre of the provider with the encrypted id; the id itself is not
        // changed.
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE PROVEEDORES SET estado = '"+Util.enc(encryptionKey, pr.getIdEstado())+
                "', nombre = '"+Util.enc(encryptionKey, pr.getName())+"' WHERE id = '"+Util.enc(encryptionKey, pr.getId())+"'");
        db.close();
    }

    // Existe proveedor
    public boolean isExisteProveedor(String id)
    {
        // True when a provider row with this encrypted id exists.
        boolean result = false;
        String sql = "SELECT id FROM PROVEEDORES WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    // Delete proveedor by id
    public void deleteProveedorById(String id)
    {
        // Deletes by encrypted id, then also closes the helper.
        String sql = "DELETE FROM PROVEEDORES WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
        // Closing the helper closes its open database; the next getReadableDatabase or
        // getWritableDatabase call reopens it, so later methods keep working.
        instBD.close();
    }

    /**
     * Lists providers that have at least one type 2 article for the cached client, reached through
     * the article's rubro.
     */
    public List<Proveedor> getProveedoresPines()
    {
        List<Proveedor> data = new ArrayList<>();
        // ARTICULOS joins RUBROS on the article's rubro, then PROVEEDORES on the rubro's provider;
        // DISTINCT p.* makes a provider with many matching articles appear once. Every join
        // compares encrypted ids, which match only because all of them use the same key.
        String sql = "SELECT DISTINCT p.* " +
                "FROM ARTICULOS AS a " +
                "INNER JOIN RUBROS AS r ON r.id = a.idRubro " +
                "INNER JOIN PROVEEDORES AS p ON p.id = r.idProveedor " +
                "WHERE a.idTipoProducto = '"+Util.enc(encryptionKey, "2")+"' AND idCliente = '"+Util.enc(encryptionKey, this.idCliente)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                // p.* puts the provider columns first, so indices 0 to 2 are the provider's own
                // three columns.
                Proveedor prov = new Proveedor(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        Util.dec(encryptionKey, cursor.getString(2)));

                data.add(prov);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return data;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Metodos de Rubro ">
    // Insert Rubro
    public void insertRubro(Rubro r)
    {
        // All four rubro columns are encrypted, including estado.
        ContentValues values = new ContentValues();
        // Like providers, rubro estado is text, not a number.
        values.put("estado", Util.enc(encryptionKey, r.getIdEstado()));
        values.put("idProveedor", Util.enc(encryptionKey, r.getIdProveedor()));
        values.put("id", Util.enc(encryptionKey, r.getId()));
        values.put("nombre", Util.enc(encryptionKey, r.getName()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("Rubros", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Update Rubro
    public void updateRubro(Rubro rub)
    {
        // Updates estado, provider and name of the rubro with this id; moving a rubro to another
        // provider is done by changing idProveedor here.
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE RUBROS SET estado = '"+Util.enc(encryptionKey, rub.getIdEstado())+
                "', idProveedor = '"+Util.enc(encryptionKey, rub.getIdProveedor())+"', nombre = '"+Util.enc(encryptionKey, rub.getName())+"' WHERE id = '"+Util.enc(encryptionKey, rub.getId())+"'");
        db.close();
    }

    // Existe Rubro
    public boolean isExisteRubro(String id)
    {
        boolean result = false;
        String sql = "SELECT id FROM RUBROS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Deletes only the rubro row; its articles are removed separately through
     * deleteArticuloByIdRubro.
     */
    public void deleteRubroById(String id)
    {
        String sql = "DELETE FROM RUBROS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Returns the decrypted name of the rubro, or an empty string when no row has this id.
     */
    public String getNameRubroPorId(String id)
    {
        String nameRubro = "";
        String sql = "SELECT nombre FROM RUBROS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // The loop keeps overwriting nameRubro, so if several rows shared an id the last one read
        // would win.
        if (cursor.moveToFirst())
        {
            do
            {
                nameRubro = Util.dec(encryptionKey, cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return nameRubro;
    }

    /**
     * Returns every rubro of the provider, decrypting the four columns in table order.
     */
    public List<Rubro> getRubrosPorIdProveedor(String idProveedor)
    {
        List<Rubro> data = new ArrayList<>();
        String sql = "SELECT * FROM RUBROS WHERE idProveedor = '"+Util.enc(encryptionKey, idProveedor)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                Rubro rubro = new Rubro(Util.dec(encryptionKey, c.getString(0)),
                        Util.dec(encryptionKey, c.getString(1)),
                        Util.dec(encryptionKey, c.getString(2)),
                        Util.dec(encryptionKey, c.getString(3)));
                data.add(rubro);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return data;
    }

    /**
     * Same as getRubrosPorIdProveedor with the provider id fixed to "82".
     */
    public ArrayList<Rubro> getRubrosCobroFacturas()
    {
        ArrayList<Rubro> data = new ArrayList<>();
        // The literal is encrypted before comparison, just like a caller-supplied id would be.
        String sql = "SELECT * FROM RUBROS WHERE idProveedor = '"+Util.enc(encryptionKey, "82")+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                Rubro rubro = new Rubro(Util.dec(encryptionKey, c.getString(0)),
                        Util.dec(encryptionKey, c.getString(1)),
                        Util.dec(encryptionKey, c.getString(2)),
                        Util.dec(encryptionKey, c.getString(3)));
                data.add(rubro);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return data;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Metodos de TiposPago ">
    public ArrayList<Generic> getTiposPago()
    {
        // Loads all payment types, decrypting id and name; an empty table gives an empty list.
        ArrayList<Generic> data = new ArrayList<Generic>();
        String sql = "SELECT * FROM TIPOSPAGO";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                Generic tipoPago = new Generic(Util.dec(encryptionKey, c.getString(0)),
                        Util.dec(encryptionKey, c.getString(1)));
                data.add(tipoPago);
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        return data;
    }

    /**
     * Inserts one payment type; returns null on success and a LogError when an exception is
     * thrown, under the same insert rules as insertArticulo.
     */
    public LogError insertarTipoPago(Generic g)
    {
        ContentValues values = new ContentValues();
        values.put("id", Util.enc(encryptionKey, g.getId()));
        values.put("nombre", Util.enc(encryptionKey, g.getName()));

        LogError logError = null;
        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("TiposPago", null, values);
            db.close();
        } catch (Exception ex)
        {
            // The LogError names this method so the failure can be traced back after it is
            // returned.
            logError = new LogError(ex.getMessage(), "setDatosUsuario", "insertarTipoPago(Generic g)", "Controlador");
            ex.printStackTrace();
        }
        return logError;
    }

    /**
     * True when a payment type with this encrypted id exists.
     */
    public boolean isExisteTipoPago(String id)
    {
        boolean result = false;
        String sql = "SELECT id FROM TIPOSPAGO WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Writes id and name of the matching row; id is set to the value it is matched on, so only
     * nombre can actually change.
     */
    public void updateTipoPago(Generic g)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE TIPOSPAGO SET id = '"+Util.enc(encryptionKey, g.getId())+"', nombre = '"+Util.enc(encryptionKey, g.getName())+"' WHERE id = '"+Util.enc(encryptionKey, g.getId())+"'");
        db.close();
    }

    /**
     * Deletes the payment type and then closes the helper, as deleteProveedorById does; later
     * calls reopen the database.
     */
    public void deleteTipoPagoById(String id)
    {
        String sql = "DELETE FROM TIPOSPAGO WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
        instBD.close();
    }

    // el id se devuelve tal como esta guardado (cifrado)
    public String getIdProveedorCobroExpress()
    {
        // Stays empty when no provider has that name.
        String id = "";
        String sql = "SELECT id FROM PROVEEDORES WHERE nombre = '"+Util.enc(encryptionKey, "CobroExpress")+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        // Compares nombre with the encrypted literal; if several providers matched, the last row
        // read would win.
        if (cursor.moveToFirst())
        {
            do
            {
                id = cursor.getString(0);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return id;
    }

    /**
     * Returns the decrypted provider name, or an empty string when the id is not found.
     */
    public String getNameProveedorPorIdProveedor(String idProveedor)
    {
        String output = "";
        String sql = "SELECT nombre FROM PROVEEDORES WHERE id = '"+Util.enc(encryptionKey, idProveedor)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        // Same last-row-wins loop used by the other single-value lookups.
        if (c.moveToFirst()) {
            do {
                output = Util.dec(encryptionKey, c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return output;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Metodos de Cuenta ">
    public void insertCuenta(Cuenta c)
    {
        // Builds a bank account row; habilitado is stored as a plain int and the other fields are
        // encrypted.
        ContentValues values = new ContentValues();
        values.put("cbu", Util.enc(encryptionKey, c.getCbu()));
        // Kept unencrypted so the enabled checks can read it with getInt.
        values.put("habilitado", c.getHabilitado());
        values.put("id", Util.enc(encryptionKey, c.getId()));
        values.put("idBanco", Util.enc(encryptionKey, c.getIdBanco()));
        values.put("nombre", Util.enc(encryptionKey, c.getName()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("Cuentas", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True when an account with this encrypted id exists.
     */
    public boolean isExisteCuenta(String id)
    {
        boolean result = false;
        String sql = "SELECT id FROM CUENTAS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Updates cbu, enabled flag and name; idBanco is not touched, so an account cannot change bank
     * through this method.
     */
    public void updateCuenta(Cuenta c)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE CUENTAS SET cbu = '"+Util.enc(encryptionKey, c.getCbu())+"', habilitado = "+c.getHabilitado()+", nombre = '"+Util.enc(encryptionKey, c.getName())+"' " +
                "WHERE id = '"+Util.enc(encryptionKey, c.getId())+"'");
        db.close();
    }

    /**
     * Deletes only the account row; its role links in CUENTAROL are removed by deleteCuentaRol.
     */
    public void deleteCuentaBancariaById(String id)
    {
        String sql = "DELETE FROM CUENTAS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }


    /**
     * Returns the banks that have at least one account linked to the given role, keeping only
     * banks whose habilitado is 1.
     */
    public List<Banco> getBancosDeposito(String rol)
    {
        List<Banco> bancosFindexists = new ArrayList<>();
        // CUENTAS is joined to BANCOS and to CUENTAROL, and DISTINCT b.* collapses a bank with
        // several matching accounts into one row.
        String sql = "SELECT DISTINCT b.* " +
                "FROM CUENTAS AS cb " +
                "INNER JOIN BANCOS AS b ON b.id = cb.idBanco " +
                "INNER JOIN CUENTAROL AS cr ON cb.id = cr.idCuenta " +
                "WHERE cr.ROL = '"+Util.enc(encryptionKey, rol)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                // Column 0 of the bank row is read as int; the two text columns are decrypted.
                Banco obj = new Banco(cursor.getInt(0),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        Util.dec(encryptionKey, cursor.getString(2)));

                // The enabled check runs in Java after the query, so disabled banks are still read
                // but left out of the result.
                if(obj.getHabilitado() == 1)
                {
                    bancosFindexists.add(obj);
                }
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return bancosFindexists;
    }

    /**
     * Returns the enabled accounts of one bank that are linked to the given role.
     */
    public List<Cuenta> getCuentasDeposito(String rol, String idBanco)
    {
        List<Cuenta> cuentas = new ArrayList<>();
        // Both role and bank id are compared in encrypted form; DISTINCT removes duplicate
        // accounts that would otherwise come from the CUENTAROL join.
        String sql = "SELECT DISTINCT cb.* " +
                "FROM CUENTAS AS cb " +
                "INNER JOIN BANCOS AS b ON b.id = cb.idBanco " +
                "INNER JOIN CUENTAROL AS cr ON cb.id = cr.idCuenta " +
                "WHERE cr.ROL = '"+Util.enc(encryptionKey, rol)+"' AND b.id = '"+Util.enc(encryptionKey, idBanco)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                Cuenta cuenta = new Cuenta(
                        Util.dec(encryptionKey, cursor.getString(0)),
                        cursor.getInt(1),
                        Util.dec(encryptionKey, cursor.getString(2)),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)));

                // Accounts whose habilitado is not 1 are dropped here, as with banks.
                if(cuenta.getHabilitado() == 1)
                {
                    cuentas.add(cuenta);
                }
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return cuentas;
    }
    //</editor-fold>

    // Ingreso Manual

    //<editor-fold defaultstate="collapsed" desc=" Metodos de IngresoManual ">
    public void insertIngresoManual(IngresoManual obj)
    {
        // Every column of the manual-entry row is encrypted, including its article link.
        ContentValues values = new ContentValues();
        values.put("tipoDato", Util.enc(encryptionKey, obj.getTipoDato()));
        values.put("codigo", Util.enc(encryptionKey, obj.getCodigo()));
        values.put("id", Util.enc(encryptionKey, obj.getId()));
        values.put("idArticulo", Util.enc(encryptionKey, obj.getIdArticulo()));
        values.put("nombre", Util.enc(encryptionKey, obj.getName()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("IngresoManual", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True when a manual entry with this encrypted id exists.
     */
    public boolean isExisteIngresoManual(String id)
    {
        boolean result = false;
        String sql = "SELECT id  FROM INGRESOMANUAL WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Rewrites the four non-id fields of the entry with this id; no match updates nothing.
     */
    public void updateIngresoManual(IngresoManual obj)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE INGRESOMANUAL SET tipoDato = '"+Util.enc(encryptionKey, obj.getTipoDato())+
                "', codigo = '"+Util.enc(encryptionKey, obj.getCodigo())+
                "', idArticulo = '"+Util.enc(encryptionKey, obj.getIdArticulo())+
                "', nombre = '"+ Util.enc(encryptionKey, obj.getName())+
                "' WHERE id = '"+Util.enc(encryptionKey, obj.getId())+"'");
        db.close();
    }

    /**
     * Returns every manual entry linked to the article, decrypting the five columns in table
     * order; an empty list when the article has none.
     */
    public List<IngresoManual> getIngresoManualPorIdArticulo(String idArticulo)
    {
        List<IngresoManual> output = new ArrayList<IngresoManual>();
        String sql = "SELECT * FROM INGRESOMANUAL WHERE idArticulo = '"+Util.enc(encryptionKey, idArticulo)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql,null);

        if (cursor.moveToFirst())
        {
            do
            {
                IngresoManual ingreso = new IngresoManual(Util.dec(encryptionKey, cursor.getString(0)),
                        Util.dec(encryptionKey, cursor.getString(1)),
                        Util.dec(encryptionKey, cursor.getString(2)),
                        Util.dec(encryptionKey, cursor.getString(3)),
                        Util.dec(encryptionKey, cursor.getString(4)));
                output.add(ingreso);
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return output;
    }
    //</editor-fold>

    // CuentaRol
    //<editor-fold defaultstate="collapsed" desc=" Metodos de CuentaRol ">
    public void insertCuentaRol(CuentaRol cr)
    {
        // A link row holds only the encrypted account id and the encrypted role.
        ContentValues values = new ContentValues();
        values.put("idCuenta", Util.enc(encryptionKey, cr.getIdCuenta()));
        values.put("ROL", Util.enc(encryptionKey, cr.getRol()));

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("CuentaRol", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True only when this exact account and role pair is stored; the same account with another
     * role gives false.
     */
    public boolean isExisteCuentaRol(CuentaRol cr)
    {
        boolean result = false;
        String sql = "SELECT idCuenta FROM CUENTAROL WHERE idCuenta = '"+Util.enc(encryptionKey, cr.getIdCuenta())+"' AND ROL = '"+Util.enc(encryptionKey, cr.getRol())+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Matches by account only, so every role link of the account is set to the new role.
     */
    public void updateCuentaRol(CuentaRol cr)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        // After this update an account with several links holds the same role in all of them.
        db.execSQL("UPDATE CUENTAROL SET ROL = '"+Util.enc(encryptionKey, cr.getRol())+"' WHERE idCuenta = '"+Util.enc(encryptionKey, cr.getIdCuenta())+"'");
        db.close();
    }

    /**
     * Removes all role links of the account in one statement.
     */
    public void deleteCuentaRol(String idCuenta)
    {
        String sql = "DELETE FROM CUENTAROL WHERE idCuenta = '"+Util.enc(encryptionKey, idCuenta)+"'";
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    //</editor-fold>

    // Banco
    // tbl Bancos
    //<editor-fold defaultstate="collapsed" desc=" Metodos de Banco ">
    public LogError insertBanco(Banco banco)
{
    // habilitado is stored as a plain int, the same as in CUENTAS, so getBancosDeposito can read
    // it with getInt.
    ContentValues values = new ContentValues();
    values.put("habilitado", banco.getHabilitado());
    values.put("id", Util.enc(encryptionKey, banco.getId()));
    values.put("nombre", Util.enc(encryptionKey, banco.getName()));

    LogError logError = null;
    try
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.insert("Bancos", null, values);
        db.close();
    } catch (Exception ex)
    {
        // Returned to the caller instead of thrown; null means the insert ran without an
        // exception.
        logError = new LogError(ex.getMessage(), "setDatosUsuario", "insertBanco(Banco banco)", "Controlador");
        ex.printStackTrace();
    }
    return logError;
}

    /**
     * True when a bank with this encrypted id exists.
     */
    public boolean isExisteBanco(String id)
    {
        boolean result = false;
        String sql = "SELECT id FROM BANCOS WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Updates the enabled flag and name of the bank with this id; the flag is concatenated as an
     * integer.
     */
    public void updateBanco(Banco banco)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE BANCOS SET habilitado = "+banco.getHabilitado()+", nombre = '"+Util.enc(encryptionKey, banco.getName())+"' WHERE id = '"+Util.enc(encryptionKey, banco.getId())+"'");
        db.close();
    }
    //</editor-fold>

    // Rol
    //<editor-fold defaultstate="collapsed" desc=" Metodos de Rol ">
    public void insertRol(Rol rol)
    {
        // id and nombre are encrypted; nivel stays numeric because getRolesPorNivel compares it
        // with <.
        ContentValues values = new ContentValues();
        values.put("id", Util.enc(encryptionKey, rol.getId()));
        values.put("nombre", Util.enc(encryptionKey, rol.getNombre()));
        // Level stored as a plain number so SQL can order and compare levels directly.
        values.put("nivel", rol.getRolNivel());

        try
        {
            SQLiteDatabase db = instBD.getWritableDatabase();
            db.insert("Roles", null, values);
            db.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True when a role with this encrypted id exists.
     */
    public boolean isExisteRol(String id)
    {
        boolean result = false;
        String sql = "SELECT id FROM ROLES WHERE id = '"+Util.enc(encryptionKey, id)+"'";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                result = true;
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Updates name and level of the role with this id.
     */
    public void updateRol(Rol r)
    {
        SQLiteDatabase db = instBD.getWritableDatabase();
        db.execSQL("UPDATE ROLES SET nombre = '"+Util.enc(encryptionKey, r.getNombre())+"', nivel = "+r.getRolNivel()+" WHERE id = '"+Util.enc(encryptionKey, r.getId())+"'");
        db.close();
    }

    /**
     * Loads all roles with decrypted id and name and the numeric level.
     */
    public List<Rol> getRoles()
    {
        ArrayList<Rol> data = new ArrayList<Rol>();
        String sql = "SELECT * FROM ROLES";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                // Column 2 is the plain nivel read as int.
                Rol rol = new Rol(Util.dec(encryptionKey, c.getString(0)),
                        Util.dec(encryptionKey, c.getString(1)),
                        c.getInt(2));
                data.add(rol);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return data;
    }

    // roles con nivel menor al del rol indicado
    public List<Rol> getRolesPorNivel(String idRol)
    {
        // Returns the roles whose level is lower than the level of the given role.
        ArrayList<Rol> data = new ArrayList<Rol>();
        // Each r1 row is paired with the row r2 whose id is the given role; with levels 1, 2 and 3
        // and a role of level 3, roles of level 1 and 2 are returned. If no role has that id,
        // r2.nivel is NULL, the comparison is never true and the list is empty.
        String sql = "SELECT * FROM ROLES r1 left join ROLES r2 on " +
                "r2.id = '"+Util.enc(encryptionKey, idRol)+"' where r1.nivel < r2.nivel";
        SQLiteDatabase db = instBD.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                // SELECT * returns r1's columns before r2's, so indices 0 to 2 are read from the
                // lower-level role r1.
                Rol rol = new Rol(Util.dec(encryptionKey, c.getString(0)),
                        Util.dec(encryptionKey, c.getString(1)),
                        c.getInt(2));
                data.add(rol);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return data;
    }
    //</editor-fold>

};
