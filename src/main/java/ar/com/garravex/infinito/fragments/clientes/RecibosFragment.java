/*
 * Shows two receipt actions, one to create a new receipt and one to cancel a receipt, and tapping
 * either row opens that action's own screen. The fragment holds no state beyond the two rows it
 * wires up in onCreateView. It also hides three items of the host menu while it is shown.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.clientes.CancelarReciboActivity;
import ar.com.garravex.infinito.activities.clientes.NuevoReciboActivity;

public class RecibosFragment extends Fragment {

    private RelativeLayout rlNuevoRecibo,rlCancelarRecibo;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs because the later setHasOptionsMenu(true) call is the one that takes effect; it
        // hides the same three host items as the credit screen.
        MenuItem actualizarItem = menu.findItem(R.id.actualizar);
        actualizarItem.setVisible(false);
        MenuItem detalleSaldoItem = menu.findItem(R.id.detalleSaldo);
        detalleSaldoItem.setVisible(false);
        MenuItem mensajesItem = menu.findItem(R.id.mensajes);
        mensajesItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Replaced by the setHasOptionsMenu(true) call just before returning, so only that later
        // value applies.
        setHasOptionsMenu(false);

        View rootView = inflater.inflate(R.layout.fragment_recibos, container, false);

        rlNuevoRecibo = (RelativeLayout) rootView.findViewById(R.id.rlItemNuevoRecibo);
        rlCancelarRecibo = (RelativeLayout) rootView.findViewById(R.id.rlItemCancelarRecibo);

        rlNuevoRecibo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row starts its screen without expecting a result back, so nothing here
                // changes when that screen closes.
                Intent i = new Intent(getActivity(), NuevoReciboActivity.class);
                startActivity(i);
            }

        });

        rlCancelarRecibo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CancelarReciboActivity.class);
                startActivity(i);
            }

        });

        setHasOptionsMenu(true);

        return rootView;
    }
}
