package ar.com.garravex.infinito.helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

    public static Typeface getTypeface(Context context, String assetPath) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }
}
