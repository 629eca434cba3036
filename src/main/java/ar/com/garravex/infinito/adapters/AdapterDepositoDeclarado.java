package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;

import ar.com.garravex.infinito.classes.DepositoDeclarado;
import ar.com.garravex.infinito.helpers.DateCustom;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Deposits declared by child accounts (ListaDepositosDeclaradosActivity), display only,
 * searchable through getFilter.
 */
public class AdapterDepositoDeclarado extends AdapterDepositoBase<DepositoDeclarado> {

    private final DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    public AdapterDepositoDeclarado(ArrayList<DepositoDeclarado> depositoList, Context context, Activity act) {
        super(depositoList, context, act);
    }

    @Override
    protected String[] textos(DepositoDeclarado d) {
        return new String[]{DateCustom.getDateShow(d.getFecha()), d.getNombreCliente(),
                "$ " + decimalFormat.format(d.getImporte()), d.getEstado(),
                d.getBanco() + " - " + d.getNombreCuenta() + " " + d.getTarjeta(),
                d.getReferencia() + " " + d.getTrn(), "Anulado: $ " + decimalFormat.format(d.getImporteAnulado())};
    }
}
