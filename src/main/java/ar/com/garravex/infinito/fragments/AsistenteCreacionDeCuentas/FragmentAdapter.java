/*
 * Supplies the wizard's pages to the pager. Positions 0 to 4 each build their own page fragment
 * through newInstance with that position, and any other position falls back to the first page.
 */
package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FragmentAdapter extends FragmentStatePagerAdapter {
    /**
     * getCount returns this, so the pager's positions run 0 to 4, matching the page checks in
     * CreacionDeCuentasFragment.
     */
    private int mCount = 5;

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() { return mCount; }

    @Override
    public Fragment getItem(int position) {
        if(position == 0) {
            return Pag1Fragment.newInstance(position);
        } else if(position == 1) {
            return Pag2Fragment.newInstance(position);
        } else if(position == 2) {
            return Pag3Fragment.newInstance(position);
        } else if(position == 3) {
            return Pag4Fragment.newInstance(position);
        } else if(position == 4) {
            return Pag5Fragment.newInstance(position);
        }
        return Pag1Fragment.newInstance(position);
    }
}
