/*
 * Hosts a five-page account-creation wizard in a CustomViewPager, with back and next buttons and a
 * gate that stops the user from leaving a page whose data is incomplete. The page fragments write
 * their input into the static cc. Each page change runs onPageSelected, which checks the page just
 * left, sets the static isSwipeBloqueado and, when blocked, shows a toast and moves the pager one
 * page back. Both buttons and CustomViewPager read isSwipeBloqueado, so the flag set on one page
 * change governs the next move. Reaching the last page broadcasts the entered cuit, nombre and
 * razonSocial.
 */
package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.CreacionCuenta;
import ar.com.garravex.infinito.classes.CustomViewPager;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.sqlite.Controlador;

public class CreacionDeCuentasFragment extends Fragment {

    private Context context;
    private CustomViewPager mPager;
    private LinearLayout llSiguiente,llAtras, llNav;
    private FragmentAdapter adapter;
    /**
     * Public and static so the page fragments can write into it as CreacionDeCuentasFragment.cc.
     * onCreateView replaces it with a new CreacionCuenta, so values from an earlier view are
     * dropped each time this view is built.
     */
    public static CreacionCuenta cc;
    /**
     * Set only in onPageSelected. Both buttons move relative to it, so it must track the pager's
     * current item.
     */
    private int posFragmentActual;
    private Controlador controlador;
    private String rol;
    /**
     * True only when page 1 is complete but its email fails isValidEmail. It chooses between the
     * invalid-email toast and the missing-fields toast.
     */
    private boolean isEmailValido;
    /**
     * Static, so its value outlives this fragment. onDestroy does not reset it; only
     * onPageSelected changes it.
     */
    private static boolean isSwipeBloqueado;

    /** Read by CustomViewPager, which allows no swiping while this is true. */
    public static boolean isSwipeBloqueado() {
        return isSwipeBloqueado;
    }
    private SessionManager session;

    public CreacionDeCuentasFragment() {
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null for an id that is not in the menu, so the host's menu must already
        // hold these three items when this runs.
        menu.findItem(R.id.actualizar).setVisible(false);
        menu.findItem(R.id.detalleSaldo).setVisible(false);
        menu.findItem(R.id.mensajes).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_creacion_de_cuentas, container, false);
        context = getActivity();
        session = new SessionManager(context);
        controlador = new Controlador(context);
        rol = session.getRolActivo();

        setHasOptionsMenu(true);
        cc = new CreacionCuenta();
        adapter = new FragmentAdapter(getChildFragmentManager());
        mPager = (CustomViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(0);
        llAtras = (LinearLayout) view.findViewById(R.id.ll_atras);
        llSiguiente = (LinearLayout) view.findViewById(R.id.ll_siguiente);
        llAtras.setVisibility(View.INVISIBLE);
        llNav = (LinearLayout) view.findViewById(R.id.llNav);

        llSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and back are refused while the last page change left the gate closed.
                // Otherwise the pager moves one page from posFragmentActual.
                if(isSwipeBloqueado) {
                    Toast.makeText(context,"Faltan competar campos",Toast.LENGTH_SHORT).show();
                } else {
                    mPager.setCurrentItem(posFragmentActual + 1);
                }
            }
        });
        llAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSwipeBloqueado) {
                    Toast.makeText(context,"Faltan competar campos",Toast.LENGTH_SHORT).show();
                } else {
                    mPager.setCurrentItem(posFragmentActual + -1);
                }
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                posFragmentActual = position;
                // posFragmentActual+1 is the 1-based page number. Page 1 hides "back", pages 2 to
                // 4 show both buttons, and page 5 (position 4) hides "next".
                if (posFragmentActual+1 == 1) {
                    llAtras.setVisibility(View.INVISIBLE);
                    llSiguiente.setVisibility(View.VISIBLE);
                } else if ((posFragmentActual+1 > 1) && (posFragmentActual+1 <= 4)) {
                    llAtras.setVisibility(View.VISIBLE);
                    llSiguiente.setVisibility(View.VISIBLE);
                } else {
                    llAtras.setVisibility(View.VISIBLE);
                    llSiguiente.setVisibility(View.INVISIBLE);
                }

                if(posFragmentActual < 5) {
                    // Each case checks the page being left, not the one now shown: arriving at
                    // position 1 checks page 1 data, position 2 checks page 2, and position 3
                    // checks page 3.
                    switch (posFragmentActual) {
                        case 0: // nothing to check before page 1 (a bounce back here unblocks)
                            isSwipeBloqueado = false;
                            break;
                        case 1: //PAG2
                            if(cc.isPag1Completa()) {
                                // Page 1 must be complete and its email must match. An otherwise
                                // complete page with "a@b" blocks and selects the email toast.
                                if(isValidEmail(cc.getEmail())) {
                                    isSwipeBloqueado = false;
                                    isEmailValido = false;
                                } else {
                                    isSwipeBloqueado = true;
                                    isEmailValido = true;
                                }

                            } else {
                                isSwipeBloqueado = true;
                                isEmailValido = false;
                            }
                            break;
                        case 2:
                            if(cc.isPag2Completa()) {
                                isSwipeBloqueado = false;
                            } else {
                                isSwipeBloqueado = true;
                            }
                        break;

                        case 3:
                            if(cc.isPag3Completa()) {
                                isSwipeBloqueado = false;
                            } else {
                                isSwipeBloqueado = true;
                            }

                        break;

                        // Position 4 runs no check and leaves isSwipeBloqueado as it was. It
                        // broadcasts the entered data with the action "cuit".
                        case 4:
                            Intent intent = new Intent("cuit");
                            intent.putExtra("cuit",cc.getCuit());
                            intent.putExtra("nombre",cc.getNombre());
                            intent.putExtra("razonSocial",cc.getRazonSocial());

                            getActivity().sendBroadcast(intent);
                        break;
                    }
                    if(isSwipeBloqueado) {
                        if (isEmailValido) {
                            Toast.makeText(context,"Email invalido, verifique",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context,"Faltan competar campos",Toast.LENGTH_SHORT).show();
                        }
                        // Moving back fires onPageSelected again for that position, which reruns
                        // its own check. For example, entering position 2 with page 2 incomplete
                        // returns to 1, where case 1 re-checks page 1 and, if it passes, opens the
                        // gate again.
                        mPager.setCurrentItem(posFragmentActual + -1);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Shows the wizard's intro text every time the view is created.
        Util.showAlertDialog(context,getString(R.string.app_name),getString(R.string.intro_creacion_de_cuentas),true,getActivity());
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        posFragmentActual = 0;
    }

}
