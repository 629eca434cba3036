/*
 * Builds the first wizard page, where the user enters a name, company name, email and phone and
 * picks a business type and a commercial activity from two spinners. Each text watcher and spinner
 * listener writes straight into the shared CreacionDeCuentasFragment.cc as the user edits, so the
 * entered values live outside this fragment when the pager destroys and recreates it. When the
 * view is built, each spinner is set to the list entry whose id equals the id already stored in
 * cc. The page's position is kept in mContent and carried through saved instance state.
 */
package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.List;

public class Pag1Fragment extends Fragment {

    private EditText etNombre, etRazonSocial, etEmail, etTelefono;
    private Spinner spTipoNegocio, spActividadComercial;

    private List<Generic> negocioList;
    private List<Generic> actividadList;
    /**
     * Last ids chosen in the spinners; they mirror what the listeners write into cc.
     */
    private int idNegocioSelected, idActividadSelected;

    /**
     * Bundle key for mContent, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    private Context context;
    private String rol;
    private SessionManager session;
    /**
     * Position given to newInstance. It is set on the field, not in arguments, so only the
     * saved-state round trip keeps it when the system recreates the fragment.
     */
    private int mContent;
    private LinearLayout llTitle;

    public static Pag1Fragment newInstance(int content) {
        Pag1Fragment fragment = new Pag1Fragment();
        fragment.mContent = content;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fragment rebuilt from saved state has the key; a fresh one keeps the value
        // newInstance set.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_creacion_cuenta_pag1, container,
                false);

        etNombre = (EditText)view.findViewById(R.id.etNombre);
        etRazonSocial = (EditText)view.findViewById(R.id.etRazonSocial);
        etEmail = (EditText)view.findViewById(R.id.etEmail);
        etTelefono = (EditText)view.findViewById(R.id.etTelefono);
        spActividadComercial = (Spinner)view.findViewById(R.id.spActividadComercial);
        spTipoNegocio = (Spinner)view.findViewById(R.id.spTipoNegocio);
        llTitle = (LinearLayout)view.findViewById(R.id.llTitle);

        context = getActivity();
        session = new SessionManager(context);
        rol = session.getRolActivo();

        // Styles the title bar for the active role read from the session.
        Util.setStyleCardViewSaldo(context,rol,llTitle);

        etNombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field stores null rather than "", and any other text is stored as
                // typed, spaces included. Each keystroke overwrites the previous value.
                if(s.length() == 0) {
                    CreacionDeCuentasFragment.cc.setNombre(null);
                } else {
                    if(s.length() > 0) {
                        CreacionDeCuentasFragment.cc.setNombre(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etRazonSocial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                    CreacionDeCuentasFragment.cc.setRazonSocial(null);
                } else {
                    if(s.length() > 0) {
                        CreacionDeCuentasFragment.cc.setRazonSocial(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                    // The email is stored untrimmed, so the host's isValidEmail check rejects one
                    // that ends in a space.
                    CreacionDeCuentasFragment.cc.setEmail(null);
                } else {
                    if(s.length() > 0) {
                        CreacionDeCuentasFragment.cc.setEmail(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etTelefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                    CreacionDeCuentasFragment.cc.setTelefono(null);
                } else {
                    if(s.length() > 0) {
                        CreacionDeCuentasFragment.cc.setTelefono(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /*TIPO NEGOCIO*/
        negocioList = Util.getTiposNegocios();
        ArrayAdapter<String> negocios = new ArrayAdapter<String>(getActivity(),R.layout.spinner_customer,Util.getGenericSpinner(negocioList));
        spTipoNegocio.setAdapter(negocios);
        // Registered before setSelection. Android also calls it for the spinner's initial
        // selection, so cc receives an id for this field even if the user never opens the spinner.
        spTipoNegocio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                // Item ids are strings parsed to int here, so a non-numeric id throws
                // NumberFormatException. The position indexes negocioList, which must stay in the
                // same order as the labels built from it.
                idNegocioSelected = Integer.parseInt(negocioList.get(position).getId());
                CreacionDeCuentasFragment.cc.setIdTipoNegocio(idNegocioSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        int negocioSelect = 0;
        // The host assigns cc before it sets the pager adapter, so it is already set when this
        // page is built.
        int aux = CreacionDeCuentasFragment.cc.getIdTipoNegocio();
        // Finds the index whose id equals the stored id as text. With a stored 7 and ids
        // "3","7","9" the index is 1. With no match it stays 0, and with duplicate ids the last
        // match wins.
        for(int i = 0;i<negocioList.size();i++) {
            if(String.valueOf(aux).equals(negocioList.get(i).getId())) {
                negocioSelect = i;
            }
        }
        spTipoNegocio.setSelection(negocioSelect);

        /*ACTIVIDAD COMERCIAL*/
        actividadList = Util.getActividadesComerciales();
        ArrayAdapter<String> actividades = new ArrayAdapter<String>(getActivity(),R.layout.spinner_customer,Util.getGenericSpinner(actividadList));
        spActividadComercial.setAdapter(actividades);
        spActividadComercial.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                idActividadSelected = Integer.parseInt(actividadList.get(position).getId());
                CreacionDeCuentasFragment.cc.setActividadComercial(idActividadSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        int actividadSelect = 0;
        // Reuses aux for the activity id; the lookup below works like the business-type one.
        aux = CreacionDeCuentasFragment.cc.getActividadComercial();
        for(int i = 0;i<actividadList.size();i++) {
            if(String.valueOf(aux).equals(actividadList.get(i).getId())) {
                actividadSelect = i;
            }
        }
        spActividadComercial.setSelection(actividadSelect);


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
    }
}
