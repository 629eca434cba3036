package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.CreacionCuenta;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.List;

/**
 * Wizard page 3, tax data: IVA condition, CUIT (required by CreacionCuenta.isPag3Completa) and
 * billing type.
 */
public class Pag3Fragment extends Fragment {

    private static final String KEY_CONTENT = "TestFragment:Content";
    private int mContent;

    public static Pag3Fragment newInstance(int content) {
        Pag3Fragment fragment = new Pag3Fragment();
        fragment.mContent = content;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creacion_cuenta_pag3, container, false);
        SessionManager session = new SessionManager(getActivity());
        Util.setStyleCardViewSaldo(getActivity(), session.getRolActivo(), (LinearLayout) view.findViewById(R.id.llTitle));

        final List<Generic> ivaList = Util.getTiposIva();
        combo((Spinner) view.findViewById(R.id.spTipoIva), ivaList, CreacionDeCuentasFragment.cc.getIdtipoIva(), new Tipo() {
            void set(CreacionCuenta cc, int id) { cc.setIdtipoIva(id); } });
        final List<Generic> facturacionList = Util.getTiposFacturacion();
        combo((Spinner) view.findViewById(R.id.spTipoFacturacion), facturacionList, CreacionDeCuentasFragment.cc.getIdTipoFacturacion(), new Tipo() {
            void set(CreacionCuenta cc, int id) { cc.setIdTipoFacturacion(id); } });
        Pag2Fragment.campo(view, R.id.etCuit, new Pag2Fragment.Campo() { void set(CreacionCuenta cc, String s) { cc.setCuit(s); } });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
    }

    abstract static class Tipo {
        abstract void set(CreacionCuenta cc, int id);
    }

    /** Fills the spinner, preselects the wizard's current id and writes each choice back. */
    private void combo(Spinner spinner, final List<Generic> list, int actual, final Tipo tipo) {
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_customer, Util.getGenericSpinner(list)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tipo.set(CreacionDeCuentasFragment.cc, Integer.parseInt(list.get(position).getId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(actual).equals(list.get(i).getId())) {
                spinner.setSelection(i);
            }
        }
    }
}
