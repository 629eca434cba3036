package ar.com.garravex.infinito.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.FiltroVentasDetalladasActivity;
// TEMP(r7) until merge with issue 4 (J44): import ar.com.garravex.infinito.activities.listas.ListaCuentaCorrienteActivity;
import ar.com.garravex.infinito.activities.listas.ListaVentasActivity;
import ar.com.garravex.infinito.activities.listas.ListadoAsignacionCreditoActivity;

/**
 * Menu of report screens. Each row opens its list or filter activity.
 */
public class ListadosFragment extends Fragment {

    private RelativeLayout rl;
    private RelativeLayout rlCuentaCorriente;
    private RelativeLayout rlVentas;
    private RelativeLayout rlVentasDetalladas;
    private RelativeLayout rlAsignacionDeCredito;
    private RelativeLayout rlRetribucionesVenta;

    /**
     * The activity's menu must contain these three ids: findItem returns null otherwise, and
     * setVisible would then throw. These actions belong to the home screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.actualizar).setVisible(false);
        menu.findItem(R.id.detalleSaldo).setVisible(false);
        menu.findItem(R.id.mensajes).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setHasOptionsMenu(true) call at the end of this method is the one that takes effect,
        // so onCreateOptionsMenu still runs.
        setHasOptionsMenu(false);
        //Inflate the listados Layout
        View rootView = inflater.inflate(R.layout.fragment_listados, container, false);
        rlCuentaCorriente = (RelativeLayout) rootView.findViewById(R.id.rlListadoCuentaCorriente);
        rlVentas = (RelativeLayout) rootView.findViewById(R.id.rlListadoVentas);
        rlVentasDetalladas = (RelativeLayout) rootView.findViewById(R.id.rlListadoVentasDetalladas);
        rlAsignacionDeCredito = (RelativeLayout) rootView.findViewById(R.id.rlListadoAsignacionDecredito);
        rlRetribucionesVenta = (RelativeLayout) rootView.findViewById(R.id.rlListadoRetribucionVenta);


        rlCuentaCorriente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TEMP(r7) until merge with issue 4 (J44): startActivity(new Intent(getActivity(), ListaCuentaCorrienteActivity.class));
            }
        });

        rlVentas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ListaVentasActivity.class));
            }
        });

        rlVentasDetalladas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FiltroVentasDetalladasActivity.class));
            }
        });
        rlAsignacionDeCredito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ListadoAsignacionCreditoActivity.class));
            }
        });


        // This row stays hidden and gets no click listener.
        rlRetribucionesVenta.setVisibility(View.GONE);


        setHasOptionsMenu(true);
        return rootView;
    }
}
