/*
 * Lists the recharge articles in a ListView. onCreateView starts ArticulosDisponibles, which reads
 * the list from Controlador in the background. cargarArticulos then runs on the main thread and
 * binds it through AdapterArticuloRecarga, or shows an empty message instead. The fragment also
 * hides three items of the activity's menu.
 */
package ar.com.garravex.infinito.fragments.ventas;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterArticuloRecarga;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.List;

public class RecargasFragment extends Fragment {
    private ListView lvArticulos;
    private TextView tvSinArticulos;
    private List<Articulo> articuloList;
    private AdapterArticuloRecarga adapter;
    private Context context;
    private Controlador controlador;
    private SessionManager session;
    private String rol;

    private static final String ARG_PARAM1 = "param1";

    public RecargasFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem actualizarMenu = menu.findItem(R.id.actualizar);
        MenuItem chatMenu = menu.findItem(R.id.mensajes);
        MenuItem detalleSaldoMenu = menu.findItem(R.id.detalleSaldo);

        actualizarMenu.setVisible(false);
        chatMenu.setVisible(false);
        detalleSaldoMenu.setVisible(false);
    }

    /**
     * Inflates menu_buscar and hides its detalleSaldo item, returning true.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.menu_buscar, menu);
        MenuItem detalleSaldoMenu = menu.findItem(R.id.detalleSaldo);
        detalleSaldoMenu.setVisible(false);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The later setHasOptionsMenu(true) in this method is the value in effect, so the menu
        // callback runs.
        setHasOptionsMenu(false);

        View v = inflater.inflate(R.layout.fragment_recargas, container, false);
        lvArticulos = (ListView) v.findViewById(R.id.lvArticulosRecargas);
        tvSinArticulos = (TextView) v.findViewById(R.id.tvSinArticulos);

        context = getActivity();
        session = new SessionManager(context);
        controlador = new Controlador(context);

        setHasOptionsMenu(true);

        new ArticulosDisponibles().execute();

        return v;
    }

    private class ArticulosDisponibles extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this throws, articuloList keeps its earlier value, null on first load, which
                // cargarArticulos treats as empty.
                articuloList = controlador.getArticulosRecargasTwo();
            }catch (Exception e ){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            cargarArticulos();

        }
    }


    /**
     * Must run on the main thread because it touches views. Here it is called from onPostExecute.
     */
    public void cargarArticulos() {
        // A null list and an empty list both show tvSinArticulos, and the ListView gets no
        // adapter.
        if (articuloList != null && articuloList.size()>0) {
            adapter = new AdapterArticuloRecarga(articuloList, context, getActivity());
            lvArticulos.setAdapter(adapter);
        }else{
            tvSinArticulos.setVisibility(View.VISIBLE);
        }

    }

}
