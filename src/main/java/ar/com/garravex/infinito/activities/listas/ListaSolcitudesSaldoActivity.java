/*
 * Shows a searchable list of SolicitudSaldo items handed over in the "solicitudList" intent extra,
 * with no save step or server call. onCreate binds the list to an AdapterSolicitudSaldo, and the
 * search view either filters that adapter or, on blank text, rebuilds it from the full list.
 */
package ar.com.garravex.infinito.activities.listas;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterSolicitudSaldo;
import ar.com.garravex.infinito.classes.SolicitudSaldo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;

public class ListaSolcitudesSaldoActivity extends AppCompatActivity {

  private Context context;
  private SessionManager session;
  private String rol = "";
  private ArrayList<SolicitudSaldo> solicitudList = null;
  private AdapterSolicitudSaldo adapter;
  private ListView lvLista;
  /**
   * Same list object as solicitudList at creation, used to restore the view when the search text
   * is cleared.
   */
  private ArrayList<SolicitudSaldo> allSolicitudList;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    session = new SessionManager(this);
    rol = session.getRolActivo();
    // Applied before setContentView, so it runs before the layout is inflated.
    Util.setThemeRol(context, rol);
    setContentView(R.layout.activity_lista);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    lvLista = (ListView) findViewById(R.id.lvLista);
    solicitudList = (ArrayList) getIntent().getSerializableExtra("solicitudList");
    allSolicitudList = solicitudList;
    adapter = new AdapterSolicitudSaldo(solicitudList, context, this);
    lvLista.setAdapter(adapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_buscar, menu);
    try {
      // Errors while wiring the search view are printed, and the menu is still shown without
      // search.
      SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          // Blank or whitespace-only queries restore the full list through a new adapter; other
          // queries reset the adapter and filter by the untrimmed text.
          if (query.trim().length() > 0) {
            adapter.resetData();

            if (query.length() > 0) adapter.getFilter().filter(query);
            else {
              solicitudList = allSolicitudList;
              adapter = new AdapterSolicitudSaldo(solicitudList, context, ListaSolcitudesSaldoActivity.this);
              lvLista.setAdapter(adapter);
            }
          } else {
            solicitudList = allSolicitudList;
            adapter = new AdapterSolicitudSaldo(solicitudList, context, ListaSolcitudesSaldoActivity.this);
            lvLista.setAdapter(adapter);
          }
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

          // For example, "ab" resets the adapter and filters on "ab", while " " trims to nothing
          // and reattaches a fresh adapter on allSolicitudList.
          if (newText.trim().length()  > 0 ){
            adapter.resetData();
            if (newText.length() > 0) adapter.getFilter().filter(newText);

            else adapter.notifyDataSetChanged();
          }  else {
            // Texto vacío: se restaura la lista completa
            solicitudList = allSolicitudList;
            // Replacing the field means later resetData and filter calls go to this new adapter.
            adapter = new AdapterSolicitudSaldo(solicitudList, context,ListaSolcitudesSaldoActivity.this);
            lvLista.setAdapter(adapter);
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
    // The up arrow in the action bar acts like the back button; other items get the default
    // handling.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }


}
