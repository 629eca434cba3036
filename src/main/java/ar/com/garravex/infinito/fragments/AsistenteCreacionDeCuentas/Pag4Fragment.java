/*
 * A wizard page where the user picks a terminal type and the page fills in the terminal access
 * data, writing each value into the shared CreacionDeCuentasFragment.cc object. onCreateView loads
 * the terminal types into the spinner and then restores the stored choice. That triggers the
 * selection listener. For the DTE type the listener hides the four fields and blanks their values
 * in cc. For any other type it shows the fields, fills two generated keys and starts
 * GenerarNombreTerminal. That task posts the type id and account name to the server and writes the
 * returned name into etNombre and cc. A text watcher keeps cc's terminal name in step with later
 * edits.
 */
package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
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
import ar.com.garravex.infinito.server.Connection;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pag4Fragment extends Fragment{
    /**
     * Bundle key under which onSaveInstanceState stores mContent and onCreate reads it back.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * Spinner labels are built from this list, so a spinner position is also an index into it.
     */
    private List<Generic> terminalesList;
    private SessionManager session;
    private String rol;
    private LinearLayout llTitle, llTitle2;
    private Context context;

    private EditText etNombre;
    private Spinner spTipoTerminal;
    private EditText etUsuario;
    private EditText etClave;
    private EditText etContrasenia;

    /**
     * Current spinner choice. GenerarNombreTerminal reads it on its worker thread when the task
     * runs, not when it is launched.
     */
    private int idTerminalSelected;

    private int mContent;

    /**
     * mContent is set on the field, not through fragment arguments, so the bundle round trip in
     * onSaveInstanceState and onCreate is what keeps it across recreation.
     */
    public static Pag4Fragment newInstance(int content) {
        Pag4Fragment fragment = new Pag4Fragment();
        fragment.mContent = content;
        return fragment;}

    /**
     * Returns a value in [min, max], both ends included. For example, min 0 and max 9 give
     * nextInt(10), which is 0..9, plus 0. Requires max >= min, since nextInt throws
     * IllegalArgumentException when its bound is not positive.
     */
    public static int randInt(int min, int max) {
        // Usually this can be a field rather than a method variable
        Random rand = new SecureRandom();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Builds six characters in the fixed pattern upper, lower, digit, upper, lower, digit. Each
     * character is picked by randInt over the indexes 0..length-1 of its set.
     */
    public static String generatePassword() {

        String CAPITAL_CHARS = "abcdefghijklmnopqrtuvwxyz";
        // The upper-case set is derived from the same lower-case string, so both sets cover the
        // same letters.
        CAPITAL_CHARS = CAPITAL_CHARS.toUpperCase();
        String LOWER_CHARS = "abcdefghijklmnopqrtuvwxyz";
        String NUMBERS = "0123456789";

        char[] password = new char[6];
        password[0] = CAPITAL_CHARS.charAt(randInt(0, CAPITAL_CHARS.length() - 1));
        password[1] = LOWER_CHARS.charAt(randInt(0, LOWER_CHARS.length() - 1));
        password[2]= NUMBERS.charAt(randInt(0, NUMBERS.length()-1));
        password[3]= CAPITAL_CHARS.charAt(randInt(0, CAPITAL_CHARS.length() - 1));
        password[4] = LOWER_CHARS.charAt(randInt(0, LOWER_CHARS.length() - 1));
        password[5]= NUMBERS.charAt(randInt(0, NUMBERS.length()-1));

        return new String(password);
    }

    /**
     * The connection-error dialog. "Reintentar" starts a new name request using the current
     * idTerminalSelected and cc name. "OK" only closes the dialog.
     */
    public void dialogReintentar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new GenerarNombreTerminal().execute();
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContent is restored only when the bundle exists and holds the key. Otherwise the value
        // from newInstance stays.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creacion_cuenta_pag4, container, false);
        spTipoTerminal = (Spinner) view.findViewById(R.id.spTipoTerminal);

        etNombre = (EditText) view.findViewById(R.id.etNombre);
        etClave = (EditText) view.findViewById(R.id.etClave);
        etUsuario = (EditText) view.findViewById(R.id.etUsuario);
        etContrasenia = (EditText) view.findViewById(R.id.etContrasenia);
        llTitle = (LinearLayout) view.findViewById(R.id.llTitle);
        llTitle2 = (LinearLayout) view.findViewById(R.id.lltitle2);

        context =getActivity();
        session = new SessionManager(context);
        rol = session.getRolActivo();
        Util.setStyleCardViewSaldo(context, rol, llTitle);
        Util.setStyleCardViewSaldo(context, rol, llTitle2);
        // Must be loaded before the adapter, the listener and the restore loop below, all of which
        // index into it.
        terminalesList = Util.getTipoTerminal();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_customer, Util.getGenericSpinner(terminalesList));
        spTipoTerminal.setAdapter(adapter);

        spTipoTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Ids are strings. A non-numeric id would make parseInt throw
                // NumberFormatException.
                idTerminalSelected = Integer.parseInt(terminalesList.get(pos).getId());
                CreacionDeCuentasFragment.cc.setIdTipoTerminal(idTerminalSelected);

                // With DTE the four fields are hidden and their cc values set to "", so the final
                // page sends and shows empty strings for them.
                if(idTerminalSelected==Util.TERMINAL_DTE){
                    etNombre.setVisibility(View.GONE);
                    etClave.setVisibility(View.GONE);
                    etUsuario.setVisibility(View.GONE);
                    etContrasenia.setVisibility(View.GONE);
                    CreacionDeCuentasFragment.cc.setClaveTerminal("");
                    CreacionDeCuentasFragment.cc.setClaveUsuario("");
                    CreacionDeCuentasFragment.cc.setNombreUsuario("");
                    CreacionDeCuentasFragment.cc.setNombreTerminal("");
                }else{
                    etNombre.setVisibility(View.VISIBLE);
                    etClave.setVisibility(View.VISIBLE);
                    etUsuario.setVisibility(View.VISIBLE);
                    etContrasenia.setVisibility(View.VISIBLE);
                    // Each selection generates new values. The keys are shown as fixed, disabled
                    // fields, so what is copied here is what the page shows.
                    etClave.setText(generatePassword());
                    etContrasenia.setText(generatePassword());

                    // Copied after setText, so cc holds exactly the generated keys shown. The user
                    // name is copied from whatever etUsuario holds at this moment.
                    CreacionDeCuentasFragment.cc.setClaveTerminal(etClave.getText().toString());
                    CreacionDeCuentasFragment.cc.setClaveUsuario(etContrasenia.getText().toString());
                    CreacionDeCuentasFragment.cc.setNombreUsuario(etUsuario.getText().toString());

                    // One name request is made per non-DTE selection. The reply arrives later, and
                    // onPostExecute checks the type again.
                    new GenerarNombreTerminal().execute();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Also fires when onPostExecute sets the server name, so cc receives that name twice with
        // the same value.
        etNombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is stored as null rather than "".
                if(s.length()==0){
                    CreacionDeCuentasFragment.cc.setNombreTerminal(null);
                }else if(s.length()>0){
                    CreacionDeCuentasFragment.cc.setNombreTerminal(s.toString());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Finds the position whose id matches the type stored in cc, so returning to this page
        // shows the earlier choice. With no match t stays 0 and the first type is selected. If
        // several entries match, the last one wins.
        String tipoTerm = String.valueOf(CreacionDeCuentasFragment.cc.getIdTipoTerminal());
        int t=0;
        for (int x=0; x< terminalesList.size();x++) {
            if(tipoTerm.equals(terminalesList.get(x).getId())){
                t=x;
            }
        }
        // The listener runs for this position, so each time the view is built new keys are
        // generated and a new name is requested.
        spTipoTerminal.setSelection(t);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
    }

    /**
     * A null res after doInBackground means the call failed or threw. onPostExecute treats that as
     * a connection error.
     */
    private class GenerarNombreTerminal extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        /**
         * Created when the task is constructed on the UI thread, while getActivity() still refers
         * to the host.
         */
        private SessionManager session = new SessionManager(getActivity());

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject params = new JSONObject();
                params.put("idtipoterminal", idTerminalSelected);
                params.put("nombrecuenta", CreacionDeCuentasFragment.cc.getNombre());

                // Any exception, JSON or network, is caught below and leaves res null.
                res = Connection.executeMethod(params, "Terminal/GenerarNombreTerminal", "POST", session.getToken(), session);
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if(res!=null) {
                    // The name is applied only when the server says OK and the current type is not
                    // DTE. A switch to DTE during the request therefore does not refill the hidden
                    // field.
                    if (res.getString("respuesta").equals("OK") && idTerminalSelected != Util.TERMINAL_DTE) {
                        etNombre.setText(res.getString("nombre"));
                        CreacionDeCuentasFragment.cc.setNombreTerminal(etNombre.getText().toString());
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray jsonArr = res.getJSONArray("errores");
                        Util.showAlertDialog(getActivity(), "ERROR", Util.getMsjError(jsonArr), false, getActivity());
                    }
                }else{
                    dialogReintentar();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
