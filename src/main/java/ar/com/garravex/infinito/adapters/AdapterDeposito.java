package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;

import ar.com.garravex.infinito.classes.Deposito;
import ar.com.garravex.infinito.helpers.DateCustom;

import java.util.ArrayList;

/**
 * The user's own deposits (ListaDepositosActivity), display only, searchable through getFilter.
 */
public class AdapterDeposito extends AdapterDepositoBase<Deposito> {

    public AdapterDeposito(ArrayList<Deposito> depositoList, Context context, Activity act) {
        super(depositoList, context, act);
    }

    @Override
    protected String[] textos(Deposito d) {
        // Importe and importe anulado come already formatted ("#0.00") from MisDepositosFragment.
        return new String[]{DateCustom.getDateShow(d.getFecha()), d.getCliente() + " - " + d.getTipoDePago(),
                "$ " + d.getImporte(), d.getEstado(), d.getBanco() + " - " + d.getCuentaBancaria() + " " + d.getTarjeta(),
                d.getReferencia() + " " + d.getnTransaccion(), "Anulado: $ " + d.getImporteAnulado()};
    }
}
