package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaLocalidadActivity;
import ar.com.garravex.infinito.classes.CreacionCuenta;
import ar.com.garravex.infinito.classes.Localidad;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

/**
 * Wizard page 2, the address: the locality (picked in ListaLocalidadActivity), street and number
 * (required by CreacionCuenta.isPag2Completa) and the optional address fields.
 */
public class Pag2Fragment extends Fragment {

    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final int LOCALIDAD = 1;
    private int mContent;
    private TextView tvLocalidad;

    public static Pag2Fragment newInstance(int content) {
        Pag2Fragment fragment = new Pag2Fragment();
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
        View view = inflater.inflate(R.layout.fragment_creacion_cuenta_pag2, container, false);
        tvLocalidad = (TextView) view.findViewById(R.id.tvLocalidad);
        SessionManager session = new SessionManager(getActivity());
        Util.setStyleCardViewSaldo(getActivity(), session.getRolActivo(), (LinearLayout) view.findViewById(R.id.llTitle));

        tvLocalidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), ListaLocalidadActivity.class), LOCALIDAD);
            }
        });
        campo(view, R.id.etCalle, new Campo() { void set(CreacionCuenta cc, String s) { cc.setCalle(s); } });
        campo(view, R.id.etNumero, new Campo() { void set(CreacionCuenta cc, String s) { cc.setNumero(s); } });
        campo(view, R.id.etCodPostal, new Campo() { void set(CreacionCuenta cc, String s) { cc.setCodPostal(s); } });
        campo(view, R.id.etCodPostalCpa, new Campo() { void set(CreacionCuenta cc, String s) { cc.setCodPostalCpa(s); } });
        campo(view, R.id.etBarrio, new Campo() { void set(CreacionCuenta cc, String s) { cc.setBarrio(s); } });
        campo(view, R.id.etEsquina, new Campo() { void set(CreacionCuenta cc, String s) { cc.setEsquina(s); } });
        campo(view, R.id.etPiso, new Campo() { void set(CreacionCuenta cc, String s) { cc.setPiso(s); } });
        campo(view, R.id.etDepartamento, new Campo() { void set(CreacionCuenta cc, String s) { cc.setDepartamento(s); } });
        campo(view, R.id.etCalleEntre, new Campo() { void set(CreacionCuenta cc, String s) { cc.setCalleEntre(s); } });
        campo(view, R.id.etCalleY, new Campo() { void set(CreacionCuenta cc, String s) { cc.setCalleY(s); } });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCALIDAD && resultCode == Activity.RESULT_OK) {
            Localidad localidad = (Localidad) data.getSerializableExtra("localidad");
            tvLocalidad.setText(localidad.getNombre());
            CreacionDeCuentasFragment.cc.setIdLocalidad(Integer.parseInt(localidad.getId()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
    }

    /** Where a field's text goes in the wizard's CreacionCuenta (null while empty, as on page 1). */
    abstract static class Campo {
        abstract void set(CreacionCuenta cc, String s);
    }

    static void campo(View view, int id, final Campo campo) {
        ((EditText) view.findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                campo.set(CreacionDeCuentasFragment.cc, s.length() == 0 ? null : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
