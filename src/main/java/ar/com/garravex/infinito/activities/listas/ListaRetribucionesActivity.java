/*
 * Shows a searchable list of Retribucion items passed in by the launching screen, and when the
 * save button is pressed it posts the whole list to the server together with the client and
 * product type ids from the same intent. onCreate reads the intent extras and binds the list to an
 * AdapterRetribuciones. The search view filters that adapter or rebuilds it. The save click hands
 * a list to the AsignarRetribuciones task, whose background step builds the JSON request and whose
 * post step shows the outcome or a retry dialog. The last list sent is kept in a field so the
 * retry button can resend it.
 */
package ar.com.garravex.infinito.activities.listas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterRetribuciones;
import ar.com.garravex.infinito.classes.Retribucion;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaRetribucionesActivity extends AppCompatActivity {

  private Context context;
  private Controlador controlador;
  private SessionManager session;
  private String rol = "";
  private ArrayList<Retribucion> retribucionList = null;
  private AdapterRetribuciones adapter;
  private ListView lvRetribuciones;
  /**
   * Full list used to restore the view when the search text is cleared; it is the same object as
   * retribucionList from onCreate, not a copy.
   */
  private ArrayList<Retribucion> allRetribucionList;
  private Button btnGuardar;
  private int idClienteSelected = 0;
  private int idProductoSelected = 0;
  /**
   * List from the last save attempt; dialogReintentar resends exactly this list.
   */
  private ArrayList<Retribucion> retribucionesFinList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    session = new SessionManager(this);
    rol = session.getRolActivo();
    controlador = new Controlador(context);
    // Called with the active role before setContentView, so it runs before any view is inflated.
    Util.setThemeRol(context, rol);
    setContentView(R.layout.activity_lista_retribuciones);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    lvRetribuciones = (ListView) findViewById(R.id.lvLista);
    btnGuardar = (Button) findViewById(R.id.btnGuardar);
    retribucionList = (ArrayList) getIntent().getSerializableExtra("retribucionList");
    // Both ids arrive as strings; a missing or non-numeric extra makes Integer.parseInt throw and
    // onCreate fails.
    idClienteSelected = Integer.parseInt(getIntent().getStringExtra("idCliente"));
    idProductoSelected = Integer.parseInt(getIntent().getStringExtra("idTipoProducto"));
    allRetribucionList = retribucionList;
    adapter = new AdapterRetribuciones(retribucionList, context, this);
    lvRetribuciones.setAdapter(adapter);
    Util.setStyleButton(context, rol, btnGuardar);

    btnGuardar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reads the list held in the adapter class's static field, not this activity's
        // retribucionList, and stores it so a retry sends the same data.
        retribucionesFinList = (ArrayList) AdapterRetribuciones.retribucionList;
        new AsignarRetribuciones(retribucionesFinList).execute();

      }
    });

  }
  /**
   * Shown when the request returned no response. Cancelar only closes the dialog and keeps the
   * screen open; Reintentar starts a new task with the stored list.
   */
  public void dialogReintentar() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    builder.setTitle(R.string.app_name);
    builder.setMessage("Error de conexión");
    builder.setIcon(R.drawable.ic_error_black_24dp);

    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });
    builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        new AsignarRetribuciones(retribucionesFinList).execute();
      }
    });
    builder.show();
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_buscar, menu);
    try {
      // Any exception while wiring the search view is printed, and the menu is still shown, just
      // without search.
      SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          // Same rule as onQueryTextChange: non-blank queries filter, and blank ones rebuild the
          // adapter on the full list.
          if (query.trim().length() > 0) {
            adapter.resetData();

            if (query.length() > 0) adapter.getFilter().filter(query);
            else {
              retribucionList = allRetribucionList;
              adapter = new AdapterRetribuciones(retribucionList, context, ListaRetribucionesActivity.this);
              lvRetribuciones.setAdapter(adapter);
            }
          } else {
            retribucionList = allRetribucionList;
            adapter = new AdapterRetribuciones(retribucionList, context, ListaRetribucionesActivity.this);
            lvRetribuciones.setAdapter(adapter);
          }
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

          // Whitespace-only text counts as empty, so "  " trims to length 0 and restores the full
          // list; any other text goes to the adapter's filter untrimmed, after resetData.
          if (newText.trim().length()  > 0 ){
            adapter.resetData();
            if (newText.length() > 0) adapter.getFilter().filter(newText);

            else adapter.notifyDataSetChanged();
          }  else {
            // Texto vacío: se restaura la lista completa
            retribucionList = allRetribucionList;
            // A fresh adapter replaces the field, so later resetData and filter calls act on this
            // new instance.
            adapter = new AdapterRetribuciones(retribucionList, context,ListaRetribucionesActivity.this);
            lvRetribuciones.setAdapter(adapter);
          }

          return true;
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs the save request off the UI thread: onPreExecute shows a blocking progress dialog,
   * doInBackground fills res, and onPostExecute reads res back on the UI thread.
   */
  private class AsignarRetribuciones extends AsyncTask<Void, Void, Void> {

    private ProgressDialog dialog;
    private ArrayList<Retribucion> retribucionListFinal;
    private JSONObject res;

    public AsignarRetribuciones(ArrayList<Retribucion> retribucionListFinal) {

      this.retribucionListFinal = retribucionListFinal;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        JSONObject j = new JSONObject();
        j.put("idcliente", idClienteSelected);
        j.put("idtipoproducto", idProductoSelected);
        JSONArray articulosArray = new JSONArray();
        // Builds one JSON object per item, in list order; for example, two items give an
        // articulorentabilidad array of two objects, each with idarticulo, idtipoproducto,
        // idtiporetribucion and valor.
        for (int i = 0; i < retribucionListFinal.size(); i++) {
          JSONObject jObjetoRetribucion = new JSONObject();
          jObjetoRetribucion.put("idarticulo", retribucionListFinal.get(i).getIdArticulo());
          jObjetoRetribucion.put("idtipoproducto", retribucionListFinal.get(i).getIdTipoProducto());
          jObjetoRetribucion.put("idtiporetribucion", retribucionListFinal.get(i).getIdTipoRetribucion());
          jObjetoRetribucion.put("valor", retribucionListFinal.get(i).getValor());
          articulosArray.put(jObjetoRetribucion);
        }
        j.put("articulorentabilidad", articulosArray);

        j.put("idcurrentprofile", session.getRolProfile());
        // Any exception while building or sending the request is printed and leaves res null,
        // which onPostExecute treats as a connection error.
        res = Connection.executeMethod(j, "Cliente/AsignarRetribuciones", "POST", session.getToken(), session);

      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // The progress dialog is dismissed first so it never stays over the result dialogs.
      dialog.dismiss();

      try {
        if (res != null) {
          // OK shows a confirmation and closes the screen, ERROR shows the messages built from the
          // errores array, and any other respuesta value shows nothing.
          if (res.getString("respuesta").equals("OK")) {
            Util.showAlertDialogAndFinish(ListaRetribucionesActivity.this, context, getString(R.string.app_name), "Las Retribuciones se guardaron correctamente.");

          } else if (res.getString("respuesta").equals("ERROR")) {
            JSONArray jErr = res.getJSONArray("errores");
            Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(jErr), false, ListaRetribucionesActivity.this);
          }
        } else {
          dialogReintentar();
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(context);
      dialog.setTitle(getString(R.string.app_name));
      dialog.setIcon(R.mipmap.ic_launcher_infinito);
      // Not cancelable, so the user cannot dismiss it while the request runs.
      dialog.setCancelable(false);
      dialog.setMessage(getString(R.string.espere_dialog));
      dialog.show();
    }
  }
}
