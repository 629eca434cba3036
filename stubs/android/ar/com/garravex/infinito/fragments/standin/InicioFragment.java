package ar.com.garravex.infinito.fragments;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the home fragment (src/main/.../fragments/InicioFragment.java), which issue 4 brings
 * into the build; only EstacionarJuninFragment's receipt OK uses it on this branch. It lies outside
 * its package folder so that the pom's exclude of the real file leaves it in. Delete this file
 * when the real InicioFragment is compiled.
 */
public class InicioFragment extends Fragment {
}
