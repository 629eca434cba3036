package ar.com.garravex.infinito.classes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas.CreacionDeCuentasFragment;

/**
 * The account wizard's pager (fragment_creacion_de_cuentas): no swiping while the wizard blocks
 * moving on because a page is incomplete.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !CreacionDeCuentasFragment.isSwipeBloqueado() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !CreacionDeCuentasFragment.isSwipeBloqueado() && super.onTouchEvent(ev);
    }
}
