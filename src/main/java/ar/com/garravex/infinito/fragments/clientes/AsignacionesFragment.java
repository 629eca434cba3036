/*
 * Shows a screen with two tappable rows, each opening its own activity with an empty intent, and
 * hides three items of the host's options menu while it is shown. The menu callback runs only
 * after onCreateView turns options-menu participation on at its end.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.clientes.FiltroAsignacionCreditoActivity;
import ar.com.garravex.infinito.activities.listas.ListaAsigDescubiertoActivity;

public class AsignacionesFragment extends Fragment{

    private RelativeLayout rlAsignacionDescubierto, rlAsignacionCredito;
    private static Context context;
    private String rol = "";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem refresh = menu.findItem(R.id.actualizar);
        refresh.setVisible(false);

        MenuItem menuItem = menu.findItem(R.id.detalleSaldo);
        menuItem.setVisible(false);

        MenuItem menuItemMensajes = menu.findItem(R.id.mensajes);
        menuItemMensajes.setVisible(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        View view = inflater.inflate(R.layout.fragment_asignaciones, container, false);
        rlAsignacionDescubierto = (RelativeLayout) view.findViewById(R.id.rlAsignacionDescubierto);
        rlAsignacionCredito = (RelativeLayout) view.findViewById(R.id.rlAsignacionCredito);

        rlAsignacionCredito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Neither row passes extras, so the opened activities receive no selection data
                // from this screen.
                startActivity(new Intent(getActivity(), FiltroAsignacionCreditoActivity.class));
            }
        });

        rlAsignacionDescubierto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getActivity(), ListaAsigDescubiertoActivity.class));
            }
        });

        // Turning options-menu participation on makes the host rebuild its menu, and that rebuild
        // is when onCreateOptionsMenu hides the items.
        setHasOptionsMenu(true);

        return  view;
    }
}
