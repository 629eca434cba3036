package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the DiscreteSeekBar widget library, which Maven Central does not serve. The app
 * uses it only as a field type (EstacionarJuninFragment), so this is a plain SeekBar.
 */
public class DiscreteSeekBar extends SeekBar {

    public DiscreteSeekBar(Context context) {
        super(context);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
